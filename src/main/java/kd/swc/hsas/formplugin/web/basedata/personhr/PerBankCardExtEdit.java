/*
 * Edits an employee bank card record and, when opened for a change (custom parameter isChange
 * true), takes a "modify" data mutex on the record's boid during binding, or disables the edit
 * fields and reports who holds the lock; the boid kept in the page cache lets pageRelease free the
 * lock later. Before save or confirmchange it checks the change permission and cancels on a
 * duplicate card number or a deleted record. The "update pay setting" operations set an option
 * variable and re-invoke save or confirmchange, and afterDoOperation then returns the person id to
 * the parent form. In change mode the toolbar gets cancel and confirm-change buttons built at
 * runtime, plus a third button when isUpdate is set.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 员工银行卡
 */
public class PerBankCardExtEdit extends AbstractFormPlugin {


    public static final Log logger = LogFactory.getLog(PerBankCardExtEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks from these two controls reach itemClick, where bar_save triggers
        // validateForbidden.
        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("bar_save");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before binding, so changedescription is already hidden when the form is first
        // shown.
        setHisField();
        String boId = this.getModel().getDataEntity().getString("boid");
        String entityId = this.getView().getEntityId();

        // 唯一版本不加悲观锁
        Boolean isChange = (Boolean) this.getView().getFormShowParameter().getCustomParam("isChange");
        if (isChange != null && isChange) {
            this.addDataMutexLock(entityId, boId);
        }
    }

    private void addDataMutexLock(String entityId, String boId) {
        // The group id comes from the entity and the "modify" operation, and addMutexLock later
        // uses the same group id for the same record.
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");

        // The mutex handle is closed when the block ends; any exception from the lookup, the
        // acquisition or the close is only logged, so the form still loads.
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, String> lockInfo = this.getMutexLockInfo(entityId, boId, groupId, dataMutex);
            // Non-empty lock info means another holder exists, so the edit fields and change
            // buttons are disabled. Otherwise boid is cached before the lock is taken, so that
            // pageRelease can free it later.
            if (null != lockInfo && !lockInfo.isEmpty()) {
                this.getView().setEnable(Boolean.FALSE, "bar_confirmchange1", "bankcardnum", "bankdeposit", "username", "accountrelation", "cardpurpose", "description","changedescription","bar_changeupdate");
                this.showMutexNotification(lockInfo);
            } else {
                this.getPageCache().put("boid", boId);
                this.addMutexLock(entityId, boId, groupId, dataMutex);
            }
        } catch (Exception exception) {
            logger.error(exception);
        }

    }

    /**
     * 释放锁，不用判断新增单据
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        // boid is cached only after this page tried to take the lock in addDataMutexLock, so pages
        // that never locked skip the release.
        String boId = this.getPageCache().get("boid");
        if (!SWCStringUtils.isEmpty(boId)) {
            DataMutex dataMutex = DataMutex.create();
            try {
                // Releases with the same record, entity and "modify" key used by require; close
                // runs in finally even if release throws, and a failing close is only logged.
                dataMutex.release(boId, this.getView().getEntityId(), "modify");
            } finally {
                try {
                    dataMutex.close();
                } catch (IOException ioException) {
                    logger.error(ioException);
                }
            }

        }
    }

    private Map<String, String> getMutexLockInfo(String entityId, String pkId, String groupId, DataMutex dataMutex) {
        // The caller treats null or an empty map as "not locked"; otherwise the map carries the
        // holder's userid and opkey.
        return dataMutex.getLockInfo(pkId, groupId, entityId);
    }

    private void addMutexLock(String entityId, String pkId, String groupId, DataMutex dataMutex) {
        dataMutex.require(pkId, groupId, entityId, "modify");
    }

    private void showMutexNotification(Map<String, String> lockInfo) {
        String userId = lockInfo.get("userid");
        String operateKey = lockInfo.get("opkey");
        String userName;
        // A message appears only when the holder's userid is present and its operation is
        // "modify"; in other cases the fields stay disabled with no message.
        if (!SWCStringUtils.isEmpty(userId) && SWCStringUtils.equals(operateKey, "modify")) {
            // A non-numeric userid makes parseLong throw, and addDataMutexLock's catch only logs
            // it after the fields have already been disabled.
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
            // If the user service returns no info, no notification is shown; a found user with an
            // empty name gets the generic message instead of a named one.
            if (null != userInfo) {
                userName = (String) userInfo.get("name");
                if (!SWCStringUtils.isEmpty(userName)) {
                    this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("{0}：正在编辑该记录，当前无法进行修改。", "AbstractSalaryFileSubTableHisEdit_0", "swc-hsas-formplugin", new Object[0]), userName));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("该记录正在被其他用户编辑，无法进行修改，请稍后再试。", "AbstractSalaryFileSubTableHisEdit_1", "swc-hsas-formplugin", new Object[0]));
                }
            }

        }
    }

    /**
     * 隐藏无需输入的字段
     */
    private void setHisField() {
        String username = this.getModel().getDataEntity().getString("username");
        // Only an exactly empty username hides the change description field.
        if ("".equals(username)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"changedescription"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        switch (key) {
            // The permission check is skipped when the opener passed isHasRight true; otherwise it
            // checks the given app, entity and permission item ids, and on failure shows a tip,
            // cancels and returns before the save checks.
            case "confirmchange":
                //从变更进入编辑页面时已有变更权限，不需要再检查
                Boolean isHasRight = (Boolean) this.getView().getFormShowParameter().getCustomParam("isHasRight");
                if (isHasRight == null || !isHasRight) {
                    // 校验变更权限
                    boolean permFlag = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X","hrpi_perbankcard","4715a0df000000ac");
                    if (!permFlag){
                        String tips = SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("银行卡", "PerBankCardExtListPlugin_2", "swc-hsas-formplugin", new Object[0]),
                                ResManager.loadKDString("修改", "PerBankCardExtEdit_5", "swc-hsas-formplugin", new Object[0]));
                        getView().showErrorNotification(tips);
                        args.setCancel(true);
                        return;
                    }
                }
                // 继续执行与保存相同的校验
            case "save":
                // Because || short-circuits, the deleted-record check is skipped once a duplicate
                // is found, so at most one error notification is shown.
                args.setCancel(this.validateBankCardNumRepeat() || this.validateIsDelete());
                break;
            case "saveupdatepaysetting":
                //保存并更新付款设置
                option.setVariableValue("updatepaysetting", "true");
                this.getView().invokeOperation("save", option);
                break;
            case "changeupdatepaysetting":
                //变更并更新付款设置
                option.setVariableValue("updatepaysetting", "true");
                this.getView().invokeOperation("confirmchange", option);
                break;
            default:

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clkKey = evt.getItemKey();
        switch (clkKey) {
            case "bar_save":
                this.validateForbidden();
                break;
            default:

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 确认变更和保存后刷新付款设置
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Example: a plain save leaves updatepaysetting unset, it defaults to "false", and nothing
        // is returned. After saveupdatepaysetting succeeds, the parent gets isUpdate true and the
        // person id.
        if ("save".equals(key) || "confirmchange".equals(key)) {
            OperateOption option = formOperate.getOption();
            String isUpdate = option.getVariableValue("updatepaysetting", "false");
            if (args.getOperationResult().isSuccess() && Boolean.parseBoolean(isUpdate)) {
                DynamicObject dataEntity = getModel().getDataEntity(true);
                Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
                returnData.put("isUpdate", Boolean.TRUE);
                returnData.put("person", dataEntity.getLong("person.id"));
                this.getView().returnDataToParent(returnData);
            }
        }
    }

    private void validateForbidden() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //用于判断是否应该走add new操作权限
        Object parententitynumber = formShowParameter.getCustomParam("parententitynumber");
        if (parententitynumber != null && parententitynumber.equals("hsas_perbankcardadd")) {
            //是否是自己看到本表单 = 有无add new操作权限
            boolean hasRight = formShowParameter.isHasRight();
            if (hasRight) {
                //说明此时validate正常，剩下操作交由Operate
                IPageCache pageCache = this.getView().getPageCache();
                pageCache.put("hasRight", "true");
                logger.info("get addnew right for hsas_perbankcardadd by themselves when saving");
            } else {
                logger.info("can not get addnew right for hsas_perbankcardadd by others when saving");
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(hasRight));
            this.getView().invokeOperation("save", option);
        } else {
            logger.info("not addnew from hsas_perbankcardadd");
        }
    }

    private boolean validateIsDelete() {
        SWCDataServiceHelper perBankCardServiceHelper = new SWCDataServiceHelper("hrpi_perbankcard");
        // The record is treated as deleted when a hrpi_perbankcard row has this boid as its id and
        // isdelete "1"; returning true cancels the operation.
        Long boId = this.getModel().getDataEntity().getLong("boid");
        // 先判断当前数据是否已经被删除
        QFilter idFilter = new QFilter("id", "=", boId);
        QFilter deleteFilter = new QFilter("isdelete", "=", "1");
        Boolean exists = perBankCardServiceHelper.isExists(new QFilter[]{idFilter, deleteFilter});
        if (exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("银行卡已被删除，无法变更。", "PerBankCardExtEdit_4", "swc-hsas-formplugin", new Object[0]));
            return true;
        } else {
            return false;
        }
    }

    private boolean validateBankCardNumRepeat() {
        String bankCardNum = this.getModel().getDataEntity().getString("bankcardnum");
        // An empty card number skips the check, so the save is never cancelled for a duplicate.
        if (SWCStringUtils.isEmpty(bankCardNum)) {
            return false;
        } else {
            SWCDataServiceHelper perBankCardServiceHelper = new SWCDataServiceHelper("hrpi_perbankcard");
            QFilter bankCardNumFilter = new QFilter("bankcardnum", "=", bankCardNum);
            QFilter isDeleteFilter = new QFilter("isdelete", "=", "0");
            QFilter personFilter = new QFilter("person", "=", getModel().getDataEntity().getLong("person.id"));
            // A duplicate is a current-version, non-deleted card with the same number that belongs
            // to the same person.
            QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");

            //校验添加的银行账号是否重复时，过滤掉本身
            Boolean isChange = (Boolean) this.getView().getFormShowParameter().getCustomParam("isChange");
            if (null != isChange) {
                personFilter.and(new QFilter("id", "!=", getModel().getValue("boid")));
            }
            boolean existSameCard = perBankCardServiceHelper.isExists(new QFilter[]{isCurrentVersionFilter, bankCardNumFilter, isDeleteFilter, personFilter});
            if (!existSameCard) {
                return false;
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("银行账号已存在。", "PerBankCardExtEdit_0", "swc-hsas-formplugin", new Object[0]));
                return true;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object employeeIdObj = this.getView().getFormShowParameter().getCustomParam("employee");
        Object personIdObj = this.getView().getFormShowParameter().getCustomParam("personid");
        // Both parameters must be present; each is turned into text and parsed, so numbers and
        // numeric strings both work, while other text throws NumberFormatException.
        if(null != employeeIdObj && null != personIdObj){
            this.getView().getModel().setValue("employee",Long.parseLong(String.valueOf(employeeIdObj)));
            this.getView().getModel().setValue("person",Long.parseLong(String.valueOf(personIdObj)));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Boolean isChange = (Boolean) this.getView().getFormShowParameter().getCustomParam("isChange");
        // Outside change mode the metadata toolbar is kept unchanged.
        if (null == isChange) {
            return;
        }
        // The metadata confirm-change button is hidden because setButton adds its runtime
        // replacement, bar_confirmchange1, which is the key addDataMutexLock disables.
        this.getView().setVisible(Boolean.FALSE, new String[]{"tblclosehis"});
        this.getView().setVisible(Boolean.FALSE, "bar_confirmchange");
        setButton();
    }

    /**
     * Buttons are added in the order cancel, confirm change and, only when isUpdate is true,
     * "change and update pay setting"; the last two have commit validation on, and their operation
     * keys lead into beforeDoOperation.
     */
    private void setButton() {
        Container toolBar = (Container) this.getView().getControl("tbmain");
        //取消
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("btn_close");

        Border border = new Border();
        // Gives the cancel button a light grey border on all four sides, to go with its grey text
        // and white background.
        border.setTop("1px_solid_#d9d9d9");
        border.setBottom("1px_solid_#d9d9d9");
        border.setLeft("1px_solid_#d9d9d9");
        border.setRight("1px_solid_#d9d9d9");

        Style style = new Style();
        style.setBorder(border);

        closeBtn.setStyle(style);
        closeBtn.setButtonStyle(1);
        closeBtn.setForeColor("#999999");
        closeBtn.setBackColor("#FFFFFF");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("取消", "PerBankCardExtEdit_1", "swc-hsas-formplugin", new Object[0])));
        closeBtn.setOperationKey("close");

        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("bar_confirmchange1");
        confirmChangeBtn.setName(new LocaleString(ResManager.loadKDString("确认变更", "PerBankCardExtEdit_2", "swc-hsas-formplugin", new Object[0])));
        confirmChangeBtn.setOperationKey("confirmchange");
        confirmChangeBtn.setCommitValidate(true);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean isUpdate = (Boolean) formShowParameter.getCustomParam("isUpdate");
        // bar_changeupdate is the other runtime key disabled when the record is locked; it runs
        // changeupdatepaysetting, which leads to confirmchange with the pay-setting mark set.
        if (isUpdate != null && isUpdate) {
            //变更且需要变更付款设置/修改付款设置时，才需要变更并更新发放设置的按钮
            BarItemAp confirmChangeUpdatePaySettingBtn = new BarItemAp();
            confirmChangeUpdatePaySettingBtn.setKey("bar_changeupdate");
            confirmChangeUpdatePaySettingBtn.setName(new LocaleString(ResManager.loadKDString("变更并更新发放设置", "PerBankCardExtEdit_3", "swc-hsas-formplugin", new Object[0])));
            confirmChangeUpdatePaySettingBtn.setOperationKey("changeupdatepaysetting");
            confirmChangeUpdatePaySettingBtn.setCommitValidate(true);

            toolBar.addControls(Arrays.asList(
                    closeBtn.createControl(),
                    confirmChangeBtn.createControl(),
                    confirmChangeUpdatePaySettingBtn.createControl()
                    )
            );
            return;
        }
        toolBar.addControls(Arrays.asList(
                closeBtn.createControl(),
                confirmChangeBtn.createControl()
                )
        );
    }


}
