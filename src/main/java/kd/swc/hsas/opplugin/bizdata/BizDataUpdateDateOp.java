/*
 * Sets one date on each business data record: bsled for the bsled operation, bsed otherwise,
 * taking the new value from the matching option.
 */
package kd.swc.hsas.opplugin.bizdata;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 更新业务数据日期：循环业务数据更新失效日期（donothing_updatebsled，参数 updatebsledStr，仅更新列表插件校验通过、
 * 记入AppCache hsas_bizdata_cache_key 的 updateBsledIdList 的数据）；非循环业务数据更新生效日期（donothing_updatebsed，参数 updatebsed）
 */
public class BizDataUpdateDateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean isBsled = "donothing_updatebsled".equals(e.getOperationKey());
        Date newDate = new BizDataHelper().getDateValue(getOption().getVariableValue(isBsled ? "updatebsledStr" : "updatebsed", ""));
        Collection<?> updateIds = isBsled ? SWCAppCache.get("hsas_bizdata_cache_key").get("updateBsledIdList", Collection.class) : null;
        // An unparsable date, or no cached id list in the bsled case, ends the operation with
        // nothing written.
        if (newDate == null || (isBsled && updateIds == null)) {
            return;
        }
        for (DynamicObject bizData : e.getDataEntities()) {
            // Only the bsled case filters by the cached ids; contains compares against a boxed
            // Long, so the list must hold Long values to match.
            if (!isBsled || updateIds.contains(bizData.getLong("id"))) {
                bizData.set(isBsled ? "bsled" : "bsed", newDate);
                // Saved one by one under each record's own entity name.
                new SWCDataServiceHelper(bizData.getDataEntityType().getName()).updateOne(bizData);
            }
        }
    }
}
