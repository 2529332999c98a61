// Stand-in for the host platform's class of this name: a plain field of an entity; the metadata's
// "mustInput" list marks the required ones.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private final boolean mustInput;

    public FieldProp(String name, String kind, boolean mustInput) {
        super(name, kind, null);
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
