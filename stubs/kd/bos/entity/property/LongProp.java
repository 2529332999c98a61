// Stand-in for the host platform's class of this name: a long field property with its column alias and ordinal.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private String alias;
    private int ordinal;

    public LongProp() {
        super("integer");
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
}
