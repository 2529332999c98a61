// Stand-in for the host platform's class of this name: the property of a sub-entry (an entry under an entry row).
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name) {
        super(name);
    }
}
