/*
 * Turns the rows of two grid entries into on-hold bill records and writes each saved record's
 * reference and status back onto its row. Both public methods call one private saveOnHold, which
 * differs only in the status code it writes. fill applies the status, remark and attachments
 * shared by every record before the row-specific fields are set. Rows already at or beyond release
 * status are skipped. Rows without a reason are counted but only reported as error messages. Ids
 * queued for the page in the delonholdId_appcache application cache are deleted only when no row
 * failed.
 */
package kd.swc.hsas.business.onhold.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 停缓发详情的保存与提交
 */
public class OnHoldDetailService {

    /**
     * The same entity number serves the data helper and the raw Store.delete, so queries, saves
     * and deletes all act on one table.
     */
    private static final String ONHOLD_BILL = "hsas_onholdbill";

    private final String pageId;

    public OnHoldDetailService(String pageId) {
        this.pageId = pageId;
    }

    /** 保存：停缓发记录为待发放 */
    public Map<String, Object> saveOnHold(Map<String, DynamicObjectCollection> entries, Map<String, Object> publicFields,
        String pageId) {
        // Passes the to-pay code, so calculation persons are left untouched; saveOnHold updates
        // them only for the on-hold code.
        return saveOnHold(entries, publicFields, pageId, OnHoldStatusEnum.STATUS_TOPAY.getCode());
    }

    /** 提交并生效：停缓发记录为缓发，核算记录同时标为缓发 */
    public Map<String, Object> submitOnHold(Map<String, DynamicObjectCollection> entries, Map<String, Object> publicFields,
        String pageId) {
        // Passing the on-hold code also makes saveOnHold copy that code into each calculation
        // person's onholdstatus and save it.
        return saveOnHold(entries, publicFields, pageId, OnHoldStatusEnum.STATUS_ONHOLD.getCode());
    }

    /**
     * 分录每一行（未解除的）存为一条停缓发记录，停缓发原因必填；页面上删除的记录（应用缓存 delonholdId_appcache）一并删除
     *
     * @return {total, errorMsgList}
     */
    private Map<String, Object> saveOnHold(Map<String, DynamicObjectCollection> entries, Map<String, Object> publicFields,
        String pageId, int status) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper(ONHOLD_BILL);
        List<String> errorMsgList = new ArrayList<>();
        int total = 0;
        // A row whose caltableonhold is 0 has no record yet and gets a new empty one; otherwise
        // the stored record is reloaded so the save updates it.
        for (DynamicObject row : entries.get("caltableList")) {
            DynamicObject onHold = row.getLong("caltableonhold") == 0L ? null : onHoldHelper.queryOne(row.getLong("caltableonhold"));
            // Records whose status is release or any higher code are left as they are and are not
            // counted in total.
            if (onHold != null && onHold.getInt("status") >= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                continue;
            }
            // total counts every row that is not skipped, including rows that then fail the reason
            // check, so total minus the number of messages gives the rows actually saved.
            total++;
            if (row.getDynamicObject("caltableonholdreason") == null) {
                errorMsgList.add(String.format(ResManager.loadKDString("核算任务%s未填写停缓发原因。", "OnHoldDetailService_0",
                    "swc-hsas-business"), row.getString("caltaskent")));
                // A row without a reason is not saved, but the loop goes on so every missing
                // reason is reported in one pass.
                continue;
            }
            // The row's calculation person supplies the employee, task, salary file, org, payout
            // item, amount and currency copied below.
            DynamicObject calPerson = new SWCDataServiceHelper("hsas_calperson").queryOne(row.getLong("caltableinfo.id"));
            onHold = fill(onHold == null ? onHoldHelper.generateEmptyDynamicObject() : onHold, publicFields, status);
            onHold.set("person", calPerson.get("employee"));
            onHold.set("caltableid", calPerson.getLong("id"));
            onHold.set("caltask", calPerson.get("caltask"));
            onHold.set("salaryfile", calPerson.get("salaryfile"));
            onHold.set("org", calPerson.get("org"));
            onHold.set("payoutitem", calPerson.get("payoutitem"));
            onHold.set("calamount", calPerson.get("calamount"));
            onHold.set("calcurrency", calPerson.get("calcurrency"));
            onHold.set("cause", row.getDynamicObject("caltableonholdreason"));
            // The result of saveOne goes into caltableonhold, the same field read at the start of
            // the loop to find an existing record.
            row.set("caltableonhold", onHoldHelper.saveOne(onHold));
            row.set("caltablestatus", status);
            // Only a submit marks the calculation person itself, storing the status code as text.
            if (status == OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                calPerson.set("onholdstatus", String.valueOf(status));
                new SWCDataServiceHelper("hsas_calperson").saveOne(calPerson);
            }
        }
        // Salary-file rows follow the same skip, count and reason rules but take data from the
        // row's salary file and its own dates; caltableid 0 marks a record not tied to a
        // calculation person.
        for (DynamicObject row : entries.get("salaryfileList")) {
            DynamicObject onHold = row.getLong("salaryfileonhold") == 0L ? null : onHoldHelper.queryOne(row.getLong("salaryfileonhold"));
            if (onHold != null && onHold.getInt("status") >= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                continue;
            }
            total++;
            if (row.getDynamicObject("salaryonholdreason") == null) {
                errorMsgList.add(String.format(ResManager.loadKDString("薪资档案%s未填写停缓发原因。", "OnHoldDetailService_1",
                    "swc-hsas-business"), row.getString("salaryfileinfo.number")));
                continue;
            }
            DynamicObject salaryFile = row.getDynamicObject("salaryfileinfo");
            onHold = fill(onHold == null ? onHoldHelper.generateEmptyDynamicObject() : onHold, publicFields, status);
            onHold.set("person", salaryFile.get("employee"));
            onHold.set("caltableid", 0L);
            onHold.set("salaryfile", salaryFile);
            onHold.set("org", salaryFile.get("org"));
            onHold.set("cause", row.getDynamicObject("salaryonholdreason"));
            onHold.set("startdate", row.getDate("salaryonholdstartdate"));
            onHold.set("enddate", row.getDate("salaryreleasedate"));
            onHold.set("isallowcal", row.get("salaryisallowcal"));
            row.set("salaryfileonhold", onHoldHelper.saveOne(onHold));
            row.set("salaryfilestatus", status);
        }
        ISWCAppCache delCache = SWCAppCache.get("delonholdId_appcache");
        JSONArray delIds = delCache.get(pageId, JSONArray.class);
        // Deletion runs only when every row passed the reason check, so after a failed save the
        // queued ids stay in the cache for the next attempt.
        if (delIds != null && errorMsgList.isEmpty()) {
            // Only records still below release status are deleted; released ones in the list are
            // kept.
            QFilter filter = new QFilter("id", "in", delIds).and("status", "<", OnHoldStatusEnum.STATUS_RELEASE.getCode());
            for (DynamicObject onHold : onHoldHelper.query("id", filter.toArray())) {
                Store.delete(ONHOLD_BILL, onHold.getPkValue());
            }
            // The page's entry is removed after the deletes so the same ids are not processed on
            // the next save.
            delCache.remove(pageId);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("total", total);
        result.put("errorMsgList", errorMsgList);
        return result;
    }

    /**
     * Sets the fields common to every record: status, the remark from publicFields, and a new copy
     * of the attachment entries. Clearing first leaves the record with exactly the page's
     * attachments, and a null attachment list leaves it with none.
     */
    private DynamicObject fill(DynamicObject onHold, Map<String, Object> publicFields, int status) {
        onHold.set("status", status);
        onHold.set("remark", publicFields.get("remark"));
        DynamicObjectCollection attachments = (DynamicObjectCollection) publicFields.get("attachment");
        DynamicObjectCollection target = onHold.getDynamicObjectCollection("attachment");
        target.clear();
        if (attachments != null) {
            for (DynamicObject attachment : attachments) {
                target.addNew().set("fbasedataid", attachment.get("fbasedataid"));
            }
        }
        return onHold;
    }
}
