/*
 * Backs a dialog where the user picks a salary approval bill template for the calculation persons
 * that the parent passes in through custom parameters. Before binding, it preselects the template
 * last recorded for the current user, and the F7 lookup only offers audited, enabled templates of
 * the organization. Both OK and preview first narrow the person ids by the template's on-hold
 * setting and let an extension replace them. OK then returns the selection to the parent, records
 * the choice and closes; preview saves a bill of at most 200 persons and opens it. When the
 * pay-detail check asks for confirmation, confirmCallBack re-invokes the same operation with a
 * callBack option so that the check is skipped on the second pass.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 *  选择核算名单生成审批单模板 界面插件
 */
public class CalApproveSelectViewPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Receives the error from a failed preview and the trace line written after the extension
     * call.
     */
    private static final Log logger = LogFactory.getLog(CalApproveSelectViewPlugin.class);
    /**
     * Operation key of the OK button; it is also passed as the confirm callback id, so
     * confirmCallBack can re-invoke it by that id.
     */
    private static final String BTN_OK = "donothing_ok";
    /**
     * Operation key of the preview button, reused as a confirm callback id in the same way as
     * BTN_OK.
     */
    private static final String PREVIEW = "donothing_preview";
    /**
     * Key shared by the model field, the template record's field and the F7 property name that
     * beforeF7Select switches on.
     */
    private static final String APPROVEBILLTPL = "approvebilltpl";

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // Runs before binding so the default template is already in the model when the view first
        // renders.
        initData();
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registers this plugin as the template field's F7 listener; without it beforeF7Select
        // would not filter the candidates.
        BasedataEdit netSalaryEdit = this.getView().getControl(APPROVEBILLTPL);
        netSalaryEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // 返回值
        Map<String, Object> returnData = new HashMap<>(16);
        DynamicObject approveSelectDy = this.getModel().getDataEntity();
        // When this parameter is empty, only the template id is returned; otherwise the template's
        // current history version id is also looked up.
        String isChangeTpl = (String) this.getView().getFormShowParameter().getCustomParam("isChangeTpl");
        // 发薪核算名单id与核算表id关联关系
        Map<String, String> calPersonCalTableMap = (Map) this.getView().getFormShowParameter().getCustomParam("calPersonCalTableMap");
        // The id reads 0 when no template is chosen, and the empty-check below relies on that.
        long approveBillTplId = approveSelectDy.getLong("approvebilltpl.id");
        // An enable value of "0" marks a disabled template, which both buttons reject.
        String enable = approveSelectDy.getString("approvebilltpl.enable");
        if (BTN_OK.equals(operateKey)) {
            // 校验一：为空校验
            if (approveBillTplId == 0L) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择薪资审批单模板。", "CalApproveSelectViewPlugin_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            if ("0".equals(enable)) {
                this.getView().showErrorNotification(ResManager.loadKDString("模板已禁用，请重新选择。", "CalApproveSelectViewPlugin_8", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // Decides whether held results stay in the list: when it is false, persons listed in
            // calPersonOnHoldSet are dropped.
            boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(approveSelectDy.getDynamicObject(APPROVEBILLTPL));
            // The held ids arrive as a JSON string of string ids and are compared with the map's
            // string keys before any conversion to Long.
            Set<String> calPersonOnHoldSet = JSON.parseObject((String)this.getView().getFormShowParameter().getCustomParam("calPersonOnHoldSet"), new TypeReference<Set<String>>() {}, new Feature[0]);
            Set<Long> calPersonAllIds = null;
            // Example: keys {"1","2","3"} with held {"2"} give {1,3} when not on hold and {1,2,3}
            // when on hold; keys that are not numeric fail in Long.valueOf.
            if (!isOnHold) { // 无需保留的时候，过滤掉bills核算结果中保留的数据
                calPersonAllIds = calPersonCalTableMap.keySet().stream().filter(data->!calPersonOnHoldSet.contains(data)).map(Long::valueOf).collect(Collectors.toSet());
            } else {
                calPersonAllIds = calPersonCalTableMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
            }
            // dealEvent rebuilds this same base set and lets an extension replace it, so ids the
            // extension adds are removed by the intersection that follows.
            CreateApproveBillCalPersonDealEvent event = dealEvent(calPersonCalTableMap, isOnHold, calPersonOnHoldSet);
            Set<Long> calPersonIds = event.getCalPersonSet();
            // A null set from the extension becomes an empty set, which the intersection then
            // leaves empty; unlike preview, OK does not stop on an empty result.
            calPersonIds = calPersonIds == null ? new HashSet<>(16) : calPersonIds;
            // 核算名单 与 过滤掉bills核算结果中保留的数据取交集
            calPersonIds.retainAll(calPersonAllIds);

            // 根据发薪明细是否已生成且确认无需生成的则返回false
            if (!formOperate.getOption().tryGetVariableValue("callBack", new RefObject<>())
                    && isPayDetailFail(calPersonIds, approveSelectDy, operateKey)) {
                // Stops when a confirm dialog has been shown. The check is skipped only when the
                // operation option carries callBack, which confirmCallBack sets after the user
                // agrees.
                return;
            }

            // Flags the parent's page cache to show that this dialog completed an OK operation.
            this.getView().getParentView().getPageCache().put("invokeOperation", "true");
            // Example: a full set {1,3} and a filtered set {1,3} give isAll true, so no id list is
            // sent; a filtered set {1} gives false, and calPersons is "[1]".
            boolean isEquals = isCalPersonEquals(calPersonAllIds, calPersonIds);
            returnData.put("isAll", isEquals);
            returnData.put("isOnHold", isOnHold);
            // 差异化数据
            if (!isEquals) {
                returnData.put("calPersons", JSON.toJSONString(calPersonIds));
                // The extension's custom message is passed on only when the extension narrowed the
                // list.
                returnData.put("errorCustomMsg", event.getErrorCustomMsg());
            }
            // 非变更模板时直接返回模板id
            if (StringUtils.isEmpty(isChangeTpl)) {
                // Without a change-template flag, the selected template id alone identifies the
                // template.
                returnData.put("approveBillTplId", approveBillTplId);
            } else {
                // 变更模板时，查询模板当前生效的历史版本
                SWCDataServiceHelper approveBillTplHisHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
                // Selects the history row whose boid is the chosen template and whose datastatus
                // is "1", within the version range added by addHisVerFilter.
                QFilter filter = new QFilter("boid", "=", approveBillTplId);
                filter.and(new QFilter("datastatus", "=", "1"));
                BaseDataHisHelper.addHisVerFilter(filter);
                DynamicObject approveBillTplHisDy = approveBillTplHisHelper.queryOne("id", new QFilter[]{filter});
                // When no current version is found, neither id is put, so the parent receives no
                // template id at all.
                if (null != approveBillTplHisDy) {
                    returnData.put("approveBillTplId", approveBillTplId);
                    returnData.put("approveBillTplHisId", approveBillTplHisDy.getLong("id"));
                }
            }
            // Set before close(), because beforeClosed forwards whatever return data is present to
            // the parent.
            this.getView().setReturnData(returnData);

            // 保存 审批单模板
            addOrUpdateSelectApvBillTpl();

            // The template record has already been saved by this point; closing fires
            // beforeClosed, which delivers the return data.
            this.getView().close();
        }

        if(PREVIEW.equals(operateKey)){
            // 是否有“生成审批单”的查询权限
            long userId = Long.parseLong(RequestContext.get().getUserId());
            boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId,
                    "/UHMBBGZQ65X", "hsas_approvebill", "0VYYHBJP2B9U");
            if (!permFlag) {
                this.getView().showErrorNotification(
                        SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("薪资审批单", "CalApproveSelectViewPlugin_11", "swc-hsas-formplugin", new Object[0]),
                                ResManager.loadKDString("生成审批单", "CalApproveSelectViewPlugin_4", "swc-hsas-formplugin", new Object[0])));
                return;
            }
            // 校验一：为空校验
            if (approveBillTplId == 0L) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择薪资审批单模板。", "CalApproveSelectViewPlugin_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            if ("0".equals(enable)) {
                this.getView().showErrorNotification(ResManager.loadKDString("模板已禁用，请重新选择。", "CalApproveSelectViewPlugin_8", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // Uses the same on-hold filtering and extension step as OK, so preview shows the
            // persons that OK would return.
            boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(approveSelectDy.getDynamicObject(APPROVEBILLTPL));
            // 保留的结果id
            Set<String> calPersonOnHoldSet = JSON.parseObject((String)this.getView().getFormShowParameter().getCustomParam("calPersonOnHoldSet"), new TypeReference<Set<String>>() {}, new Feature[0]);
            // 核算名单的全部人员id
            Set<Long> calPersonAllIds = null;
            if (!isOnHold) { // 无需保留的时候，过滤掉bills核算结果中保留的数据
                calPersonAllIds = calPersonCalTableMap.keySet().stream().filter(data->!calPersonOnHoldSet.contains(data)).map(Long::valueOf).collect(Collectors.toSet());
            } else {
                calPersonAllIds = calPersonCalTableMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
            }
            CreateApproveBillCalPersonDealEvent event = dealEvent(calPersonCalTableMap, isOnHold, calPersonOnHoldSet);
            Set<Long> calPersonIds = event.getCalPersonSet();
            calPersonIds = calPersonIds == null ? new HashSet<>(16) : calPersonIds;
            // 核算名单 与 过滤掉bills核算结果中保留的数据取交集
            calPersonIds.retainAll(calPersonAllIds);
            // 经过插件过滤后，判断过滤后的人员size==0，不展示承接发薪明细及生成审批单的错误
            if (calPersonIds.isEmpty()){
                // Preview stops here when filtering leaves nobody, before the pay-detail check and
                // before any bill is saved.
                this.getView().showErrorNotification(ResManager.loadKDString("没有符合过滤条件的数据。", "CalApproveSelectViewPlugin_10", "swc-hsas-formplugin", new Object[0]));
                return;
            }

            // 根据发薪明细是否已生成且确认无需生成的则返回false
            if (!formOperate.getOption().tryGetVariableValue("callBack", new RefObject<>())
                    && isPayDetailFail(calPersonIds, approveSelectDy, operateKey)) {
                // The confirm flow matches OK's: the dialog stops this pass, and on agreement
                // confirmCallBack re-runs preview with callBack set.
                return;
            }

            // 审批单预览
            beginGenerateApproveBillPreview(args, calPersonCalTableMap, calPersonIds);
        }
    }

    /**
     * 选择确定或取消提示框关闭时触发此事件。
     *
     * @param messageBoxClosedEvent 事件参数。
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the OK/Cancel confirm raised by isPayDetailFail, whose callback id is the
        // original operation key.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case PREVIEW:
            case BTN_OK:
                // Only OK or Yes re-invokes the operation; Cancel leaves the dialog open with
                // nothing returned or saved.
                if (MessageBoxResult.OK.equals(messageBoxResult) || MessageBoxResult.Yes.equals(messageBoxResult)) {
                    OperateOption operateOption = OperateOption.create();
                    // The callBack variable makes beforeDoOperation skip isPayDetailFail, so the
                    // confirm is not shown a second time.
                    operateOption.setVariableValue("callBack", "true");
                    this.getView().invokeOperation(callBackId, operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 审批单模板默认取最新一次数据，记录表有记录，展示表记录数据，没有记录展示空白
     */
    private void initData(){
        // Reads the single template record kept per user (filtered by creator) to choose the
        // template to preselect.
        Long userId = RequestContext.get().getCurrUserId();
        SWCDataServiceHelper approveBillTplRecordHelper = new SWCDataServiceHelper("hsas_approvetplrecord");
        // 根据筛选条件查询审批模板记录
        QFilter filter = new QFilter("creator", "=",  userId);
        DynamicObject approveBillTplRecordDy = approveBillTplRecordHelper.queryOne("approvebilltpl.id", new QFilter[]{filter});
        if (null != approveBillTplRecordDy) {
            Long pkId = approveBillTplRecordDy.getLong("approvebilltpl.id");
            SWCDataServiceHelper approveBillTplHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
            // The stored template is used only if it still passes the base template filters and is
            // audited ("C"), enabled and not datastatus -1; otherwise the field is cleared.
            List<QFilter> filters = ApproveBillTplService.packageFilterForTpl(true);
            filters.add(new QFilter("id", "=", pkId));
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("datastatus", "!=", "-1"));
            DynamicObject approveBillTplDy = approveBillTplHelper.queryOne("id, enable, status", filters.toArray(new QFilter[0]));
            if(null == approveBillTplDy){
                getModel().setValue(APPROVEBILLTPL, null);
            } else {
                getModel().setValue(APPROVEBILLTPL, pkId);
            }

        }else{
            getModel().setValue(APPROVEBILLTPL, null);
        }
        // Refreshes the field so the value set during beforeBindData is displayed.
        this.getView().updateView(APPROVEBILLTPL);
    }

    /**
     * 新增或修改 选择审批单模板记录数据
     */
    private void addOrUpdateSelectApvBillTpl(){
        // Keeps one record per creator, holding the template last confirmed with OK; initData
        // reads it back later.
        SWCDataServiceHelper approveBillTplRecordHelper = new SWCDataServiceHelper("hsas_approvetplrecord");
        Long userId = RequestContext.get().getCurrUserId();

        // 根据筛选条件查询审批模板记录
        QFilter filter = new QFilter("creator", "=",  userId);
        // Called only after OK has validated a non-zero template, so the template object read
        // below is present.
        DynamicObject approveBillTplRecordDy = approveBillTplRecordHelper.queryOne("creator, approvebilltpl, modifytime", new QFilter[]{filter});

        // A missing record is created with creator, modifier and both timestamps; an existing
        // record only gets the new template and modifytime.
        if(null == approveBillTplRecordDy){ // 记录数据为空的时候，新增保存
            Date operateDate = new Date();
            approveBillTplRecordDy = approveBillTplRecordHelper.generateEmptyDynamicObject();
            approveBillTplRecordDy.set("creator", userId);
            approveBillTplRecordDy.set("modifier", userId);
            approveBillTplRecordDy.set(APPROVEBILLTPL, this.getModel().getDataEntity().getDynamicObject(APPROVEBILLTPL).getLong("id"));
            approveBillTplRecordDy.set("createtime", operateDate);
            approveBillTplRecordDy.set("modifytime", operateDate);
            approveBillTplRecordHelper.saveOne(approveBillTplRecordDy);
        } else {// 记录数据存在的时候，修改已有数据
            Date operateDate = new Date();
            approveBillTplRecordDy.set(APPROVEBILLTPL, this.getModel().getDataEntity().getDynamicObject(APPROVEBILLTPL).getLong("id"));
            approveBillTplRecordDy.set("modifytime", operateDate);
            approveBillTplRecordHelper.updateOne(approveBillTplRecordDy);
        }
    }

    /**
     * 审批单预览处理
     * @param args  OperateEvent
     * @param calPersonCalTableMap  核算人员ID 与核算表ID的映射
     * @param calPersonIds  核算人员Ids
     */
    private void beginGenerateApproveBillPreview(BeforeDoOperationEventArgs args, Map<String, String> calPersonCalTableMap, Set<Long> calPersonIds) {
        // Any failure cancels the preview operation. Code-rule errors are shown as a notification;
        // all others are logged and rethrown as a business exception carrying the original
        // message.
        try {
            this.generateApproveBillPreview(calPersonCalTableMap, calPersonIds);
        } catch (Exception e) {
            args.setCancel(true);
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(e);
            if (codeRuleInfo != null) {
                this.getView().showErrorNotification(codeRuleInfo);
                return;
            }
            logger.error("CalApproveSelectViewPlugin.beginGenerateApproveBillPreview, generateApproveBillPreview error, msg is: ", e);

            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 生成预览审批单
     * @param calPersonCalTableMap    核算人员ID 与核算表ID的映射
     * @param allCalPersonIds 核算人员Ids
     */
    protected void generateApproveBillPreview(Map<String, String> calPersonCalTableMap, Set<Long> allCalPersonIds) {
        // Builds and saves a real hsas_approvebill record so it can be opened by its id;
        // setBillData marks it with a PREVIEW_ number and status "A".
        SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");

        DynamicObject approveBillDy = approveBillHelper.generateEmptyDynamicObject();
        // 预览前200条
        Set<Long> previewCalPersonIds = allCalPersonIds.stream().limit(200).collect(Collectors.toSet());
        // Person and salary-file totals are counted over the preview subset only, not over the
        // full list.
        Map<String, Integer> personNumMap = this.getPersonNumMap(previewCalPersonIds);
        this.setBillData(approveBillDy, personNumMap);

        // The linked set removes duplicate calculation tables while keeping first-seen order; for
        // example, 200 persons from 2 tables give 2 ids.
        Set<Long> calTableIds = new LinkedHashSet<>(calPersonCalTableMap.size());
        // 生成审批明细
        DynamicObjectCollection approveDyEntryDyCollection = approveBillDy.getDynamicObjectCollection("calentryentity");
        // Iterates the map rather than the id set because each entry carries the person's
        // calculation table.
        for (Map.Entry<String, String> mapEntry : calPersonCalTableMap.entrySet()) {
            Long calPersonId = Long.valueOf(mapEntry.getKey());
            if (!previewCalPersonIds.contains(calPersonId)) {
                // 前200条以外的
                continue;
            }
            DynamicObject calEntryDynamicObject = approveBillHelper.generateEmptyEntryDynamicObject("calentryentity");
            // Gives 1-based sequence numbers in iteration order: the first entry added gets 1, the
            // next gets 2.
            calEntryDynamicObject.set("seq", approveDyEntryDyCollection.size() + 1);
            calEntryDynamicObject.set("calpersonid", Long.valueOf(mapEntry.getKey()));

            Long calTableId = Long.valueOf(mapEntry.getValue());
            calTableIds.add(calTableId);
            calEntryDynamicObject.set("caltableid", calTableId);
            approveDyEntryDyCollection.add(calEntryDynamicObject);
        }

        // Saved before the item update so the bill has an id that the account DTO can point to.
        approveBillHelper.saveOne(approveBillDy);
        // 根据核算表更新审批单的项目信息
        ApproveBillAccountDTO approveBillAccountDTO = ApproveBillService.getItemInfoInCalTable(calTableIds);
        approveBillAccountDTO.setApproveBillId(approveBillDy.getLong("id"));
        ApproveBillService.updateItemAccountDy(approveBillAccountDTO);

        // The saved id is passed both as the form's primary key and as the pkId parameter, and
        // ispreview marks the opened bill as a preview.
        long id = approveBillDy.getLong("id");
        // 跳转审批单
        BillShowParameter show = new BillShowParameter();
        show.setFormId("hsas_approvebill");
        show.setPkId(id);
        show.setCustomParam("ispreview", "ispreview");
        show.setCustomParam("pkId", id);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1170px");
        styleCss.setHeight("689px");
        // Opened read-only as a 1170x689 modal over this dialog.
        show.setStatus(OperationStatus.VIEW);
        show.getOpenStyle().setInlineStyleCss(styleCss);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCaption(ResManager.loadKDString("薪资审批单预览", "CalApproveSelectViewPlugin_3", "swc-hsas-formplugin", new Object[0]));
        this.getView().showForm(show);
    }

    /**
     * Fills header fields from the dialog's custom parameters; calTaskId is a comma-separated list
     * of task ids, and orgId must be non-null because toString is called on it.
     */
    private void setBillData(DynamicObject approveBillDy, Map<String, Integer> personNumAndTime){

        String calTaskStr = (String) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        Long approveBillTplId = this.getModel().getDataEntity().getLong("approvebilltpl.id");
        Object orgIdStr = this.getView().getFormShowParameter().getCustomParam("orgId");
        String orgName =  (String) this.getView().getFormShowParameter().getCustomParam("orgName");
        Object payRollGroupId = this.getView().getFormShowParameter().getCustomParam("payrollgroupId");
        Integer personNum = personNumAndTime.get("personIdNum");
        Integer totalSalaryFileNum = personNumAndTime.get("totalSalaryFileNum");

        // The code-rule number for the organization gets a PREVIEW_ prefix, e.g. "PREVIEW_"
        // followed by the generated number.
        String billNo = "PREVIEW_" + CodeRuleHelper.getNumber(approveBillDy,orgIdStr.toString());
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        HSASCalApproveBillHelper calApproveHelper = new HSASCalApproveBillHelper();
        String billName = calApproveHelper.createDefaultBillName(orgName, nowDate);

        approveBillDy.set("billno",billNo);
        approveBillDy.set("billname",billName);
        approveBillDy.set("org",orgIdStr);
        // A single payroll group is set only for one task: "101" splits to 1 part and sets it,
        // while "101,102" splits to 2 and leaves groups to setPayRollGroups.
        if (calTaskStr.split(",").length<2){
            approveBillDy.set("payrollgroup",payRollGroupId);
        }
        approveBillDy.set("creator",userId);
        approveBillDy.set("modifier",userId);
        approveBillDy.set("createtime",nowDate);
        approveBillDy.set("modifytime",nowDate);
        approveBillDy.set(APPROVEBILLTPL,approveBillTplId);
        HSASCalApproveBillHelper.setCalTasks(approveBillDy, calTaskStr);
        approveBillDy.set("totalpersonnum",personNum);
        approveBillDy.set("totalsalaryfilenum",totalSalaryFileNum);
        approveBillDy.set("billstatus", "A");

        // Parses the task ids; duplicates collapse in the set, and any non-numeric part throws in
        // Long.valueOf.
        String[] caltaskIdStrs = calTaskStr.split(",");
        Set<Long> caltaskIds = new HashSet<>(caltaskIdStrs.length);
        for (String caltaskId : caltaskIdStrs) {
            caltaskIds.add(Long.valueOf(caltaskId));
        }

        // Payroll groups are derived from the tasks themselves, which covers the multi-task case
        // skipped above.
        String payRollGroupIds = HSASCalApproveBillHelper.getPayRollGroupStrByTaskId(caltaskIds);
        HSASCalApproveBillHelper.setPayRollGroups(approveBillDy, payRollGroupIds);

        List<Long> calTaskIdList = new ArrayList<>(caltaskIds);
        // The list is built from a HashSet, so the order of task ids passed here is not their
        // input order.
        calApproveHelper.afterSetBillData(approveBillDy, calTaskIdList);
    }


    /**
     * Counts distinct empnumber values as persons and distinct salaryfile.number values as salary
     * files. Example: rows (A,F1), (A,F2), (B,F3) give personIdNum 2 and totalSalaryFileNum 3.
     */
    protected Map<String, Integer> getPersonNumMap(Set<Long> calPersonIds) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectCalFields = "id,empnumber,salaryfile.number";
        DynamicObject[] calPersonList = calTableHelper.query(selectCalFields, new QFilter[]{
                new QFilter("id", "in", calPersonIds)});

        Set<String> personIdSet = new HashSet<>(16);
        Set<String> salaryFileIdSet = new HashSet<>(16);
        for (DynamicObject calPerson : calPersonList){
            String personEmpnumber = calPerson.getString("empnumber");
            String salaryfileNumber = calPerson.getString("salaryfile.number");
            personIdSet.add(personEmpnumber);
            salaryFileIdSet.add(salaryfileNumber);
        }

        Map<String, Integer> personNumMap = new HashMap<>(16);
        personNumMap.put("personIdNum",personIdSet.size());
        personNumMap.put("totalSalaryFileNum",salaryFileIdSet.size());
        return personNumMap;
    }

    /**
     * 关闭时触发此事件。如果需要，可通过取消操作来阻止关闭向导面板。
     * @param event beforeClosedEvent
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent event) {
        // Forwards the data set by OK; after preview or cancel it is null, and nothing is sent to
        // the parent.
        final Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 在执行某个F7之前触发此事件
     * @param beforeF7SelectEvent 事件参数
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the template field gets extra filters; other F7 fields fall through unchanged.
        String control = beforeF7SelectEvent.getProperty().getName();
        switch (control) {
            case APPROVEBILLTPL:
                // The organization id is converted from the custom parameter to Long and scopes
                // the template base filters.
                Long orgId = (Long) ObjectConverter.convert(this.getView().getFormShowParameter().getCustomParams().get("orgId"), Long.class, false);
                List<QFilter> filters = ApproveBillTplService.packageFilterForTpl(orgId, true);
                // These are the same status, enable and datastatus conditions that initData
                // applies to the remembered template.
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", "1"));
                filters.add(new QFilter("datastatus", "!=", "-1"));
                beforeF7SelectEvent.setCustomQFilters(filters);
                break;
            default:
                break;
        }
    }

    /**
     * 当返回消息时触发此事件
     * @param event 事件参数
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        String actId = event.getActionId();
        // Reacts only to the template list's close action, and only when it returned data.
        if ((returnData != null) && ("calapproveviewf7listclose".equals(actId))) {

            // 根据返回的模板id查询审批单模板
            Long selectId = (Long) returnData.get("operaresultId");
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            QFilter filter = new QFilter("id", "=", selectId);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
            DynamicObject approveBillTplDy = helper.queryOne(new QFilter[]{filter});
            dynamicObject.set(APPROVEBILLTPL, approveBillTplDy);
            this.getView().updateView(APPROVEBILLTPL);
        }
    }

    /**
     * 如果存在未生成发放明细的数据，则跳出弹窗提示用户是否继续生成审批单，用户确认后才允许生成审批单。
     * @param calPersonIds 过滤后的calpersonId结果
     * @param dynamicObject 审批单动态对象
     * @param clkKey 触发按钮
     * @return 是否返回的标识
     */
    private boolean isPayDetailFail(Set<Long> calPersonIds, DynamicObject dynamicObject, String clkKey) {
        // The check applies only when the template requires pay detail; otherwise it returns false
        // and the operation goes on.
        Boolean isPayDetail = ApproveBillService.isPayDetail(dynamicObject.getDynamicObject("approvebilltpl"));
        if (Boolean.TRUE.equals(isPayDetail)) {
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            // An empty id set is only logged; the count query still runs and the method then
            // returns false.
            if (calPersonIds == null || calPersonIds.size() == 0) {
                logger.error("预览审批单或生成审批单时核算名单计算结果为空");
            }
            QFilter calPersonFilter = new QFilter("id", "in", calPersonIds);
            calPersonFilter.and(new QFilter("paystatus", "=", PayStateEnum.UNCREATE.getCode()));
            // Counts the listed persons whose paystatus is still uncreated. Example: 5 such rows
            // produce a confirm message naming 5 records.
            int count = calPersonHelper.count(new QFilter[]{calPersonFilter});
            if (count > 0) {
                this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("有{0}条符合条件的核算记录未生成发放明细，是否生成审批单？", "CalApproveSelectViewPlugin_9", "swc-hsas-formplugin", new Object[0]), count),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(clkKey));
                // True tells the caller to stop; the confirm callback id is the pressed button's
                // key, so confirmCallBack re-runs that same operation.
                return true;
            }
        }
        return false;
    }

    /**
     * 调用运行核算给当前bills传递的核算人员结果
     * @return 经扩展处理后的核算人员事件
     */
    private CreateApproveBillCalPersonDealEvent dealEvent(Map<String, String> calPersonCalTableMap, boolean isOnHold, Set<String> calPersonOnHoldSet) {
        // Builds the same on-hold-filtered set as the caller and puts it, with the view, on the
        // event that the extension receives.
        Set<Long> calPersonIds = null;
        if (!isOnHold) {
            calPersonIds = calPersonCalTableMap.keySet().stream().filter(data->!calPersonOnHoldSet.contains(data)).map(Long::valueOf).collect(Collectors.toSet());
        } else {
            calPersonIds = calPersonCalTableMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
        }
        CreateApproveBillCalPersonDealEvent event = new CreateApproveBillCalPersonDealEvent();
        event.setCalPersonSet(calPersonIds);
        event.setView(getView());
        // The extension may replace the set on the event, and the caller reads the result back
        // through getCalPersonSet.
        this.createBillCalPerson(event);
        return event;
    }

    /* 调用扩展，获取自定义的人员范围 */
    private void createBillCalPerson(CreateApproveBillCalPersonDealEvent event) {
        // 动态注册
        ICreateApproveBillExtService createApproveBillExtService = new CreateApproveBillExtPlugin();
        // The proxy wraps a CreateApproveBillExtPlugin instance for the setCalPersonSet extension
        // point; the callback passes the event to the extension instance and returns null, because
        // all results travel through the event.
        HRPluginProxy<ICreateApproveBillExtService> hrPluginProxy =
                HRPlugInProxyFactory.create(createApproveBillExtService,
                        ICreateApproveBillExtService.class,
                        "kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService#setCalPersonSet", null);
        hrPluginProxy.callReplaceIfPresent(extPlugin -> {
            ((ICreateApproveBillExtService) extPlugin).setCalPersonSet(event);
            return null;
        });
        logger.info("end set calPerson event");
    }

    // 两集合是否完全相等
    private boolean isCalPersonEquals(Set<Long> calPersonAllIds, Set<Long> calPersonIds) {
        // A null set counts as not equal. Equal sizes plus containsAll mean the sets are equal:
        // {1,3} and {3,1} give true, while {1,3} and {1} fail on size.
        if (calPersonAllIds == null || calPersonIds == null) {
            return false;
        }
        if (calPersonAllIds.size() != calPersonIds.size()) {
            return false;
        }
        return calPersonAllIds.containsAll(calPersonIds);
    }

}
