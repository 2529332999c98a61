package kd.swc.hsas.common.constants;

/**
 * 核算结果导出进度常量
 */
public class CalTableExportProgressConstants {
    /** 每页导出行数 */
    public static final Integer PAGE_SIZE = 100;
    /** SXSSF 内存中保留的行数 */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 1000;
}
