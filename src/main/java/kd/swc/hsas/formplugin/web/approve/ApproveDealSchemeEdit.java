/*
 * Lets a user settle the approval-view preset scheme messages (hsas_approveschememsg) selected in
 * a parent list page, and applies them to salary approval bill templates. When data is bound, the
 * selected messages are split. Those with modifytype "1" go into the page cache as a serialized
 * list. All others become rows of entryentity, where the user picks a replacement report scheme
 * through a filtered F7 list. When btnok succeeds, saveModify maps each pending message to an
 * old-to-new scheme pair per template, copies the new schemes, rewrites and saves or confirms the
 * templates, and marks the handled messages solved, all in one transaction. Messages that cannot
 * be handled stay unsolved and are listed in a result form; the page then returns "dealmodify" to
 * its parent and closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 审批视图预制方案处理界面
 *
 */
public class ApproveDealSchemeEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Records unexpected errors from saveModify and the outcome of each template save or
     * confirmchange call in doDealApproveSchemeMsg.
     */
    private static final Log logger = LogFactory.getLog(ApproveDealSchemeEdit.class);

    /**
     * Runs init after the base class's own handling. This fills the entry rows, the page cache of
     * modify-type messages and the count labels.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        init();
    }

    /**
     * Registers this plugin as the F7 listener of the reportscheme field, which lets
     * beforeF7Select replace the standard selector with a filtered list.
     */
    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
        BasedataEdit reportScheme = this.getView().getControl("reportscheme");
        reportScheme.addBeforeF7SelectListener(this);
    }

    /**
     * Cancels btnok unless the user holds the checked permission item on hsas_approvebilltpl; the
     * message text names it the template's modify right. Cancelling here keeps the operation, and
     * so saveModify, from rewriting any template without that right.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("btnok".equals(operate.getOperateKey())
                && !SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_approvebilltpl", "4715a0df000000ac")) {
            String msg = ResManager.loadKDString("无“薪资审批单模板”的“修改”权限，请联系管理员。", "CalApproveBillTplTips_57", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            args.setCancelMessage(msg);
        }
    }

    /**
     * Only a successful btnok leads to processing. The success notice appears only when saveModify
     * returns true, meaning nothing failed or there was nothing to process. dealClose runs in
     * either case, so the page closes even after failures, whose details saveModify has already
     * put on msgView.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "btnok":
                if (args.getOperationResult().isSuccess()) {
                    if (saveModify()) {
                        IFormView msgView = msgView();
                        msgView.showSuccessNotification(ResManager.loadKDString("更新成功。", "CalApproveBillTplTips_50", "swc-hsas-formplugin", new Object[0]));
                        // When the notice was queued on an ancestor view rather than this one,
                        // sendFormAction sends that view's pending actions out with this request's
                        // response.
                        if (!msgView.equals(this.getView())) {
                            this.getView().sendFormAction(msgView);
                        }
                    }
                    dealClose();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the view that shows notifications. With no parent page it is this view. Otherwise it
     * is the parent while any unsolved message matching the template filter still exists. When
     * none is left, it is the grandparent, or the parent if there is no grandparent. For example,
     * once the last pending message is solved the query returns nothing and the notice goes two
     * levels up.
     */
    private IFormView msgView() {
        IFormView parentView = this.getView();
        String parentPageId = parentView.getFormShowParameter().getParentPageId();
        IFormView parentTempView = parentView.getViewNoPlugin(parentPageId);
        if (parentTempView == null) {
            return parentView;
        }

        parentView = parentTempView;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approveschememsg");
        QFilter solvedFilter = new QFilter("issolved", "=", Boolean.FALSE);
        QFilter tplFilter = ApproveBillTplService.packageTplFilterForSchemeMsg();
        // When called after saveModify's transaction has committed, this query already sees the
        // messages just marked solved.
        DynamicObject[] approveSchemeMsgArr = helper.query("id, issolved", new QFilter[]{solvedFilter, tplFilter});
        if (!ArrayUtils.isEmpty(approveSchemeMsgArr)) {
            return parentView;
        }

        parentPageId = parentView.getFormShowParameter().getParentPageId();
        parentTempView = parentView.getViewNoPlugin(parentPageId);
        if (parentTempView != null) {
            parentView = parentTempView;
        }
        return parentView;
    }

    /**
     * Replaces the standard reportscheme selector with a list of hsas_salaryrptdisplayschm,
     * filtered through ApproveBillTplService by the current row's template schemes and
     * referreport. The event is cancelled in every case, so the default F7 never opens; when the
     * service returns no filters, nothing is shown at all. The pick comes back through
     * closedCallBack under the action id selectSchemeClose.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, "reportscheme")) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_salaryrptdisplayschm", false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectSchemeClose"));
            int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // The row's approvebilltpl is read without a null check, so every row needs one; init
            // sets it from the message's template id. Its schemeentryentity yields the source
            // scheme ids the filter is built from.
            DynamicObject dealDy = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(entryIndex);
            DynamicObject approveBillTplDy = dealDy.getDynamicObject("approvebilltpl");
            DynamicObjectCollection schemeEntryEntity = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
            List<Long> sourceSchemeIds = ApproveBillTplService.getSourceSchemeIds(schemeEntryEntity);
            String referReport = dealDy.getString("referreport");
            List<QFilter> qFilters = ApproveBillTplService.getSchemeFilters(showParameter, this.getView(), referReport, sourceSchemeIds);
            if (!CollectionUtils.isEmpty(qFilters)) {
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                this.getView().showForm(showParameter);
            }
            event.setCancel(true);
        }
    }

    /**
     * An empty selection leaves the row unchanged. Otherwise the first selected row's primary key
     * becomes the reportscheme of the current entry row, the same row beforeF7Select read, and
     * only that row is redrawn.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case "selectSchemeClose":
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    return;
                }
                Long reportSchemeId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("reportscheme", reportSchemeId, entryIndex);
                this.getView().updateView("entryentity", entryIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the page from the parent list's selection, querying each selected message once.
     * Modify-type ones ("1") are counted and appended to the page-cached list that
     * resolveModifiedSchemes reads back at save time. All others become entry rows awaiting a
     * replacement scheme. The labels then show the selection size, the modify count and the
     * remainder as the delete count, and a panel whose count is zero is hidden.
     */
    private void init() {
        List<Long> approveSchemeMsgIds = getSelectApproveSchemeMsgIds();
        SWCDataServiceHelper approveSchemeMsgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
        DynamicObject[] approveSchemeMsgArr = queryApproveSchemeMsgArr(approveSchemeMsgIds, approveSchemeMsgHelper);

        int modifyNum = 0;
        String split = MultiLangHelper.getMultiLangCommaDelimiter();
        TableValueSetter setter = createTableSetter();

        for (DynamicObject approveSchemeMsgDy : approveSchemeMsgArr) {
            String modifyType = approveSchemeMsgDy.getString("modifytype");
            if ("1".equals(modifyType)) {
                modifyNum++;
                // 命中修改的先放缓存
                String modifyApproveSchemeMsgListStr = this.getView().getPageCache().get("modifyApproveSchemeMsgList");
                if (StringUtils.isEmpty(modifyApproveSchemeMsgListStr)) {
                    this.getView().getPageCache().put("modifyApproveSchemeMsgList", SerializationUtils.serializeToBase64(Lists.newArrayList(approveSchemeMsgDy)));
                } else {
                    List<DynamicObject> modifyApproveSchemeMsgList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(modifyApproveSchemeMsgListStr);
                    modifyApproveSchemeMsgList.add(approveSchemeMsgDy);
                    this.getView().getPageCache().put("modifyApproveSchemeMsgList", SerializationUtils.serializeToBase64(modifyApproveSchemeMsgList));
                }
            } else {
                DynamicObject approveBillTplDy = approveSchemeMsgDy.getDynamicObject("approvebilltpl");
                DynamicObjectCollection schemeCollection = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
                // Several template scheme entries can point at the same report scheme, and their
                // names are joined with the locale's comma delimiter. For example, entries A and B
                // on the message's scheme give A, delimiter, B, while referReportName keeps the
                // referreport of the last match. With no match, both values stay empty.
                Long reportSchemeId = approveSchemeMsgDy.getLong("reportscheme.id");
                String schemeName = "";
                String referReportName = "";
                // 审批视图预制方案管理对应的预置方案名称与审批单模板方案对应的预置方案名称可能存在重复
                for (DynamicObject schemeDy : schemeCollection) {
                    Long schemeId = schemeDy.getLong("reportscheme.id");
                    if (schemeId.equals(reportSchemeId)) {
                        if (StringUtils.isEmpty(schemeName)) {
                            schemeName = schemeDy.getString("schemename");
                        } else {
                            schemeName = schemeName + split + schemeDy.getString("schemename");
                        }
                        referReportName = schemeDy.getString("referreport");
                    }
                }
                // Values follow the field order of createTableSetter. The name and referreport
                // come first, then an empty reportscheme for the user to fill in, then the
                // template and message ids that resolveDeletedSchemes reads back.
                setter.addRow(new Object[]{schemeName, referReportName, null,
                        approveSchemeMsgDy.getLong("approvebilltpl.id"), approveSchemeMsgDy.getLong("id")});
            }
        }

        // The rows are created between beginInit and endInit, so the model builds them in its init
        // mode; updateView then redraws the grid.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");

        // The total comes from the selected ids, not from the number of messages the query
        // returned.
        int countTotal = approveSchemeMsgIds.size();
        Label labelTotal = (Label) this.getView().getControl("counttotal");
        labelTotal.setText(String.valueOf(countTotal));
        // 待修改方案数量
        Label labelModify = (Label) this.getView().getControl("modifynum");
        if (modifyNum == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap3"});
        } else {
            labelModify.setText(String.valueOf(modifyNum));
        }

        // 待删除方案数量
        int deleteNum = countTotal - modifyNum;
        // The delete count is whatever is not modify-type: 5 selected with 2 modify-type gives 3.
        // At zero, its label is left unset and two panels are hidden.
        if (deleteNum == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap31"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
        } else {
            Label labelDelete = (Label) this.getView().getControl("deletenum");
            labelDelete.setText(String.valueOf(deleteNum));
        }
    }

    /**
     * Collects the primary keys of the rows selected in the parent message list, in selection
     * order. Each key is cast to Long, so the list's keys must be Long.
     */
    private List<Long> getSelectApproveSchemeMsgIds() {
        ListSelectedRowCollection listSelectedRows = getListSelectedRows();
        List<Long> approveSchemeMsgIds = new ArrayList<>(10);
        for (ListSelectedRow selectedRow : listSelectedRows) {
            approveSchemeMsgIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        return approveSchemeMsgIds;
    }

    /**
     * Applies the user's choices. Returns true only when all pending messages were processed
     * without failure, or when there were no messages to process. A false result means a tip or a
     * result form has already been shown on msgView. The messages are reloaded rather than reused
     * from init, so one solved since the page opened is reported instead of being processed twice.
     */
    private boolean saveModify() {
        Date modifyTime = new Date();
        SWCDataServiceHelper approveSchemeMsgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
        List<Long> approveSchemeMsgIds = getSelectApproveSchemeMsgIds();
        QFilter filter = new QFilter("id", "in", approveSchemeMsgIds);
        DynamicObject[] approveSchemeMsgArr = approveSchemeMsgHelper.query("id, issolved, modifytime, schemename, reportname, reportscheme.id, reportscheme.number, reportscheme.name, reportscheme.sourceid,approvebilltpl.id, approvebilltpl.number, approvebilltpl.enable, approvebilltpl.schemeentryentity", new QFilter[] { filter });
        if (ArrayUtils.isEmpty(approveSchemeMsgArr)) {
            return true;
        }

        int totalSize = approveSchemeMsgArr.length;
        // Scheme names are rebuilt from the templates before any failure text is formatted, since
        // every failure line quotes schemename.
        resolveSchemeName(approveSchemeMsgArr);
        Map<Long, DynamicObject> successMsg = Maps.newHashMapWithExpectedSize(totalSize);
        List<String> failedMsg = Lists.newArrayListWithExpectedSize(totalSize);
        String resolvedMsgTpl = ResManager.loadKDString("审批单模板{0}的审批视图{1}数据已更新，无需重复处理。", "CalApproveBillTplTips_52", "swc-hsas-formplugin", new Object[]{});
        // Already-solved messages only add a failure line. Pending ones are marked solved with the
        // shared timestamp in memory and collected by id. That marking is saved only for those
        // still in successMsg after doDealApproveSchemeMsg has pruned its failures.
        for (DynamicObject msgDy : approveSchemeMsgArr) {
            if (msgDy.getBoolean("issolved")) {
                failedMsg.add(MessageFormat.format(resolvedMsgTpl, msgDy.getString("approvebilltpl.number"), msgDy.getString("schemename")));
                continue;
            }
            msgDy.set("modifytime", modifyTime);
            msgDy.set("issolved", Boolean.TRUE);
            successMsg.put(msgDy.getLong("id"), msgDy);
        }
        // When nothing is pending, only a tip is shown, and the already-solved lines collected
        // above are not displayed.
        if (CollectionUtils.isEmpty(successMsg)) {
            IFormView msgView = msgView();
            msgView.showTipNotification(ResManager.loadKDString("所选数据已更新，无需重复处理。", "CalApproveBillTplTips_51", "swc-hsas-formplugin", new Object[]{}));
            if (!msgView.equals(this.getView())) {
                this.getView().sendFormAction(msgView);
            }
            return false;
        }

        // The scheme copies and template saves made by doDealApproveSchemeMsg share one required
        // transaction with the message save. Any exception marks the transaction for rollback.
        // Business exceptions pass through unchanged; others are logged and replaced by a generic
        // save-failure message. The handle is closed in every case.
        TXHandle required = TX.required();
        try {
            failedMsg.addAll(doDealApproveSchemeMsg(successMsg, modifyTime));
            // Only the messages still in successMsg are saved, so those that
            // doDealApproveSchemeMsg removed keep their stored unsolved state.
            approveSchemeMsgHelper.save(successMsg.values().toArray(new DynamicObject[0]));
            required.commit();
        } catch (Exception e) {
            required.markRollback();
            if (e instanceof KDBizException) {
                throw e;
            }
            logger.error("saveModify error", e);
            throw new KDBizException(ResManager.loadKDString("数据保存失败，请联系管理员。", "CalApproveBillTplTips_58", "swc-hsas-formplugin", new Object[]{}));
        } finally {
           required.close();
        }

        // The summary counts all reloaded messages. For example, 4 messages, one already solved
        // and one on a template with a temporary version, give 4 in total, 2 succeeded and 2
        // failed.
        if (CollectionUtils.isEmpty(failedMsg)) {
            return true;
        }

        String operateName = ResManager.loadKDString("处理结果", "CalApproveBillTplTips_55", "swc-hsas-formplugin", new Object[]{});
        String title = ResManager.loadKDString("处理完成。共{0}条，成功{1}条，失败{2}条。", "CalApproveBillTplTips_56", "swc-hsas-formplugin", new Object[]{totalSize, totalSize - failedMsg.size(), failedMsg.size()});
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failedMsg);
        IFormView msgView = msgView();
        // The result form is opened on msgView, with that view as its parent page.
        parameters.setParentPageId(msgView.getPageId());
        msgView.showForm(parameters);
        if (!msgView.equals(this.getView())) {
            this.getView().sendFormAction(msgView);
        }
        return false;
    }

    /**
     * Rebuilds each message's schemename. Without a template, it becomes reportscheme.name.
     * Otherwise, the name of every template scheme entry on the message's report scheme is
     * appended to the name already held, using the locale delimiter. So a stored name X with
     * matching entries A and B becomes X, A and B joined by the delimiter. With no matching entry,
     * the stored name is kept.
     */
    private void resolveSchemeName(DynamicObject[] approveSchemeMsgArr) {
        String split = MultiLangHelper.getMultiLangCommaDelimiter();
        for (DynamicObject msgDy : approveSchemeMsgArr) {
            DynamicObject approveBillTplDy = msgDy.getDynamicObject("approvebilltpl");
            if (approveBillTplDy == null) {
                msgDy.set("schemename", msgDy.getString("reportscheme.name"));
                continue;
            }

            Long reportSchemeId = msgDy.getLong("reportscheme.id");
            DynamicObjectCollection schemeEntry = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
            for (DynamicObject schemeDy : schemeEntry) {
                Long schemeId = schemeDy.getLong("reportscheme.id");
                if (reportSchemeId.equals(schemeId)) {
                    String schemeName = msgDy.getString("schemename");
                    if (StringUtils.isEmpty(schemeName)) {
                        msgDy.set("schemename", schemeDy.getString("schemename"));
                        continue;
                    }
                    msgDy.set("schemename", schemeName + split + schemeDy.getString("schemename"));
                }
            }
        }
    }

    /**
     * Turns the pending messages into template changes and returns the failure lines. successMsg
     * is the caller's map, and every message that fails is removed from it, so it is not saved as
     * solved. Messages are dropped when their template has a temporary version or when they match
     * no loaded template. Templates are then saved or confirmed according to their status.
     */
    private List<String> doDealApproveSchemeMsg(Map<Long, DynamicObject> successMsg, Date modifyTime) {
        // 审批单模板boid -> (原方案id -> (新方案id, 审批视图预制方案))
        Map<Long, Map<Long, Pair<Long, DynamicObject>>> newSchemeOfOldOfApproveTpl = Maps.newHashMapWithExpectedSize(32);
        List<String> failedMsg = Lists.newArrayListWithExpectedSize(newSchemeOfOldOfApproveTpl.size());

        // 1.处理修改的预置方案
        resolveModifiedSchemes(successMsg, newSchemeOfOldOfApproveTpl);
        // 2.处理删除的预置方案
        resolveDeletedSchemes(successMsg, newSchemeOfOldOfApproveTpl);
        // No mapping at all, or no matching template, marks every pending message as changed data.
        // They are removed from successMsg and stay unsolved.
        if (CollectionUtils.isEmpty(newSchemeOfOldOfApproveTpl)) {
            matchNoData(successMsg, failedMsg);
            return failedMsg;
        }

        // 3.查询审批单模板
        SWCDataServiceHelper approveBillTplHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // Template keys come from the messages' approvebilltpl.id and are matched against the
        // templates' boid. getApproveBillTplMap decides which version each boid resolves to.
        Map<Long, DynamicObject> approveBillTplDyMap = getApproveBillTplMap(newSchemeOfOldOfApproveTpl.keySet(), approveBillTplHelper);
        if (CollectionUtils.isEmpty(approveBillTplDyMap)) {
            matchNoData(successMsg, failedMsg);
            return failedMsg;
        }

        // 4.根据审批单模板的数据状态分组处理
        // 4.1暂存状态的审批单模板直接过滤，其所属的审批视图预制方案暂不处理。
        String tempMsgTpl = ResManager.loadKDString("审批单模板{0}的审批视图{1}：审批单模板存在暂存版本，无法处理更新。",
                "CalApproveBillTplTips_54", "swc-hsas-formplugin", new Object[]{});
        // Tracks which messages matched no returned template. Those fail and stay unsolved.
        Map<Long, DynamicObject> matchNoMsg = Maps.newHashMap(successMsg);
        // New scheme ids are gathered only from templates that are not temporary versions. A set
        // is used, so a scheme shared by several templates is copied once in step 5.
        Set<Long> reportSchemeIdsToCopy = Sets.newHashSetWithExpectedSize(10);
        for (Map.Entry<Long, DynamicObject> entry : approveBillTplDyMap.entrySet()) {
            DynamicObject value = entry.getValue();
            Map<Long, Pair<Long, DynamicObject>> pairMap = newSchemeOfOldOfApproveTpl.get(entry.getKey());
            // A template whose kept row has datastatus -3 is taken out of the mapping, so step 5
            // skips it. Each of its messages gets one failure line and leaves successMsg. It also
            // leaves matchNoMsg, so it does not receive a second, data-changed line.
            if ("-3".equals(value.get("datastatus"))) {
                newSchemeOfOldOfApproveTpl.remove(entry.getKey());
                for (Map.Entry<Long, Pair<Long, DynamicObject>> pairEntry : pairMap.entrySet()) {
                    DynamicObject msgDy = pairEntry.getValue().getValue();
                    matchNoMsg.remove(msgDy.getLong("id"));
                    failedMsg.add(MessageFormat.format(tempMsgTpl, msgDy.getString("approvebilltpl.number"), msgDy.getString("schemename")));
                    successMsg.remove(pairEntry.getValue().getValue().getLong("id"));
                }
                continue;
            }

            // 4.2其余审批单模板收集需要复制的新方案
            Map<Long, Pair<Long, DynamicObject>> map = newSchemeOfOldOfApproveTpl.get(entry.getKey());
            for (Map.Entry<Long, Pair<Long, DynamicObject>> pairEntry : map.entrySet()) {
                reportSchemeIdsToCopy.add(pairEntry.getValue().getKey());
                matchNoMsg.remove(pairEntry.getValue().getValue().getLong("id"));
            }
        }
        // Whatever remains in matchNoMsg had a mapping but no loaded template, for example one
        // excluded by the permission filters. Those messages leave successMsg and receive the
        // data-changed failure; matchNoData then clears only the copy.
        successMsg.keySet().removeAll(matchNoMsg.keySet());
        matchNoData(matchNoMsg, failedMsg);

        // Either every message has failed above, or every loaded template was a temporary version
        // and was removed from the mapping.
        if (successMsg.isEmpty() || newSchemeOfOldOfApproveTpl.isEmpty()) {
            return failedMsg;
        }

        // 5.复制预制方案，替换审批单模板中的方案，按审核状态分组保存
        Map<Long, DynamicObject> copySchemeMap = SalaryRptService.copyDisplaySchemes(reportSchemeIdsToCopy, "hsas_calapprovebilldetail");
        List<DynamicObject> updateApproveBillTplList = new ArrayList<>(approveBillTplDyMap.size());
        List<DynamicObject> auditApproveBillTplList = new ArrayList<>(approveBillTplDyMap.size());
        for (Map.Entry<Long, DynamicObject> entry : approveBillTplDyMap.entrySet()) {
            DynamicObject approveBillTplDy = entry.getValue();
            Map<Long, Pair<Long, DynamicObject>> newSchemeOfOld = newSchemeOfOldOfApproveTpl.get(entry.getKey());
            // Templates removed above as temporary versions have no mapping left, so they are
            // neither changed nor saved.
            if(newSchemeOfOld == null){
                continue;
            }
            updatedApproveBillTpl(approveBillTplDy, newSchemeOfOld, copySchemeMap, modifyTime);
            // Templates with status "C" go through confirmchange one at a time; all others are
            // saved in one batch.
            if (StringUtils.equals(approveBillTplDy.getString("status"), "C")) {
                auditApproveBillTplList.add(approveBillTplDy);
            } else {
                updateApproveBillTplList.add(approveBillTplDy);
            }
        }

        OperationServiceImpl opImpl = new OperationServiceImpl();
        // 保存-非审核状态数据
        if (!updateApproveBillTplList.isEmpty()) {
            // A failed batch save reports errors per record. Each error's pk value is converted to
            // Long and used to find that template's messages, which get the error text and leave
            // successMsg. A pk with no mapping adds nothing.
            OperateOption operateOption = OperateOption.create();
            OperationResult result = opImpl.localInvokeOperation("save", updateApproveBillTplList.toArray(new DynamicObject[0]), operateOption);
            logger.info("ApproveDealSchemeEdit.doDealApproveSchemeMsg save result {}", result.isSuccess());
            if (!result.isSuccess()) {
                List<IOperateInfo> infoList = result.getAllErrorOrValidateInfo();
                for (IOperateInfo info : infoList) {
                    Long pkValue = (Long) ObjectConverter.convert(info.getPkValue(), Long.class, false);
                    appendFailedMsg(failedMsg, info.getMessage(), newSchemeOfOldOfApproveTpl.get(pkValue));
                    removeFailedMsg(successMsg, newSchemeOfOldOfApproveTpl.get(pkValue));
                }
            }
        }

        // 审核状态的审批单模板逐个调用确认变更操作
        if (!auditApproveBillTplList.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            OperationResult result;
            // Calling confirmchange per template ties each failure to one template, found by its
            // boid. Only that template's messages are marked failed, while the others can still be
            // solved.
            for (DynamicObject object : auditApproveBillTplList) {
                result = opImpl.localInvokeOperation("confirmchange", new DynamicObject[]{object}, operateOption);
                logger.info("ApproveDealSchemeEdit.doDealApproveSchemeMsg confirmchange result {}", result.isSuccess());
                if (!result.isSuccess()) {
                    // A failing template's messages get failure lines and are removed from
                    // successMsg, so they stay unsolved.
                    appendFailedMsg(failedMsg, result.getMessage(), newSchemeOfOldOfApproveTpl.get(object.getLong("boid")));
                    removeFailedMsg(successMsg, newSchemeOfOldOfApproveTpl.get(object.getLong("boid")));
                }
            }
        }
        return failedMsg;
    }

    /**
     * Adds one line per message of a template: the localized prefix naming the template and the
     * view, followed directly by the operation's message. A save error E on a template with two
     * messages yields two lines, both ending in E. A null or empty map adds nothing.
     */
    private void appendFailedMsg(List<String> failedMsg, String message, Map<Long, Pair<Long, DynamicObject>> pairMap) {
        if (CollectionUtils.isEmpty(pairMap)) {
            return;
        }

        String prefix = ResManager.loadKDString("审批单模板{0}的审批视图{1}", "CalApproveBillTplTips_59", "swc-hsas-formplugin", new Object[]{});
        for (Map.Entry<Long, Pair<Long, DynamicObject>> entry : pairMap.entrySet()) {
            DynamicObject msgDy = entry.getValue().getValue();
            failedMsg.add(MessageFormat.format(prefix, msgDy.getString("approvebilltpl.number"), msgDy.getString("schemename")) + message);
        }
    }

    /**
     * Removes from successMsg the messages of the template, so they are not saved as solved.
     */
    private void removeFailedMsg(Map<Long, DynamicObject> successMsg, Map<Long, Pair<Long, DynamicObject>> pairMap) {
        // A null or empty map leaves successMsg as it is.
        if (CollectionUtils.isEmpty(pairMap)) {
            return;
        }
        for (Pair<Long, DynamicObject> pair : pairMap.values()) {
            successMsg.remove(pair.getValue().getLong("id"));
        }
    }

    /**
     * Gives every pending message the "data changed, refresh" failure and removes it from
     * successMsg.
     */
    private void matchNoData(Map<Long, DynamicObject> successMsg, List<String> failedMsg) {
        // The argument map is cleared after its lines are added, so callers pass either successMsg
        // itself or a copy they no longer need.
        String resolvedMsgTpl = ResManager.loadKDString("审批单模板{0}的审批视图{1}：数据发生变更，请刷新后重试。", "CalApproveBillTplTips_53", "swc-hsas-formplugin", new Object[]{});
        for(Map.Entry<Long, DynamicObject> entry: successMsg.entrySet()){
            DynamicObject msgDy = entry.getValue();
            failedMsg.add(MessageFormat.format(resolvedMsgTpl, msgDy.getString("approvebilltpl.number"), msgDy.getString("schemename")));
        }
        successMsg.clear();
    }

    /**
     * Reads back the modify-type messages cached by init. For each one still pending in
     * successMsg, it maps the message's template to the pair old reportscheme.id →
     * (reportscheme.sourceid, message). The reloaded message from successMsg is stored, not the
     * cached copy, so the later save and failure texts use that instance. Example: a message on
     * template 10 with scheme 100 whose sourceid is 200 adds 10 → {100 → (200, message)}.
     */
    private void resolveModifiedSchemes(Map<Long, DynamicObject> successMsg, Map<Long, Map<Long, Pair<Long, DynamicObject>>> newSchemeOfOldOfApproveTpl) {
        // 修改类型的审批视图预制方案在初始化时已放入页面缓存
        String modifyApproveSchemeMsgListStr = this.getView().getPageCache().get("modifyApproveSchemeMsgList");
        // Without a cache entry, there are no modify-type messages to map.
        if (!StringUtils.isEmpty(modifyApproveSchemeMsgListStr)) {
            List<DynamicObject> modifyApproveSchemeMsgList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(modifyApproveSchemeMsgListStr);
            for (DynamicObject msgDy : modifyApproveSchemeMsgList) {
                // 命中的审批视图预制方案
                DynamicObject modifyApproveSchemeMsgDy = successMsg.get(msgDy.getLong("id"));
                if(modifyApproveSchemeMsgDy == null){
                    continue;
                }
                long approveBillTplId = modifyApproveSchemeMsgDy.getLong("approvebilltpl.id");
                long oldReportSchemeId = modifyApproveSchemeMsgDy.getLong("reportscheme.id");
                // 新版本方案
                long newReportSchemeId = modifyApproveSchemeMsgDy.getLong("reportscheme.sourceid");
                Map<Long, Pair<Long, DynamicObject>> newSchemeOfOld = newSchemeOfOldOfApproveTpl.computeIfAbsent(approveBillTplId, ky -> Maps.newHashMapWithExpectedSize(8));
                newSchemeOfOld.put(oldReportSchemeId, Pair.of(newReportSchemeId, modifyApproveSchemeMsgDy));
            }
        }
    }

    /**
     * Maps each entry row whose message is still pending to the pair old scheme → (scheme chosen
     * in the row, message). The template id comes from the row's message reference, and the old
     * scheme id from the reloaded message. This runs after resolveModifiedSchemes, so when both
     * produce the same template and old scheme id, the row's choice wins.
     */
    private void resolveDeletedSchemes(Map<Long, DynamicObject> successMsg, Map<Long, Map<Long, Pair<Long, DynamicObject>>> newSchemeOfOldOfApproveTpl) {
        DynamicObjectCollection dealSchemeEntity = this.getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(dealSchemeEntity)) {
            for (DynamicObject dealSchemeDy : dealSchemeEntity) {
                DynamicObject approveSchemeMsgDy = dealSchemeDy.getDynamicObject("approveschememsg");
                // 命中的审批视图预制方案
                DynamicObject msg = successMsg.get(approveSchemeMsgDy.getLong("id"));
                if(msg == null){
                    continue;
                }
                long approveBillTplId = approveSchemeMsgDy.getLong("approvebilltpl.id");
                long oldReportSchemeId = msg.getLong("reportscheme.id");
                // 分录中选择的新方案
                long newReportSchemeId = dealSchemeDy.getLong("reportscheme.id");
                Map<Long, Pair<Long, DynamicObject>> newSchemeOfOld = newSchemeOfOldOfApproveTpl.computeIfAbsent(approveBillTplId, ky -> Maps.newHashMapWithExpectedSize(8));
                newSchemeOfOld.put(oldReportSchemeId, Pair.of(newReportSchemeId, msg));
            }
        }
    }

    /**
     * Rewrites the template in place. Each scheme entry whose reportscheme id has a mapping gets
     * the copied scheme, and the template's modifytime is set only when at least one entry
     * changed. The caller saves or confirms the template afterwards.
     */
    private void updatedApproveBillTpl(DynamicObject approveBillTplDy, Map<Long, Pair<Long, DynamicObject>> newSchemeOfOld, Map<Long, DynamicObject> copySchemeMap, Date modifyTime){
        // 找不到新方案时保留原方案
        DynamicObjectCollection schemeEntry = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
        for (DynamicObject approveSchemeDy : schemeEntry) {
            long oldSchemeId = approveSchemeDy.getLong("reportscheme.id");
            long oldSchemeSourceId = approveSchemeDy.getLong("reportscheme.sourceid");
            Pair<Long, DynamicObject> newSchemePair = newSchemeOfOld.get(oldSchemeId);
            if(newSchemePair != null && newSchemePair.getKey() != null && newSchemePair.getValue() != null){
                // 按新方案id找不到时，再按原方案的源id查找复制出的方案
                DynamicObject newScheme = copySchemeMap.get(newSchemePair.getKey());
                if(newScheme == null){
                    newScheme = copySchemeMap.get(oldSchemeSourceId);
                }
                if(newScheme != null){
                    approveSchemeDy.set("reportscheme", newScheme);
                    // 更新修改时间
                    approveBillTplDy.set("modifytime", modifyTime);
                }
            }
        }
    }

    /**
     * Loads templates whose boid is among the given ids and that are either datastatus -3 or the
     * current version, narrowed by the template permission filters, and keeps one per boid. A -3
     * row replaces any row already kept. So when boid 7 has both a current and a -3 version, the
     * -3 one is returned whatever the load order, and doDealApproveSchemeMsg then fails all of its
     * messages.
     */
    private Map<Long, DynamicObject> getApproveBillTplMap(Collection<Long> approveBillTplIds, SWCDataServiceHelper approveBillTplHelper) {
        QFilter approveBillTplFilter = new QFilter("boid", "in", approveBillTplIds);
        // 暂存版本或者当前版本
        QFilter hisFilter = new QFilter("datastatus", "=", "-3");
        hisFilter.or(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        List<QFilter> filters = ApproveBillTplService.packageFilterForTpl(true, "4715a0df000000ac");
        if (!CollectionUtils.isEmpty(filters)) {
            // Each permission filter is ANDed onto the boid filter. The datastatus/version filter
            // stays a separate array element, which the load combines with AND.
            filters.forEach(approveBillTplFilter::and);
        }
        DynamicObject[] approveBillTplDyArr = approveBillTplHelper.loadDynamicObjectArray("hsas_approvebilltpl", new QFilter[] { approveBillTplFilter, hisFilter });
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(approveBillTplDyArr.length);
        for (DynamicObject dynamicObject : approveBillTplDyArr) {
            long boId = dynamicObject.getLong("boid");
            DynamicObject object = result.get(boId);
            if (object == null || "-3".equals(dynamicObject.getString("datastatus"))) {
                result.put(boId, dynamicObject);
            }
        }
        return result;
    }

    /**
     * Finds the message list through a page id kept in the parent view's page cache under
     * approveSchemeMsgPageId. That entry must exist and name a list view, or the lookup or the
     * cast fails.
     */
    private ListSelectedRowCollection getListSelectedRows() {
        String approveSchemeMsgPageId = this.getView().getParentView().getPageCache().get("approveSchemeMsgPageId");
        IFormView view = this.getView().getView(approveSchemeMsgPageId);
        IListView listView = (IListView) view;
        return listView.getSelectedRows();
    }

    /**
     * The field order here is the column order of every addRow call in init.
     */
    private TableValueSetter createTableSetter() {
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("schemename", new Object[0]);
        setter.addField("referreport", new Object[0]);
        setter.addField("reportscheme", new Object[0]);
        setter.addField("approvebilltpl", new Object[0]);
        setter.addField("approveschememsg", new Object[0]);
        return setter;
    }

    /**
     * Loads only the fields init reads: the modify type, the template with its scheme entries, and
     * the report scheme ids.
     */
    private DynamicObject[] queryApproveSchemeMsgArr(List<Long> pkIds, SWCDataServiceHelper approveSchemeMsgHelper) {
        QFilter filter = new QFilter("id", "in", pkIds);
        return approveSchemeMsgHelper.query("id,modifytype,approvebilltpl.id,approvebilltpl.number,approvebilltpl.name,approvebilltpl.enable,approvebilltpl.schemeentryentity,reportscheme.id,reportscheme.sourceid,approveschemeid", new QFilter[] {filter});
    }

    /**
     * Tells the parent that dealing ran by returning dealmodify=true, then closes the page. This
     * runs after any successful btnok, whatever saveModify returned.
     */
    private void dealClose() {
        Map<String, String> returnData = new HashMap<>(16);
        returnData.put("dealmodify", "true");
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
