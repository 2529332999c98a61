/*
 * Edits a single rule supplied by the opener. When new data is created, it loads the rule's
 * number, name, filter condition and first result value into the form. On OK, it rebuilds the rule
 * from the form and returns it. Filter conditions travel as JSON holding a conditionList of
 * param/operator/value objects: afterCreateNewData parses this into filter grid rows and click
 * serialises the rows back. getRule reads the hrRule parameter again on each call and falls back
 * to an empty rule.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hsas.common.dto.HRRuleDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 规则设置页面：显示打开方传入的规则（hrRule），编辑名称、条件及结果（ruleResultVisibility为false时不显示结果），
 * 确定后返回规则（HRRuleDTO），新规则生成规则编码
 */
public class RuleDesignConfigPlugin extends AbstractFormPlugin {

    private static final String FILTERGRID = "filtergridap";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        HRRuleDTO rule = this.getRule();
        this.getModel().setValue("rulenumber", rule.getRuleNumber());
        this.getModel().setValue("rulename", rule.getRuleName());
        // Starts empty, so a rule without a filter condition still gives the grid a valid,
        // row-less condition.
        List<SimpleFilterRow> rows = new ArrayList<>(10);
        if (!SWCStringUtils.isEmpty(rule.getFilterCondition())) {
            JSONArray list = JSON.parseObject(rule.getFilterCondition()).getJSONArray("conditionList");
            // The null check on list tolerates condition JSON that has no conditionList. Each
            // entry becomes one row with a single value, so a stored "a,b" is shown as one value
            // "a,b" and is not split.
            for (int i = 0; list != null && i < list.size(); i++) {
                JSONObject item = list.getJSONObject(i);
                SimpleFilterRow row = new SimpleFilterRow();
                row.setFieldName(item.getString("param"));
                row.setCompareType(item.getString("operator"));
                SimpleFilterRow.FilterValue value = new SimpleFilterRow.FilterValue();
                value.setValue(item.getString("value"));
                row.setValue(Collections.singletonList(value));
                rows.add(row);
            }
        }
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(rows);
        FilterGrid filterGrid = this.getControl(FILTERGRID);
        filterGrid.SetValue(condition);
        RuleResultInfo result = this.getResult(rule);
        // Only the first result's value is shown, because the form has a single resultvalue field;
        // click later writes that one value into every result.
        if (result != null && result.getResultList() != null && !result.getResultList().isEmpty()) {
            this.getModel().setValue("resultvalue", result.getResultList().get(0).getValue());
        }
        // Visibility defaults to shown; only an explicit Boolean.FALSE in ruleResultVisibility
        // hides the result field.
        this.getView().setVisible(this.isResultVisible(), "resultvalue");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        HRRuleDTO rule = this.getRule();
        // A number is generated only when the rule has none, so editing an existing rule keeps its
        // number.
        if (SWCStringUtils.isEmpty(rule.getRuleNumber())) {
            rule.setRuleNumber(PayRollActGrpHelper.newRuleNumber());
        }
        rule.setRuleName((String) this.getModel().getValue("rulename"));
        FilterGrid filterGrid = this.getControl(FILTERGRID);
        List<Map<String, Object>> conditionList = new ArrayList<>(10);
        List<SimpleFilterRow> rows = filterGrid.getFilterGridState().getFilterCondition().getFilterRow();
        // A null row list is treated as empty, which produces a conditionList of zero items.
        for (SimpleFilterRow row : rows == null ? Collections.<SimpleFilterRow>emptyList() : rows) {
            List<String> values = new ArrayList<>(10);
            // All values of one row are joined with commas; for example, values 1 and 2 are stored
            // as "1,2".
            for (SimpleFilterRow.FilterValue value : row.getValue()) {
                values.add(value.getValue());
            }
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("param", row.getFieldName());
            item.put("operator", row.getCompareType());
            item.put("value", String.join(",", values));
            conditionList.add(item);
        }
        Map<String, Object> condition = new HashMap<>(2);
        condition.put("conditionList", conditionList);
        rule.setFilterCondition(JSON.toJSONString(condition));
        RuleResultInfo result = this.getResult(rule);
        // 结果可见时，结果列表各参数取用户设置的值
        if (this.isResultVisible() && result != null && result.getResultList() != null) {
            for (ResultInfo resultInfo : result.getResultList()) {
                resultInfo.setValue((String) this.getModel().getValue("resultvalue"));
            }
            // When the result is hidden or absent, the rule's filterResult is left as it came in,
            // even if getResult had fallen back to resultParamStr.
            rule.setFilterResult(JSON.toJSONString(result));
        }
        this.getView().returnDataToParent(rule);
        this.getView().close();
    }

    private HRRuleDTO getRule() {
        // The cast requires the custom params map to be a fastjson JSONObject so that getObject
        // can convert hrRule to HRRuleDTO.
        JSONObject customParams = (JSONObject) this.getView().getFormShowParameter().getCustomParams();
        HRRuleDTO rule = customParams.getObject("hrRule", HRRuleDTO.class);
        return rule == null ? new HRRuleDTO() : rule;
    }

    /**
     * 规则的结果；新规则取打开方传入的结果参数（resultParamStr）
     */
    private RuleResultInfo getResult(HRRuleDTO rule) {
        String result = rule.getFilterResult();
        if (SWCStringUtils.isEmpty(result)) {
            result = (String) this.getView().getFormShowParameter().getCustomParam("resultParamStr");
        }
        // Returns null when both the rule's result and resultParamStr are empty; callers check for
        // null before using it.
        return SWCStringUtils.isEmpty(result) ? null : JSON.parseObject(result, RuleResultInfo.class);
    }

    private boolean isResultVisible() {
        return !Boolean.FALSE.equals(this.getView().getFormShowParameter().getCustomParam("ruleResultVisibility"));
    }
}
