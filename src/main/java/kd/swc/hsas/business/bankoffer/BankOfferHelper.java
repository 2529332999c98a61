/*
 * Static helpers for bank offer templates: label maps for file-name and header parameters, demo
 * values for preview, pay-detail system fields, separator codes, custom-field lookups, and
 * conversion of {parameter} placeholders between ids and display names. The maps are rebuilt with
 * localized text on each call, so callers may change what they receive. getContentFieldToNameMap
 * starts from getFileFieldToNameMap. extractMessage and getLabelValue choose between these two
 * maps by the isFileName flag. errorExcelExport writes the failure workbook URL into the same
 * cache that BankOfferExportService uses.
 */
package kd.swc.hsas.business.bankoffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 银行报盘帮助类
 */
public class BankOfferHelper {

    private static final Log logger = LogFactory.getLog(BankOfferHelper.class);

    /**
     * 导出报盘失败明细Excel，文件地址写入缓存SWC_BANKOFFER_记录id的failDetailUrl
     */
    public static void errorExcelExport(List<BankOfferExportErrorDTO> errors, String recordId) {
        List<HRExportHeadObject> head = new ArrayList<>(2);
        // The header column ids must equal the row map keys number and error for the values to
        // land in their columns.
        head.add(headOf("number", ResManager.loadKDString("发放明细编号", "BankOfferHelper_0", "swc-hsas-business", new Object[0])));
        head.add(headOf("error", ResManager.loadKDString("失败原因", "BankOfferHelper_1", "swc-hsas-business", new Object[0])));
        List<Map<String, Object>> data = new ArrayList<>(errors.size());
        for (BankOfferExportErrorDTO error : errors) {
            Map<String, Object> row = new HashMap<>(4);
            row.put("number", error.getPayDetailNumber());
            row.put("error", error.getErrorMsg());
            data.add(row);
        }
        try {
            String url = HRExportDataHelper.getExportExcelUrl(
                ResManager.loadKDString("银行报盘失败明细", "BankOfferHelper_2", "swc-hsas-business", new Object[0]), data, head);
            // failDetailUrl is set only on success. On IOException the message is logged and the
            // cache key is left as it was.
            SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId)).put("failDetailUrl", url);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    private static HRExportHeadObject headOf(String id, String alias) {
        HRExportHeadObject head = new HRExportHeadObject();
        head.setColumnId(id);
        head.setColumnAlias(alias);
        return head;
    }

    /**
     * Loads localized text from the swc-hsas-business resource project.
     */
    private static String load(String text, String key) {
        return ResManager.loadKDString(text, key, "swc-hsas-business", new Object[0]);
    }

    /**
     * 文件名可选参数：参数标识 -> 参数名称
     */
    public static Map<String, String> getFileFieldToNameMap() {
        // A LinkedHashMap keeps insertion order, so the parameters are offered in exactly this
        // order.
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put("totalnum", load("总笔数", "BankOfferHelper_3"));
        map.put("paycurrency", load("发放币别", "BankOfferHelper_4"));
        map.put("country", load("付款国家", "BankOfferHelper_5"));
        map.put("payrolldate", load("发薪日期", "BankOfferHelper_6"));
        map.put("bankcgsettingid", load("付款银行.银行类别.名称", "BankOfferHelper_7"));
        map.put("bankcgsettingnum", load("付款银行.银行类别.编码", "BankOfferHelper_8"));
        map.put("exportdate", load("导出报盘日期", "BankOfferHelper_9"));
        map.put("agentpayaccount", load("代发账号", "BankOfferHelper_10"));
        map.put("agentpaybank", load("代发银行", "BankOfferHelper_11"));
        return map;
    }

    /**
     * 表头内容可选参数：参数标识 -> 参数名称（Excel表头的系统字段同用）
     */
    public static Map<String, String> getContentFieldToNameMap() {
        // Works on a fresh copy, so removing country here does not touch other callers. The file
        // parameters keep their order, and the three content-only parameters are appended after
        // them.
        Map<String, String> map = getFileFieldToNameMap();
        map.remove("country");
        map.put("totalamount", load("总金额", "BankOfferHelper_12"));
        map.put("paysubjecthis", load("付款主体.名称", "BankOfferHelper_13"));
        map.put("paysubjecthisnum", load("付款主体.编码", "BankOfferHelper_14"));
        return map;
    }

    /**
     * Excel预览：参数标识 -> 示例值
     */
    public static Map<String, String> getFieldToDemoMap() {
        // Holds keys for both file and content parameters, country included, so one map serves
        // both previews.
        Map<String, String> map = new HashMap<>(16);
        map.put("totalnum", "2");
        map.put("paycurrency", load("人民币", "BankOfferHelper_15"));
        map.put("country", load("中国", "BankOfferHelper_16"));
        map.put("payrolldate", "2023-01-31");
        map.put("bankcgsettingid", load("示例银行", "BankOfferHelper_17"));
        map.put("bankcgsettingnum", "BANK01");
        map.put("exportdate", "2023-02-05");
        map.put("agentpayaccount", "6222000000000000001");
        map.put("agentpaybank", load("示例银行深圳分行", "BankOfferHelper_18"));
        map.put("totalamount", "20,000.00");
        map.put("paysubjecthis", load("示例公司", "BankOfferHelper_19"));
        map.put("paysubjecthisnum", "ORG01");
        return map;
    }

    /**
     * 报盘明细的系统字段：字段标识 -> 字段名称（默认明细字段及选值树的发放明细、人员信息字段）
     */
    public static Map<String, String> getPayDetailFieldMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("payeename", load("收款人姓名", "BankOfferHelper_20"));
        map.put("bankcardnum", load("收款账号", "BankOfferHelper_21"));
        map.put("payamount", load("收款金额", "BankOfferHelper_22"));
        // Fields of both query entities are added after the three defaults, so an alias equal to
        // payeename, bankcardnum or payamount replaces that default name.
        for (String entity : new String[] {"hsas_bankofferexport", "hsas_bankofferexport_person"}) {
            QueryEntityType type = (QueryEntityType) EntityMetadataCache.getDataEntityType(entity);
            for (QuerySelectField field : type.getSelectFields()) {
                map.put(field.getAlias(), field.getDisplayName());
            }
        }
        return map;
    }

    /**
     * 金额类字段：字段名称 -> 字段标识
     */
    public static Map<String, String> getAmountTypeMap() {
        Map<String, String> map = new HashMap<>(4);
        // Keyed by display name, the reverse of the other maps. It reuses the resource keys of the
        // payamount and totalamount labels so the names match.
        map.put(load("收款金额", "BankOfferHelper_22"), "payamount");
        map.put(load("总金额", "BankOfferHelper_12"), "totalamount");
        return map;
    }

    /**
     * 分隔方式 -> 分隔符：0：|；1：逗号；2：分号；3：Tab
     */
    public static Map<String, String> getSeparateDropDownMap() {
        Map<String, String> map = new HashMap<>(8);
        map.put("0", "|");
        map.put("1", ",");
        map.put("2", ";");
        map.put("3", "\t");
        return map;
    }

    /**
     * 自定义字段：id -> 名称
     */
    public static Map<String, String> getCustomNameMap(List<Long> ids) {
        Map<String, String> map = new HashMap<>(16);
        for (DynamicObject custom : queryCustoms(ids)) {
            // Keys are ids converted to strings.
            map.put(String.valueOf(custom.getLong("id")), custom.getString("name"));
        }
        return map;
    }

    /**
     * 可用（启用）的自定义字段id
     */
    public static Set<Long> getCustomEnableSet(List<Long> ids) {
        Set<Long> set = new HashSet<>(16);
        for (DynamicObject custom : queryCustoms(ids)) {
            // enable is compared as the string "1".
            if ("1".equals(custom.getString("enable"))) {
                set.add(custom.getLong("id"));
            }
        }
        return set;
    }

    private static DynamicObject[] queryCustoms(List<Long> ids) {
        // An empty id list returns no rows without running a query.
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return new SWCDataServiceHelper("hsas_bankoffercustom").query("id,name,enable", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 新增模板时的默认报盘明细：字段名称、字段来源、字段取值、选择字段、查询实体、字段长度、补齐方式、补齐内容、千分位、是否为空
     */
    public static List<Object[]> getBankOfferTplDetailEntData() {
        List<Object[]> rows = new ArrayList<>(3);
        for (String field : new String[] {"payeename", "bankcardnum", "payamount"}) {
            String name = getPayDetailFieldMap().get(field);
            // Each default row uses source "2", takes the field name as its value, queries
            // hsas_bankofferexport, has length 0 and no padding, and sets the last flag to false.
            // Only payamount gets the thousands separator.
            rows.add(new Object[] {name, "2", name, field, "hsas_bankofferexport", 0, null, null, "payamount".equals(field), Boolean.FALSE});
        }
        return rows;
    }

    /**
     * 字符长度：英文、数字、英文符号计1，其他字符（如中文）计2
     */
    public static int length(String str) {
        int length = 0;
        for (char ch : str.toCharArray()) {
            // Any char at or above 128, including accented Latin letters, counts 2. For example,
            // "ab中" counts 1 + 1 + 2 = 4.
            length += ch < 128 ? 1 : 2;
        }
        return length;
    }

    /**
     * 参数名称
     */
    public static String getLabelValue(String key, boolean isFileName) {
        // Returns null for an unknown key.
        return (isFileName ? getFileFieldToNameMap() : getContentFieldToNameMap()).get(key);
    }

    /**
     * 文件名、表头内容中{参数}的转换：toField为true时参数名称转为参数标识，否则参数标识转为参数名称；不认识的参数原样保留
     */
    public static String extractMessage(String text, boolean toField, boolean isFileName) {
        if (text == null) {
            return null;
        }
        Map<String, String> names = isFileName ? getFileFieldToNameMap() : getContentFieldToNameMap();
        // When toField is true, the map is inverted so display names look up ids.
        Map<String, String> map = new HashMap<>(16);
        for (Map.Entry<String, String> name : names.entrySet()) {
            if (toField) {
                map.put(name.getValue(), name.getKey());
            } else {
                map.put(name.getKey(), name.getValue());
            }
        }
        // Matches braces with no braces inside them. With toField false, "{totalnum}_{x}" becomes
        // the display name of totalnum in braces, followed by "_{x}" unchanged.
        Matcher matcher = Pattern.compile("\\{([^{}]*)\\}").matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = map.getOrDefault(matcher.group(1), matcher.group(1));
            // quoteReplacement keeps any $ or \ in a name from being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement("{" + value + "}"));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Excel表头内容分录的字段设置器
     */
    public static TableValueSetter createHeadContentTableSetter() {
        // Rows added to this setter supply their values in this field order.
        return new TableValueSetter("headtype", "subheadcontent", "selectfield", "fieldshowtype", "alignment", "collocation");
    }
}
