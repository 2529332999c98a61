// Stand-in for the host platform's class of this name: the property of an entry on its entity.
package kd.bos.entity.property;

public class EntryProp {
    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
