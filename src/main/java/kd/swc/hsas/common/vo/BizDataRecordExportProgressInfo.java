/*
 * Export progress for business data records, with no fields of its own.
 */
package kd.swc.hsas.common.vo;

/**
 * 前端业务数据（横表）导出进度
 */
public class BizDataRecordExportProgressInfo extends CalTableExportProgressInfo {
    private static final long serialVersionUID = 1L;
}
