/*
 * Runs the edit page for a pay schedule template. The page has a header tied to a payroll group, a
 * group version, a scene and a period type, and an ordered grid of pay business tasks whose first
 * and last rows are fixed start and end nodes. Field changes cascade clears and enables down the
 * group, version, scene and period chain, and choosing a business process rebuilds the grid from
 * that process's steps. Tasks picked in the task picker reach the grid through a close callback,
 * which may first ask whether to relink neighbouring rows; the selection waits in the page cache
 * between the two callbacks. Save and submit first run the auto-sort operation and then check day
 * counts, period frequency and template uniqueness, and preview may force a save first through
 * operation option flags.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payschedule.PaySchTplHelper;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 日程列表编辑页
 */
public class PayScheduleTplEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * 页面动作和变量标识
     */
    private static final String ACTION_CHANGE_PAYBIZPROC = "action_change_paybizproc";
    /**
     * These keys pair a request with its later handler: confirm ids for the process-change and
     * preview prompts, operation option variables that mark a re-entered save or preview so its
     * prompt is skipped, and a page-cache flag set when message settings change. The handlers
     * below match on the same literal strings, so a renamed key must be changed in both places.
     */
    private static final String ACTION_CONTINUE_CLOSE = "continue_close";
    private static final String ACTION_PREVIEW_CONFIRM = "action_preview_confirm";
    private static final String AFTER_CONFIRM_PARAM = "after_confirm_param";
    private static final String AFTER_PREVIEW_CONFIRM_PARAM = "after_preview_confirm_param";
    private static final String IS_MSGINFO_CHG = "is_msginfo_chg";
    /**
     * This grid column holds the hyperlink caption that opens each row's message configuration.
     * Start and end rows get an empty string, so they show no link.
     */
    private static final String KEY_MSGCFGOP = "msgcfgop";

    /**
     * 计算频率系数：半月为24，月为12
     */
    private static final BigDecimal FREQUENCY_HALF_MONTH = new BigDecimal("24");
    /**
     * checkPeriod compares a frequency's coefficient with this value through compareTo, so a
     * coefficient of 12 and one of 12.00 both count as monthly.
     */
    private static final BigDecimal FREQUENCY_MONTH = new BigDecimal("12");

    /**
     * 删除日程列表时暂存当前行ID值
     */
    private static final String DELETE_ENTRY_ROW_ID = "delete_entry_row_id";

    /**
     * 日程列表最后一行不可编辑的字段
     */
    private static final String[] KEY_ENTRY_FIELD_COLL = { "actdaynum", "actdaytype", "paybizaction", "tracker",
           "paybizactiondesc" };

    /**
     * 日程列表第一行的字段
     */
    private static final String[] KEY_ENTRY_FIELD_COLL_FIRST = { "actdaynum", "actdaytype", "paybizaction", "tracker",
            "paybizactiondesc", "prepaybizaction" };

    /**
     * 字段标识
     */
    private static final String PAYBIZACTIONPOINT_ID = "paybizactionpoint.id";
    /**
     * These dotted paths read the id of a referenced record straight from a row or from the
     * header. getString on them returns the id as text, which is how task ids are compared with
     * the fbasedataid_id strings of predecessor entries.
     */
    private static final String PAYBIZACTION_ID = "paybizaction.id";

    /**
     * This page-cache flag lets one last-index delete through. afterAddRow sets it to "1" just
     * before deleting a row at the last index, beforeDeleteRow accepts a last-row delete only
     * while it holds "1", and beforeDeleteRow clears it again whenever the start row is not part
     * of the delete.
     */
    private static final String TAG_DEL = "tag_del";

    /**
     * PAYTASK_SORT is both the close-callback id of the task picker and the confirm id of the
     * relink prompt. CACHE_SELECTED_PAYTASK holds the picker's selection as JSON between those two
     * callbacks and is set back to null once the prompt is answered.
     */
    private static final String PAYTASK_SORT = "paytask_sort";
    private static final String CACHE_SELECTED_PAYTASK = "cache_selected_paytask";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setEntryFieldName();
        long payBizActId = this.getModel().getDataEntity().getLong(PAYBIZACTIONPOINT_ID);
        FieldEdit control = (FieldEdit)this.getView().getControl("actdateboundary");
        // The boundary field is required for any action point other than these two fixed ids; for
        // these two it is hidden and optional. The paybizactionpoint branch of propertyChanged
        // applies the same rule, so both places must change together.
        if (payBizActId != 1139088596750377984L && payBizActId != 1139088905400819712L) {
            control.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"actdateboundary"});
            control.setMustInput(false);
        }
        boolean showOperateIcon = isSaveStatus();
        this.hasOperateIcon(showOperateIcon);
    }

    private void hasOperateIcon(boolean showOperateIcon) {
        // Sends only the hasOperateIcon flag to the entryentity grid as a metadata update. Callers
        // pass true to show the row operate icons and false to hide them.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        param.put("hasOperateIcon", showOperateIcon);
        this.getView().updateControlMetadata("entryentity", param);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 未选择工资核算组时，工资核算版本禁用
        if (null == this.getModel().getValue("payrollgrp")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"payrollgrpv"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"payrollgrpv"});
        }
        // 未选择工资核算版本时，工资核算场景、工作日历禁用
        if (null == this.getModel().getValue("payrollgrpv")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"payrollscene", "workplan"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"payrollscene", "workplan"});
        }
        // setPayrollPanelShow also writes a reset value into oprationdays or everymonthday. For a
        // copied page the changed flag is cleared after these writes, so opening a copy does not
        // count as an unsaved edit.
        setPayrollPanelShow();
        // Cell locks are applied only when rows exist, and the grid is redrawn afterwards so the
        // start and end row locks show.
        if (this.getModel().getEntryRowCount("entryentity") > 0) {
            this.setEntryRowsDisable();
            this.getView().updateView("entryentity");
        }
        // A copied template arrives with values filled in; clearing the changed flag keeps
        // beforePreview and beforeClosed from treating the untouched copy as modified.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 注册事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Every base-data picker registered here goes to this plugin's beforeF7Select, which
        // branches on the field name, and grid hyperlink clicks go to hyperLinkClick. A new picker
        // field needs both a registration here and a branch there before its list is filtered.
        BasedataEdit payrollGrp = (BasedataEdit)this.getView().getControl("payrollgrp");
        payrollGrp.addBeforeF7SelectListener(this);
        BasedataEdit payrollGrpV = (BasedataEdit)this.getView().getControl("payrollgrpv");
        payrollGrpV.addBeforeF7SelectListener(this);
        BasedataEdit payrollScene = (BasedataEdit)this.getControl("payrollscene");
        payrollScene.addBeforeF7SelectListener(this);
        BasedataEdit payTask = (BasedataEdit)this.getControl("paybizactionpoint");
        payTask.addBeforeF7SelectListener(this);
        BasedataEdit payBiz = (BasedataEdit)this.getControl("paybizaction");
        payBiz.addBeforeF7SelectListener(this);
        BasedataEdit edit = (BasedataEdit)this.getView().getControl("prepaybizaction");
        edit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        BasedataEdit workPlan = (BasedataEdit)this.getControl("workplan");
        workPlan.addBeforeF7SelectListener(this);
    }

    /**
     * 監聽字段值的改變
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field's name. The branches here and the private change
        // handlers they call read only changeSets[0], so when several rows change at once only the
        // first change drives the reaction.
        String name = ((PropertyChangedArgs)e).getProperty().getName();
        ChangeData[] changeSets = ((PropertyChangedArgs)e).getChangeSet();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject calFrequencyDy;
        switch(name) {
        case "paybizproc":
            this.changePayBizProc(changeSets);
            break;
        case "payrollgrp":
            PayScheduleHelper.changePayRollGrp(changeSets, this.getView(), this.getModel());
            break;
        case "payrollgrpv":
            this.changePayrollGrpv(changeSets);
            break;
        case "payrollscene":
            this.changePayrollScene(changeSets);
            break;
        case "country":
            this.changeCountry(changeSets);
            break;
        case "actdatetype":
            // Value "1" selects the work-calendar rule, which checkPeriod accepts only with a
            // monthly frequency (coefficient 12). With a coefficient of 24 a tip is shown, the
            // field is set back to "0", and the return skips the panel switch for the rejected
            // value.
            if (!"1".equals(changeSets[0].getNewValue())) {
                this.setPayrollPanelShow();
            } else {
                calFrequencyDy = this.getModel().getDataEntity().getDynamicObject("calfrequency");
                if (this.checkPeriod(calFrequencyDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString("工作日历规则仅适用于频度为“月”的期间类型。", "PayScheduleTplEdit_9", "swc-hsas-formplugin", new Object[0]));
                    this.getModel().setValue("actdatetype", "0");
                    return;
                }
                this.setPayrollPanelShow();
            }
            break;
        case "paybizactionpoint":
            long payBizActionId = dataEntity.getLong(PAYBIZACTIONPOINT_ID);
            FieldEdit control = (FieldEdit)this.getView().getControl("actdateboundary");
            // This applies the same two-id rule as beforeBindData, but unlike that method it also
            // makes the field visible again. Switching away from one of the two ids therefore
            // brings the boundary field back.
            if (1139088905400819712L != payBizActionId && 1139088596750377984L != payBizActionId) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"actdateboundary"});
                control.setMustInput(true);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"actdateboundary"});
                control.setMustInput(false);
            }
            break;
        case "tracker":
            PayScheduleHelper.setEntryByTrackersChanged(this.getView(), true, "subentryentity");
            break;
        case "isworkday":
            // selworkday becomes required exactly when isworkday is ticked. Unboxing needs the
            // field to hold a Boolean.
            boolean isWorkDay = (Boolean)this.getModel().getValue("isworkday");
            FieldEdit selWorkDayEdit = (FieldEdit)this.getView().getControl("selworkday");
            selWorkDayEdit.setMustInput(isWorkDay);
            break;
        case "everymonthday":
            int everyMonthDay = dataEntity.getInt("everymonthday");
            // Days 29 to 31 are missing in some months, so any value from 29 up shows a tip that
            // the last day of the month is used instead. For example, 30 shows the tip naming day
            // 30, and 28 shows nothing.
            if (everyMonthDay >= 29) {
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("如果该月无%s号，则取该月最后一天。", "PayScheduleTplEdit_8", "swc-hsas-formplugin", new Object[0]), everyMonthDay));
            }
            break;
        case "paybizaction":
            // Replacing a row's task first undoes the old task's links. If the header action point
            // was the old task it is cleared, and the old id is removed from the predecessor lists
            // of every row after the first; the grid is then relocked and redrawn.
            Object oldValue = changeSets[0].getOldValue();
            Object newValue = changeSets[0].getNewValue();
            DynamicObject payTaskDy = (DynamicObject)this.getModel().getDataEntity().get("paybizactionpoint");
            if (oldValue != null && payTaskDy != null && ((DynamicObject)oldValue).getPkValue().equals(payTaskDy.getPkValue())) {
                this.getModel().setValue("paybizactionpoint", null);
            }

            if (oldValue != null) {
                this.deleteEntryAdjustPreActs(String.valueOf(((DynamicObject)oldValue).getPkValue()));
                this.setEntryRowsDisable();
                this.getView().updateView("entryentity");
            }

            // A new task goes through checkContinuity at the changed row only while no picker
            // selection is cached. During a pending relink prompt the cache is set, so the task
            // writes made while answering it do not start a second continuity check.
            if (newValue != null && Objects.isNull(this.getPageCache().get("cache_selected_paytask"))) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                rows.add(new ListSelectedRow(((DynamicObject)newValue).getPkValue()));
                this.checkContinuity(rows, changeSets[0].getRowIndex());
            }
        }

    }

    /**
     * 超链接点击
     * @param hyperLinkClickEvent
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the msgcfgop column of the grid opens message configuration. Trackers are read from
        // the grid's current row, and in an editable state a row with none is refused with a
        // 1-based row number (row index 2 reads as row 3). Otherwise the sub-entry and tracker ids
        // go to the helper, with status "A" when editable and "C" when read-only.
        Object source = hyperLinkClickEvent.getSource();
        if (source instanceof EntryGrid && "msgcfgop".equals(hyperLinkClickEvent.getFieldName())) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            List<Long> currentryRowTrackerIds = this.getCurrentryRowTrackerIds();
            if (currentryRowTrackerIds.isEmpty() && this.isSaveStatus()) {
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("“协作人”不能为空，请填写日程列表第%s行协作人", "PayScheduleTplEdit_0", "swc-hsas-formplugin", new Object[0]), rowIndex + 1));
            } else {
                DynamicObjectCollection subEntry = this.getModel().getEntryEntity("subentryentity");
                String status;
                if (this.isSaveStatus()) {
                    status = "A";
                } else {
                    status = "C";
                }

                PayScheduleHelper.showMsgCfg(subEntry, currentryRowTrackerIds, status, this.getView(), this.getPluginName());
            }
        }
    }

    /**
     * 新增的时候初始化首尾节点
     *
     * @param eventObject
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // A new template starts from rows the model has already created. initEntryNode normalises
        // the first and last of them, and the header action point defaults to the last row's task
        // id, so at least one row must exist here.
        this.initEntryNode();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        this.getModel().setValue("paybizactionpoint", ((DynamicObject)entryEntity.get(entryEntity.size() - 1)).get(PAYBIZACTION_ID));
    }

    private void initEntryNode() {
        // Only the first and last rows are touched: day count 0, no message link, day type "-",
        // and their predecessor list is cut down to tasks that still appear somewhere in the grid,
        // with ids compared as text. For example, if row 0 lists A and X but only A is in the
        // grid, row 0 keeps just A. Middle rows are left as they are.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<String> payBizIds = (List)entryEntity.stream().map((dy) -> {
            return dy.getString(PAYBIZACTION_ID);
        }).collect(Collectors.toList());

        for(int i = 0; i < entryEntity.size(); ++i) {
            if (i == 0 || i == entryEntity.size() - 1) {
                DynamicObject entity = (DynamicObject)entryEntity.get(i);
                entity.set("actdaynum", 0);
                entity.set(KEY_MSGCFGOP, "");
                entity.set("actdaytype", "-");
                DynamicObjectCollection coll = entity.getDynamicObjectCollection("prepaybizaction");
                if (!coll.isEmpty()) {
                    List<Long> attIds = Lists.newArrayList();
                    Iterator iterator = coll.iterator();

                    while(iterator.hasNext()) {
                        DynamicObject obj = (DynamicObject)iterator.next();
                        if (payBizIds.contains(obj.getString("fbasedataid_id"))) {
                            attIds.add(obj.getLong("fbasedataid_id"));
                        }
                    }

                    this.getModel().setValue("prepaybizaction", attIds.toArray(), i);
                }
            }
        }

        this.setEntryRowsDisable();
        this.getView().updateView("entryentity");
    }

    /**
     * 前置处理
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save and submit pass two gates in order: checkDayNumInput, then beforeSaveAndSubmit,
        // which sorts and validates. newentry is always cancelled after the custom insert, so only
        // that insert adds a row. deleteentry stores the current row's task id in the operation
        // option for afterDoOperation to clean up with once the row is gone.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObjectCollection entryEntity;
        switch(operateKey) {
        case "save":
        case "submit":
            if (this.checkDayNumInput(args)) {
                this.beforeSaveAndSubmit(args);
            }
            break;
        case "newentry":
            this.insertEmptyPayTaskEntry();
            args.setCancel(true);
            break;
        case "sortbyauto":
        case "viewflowchart":
            this.setEntryRowsDisable();
            break;
        case "deleteentry":
            entryEntity = this.getModel().getEntryEntity("entryentity");
            DynamicObject dy = entryEntity.get(this.getModel().getEntryCurrentRowIndex("entryentity"));
            String stepType = dy.getString("paybizaction.steptype");
            // Tasks with steptype "0" are system steps and cannot be deleted by this operation.
            // beforeDeleteRow applies the same rule to row deletes from other paths.
            if("0".equals(stepType)) {
                this.getView().showErrorNotification(ResManager.loadKDString("系统操作类的日程不允许删除。", "PayScheduleTplEdit_31", "swc-hsas-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            formOperate.getOption().setVariableValue(DELETE_ENTRY_ROW_ID, dy.getString(PAYBIZACTION_ID));
            break;
        case "donothing_preview":
            this.beforePreview(args);
        default:
        }

    }

    /**
     * Checks every middle row, skipping the start and end rows, for a day count of 0 and collects
     * one message per row, numbered from 1 and prefixed with the template number. For example,
     * five rows with index 2 at 0 give one message for row 3. If the cancel message is already
     * "fail" the check passes; otherwise the operation is cancelled and the errors are shown in an
     * operation-result form.
     */
    private boolean checkDayNumInput(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<String> errors = Lists.newArrayListWithCapacity(0);
        for (int i = 1; i < entryEntity.size() - 1; i++) {
            DynamicObject row = entryEntity.get(i);
            if(row.getInt("actdaynum") == 0){
                errors.add(MessageFormat.format(ResManager.loadKDString("{0}：请填写“算发薪作业流程”第{1}行:“天数”。",
                        "PayScheduleTplEdit_33", "swc-hsas-formplugin", new Object[0]),
                        this.getModel().getValue("number"),
                        i + 1));
            }
        }
        if(errors.isEmpty()){
            return true;
        }else{
            String cancelMessage = args.getCancelMessage();
            if("fail".equals(cancelMessage)){
                return true;
            }else{
                args.setCancel(true);
                FormShowParameter form;
                form = SWCShowFormServiceHelper.getOperationResultParameter("checkDayNumInput",
                        ResManager.loadKDString("共1条单据，保存成功0条，失败1条。",
                                "PayScheduleTplEdit_34",
                                "swc-hsas-formplugin",new Object[0]),
                                errors);
                this.getView().showForm(form);
                return false;
            }
        }
    }

    /**
     * Runs the sortbyauto operation first. A result message of "0" is treated as failure: saving
     * is cancelled and the notification that sorting queued is shown again with its wording
     * adjusted. Any other message moves on to checkBeforeSave.
     */
    private void beforeSaveAndSubmit(BeforeDoOperationEventArgs args) {
        OperationResult operationResult = this.getView().invokeOperation("sortbyauto");
        if ("0".equals(operationResult.getMessage())) {
            args.setCancel(true);
            this.replaceShowTip();
        } else {
            this.checkBeforeSave(args);
        }
    }

    /**
     * 预览前，判断是否有修改信息
     * @param args
     */
    private void beforePreview(BeforeDoOperationEventArgs args) {
        // A preview started by invokePreView carries after_confirm_param and skips this check, so
        // the prompt is not shown twice. Otherwise unsaved changes cancel this run and ask whether
        // to save first, and the answer is handled under action_preview_confirm in
        // confirmCallBack.
        FormOperate formOperate = (FormOperate)args.getSource();
        if (formOperate.getOption().tryGetVariableValue("after_confirm_param", new RefObject())) {
            return;
        }
        if (this.getModel().getDataChanged()) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("检测到有修改信息，是否先保存再预览？", "PayScheduleTplEdit_18", "swc-hsas-formplugin",
                    new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("action_preview_confirm",
                    this));
            return;
        }
    }

    /**
     * Reuses the notification already queued for the client, swaps one localized term for another,
     * and shows the result as an error. With nothing queued the text is an empty string.
     */
    private void replaceShowTip() {
        String tip = this.getShowErrMsg();
        this.getView().showErrorNotification(tip.replace(ResManager.loadKDString("算发薪步骤", "PayScheduleTplEdit_16", "swc-hsas-formplugin",
                new Object[0]), ResManager.loadKDString("日程", "PayScheduleTplEdit_17", "swc-hsas-formplugin", new Object[0])));
    }

    private String getShowErrMsg() {
        // Reads the actions queued on the client proxy and takes the first whose action name "a"
        // is ShowNotificationMsg. Its parameter list "p" holds a map whose content entry is the
        // text, and a missing step yields an empty string. The casts need the view to be an
        // AbstractFormView whose proxy is a ClientViewProxy.
        ClientViewProxy clientProxy = (ClientViewProxy)((AbstractFormView)this.getView()).getClientProxy();
        List<Object> actionResult = clientProxy.getActionResult();
        return (String) actionResult.stream().map(HashMap.class::cast)
                .filter((objMap) -> {
                    return "ShowNotificationMsg".equals(objMap.get("a"));
                }).findFirst().map((objMap) -> {
                    return objMap.get("p");
                }).map(ArrayList.class::cast).map((list) -> {
                    return list.get(0);
                }).map((map) -> {
                    return String.valueOf(((Map) map).get("content"));
                }).orElse("");
    }

    /**
     * 日程删除后，从其他行的前置日程中移除该日程
     * @param payBizActId
     */
    private void deleteEntryAdjustPreActs(String payBizActId) {
        // Rows are scanned from index 1, so the start row is skipped. A row is rewritten when any
        // predecessor entry has the given id or no referenced record, and the break stops a second
        // rewrite of the same row.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int m = 1; m < entryEntity.size(); m++) {
            DynamicObject entryDy = entryEntity.get(m);
            DynamicObjectCollection prePayBizActDyColl = entryDy.getDynamicObjectCollection("prepaybizaction");
            if (!prePayBizActDyColl.isEmpty()) {
                for (DynamicObject prePayBizActDy : prePayBizActDyColl) {
                    if (prePayBizActDy.get("fbasedataid") == null || SWCObjectUtils.equals(
                            prePayBizActDy.getString("fbasedataid_id"), payBizActId)) {
                        copyMulBaseDataField(entryDy, "prepaybizaction", payBizActId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 从多选基础资料字段中移除指定日程
     * @param newDyObj
     * @param mulBaseDataField
     * @param payBizActId
     */
    private void copyMulBaseDataField(DynamicObject newDyObj, String mulBaseDataField, String payBizActId) {
        // Builds a new collection of clones, leaves out entries whose fbasedataid_id equals the
        // given id, and sets it straight on the row object. The clones are marked dirty so they
        // are treated as changed data. For example, predecessors A, B, C with B removed become
        // clones of A and C.
        DynamicObjectCollection newMulBasedataColl = new DynamicObjectCollection();
        DynamicObjectCollection mulBasedataColl = newDyObj.getDynamicObjectCollection(mulBaseDataField);
        Iterator<DynamicObject> iterator = mulBasedataColl.iterator();
        while (iterator.hasNext()){
            DynamicObject mulBasedataDy = (DynamicObject) iterator.next();
            DynamicObject copyDynObj = (DynamicObject) OrmUtils.clone(mulBasedataDy, false, true);
            copyDynObj.getDataEntityState().setDirty(true);
            if(!SWCObjectUtils.equals(mulBasedataDy.getString("fbasedataid_id"), payBizActId)){
                newMulBasedataColl.add(copyDynObj);
            }
        }
        newDyObj.set(mulBaseDataField, newMulBasedataColl);
    }

    /**
     * 新增行
     */
    private void insertEmptyPayTaskEntry(){
        // Inserts at count minus 1, just before the end node, so the end row stays last, and the
        // blank row gets the message link caption. For example, with 4 rows the new row takes
        // index 3 and the end node moves to index 4.
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        this.getModel().insertEntryRow("entryentity", entryRowCount - 1);
        String msg = ResManager.loadKDString("配置", "PayScheduleTplEdit_6", "swc-hsas-formplugin", new Object[0]);
        this.getModel().setValue(KEY_MSGCFGOP, msg, entryRowCount - 1);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // State-changing operations act only on success. A successful save carrying
        // after_preview_confirm_param came from the preview prompt, so the preview runs right
        // after it. Submit then hides the operate icons, unsubmit and unaudit show them, and a
        // save without the permission isSaveStatus requires for EDIT switches the page to view
        // mode. Every success relabels links, redraws and relocks the grid, and clears the
        // message-change flag.
        super.afterDoOperation(event);
        FormOperate formOperate = (FormOperate)event.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
        case "save":
        case "unsubmit":
        case "unaudit":
        case "submit":
        case "audit":
            if ("save".equals(operateKey) && formOperate.getOption().tryGetVariableValue("after_preview_confirm_param",
                    new RefObject()) && event.getOperationResult().isSuccess()) {
                this.invokePreView();
            }

            OperationResult operationResult = event.getOperationResult();
            if (operationResult.isSuccess()) {
                if ("submit".equals(operateKey)) {
                    this.hasOperateIcon(false);
                }

                if ("unsubmit".equals(operateKey)) {
                    this.hasOperateIcon(true);
                }

                if ("unaudit".equals(operateKey)) {
                    this.hasOperateIcon(true);
                }

                if ("save".equals(operateKey) && !SWCPermissionServiceHelper.hasPermission(RequestContext.get().getCurrUserId(),
                        RequestContext.get().getOrgId(), this.getView().getFormShowParameter().getAppId(),
                        "hsas_payscheduletpl", "4715a0df000000ac")) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.hasOperateIcon(false);
                }

                this.setEntryFieldName();
                this.getView().updateView("entryentity");
                this.setEntryRowsDisable();
                this.getPageCache().remove("is_msginfo_chg");
                break;
            } else {
                return;
            }
        case "deleteentry":
            // Uses the task id stored by beforeDoOperation. If the header action point was that
            // task it is cleared and redrawn, and the id is removed from the remaining rows'
            // predecessor lists. The grid is relocked in every case because rows have shifted and
            // the end row now sits at a new index.
            String payBizActId = (String)formOperate.getOption().getVariableValue(DELETE_ENTRY_ROW_ID);
            if (!SWCObjectUtils.isEmpty(payBizActId)) {
                if (payBizActId.equals(this.getModel().getDataEntity().getString(PAYBIZACTIONPOINT_ID))) {
                    this.getModel().setValue("paybizactionpoint", null);
                    this.getView().updateView("paybizactionpoint");
                }

                this.deleteEntryAdjustPreActs(payBizActId);
            }
            this.setEntryRowsDisable();
            this.getView().updateView("entryentity");
            break;
        case "sortbyauto":
        case "viewflowchart":
            // Sorting and the flowchart view report "0" as their failure message; the notification
            // they queued is shown again with the term replaced.
            OperationResult sortResult = event.getOperationResult();
            if ("0".equals(sortResult.getMessage())) {
                this.replaceShowTip();
            }
            break;
        case "donothing_preview":
            // The preview page opens only when the operation succeeded; the helper receives the
            // event, the preview page key and this plugin.
            if(event.getOperationResult().isSuccess()){
                PaySchTplHelper.showPage(event, "hsas_payschtplnewpreview", this);
            }
        }

    }

    /**
     * F7过滤
     *
     * @param beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Narrows each picker by field. Payroll groups are limited to the header org with status
        // "C" and enabled; versions to the chosen group's boid with datastatus "0" or "1"; the
        // action point to tasks already in the grid, single-select; and work plans to the header
        // country when one is set.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();

        QFilter qFilter;
        ListShowParameter formShowParameter;
        switch(fieldKey) {
        case "payrollgrp":
            formShowParameter = (ListShowParameter)parameter;
            qFilter = this.buildPayRollGrpFilter();
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            break;
        case "payrollgrpv":
            long payrollGrpId = this.getModel().getDataEntity().getLong("payrollgrp.id");
            qFilter = new QFilter("boid", "=", payrollGrpId);
            qFilter.and("datastatus", "in", new String[]{"0", "1"});
            formShowParameter = (ListShowParameter)parameter;
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            break;
        case "payrollscene":
            PayScheduleHelper.clickPayrollSceneF7(beforeF7SelectEvent, this.getModel());
            break;
        case "paybizactionpoint":
            formShowParameter = (ListShowParameter)parameter;
            formShowParameter.setMultiSelect(false);
            // A row with no task gives id 0 from getLong, and that 0 is included in the in-list.
            DynamicObjectCollection dyColl = this.getModel().getEntryEntity("entryentity");
            List<Long> payTaskIds = new ArrayList(dyColl.size());
            Iterator iterator = dyColl.iterator();

            while(iterator.hasNext()) {
                DynamicObject entry = (DynamicObject)iterator.next();
                long payTaskId = entry.getLong(PAYBIZACTION_ID);
                payTaskIds.add(payTaskId);
            }

            QFilter qFilter1 = new QFilter("id", "in", payTaskIds);
            formShowParameter.getListFilterParameter().setFilter(qFilter1);
            break;
        // Only tasks with steptype "1" that are not already in the grid are offered, and both
        // filters apply. Rows with no task are left out of the exclusion list, so tasks A, B and
        // one blank row exclude just A and B. The close callback sends the picks to
        // checkContinuity.
        case "paybizaction":
            formShowParameter = (ListShowParameter)parameter;
            QFilter qFilter2 = new QFilter("steptype", "=", "1");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Object> ids = (List) entryEntity.stream().map((dy) -> {
                return dy.get(PAYBIZACTION_ID);
            }).filter((pk) -> {
                return pk != null;
            }).collect(Collectors.toList());
            QFilter qFilterNotSelf = new QFilter("id", "not in", ids);
            formShowParameter.getListFilterParameter().setFilter(qFilter2);
            formShowParameter.getListFilterParameter().getQFilters().add(qFilterNotSelf);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, PAYTASK_SORT));
            break;
        case "workplan":
            formShowParameter = (ListShowParameter)parameter;
            DynamicObject countryDy = this.getModel().getDataEntity().getDynamicObject("country");
            if (countryDy != null) {
                qFilter = new QFilter("countryid", "=", countryDy.getLong("id"));
                formShowParameter.getListFilterParameter().setFilter(qFilter);
            }
        }

    }

    /**
     * 分录删除前事件
     *
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Guards deletes in the main grid. Any selection that includes index 0 is cancelled
        // outright. One that includes the last index is cancelled unless tag_del is "1", and one
        // that includes a steptype "0" row is cancelled with a message. lastIndex is taken from
        // the size before anything is removed.
        int lastIndex = this.getModel().getEntryEntity("entryentity").size() - 1;
        if ("entryentity".equals(e.getEntryProp().getName())) {
            if (Arrays.stream(e.getRowIndexs()).anyMatch((index) -> {
                return index == 0;
            })) {
                e.setCancel(true);
            } else {
                boolean isLast = Arrays.stream(e.getRowIndexs()).anyMatch((index) -> {
                    return index == lastIndex;
                });
                if (isLast && !"1".equals(this.getPageCache().get("tag_del"))) {
                    e.setCancel(true);
                }

                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                List<Integer> fixedIndex = Lists.newArrayListWithExpectedSize(1);

                for(int i = 0; i < entryEntity.size(); ++i) {
                    String stepType = ((DynamicObject)entryEntity.get(i)).getString("paybizaction.steptype");
                    if ("0".equals(stepType)) {
                        fixedIndex.add(i);
                    }
                }

                if (Arrays.stream(e.getRowIndexs()).anyMatch(fixedIndex::contains)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("系统操作类的日程不允许删除。", "PayScheduleTplEdit_31", "swc-hsas-formplugin", new Object[0]));
                    e.setCancel(true);
                }

                // tag_del is cleared each time this branch runs, so the permission set by
                // afterAddRow covers a single delete.
                this.getPageCache().put("tag_del", (String)null);
                // This runs only when the delete was not cancelled above.
                if (!e.isCancel()) {
                    this.resetPreTask(e, entryEntity);
                }
            }
        }
    }

    /**
     * For each task being deleted, clears the header "paybizactionpoint" if it pointed at it, then
     * removes that task from the predecessor lists of every row after the start node.
     */
    public void resetPreTask(BeforeDeleteRowEventArgs e, DynamicObjectCollection entryEntity) {
        for (int index : e.getRowIndexs()) {
            // The rows have not been removed yet, so these indexes still point at the rows being
            // deleted.
            String payBizActId = ((DynamicObject)entryEntity.get(index)).getString(PAYBIZACTION_ID);
            if (!SWCObjectUtils.isEmpty(payBizActId)) {
                if (payBizActId.equals(this.getModel().getDataEntity().getString(PAYBIZACTIONPOINT_ID))) {
                    this.getModel().setValue("paybizactionpoint", null);
                }

                // Row 0 is skipped. The break means a row is rewritten at most once per deleted
                // task, even when several of its entries match.
                for(int i = 1; i < entryEntity.size(); ++i) {
                    DynamicObjectCollection prePayBizActDyColl = ((DynamicObject)entryEntity.get(i)).getDynamicObjectCollection("prepaybizaction");
                    DynamicObject entryDy = (DynamicObject)entryEntity.get(i);
                    if (!prePayBizActDyColl.isEmpty()) {
                        for (DynamicObject prePayBizActDy : prePayBizActDyColl) {
                            if (prePayBizActDy.get("fbasedataid") == null || SWCObjectUtils.equals(prePayBizActDy.getString("fbasedataid_id"), payBizActId)) {
                                this.copyMulBaseDataField(entryDy, "prepaybizaction", payBizActId);
                                break;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * A delete of several rows returns early, without a redraw or relock. Only a single-row delete
     * redraws the grid and reapplies the cell locks.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            if (e.getRowIndexs().length > 1) {
                return;
            }

            this.getView().updateView("entryentity");
            this.setEntryRowsDisable();
        }
    }

    /**
     * 行新增后事件
     * @param e
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // A row added at the last index would push the end node out of last place, so it is
            // deleted again at once. Setting "tag_del" to "1" first is what lets beforeDeleteRow
            // accept a delete of the last index. Deleting through the model also removes it from
            // the in-memory collection.
            if (entryEntity.size() - 1 == e.getInsertRow()) {
                this.getPageCache().put("tag_del", "1");
                this.getModel().deleteEntryRow("entryentity", e.getInsertRow());
            } else {
                // Rows added anywhere else get the message link caption and, through
                // setEntryRowsDisable, the editable cells of a middle row.
                String msg = ResManager.loadKDString("配置", "PayScheduleTplEdit_6", "swc-hsas-formplugin", new Object[0]);
                this.getModel().setValue(KEY_MSGCFGOP, msg, e.getInsertRow());
            }

            this.setEntryRowsDisable();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Answering No to the process change restores the old id carried as the custom value. The
        // beginInit and endInit pair keeps the restore from running the paybizproc handler and
        // reopening the prompt, and the field is redrawn by hand afterwards.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch(callBackId) {
        case "action_change_paybizproc":
            if (MessageBoxResult.No.equals(result)) {
                String customVaule = event.getCustomVaule();
                IDataModel model = this.getModel();
                model.beginInit();
                model.setValue("paybizproc", customVaule);
                model.endInit();
                this.getView().updateView("paybizproc");
            } else {
                // Yes rebuilds the grid from the process now on the header. An id of 0, meaning
                // none, removes the middle rows instead.
                long payBizProcId = this.getModel().getDataEntity().getLong("paybizproc.id");
                this.setEntryByPayBizProc(payBizProcId);
            }
            break;
        case "continue_close":
            // The message-change flag is cleared before closing, so beforeClosed lets the second
            // close through instead of prompting again.
            if (event.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().remove("is_msginfo_chg");
                this.getView().invokeOperation("close");
            }
            break;
        case "action_preview_confirm":
            // No previews at once without saving. Yes saves with after_preview_confirm_param, so
            // afterDoOperation starts the preview once that save succeeds.
            if (MessageBoxResult.No.equals(result)) {
                this.invokePreView();
            } else {
                OperateOption save = OperateOption.create();
                save.setVariableValue("after_preview_confirm_param", "true");
                this.getView().invokeOperation("save", save);
            }
            break;
        // The custom value is the row index that checkContinuity passed along. Yes inserts the
        // picks linked to their neighbours, and No inserts them without links from the cached
        // selection. The cache is emptied afterwards either way, which turns the continuity check
        // in the paybizaction handler back on.
        case "paytask_sort":
            if (MessageBoxResult.Yes.equals(result)) {
                String customValue = event.getCustomVaule();
                this.insertWithContinuity(Integer.valueOf(customValue));
            } else {
                ListSelectedRowCollection coll = (ListSelectedRowCollection) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_SELECTED_PAYTASK), ListSelectedRowCollection.class);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                this.insertPayTaskNormal(coll, Integer.parseInt(event.getCustomVaule()), entryEntity);
            }

            this.getPageCache().put(CACHE_SELECTED_PAYTASK, null);
            this.setEntryRowsDisable();
        }

    }

    /**
     * Builds one row per picked task and chains their predecessors: the first row points at the
     * task in the row above, and each later row points at the task picked before it. With P above
     * and picks X, Y this gives X after P and Y after X. The row below then drops P from its
     * predecessors and gains the last pick, Y.
     */
    private void insertWithContinuity(Integer entryCurrentRowIndex) {
        ListSelectedRowCollection coll = SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_SELECTED_PAYTASK),
                ListSelectedRowCollection.class);
        List<DynamicObject> payTaskDys = this.getPayTasks(coll);
        DynamicObjectCollection dyColl = this.getModel().getEntryEntity("entryentity");
        DynamicObjectType entryType = dyColl.getDynamicObjectType();
        DynamicObjectCollection dyCollNew = new DynamicObjectCollection();
        // The target index needs a row on each side, since both the row above and the row below
        // are read.
        DynamicObject preDy = (DynamicObject)dyColl.get(entryCurrentRowIndex - 1);
        DynamicObject preTask = preDy.getDynamicObject("paybizaction");
        Iterator iterator = payTaskDys.iterator();

        while(iterator.hasNext()) {
            DynamicObject taskDy = (DynamicObject)iterator.next();
            DynamicObject entryObj = new DynamicObject(entryType);
            entryObj.set("paybizaction", taskDy);
            DynamicObjectCollection mulBaseDataVal = this.getMulBaseDataVal(preTask, preDy.getDynamicObjectCollection("prepaybizaction"));
            entryObj.set("prepaybizaction", mulBaseDataVal);
            preTask = taskDy;
            dyCollNew.add(entryObj);
        }

        // A single pick only overwrites the current row, so it can be written before the next row
        // is updated. Several picks insert rows, so they are written after that update, which
        // keeps index plus 1 pointing at the original next row.
        if (dyCollNew.size() == 1) {
            this.insertPayBizRow(dyCollNew, entryCurrentRowIndex);
        }

        DynamicObject nextDy = (DynamicObject)dyColl.get(entryCurrentRowIndex + 1);
        DynamicObjectCollection mulBaseDataVal = this.getMulBaseDataVal(preTask, preDy.getDynamicObjectCollection("prepaybizaction"));
        DynamicObjectCollection oldDyColl = nextDy.getDynamicObjectCollection(("prepaybizaction"));
        oldDyColl.removeIf((dy) -> {
            return dy.getLong("fbasedataid.id") == preDy.getDynamicObject("paybizaction").getLong("id");
        });
        oldDyColl.addAll(mulBaseDataVal);
        this.getModel().setValue("prepaybizaction", oldDyColl, entryCurrentRowIndex + 1);
        if (dyCollNew.size() > 1) {
            this.insertPayBizRow(dyCollNew, entryCurrentRowIndex);
        }

        EntryGrid control = (EntryGrid)this.getControl("entryentity");
        control.selectRows(entryCurrentRowIndex, true);
    }

    /**
     * The selection is reversed so that the last pick overwrites the current row, the one the
     * picker was opened from. The remaining rows are batch-inserted at that index. The passed
     * collection is changed in place.
     */
    private void insertPayBizRow(DynamicObjectCollection dyCollNew, int entryCurrentRowIndex) {
        Collections.reverse(dyCollNew);
        EntryProp entryProp = (EntryProp)this.getModel().getProperty("entryentity");
        DynamicObject currentDy = (DynamicObject)dyCollNew.remove(0);
        this.getModel().setValue("paybizaction", currentDy.get("paybizaction"), entryCurrentRowIndex);
        this.getModel().setValue("prepaybizaction", currentDy.get("prepaybizaction"), entryCurrentRowIndex);
        if (!dyCollNew.isEmpty()) {
            this.getModel().batchInsertEntryRow(entryProp, entryCurrentRowIndex, dyCollNew);
        }

    }

    /**
     * Only the type of the given collection is used, not its contents. The result is a fresh
     * predecessor collection with one entry that points at preTask.
     */
    private DynamicObjectCollection getMulBaseDataVal(DynamicObject preTask, DynamicObjectCollection dyColMul) {
        DynamicObjectCollection newMulBasedataColl = new DynamicObjectCollection();
        DynamicObjectType mulBasedataType = dyColMul.getDynamicObjectType();
        DynamicObject mulBasedataDy = new DynamicObject(mulBasedataType);
        mulBasedataDy.set("fbasedataid", preTask);
        newMulBasedataColl.add(mulBasedataDy);
        return newMulBasedataColl;
    }

    /**
     * Besides the id, only name, number and steptype are loaded for the picked tasks; steptype is
     * the field that setEntryRowsDisable and the delete guards read later.
     */
    private List<DynamicObject> getPayTasks(ListSelectedRowCollection selectedRows) {
        Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paybizaction");
        DynamicObject[] query = helper.query("name,number,steptype", new QFilter[]{new QFilter("id", "in", pkIds)});
        return Lists.newArrayList(query);
    }

    /**
     * Marks the preview run with after_confirm_param, so beforePreview lets it through even while
     * the model still counts as changed.
     */
    private void invokePreView() {
        OperateOption preview = OperateOption.create();
        preview.setVariableValue("after_confirm_param", "true");
        this.getView().invokeOperation("donothing_preview", preview);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch(actionId) {
        case "action_msgcfg":
            Object returnData = e.getReturnData();
            if (returnData instanceof Map) {
                this.packageSubEntryData((Map)returnData);
            }
            break;
        case "paytask_sort":
            ListSelectedRowCollection coll = (ListSelectedRowCollection)e.getReturnData();
            if (CollectionUtils.isEmpty(coll)) {
                return;
            }

            this.checkContinuity(coll, this.getModel().getEntryCurrentRowIndex("entryentity"));
        default:
        }

    }

    /**
     * Looks at the rows on either side of rowIndex. When the row above has a task and the row
     * below lists that task as a predecessor, the new tasks would sit inside an existing link, so
     * the user is asked whether to relink. The index travels as the prompt's custom value and the
     * selection is cached as JSON for the answer. For example, rows P, new, N with N after P bring
     * up the prompt; otherwise the tasks are inserted without predecessors.
     */
    private void checkContinuity(ListSelectedRowCollection coll, int rowIndex) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String payBizActId = ((DynamicObject)entryEntity.get(rowIndex - 1)).getString(PAYBIZACTION_ID);
        DynamicObjectCollection prePayBizActDyColl = ((DynamicObject)entryEntity.get(rowIndex + 1)).getDynamicObjectCollection("prepaybizaction");
        if (!StringUtils.isEmpty(payBizActId) && !CollectionUtils.isEmpty(prePayBizActDyColl)) {
            boolean continuity = false;
            Iterator iterator = prePayBizActDyColl.iterator();

            while(iterator.hasNext()) {
                DynamicObject prePayBizActDy = (DynamicObject)iterator.next();
                if (SWCObjectUtils.equals(prePayBizActDy.getString("fbasedataid_id"), payBizActId)) {
                    continuity = true;
                    break;
                }
            }

            if (continuity) {
                Map<Integer, String> btnNameMaps = new HashMap(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("否", "PayScheduleTplEdit_4", "swc-hsas-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("是", "PayScheduleTplEdit_5", "swc-hsas-formplugin", new Object[0]));
                this.getView().showConfirm(ResManager.loadKDString("是否将上一行、下一行信息自动添加前后序节点?", "PayScheduleTplEdit_19", "swc-hsas-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("paytask_sort"), btnNameMaps, String.valueOf(rowIndex));
                this.getPageCache().put("cache_selected_paytask", SerializationUtils.toJsonString(coll));
            } else {
                this.insertPayTaskNormal(coll, rowIndex, entryEntity);
            }
        } else {
            this.insertPayTaskNormal(coll, rowIndex, entryEntity);
        }

    }

    /**
     * Inserts one row per task with only the task set. Predecessors, day counts and trackers stay
     * empty for the user to fill in.
     */
    private void insertPayTaskNormal(ListSelectedRowCollection coll, int rowIndex, DynamicObjectCollection entryEntity) {
        List<DynamicObject> payTaskDys = this.getPayTasks(coll);
        DynamicObjectCollection dyCollNew = new DynamicObjectCollection();
        Iterator iterator = payTaskDys.iterator();

        while(iterator.hasNext()) {
            DynamicObject dy = (DynamicObject)iterator.next();
            DynamicObject entryObj = new DynamicObject(entryEntity.getDynamicObjectType());
            entryObj.set("paybizaction", dy);
            dyCollNew.add(entryObj);
        }

        this.insertPayBizRow(dyCollNew, rowIndex);
        this.setEntryRowsDisable();
    }

    /**
     * 关闭前事件
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Message-config edits live in the sub-entry and are tracked by is_msginfo_chg, not by the
        // changed flag. When the model is unchanged but that flag is "true", closing is cancelled
        // and a prompt offers to return to editing or leave; when the model has changes this check
        // is skipped.
        super.beforeClosed(e);
        if (!this.getModel().getDataChanged()) {
            if ("true".equals(this.getPageCache().get("is_msginfo_chg"))) {
                e.setCancel(true);
                String info = ResManager.loadKDString("分录内容变动：消息通知", "PayScheduleTplEdit_14", "swc-hsas-formplugin", new Object[0]);
                this.showChangeForm(this.getView(), this, info);
                return;
            }
        }
    }

    /**
     * Three checks each cancel the save: a grid of exactly two rows, meaning only the start and
     * end nodes; the work-calendar rule with a non-monthly frequency; and another template with
     * the same payroll group, scene and period type. The duplicate test looks only at the first id
     * returned, so saving the template itself passes when it is the one found.
     */
    private void checkBeforeSave(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.size() == 2) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("日程列表不能只包含开始节点和结束节点。", "PayScheduleTplEdit_32", "swc-hsas-formplugin", new Object[0])));
            args.setCancel(true);
            return;
        }
        DynamicObject calFrequencyDy = this.getModel().getDataEntity().getDynamicObject("calfrequency");
        if (this.checkPeriod(calFrequencyDy)) {
            this.getView().showTipNotification(ResManager.loadKDString("工作日历规则仅适用于频度为“月”的期间类型。", "PayScheduleTplEdit_9", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payscheduletpl");
            long payRollGrpId = this.getModel().getDataEntity().getLong("payrollgrp.id");
            long payrollsceneId = this.getModel().getDataEntity().getLong("payrollscene.id");
            long calPeriodTypeId = this.getModel().getDataEntity().getLong("calperiodtype.id");
            QFilter qFilter = new QFilter("payrollgrp", "=", payRollGrpId);
            qFilter.and("payrollscene", "=", payrollsceneId);
            qFilter.and("calperiodtype", "=", calPeriodTypeId);
            DynamicObject[] paySchTplDys = helper.queryOriginalArray("id", qFilter.toArray());
            if (paySchTplDys != null && paySchTplDys.length > 0 && paySchTplDys[0].getLong("id") != this.getModel().getDataEntity().getLong("id")) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前薪资核算组、薪资核算场景、期间类型已存在日程创建模板。", "PayScheduleTplEdit_15", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns true only when a frequency is set, the rule is work-calendar ("1") and the
     * coefficient is not 12. Coefficient 24 with rule "1" gives true and is rejected by callers,
     * while any coefficient with rule "0" gives false. A frequency whose coefficient is null would
     * fail in compareTo.
     */
    private boolean checkPeriod(DynamicObject calFrequencyDy) {
        if (Objects.isNull(calFrequencyDy)) {
            return false;
        } else {
            String payTaskDateType = this.getModel().getDataEntity().getString("actdatetype");
            if ("1".equals(payTaskDateType)) {
                BigDecimal coefficient = calFrequencyDy.getBigDecimal("coefficient");
                return coefficient.compareTo(FREQUENCY_MONTH) != 0;
            } else {
                return false;
            }
        }
    }

    /**
     * A new group version clears the scene, period type and frequency chosen under the old one.
     * The country follows the version's country, or is cleared along with the version, and the
     * scene picker is enabled only while a version is set.
     */
    private void changePayrollGrpv(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            this.getModel().setValue("payrollscene", null);
            this.getModel().setValue("calperiodtype", null);
            this.getModel().setValue("calfrequency", null);
            if (SWCObjectUtils.isEmpty(changeSets[0].getNewValue())) {
                this.getModel().setValue("country", null);
                this.getView().setEnable(Boolean.FALSE, new String[]{"payrollscene"});
            } else {
                DynamicObject payrollGrpvDy = this.getModel().getDataEntity().getDynamicObject("payrollgrpv");
                if (payrollGrpvDy != null) {
                    this.getModel().setValue("country", payrollGrpvDy.getLong("country.id"));
                }

                this.getView().setEnable(Boolean.TRUE, new String[]{"payrollscene"});
            }
        }
    }

    /**
     * Looks up the current scene version (boid of the chosen scene, datastatus "1", plus the
     * history-version filter) and copies its period type and frequency onto the header; if none is
     * found both are cleared. Under the work-calendar rule a non-monthly frequency clears the
     * scene instead and leaves the period type and frequency as they were.
     */
    private void changePayrollScene(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length >= 1) {
            if (SWCObjectUtils.isEmpty(changeSets[0].getNewValue())) {
                this.getModel().setValue("calperiodtype", null);
                this.getModel().setValue("calfrequency", null);
            } else {
                long payrollSceneId = this.getModel().getDataEntity().getLong("payrollscene.id");
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
                QFilter qFilter = new QFilter("boid", "=", payrollSceneId);
                qFilter.and("datastatus", "=", "1");
                BaseDataHisHelper.addHisVerFilter(qFilter);
                DynamicObject payrollScenevDy = helper.queryOne("id,periodtype.id,periodtype.calfrequency.id,periodtype.calfrequency", qFilter.toArray());
                if (payrollScenevDy == null) {
                    this.getModel().setValue("calperiodtype", null);
                    this.getModel().setValue("calfrequency", null);
                    return;
                }

                long periodTypeId = payrollScenevDy.getLong("periodtype.id");
                long calFrequencyId = payrollScenevDy.getLong("periodtype.calfrequency.id");
                String actDateType = this.getModel().getDataEntity().getString("actdatetype");
                if ("1".equals(actDateType)) {
                    SWCDataServiceHelper helperFrequency = new SWCDataServiceHelper("hsbs_calfrequency");
                    DynamicObject calFrequencyDy = helperFrequency.queryOne(Long.valueOf(calFrequencyId));
                    if (this.checkPeriod(calFrequencyDy)) {
                        this.getView().showTipNotification(ResManager.loadKDString("工作日历规则仅适用于频度为“月”的期间类型。", "PayScheduleTplEdit_9", "swc-hsas-formplugin", new Object[0]));
                        this.getModel().setValue("payrollscene", null);
                        return;
                    }
                }

                this.getModel().setValue("calperiodtype", periodTypeId);
                this.getModel().setValue("calfrequency", calFrequencyId);
            }
        }
    }

    /**
     * Work plans are filtered by country in beforeF7Select, so any country change clears the
     * chosen plan, and the plan field can be used only while a country is set.
     */
    private void changeCountry(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length >= 1) {
            this.getModel().setValue("workplan", null);
            if (SWCObjectUtils.isEmpty(changeSets[0].getNewValue())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"workplan"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"workplan"});
            }
        }
    }

    /**
     * Payroll groups must belong to the header org, have status "C" and have enable "1". With no
     * org chosen getLong gives 0, so the filter asks for org 0.
     */
    private QFilter buildPayRollGrpFilter() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        QFilter qFilter = new QFilter("org", "=", dataEntity.getLong("org.id"));
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        return qFilter;
    }

    /**
     * Setting a process for the first time on a grid that holds only the start and end rows
     * rebuilds at once. Every other change, including clearing the process, goes through a
     * confirmation because the grid will be wiped; the old id, or empty text, is carried along to
     * be restored on No.
     */
    private void changePayBizProc(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            DynamicObject oldValue = (DynamicObject)changeSets[0].getOldValue();
            if (oldValue == null && this.getModel().getEntryEntity("entryentity").size() <= 2) {
                DynamicObject payBizProcDy = (DynamicObject)changeSets[0].getNewValue();
                long payBizProcId = 0L;
                if (payBizProcDy != null) {
                    payBizProcId = payBizProcDy.getLong("id");
                }

                this.setEntryByPayBizProc(payBizProcId);
            } else {
                this.modifyConfirm(oldValue == null ? "" : oldValue.getString("id"));
            }
        }
    }

    /**
     * Id 0 removes every middle row and keeps the start and end rows. Any other id empties the
     * grid and copies each step of the process in order with its predecessors. Either way the
     * header action point is cleared unless it holds the one fixed id checked here, and
     * initEntryNode normalises the end rows.
     */
    private void setEntryByPayBizProc(long payBizProcId) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (0L == payBizProcId) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Integer> delIndex = Lists.newArrayListWithCapacity(1);

            // Indexes are collected from size minus 2 down to 1, so the start and end rows stay;
            // with 5 rows the list is 3, 2, 1.
            for(int i = entryEntity.size() - 2; i > 0; --i) {
                delIndex.add(i);
            }

            this.getModel().beginInit();
            this.getModel().deleteEntryRows("entryentity",
                    delIndex.stream().mapToInt(Integer::intValue).toArray());
            this.getModel().endInit();
            // The collection itself is also cut down to its first and last row, so initEntryNode
            // sees exactly two rows.
            if (entryEntity.size() > 2) {
                entryEntity.subList(1, entryEntity.size() - 1).clear();
            }

            this.initEntryNode();
            if (1139088905400819712L != dataEntity.getLong(PAYBIZACTIONPOINT_ID)) {
                this.getModel().setValue("paybizactionpoint", null);
            }

            this.getView().updateView("entryentity");
        } else {
            this.getModel().deleteEntryData("entryentity");
            if (1139088905400819712L != dataEntity.getLong(PAYBIZACTIONPOINT_ID)) {
                this.getModel().setValue("paybizactionpoint", null);
            }

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paybizproc");
            QFilter qFilter = new QFilter("id", "=", payBizProcId);
            DynamicObject payBizProcDy = helper.queryOne("entryentity,paybizaction,paybizaction.id,paybizaction.name,paybizaction.number,paybizaction.steptype,prepaybizaction", qFilter.toArray());
            DynamicObjectCollection dyColl = payBizProcDy.getDynamicObjectCollection("entryentity");
            // size is the index of the last step, which lets insertEntry recognise the end row:
            // with 5 steps, indexes 0 and 4 get no message link and a day count of 0.
            int size = dyColl.size() - 1;
            int entryIndex = 0;
            String msg = ResManager.loadKDString("配置", "PayScheduleTplEdit_6", "swc-hsas-formplugin", new Object[0]);
            Iterator iterator = dyColl.iterator();

            while(iterator.hasNext()) {
                DynamicObject dyObj = (DynamicObject)iterator.next();
                DynamicObject payTaskDy = dyObj.getDynamicObject("paybizaction");
                DynamicObjectCollection prePayBizActionDys = dyObj.getDynamicObjectCollection("prepaybizaction");
                this.insertEntry(payTaskDy, entryIndex, prePayBizActionDys, size, msg);
                ++entryIndex;
            }

            this.initEntryNode();
        }

    }

    /**
     * The old process id becomes the prompt's custom value and is read back on No in
     * confirmCallBack. The Yes and No captions are set explicitly.
     */
    private void modifyConfirm(String oldPayBizProcId) {
        String msg = ResManager.loadKDString("切换算发薪作业流程后，分录的日程信息将被清空，是否继续？", "PayScheduleTplEdit_3", "swc-hsas-formplugin", new Object[0]);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("action_change_paybizproc", this);
        Map<Integer, String> btnNameMaps = new HashMap(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("否", "PayScheduleTplEdit_4", "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("是", "PayScheduleTplEdit_5", "swc-hsas-formplugin", new Object[0]));
        this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, oldPayBizProcId);
    }

    /**
     * 设置某些单元格不能编辑
     */
    private void setEntryRowsDisable() {
        // The first row's day, type, task, tracker, description and predecessor cells are always
        // locked, and so are the same cells of the last row except predecessors, which stay
        // editable. Middle rows have those cells enabled, and their task cell is enabled unless
        // the task is a system step with steptype "0".
        this.getView().setEnable(Boolean.FALSE, 0, KEY_ENTRY_FIELD_COLL_FIRST);
        this.getView().setEnable(Boolean.FALSE, this.getModel().getEntryRowCount("entryentity") - 1, KEY_ENTRY_FIELD_COLL);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dy = entryEntity.get(i);
            String stepType = dy.getString("paybizaction.steptype");
            if (i > 0 && i < entryEntity.size() - 1) {
                this.getView().setEnable(Boolean.TRUE, i,
                        new String[]{"actdaynum", "actdaytype", "tracker", "paybizactiondesc", "prepaybizaction"});
                this.getView().setEnable(!"0".equals(stepType), i, new String[]{"paybizaction"});
            } else if ("0".equals(stepType)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"paybizaction"});
            }
        }
    }

    /**
     * Appends one row under init mode and fills it at entryentityIndex, so callers must pass
     * indexes that follow the row count, starting at 0 on an empty grid. Middle rows get the
     * message link, while index 0 and index entrySize are treated as start and end with no link
     * and a day count of 0. The task cell is locked on every row written here, and the grid is
     * redrawn after each row.
     */
    private void insertEntry(DynamicObject payTask, int entryentityIndex, DynamicObjectCollection prepaybizactionDys, int entrySize, String msg) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        this.getModel().getDataEntity(true);
        model.beginInit();
        model.createNewEntryRow("entryentity");
        model.setValue("paybizaction", payTask, entryentityIndex);
        model.setValue("prepaybizaction", prepaybizactionDys, entryentityIndex);
        if (entryentityIndex != 0 && entryentityIndex != entrySize) {
            model.setValue(KEY_MSGCFGOP, msg, entryentityIndex);
        } else {
            model.setValue(KEY_MSGCFGOP, "", entryentityIndex);
            model.setValue("actdaynum", 0, entryentityIndex);
        }

        model.endInit();
        this.getView().setEnable(Boolean.FALSE, entryentityIndex, new String[]{"paybizaction"});
        this.getView().updateView("entryentity");
    }

    /**
     * Rule "1" shows the work-calendar panel and sets operation days to 0; any other value shows
     * the period panel and sets the day of month to 1. Required flags switch with the panels, so
     * fields on the hidden panel are not required.
     */
    private void setPayrollPanelShow() {
        if ("1".equals(this.getModel().getValue("actdatetype"))) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"workcalflexpanel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"payrollflexpanel"});
            this.getModel().setValue("oprationdays", 0);
            this.setMustInputByActDateType(false);
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"payrollflexpanel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"workcalflexpanel"});
            this.getModel().setValue("everymonthday", 1);
            this.setMustInputByActDateType(true);
        }

    }

    /**
     * isPeriod true requires the period fields (boundary, operation, operation days) and releases
     * the work-calendar fields (selperiod, day of month); false does the reverse.
     */
    private void setMustInputByActDateType(boolean isPeriod) {
        FieldEdit periodDateBoundaryEdit = (FieldEdit)this.getView().getControl("perioddateboundary");
        FieldEdit operationEdit = (FieldEdit)this.getView().getControl("operation");
        FieldEdit operationDaysEdit = (FieldEdit)this.getView().getControl("oprationdays");
        FieldEdit selperiodEdit = (FieldEdit)this.getView().getControl("selperiod");
        FieldEdit everyMonthDayEdit = (FieldEdit)this.getView().getControl("everymonthday");
        periodDateBoundaryEdit.setMustInput(isPeriod);
        operationEdit.setMustInput(isPeriod);
        operationDaysEdit.setMustInput(isPeriod);
        selperiodEdit.setMustInput(!isPeriod);
        everyMonthDayEdit.setMustInput(!isPeriod);
    }

    /**
     * 消息配置子页面确定后，处理子页面的数据格式
     * @param returnData
     */
    private void packageSubEntryData(Map<String, Object> returnData) {
        // Replaces the current row's message settings. The current row index is captured first and
        // set back after the delete, so the new rows are created under the same parent row.
        // data_change must hold a Boolean, and when it is true the page-cache flag makes
        // beforeClosed warn about unsaved message edits.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        this.getModel().deleteEntryData("subentryentity");
        model.setEntryCurrentRowIndex("entryentity", entryCurrentRowIndex);
        TableValueSetter subEntryEntity = this.setSubEntryEntity(returnData);
        model.batchCreateNewEntryRow("subentryentity", subEntryEntity);
        if ((Boolean)returnData.get("data_change")) {
            this.getView().getPageCache().put("is_msginfo_chg", "true");
        }

    }

    private TableValueSetter setSubEntryEntity(Map<String, Object> returnData) {
        // Copies seven message fields from each returned row into a TableValueSetter, taking the
        // template by its id. Data that is not a DynamicObjectCollection gives an empty setter,
        // which leaves the sub-entry empty after the delete.
        Object entryData = returnData.get("entry_data");
        TableValueSetter subEntryEntity = new TableValueSetter(new String[0]);
        int index;
        if (entryData instanceof DynamicObjectCollection) {
            DynamicObjectCollection subEntryData = (DynamicObjectCollection)entryData;
            index = 0;
            Iterator iterator = subEntryData.iterator();

            while(iterator.hasNext()) {
                DynamicObject dyObj = (DynamicObject)iterator.next();
                TableValueSetter row = subEntryEntity.addRow(new Object[0]);
                row.set("isenable", dyObj.get("isenable"), new int[]{index});
                row.set("receiver", dyObj.get("receiver"), new int[]{index});
                row.set("msgtpl", dyObj.get("msgtpl.id"), new int[]{index});
                row.set("msgpushstep", dyObj.get("msgpushstep"), new int[]{index});
                row.set("msgpushnum", dyObj.get("msgpushnum"), new int[]{index});
                row.set("msgpushdaytype", dyObj.get("msgpushdaytype"), new int[]{index});
                row.set("msgpushtime", dyObj.get("msgpushtime"), new int[]{index});
                ++index;
            }
        }

        return subEntryEntity;
    }

    /**
     * 获取当前行上的协作人
     *
     */
    private List<Long> getCurrentryRowTrackerIds() {
        // Collects the referenced id of each entry in the current row's multi-select tracker
        // field. No trackers gives an empty list, which hyperLinkClick turns into a tip in
        // editable states.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject entryRowDy = (DynamicObject) entryEntity.get(entryCurrentRowIndex);
        DynamicObjectCollection dyColl = entryRowDy.getDynamicObjectCollection("tracker");
        List<Long> trackerIds = new ArrayList<>(dyColl.size());
        Iterator iterator = dyColl.iterator();
        while(iterator.hasNext()) {
            DynamicObject dyObj = (DynamicObject)iterator.next();
            trackerIds.add(dyObj.getLong("fbasedataid.id"));
        }
        return trackerIds;
    }

    /**
     * True only for a template with status "A" that is open for edit with one permission id, or
     * open as new with the other, both checked for the current form's app. Any other status, view
     * mode or missing permission gives false.
     */
    private boolean isSaveStatus() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        return "A".equals(this.getModel().getDataEntity().getString("status")) && (status == OperationStatus.EDIT && SWCPermissionServiceHelper.hasPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), this.getView().getFormShowParameter().getAppId(), "hsas_payscheduletpl", "4715a0df000000ac") || status == OperationStatus.ADDNEW && SWCPermissionServiceHelper.hasPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), this.getView().getFormShowParameter().getAppId(), "hsas_payscheduletpl", "47156aff000000ac"));
    }

    /**
     * Writes the link caption into every row except the first and last, directly on the row
     * objects; i counts from 1, so i equal to 1 is the first row and i equal to size is the last.
     * The caption is the edit or the view text, chosen by isSaveStatus. The changed flag is reset
     * afterwards, which also drops any change flag set before the call.
     */
    private void setEntryFieldName() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String operationName;
        if (this.isSaveStatus()) {
            operationName = ResManager.loadKDString("配置", "PayScheduleTplEdit_6", "swc-hsas-formplugin", new Object[0]);
        } else {
            operationName = ResManager.loadKDString("查看", "PayScheduleTplEdit_7", "swc-hsas-formplugin", new Object[0]);
        }

        // 首尾节点不设置消息配置操作名
        int i = 1;
        for (DynamicObject dynamicObject : entryEntity) {
            if (i != 1 && i != entryEntity.size()) {
                dynamicObject.set(KEY_MSGCFGOP, operationName);
            }
            ++i;
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Cancel returns to editing and Yes closes the page through the continue_close callback, which
     * first clears the message-change flag. The question and the hint are shown together as one
     * message with the description line beneath.
     */
    private void showChangeForm(IFormView view, IFormPlugin plugin, String desc) {
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", plugin);
        Map<Integer, String> btnNameMaps = new HashMap(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "PayScheduleTplEdit_10", "swc-hsbs-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "PayScheduleTplEdit_11", "swc-hsbs-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String question = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "PayScheduleTplEdit_12", "swc-hsbs-formplugin", new Object[0]);
        String hint = ResManager.loadKDString("若不保存，将丢失这些更改。", "PayScheduleTplEdit_13", "swc-hsbs-formplugin", new Object[0]);
        String message = question + "\\r\\n" + hint;
        view.showConfirm(message, desc, options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
    }
}
