// Stand-in for the host platform's class of this name: a reference field of an entity; the
// metadata's "mustInput" list marks the required ones.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final boolean mustInput;

    public BasedataProp(String name, String refEntity, boolean mustInput) {
        super(name, "ref", refEntity);
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
