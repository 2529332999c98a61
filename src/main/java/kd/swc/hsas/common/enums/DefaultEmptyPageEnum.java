/*
 * Kinds of blank page for salary file sub-pages: one that allows adding data ("new") and one for
 * viewing only ("view").
 */
package kd.swc.hsas.common.enums;

/**
 * 薪资档案子页面的空白页类型
 */
public enum DefaultEmptyPageEnum {
    /** 可新增的空白页 */
    NEW_DATA_PAGE_TYPE("new"),
    /** 仅查看的空白页 */
    VIEW_DATA_PAGE_TYPE("view");

    /**
     * Lowercase page-type code.
     */
    private final String code;

    DefaultEmptyPageEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
