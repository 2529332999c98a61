package kd.swc.hsas.common.constants;

/**
 * 历史数据迁移任务常量
 */
public class ImportTaskConstants {
    /** 预处理时默认的员工组(hbss_empgroup) */
    public static final Long DEFAULT_EMPGROUPID = 1010L;
}
