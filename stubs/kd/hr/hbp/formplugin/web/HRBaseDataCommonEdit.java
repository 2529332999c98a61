// Stand-in for the host platform's class of this name: the base of HR base-data edit forms.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;

public class HRBaseDataCommonEdit extends AbstractBasePlugIn {
    /** The fields left out of the base form's field checks; a subclass adds its own to the list. */
    protected List<String> getUnCheckField() {
        return new ArrayList<>(10);
    }
}
