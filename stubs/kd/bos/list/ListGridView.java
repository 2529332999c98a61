// Stand-in for the host platform's class of this name: the grid of a list, with or without its selection check boxes.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
    public void setShowSelCheckbox(boolean show) {
        print("checkbox", String.valueOf(show));
    }
}
