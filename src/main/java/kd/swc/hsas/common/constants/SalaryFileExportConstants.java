package kd.swc.hsas.common.constants;

/**
 * 导出常量
 */
public class SalaryFileExportConstants {
    /**
     * 流式工作簿在内存中保留的行数
     */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 1000;
}
