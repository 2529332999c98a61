// Stand-in for the host platform's class of this name: a long value of a print data row.
package kd.bos.print.core.data.field;

public class LongField {
    private final Long value;

    public LongField(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
