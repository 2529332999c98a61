// Stand-in for the host platform's class of this name: an integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private int scale;

    public IntegerProp() {
        super("integer");
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    private boolean zeroShow;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
