// Stand-in for the host platform's class of this name: the payroll base of base-data edit plugins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class SWCDataBaseEdit extends AbstractBasePlugIn {

    public String getPluginName() {
        return getClass().getName();
    }
}
