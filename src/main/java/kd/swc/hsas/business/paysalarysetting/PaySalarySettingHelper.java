/*
 * Static lookups and conversions behind pay rules and pay setting updates, built on
 * SWCDataServiceHelper queries against the pay account config, salary file, payroll group and bank
 * card entities. The special-rule pair turns a sub-entry into a cache object with references
 * reduced to primary keys, and later writes it back, reloading the referenced objects.
 * getSalaryFilePersonRangeRule picks, per salary file, the first special rule whose filter rows
 * match it, and getPayRollGroupAndItemMap yields the item ids a group allows.
 * UpdatePaySettingService.updateByRule feeds both into UpdateCoverStrategy.
 */
package kd.swc.hsas.business.paysalarysetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.PayRuleDetailDTO;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsas.common.dto.PaySettingDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PaySalarySettingHelper {

    private static final String PAYACCOUNTCFG = "hsas_payaccountcfg";

    /**
     * 满足条件的已审核且可用的配置，没有时为null
     */
    public static DynamicObject getAuditAndEnableData(QFilter[] filters) {
        // Returns the first row the query yields; with several matching configs the pick depends
        // on query order, which these filters do not fix.
        DynamicObject[] configs = new SWCDataServiceHelper(PAYACCOUNTCFG).query("id,number,useorg,country", filters);
        return configs.length == 0 ? null : configs[0];
    }

    /**
     * 禁用（disable为true）或启用配置
     */
    public static void disableOrEnableBo(List<Long> ids, boolean disable) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PAYACCOUNTCFG);
        for (Long id : ids) {
            DynamicObject config = helper.queryOne(id);
            if (config != null) {
                // The stored flag is the inverse of the argument: disable true writes "0" and
                // false writes "1". Ids with no record are skipped silently, and each id costs one
                // query and one update.
                config.set("enable", disable ? "0" : "1");
                helper.updateOne(config);
            }
        }
    }

    /**
     * 特殊规则分录行转为缓存对象
     */
    public static PaySalAccountConfigDTO getSpecialRuleDataToCache(DynamicObjectCollection subEntry, String ruleContent) {
        PayRuleDetailDTO detailDTO = new PayRuleDetailDTO();
        detailDTO.setRuleContent(ruleContent);
        for (DynamicObject row : subEntry) {
            Map<String, Object> detail = new LinkedHashMap<>(16);
            for (Map.Entry<String, Object> value : row.getValueMap().entrySet()) {
                Object v = value.getValue();
                // Reference values are reduced to their primary key so the cached detail holds
                // plain values; setSpecialRuleDataToSubEntry reverses this for numeric values.
                detail.put(value.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            detailDTO.getDetails().add(detail);
        }
        PaySalAccountConfigDTO dto = new PaySalAccountConfigDTO();
        dto.setPayRuleDetailDTO(detailDTO);
        return dto;
    }

    /**
     * 缓存对象写回第seq行特殊规则的发放明细子分录
     */
    public static void setSpecialRuleDataToSubEntry(int seq, PaySalAccountConfigDTO dto, IFormView view) {
        DynamicObjectCollection specialRules = view.getModel().getEntryEntity("specialentryentity");
        // An out-of-range row index leaves the form unchanged instead of failing.
        if (seq < 0 || seq >= specialRules.size()) {
            return;
        }
        DynamicObjectCollection subEntry = specialRules.get(seq).getDynamicObjectCollection("subentryentity");
        // Existing detail rows are dropped first, so the cached details replace them rather than
        // extend them.
        subEntry.clear();
        // 发放明细的字段与默认规则分录相同：引用字段的id按默认规则分录上该字段引用的实体取回
        DynamicObjectType ruleType = view.getModel().getEntryEntity("opentryentity").getDynamicObjectType();
        for (Map<String, Object> detail : dto.getPayRuleDetailDTO().getDetails()) {
            DynamicObject row = subEntry.addNew();
            for (Map.Entry<String, Object> value : detail.entrySet()) {
                Object v = value.getValue();
                DynamicProperty property = ruleType.getProperty(value.getKey());
                // Only numeric values on properties that name a referenced entity are reloaded as
                // objects through Store.get. Other values, and keys unknown to the default rule
                // entry, are set as they are.
                String refEntity = v instanceof Number && property != null ? property.getRefEntity() : null;
                row.set(value.getKey(), refEntity != null ? Store.get(refEntity, ((Number) v).longValue()) : v);
            }
        }
    }

    /**
     * 列表行的薪资项目名称（分录上的薪资项目）
     */
    public static String getSalaryItemName(DynamicObject rowData) {
        return rowData.getString("entryentity.salaryitem.name");
    }

    /**
     * 分录全部行的行号 0..rowCount-1，用于整体删除
     */
    public static int[] getDeleteRowIndexes(int rowCount) {
        // Example: rowCount 3 gives {0, 1, 2}; 0 gives an empty array, and a negative count throws
        // NegativeArraySizeException.
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        return rows;
    }

    /**
     * 薪资档案（发放设置按规则生成时用），不存在时为null
     */
    public static DynamicObject querySalaryFileInfoById(Long salaryFileId) {
        return new SWCDataServiceHelper("hsas_salaryfile").queryOne(salaryFileId);
    }

    /**
     * 薪资核算组的核算币种
     */
    public static DynamicObject getSalaryFileCalCurrency(long payrollGroupId) {
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(payrollGroupId);
        // Null when the payroll group does not exist.
        return group == null ? null : group.getDynamicObject("currency");
    }

    /**
     * 组织和国家下已审核且可用的发放规则，没有时为null
     */
    public static DynamicObject getAuditAndEnableData(Long orgId, Long countryId) {
        // Status "C" and enable "1" are added to the org and country filters; updateByRule passes
        // the salary file's payroll region as the country.
        return getAuditAndEnableData(new QFilter[] {new QFilter("useorg.id", "=", orgId),
            new QFilter("country.id", "=", countryId), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
    }

    /**
     * 人员当前版本、未删除的银行卡
     */
    public static List<DynamicObject> queryBankCardAllInfoByPersonId(Long personId) {
        // An empty field list is passed to the query, and the results are put into an ArrayList so
        // callers get a growable list rather than the fixed-size Arrays.asList view.
        DynamicObject[] cards = new SWCDataServiceHelper("hrpi_perbankcard").query("", new QFilter[] {
            new QFilter("person.id", "=", personId), new QFilter("iscurrentversion", "=", "1"), new QFilter("isdelete", "=", "0")});
        return new ArrayList<>(Arrays.asList(cards));
    }

    /**
     * 每份薪资档案命中的发放规则人员范围：第一条条件（rulecontent 的 filterRow，按各行的逻辑："1"或，其余且，且先于或）满足的特殊规则
     */
    public static void getSalaryFilePersonRangeRule(DynamicObject rule, List<Long> salaryFileIds, Map<Long, PersonRangeDTO> outMap) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        for (Long fileId : salaryFileIds) {
            PersonRangeDTO range = new PersonRangeDTO();
            range.setSalaryFileId(fileId);
            // A null rule gives no special rules to test, so the file's range keeps its initial
            // index and is still put in outMap.
            DynamicObjectCollection specialRules = rule == null ? new DynamicObjectCollection() : rule.getDynamicObjectCollection("specialentryentity");
            // The loop continues only while the range's special rule index is negative, so the
            // first rule that matches sets the index and ends the search; later matching rules are
            // ignored.
            for (int i = 0; i < specialRules.size() && range.getSpecialRuleIndex() < 0; i++) {
                QFilter filter = new QFilter("id", "=", fileId);
                QFilter scope = null;
                JSONObject content = JSON.parseObject(specialRules.get(i).getString("rulecontent"));
                // Rule content that parses to null, or that has no filterRow array, yields no
                // rows.
                JSONArray rows = content == null ? new JSONArray() : content.getJSONArray("filterRow");
                for (int j = 0; rows != null && j < rows.size(); j++) {
                    JSONObject row = rows.getJSONObject(j);
                    List<Object> values = new ArrayList<>();
                    for (Object value : row.getJSONArray("value")) {
                        values.add(((JSONObject) value).get("value"));
                    }
                    String compare = row.getString("compareType");
                    // The "in" comparison takes the whole list of values; any other comparison
                    // uses only the row's first value.
                    QFilter rowFilter = new QFilter(row.getString("fieldName"), compare, "in".equals(compare) ? values : values.get(0));
                    // Rows are folded onto the scope in order: the first row starts it, and each
                    // later row is joined with or when its logic is "1" and with and otherwise.
                    // Rows A, then B with logic "1", then C with another logic give
                    // A.or(B).and(C).
                    scope = scope == null ? rowFilter : "1".equals(row.getString("logic")) ? scope.or(rowFilter) : scope.and(rowFilter);
                }
                // The file id is always part of the check, so a rule with no filter rows matches
                // any salary file that exists.
                if (fileHelper.isExists(scope == null ? filter : filter.and(scope))) {
                    range.setSpecialRuleIndex(i);
                }
            }
            outMap.put(fileId, range);
        }
    }

    /**
     * 薪资核算组的实发项目（分录 itementry 的 salaryitem）；未配置的核算组不限
     */
    public static Map<Long, Set<Long>> getPayRollGroupAndItemMap(Set<Long> payrollGroupIds) {
        Map<Long, Set<Long>> result = new HashMap<>(payrollGroupIds.size());
        for (DynamicObject group : new SWCDataServiceHelper("hsas_payrollgrp").query(payrollGroupIds.toArray())) {
            // Groups without an itementry property, or with no item rows, get no map entry.
            // Lookups then return null, which UpdateCoverStrategy treats as no item restriction.
            DynamicObjectCollection items = group.containsProperty("itementry") ? group.getDynamicObjectCollection("itementry") : null;
            if (items != null && !items.isEmpty()) {
                result.put(group.getLong("id"), items.stream().map(row -> row.getLong("salaryitem.id")).collect(Collectors.toSet()));
            }
        }
        return result;
    }

    /**
     * 发放设置分录转为按规则生成界面的数据
     */
    public static List<PaySettingDTO> createPaySettingData(DynamicObjectCollection entry) {
        List<PaySettingDTO> result = new ArrayList<>(entry.size());
        for (DynamicObject row : entry) {
            PaySettingDTO dto = new PaySettingDTO();
            dto.setSalaryName(row.getString("salaryitemshow"));
            dto.setSalaryItem(row.getString("salaryitemmark"));
            // Reference fields are stored as ids through idOf, which yields null for an empty
            // reference; the pay type is passed as an id as well.
            dto.setSalaryItemId(idOf(row, "salaryitem"));
            dto.setPayCurrencyId(idOf(row, "currency"));
            dto.setPaymentWay(row.getString("paymentway"));
            dto.setPayScale(row.getBigDecimal("payrate"));
            dto.setPayAmount(row.getBigDecimal("payamount"));
            dto.setPaySubjectId(idOf(row, "paysubject"));
            dto.setPayType(idOf(row, "paytype"));
            dto.setPerBankCardId(idOf(row, "perbankcard"));
            result.add(dto);
        }
        return result;
    }

    /**
     * Id of the referenced object, or null when the field is empty.
     */
    private static Long idOf(DynamicObject row, String field) {
        DynamicObject value = row.getDynamicObject(field);
        return value == null ? null : value.getLong("id");
    }
}
