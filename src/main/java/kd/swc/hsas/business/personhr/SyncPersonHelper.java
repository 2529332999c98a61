package kd.swc.hsas.business.personhr;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员信息同步：从人员主数据（hrpi_*）同步到薪资的人员信息（hsas_*）
 */
public class SyncPersonHelper {

    private static final SyncPersonHelper INSTANCE = new SyncPersonHelper();

    public static SyncPersonHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 按 boid 把来源实体的数据写到目标实体的同 boid 数据上，目标没有时新增。
     */
    public void syncPersonOneEntity(String sourceEntity, String targetEntity, java.util.List<Long> boIds) {
        SWCDataServiceHelper source = new SWCDataServiceHelper(sourceEntity);
        SWCDataServiceHelper target = new SWCDataServiceHelper(targetEntity);
        for (DynamicObject from : source.query("*", new QFilter[] {new QFilter("boid", "in", boIds)})) {
            DynamicObject to = target.queryOne(new QFilter[] {new QFilter("boid", "=", from.getLong("boid"))});
            if (to == null) {
                to = target.generateEmptyDynamicObject();
            }
            for (Map.Entry<String, Object> value : from.getValueMap().entrySet()) {
                if (!"id".equals(value.getKey()) && !(value.getValue() instanceof DynamicObjectCollection)) {
                    to.set(value.getKey(), value.getValue());
                }
            }
            target.saveOne(to);
        }
    }
}
