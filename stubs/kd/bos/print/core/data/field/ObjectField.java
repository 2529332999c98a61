// Stand-in for the host platform's class of this name: any value of a print data row.
package kd.bos.print.core.data.field;

public class ObjectField {
    private final Object value;

    public ObjectField(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
