// Stand-in for the host platform's class of this name: lets an import plugin give the entry's columns.
package kd.swc.hsbp.formplugin.imports.event;

import kd.swc.hsbp.common.entity.EntryColumnWrapper;

public class LoadCustomEntryMetasEvent {
    private EntryColumnWrapper entryColumnWrapper;

    public EntryColumnWrapper getEntryColumnWrapper() {
        return entryColumnWrapper;
    }

    public void setEntryColumnWrapper(EntryColumnWrapper entryColumnWrapper) {
        this.entryColumnWrapper = entryColumnWrapper;
    }

    private Object source;

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }
}
