package kd.swc.hsas.common.enums;

/**
 * 云协作薪资档案的保存方式
 */
public enum CloudSalaryFileTypeEnum {
    /** 新增档案 */
    NEW,
    /** 确认变更档案 */
    CONFIRM_CHANGE,
    /** 只更新发薪起止日期 */
    UPDATE_PAY_START_END_DATE,
    /** 已存在相同档案，不处理 */
    DO_NOTHING
}
