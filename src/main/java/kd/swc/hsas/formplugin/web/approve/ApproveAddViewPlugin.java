/*
 * Backs the dialog that adds or shows one view of an approval bill template. On open it fills the
 * fields from the parent's custom parameters and shows or hides controls by the referenced report
 * kind. While the user edits, it checks the comma-separated pay detail text, and a confirmation
 * comes before the report display scheme list opens. A save-input operation first validates and,
 * when a scheme is chosen, makes sure a copied scheme exists. It records that scheme id in this
 * page's cache and adds an id-to-name entry to the parent's "schemeIds" cache map. Once the
 * operation succeeds, the data goes back to the parent as a Base64 string and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.ApproveBillTplEnum;
import kd.swc.hsas.formplugin.web.dto.ApproveSchentDTO;
import kd.swc.hsas.formplugin.web.dto.ApvViewDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Description: 审批模板视图选择界面处理插件
 */
public class ApproveAddViewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Runs init before data binding, so the values and visibility passed in by the parent are in
     * place for the first display.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        init();
    }

    // 引用项目改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        // Only "referreport", "reportscheme" and "paydetail" are handled; any other field falls
        // through to default.
        String fieldKey = args.getProperty().getName();
        // Loaded once and used as the tip text for whichever handled field is left blank.
        String exitMeg = ResManager.loadKDString("值不能为空", "CalApproveBillTplTips_22", "swc-hsas-formplugin", new Object[0]);
        String newValue = "";
        FieldTip fieldTip;

        switch (fieldKey) {

            case "referreport":
                // 报表值
                ChangeData[] changeData = args.getChangeSet();
                // Only the first change entry is read, as a string code: "1", "2", "3", or
                // anything else, blank included, which reaches the last else branch.
                newValue = (String) changeData[0].getNewValue();

                DynamicObject reportschemeDy = this.getModel().getDataEntity().getDynamicObject("reportscheme");
                // 改变相关界面
                if (StringUtils.equals("1", newValue)) {
                    // 明细表
                    getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap1"});
                    // The summary type stays visible only for "1"; for "2", "3" and any other
                    // value it is hidden.
                    getView().setVisible(Boolean.TRUE, new String[] {"sumtype"});
                    getView().setVisible(Boolean.FALSE, new String[] {"paydetail"});
                    // 显示明细表查询
                    getView().setVisible(Boolean.TRUE, new String[] {"reportscheme"});

                    // Pay detail is visible only for "3", so switching to "1" or "2" clears any
                    // value left from that kind.
                    this.getModel().setValue("paydetail", null);
                } else if (StringUtils.equals("3", newValue)) {
                    getView().setVisible(Boolean.FALSE, new String[] {"sumtype"});
                    // Hiding sumtype also resets it to "1", so the hidden field still holds a
                    // value when saved.
                    this.getModel().setValue("sumtype", "1");

                    // 发放明细
                    getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
                    getView().updateView("reportscheme");

                    getView().setVisible(Boolean.TRUE, new String[] {"paydetail"});
                    getView().setVisible(Boolean.FALSE, new String[] {"reportscheme"});
                } else if (StringUtils.equals("2", newValue)) {
                    // 单人明细表
                    getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap1"});
                    getView().setVisible(Boolean.FALSE, new String[] {"sumtype"});

                    getView().setVisible(Boolean.FALSE, new String[] {"paydetail"});
                    getView().setVisible(Boolean.TRUE, new String[] {"reportscheme"});

                    // Same clearing as the "1" branch, for the same reason.
                    this.getModel().setValue("paydetail", null);
                } else {
                    getView().setVisible(Boolean.FALSE, new String[] {"sumtype"});
                    this.getModel().setValue("sumtype", "1");

                    getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
                    getView().updateView("reportscheme");

                    getView().setVisible(Boolean.FALSE, new String[] {"paydetail"});
                    getView().setVisible(Boolean.FALSE, new String[] {"reportscheme"});
                }
                // Every change of report kind clears the chosen scheme, because the list in
                // showSelectScheme is filtered by referreport and a scheme picked under one kind
                // need not fit another.
                this.getModel().setValue("reportscheme", null);
                getView().updateView("reportscheme");

                FieldTip tips;
                // A blank kind shows the required-value tip; any set value clears it.
                if (StringUtils.isBlank(newValue)) {
                    tips = showValidateTip(false, exitMeg, "referreport");
                } else {
                    tips = showValidateTip(true, null, "referreport");
                }
                getView().showFieldTip(tips);
                break;

            case "reportscheme":
                // 报表显示方案
                reportschemeDy = this.getModel().getDataEntity().getDynamicObject("reportscheme");
                // Shows the required tip when the scheme is cleared, for example by the reset
                // above, and clears it once a scheme is set.
                if (null == reportschemeDy) {
                    fieldTip = showValidateTip(false, exitMeg, "reportscheme");
                } else {
                    fieldTip = showValidateTip(true, null, "reportscheme");
                }
                getView().showFieldTip(fieldTip);
                break;

            case "paydetail":
                changeData = args.getChangeSet();
                newValue = (String) changeData[0].getNewValue();
                // Empty input skips all checks; otherwise the text is split on commas with no
                // trimming, so "a, b" yields the token " b".
                if (!StringUtils.isEmpty(newValue)) {
                    String[] payDetailArr = newValue.split(",");
                    Set<String> payDetailSet = new HashSet<>(16);
                    for (String payDetailStr : payDetailArr) {
                        payDetailSet.add(payDetailStr);
                        // Each token must be a key of the helper's pay detail field map; the first
                        // unknown token clears the field and returns before the duplicate check
                        // runs.
                        if (!ApproveSettingHelper.getPayDetailFieldNameMap().containsKey(payDetailStr)) {
                            this.getView().showErrorNotification(
                                ResManager.loadKDString("请输入正确的发放明细字段。", "CalApproveBillTplTips_47", "swc-hsas-formplugin", new Object[0]));
                            this.getModel().setValue("paydetail", null);
                            return;
                        }
                    }

                    // The set drops repeats, so "a,b,a" gives three tokens but a set of two, and
                    // the field is cleared.
                    if (payDetailSet.size() < payDetailArr.length) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("发放明细字段输入重复，请重新输入。", "CalApproveBillTplTips_48", "swc-hsas-formplugin", new Object[0]));
                        this.getModel().setValue("paydetail", null);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        BasedataEdit rptScheme = this.getControl("reportscheme");
        // The plugin handles F7 on reportscheme itself, so the default lookup is replaced by the
        // confirm-then-list flow in beforeF7Select.
        rptScheme.addBeforeF7SelectListener(this);

        // Clicking paydetail opens the pay detail editor dialog instead of editing in place.
        this.addClickListeners("paydetail");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        // Only "saveinput" is intercepted; other operations pass through untouched.
        switch (key) {
            case "saveinput":
                beforeSaveInputDo(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control)evt.getSource();
        String controlKey = sControl.getKey();
        switch (controlKey) {
            // 编辑发放明细
            case "paydetail":
                this.editPayDetail();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "saveinput":
                // Data is returned and the dialog closed only on success; a failed save keeps the
                // dialog open. setReturnParentData relies on the "schemeId" cache entry written in
                // beforeSaveInputDo.
                if (args.getOperationResult().isSuccess()) {
                    setReturnParentData();
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, "reportscheme")) {
            // Cancelling stops the platform's own lookup; the list opens only after the user
            // answers Yes in confirmCallBack.
            event.setCancel(true);

            // 是否引用报表显示方案
            selectSchemeConfirm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        switch (key) {
            case "selectScheme":
                // The id matches the listener made in selectSchemeConfirm; any answer other than
                // Yes does nothing.
                if (event.getResult() == MessageBoxResult.Yes) {
                    showSelectScheme();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        ListSelectedRowCollection selectedRows;
        switch (key) {
            case "selectSchemeClose":
                selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                // A null or empty selection means the list closed without a choice, and the field
                // keeps its value.
                if (CollectionUtils.isEmpty(selectedRows)) {
                    return;
                }
                // Only the first selected row counts; its primary key is assumed to be a Long id.
                Long reportSchemeId = (Long)selectedRows.get(0).getPrimaryKeyValue();
                this.getModel().setValue("reportscheme", reportSchemeId);
                this.getView().updateView("reportscheme");
                break;

            // 编辑发放明细
            case "paydetail":
                // The id "paydetail" comes from the close callback set in editPayDetail.
                this.setPayDetailContent(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    private void init() {
        // 查看模式
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        // Only "view" makes the form read-only; any other value or null leaves the status the form
        // opened with.
        if ("view".equals(type)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String schemeNameString = (String)formShowParameter.getCustomParam("schemename");
        ILocaleString schemeName = null;
        if (SWCStringUtils.isNotEmpty(schemeNameString)) {
            // The name arrives as a Base64-serialized ILocaleString; null or empty leaves
            // schemeName null, as for a new view.
            schemeName = (ILocaleString)SerializationUtils.deSerializeFromBase64(schemeNameString);
        }

        String referReport = (String)formShowParameter.getCustomParam("referreport");
        Long reportScheme = (Long)formShowParameter.getCustomParam("reportscheme");
        // 判断下引用的报表显示方案是否为空
        boolean isReportAndNull = null != schemeName && null == reportScheme
            && ("1".equals(referReport) || "2".equals(referReport));
        // A named view of kind "1" or "2" with no scheme id is taken to mean its scheme was
        // deleted; the notice does not block editing.
        if (isReportAndNull) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("引用的报表显示方案已被删除，请重新选择。", "CalApproveBillTplTips_40", "swc-hsas-formplugin", new Object[0]));
        }

        // Visibility follows propertyChanged: "3" shows pay detail and hides scheme and panel; a
        // value other than "1", "2" or "3", null included, hides all three; "1" or "2" shows the
        // scheme and leaves the panel as laid out.
        if ("3".equals(referReport)) {
            getView().setVisible(Boolean.TRUE, new String[] {"paydetail"});
            getView().setVisible(Boolean.FALSE, new String[] {"reportscheme"});

            getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});

            // For kind "3" the pay detail text is passed in the "reportschemename" parameter, not
            // under a "paydetail" key.
            String payDetail = (String)formShowParameter.getCustomParam("reportschemename");
            getModel().setValue("paydetail", payDetail);

        } else if (!"1".equals(referReport) && !"2".equals(referReport)) {

            getView().setVisible(Boolean.FALSE, new String[] {"paydetail"});
            getView().setVisible(Boolean.FALSE, new String[] {"reportscheme"});
            getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});

        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"paydetail"});
            getView().setVisible(Boolean.TRUE, new String[] {"reportscheme"});
        }

        // These Boolean parameters may be null and go straight to setValue.
        Boolean isDisplayTotal = (Boolean)formShowParameter.getCustomParam("isdisplaytotal");
        // 是否显示0值项目 [是否显示空值项目]
        Boolean isDisplayZeroItem = (Boolean)formShowParameter.getCustomParam("isdisplayzeroitem");
        Boolean isDisplayEmptyItem = (Boolean)formShowParameter.getCustomParam("isdisplayemptyitem");
        String sumType = (String)formShowParameter.getCustomParam("sumtype");
        // 赋值
        this.getModel().setValue("schemename", schemeName);
        this.getModel().setValue("referreport", referReport);
        this.getModel().setValue("reportscheme", reportScheme);
        this.getModel().setValue("isdisplaytotal", isDisplayTotal);
        this.getModel().setValue("isdisplayzeroitem", isDisplayZeroItem);
        this.getModel().setValue("isdisplayemptyitem", isDisplayEmptyItem);
        // sumtype is set only when passed, so otherwise the model's default stays.
        if (null != sumType) {
            this.getModel().setValue("sumtype", sumType);
        }

        // Kind "2" hides the summary type, as the propertyChanged branch for "2" does.
        if (StringUtils.equals("2", referReport)) {
            getView().setVisible(Boolean.FALSE, new String[] {"sumtype"});
            getView().updateView("sumtype");
        }

        // Reads the kind back from the model rather than the parameter; a blank kind hides the
        // panel.
        if (SWCStringUtils.isEmpty(this.getModel().getDataEntity().getString("referreport"))) {
            getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
        }
    }

    private void beforeSaveInputDo(BeforeDoOperationEventArgs args) {

        // 校验必填项及名字是否重复
        if (validateView()) {
            // Cancelling stops the save, so afterDoOperation sees no success and the dialog stays
            // open.
            args.setCancel(true);
            return;
        }

        DynamicObject schemeDy;
        // 引用已经存在的显示方案
        DynamicObject reportSchemeDy = this.getModel().getDataEntity().getDynamicObject("reportscheme");
        if (reportSchemeDy == null) {
            // With no scheme, as for kind "3", nothing is cached, "schemeId" stays unset, and the
            // returned reportScheme is null.
            return;
        }

        // 未复制过的方案先复制一份
        if (reportSchemeDy.getLong("sourceid") == 0) {
            Long schemeId = reportSchemeDy.getLong("id");
            schemeDy = SalaryRptService.copyDisplayScheme(schemeId, "hsas_calapprovebilldetail");
        } else {
            schemeDy = reportSchemeDy;
        }

        // 把数据缓存
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        Map<Long, String> schemeIdMap = pageCache.get("schemeIds", Map.class);
        if (null == schemeIdMap) {
            schemeIdMap = new HashMap<>(16);
        }

        // 缓存临时变量
        this.getView().getPageCache().put("schemeId", schemeDy.getString("id"));
        schemeIdMap.put(schemeDy.getLong("id"), schemeDy.getString("name"));
        pageCache.put("schemeIds", schemeIdMap);
    }

    private void setReturnParentData() {
        DynamicObject title = this.getModel().getDataEntity(true);
        ILocaleString schemeName = title.getLocaleString("schemename");
        String referReport = title.getString("referreport");
        // The id comes from the cache, so for a copied scheme it is the copy's id, while
        // reportSchemeName below is read from the scheme selected in the model.
        String schemeId = this.getView().getPageCache().get("schemeId");
        Long reportScheme = null;
        if (null != schemeId) {
            reportScheme = Long.valueOf(schemeId);
        }
        // 是否显示合计
        Boolean isDisplayTotal = title.getBoolean("isdisplaytotal");
        // 汇总类型
        String sumType = title.getString("sumtype");
        // 明细表显示方案名称
        String reportSchemeName = null;
        DynamicObject reportSchemeDy = title.getDynamicObject("reportscheme");
        if (reportSchemeDy != null) {
            reportSchemeName = reportSchemeDy.getString("name");
        }
        // 发放明细
        String payDetail = title.getString("paydetail");

        // 是否显示0值项目 [显示空值项目]
        Boolean isDisplayZeroItem = false;
        Boolean isDisplayEmptyItem = false;
        // The zero and empty item flags are kept only for the DETAIL_TABLE and COLLECT_TABLE
        // codes; any other kind returns false whatever the form shows.
        if (ApproveBillTplEnum.DETAIL_TABLE.getCode().equals(referReport)
            || ApproveBillTplEnum.COLLECT_TABLE.getCode().equals(referReport)) {
            isDisplayZeroItem = title.getBoolean("isdisplayzeroitem");
            isDisplayEmptyItem = title.getBoolean("isdisplayemptyitem");
        }

        ApproveSchentDTO dto = new ApproveSchentDTO(schemeName, referReport, reportScheme, payDetail, isDisplayTotal,
            sumType, reportSchemeName, isDisplayZeroItem, isDisplayEmptyItem);

        // The parent gets one Base64 string and must deserialize it into ApproveSchentDTO.
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(dto));
    }

    /**
     * Returns true when the input is invalid, which the caller treats as the cue to cancel the
     * save.
     */
    private boolean validateView() {
        // 判断名字，报表是否重复或者为空
        DynamicObjectCollection schemeEntryEntity =
            this.getView().getParentView().getModel().getEntryEntity("schemeentryentity");
        List<ApvViewDTO> apvViewList = new ArrayList<>(10);

        String schemeName = getModel().getDataEntity().getString("schemename");

        String referReport = getModel().getDataEntity().getString("referreport");
        DynamicObject reportSchemeDy = getModel().getDataEntity().getDynamicObject("reportscheme");
        String payDetail = getModel().getDataEntity().getString("paydetail");
        List<FieldTip> fieldTips = new ArrayList<>(10);
        String exitMeg = ResManager.loadKDString("值不能为空", "CalApproveBillTplTips_22", "swc-hsas-formplugin", new Object[0]);
        FieldTip tips;
        // Tips are shown for all four fields whatever the kind, so a blank pay detail is flagged
        // even for kind "1"; only the isInvalid condition below decides blocking.
        if (StringUtils.isBlank(schemeName)) {
            tips = showValidateTip(false, exitMeg, "schemename");
        } else {
            tips = showValidateTip(true, null, "schemename");
        }
        fieldTips.add(tips);

        if (StringUtils.isBlank(referReport)) {
            tips = showValidateTip(false, exitMeg, "referreport");
        } else {
            tips = showValidateTip(true, null, "referreport");
        }
        fieldTips.add(tips);

        if (null == reportSchemeDy) {
            tips = showValidateTip(false, exitMeg, "reportscheme");
        } else {
            tips = showValidateTip(true, null, "reportscheme");
        }
        fieldTips.add(tips);

        if (StringUtils.isBlank(payDetail)) {
            tips = showValidateTip(false, exitMeg, "paydetail");
        } else {
            tips = showValidateTip(true, null, "paydetail");
        }
        fieldTips.add(tips);
        this.getView().showFieldTips(fieldTips);

        // Because && binds tighter than ||, the input is invalid when the name is blank, the kind
        // is blank, the kind is "1" or "2" with no scheme, or the kind is "3" with no pay detail.
        // For example, kind "3" with no scheme and pay detail "x" passes.
        boolean isInvalid = StringUtils.isBlank(schemeName) || StringUtils.isBlank(referReport)
            || ("1".equals(referReport) || "2".equals(referReport)) && null == reportSchemeDy
            || "3".equals(referReport) && StringUtils.isBlank(payDetail);
        if (isInvalid) {
            this.getView().showTipNotification(ResManager.loadKDString("有内容未按要求填写。", "CalApproveBillTplTips_20", "swc-hsas-formplugin", new Object[0]));
            return true;
        }

        String schemeNameString = (String)getView().getFormShowParameter().getCustomParam("schemename");
        String chooseSchemeName = null;
        // When an existing view is edited, its original name is decoded so the loop below can skip
        // its own row; otherwise saving without renaming would count as a duplicate.
        if (SWCStringUtils.isNotEmpty(schemeNameString)) {
            ILocaleString schemeNameLocal = (ILocaleString)SerializationUtils.deSerializeFromBase64(schemeNameString);
            chooseSchemeName = schemeNameLocal.toString();
        }

        for (DynamicObject schemeDy : schemeEntryEntity) {
            String schName = schemeDy.getString("schemename");
            // A row is skipped when its name equals the view's original name; for a new view
            // chooseSchemeName is null, so no row is skipped unless its name is also null.
            if (StringUtils.equals(chooseSchemeName, schName)) {
                continue;
            }
            ApvViewDTO apvViewDTO = new ApvViewDTO();
            apvViewDTO.setReferreport((String)schemeDy.getString("referreport"));
            apvViewDTO.setSchemename((String)schemeDy.getString("schemename"));
            DynamicObject dy = schemeDy.getDynamicObject("reportscheme");
            if (dy != null) {
                Long reportId = dy.getLong("id");
                apvViewDTO.setReportscheme(reportId);
            }
            // Each other row becomes a DTO; only the name is compared below.
            apvViewList.add(apvViewDTO);
        }

        for (ApvViewDTO apvViewDTO : apvViewList) {
            // The match is exact and case-sensitive; the first hit shows an error and blocks the
            // save.
            if (apvViewDTO.getSchemename().equals(schemeName)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("视图名称已存在，请修改。", "CalApproveBillTplTips_9", "swc-hsas-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * isHide true marks the field as passing and clears its tip; false shows msg as the tip.
     */
    private FieldTip showValidateTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        // 去除或显示必填标识
        fieldTip.setSuccess(isHide);
        // 必填项字段key
        fieldTip.setFieldKey(field);
        // 有异常消息时显示
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    private void selectSchemeConfirm() {
        // The callback id "selectScheme" routes the answer to confirmCallBack.
        this.getView().showConfirm(
            ResManager.loadKDString("引用后，审批单模板将复制引用当前报表显示方案的内容，且不被报表显示方案的变更所影响。报表显示方案变更后需手动更新审批单模板，确定继续？",
                "CalApproveBillTplTips_44", "swc-hsas-formplugin", new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("selectScheme"));
    }

    private void showSelectScheme() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_salaryrptdisplayschm", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "selectSchemeClose"));

        String referReport = this.getModel().getDataEntity().getString("referreport");
        DynamicObjectCollection schemeEntryEntity =
            this.getView().getParentView().getModel().getEntryEntity("schemeentryentity");
        // 获取引用显示方案
        List<Long> sourceSchemeIds = ApproveBillTplService.getSourceSchemeIds(schemeEntryEntity);
        List<QFilter> qFilters = ApproveBillTplService.getSchemeFilters(showParameter, this.getView(),
            referReport, sourceSchemeIds);
        // A null filter list means the service declined, and no list is shown.
        if (null == qFilters) {
            return;
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }

    /**
     * 编辑发放明细
     */
    private void editPayDetail() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_approvepaydetailedt");
        // Modal, so the result comes back through closedCallBack with the id "paydetail".
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "paydetail"));
        this.getView().showForm(parameter);
    }

    /**
     * 编辑发放明细返回
     */
    private void setPayDetailContent(ClosedCallBackEvent event) {
        @SuppressWarnings("unchecked")
        Map<String, String> returnMap = (Map<String, String>)event.getReturnData();
        // Expects a map whose "data" key holds the new pay detail text; a null or empty map means
        // the editor closed without a result and the field is left as is.
        if (MapUtils.isEmpty(returnMap)) {
            return;
        }

        this.getModel().getDataEntity().set("paydetail", returnMap.get("data"));
        // The value is set on the data entity directly, so the control is refreshed explicitly to
        // show it.
        this.getView().updateView("paydetail");
    }
}
