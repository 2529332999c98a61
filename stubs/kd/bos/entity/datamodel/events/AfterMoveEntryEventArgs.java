// Stand-in for the host platform's class of this name: rows moved in an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterMoveEntryEventArgs {
    private final IDataEntityProperty entryProp;

    public AfterMoveEntryEventArgs(IDataEntityProperty entryProp) {
        this.entryProp = entryProp;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }
}
