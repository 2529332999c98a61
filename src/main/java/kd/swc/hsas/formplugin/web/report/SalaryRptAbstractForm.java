/*
 * Shared base for salary report forms: it wires the toolbar and the display scheme picker, opens
 * the display-setting and new-scheme dialogs, and passes query parameters to subclasses.
 * Subclasses plug in through protected hooks: addCustomParamBeforeQuery for extra query params,
 * decorateSchemeShowParameter and displaySchemeEntity to swap the scheme form or entity, and
 * addTotalSet and addSubTotalSet to copy display settings into the query. The report form id, with
 * any _inh suffix removed, drives the report type and the reportformid handed to the scheme
 * editor.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsbp.business.report.RptTypeHelper;
import kd.swc.hsbp.business.report.RptTypeVo;

import org.apache.commons.collections.MapUtils;

/**
 * 薪酬报表表单的公共基类：报表类型、显示方案的选择与新建、显示设置（总计、小计）、查询前参数、控件重置
 */
public abstract class SalaryRptAbstractForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    private static final String DISPLAY_SCHEME = "hsas_salaryrptdisplayschm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit displayScheme = this.getControl("displayscheme");
        // Not every report form carries a displayscheme field, so the picker listener is only
        // attached when the control exists.
        if (displayScheme != null) {
            displayScheme.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // 显示设置：小计类型、是否显示总计，应用后放入本页缓存
            case "displaysetting":
                FormShowParameter setting = new FormShowParameter();
                setting.setFormId("hsas_salaryrptdisset");
                // The display-setting dialog gets the report type code, so a form id outside the
                // two named cases sends the summary report's code.
                setting.setCustomParam("reporttype", this.getSalaryRptTypeEnum().getCode());
                setting.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(setting);
                break;
            // 新建显示方案
            case "newscheme":
                BaseShowParameter scheme = new BaseShowParameter();
                scheme.setFormId(DISPLAY_SCHEME);
                // SalaryRptDisplaySchemeEdit reads reportformid to choose its handler, so this
                // must be the base report id.
                scheme.setCustomParam("reportformid", this.getReportFormId());
                scheme.getOpenStyle().setShowType(ShowType.Modal);
                // Runs after the defaults are set, so a subclass can replace the form id or add
                // params before the form is shown.
                this.decorateSchemeShowParameter(scheme);
                this.getView().showForm(scheme);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        // 显示方案只列出原始方案，审批模板复制出的方案（有来源方案）不列出
        if ("displayscheme".equals(args.getProperty().getName())) {
            ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
            // Taking the entity from displaySchemeEntity keeps the list on the same entity a
            // subclass uses.
            showParameter.setBillFormId(this.displaySchemeEntity());
            showParameter.getListFilterParameter().setFilter(new QFilter("sourceid", "=", 0L).or(QFilter.isNull("sourceid")));
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        this.addCustomParamBeforeQuery(customParam);
    }

    /**
     * 查询前加入自定义参数，子类按需覆盖
     */
    protected void addCustomParamBeforeQuery(Map<String, Object> customParam) {
    }

    /**
     * 是否显示总计
     */
    protected void addTotalSet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        // A null map or a missing key gives true, so the total row shows unless the settings turn
        // it off.
        queryParam.getCustomParam().put("isshowtotal", MapUtils.getBoolean(displaySetMap, "isshowtotal", Boolean.TRUE));
    }

    /**
     * 小计类型
     */
    protected void addSubTotalSet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        // Without a stored sumtype the subtotal type defaults to 2.
        queryParam.getCustomParam().put("sumtype", MapUtils.getInteger(displaySetMap, "sumtype", 2));
    }

    /**
     * 新建显示方案的表单参数，子类按需修改（如差异表使用自己的方案表单）
     */
    protected void decorateSchemeShowParameter(BaseShowParameter showParameter) {
    }

    /**
     * 显示方案的实体
     */
    protected String displaySchemeEntity() {
        return DISPLAY_SCHEME;
    }

    /**
     * 报表表单id，被引用的继承表单（_inh）取其原报表
     */
    protected String getReportFormId() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // Strips the four-character suffix: hsas_salarydiffrpt_inh gives hsas_salarydiffrpt; other
        // ids are returned as they are.
        return formId.endsWith("_inh") ? formId.substring(0, formId.length() - 4) : formId;
    }

    protected RptTypeVo getRptTypeVo() {
        return RptTypeHelper.querytRptTypeVo(this.getReportFormId());
    }

    protected SalaryRptTypeEnum getSalaryRptTypeEnum() {
        // Any report id other than the two listed maps to the summary report type.
        switch (this.getReportFormId()) {
            case "hsas_salarydiffrpt":
                return SalaryRptTypeEnum.SALARYDIFFRPT;
            case "hsas_monthdeptsalsumrpt":
                return SalaryRptTypeEnum.MONTHDEPTSALSUMRPT;
            default:
                return SalaryRptTypeEnum.SALARYSUMRPT;
        }
    }

    /**
     * 日期所在月（加 months 个月）的第一天零点
     */
    protected Date getMonthFirstDay(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Example: a date in mid-March with months -1 moves to mid-February, then day, hour,
        // minute, second and millisecond are reset, giving 1 February at 00:00:00.000.
        calendar.add(Calendar.MONTH, months);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 显示并可编辑 enableKeys 的控件；清空并隐藏 resetKeys 的控件
     */
    protected void resetControl(String[] enableKeys, String[] resetKeys) {
        this.getView().setVisible(Boolean.TRUE, enableKeys);
        this.getView().setEnable(Boolean.TRUE, enableKeys);
        for (String key : resetKeys) {
            // Values are cleared before hiding, so a hidden field no longer holds an earlier
            // choice.
            this.getModel().setValue(key, null);
        }
        this.getView().setVisible(Boolean.FALSE, resetKeys);
    }

    protected void setValue(String key, Object value) {
        this.getModel().setValue(key, value);
    }
}
