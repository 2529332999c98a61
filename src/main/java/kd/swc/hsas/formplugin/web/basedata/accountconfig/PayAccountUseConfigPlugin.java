/*
 * Editor for one special rule of a pay rule: a filter grid holds the person-scope condition and
 * the entry holds pay rule rows. The opener passes countryId, useOrgId, seq and isModify, and
 * keeps its rules as JSON strings in a list in its own page cache. When isModify is true, the
 * seq-th rule is parsed back into the grid and rows. On OK, the grid and rows become one DTO that
 * replaces the seq-th string or is appended; the list is then written back to the parent cache and
 * seq is returned before the page closes.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.dto.PayRuleDetailDTO;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 发放规则特殊规则编辑页面：人员范围条件与发放规则行，确定后写入打开方的特殊规则缓存（第seq条）并返回seq
 */
public class PayAccountUseConfigPlugin extends PaySalaryAccountConfigBasePlugin {

    /**
     * Instance logger, used only for JSON failures.
     */
    private Log log = LogFactory.getLog(PayAccountUseConfigPlugin.class);
    private static final String FILTERGRID = "filtergridap";
    private static final String ENTRY = "opentryentity";
    private static final String BTN_OK = "btnok";
    /**
     * Parent page cache key for the list of special rules, each held as a JSON string of
     * PaySalAccountConfigDTO.
     */
    private static final String SPECIAL_RULE_LIST = "specialRuleList";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 国家和使用组织限定薪资项目与支出科目的选择范围
        this.getModel().setValue("country", MapUtils.getLong(customParams, "countryId"));
        this.getModel().setValue("useorg", MapUtils.getLong(customParams, "useOrgId"));
        List<Map<String, Object>> filterColumns = new ArrayList<>(10);
        // Each entry of the helper's map becomes one filter column, with the key as field name and
        // the value as caption.
        for (Map.Entry<String, String> field : ApproveSettingHelper.getPaySalaryAccountSpRuleMap().entrySet()) {
            Map<String, Object> column = new HashMap<>(2);
            column.put("fieldName", field.getKey());
            column.put("fieldCaption", field.getValue());
            filterColumns.add(column);
        }
        FilterGrid filterGrid = this.getControl(FILTERGRID);
        filterGrid.setFilterColumns(filterColumns);
        // 修改、查看时带出打开方缓存中第seq条特殊规则
        if (MapUtils.getBooleanValue(customParams, "isModify")) {
            this.loadSpecialRule(filterGrid, MapUtils.getIntValue(customParams, "seq"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            int seq = MapUtils.getIntValue(this.getView().getFormShowParameter().getCustomParams(), "seq");
            FilterGrid filterGrid = this.getControl(FILTERGRID);
            // The grid's condition is serialized, and the helper stores it together with the entry
            // rows in one DTO.
            String ruleContent = SerializationUtils.toJsonString(filterGrid.getFilterGridState().getFilterCondition());
            PaySalAccountConfigDTO dto = PaySalarySettingHelper.getSpecialRuleDataToCache(this.getModel().getEntryEntity(ENTRY), ruleContent);
            SWCPageCache parentCache = new SWCPageCache(this.getView().getParentView());
            // The parent is expected to have cached this list before opening this page.
            List<String> specialRuleList = parentCache.get(SPECIAL_RULE_LIST, ArrayList.class);
            try {
                String specialRule = SWCJSONUtils.toString(dto);
                // seq 等于缓存条数时为新增的特殊规则
                if (seq < specialRuleList.size()) {
                    // With 3 cached rules, seq 1 replaces the second rule and seq 3 appends a
                    // fourth; any seq of 3 or more appends.
                    specialRuleList.set(seq, specialRule);
                } else {
                    specialRuleList.add(specialRule);
                }
            } catch (IOException e) {
                // On a JSON failure only a log line is written: the cache is left as it was and
                // the page stays open.
                log.info("JSON error");
                return;
            }
            // Written back so that the parent cache holds the replaced or added rule.
            parentCache.put(SPECIAL_RULE_LIST, specialRuleList);
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("isOk", Boolean.TRUE);
            // seq is returned as received, so the parent can tell which rule changed.
            returnData.put("seq", seq);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    private void loadSpecialRule(FilterGrid filterGrid, int seq) {
        List<String> specialRuleList = new SWCPageCache(this.getView().getParentView()).get(SPECIAL_RULE_LIST, ArrayList.class);
        PayRuleDetailDTO detailDTO;
        try {
            // The seq-th JSON string is parsed back into the DTO, and only its rule detail is
            // used.
            detailDTO = SWCJSONUtils.cast(specialRuleList.get(seq), PaySalAccountConfigDTO.class).getPayRuleDetailDTO();
        } catch (IOException e) {
            log.info("JSON error");
            return;
        }
        // Restores the person-scope condition from its stored JSON.
        filterGrid.SetValue((FilterCondition) SerializationUtils.fromJsonString(detailDTO.getRuleContent(), FilterCondition.class));
        IDataModel model = this.getModel();
        // beginInit and endInit bracket the row filling, so the values are loaded as initial data
        // rather than as user edits.
        model.beginInit();
        for (Map<String, Object> detail : detailDTO.getDetails()) {
            int index = model.createNewEntryRow(ENTRY);
            DynamicObject row = model.getEntryEntity(ENTRY).get(index);
            for (Map.Entry<String, Object> value : detail.entrySet()) {
                // Keys in the stored detail for which the entry row has no property are skipped.
                if (row.getDynamicObjectType().getProperty(value.getKey()) != null) {
                    model.setValue(value.getKey(), value.getValue(), index);
                }
            }
            // 显示字段：选了基础资料时显示其名称，否则显示标识
            for (String field : new String[] {"opsalaryitem", "oppaycurrency", "opbankpurpose", "oppayrollacrelation"}) {
                DynamicObject data = row.getDynamicObject(field + "data");
                // For each field, linked base data shows its name and otherwise the raw field text
                // shows; for example, when opsalaryitemdata is set, its name goes into
                // opsalaryitemshow.
                model.setValue(field + "show", data == null ? row.getString(field) : data.getString("name"), index);
            }
        }
        model.endInit();
        // Refreshes only the entry grid after the changes made in init mode.
        this.getView().updateView(ENTRY);
    }
}
