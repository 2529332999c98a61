/*
 * Data series for salary statistics charts. Each code is "type-field", where the type is sum or
 * avg and the field is an amount field on the salary result. The name is fixed Chinese text.
 */
package kd.swc.hsas.common.enums;

/**
 * 薪酬统计图数据项：编码为“类型-字段”，类型 sum 为合计、avg 为人均，字段为薪资结果上的金额字段
 */
public enum SalaryChartEnum {
    SUM_TOTALSALARY("sum-totalsalary", "应发合计", "sum", "totalsalary"),
    SUM_NETSALARY("sum-netsalary", "实发合计", "sum", "netsalary"),
    AVG_TOTALSALARY("avg-totalsalary", "人均应发", "avg", "totalsalary"),
    AVG_NETSALARY("avg-netsalary", "人均实发", "avg", "netsalary");

    private final String code;
    private final String name;
    private final String type;
    /**
     * Amount field name on the salary result, e.g. "netsalary"; getFiled returns it.
     */
    private final String filed;

    SalaryChartEnum(String code, String name, String type, String filed) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.filed = filed;
    }

    /**
     * Exact match on the full code. "avg-netsalary" returns AVG_NETSALARY, whose type is "avg" and
     * field "netsalary". Unknown or null codes return null.
     */
    public static SalaryChartEnum getEnumByCode(String code) {
        for (SalaryChartEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the fixed Chinese name; it is not localized.
     */
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getFiled() {
        return filed;
    }
}
