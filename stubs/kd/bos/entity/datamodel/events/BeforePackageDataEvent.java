// Stand-in for the host platform's class of this name: a list page about to be packaged for display.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforePackageDataEvent(Object source) {
        super(source);
    }

    private DynamicObjectCollection pageData = new DynamicObjectCollection();

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
