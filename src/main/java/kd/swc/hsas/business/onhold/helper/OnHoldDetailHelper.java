/*
 * Shared helpers for the on-hold pages. They report an operation's outcome as a success notice, a
 * single error or a result form. They format calculated amounts with the payout item's precision
 * and currency sign, convert ID arrays and lists, and read or attach files on on-hold records.
 * getSalaryItemDataPrecisionInfoMap and getCalTableAmount work as a pair over cache items built by
 * OnHoldBillHelper.
 */
package kd.swc.hsas.business.onhold.helper;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;

/**
 * 停缓发明细帮助类：操作结果提示、金额精度、附件
 */
public class OnHoldDetailHelper {

    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * 按选中条数和失败信息提示操作结果：全部成功提示成功，一条失败直接提示，多条时打开结果页
     */
    public static void showDetailResultMsg(int total, List<String> errorMsgList, String opKey, IFormView view) {
        // Example: total 5 with 2 errors opens a result form saying 5 in total, 3 succeeded and 2
        // failed; total 1 with 1 error shows that error directly.
        int fail = errorMsgList.size();
        String opName = getOpName(opKey);
        if (fail == 0) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "OnHoldDetailHelper_0",
                SWC_HSAS_BUSINESS), opName));
        } else if (total == 1) {
            view.showErrorNotification(errorMsgList.get(0));
        } else {
            String message = String.format(ResManager.loadKDString("共%1$s条，成功%2$s条，失败%3$s条。", "OnHoldDetailHelper_1",
                SWC_HSAS_BUSINESS), total, total - fail, fail);
            view.showForm(SWCShowFormServiceHelper.getOperationResultParameter(opName, message, errorMsgList));
        }
    }

    /**
     * 按服务返回的结果提示：{total, errorMsgList}
     */
    @SuppressWarnings("unchecked")
    public static void showDetailResultMsg(Map<String, Object> resultMap, String opKey, IFormView view) {
        // The map must hold an Integer total and a String list under these keys; a null total
        // fails on unboxing.
        showDetailResultMsg((Integer) resultMap.get("total"), (List<String>) resultMap.get("errorMsgList"), opKey, view);
    }

    private static String getOpName(String opKey) {
        // Any key other than save or submit is labelled as delete.
        switch (opKey) {
            case "donothing_save":
                return ResManager.loadKDString("保存", "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS);
            case "donothing_formsubmit":
                return ResManager.loadKDString("提交并生效", "OnHoldDetailHelper_3", SWC_HSAS_BUSINESS);
            default:
                return ResManager.loadKDString("删除", "OnHoldDetailHelper_4", SWC_HSAS_BUSINESS);
        }
    }

    public static int[] integerListToArray(List<Integer> list) {
        // A null element fails on unboxing.
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    public static List<Long> changeToList(Object[] primaryKeyValues) {
        List<Long> ids = new ArrayList<>(primaryKeyValues.length);
        for (Object pk : primaryKeyValues) {
            // Each key passes through its text form, so Long, Integer or numeric String keys all
            // work; non-numeric text throws NumberFormatException.
            ids.add(Long.valueOf(String.valueOf(pk)));
        }
        return ids;
    }

    /**
     * 发放项目的数据精度
     *
     * @return 发放项目ID文本 -> 精度（scale），项目未设精度时为null
     */
    public static Map<String, DynamicObject> getSalaryItemDataPrecisionInfoMap(Collection<Long> salaryItemIds) {
        Map<String, DynamicObject> precisionMap = new HashMap<>(salaryItemIds.size());
        // Empty input skips the query and returns an empty map.
        if (salaryItemIds.isEmpty()) {
            return precisionMap;
        }
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("id,dataprecision",
            new QFilter("id", "in", salaryItemIds).toArray())) {
            // Keys are ID text to match the cache's payoutitem text; the value is the item's
            // dataprecision object.
            precisionMap.put(item.getString("id"), item.getDynamicObject("dataprecision"));
        }
        return precisionMap;
    }

    /**
     * 缓存中核算记录的计算金额，按发放项目精度显示为：币种符号 + 金额；无金额时为空
     */
    @SuppressWarnings("rawtypes")
    public static String getCalTableAmount(Map<String, DynamicObject> precisionMap, Map calPersonInfo) {
        String amountStr = (String) calPersonInfo.get("caltablecalamount");
        // The amount is the plain text stored by saveCalPersonData, and a null or empty amount
        // yields an empty string.
        if (amountStr == null || amountStr.isEmpty()) {
            return "";
        }
        // The lookup uses the payoutitem text; an empty item or a missing entry falls back to
        // scale 2.
        DynamicObject precision = precisionMap == null ? null : precisionMap.get(calPersonInfo.get("payoutitem"));
        // Example: 12.345 with no precision entry becomes 12.35; with scale 0 it becomes 12.
        BigDecimal amount = getScaleFormatValue(new BigDecimal(amountStr), precision == null ? 2 : precision.getInt("scale"));
        String sign = (String) calPersonInfo.get("caltablecurrencysign");
        // With no currency sign, only the number is returned.
        return (sign == null ? "" : sign) + amount.toPlainString();
    }

    public static BigDecimal getScaleFormatValue(BigDecimal value, int scale) {
        // HALF_UP rounds ties away from zero: 2.5 at scale 0 gives 3, and -2.5 gives -3.
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 所选停缓发记录的附件地址
     */
    public static List<String> getFileUrls(List<Long> onHoldIds) {
        List<String> urls = new ArrayList<>();
        // Only id and attachment are loaded; a record without attachments adds nothing.
        for (DynamicObject onHold : new SWCDataServiceHelper("hsas_onholdbill").query("id,attachment",
            new QFilter("id", "in", onHoldIds).toArray())) {
            DynamicObjectCollection attachments = onHold.getDynamicObjectCollection("attachment");
            if (attachments != null) {
                for (DynamicObject attachment : attachments) {
                    // URLs are read through the attachment base data, in query order and then
                    // attachment order.
                    urls.add(attachment.getString("fbasedataid.url"));
                }
            }
        }
        return urls;
    }

    public static String getEncodedUrl(String url) {
        try {
            // Form encoding turns spaces into + and / into %2F, so the result suits a query
            // parameter rather than a path.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard Java charset, so this fallback just returns the input unchanged.
            return url;
        }
    }

    /**
     * 上传的文件存为附件（bd_attachment：name, url），追加到所选停缓发记录
     */
    @SuppressWarnings("unchecked")
    public static void uploadFiles(UploadEvent evt, IListView listView) {
        // Only the first selected row receives the uploaded files.
        Object selected = listView.getSelectedRows().get(0).getPrimaryKeyValue();
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject onHold = onHoldHelper.queryOne(selected);
        // File names come from the page cache entry attacheInfoMap, matched by url; without it an
        // attachment is saved with only its url.
        Map<String, Map<String, Object>> attachInfoMap = new kd.swc.hsbp.common.cache.SWCPageCache(listView)
            .get("attacheInfoMap", Map.class);
        DynamicObjectCollection attachments = onHold.getDynamicObjectCollection("attachment");
        SWCDataServiceHelper attachmentHelper = new SWCDataServiceHelper("bd_attachment");
        for (Object url : evt.getUrls()) {
            DynamicObject attachment = attachmentHelper.generateEmptyDynamicObject();
            attachment.set("url", url);
            if (attachInfoMap != null) {
                attachInfoMap.values().stream().filter(info -> url.equals(info.get("url"))).findFirst()
                    .ifPresent(info -> attachment.set("name", info.get("name")));
            }
            // Each attachment is saved before it is added, so the on-hold record refers to a
            // stored object.
            attachmentHelper.saveOne(attachment);
            attachments.addNew().set("fbasedataid", attachment);
        }
        // New files are appended to the existing attachments, and the on-hold record is saved once
        // at the end.
        onHoldHelper.saveOne(onHold);
    }
}
