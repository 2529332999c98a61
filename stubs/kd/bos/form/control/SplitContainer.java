// Stand-in for the host platform's class of this name: a container split into panels that can be hidden.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    public void hidePanel(SplitDirection direction, boolean hide) {
        print("hidePanel", direction + " " + hide);
    }
}
