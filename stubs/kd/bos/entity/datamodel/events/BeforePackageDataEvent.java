// Stand-in for the host platform's class of this name: a list page about to be packaged for display.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforePackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforePackageDataEvent(Object source) {
        super(source);
    }

    private java.util.List<kd.bos.dataentity.entity.DynamicObject> pageData = new java.util.ArrayList<>();

    public java.util.List<kd.bos.dataentity.entity.DynamicObject> getPageData() {
        return pageData;
    }

    public void setPageData(java.util.List<kd.bos.dataentity.entity.DynamicObject> pageData) {
        this.pageData = pageData;
    }
}
