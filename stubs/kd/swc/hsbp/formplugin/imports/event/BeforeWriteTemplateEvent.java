// Stand-in for the host platform's class of this name: lets an import plugin give the rows written
// into a downloaded template.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforeWriteTemplateEvent extends EventObject {
    private DynamicObjectCollection dynamicObjectCollection;

    public BeforeWriteTemplateEvent(Object source, DynamicObjectCollection rows) {
        super(source);
        this.dynamicObjectCollection = rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        return dynamicObjectCollection;
    }

    public void setDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        this.dynamicObjectCollection = dynamicObjectCollection;
    }
}
