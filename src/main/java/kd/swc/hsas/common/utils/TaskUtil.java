package kd.swc.hsas.common.utils;

import java.util.UUID;

/**
 * 任务工具类
 */
public class TaskUtil {

    /**
     * 导出任务ID
     */
    public static String getExportTaskID() {
        return "export_" + UUID.randomUUID().toString().replace("-", "");
    }
}
