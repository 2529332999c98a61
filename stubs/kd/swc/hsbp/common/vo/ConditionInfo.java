// Stand-in for the host platform's class of this name: one row of a rule condition (parameter, operator, value).
package kd.swc.hsbp.common.vo;

public class ConditionInfo {
    private String param;
    private String paramName;
    private String comparisonOpt;
    private String value;
    private String valueText;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getComparisonOpt() {
        return comparisonOpt;
    }

    public void setComparisonOpt(String comparisonOpt) {
        this.comparisonOpt = comparisonOpt;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueText() {
        return valueText;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
    }
}
