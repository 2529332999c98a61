// Stand-in for the host platform's class of this name: the types of a rule condition's parameter, by value.
package kd.swc.hsbp.common.enums;

public enum RuleParamTypeEnum {
    BOOLEAN("boolean"), DATE("date"), STRING("string"), NUMBER("number"), DYNAMICOBJECT("dynamicobject"),
    ENUM("enum"), ADMINORG("adminorg");

    private final String value;

    RuleParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
