/*
 * Decides which calculation records behind the selected pay details may have their details
 * regenerated, and leaves the answer in the page cache for the list plugin. It loads every detail
 * of the same records and checks each one against the regeneration conditions. A record is marked
 * unable when any of its details fails. The able records are grouped by calculation task, and no
 * detail is changed here.
 */
package kd.swc.hsas.opplugin.paydetail;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 重新生成发放明细（op_recreatedetail）：选中明细关联的核算记录，其生成的所有未废弃明细都满足条件时才可重新生成。
 * 结果记入页面的AppCache，列表插件据此按核算任务调用hscs服务：totalCalPersonSet 关联的核算记录，
 * calTaskPersonIdMap 可重新生成的核算任务 -> 核算记录，isError 是否有核算记录不满足条件
 */
public class PayDetailReCreateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] selected = e.getDataEntities();
        Set<Long> selectedIds = Arrays.stream(selected).map(detail -> detail.getLong("id")).collect(Collectors.toSet());
        // Insertion order is kept, so the record order in the cache and inside each task's list
        // follows the order of the selection.
        Set<Long> calPersonIds = Arrays.stream(selected).map(detail -> detail.getLong("calpersonid"))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter related = new QFilter("calpersonid", "in", calPersonIds);
        // The related details are the records' unabandoned details plus the selected ones, even
        // when those are abandoned; the able filters reject abandoned details, so a selected
        // abandoned detail marks its record unable.
        related.and(new QFilter("abandonedstatus", "!=", true).or(new QFilter("id", "in", selectedIds)));
        Set<Long> ableIds = Arrays.stream(helper.query("id", getAbleFilters(related)))
            .map(detail -> detail.getLong("id")).collect(Collectors.toSet());
        Set<Long> unableCalPersonIds = new HashSet<>(16);
        Map<Long, Long> calTaskIds = new LinkedHashMap<>(16);
        // Walks the same related set without the able filters, so any related detail missing from
        // ableIds flags its record. Example: record 5 has detail 1 unpaid and detail 2 in a pay
        // state that is not allowed; record 5 is left out even if only detail 1 was selected.
        for (DynamicObject detail : helper.query("id,calpersonid,caltask.id", new QFilter[] {related})) {
            long calPersonId = detail.getLong("calpersonid");
            // A record's task is taken from the first related detail read; the selected details
            // are always in the related set, so every selected record gets a task.
            calTaskIds.putIfAbsent(calPersonId, detail.getLong("caltask.id"));
            if (!ableIds.contains(detail.getLong("id"))) {
                unableCalPersonIds.add(calPersonId);
            }
        }
        // Example: records 5 and 6 in task 9 and record 7 in task 8, selected in that order, give
        // {9=[5, 6], 8=[7]}.
        Map<Long, List<Long>> calTaskPersonIdMap = calPersonIds.stream().filter(id -> !unableCalPersonIds.contains(id))
            .collect(Collectors.groupingBy(calTaskIds::get, LinkedHashMap::new, Collectors.toList()));
        ISWCAppCache cache = SWCAppCache.get(getOption().getVariableValue("pageId", ""));
        cache.put("totalCalPersonSet", JSON.toJSONString(calPersonIds));
        cache.put("isError", !unableCalPersonIds.isEmpty());
        // The task map is written only when some record can be regenerated; otherwise the key
        // keeps whatever it held before.
        if (!calTaskPersonIdMap.isEmpty()) {
            cache.put("calTaskPersonIdMap", JSON.toJSONString(calTaskPersonIdMap));
        }
    }

    /**
     * 可重新生成的明细：暂存；或待付款且未生成代发单；或付款失败。停缓发为空或解除，银行卡变更为空或审批不通过，未废弃
     */
    private static QFilter[] getAbleFilters(QFilter related) {
        // These conditions differ from the agency bill generation check: pay state PREPAREPAY also
        // passes here, and the bank offer state, the bank card and the subject's cashintergration
        // flag are not checked.
        QFilter unPay = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        unPay.and("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        QFilter payState = new QFilter("paystate", "in", new String[] {PayStateEnum.PREPAREPAY.getCode(),
            PayStateEnum.PAYFAIL.getCode()}).or(unPay);
        QFilter onHold = new QFilter("onholdstatus", "not in", new String[] {String.valueOf(OnHoldStatusEnum.ABANDON.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())});
        QFilter modifyBill = new QFilter("acctmodifybill", "=", 0L).or(new QFilter("acctmodifybill.billstatus", "=", "E"));
        return new QFilter[] {related, payState, onHold, modifyBill, new QFilter("abandonedstatus", "!=", true)};
    }
}
