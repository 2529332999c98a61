// Stand-in for the host platform's class of this name: an open list form.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class ListView extends AbstractListView {
    public ListView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }
}
