// Stand-in for the host platform's class of this name: a decimal field property with precision, scale and its sum.
package kd.bos.entity.property;

import kd.bos.entity.SummaryToField;

public class DecimalProp extends FieldProp {
    private int precision;
    private int scale;
    private boolean zeroShow;
    private boolean enableNull;
    private SummaryToField summaryToField;

    public DecimalProp() {
        super("decimal");
    }

    public int getScale() {
        return scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setSummaryToField(SummaryToField summaryToField) {
        this.summaryToField = summaryToField;
    }
}
