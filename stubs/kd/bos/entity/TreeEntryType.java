// Stand-in for the host platform's class of this name: the type of a tree entry's rows.
package kd.bos.entity;

public class TreeEntryType extends EntryType {
    public TreeEntryType(String name) {
        super(name);
    }
}
