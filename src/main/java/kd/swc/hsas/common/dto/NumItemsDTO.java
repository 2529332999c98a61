/*
 * Immutable pair of a query field and a value type. Both fields are final and set only in the
 * constructor. equals and hashCode both use the two fields, so equal pairs collapse into one entry
 * when used as HashMap keys or in a HashSet.
 */
package kd.swc.hsas.common.dto;

import java.util.Objects;

/**
 * 概览取值的项目：查询字段（item_项目id）与取值方式
 */
public class NumItemsDTO {

    private final String selectField;
    private final String valueType;

    public NumItemsDTO(String selectField, String valueType) {
        this.selectField = selectField;
        this.valueType = valueType;
    }

    public String getSelectField() {
        return selectField;
    }

    public String getValueType() {
        return valueType;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for a null argument, so equals(null) is false
        // without a separate null check.
        if (!(o instanceof NumItemsDTO)) {
            return false;
        }
        NumItemsDTO other = (NumItemsDTO) o;
        // Objects.equals treats two null fields as equal, so two instances built with (null, null)
        // are equal and share a hash code.
        return Objects.equals(selectField, other.selectField) && Objects.equals(valueType, other.valueType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectField, valueType);
    }
}
