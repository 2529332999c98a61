/*
 * Static helpers for salary approval bills. They read template flags, count per salary item how
 * many calculation-table rows hold zero or non-zero amounts, replace a bill's stored counts with
 * those figures, and find the bills containing given calculated persons. getItemInfoInCalTable
 * builds an ApproveBillAccountDTO from the tables. updateItemAccountDy deletes the bill's earlier
 * count record and saves a fresh one from such a DTO, taking the bill id from it.
 */
package kd.swc.hsas.business.approve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.ApproveBillSalaryItemDTO;
import kd.swc.hsas.common.dto.CalPersonDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资审批单服务
 */
public class ApproveBillService {

    private static final String ITEM_FIELD_CODE = "salaryitem";

    /**
     * 审批单模板是否保留暂停发放（保留）的核算结果
     */
    public static boolean getApproveBillTplIsOnHold(DynamicObject approveBillTpl) {
        return approveBillTpl != null && approveBillTpl.getBoolean("isonhold");
    }

    /**
     * 审批单模板是否有视图展示发放明细
     */
    public static Boolean isPayDetail(DynamicObject approveBillTpl) {
        if (approveBillTpl == null) {
            return Boolean.FALSE;
        }
        for (DynamicObject scheme : approveBillTpl.getDynamicObjectCollection("schemeentryentity")) {
            String payDetail = scheme.getString("approvepaydetail");
            // A scheme counts only when its view field is non-blank, and the first such scheme
            // ends the scan.
            if (payDetail != null && !payDetail.trim().isEmpty()) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 统计核算表中各薪资项目为零与不为零的记录数
     */
    public static ApproveBillAccountDTO getItemInfoInCalTable(Set<Long> calTableIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] calTables = helper.query("id,hsas_caltableentry", new QFilter[]{new QFilter("id", "in", calTableIds)});
        // LinkedHashMap keeps items in first-seen order, which becomes the entry order of the
        // saved record.
        Map<String, ApproveBillSalaryItemDTO> itemMap = new LinkedHashMap<>(16);
        for (DynamicObject calTable : calTables) {
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                long itemId = entry.getLong(ITEM_FIELD_CODE + ".id");
                // The key is the field code plus the item id, for example salaryitem1001, so each
                // item gets one DTO, created with the number of tables read.
                ApproveBillSalaryItemDTO itemDTO = itemMap.computeIfAbsent(ITEM_FIELD_CODE + itemId,
                    key -> new ApproveBillSalaryItemDTO(0L, itemId, ITEM_FIELD_CODE, calTables.length));
                // Counting is per row, not per table, so one table with two rows of the same item
                // adds two. compareTo treats 0.00 and 0 as equal.
                if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("calamount")) == 0) {
                    itemDTO.setZeroItemAccount(itemDTO.getZeroItemAccount() + 1);
                } else {
                    itemDTO.setOtherItemAccount(itemDTO.getOtherItemAccount() + 1);
                }
            }
        }
        return new ApproveBillAccountDTO(calTables.length, itemMap);
    }

    /**
     * 以统计结果替换审批单的项目统计记录
     */
    public static void updateItemAccountDy(ApproveBillAccountDTO accountDTO) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_itemaccount");
        // The delete runs before the save, so after a successful call the bill has one count
        // record.
        helper.deleteByFilter(new QFilter[]{new QFilter("approvebill", "=", accountDTO.getApproveBillId())});
        DynamicObject itemAccount = helper.generateEmptyDynamicObject();
        itemAccount.set("approvebill", accountDTO.getApproveBillId());
        itemAccount.set("totalaccount", accountDTO.getTotalAccount());
        DynamicObjectCollection entries = itemAccount.getDynamicObjectCollection("entryentity");
        for (ApproveBillSalaryItemDTO itemDTO : accountDTO.getSalaryItemMap().values()) {
            DynamicObject entry = helper.generateEmptyEntryDynamicObject("entryentity");
            entry.set("itemfieldcode", itemDTO.getItemFieldCode());
            // The item id is written into the field named by the field code, so the entry needs a
            // field of that name, here salaryitem.
            entry.set(itemDTO.getItemFieldCode(), itemDTO.getItemId());
            entry.set("zeroitemnum", itemDTO.getZeroItemAccount());
            entry.set("otheritemnum", itemDTO.getOtherItemAccount());
            entries.add(entry);
        }
        helper.saveOne(itemAccount);
    }

    /**
     * 核算人员所在的审批单（预览单与已作废的除外）
     */
    public static List<CalPersonDTO> queryApproveBillByCalPersonId(List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("calentryentity.calpersonid", "in", calPersonIds);
        filter.and(new QFilter("billstatus", "!=", "F"));
        filter.and(new QFilter("billno", "not like", "PREVIEW_%"));
        List<CalPersonDTO> result = new ArrayList<>(calPersonIds.size());
        for (DynamicObject bill : helper.query("id,calentryentity.calpersonid", new QFilter[]{filter})) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("calentryentity")) {
                long calPersonId = entry.getLong("calpersonid");
                // The query returns whole bills, so each entry is checked against the requested
                // ids again. A person on several bills gets one DTO per bill.
                if (calPersonIds.contains(calPersonId)) {
                    result.add(new CalPersonDTO(calPersonId, bill.getLong("id")));
                }
            }
        }
        return result;
    }

    /**
     * 按id查询审批单及其核算明细
     */
    public static DynamicObject[] getApproveBillList(List<Long> approveBillIds, SWCDataServiceHelper helper) {
        // The caller supplies the helper and so decides which entity is queried; the field list
        // expects approval-bill fields.
        return helper.query("id,billno,billstatus,calentryentity.calpersonid", new QFilter[]{new QFilter("id", "in", approveBillIds)});
    }
}
