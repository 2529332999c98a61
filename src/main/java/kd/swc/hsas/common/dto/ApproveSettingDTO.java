/*
 * Collects the overview rows of an approval bill template setting. Rows cannot change once built.
 * New rows are added to the list returned by the getter, which is the DTO's own list.
 */
package kd.swc.hsas.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批单模板的概览设置：概览字段行（启用、显示名称、取值字段、字段类型、取值方式、来源）
 */
public class ApproveSettingDTO {

    /**
     * The field is final but the list is mutable; callers add rows through getOverviewRows, and
     * rows keep insertion order.
     */
    private final List<OverviewRow> overviewRows = new ArrayList<>(8);

    public List<OverviewRow> getOverviewRows() {
        return overviewRows;
    }

    /**
     * 一行概览字段；datasource 1 为系统预置，2 为用户添加
     */
    public static class OverviewRow {
        private final String displayName;
        private final String fieldValue;
        private final String fieldType;
        private final String valueType;
        private final String dataSource;

        /**
         * All five values are fixed here and have no setters; dataSource keeps the 1 or 2 code as
         * a string.
         */
        public OverviewRow(String displayName, String fieldValue, String fieldType, String valueType, String dataSource) {
            this.displayName = displayName;
            this.fieldValue = fieldValue;
            this.fieldType = fieldType;
            this.valueType = valueType;
            this.dataSource = dataSource;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getFieldValue() {
            return fieldValue;
        }

        public String getFieldType() {
            return fieldType;
        }

        public String getValueType() {
            return valueType;
        }

        public String getDataSource() {
            return dataSource;
        }
    }
}
