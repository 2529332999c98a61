/*
 * Singleton for salary file queries: a uniqueness check over person, organization, payroll group
 * and payroll region, and a lookup of the current record id in each salary file sub-page entity.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.Map;
import java.util.HashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案数据库查询帮助类
 */
public class SalaryFileDBHelper {

    private static final SalaryFileDBHelper INSTANCE = new SalaryFileDBHelper();

    /**
     * One helper for the salary file entity, shared by every caller of the singleton.
     */
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");

    public static SalaryFileDBHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 同一人员、算发薪管理组织、薪资核算组、发薪管理属地下的另一份薪资档案（不含自身及其版本），没有时为null
     */
    public DynamicObject validateSalaryfileUnique(Long personId, Long orgId, Long payRollGroupId, Long payRollRegionId, Long id) {
        // Excluding both id and boid equal to the given id drops the file itself and rows whose
        // boid is that id; only id and number are loaded.
        QFilter filter = new QFilter("person.id", "=", personId).and(new QFilter("org.id", "=", orgId))
                .and(new QFilter("payrollgroup.id", "=", payRollGroupId)).and(new QFilter("payrollregion.id", "=", payRollRegionId))
                .and(new QFilter("id", "!=", id)).and(new QFilter("boid", "!=", id));
        return helper.queryOne("id,number", new QFilter[]{filter});
    }

    /** 薪资档案的子页面实体 */
    private static final String[] RELATED_ENTITIES = {"hsas_paysetting", "hsas_onholdfile", "hsas_itemgrpcfg", "hsas_empposorgrel"};

    /**
     * 薪资档案各子页面（实体标识）对应的当前数据id；没有数据的子页面不在其中
     */
    public Map<String, Long> queryAllSalaryFileRelatedPkId(Long salaryFileBoId) {
        // An entity with no matching row is absent from the map rather than mapped to 0.
        Map<String, Long> pkIds = new HashMap<>(RELATED_ENTITIES.length);
        for (String entity : RELATED_ENTITIES) {
            // One query per listed entity, each filtered on salaryfile.id equal to the given id
            // and loading only id.
            DynamicObject related = new SWCDataServiceHelper(entity).queryOne("id", new QFilter[]{new QFilter("salaryfile.id", "=", salaryFileBoId)});
            if (related != null) {
                pkIds.put(entity, related.getLong("id"));
            }
        }
        return pkIds;
    }
}
