/*
 * Backs the salary file edit form through its whole life. On load it shows or hides controls,
 * limits the F7 lookups and can fill every field from a historical version. Field changes cascade:
 * a chosen position fills in the employee, main position, admin org, effective date and managing
 * scope. Changing org or region asks before clearing the payroll group. Save and saveafteraudit
 * run a chain of checks, and each may show a dialog and cancel; page-cache flags let the
 * re-invoked operation pass the checks already accepted. After a successful save it creates a pay
 * setting record and a tax file, refreshes the parent view, and beforeClosed asks about unsaved
 * changes.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.MainOrgChangeListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateCoverStrategy;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileDBHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.MapUtils;

/**
 * <h3>薪资档案维护编辑页</h3>
 */
public class SalaryFileEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, MainOrgChangeListener {

    /**
     * Used only for info-level diagnostics: validation parameters, the business-data service call
     * and its result, and pay setting creation progress.
     */
    private static final Log LOG = LogFactory.getLog(SalaryFileEdit.class);
    /**
     * 工具栏
     */
    private static final String KEY_ADVYOOLBAR = "advtoolbar";

    /**
     * 基础页面字段：员工
     */
    private static final String KEY_EMPLOYEE = "employee";

    /**
     * 基础页面字段：主要岗位
     */
    private static final String KEY_EMPPOSINFO = "empposinfo";

    /**
     * 基础页面字段：薪资核算组
     */
    private static final String KEY_PAYROLLGROUP = "payrollgroup";

    /**
     * 属地
     */
    private static final String KEY_PAYROLLREGION = "payrollregion";

    /**
     * 算发薪方式
     */
    private static final String KEY_SALARYCALCSTYLE = "salarycalcstyle";

    /**
     * Field key of the file's effective date. It is compared with the position's start and end
     * dates in validateBsedField and is sent as the period start to the business-data and
     * pay-end-date checks.
     */
    private static final String KEY_BSED = "bsed";

    /**
     * Page-cache marker that closedCallBack sets just before it writes the employee.
     * propertyChanged sees it, removes it and returns early, so one employee change skips the rest
     * of the handling.
     */
    private static final String IS_SET_OLD_VALUE = "isSetEmployeeToOldValue";

    private static final String CALLBACKID_MYMESSAGE = "callbackid";

    /**
     * Callback id of the unconsumed non-recurring business data confirm. Accepting it sets
     * IS_CONTINUE_BIZNOTUSE and re-runs saveafteraudit.
     */
    private static final String CALLBACKID_BIZNOTUSE = "callback_HasNotUseBizData";

    /**
     * Has two roles: it is the callback id of the effective-date confirm raised during save, and
     * it is the page-cache key that makes validateBsedField pass once. Every accept path sets it.
     */
    private static final String CALLBACKID_BEFOREEMPSTARTDATE = "callback_beforeEmpStartDate_save";

    /**
     * Callback id of the same effective-date confirm when it is raised in the audited-status
     * branch. Accepting it re-invokes saveafteraudit instead of save.
     */
    private static final String CALLBACKID_BEFOREEMPSTARTDATEAUDIT = "callback_beforeEmpStartDate_saveafteraudit";

    /**
     * Routed in confirmCallBack to confirmAfterValidateDepemp, which sets three continue flags and
     * re-runs saveafteraudit.
     */
    private static final String CALLBACKID_VALIDATEDEPEMP = "callback_validateDepemp";

    /**
     * Callback id of the message-box form of the pay-end-date confirm shown by showNormalConfirm.
     */
    private static final String CALLBACKID_VALIDATE_PAYENDDATE = "callback_validatePayEndDate";

    /**
     * When true in the page cache, validateBizData removes it and passes once. A stale true would
     * therefore let one extra save skip the check.
     */
    private static final String IS_CONTINUE_BIZNOTUSE = "is_continue_biznotuse";

    /**
     * Written with the other continue flags whenever a pay-end-date or position confirm is
     * accepted.
     */
    private static final String IS_CONTINUE_VALIDATEDEPEMP = "is_continue_validateDepemp";

    /**
     * When true, validatePayEndDate removes it and passes once. Dialog openers and cancel paths
     * remove it so an old value cannot skip a later check.
     */
    private static final String IS_CONTINUE_VALIDATE_PAYENDDATE = "is_continue_validatePayEndDate";

    /**
     * Confirm callback for a region change. The dialog's custom value carries the old region id,
     * so Cancel can restore it.
     */
    private static final String CALLBACK_REGION = "callbackRegion";

    /**
     * Confirm callback for an org change. The custom value carries the old org id in the same way.
     */
    private static final String CALLBACK_ORG = "callbackOrg";

    /**
     * Close-callback id of the modal hsas_salaryconfirmpage. closedCallBack reads the "action" and
     * "isUpdatePayEndDate" entries from its return data.
     */
    public static final String CLOSE_CALL_BACK_UPDATE_PAY_END_DATE = "CLOSE_CALL_BACK_UPDATE_PAY_END_DATE";

    /**
     * Close-callback id of the position list opened in place of the employee F7. Its selection
     * fills employee, person and depemp.
     */
    public static final String CALLBACK_DEPEMPF7QUERYLISTF7 = "CallBack_DepempF7QueryListF7";


    /**
     * Hooks this plugin to the main org control only when the entity declares a main org and the
     * control exists on the view; afterChangeMainOrg then clears the payroll group.
     */
    @Override
    public void initialize() {
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        String mainOrgKey = dataEntityType.getMainOrg();
        if (StringUtils.isNotEmpty(mainOrgKey)) {
            MainOrgEdit mainOrgEdit = (MainOrgEdit) this.getView().getControl(mainOrgKey);
            if (mainOrgEdit != null) {
                mainOrgEdit.addMainOrgChangeListener(this);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The tax-file checkbox value is held in the page cache across operations:
        // beforeDoOperation stores it and this method or afterDoOperation writes it back. Only the
        // string "true" is restored here.
        String addtaxfilecheckbox = this.getView().getPageCache().get("addtaxfilecheckbox");
        if ("true".equals(addtaxfilecheckbox)) {

            this.getModel().setValue("addtaxfilecheckbox", addtaxfilecheckbox);
        }
        // Toolbar, tax-file and panel visibility depend on the form status and the payroll region,
        // so they must be set before the data is drawn.
        this.opButtonControl();
        // 禁用主要岗位字段
        this.getView().setEnable(Boolean.FALSE, KEY_EMPPOSINFO);
        // An unticked isescrowstaff starts disabled. It becomes editable again only through
        // changeAdminOrg, or through setFieldEnable after modifyafteraudit.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 未勾选时禁用该字段
        if (!dataEntity.getBoolean("isescrowstaff")) {
            this.getView().setEnable(Boolean.FALSE, "isescrowstaff");
        }
        // 员工组过滤
        List<Long> empgoupIds = SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas");
        QFilter qFilter = new QFilter("id", "in", empgoupIds);
        BasedataEdit empgoupEdit = (BasedataEdit) this.getControl("empgroup");
        empgoupEdit.setQFilter(qFilter);
        // The ishispage custom parameter switches the form into showing a stored version, which
        // setHisPage loads.
        Boolean isHisPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("ishispage");
        if (isHisPage != null && isHisPage) {
            setHisPage();
        }

        // Clears the changed flag so values written during binding, such as the restored checkbox
        // and the history fields, are not reported as user edits by beforeClosed.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject empPosInfo = this.getModel().getDataEntity().getDynamicObject(KEY_EMPPOSINFO);
        // A datastatus of "-1" on the linked main position only raises a notification. It does not
        // block editing or saving.
        if (!SWCObjectUtils.isEmpty(empPosInfo) && "-1".equals(empPosInfo.getString("datastatus"))) {
            // 主要岗位已废弃时提示
            this.getView().showErrorNotification(ResManager.loadKDString("档案主要岗位已废弃，请及时修改。", "SalaryFileEdit_15", "swc-hsas-formplugin", new Object[0]));
        }

    }

    /**
     * Loads the hsas_salaryfile row whose id is the salaryFileVid parameter. It copies every field
     * of that entity into the model between beginInit and endInit, so no propertyChanged cascade
     * runs. It then redraws all copied keys at once from a comma-joined list, for example "a,b,c"
     * for three fields.
     */
    private void setHisPage() {
        Object hisId = this.getView().getFormShowParameter().getCustomParam("salaryFileVid");
        SWCDataServiceHelper salaryFileHisHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "=", hisId);
        DynamicObject salaryFileHisObj = salaryFileHisHelper.queryOne(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"), idFilter.toArray());
        // 用历史版本数据填充页面字段
        this.getModel().beginInit();
        Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getFields();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
            this.getModel().setValue(prop.getKey(), salaryFileHisObj.get(prop.getKey()));
            if (sb.length() >= 1) {
                sb.append(',');
            }
            sb.append(prop.getKey());
        }
        this.getModel().endInit();
        this.getView().updateView(sb.toString());
        // Marks the form as opened from the history action and caches the show parameter, so the
        // marker is still there on later requests from this page.
        this.getView().getFormShowParameter().setCustomParam("fromPage", "fromHisAction");
        this.getView().cacheFormShowParameter();
    }


    /**
     * In ADDNEW status the toolbar and the common-tab managing scope are hidden. The tax-file
     * checkbox stays visible only when the payroll region enables tax calculation and the user may
     * add tax files. In every other status the checkbox is always hidden and the panel becomes
     * collapsible. In both cases the tax helper may hide more tax controls afterwards.
     */
    private void opButtonControl() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 如果界面状态为新增,控制对应的按钮显示、隐藏。
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(Boolean.FALSE, KEY_ADVYOOLBAR);
            // 基础页签[常用]的托管范围字段隐藏
            this.getView().setVisible(Boolean.FALSE, "managingscopehbss");
            // 未启用个税算税或无新增个税档案权限时，隐藏新增个税档案勾选
            long regionId = this.getModel().getDataEntity().getLong("payrollregion.id");
            boolean enableTax = SalaryTaxFileRelViewHelper.enableTaxCal(regionId);
            boolean hasTaxFilePerm = SalaryTaxFileRelViewHelper.hasTaxFileAddPerm();
            if (!enableTax || !hasTaxFilePerm) {
                this.getView().setVisible(Boolean.FALSE, "addtaxfilecheckbox", "addtaxfileflex");
            }
        } else {
            // 隐藏新增个税档案勾选
            this.getView().setVisible(Boolean.FALSE, "addtaxfilecheckbox", "addtaxfileflex");

            // 非新增状态下面板可折叠
            AdvContainer fileAdvconap = this.getView().getControl("advconap");
            fileAdvconap.setCollapseable(true);
        }
        //根据个税场景策略隐藏税务信息勾选框
        SalaryTaxFileRelViewHelper.showOrHideTaxFile(this.getView());
    }

    /**
     * Registers this plugin as the F7 listener on nine lookups. beforeF7Select acts on six of
     * them; org, adminorg and empgroup fall through to default, and empgroup gets its filter in
     * beforeBindData.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] btns = new String[]{KEY_PAYROLLGROUP, KEY_ADVYOOLBAR};
        this.addClickListeners(btns);
        BasedataEdit empPosOrgRel = (BasedataEdit) this.getView().getControl(KEY_EMPPOSINFO);
        empPosOrgRel.addBeforeF7SelectListener(this);

        OrgEdit orgEdit = (OrgEdit) this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);

        BasedataEdit adminOrg = (BasedataEdit) this.getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);

        BasedataEdit payrollGroup = (BasedataEdit) this.getView().getControl(KEY_PAYROLLGROUP);
        payrollGroup.addBeforeF7SelectListener(this);

        BasedataEdit empgroup = (BasedataEdit) this.getControl("empgroup");
        empgroup.addBeforeF7SelectListener(this);

        BasedataEdit payRollRegion = (BasedataEdit) this.getControl(KEY_PAYROLLREGION);
        payRollRegion.addBeforeF7SelectListener(this);

        BasedataEdit salaryCalcStyle = (BasedataEdit) this.getControl(KEY_SALARYCALCSTYLE);
        salaryCalcStyle.addBeforeF7SelectListener(this);

        BasedataEdit depEmp = (BasedataEdit) this.getControl("depemp");
        depEmp.addBeforeF7SelectListener(this);

        BasedataEdit employee = (BasedataEdit) this.getControl("employee");
        employee.addBeforeF7SelectListener(this);

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before every operation, so afterDoOperation can write the checkbox back after the
        // operation.
        this.getView().getPageCache().put("addtaxfilecheckbox", this.getModel().getDataEntity().getString("addtaxfilecheckbox"));
        // 获取操作标识
        FormOperate operate = (FormOperate) args.getSource();

        String operationKey = operate.getOperateKey();
        switch (operationKey) {
            // For save, each check cancels and returns at once. The order is effective date, then
            // duplicate-file uniqueness, then the optional tax-file validation and pre-save.
            case "save":
                if (!this.validateBsedField()) {
                    args.setCancel(true);
                    return;
                }

                // 校验兼职合并后薪资档案是否重复
                if (!this.validatePartTimeCombineField()) {
                    args.setCancel(true);
                    return;
                }
                // 新增薪资档案时勾选了新增个税档案，校验唯一性等
                if (this.getModel().getDataEntity().getBoolean("addtaxfilecheckbox")) {
                    // With the checkbox ticked, the tax file is validated and saved here with
                    // salary file id 0, because the salary file has no id yet. afterDoOperation
                    // calls saveTaxFile again with the saved id.
                    if (!SalaryTaxFileRelViewHelper.standardValidate(this.getView())) {
                        args.setCancel(true);
                        return;
                    }
                    BaseResult<DynamicObject> result = SalaryTaxFileRelViewHelper.saveTaxFile(this.getView(), 0L, 1, true);
                    if (!result.isSuccess()) {
                        this.getView().showErrorNotification(result.getMessage());
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "saveafteraudit":
                // 薪资档案维护的[档案生效日期]字段入参校验
                if (!this.validateBsedField()) {
                    args.setCancel(true);
                }

                // 无法消费非循环业务数据提示
                if (!this.validateBizData()) {
                    args.setCancel(true);
                }

                if (!args.isCancel() && !this.validatePayEndDate()) {
                    args.setCancel(true);
                }
                // The page's "status" custom parameter is passed to the operation as pageStatus.
                OperateOption option = operate.getOption();
                // 设置操作参数，传递页面状态
                option.setVariableValue("pageStatus", (String) this.getView().getFormShowParameter().getCustomParam("status"));
                break;
            case "savetaxfile":
                // The salary file id comes from the salaryFileId custom parameter, or from the
                // page cache when the parameter is null or 0. With neither, an error is shown and
                // the method returns.
                if (!SalaryTaxFileRelViewHelper.standardValidate(this.getView())) {
                    args.setCancel(true);
                    break;
                }
                Long salaryFileId = (Long) this.getView().getFormShowParameter().getCustomParam("salaryFileId");
                if (salaryFileId == null || Long.valueOf(0L).equals(salaryFileId)) {
                    String salaryFileIdStr = this.getView().getPageCache().get("salaryFileId");
                    if (salaryFileIdStr == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("未找到人员薪资档案信息。", "SalaryFileTaxAddNewPlugin_11", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    salaryFileId = Long.valueOf(salaryFileIdStr);
                }
                BaseResult<DynamicObject> result = SalaryTaxFileRelViewHelper.saveTaxFile(this.getView(), salaryFileId, 3, true);
                // On success the data goes back to the parent. afterconfirm is set so beforeClosed
                // closes without asking about unsaved changes.
                if (result.isSuccess()) {
                    this.getView().returnDataToParent(result.getData());
                    this.getView().getPageCache().put("afterconfirm", "true");
                    // 保存成功后退出编辑界面
                    this.getView().close();

                } else {
                    // 设置取消状态，终止提交保存
                    args.setCancel(true);
                    // isContinue chooses a tip instead of an error notification. The operation is
                    // cancelled in both cases.
                    if (result.isContinue()) {
                        this.getView().showTipNotification(result.getMessage());
                    } else {
                        this.getView().showErrorNotification(result.getMessage());
                    }
                }
                break;
            default:
                break;
        }

    }


    /**
     * Passes at once when its continue flag is set, removing the flag, or when paystatus is not
     * "0". Otherwise it loads the single hsas_empposorgrel record for this file's boid. With zero
     * or several records it passes. It also passes when no entry for the current depemp has a
     * payenddate after the day before bsed. Any case that reaches the dialogs returns false, so
     * the save waits for the user's answer.
     */
    private boolean validatePayEndDate() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 可以保存标志
        final Boolean isContinueBiznotuse = (Boolean) pageCache.get(IS_CONTINUE_VALIDATE_PAYENDDATE, Boolean.class);
        if (isContinueBiznotuse != null && isContinueBiznotuse) {
            // 已是继续提交状态：1，清除缓存标志，不影响下次提交；2，返回true，继续走保存逻辑
            this.getPageCache().remove(IS_CONTINUE_VALIDATE_PAYENDDATE);
            return true;
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String payStatus = dataEntity.getString("paystatus");
            if (!"0".equals(payStatus)) {
                return true;
            }
            Long boid = dataEntity.getLong("boid");
            Date bsed = dataEntity.getDate(KEY_BSED);
            Date bsled = dataEntity.getDate("bsled");
            // 档案截至日期为空时取最大日期
            if (bsled == null) {
                // A missing end date is treated as the maximum date, so the later range comparison
                // is always done against a value.
                bsled = SWCDateTimeUtils.getMaxBsled();
            }
            long depEmpId = dataEntity.getLong("depemp.id");
            // With bsed on day D, date is D-1. An entry for the same position ending on D+5 makes
            // getPayEndDateFlag true and the dialogs are reached; one ending on D-1 passes.
            Date date = SWCDateTimeUtils.addDay(bsed, -1L);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposorgrel");
            QFilter fileIdFilter = new QFilter("salaryfile", "=", boid);
            DynamicObject[] depEmpDys = helper.query("entryentity,entryentity.workrole,entryentity.workrole.number,entryentity.payenddate,entryentity.paystartdate", new QFilter[]{fileIdFilter});
            if (depEmpDys == null || depEmpDys.length != 1) {
                LOG.info("calDateFromDepemp depEmpDys.length != 1");
                return true;
            }
            boolean payEndDateFlag = getPayEndDateFlag(depEmpId, date, depEmpDys);
            if (!payEndDateFlag) {
                // 主要岗位的算薪结束日期均不晚于档案生效日期前一天
                return true;
            }

            Map<String, Date> dateMap = calDateFromDepemp(depEmpId, depEmpDys);
            Date max = (Date) MapUtils.getObject(dateMap, "max");
            Date min = (Date) MapUtils.getObject(dateMap, "min");
            // 主要岗位开始日期
            Date startDate = dataEntity.getDate("depemp.startdate");

            // 档案生效期间内存在算薪中的关联岗位编码
            Set<String> depEmpValidateMsgSet = getDepEmpValidateMsg();

            // The message box is shown when the earliest pay start is after D-1, the position
            // starts after D-1, or bsled falls before the latest pay end. Otherwise the modal page
            // is opened, which can also ask to update the pay end date.
            if ((min != null && SWCDateTimeUtils.dayAfter(min, date)) || SWCDateTimeUtils.dayAfter(startDate, date) || max != null && SWCDateTimeUtils.dayBefore(bsled, max)) {
                showNormalConfirm(bsed, bsled, depEmpValidateMsgSet);
                return false;
            } else {
                showUpdatePayEndDateConfirm(depEmpValidateMsgSet, bsed, bsled);
                return false;
            }
        }
    }

    /**
     * Reads only the first record's entries and keeps those whose workrole id equals depEmpId. It
     * tracks the earliest paystartdate as "min" and the latest payenddate as "max", skipping
     * nulls. For entries (start D1, end D5) and (start D3, end null) the result is min D1, max D5.
     * Either value is null when no entry matches.
     */
    private Map<String, Date> calDateFromDepemp(long depEmpId, DynamicObject[] depEmpDys) {
        DynamicObjectCollection entryentity = depEmpDys[0].getDynamicObjectCollection("entryentity");
        Date maxDate = null;
        Date minDate = null;
        for (DynamicObject entry : entryentity) {
            long wrId = entry.getLong("workrole.id");
            if (wrId != depEmpId) {
                continue;
            }
            Date payEndDate = entry.getDate("payenddate");
            Date payStartDate = entry.getDate("paystartdate");
            maxDate = getMaxDate(maxDate, payEndDate);
            minDate = getMinDate(minDate, payStartDate);
        }
        Map<String, Date> result = new HashMap<>(16);
        result.put("max", maxDate);
        result.put("min", minDate);
        return result;
    }

    /**
     * A null on one side returns the other, so a null start never wins. Two nulls give null.
     */
    private Date getMinDate(Date first, Date second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return SWCDateTimeUtils.dayBefore(first, second) ? first : second;
    }

    /**
     * Uses the same null rules as getMinDate but keeps the later day.
     */
    private Date getMaxDate(Date first, Date second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return SWCDateTimeUtils.dayAfter(first, second) ? first : second;
    }

    /**
     * Starts true and turns false at the first entry for the position whose payenddate is after
     * bsled. The break leaves only the inner loop, and the result cannot turn back to true.
     */
    private boolean getBsledFlag(long depEmpId, Date bsled, DynamicObject[] depEmpDys) {
        boolean isBefore = true;
        for (DynamicObject biz : depEmpDys) {
            DynamicObjectCollection entryentity = biz.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                long wrId = entry.getLong("workrole.id");
                if (wrId != depEmpId) {
                    continue;
                }
                Date payEndDate = entry.getDate("payenddate");
                if (SWCDateTimeUtils.dayBefore(bsled, payEndDate)) {
                    isBefore = false;
                    break;
                }
            }
        }
        return isBefore;
    }

    /**
     * Turns true at the first entry for the position whose paystartdate is not after date, meaning
     * on or before it.
     */
    private static boolean getPayStartDateFlag(long depEmpId, Date date, DynamicObject[] depEmpDys) {
        boolean isBefore = false;
        for (DynamicObject biz : depEmpDys) {
            DynamicObjectCollection entryentity = biz.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                long wrId = entry.getLong("workrole.id");
                if (wrId != depEmpId) {
                    continue;
                }
                Date payStartDate = entry.getDate("paystartdate");
                if (!SWCDateTimeUtils.dayAfter(payStartDate, date)) {
                    isBefore = true;
                    break;
                }
            }
        }
        return isBefore;
    }

    /**
     * Turns true when any entry for the position ends after date. Entries of other positions are
     * ignored.
     */
    private static boolean getPayEndDateFlag(long depEmpId, Date date, DynamicObject[] depEmpDys) {
        boolean flag = false;
        for (DynamicObject biz : depEmpDys) {
            DynamicObjectCollection entryentity = biz.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                long wrId = entry.getLong("workrole.id");
                if (wrId != depEmpId) {
                    continue;
                }
                Date payenddate = entry.getDate("payenddate");
                if (SWCDateTimeUtils.dayBefore(date, payenddate)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Without overlapping position numbers a fixed message is used. Otherwise bsed and bsled are
     * formatted with the salary file field formats, the numbers are joined with "、", and a line
     * separator fills {3}. Button 1 is renamed, and the custom value "false" becomes
     * isupdatepayenddate when the user accepts.
     */
    private void showNormalConfirm(Date bsed, Date bsled, Set<String> depEmpValidateMsgSet) {
        final String title = ResManager.loadKDString("档案在主要岗位算薪开始日期或主要岗位开始日期前停止算薪，确认继续？", "SalaryFileEdit_7", "swc-hsas-formplugin",
                new Object[0]);
        String msg = null;
        if (CollectionUtils.isEmpty(depEmpValidateMsgSet)) {
            msg = ResManager.loadKDString("档案版本当前状态为“停止算薪”，且档案生效日期≤关联组织团队主要岗位的算薪开始日期或主要岗位的开始日期（如基于当前主要岗位需创建其他薪资核算组的档案，请手动更新算薪结束日期）。",
                    "SalaryFileEdit_12", "swc-hsas-formplugin",
                    new Object[0]);
        } else {
            // 附带档案生效期间内算薪中的关联岗位信息
            String bsedStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsed", bsed);
            String bsledStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsled", bsled);
            msg = ResManager.loadKDString(
                    "1. 档案版本当前状态为“停止算薪”，且档案生效日期≤关联组织团队主要岗位的算薪开始日期/开始日期（如基于当前主要岗位需创建其他薪资核算组的档案，请手动更新算薪结束日期）；{3}"
                            + "2. {0}至{1}存在算薪中的关联组织团队信息 {2}，保存后关联组织团队信息将无法用于算薪。",
                    "SalaryFileEdit_13", "swc-hsas-formplugin", new Object[]{bsedStr, bsledStr, String.join("、", depEmpValidateMsgSet), System.lineSeparator()});
        }
        Map<Integer, String> param = new HashMap<>(16);
        param.put(1, ResManager.loadKDString("确认", "SalaryFileEdit_14", "swc-hsas-formplugin", new Object[0]));
        this.getView().showConfirm(title, msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKID_VALIDATE_PAYENDDATE, this), param, "false");
        // The continue flag is cleared while the dialog is open; the accept handlers set it again
        // before re-running saveafteraudit.
        this.getPageCache().remove(IS_CONTINUE_VALIDATE_PAYENDDATE);
    }

    /**
     * Builds the same two kinds of message but shows them on a modal page rather than a message
     * box. The user's choice, including whether to update the pay end date, comes back through
     * closedCallBack.
     */
    private void showUpdatePayEndDateConfirm(Set<String> depEmpValidateMsgSet, Date bsed, Date bsled) {
        final String title = ResManager.loadKDString("停止算薪后的档案版本将无法算薪，确认继续？", "SalaryFileEdit_6", "swc-hsas-formplugin",
                new Object[0]);
        String msg = null;
        if (CollectionUtils.isEmpty(depEmpValidateMsgSet)) {
            msg = ResManager.loadKDString("如果需要基于当前主要岗位创建其他薪资核算组的档案，请选择更新并保存；更新后，档案生效日期将为当前日期的前一天，您也可以手动更新。",
                    "SalaryFileEdit_10", "swc-hsas-formplugin",
                    new Object[0]);
        } else {
            // 附带档案生效期间内算薪中的关联岗位信息
            String bsedStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsed", bsed);
            String bsledStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsled", bsled);
            msg = ResManager.loadKDString(
                    "1. {0}至{1}存在算薪中的关联组织团队信息 {2}，保存后关联组织团队信息将无法用于算薪；<p>"
                            + "2. 如基于当前主要岗位需创建其他薪资核算组的档案，请选择更新并保存，将更新为档案生效日期-1，您也可以后续手动更新。",
                    "SalaryFileEdit_11", "swc-hsas-formplugin", new Object[]{bsedStr, bsledStr, String.join("、", depEmpValidateMsgSet), System.lineSeparator()});
        }
        showUpdateConfirmPage(title, msg);
        this.getPageCache().remove(IS_CONTINUE_VALIDATE_PAYENDDATE);
    }

    /**
     * Opens hsas_salaryconfirmpage as a modal with permission checks on, passing the title and
     * content as custom parameters and registering CLOSE_CALL_BACK_UPDATE_PAY_END_DATE.
     */
    private void showUpdateConfirmPage(String title, String content) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_salaryconfirmpage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        formShowParameter.setCustomParam("title", title);
        formShowParameter.setCustomParam("content", content);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_UPDATE_PAY_END_DATE));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 校验无法消费非循环业务(警告型)
     *
     * @return 是否校验通过
     */
    private boolean validateBizData() {
        // Passes once when its flag is set. Otherwise only files whose paystatus is "0" are
        // checked: the IBizDataService.validateBizDataNotUse service gets fileId (the boid), bsed
        // and bsled. The parameters and the result are logged as JSON. When the result's
        // isHasNotUseBizData is true, an OK/Cancel confirm names the period and false is returned.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 可以保存标志
        final Boolean isContinueBiznotuse = (Boolean) pageCache.get(IS_CONTINUE_BIZNOTUSE, Boolean.class);
        if (isContinueBiznotuse != null && isContinueBiznotuse) {
            // 已是继续提交状态：1，清除缓存标志，不影响下次提交；2，返回true，继续走保存逻辑
            this.getPageCache().remove(IS_CONTINUE_BIZNOTUSE);
            return true;
        } else {
            // 保存时校验无法消费非循环业务
            final DynamicObject dataEntity = this.getModel().getDataEntity();

            String payStatus = dataEntity.getString("paystatus");
            if (!"0".equals(payStatus)) {
                return true;
            }

            Date bsed = dataEntity.getDate(KEY_BSED);
            Date bsled = dataEntity.getDate("bsled");
            Map<String, Object> param = new HashMap<>(16);
            param.put("fileId", dataEntity.getLong("boid"));
            param.put(KEY_BSED, bsed);
            param.put("bsled", bsled);
            LOG.info(String.valueOf(JSON.toJSON(param)));
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IBizDataService",
                    "validateBizDataNotUse", new Object[]{param});
            LOG.info(String.valueOf(JSON.toJSON(result)));

            boolean isHasNotUseBizData = (boolean) result.get("isHasNotUseBizData");
            if (isHasNotUseBizData) {
                // 存在无法消费的业务数据
                String bsedStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsed", bsed);
                String bsledStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsled", bsled);
                final String msg = ResManager.loadKDString(
                        "该薪资档案在 {0} 至 {1} 内存在未被消费的非循环业务数据，这部分业务数据将不会用于算薪，确认继续？",
                        "SalaryFileEdit_5", "swc-hsas-formplugin", new Object[]{bsedStr, bsledStr});
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACKID_BIZNOTUSE, this));
                return false;
            }
            return true;

        }
    }

    /**
     * Returns an empty set unless paystatus is "0" and matching relation records exist. Records
     * are filtered on this boid, on paystartdate on or before bsled (the maximum date when bsled
     * is empty) and on payenddate on or after bsed. The set collects the workrole numbers of the
     * entries returned, so duplicates collapse, and it feeds the dialog messages.
     */
    private Set<String> getDepEmpValidateMsg() {
        final DynamicObject dataEntity = this.getModel().getDataEntity();

        String payStatus = dataEntity.getString("paystatus");
        if (!"0".equals(payStatus)) {
            return Collections.emptySet();
        }

        Long boid = dataEntity.getLong("boid");
        Date bsed = dataEntity.getDate(KEY_BSED);
        Date bsled = dataEntity.getDate("bsled");
        // 档案截至日期为空时取最大日期
        if (bsled == null) {
            bsled = SWCDateTimeUtils.getMaxBsled();
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposorgrel");
        QFilter fileIdFilter = new QFilter("salaryfile", "=", boid);
        QFilter bsedFilter = new QFilter("entryentity.paystartdate", "<=", bsled);
        QFilter bsledFilter = new QFilter("entryentity.payenddate", ">=", bsed);
        DynamicObject[] dmpEmpDys = helper.query("entryentity,entryentity.workrole,entryentity.workrole.number", new QFilter[]{fileIdFilter, bsedFilter, bsledFilter});
        String intervalMsg = "，";
        if (dmpEmpDys == null || dmpEmpDys.length < 1) {
            return Collections.emptySet();
        }
        Set<String> workRoleNumberSet = new HashSet<>(16);
        for (DynamicObject biz : dmpEmpDys) {
            DynamicObjectCollection entryentity = biz.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                workRoleNumberSet.add(entry.getString("workrole.number"));
            }
        }
        return workRoleNumberSet;
    }


    /**
     * Guards against a second file with the same person, org, payroll group and payroll region.
     * The current id is passed so the file being edited does not match itself. The payroll group
     * may be held as an object or as a bare Long; anything else counts as 0. A match shows the
     * existing file number and fails the check.
     */
    private boolean validatePartTimeCombineField() {
        final DynamicObject dataEntity = this.getModel().getDataEntity();

        Long id = dataEntity.getLong("id");
        Long personId = dataEntity.getLong("employee.person.id");
        Long orgId = dataEntity.getLong("org.id");
        Long payRollGroupId = 0L;
        Object payrollgroupObj = dataEntity.get(KEY_PAYROLLGROUP);
        if (payrollgroupObj instanceof DynamicObject) {
            payRollGroupId = ((DynamicObject) payrollgroupObj).getLong("id");
        } else if (payrollgroupObj instanceof Long) {
            payRollGroupId = (Long) payrollgroupObj;
        }
        Long payRollRegionId = dataEntity.getLong("payrollregion.id");
        LOG.info("validatePartTimeCombineField,personId={},orgId={},payRollGroupId={},payRollRegionId={}", personId, orgId, payRollGroupId, payRollRegionId);
        DynamicObject existFile = SalaryFileDBHelper.getInstance().validateSalaryfileUnique(personId, orgId, payRollGroupId, payRollRegionId, id);
        if (existFile != null) {
            LOG.info("validatePartTimeCombineField,personId={},orgId={},payRollGroupId={},payRollRegionId={}", personId, orgId, payRollGroupId, payRollRegionId);
            String msg = ResManager.loadKDString("{0}（{1}）：已存在薪资核算组为{2}的薪资档案{3}，不允许新增，请修改薪资档案。",
                    "SalaryFileSaveValidator_10", "swc-hsas-opplugin",
                    new Object[]{dataEntity.get("employee.person.name"), dataEntity.get("employee.empnumber"),
                            dataEntity.get("payrollgroup.name"), existFile.get("number")});
            this.getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The operation may have reloaded the model, so the cached checkbox value is written back
        // between beginInit and endInit and no change cascade runs.
        this.getModel().beginInit();
        this.getModel().setValue("addtaxfilecheckbox", this.getView().getPageCache().get("addtaxfilecheckbox"));
        this.getModel().endInit();
        // 获取操作标识
        FormOperate operate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();

        String operationKey = args.getOperateKey();
        switch (operationKey) {
            // After edit, the main position is hidden and the end date is locked.
            case "edit":
                // 修改时隐藏主要岗位字段
                this.getView().setVisible(Boolean.FALSE, KEY_EMPPOSINFO);
                // 修改时禁用档案截至日期
                this.getView().setEnable(Boolean.FALSE, "bsled");

                break;
            case "save":
                // After a successful save, a pay setting is generated first, then the tax file is
                // saved with the real id. A tax-file failure turns the operation result into a
                // failure and stops there, with no close or refresh.
                if (null != operationResult && operationResult.isSuccess()) {
                    afterSaveDoOperation();

                    // 保存个税档案
                    long salaryFileId = this.getModel().getDataEntity().getLong("id");
                    BaseResult<DynamicObject> result = SalaryTaxFileRelViewHelper.saveTaxFile(this.getView(), salaryFileId, 3, false);
                    // 新增个税档案失败
                    if (!result.isSuccess()) {
                        operationResult.setSuccess(false);
                        operationResult.setMessage(result.getMessage());
                        this.getView().showErrorNotification(result.getMessage());
                        break;
                    }
                    // 若是在序时簿新增，则通过returnData返回新增的薪资档案id给序时簿
                    String customStatus = (String) this.getView().getFormShowParameter().getCustomParam("customStatus");
                    // When opened from the list as ADDNEW, the new id is returned to the list and
                    // the form closes; afterconfirm stops the unsaved-changes prompt.
                    if ("ADDNEW".equals(customStatus)) {
                        this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
                        this.getView().getPageCache().put("afterconfirm", "true");
                        this.getView().close();
                        break;
                    }
                    IFormView parentView = this.getView().getParentView();
                    if (parentView != null) {
                        SalaryFileUtils.refreshSalaryFilePreview(parentView, getView());
                    }
                    // The option's newPkId, when present, is forwarded so the parent refresh can
                    // move to the new version.
                    Object salaryFileVidNew = operate.getOption().getVariableValue("newPkId", null);
                    this.updatePreview(salaryFileVidNew);
                }
                break;
            case "saveafteraudit":
                if (null != operationResult && operationResult.isSuccess()) {
                    SalaryFileUtils.refreshSalaryFilePreview(this.getView().getParentView(), getView());
                    SalaryFileUtils.refreshSalaryFileRightPage(this.getView().getParentView(), this.getView(), args.getOperateKey());
                    Object salaryFileVidNew = operate.getOption().getVariableValue("newPkId", null);
                    this.updatePreview(salaryFileVidNew);
                }
                // 重置是否更新算薪结束日期
                this.getModel().setValue("isupdatepayenddate", Boolean.FALSE);
                break;
            case "modifyafteraudit":
                this.setFieldEnable();
                break;
            case "audit":
                String message = operationResult.getMessage();
                // A "filecertwarn" marker in the audit message is removed only when validation
                // succeeded, leaving the remaining text as the shown message.
                if (SWCStringUtils.isNotEmpty(message) && message.contains("filecertwarn")) {
                    ValidateResultCollection validateResult = args.getOperationResult().getValidateResult();
                    if (validateResult.isSuccess()) {
                        String result = message.replace("filecertwarn", "");
                        operationResult.setMessage(result);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects errors in a local result built as one successful bill. A failure to create the pay
     * setting is only logged; the salary file save itself stays successful and nothing is shown to
     * the user.
     */
    private void afterSaveDoOperation() {

        LOG.info("SalaryPaySetting.afterSaveDoOperation...00000......");
        OperationResult validateOperationResult = new OperationResult();
        validateOperationResult.setSuccess(true);
        validateOperationResult.setBillCount(1);

        long salaryFileId = this.getModel().getDataEntity().getLong("id");

        // 自动生成算薪参数
        Long paySettingId = ORM.create().genLongId("hsas_paysetting");
        addNewPaySalarySetting(paySettingId, salaryFileId, validateOperationResult);
        LOG.info("SalaryPaySetting.afterSaveDoOperation...11111......");

        if (!validateOperationResult.isSuccess()) {
            LOG.info("SalaryPaySetting.afterSaveDoOperation error ：{}", validateOperationResult.getMessage());
        }

    }

    private void addNewPaySalarySetting(Long pkId, Long salaryFileId, OperationResult validateOperationResult) {
        // Gathers the inputs from the stored salary file: the region, the currency of the payroll
        // group, the enabled pay-setting rule for the org and region, the person's bank cards, and
        // the person range computed for this file alone. All of them are handed to
        // UpdateCoverStrategy.
        DynamicObject salaryFile = PaySalarySettingHelper.querySalaryFileInfoById(salaryFileId);

        Long countryId = salaryFile.getLong("payrollregion.id");
        long groupId = salaryFile.getLong("payrollgroup.id");
        // 获取币别
        DynamicObject calCurrency = PaySalarySettingHelper.getSalaryFileCalCurrency(groupId);

        DynamicObject paySettingRule = PaySalarySettingHelper.getAuditAndEnableData(salaryFile.getLong("org.id"), countryId);
        Long personId = salaryFile.getLong("person.id");
        List<DynamicObject> perBankCardList = PaySalarySettingHelper.queryBankCardAllInfoByPersonId(personId);

        Map<Long, PersonRangeDTO> personFileInfo = new HashMap<>(16);
        PaySalarySettingHelper.getSalaryFilePersonRangeRule(paySettingRule, Collections.singletonList(salaryFileId), personFileInfo);

        PersonRangeDTO personRangeDTO = personFileInfo.get(salaryFileId);

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_paysetting");
        // The empty object's own entry collection is set back explicitly, so the strategy fills
        // the same collection that the header holds.
        DynamicObject paySalarySettingObj = serviceHelper.generateEmptyDynamicObject();
        DynamicObjectCollection paySettingEntryDyCollection = paySalarySettingObj.getDynamicObjectCollection("entryentity");

        // 赋主键 + 关联薪资档案
        paySalarySettingObj.set("salaryfile", this.genEmptyDyobjWithPkId("hsas_salaryfile", salaryFileId));
        paySalarySettingObj.set("id", pkId);
        paySalarySettingObj.set("entryentity", paySettingEntryDyCollection);

        // 设置算薪参数头的默认值
        setDyobjDefVal(paySalarySettingObj, "hsas_paysetting");

        UpdatePaySettingDTO updatePaySetting = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySalarySettingObj, UpdatePaySettingEnum.UPDATE_COVER, paySettingRule, perBankCardList, calCurrency);
        updatePaySetting.setPersonRange(personRangeDTO);

        Set<Long> groupIdSet = new HashSet<>(16);
        groupIdSet.add(groupId);

        Map<Long, ?> salaryItemsMap = PaySalarySettingHelper.getPayRollGroupAndItemMap(groupIdSet);
        updatePaySetting.setSalaryItem((Set) salaryItemsMap.get(groupId));

        // 设置错误结果收集器
        ErrorResultObserver observer = new ErrorResultObserver();

        UpdateCoverStrategy strategy = new UpdateCoverStrategy(observer);
        boolean isUpdate = strategy.strategyMethod(updatePaySetting);

        // When the strategy reports no update, nothing is saved and the error observer's contents
        // are not reported.
        if (!isUpdate) {
            return;
        }

        // The save runs locally with "firstsave" set and ignore_validator "1".
        OperateOption option = OperateOption.create();
        option.setVariableValue("firstsave", "true");
        option.setVariableValue("ignore_validator", "1");

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation("save", new DynamicObject[]{paySalarySettingObj}, option);

        // 搜集校验错误信息
        collectOperationResult(validateOperationResult, operationResult);
    }

    /**
     * Copies every error or validate info into the collecting result and overwrites its message
     * only when the failed result has a non-empty one. Successful results leave it untouched.
     */
    private void collectOperationResult(OperationResult validateOperationResult, OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            validateOperationResult.setSuccess(false);

            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();

            for (IOperateInfo operateInfo : operateInfos) {
                validateOperationResult.addErrorInfo((OperateErrorInfo) operateInfo);
            }

            // 页面提示信息
            String msg = operationResult.getMessage();
            if (!SWCStringUtils.isEmpty(msg)) {
                validateOperationResult.setMessage(msg);
            }
        }
    }

    /**
     * Builds an empty instance of the entity with only the id set, used as a reference value for
     * the salaryfile field.
     */
    private DynamicObject genEmptyDyobjWithPkId(String entityId, Long pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
        dyobj.set("id", pkId);

        return dyobj;
    }

    /**
     * Fills header fields only, skipping fields whose parent is entryentity. Create and modify
     * dates get the current time, creator and modifier get the current user id, and any other
     * FieldProp gets its default value. The date and user cases are checked before the FieldProp
     * case.
     */
    private void setDyobjDefVal(DynamicObject dyobj, String entityId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();

        allFields.forEach((fieldKey, dp) -> {
            if ("entryentity".equals(dp.getParent().getName())) {
                // 忽略从表字段
                return;
            }

            if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
                dyobj.set(fieldKey, new Date());
            } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
                dyobj.set(fieldKey, RequestContext.get().getUserId());
            } else if (dp instanceof FieldProp) {
                // 设置为字段默认值
                dyobj.set(fieldKey, ((FieldProp) dp).getDefValue());
            }
        });
    }


    private void setFieldEnable() {
        // Enabling follows the current value: a ticked isescrowstaff stays editable and an
        // unticked one is locked.
        this.getView().setEnable((Boolean) this.getModel().getValue("isescrowstaff"), "isescrowstaff");
    }

    /**
     * Asks the parent view, if there is one, to run its refresh operation with afterSaveOrChange
     * "true" and, when known, the new version id as a string. It then sends the parent's form
     * actions from this view.
     */
    private void updatePreview(Object salaryFileVidNew) {
        IFormView view = this.getView();
        // 通知父页面刷新
        OperateOption opParam = OperateOption.create();
        opParam.setVariableValue("afterSaveOrChange", "true");
        if (salaryFileVidNew != null) {
            opParam.setVariableValue("salaryFileVidNew", String.valueOf(salaryFileVidNew));
        }
        if (view.getParentView() != null) {
            view.getParentView().invokeOperation("refresh", opParam);
            view.sendFormAction(view.getParentView());
        }
    }

    @Override
    public void afterChangeMainOrg(AfterChangeMainOrgEventArgs args) {
        // 主组织变更后清空薪资核算组并刷新
        this.getModel().getDataEntity().set(KEY_PAYROLLGROUP, null);
        this.getView().updateView(KEY_PAYROLLGROUP);
    }

    /**
     * 根据字段值改变修改另外字段值
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first change entry is read, so a multi-row change is handled by its first row
        // alone.
        ChangeData changeData = args.getChangeSet()[0];
        // 当前修改后的值
        Object newValue = changeData.getNewValue();
        // 当前字段值更改前的值
        Object oldValue = changeData.getOldValue();

        switch (fieldKey) {
            case KEY_EMPLOYEE:
                // The marker means closedCallBack is writing the employee. It is removed and the
                // method returns before the tax helper is notified.
                if (this.getPageCache().get(IS_SET_OLD_VALUE) != null) {
                    this.getPageCache().remove(IS_SET_OLD_VALUE);
                    return;
                }
                break;

            case "org":
                // For org and payrollregion the confirm is shown after the new value is already in
                // place. On Cancel, confirmAfterModify writes the old id back.
                this.checkConfirmPage(oldValue, true);
                break;
            case "isescrowstaff":
                clickIsEscrowStaff();
                break;
            case "adminorg":
                changeAdminOrg(args);
                break;
            case "payrollregion":
                // 属地变化时，提示将清空薪资核算组和算发薪方式
                this.checkConfirmPage(oldValue, false);
                break;
            case "depemp":
                this.onDepEmpPropertyChanged(args);
                break;
            case KEY_BSED:
                break;
            default:
                break;
        }

        // The tax helper is told of every change except the marked employee write, so tax fields
        // can follow salary file fields.
        SalaryTaxFileRelViewHelper.propertyOfSalaryChanged(this.getView(), fieldKey, newValue, oldValue);
    }

    /**
     * When the newly chosen position belongs to a different employee, the employee is written
     * quietly with no cascade. The main position, admin org with effective date, and managing
     * scope are then derived from the position. Clearing the position clears empposinfo, adminorg
     * and bsed, and leaves managing scope as it was.
     */
    private void onDepEmpPropertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject newDepEmpValue = (DynamicObject) changeSet[0].getNewValue();
        long employeeId = this.getModel().getDataEntity().getLong("employee.id");
        long employeeIdNew = newDepEmpValue == null ? 0 : newDepEmpValue.getLong("employee.id");
        if (newDepEmpValue != null && employeeId != employeeIdNew) {
            this.getModel().beginInit();
            this.getModel().setValue("employee", employeeIdNew);
            this.getModel().endInit();
        }

        setEmpPosOrgRelValue(newDepEmpValue);
        setAdminOrgValue(newDepEmpValue);
        setManagingScope(newDepEmpValue);

    }

    private void setAdminOrgValue(DynamicObject newValue) {
        if (newValue == null) {
            this.getModel().setValue("adminorg", null);
            this.getModel().setValue(KEY_BSED, null);
            return;
        }
        // 管理组织带出主要岗位的管理组织，但是需要校验用户的管理组织权限
        Long adminOrgId = newValue.getLong("adminorg.id");
        Set<Long> permOrgIds = SalaryFilePermissionHelper.getOrgIdsByPermissionId("47156aff000000ac");
        if (permOrgIds != null && !permOrgIds.contains(adminOrgId)) {
            this.getModel().setValue("adminorg", null);
        } else {
            this.getModel().setValue("adminorg", adminOrgId);
        }
        // The effective date always follows the position's start date, overwriting any date
        // entered earlier.
        this.getModel().setValue(KEY_BSED, newValue.getDate("startdate"));
    }

    /**
     * Looks up the current-version hsas_empposorgrelhr record with datastatus "1" for this
     * position and takes the first match's id and adminorgvid. A position with no employee, or
     * with no match, leaves the old values in place.
     */
    private void setEmpPosOrgRelValue(DynamicObject newValue) {
        if (newValue == null) {
            this.getModel().setValue(KEY_EMPPOSINFO, null);
            return;
        }
        long depEmpId = newValue.getLong("id");
        long employeeId = newValue.getLong("employee.id");
        if (employeeId == 0L) {
            return;
        }
        // 根据岗位查询当前版本的主要岗位信息
        SWCDataServiceHelper empPosOrgRelHr = new SWCDataServiceHelper("hsas_empposorgrelhr");
        QFilter depEmpIdFilter = new QFilter("depemp.id", "=", depEmpId);
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] empPosOrgs = empPosOrgRelHr.query("adminorgvid", new QFilter[]{depEmpIdFilter, isCurrentVersionFilter, dataStatusFilter});
        if (empPosOrgs != null && empPosOrgs.length > 0) {
            this.getModel().setValue(KEY_EMPPOSINFO, empPosOrgs[0].getPkValue());
            this.getModel().setValue("adminorgvid", empPosOrgs[0].get("adminorgvid"));
        }
    }

    /**
     * The dialog is skipped when neither payroll group nor salary calc style is filled, or when
     * the field had no old value. The old value's id travels as the dialog's custom value, for
     * example "123" for an id of 123, and is empty when the id is null.
     */
    private void checkConfirmPage(Object oldValue, boolean isOrg) {
        Object payrollgroup = this.getModel().getDataEntity().get(KEY_PAYROLLGROUP);
        Object salaryCalcStyle = this.getModel().getDataEntity().get("salarycalcstyle");

        // 只有已填写薪资核算组或算发薪方式且原值不为空时才进行提示
        boolean condition = (null == payrollgroup && null == salaryCalcStyle) || null == oldValue;
        if (condition) {
            return;
        }

        Object regionId = ((DynamicObject) oldValue).get("id");
        String customValue = "";

        if (regionId != null) {
            customValue = String.valueOf(regionId);
        }

        final String tips = ResManager.loadKDString("更改后，会清空“薪资核算组”、“算发薪方式”，是否继续？", "SalaryFileAddNewPlugin_5", "swc-hsas-formplugin",
                new Object[0]);
        if (isOrg) {
            this.getView().showConfirm(tips, "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACK_ORG), null, customValue);
        } else {
            this.getView().showConfirm(tips, "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACK_REGION), null, customValue);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "continue_close":
                // Yes on the unsaved-changes dialog sets afterconfirm and clears the changed flag,
                // so the re-invoked close passes through beforeClosed without asking again.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 标记已确认，避免beforeClosed重复弹框
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put("afterconfirm", Boolean.TRUE);
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation("close");
                }
                break;
            case CALLBACK_REGION:
                confirmAfterModify(messageBoxClosedEvent, false);
                break;
            case CALLBACK_ORG:
                confirmAfterModify(messageBoxClosedEvent, true);
                break;
            case "VALUE_NOT_SAME_TIPS":
                String customVaule = messageBoxClosedEvent.getCustomVaule();
                break;
            case CALLBACKID_BIZNOTUSE:
                confirmAfterBizNotUse(messageBoxClosedEvent);
                break;
            case CALLBACKID_BEFOREEMPSTARTDATE:
                confirmAfterBeforeEmpStartDate(messageBoxClosedEvent);
                break;
            case CALLBACKID_BEFOREEMPSTARTDATEAUDIT:
                confirmAfterBeforeEmpStartDate(messageBoxClosedEvent);
                break;
            case CALLBACKID_VALIDATEDEPEMP:
                confirmAfterValidateDepemp(messageBoxClosedEvent);
                break;
            case CALLBACKID_VALIDATE_PAYENDDATE:
                confirmAfterValidatePayEndDate(messageBoxClosedEvent);
                break;
            default:
                break;

        }
    }

    /**
     * Yes and No both set the four continue flags and re-run saveafteraudit. They differ only in
     * isupdatepayenddate: Yes parses the dialog's custom value (empty counts as false), No forces
     * false. Any other answer only removes the pay-end-date flag, so the save stays cancelled.
     */
    private void confirmAfterValidatePayEndDate(MessageBoxClosedEvent messageBoxClosedEvent) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        IDataModel model = this.getModel();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            pageCache.put(SalaryFileEdit.CALLBACKID_BEFOREEMPSTARTDATE, Boolean.TRUE);
            pageCache.put(IS_CONTINUE_BIZNOTUSE, Boolean.TRUE);
            pageCache.put(IS_CONTINUE_VALIDATE_PAYENDDATE, Boolean.TRUE);
            pageCache.put(IS_CONTINUE_VALIDATEDEPEMP, Boolean.TRUE);
            String customVaule = messageBoxClosedEvent.getCustomVaule();
            Boolean flag = false;
            if (!SWCStringUtils.isEmpty(customVaule)) {
                flag = Boolean.parseBoolean(customVaule);
            }
            model.setValue("isupdatepayenddate", flag);
            // 确认后重新提交保存
            this.getView().invokeOperation("saveafteraudit");
        } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            pageCache.put(SalaryFileEdit.CALLBACKID_BEFOREEMPSTARTDATE, Boolean.TRUE);
            pageCache.put(IS_CONTINUE_BIZNOTUSE, Boolean.TRUE);
            pageCache.put(IS_CONTINUE_VALIDATE_PAYENDDATE, Boolean.TRUE);
            pageCache.put(IS_CONTINUE_VALIDATEDEPEMP, Boolean.TRUE);
            model.setValue("isupdatepayenddate", false);
            // 确认后重新提交保存
            this.getView().invokeOperation("saveafteraudit");
        } else {
            this.getPageCache().remove(IS_CONTINUE_VALIDATE_PAYENDDATE);
        }
    }

    /**
     * Accepting sets the effective-date, business-data and position flags and re-runs
     * saveafteraudit. The pay-end-date check still runs on that second pass.
     */
    private void confirmAfterValidateDepemp(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(SalaryFileEdit.CALLBACKID_BEFOREEMPSTARTDATE, Boolean.TRUE);
            pageCache.put(IS_CONTINUE_BIZNOTUSE, Boolean.TRUE);
            pageCache.put(IS_CONTINUE_VALIDATEDEPEMP, Boolean.TRUE);
            // 确认后重新提交保存
            this.getView().invokeOperation("saveafteraudit");
        }
    }

    /**
     * Accepting skips only the effective-date and business-data checks on the re-run.
     * validatePayEndDate is evaluated again and may raise its own dialog.
     */
    private void confirmAfterBizNotUse(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(SalaryFileEdit.CALLBACKID_BEFOREEMPSTARTDATE, Boolean.TRUE);
            pageCache.put(IS_CONTINUE_BIZNOTUSE, Boolean.TRUE);
            // 确认后重新提交保存
            this.getView().invokeOperation("saveafteraudit");
        }
    }

    /**
     * Shared by both effective-date callbacks. The callback id decides whether save or
     * saveafteraudit is re-invoked, and the flag makes validateBsedField pass once.
     */
    private void confirmAfterBeforeEmpStartDate(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(SalaryFileEdit.CALLBACKID_BEFOREEMPSTARTDATE, Boolean.TRUE);
            String callBackId = messageBoxClosedEvent.getCallBackId();
            // 确认后重新提交对应操作
            if (CALLBACKID_BEFOREEMPSTARTDATE.equals(callBackId)) {
                this.getView().invokeOperation("save");
            } else if (CALLBACKID_BEFOREEMPSTARTDATEAUDIT.equals(callBackId)) {
                this.getView().invokeOperation("saveafteraudit");
            }
        }
    }

    /**
     * Cancel writes the old id back quietly and redraws both fields. Any other answer clears
     * payroll group, salary calc style and paystatus on the entity without events and redraws
     * them, along with paysubject.
     */
    private void confirmAfterModify(MessageBoxClosedEvent event, boolean isOrg) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            IDataModel model = this.getModel();
            model.beginInit();
            // 取消时还原原值
            if (isOrg) {
                model.setValue("org", event.getCustomVaule());
            } else {
                model.setValue(KEY_PAYROLLREGION, event.getCustomVaule());
            }

            model.endInit();
            this.getView().updateView("org");
            this.getView().updateView(KEY_PAYROLLREGION);
        } else {
            this.getModel().getDataEntity().set(KEY_PAYROLLGROUP, null);
            this.getModel().getDataEntity().set(KEY_SALARYCALCSTYLE, null);
            this.getModel().getDataEntity().set("paystatus", null);
            this.getView().updateView(KEY_PAYROLLGROUP);
            this.getView().updateView("paysubject");
            this.getView().updateView(KEY_SALARYCALCSTYLE);
            this.getView().updateView("paystatus");
        }
    }

    /**
     * Does nothing for a cleared position. Otherwise the helper computes managingscope on the live
     * entity, and its id is written back through the model before both managing scope controls are
     * redrawn.
     */
    private void setManagingScope(Object newValue) {
        if (null == newValue) {
            return;
        }
        DynamicObject fileDy = this.getModel().getDataEntity();
        SalaryFileHelper.setManagingScope(new DynamicObject[]{fileDy});
        this.getModel().setValue("managingscope", fileDy.get("managingscope.id"));
        this.getView().updateView("managingscope");
        this.getView().updateView("managingscopehbss");
    }

    /**
     * 校验薪资档案表单“生效日期”字段入参。
     *
     * @return 返回 true表示校验通过，此时用户可以继续保存记录。 返回 false表示校验未通过，此时用户可以编辑修改信息。
     */
    private boolean validateBsedField() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 可以保存标志
        final Boolean isContinue = (Boolean) pageCache.get(CALLBACKID_BEFOREEMPSTARTDATE, Boolean.class);
        if (isContinue != null && isContinue) {
            // 已是继续提交状态：1，清除缓存标志，不影响下次提交；2，返回true，继续走保存逻辑
            this.getPageCache().remove(CALLBACKID_BEFOREEMPSTARTDATE);
            return true;
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Date bsedDate = dataEntity.getDate(KEY_BSED);
            if (bsedDate == null) {
                return true;
            }

            // 只比较日期部分
            bsedDate = SalaryFileEmpPosOrgRelHelper.getDateDay(bsedDate);
            Date empStartDate = dataEntity.getDate("depemp.startdate");
            if (empStartDate != null) {
                empStartDate = SalaryFileEmpPosOrgRelHelper.getDateDay(empStartDate);
            }

            Date empEndDate = dataEntity.getDate("depemp.enddate");
            empEndDate = empEndDate == null ? SalaryFileEmpPosOrgRelHelper.getMaxDate() : SalaryFileEmpPosOrgRelHelper.getDateDay(empEndDate);
            String status = this.getStatus();

            // 状态为A时校验生效日期是否超出岗位日期范围
            Boolean saveCondition = "A".equals(status) && (empStartDate != null && SWCDateTimeUtils.dayBefore(bsedDate, empStartDate) || empEndDate != null && SWCDateTimeUtils.dayAfter(bsedDate, empEndDate));

            if (saveCondition) {
                // The template is loaded without arguments, and MessageFormat then fills {0} to
                // {2} with the formatted dates.
                final String msg = ResManager.loadKDString("档案生效日期{0}超出所选中的岗位的日期范围{1} 至 {2}，请确认是否继续？", "SalaryFileEdit_3", "swc-hsas-formplugin",
                        new Object[0]);
                String bsedDateStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", KEY_BSED, bsedDate);
                String empStartDateStr = HRInteDateTimeUtil.formatDate("hsas_depemp", "startdate", empStartDate);
                String empEndDateStr = HRInteDateTimeUtil.formatDate("hsas_depemp", "enddate", empEndDate);
                this.getView().showConfirm(MessageFormat.format(msg, bsedDateStr, empStartDateStr, empEndDateStr), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACKID_BEFOREEMPSTARTDATE, this));
                return false;
            }

            Boolean auditCondition = empStartDate != null && "C".equals(status) && SWCDateTimeUtils.dayBefore(bsedDate, empStartDate);

            // 审核状态下校验
            if (auditCondition) {
                final String msg = ResManager.loadKDString("档案生效日期{0}早于所选的岗位的开始日期{1}，请确认是否继续？", "SalaryFileEdit_4", "swc-hsas-formplugin",
                        new Object[0]);
                String bsedDateStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", KEY_BSED, bsedDate);
                String empStartDateStr = HRInteDateTimeUtil.formatDate("hsas_depemp", "startdate", empStartDate);
                this.getView().showConfirm(MessageFormat.format(msg, bsedDateStr, empStartDateStr), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACKID_BEFOREEMPSTARTDATEAUDIT, this));
                return false;
            }
            return true;
        }
    }

    /**
     * The "status" custom parameter wins over the entity's own status, so the page opener can
     * decide which branch validateBsedField takes.
     */
    private String getStatus() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 优先取页面参数中的状态，否则取单据状态
        String status = (String) customParams.get("status");

        if (status == null) {
            status = this.getView().getModel().getDataEntity().getString("status");
        }

        return status;
    }

    /**
     * With isescrowstaff ticked, choosing the position's own org team as admin org unticks and
     * locks it. With it unticked, a change between two non-null admin orgs ticks and enables it.
     * Both writes are quiet, so clickIsEscrowStaff is not triggered.
     */
    private void changeAdminOrg(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // 管理组织变更时，同步切换“isescrowstaff”字段
        if (this.getModel().getDataEntity().getBoolean("isescrowstaff")) {
            DynamicObject emp = (DynamicObject) newValue;
            if (null != emp && emp.getLong("id") == this.getModel().getDataEntity().getLong("depemp.orgteam.id")) {
                this.setValueWithoutPropertyChanged("isescrowstaff", Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, "isescrowstaff");
            }
        } else {
            if (null != oldValue && null != newValue && oldValue != newValue) {
                this.getView().setEnable(Boolean.TRUE, "isescrowstaff");
                this.setValueWithoutPropertyChanged("isescrowstaff", Boolean.TRUE);
            }
        }
    }

    /**
     * Any change of isescrowstaff resets the admin org quietly to the position's org team and
     * locks the checkbox. Because the write is quiet, changeAdminOrg does not run.
     */
    private void clickIsEscrowStaff() {
        this.setValueWithoutPropertyChanged("adminorg", this.getModel().getDataEntity().getLong("depemp.orgteam.id"));
        this.getView().setEnable(Boolean.FALSE, "isescrowstaff");
    }

    /**
     * beginInit and endInit stop propertyChanged from firing. updateView is then needed because
     * the quiet write alone does not redraw the control.
     */
    private void setValueWithoutPropertyChanged(String fieldKey, Object value) {
        this.getModel().beginInit();
        this.getModel().setValue(fieldKey, value);
        this.getModel().endInit();
        this.getView().updateView(fieldKey);
    }

    /**
     * 算薪方式过滤
     *
     * @param arg BeforeF7SelectEvent
     */
    private void addSalaryStyleFilter(BeforeF7SelectEvent arg) {
        // 算薪方式按照以下逻辑进行过滤：
        // 1. 国家项目=所选中的"发薪管理属地"
        // 2. 所有国家
        final DynamicObject dataEntity = this.getModel().getDataEntity();

        DynamicObject regionDynamicObject = dataEntity.getDynamicObject("payrollregion");
        // Without a payroll region no filter is added and every style is offered. With one, the
        // country match is ORed with countrytype "1".
        if (regionDynamicObject != null) {
            QFilter countryQFilter = new QFilter("country", "=", regionDynamicObject.getPkValue());
            QFilter countryTypeQFilter = new QFilter("countrytype", "=", "1");
            arg.addCustomQFilter(countryQFilter.or(countryTypeQFilter));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        switch (fieldKey) {
            case KEY_PAYROLLGROUP:
                openPayrollGroup(arg);
                break;
            case KEY_EMPPOSINFO:
                validateBeforeSelectEmpposorgrel(arg);
                break;
            case KEY_PAYROLLREGION:
                addPayRollRegionFilter(arg);
                break;
            case KEY_SALARYCALCSTYLE:
                addSalaryStyleFilter(arg);
                break;
            case "depemp":
                arg.getCustomQFilters().add(this.getDepEmpFilter());
                break;
            case KEY_EMPLOYEE:
                // Only a value typed as a number keeps the default F7. Any other opening is
                // cancelled and replaced by the position list, whose selection sets the employee
                // in closedCallBack.
                if (!"setItemByNumber".equals(arg.getSourceMethod())) {
                    // 非按编码设值时取消默认F7，改为打开岗位选择列表
                    arg.setCancel(true);
                    this.showDepempF7QueryListF7();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens a single-select lookup list of positions in a 1200 by 680 modal. It is filtered by
     * getDepEmpFilter plus the data rules of the empposinfo and depemp properties.
     */
    private void showDepempF7QueryListF7() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("hsas_depempf7querylistf7");
        listShowParameter.setBillFormId("hsas_depempf7querylist");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("680");
        inlineStyleCss.setWidth("1200");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setLookUp(true);
        listShowParameter.setAppId("hsas");
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getListFilterParameter().setFilter(getDepEmpFilter());
        // 数据权限
        listShowParameter.getListFilterParameter().getQFilters().add(getDataRuleForBdProp("empposinfo", "hsas_empposorgrelhr"));
        listShowParameter.getListFilterParameter().getQFilters().add(getDataRuleForBdProp("depemp", null));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_DEPEMPF7QUERYLISTF7));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Superusers, and users with no rule, get null. Otherwise the rule's property, and that of
     * each nested filter, is prefixed with queryEntity when one is given; for example property "p"
     * with queryEntity "e" becomes "e.p". The returned filter is the same object whose properties
     * were rewritten.
     */
    private QFilter getDataRuleForBdProp(String propFullKey, String queryEntity) {
        boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        QFilter empposFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X", "hsas_salaryfile", propFullKey, "47150e89000000ac");
        if (!isSuperUser && empposFilter != null) {
            empposFilter.__setProperty((queryEntity == null) ? empposFilter.getProperty() : queryEntity + "." + empposFilter.getProperty());
            for (QFilter.QFilterNest tmpFilter : empposFilter.getNests(true)) {
                tmpFilter.getFilter().__setProperty((queryEntity == null) ? tmpFilter.getFilter().getProperty() : queryEntity + "." + tmpFilter.getFilter().getProperty());
            }
            return empposFilter;
        }
        return null;
    }

    /**
     * Starts from an always-true filter and ANDs three parts. The first is the admin org
     * permission, on adminorgvid or orgteam depending on the permission property key. The second
     * is the extra adminorgvid restriction. The third is either the positions already on this
     * saved file or positions with classification id 1010, narrowed to the same person for saved
     * files and to istimeremained not "0" when the helper's switch is on.
     */
    private QFilter getDepEmpFilter() {
        QFilter returnFilter = QFilter.of(" 1 = 1");
        // 1、过滤【关联组织岗位】，默认满足管理组织的数据权限。
        String permEntity = "hsas_salaryfile";
        String permItemId = "47150e89000000ac";
        Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAuthorizedAdminOrgsF7(RequestContext.get().getCurrUserId(),
                "/UHMBBGZQ65X", permEntity, permItemId, "depemp.orgteam");
        if (!(adminOrgIds == null || adminOrgIds.size() < 1)) {
            String propKey = SalaryFilePermissionHelper.getAdminorgPermPropKey();
            if ("adminorgvid".equals(propKey)) {
                returnFilter.and(new QFilter("hsas_empposorgrelhr.adminorgvid.id", "in", adminOrgIds));
            } else {
                returnFilter.and(new QFilter("orgteam.id", "in", adminOrgIds));
            }
        }

        this.dealPermWhenAdminorgVid(returnFilter);

        // 2、当前薪资档案已选的岗位
        long salaryFileId = (long)this.getModel().getDataEntity().getLong("id");
        Set<Long> workRoleIds = new HashSet<>(16);
        // A new file has id 0 and no linked positions, so only the classification branch applies.
        if (salaryFileId > 0L) {
            SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
            QFilter employeeIdFilter = new QFilter("salaryfile.id", "=", salaryFileId);
            DynamicObject dynamicObject = empPosOrgRelOrm.queryOne("id,workrole", new QFilter[]{employeeIdFilter});
            if (dynamicObject != null) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    workRoleIds = dynamicObjectCollection.stream().map(item -> item.getLong("workrole.id")).filter(item -> item >
                            0).collect(Collectors.toSet());

                }
            }
        }
        // 排除待离职和已离职
        QFilter isTimeRemainedFilter = new QFilter("istimeremained", "!=", "0");
        QFilter classifyNumberFilter = new QFilter("otclassify.id", "in", new Long[]{1010L});
        QFilter filter = classifyNumberFilter;
        DynamicObject fileDy = this.getModel().getDataEntity();
        DynamicObject employee = fileDy.getDynamicObject(KEY_EMPLOYEE);
        if (fileDy.getLong("id") != 0L && employee != null) {
            QFilter personIdQFilter = new QFilter("employee.person.id", "=", employee.get("person.id"));
            filter.and(personIdQFilter);
        }
        if (SalaryFileEmpPosOrgRelHelper.isValidateDepEmpDateForFronted()) {
            // 排除待离职和已离职
            filter.and(isTimeRemainedFilter);
        }
        // 3、【可选的岗位】=【满足权限的岗位】且（【已选岗位】或【满足上述条件的岗位】）
        if (!CollectionUtils.isEmpty(workRoleIds)) {
            QFilter idFilter = new QFilter("id", "in", workRoleIds);
            // Positions already on the file stay selectable even when they no longer meet the
            // classification, person or time rules.
            returnFilter.and(idFilter.or(filter));
        } else {
            returnFilter.and(filter);
        }
        return returnFilter;
    }

    /**
     * 处理当前查询数据的权限
     *
     * @param returnFilter 结果
     */
    private void dealPermWhenAdminorgVid(QFilter returnFilter) {
        String propKey = SalaryFilePermissionHelper.getAdminorgPermPropKey();
        if (!"adminorgvid".equals(propKey)) {
            return;
        }
        // 1.获取管理组织数据权限
        Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X",
                "hsas_salaryfile", "47150e89000000ac", "adminorgvid");
        if (adminOrgIds != null) {
            QFilter adminOrgPremFilter = new QFilter("adminorgvid", "in", adminOrgIds);
            adminOrgPremFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
            // 查询有权限的岗位
            SWCDataServiceHelper empPosOrgRelHrOrm = new SWCDataServiceHelper("hsas_empposorgrelhr");
            DynamicObject[] empArr = empPosOrgRelHrOrm.query("depemp.id", adminOrgPremFilter.toArray());
            Set<Long> depempIds = Arrays.stream(empArr).map(emp -> emp.getLong("depemp.id")).collect(Collectors.toSet());
            returnFilter.and(new QFilter("id", "in", depempIds));
        }

    }

    /**
     * 限制属地的管理范围
     *
     * @param arg BeforeF7SelectEvent
     */
    private void addPayRollRegionFilter(BeforeF7SelectEvent arg) {

        Set<Long> countrySetByPermItem = SWCPermissionServiceHelper.getCountrySetByPermItem("/UHMBBGZQ65X",
                "hsas_salaryfile", "47156aff000000ac");

        if (!SWCPermissionServiceHelper.isSuperUser() && (countrySetByPermItem != null)) {
            arg.addCustomQFilter(new QFilter("id", "in", countrySetByPermItem));
        }

    }

    /**
     * The payroll group F7 needs both an org and a payroll region; if either is missing it is
     * cancelled with an error. Groups are filtered by country and org, and by firstbsed on or
     * before bsed when bsed is set.
     */
    private void openPayrollGroup(BeforeF7SelectEvent arg) {
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (orgId == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择算发薪管理组织后，再选择“薪资核算组”。", "SalaryFileAddNewPlugin_7", "swc-hsas-formplugin", new Object[0]));
            arg.setCancel(true);
            return;
        }
        long countryId = this.getModel().getDataEntity().getLong("payrollregion.id");
        if (0 == countryId) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择发薪管理属地后再选择“薪资核算组”。", "SalaryFileAddNewPlugin_6", "swc-hsas-formplugin", new Object[0]));
            arg.setCancel(true);
            return;
        }
        QFilter countryFilter = new QFilter("country.id", "=", countryId);

        QFilter bizOrgFilter = new QFilter("org.id", "=", orgId);
        Date date = this.getModel().getDataEntity().getDate(SalaryFileEdit.KEY_BSED);
        if (date != null) {
            bizOrgFilter.and(new QFilter("firstbsed", "<=", date));
        }

        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        param.getListFilterParameter().getQFilters().add(countryFilter);
        param.getListFilterParameter().getQFilters().add(bizOrgFilter);
    }

    private void validateBeforeSelectEmpposorgrel(BeforeF7SelectEvent arg) {
        long employeeId = this.getModel().getDataEntity().getLong("employee.id");
        // The main position F7 is replaced by the helper's filters for the current employee id,
        // with 0 when no employee is chosen.
        List<QFilter> empList = SWCSalaryFileServiceHelper.getEmpList(employeeId, null);
        arg.setCustomQFilters(empList);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSE_CALL_BACK_UPDATE_PAY_END_DATE.equalsIgnoreCase(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Missing return data or a missing action counts as "cancel", which only removes the
            // pay-end-date flag and leaves the save cancelled.
            String action = MapUtils.getString(returnData, "action", "cancel");
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            IDataModel model = this.getModel();

            if ("ok".equalsIgnoreCase(action)) {
                // 确认后跳过已通过的校验，继续提交
                pageCache.put(SalaryFileEdit.CALLBACKID_BEFOREEMPSTARTDATE, Boolean.TRUE);
                pageCache.put(IS_CONTINUE_BIZNOTUSE, Boolean.TRUE);
                pageCache.put(IS_CONTINUE_VALIDATE_PAYENDDATE, Boolean.TRUE);
                pageCache.put(IS_CONTINUE_VALIDATEDEPEMP, Boolean.TRUE);
                Boolean isUpdatePayEndDate = MapUtils.getBoolean(returnData, "isUpdatePayEndDate", Boolean.FALSE);
                model.setValue("isupdatepayenddate", isUpdatePayEndDate);
                // 重新提交保存
                this.getView().invokeOperation("saveafteraudit");
            } else {
                this.getPageCache().remove(IS_CONTINUE_VALIDATE_PAYENDDATE);
            }
        }
        if (CALLBACK_DEPEMPF7QUERYLISTF7.equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (null != returnData) {
                // Only the first selected key is used. The marker stops the employee write from
                // cascading, and setting depemp afterwards runs onDepEmpPropertyChanged to fill
                // the derived fields.
                Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                if (Objects.nonNull(primaryKeyValues)) {
                    SWCDataServiceHelper depHelper = new SWCDataServiceHelper("hsas_depemp");
                    DynamicObject newDepEmpValue = depHelper.queryOne("employee, employee.person.id, person, person.personindexid", primaryKeyValues[0]);
                    if (Objects.nonNull(newDepEmpValue)) {
                        // 标记员工值由岗位带出，跳过员工字段的变更处理
                        getPageCache().put(IS_SET_OLD_VALUE, "true");
                        this.getModel().setValue("employee", newDepEmpValue.get("employee"));
                        this.getModel().setValue("person", newDepEmpValue.get("person"));
                        this.getModel().setValue("depemp", newDepEmpValue.get("id"));
                    }

                }
            }
        }
    }

    /**
     * 关闭前检查薪资档案及个税档案是否有未保存的修改，有则弹窗确认。
     *
     * @param e beforeClosed
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing passes at once when afterconfirm is set, and the flag is removed. Otherwise
        // salary file changes are counted only when no salaryFileId is in the parameters or the
        // page cache, and tax-file changes are counted when the checkbox is ticked and the tax
        // page is found. The change descriptions are relabelled per file. The close is cancelled
        // with a prompt only when the event asks for a data check and some change exists.
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        Boolean isContinueClose = (Boolean) pageCache.get("afterconfirm", Boolean.class);
        //是否继续关闭标志
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove("afterconfirm");
        } else {
            // 单据是否改变
            IDataModel dataModel = this.getModel();
            boolean dataChanged = false;
            StringBuilder query = new StringBuilder();
            String titleHeader = ResManager.loadKDString("单据头", "SalaryFileTaxAddNewPlugin_22", "swc-hsas-formplugin",
                    new Object[0]);
            if (view.getFormShowParameter().getCustomParam("salaryFileId") == null && view.getPageCache().get("salaryFileId") == null) {
                // 档案变更
                dataChanged = view.getModel().getDataChanged();
                if (dataChanged) {
                    // 以下字段不计入变更
                    DynamicObject dataEntity = this.getModel().getDataEntity(false);
                    DataEntityState dataEntityState = dataEntity.getDataEntityState();
                    DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
                    // number, managingscope, empposinfo and adminorgvid are filled automatically,
                    // so their business-changed bits are cleared before the change description is
                    // built.
                    IDataEntityProperty id = properties.get("number");
                    dataEntityState.setBizChanged(id.getOrdinal(), false);
                    // 托管范围
                    id = properties.get("managingscope_id");
                    dataEntityState.setBizChanged(id.getOrdinal(), false);
                    // 主要岗位
                    id = properties.get("empposinfo_id");
                    dataEntityState.setBizChanged(id.getOrdinal(), false);
                    // 管理组织
                    id = properties.get("adminorgvid_id");
                    dataEntityState.setBizChanged(id.getOrdinal(), false);

                    dataModel.getDataChanged();
                    String salaryTitleHeader = ResManager.loadKDString("人员薪资档案", "SalaryFileTaxAddNewPlugin_23",
                            "swc-hsas-formplugin",
                            new Object[0]);
                    String changeDesc = dataModel.getChangeDesc().replace(titleHeader, salaryTitleHeader);
                    query.append(changeDesc);
                }

            }
            // 个税档案变更
            if (dataModel.getDataEntity().getBoolean("addtaxfilecheckbox")) {
                IFormView taxFileView = view.getView(view.getPageCache().get("taxFilePageId"));
                if (taxFileView != null) {
                    boolean taxChanged = taxFileView.getModel().getDataChanged();
                    dataChanged = dataChanged || taxChanged;
                    if (taxChanged) {
                        if (query.length() > 0) {
                            query.append("\r\n");
                        }
                        // 处理多语言
                        String taxTitleHeader = ResManager.loadKDString("人员个税档案", "SalaryFileTaxAddNewPlugin_24", "swc-hsas-formplugin",
                                new Object[0]);
                        query.append(taxFileView.getModel().getChangeDesc().replace(titleHeader, taxTitleHeader));
                    }
                }
            }
            // 需要检查数据变更且存在变更时才提示
            if (!e.isCheckDataChange() || !dataChanged) {
                return;
            }
            // 提示存在未保存的修改
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(4);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SalaryFileAddNewPlugin_1", "swc-hsas-formplugin",
                    new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SalaryFileAddNewPlugin_2", "swc-hsas-formplugin",
                    new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SalaryFileAddNewPlugin_3", "swc-hsas-formplugin",
                    new Object[0]);

            // The resource text holds a literal backslash-r backslash-n, and this turns it into a
            // real line break.
            msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
            view.showConfirm(msg, query.toString(), options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
            // The close stops here. If the user picks "exit directly", the continue_close callback
            // sets afterconfirm and closes again.
            e.setCancel(true);
        }
    }


}
