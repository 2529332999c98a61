package kd.swc.hsas.business.salaryfile;

/**
 * 薪资档案子表服务帮助类
 */
public class SalaryFileSubTableServiceHelper {

    private static final String HIS_SUFFIX = "his";

    /**
     * 子表历史实体对应的加锁实体：历史实体（xxxhis）对应其当前实体（xxx），其余为自身
     */
    public static String getCurrEntity(String entityId) {
        if (entityId != null && entityId.endsWith(HIS_SUFFIX)) {
            return entityId.substring(0, entityId.length() - HIS_SUFFIX.length());
        }
        return entityId;
    }
}
