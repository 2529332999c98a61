/*
 * Updates the pay settings of salary files from the pay rule configured for each file's
 * organization, in two ways. synUpdatePaySetting works directly and returns an
 * UpdatePaySettingResult. updatePaySetting runs as a thread pool task, calls updateByRule per file
 * and reports through a PaySettingUpdateProgressInfo kept in the "hsas" app cache under
 * paySettingUpdateProgress_{pageId}. That entry must be in the cache, and the
 * isCancelUpdatePaySetting flag reset, before the task runs. updateByRule gathers the rule, person
 * range, bank cards, currency and allowed items through PaySalarySettingHelper and lets
 * UpdateCoverStrategy rebuild the entries.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateCoverStrategy;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class UpdatePaySettingService {

    /**
     * 打开“更新发放设置”进度界面并在后台更新这些人员薪资档案的发放设置（是否手工修改标识同 updatePaySetting）；关闭时回调 closeCallBack。
     */
    public void openProgressAndUpdatePaySetting(IFormView view, CloseCallBack closeCallBack, List<Long> personIds,
            Boolean isManuallyModify) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_paysettingupdateprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("personIds", personIds);
        showParameter.setCustomParam("ismanuallymodify", isManuallyModify);
        // 进度界面按记录id从应用缓存读更新进度（paySettingUpdateProgress_{recordId}），更新开始前为未开始（status 0）
        String recordId = view.getPageId();
        // 这些人员的薪资档案，后台逐份更新发放设置
        List<Long> salaryFileIds = new ArrayList<>(personIds.size());
        // Persons are resolved to salary files through employee.person.id. A person with several
        // files adds each of them and a person with none adds nothing, so totalnum can differ from
        // the number of persons.
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").query("id", new QFilter[] {new QFilter("employee.person.id", "in", personIds)})) {
            salaryFileIds.add(file.getLong("id"));
        }
        Map<String, Object> customMap = new HashMap<>(4);
        customMap.put("recordId", recordId);
        customMap.put("totalnum", salaryFileIds.size());
        showParameter.setCustomParam("customMap", customMap);
        PaySettingUpdateProgressInfo progress = new PaySettingUpdateProgressInfo();
        progress.setTotal(salaryFileIds.size());
        // The progress entry is stored before the form opens and before the background task
        // starts, because the task reads it under this key and sets its status.
        SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "paySettingUpdateProgress_%s", recordId), progress);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
        // Resetting the cancel flag before the run matters: a true value left over from an earlier
        // cancel would stop the loop before the first file.
        SWCAppCache.get("hsas").put("isCancelUpdatePaySetting", Boolean.FALSE);
        updatePaySetting(salaryFileIds, recordId, isManuallyModify);
    }

    /**
     * 进度界面返回 successIds 或 successIdList（更新成功的发放设置）时，打开这些发放设置的列表；未返回则不打开。
     */
    public void openPaySettingList(IFormView view, Map<String, Object> errorData) {
        // Map.getOrDefault returns the "successIds" value whenever that key is present, even a
        // null value, and only otherwise falls back to "successIdList". A null map or no ids opens
        // nothing.
        Object successIds = errorData == null ? null : errorData.getOrDefault("successIds", errorData.get("successIdList"));
        if (successIds == null) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_paysetting");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("发放设置", "UpdatePaySettingService_0", "swc-hsas-business", new Object[0]));
        // The ids value must be a List; the list page is filtered to exactly those pay setting
        // ids.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", (List<?>) successIds));
        showParameter.setCustomParam("errorData", errorData);
        view.showForm(showParameter);
    }

    /**
     * 按档案所属组织已审核、已启用的发放规则（及员工的银行卡）更新档案的发放设置（hsas_paysetting）。
     *
     * @param salaryFileIds 薪资档案id
     * @param isUpdateBankCard 是否同时更新银行卡
     */
    public UpdatePaySettingResult synUpdatePaySetting(List<Long> salaryFileIds, Boolean isUpdateBankCard) {
        UpdatePaySettingResult result = new UpdatePaySettingResult();
        SWCDataServiceHelper settingHelper = new SWCDataServiceHelper("hsas_paysetting");
        for (Long fileId : salaryFileIds) {
            // A missing salary file counts as a fatal failure and is skipped without touching any
            // pay setting.
            DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").queryOne(fileId);
            if (file == null) {
                result.addFail(new UpdateErrorResult(UpdatePaySettingErrorEnum.NOT_EXIST_SALARY_FILE, ErrorLevel.FatalError,
                        ResManager.loadKDString("薪资档案不存在。", "UpdatePaySettingService_0", "swc-hsas-business")));
                continue;
            }
            // The rule is looked up by the file's org.id with status "C" and enable "1". When
            // there is none, the file counts as failed and nothing is saved for it.
            DynamicObject rule = new SWCDataServiceHelper("hsas_payaccountcfg").queryOne(new QFilter[] {
                new QFilter("org.id", "=", file.getLong("org.id")), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")});
            if (rule == null) {
                result.addFail(new UpdateErrorResult(UpdatePaySettingErrorEnum.NOT_UPDATE_RULE, ErrorLevel.Error,
                        ResManager.loadKDString("薪资档案“{0}”所属组织没有可用的发放规则，未更新发放设置。",
                                "UpdatePaySettingService_1", "swc-hsas-business", file.getString("number"))));
                continue;
            }
            DynamicObject card = null;
            // Boolean.TRUE.equals treats a null flag as false, in which case no card is looked up.
            if (Boolean.TRUE.equals(isUpdateBankCard)) {
                card = new SWCDataServiceHelper("hsas_perbankcardinsf").queryOne(new QFilter[] {
                    new QFilter("employee.id", "=", file.getLong("employee.id")), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
                // A missing card is recorded as a failure but does not skip the file: the setting
                // is still saved with the new rule, and any bank card it already had is left as it
                // was.
                if (card == null) {
                    result.addFail(new UpdateErrorResult(UpdatePaySettingErrorEnum.NOT_UPDATE_BANK_CARD, ErrorLevel.Error,
                            ResManager.loadKDString("薪资档案“{0}”的员工没有银行卡，未更新银行卡。",
                                    "UpdatePaySettingService_2", "swc-hsas-business", file.getString("number"))));
                }
            }
            // An existing pay setting for the file is reused; otherwise a new empty one is created
            // and linked to the file.
            DynamicObject setting = settingHelper.queryOne(new QFilter[] {new QFilter("salaryfile.id", "=", fileId)});
            if (setting == null) {
                setting = settingHelper.generateEmptyDynamicObject();
                setting.set("salaryfile", file);
            }
            setting.set("payaccountcfg", rule);
            if (card != null) {
                setting.set("bankcard", card);
            }
            settingHelper.saveOne(setting);
        }
        return result;
    }

    /**
     * 打开“更新发放设置”进度界面（按当前页面id记录进度），并标记批量更新进行中
     */
    public void openUpdatePaySettingProgress(int total, IFormView view, CloseCallBack closeCallBack) {
        String recordId = view.getPageId();
        PaySettingUpdateProgressInfo progress = new PaySettingUpdateProgressInfo();
        progress.setTotal(total);
        SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "paySettingUpdateProgress_%s", recordId), progress);
        // The lock value "1" marks a batch in progress; the finally block in updatePaySetting sets
        // it back to "0".
        SWCAppCache.get("hsas").put("updatepaysettinglock", "1");
        SWCAppCache.get("hsas").put("isCancelUpdatePaySetting", Boolean.FALSE);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_paysettingupdateprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(4);
        customMap.put("recordId", recordId);
        customMap.put("totalnum", total);
        showParameter.setCustomParam("customMap", customMap);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * 后台按规则覆盖更新薪资档案的发放设置，进度写入应用缓存 paySettingUpdateProgress_{pageId}；
     * 手工修改过的发放设置仅在 isManuallyModify 为 true 时更新；放弃（isCancelUpdatePaySetting）后不再处理后续档案
     */
    public void updatePaySetting(List<Long> salaryFileIds, String pageId, Boolean isManuallyModify) {
        // The work runs as a task on the "updatepaysetting" pool, and callers see progress only
        // through the cache entry.
        ThreadPools.executeOnce("updatepaysetting", () -> {
            String progressKey = String.format(Locale.ROOT, "paySettingUpdateProgress_%s", pageId);
            // The progress entry must already be in the cache, put there by one of the open
            // methods; the task counts into it.
            PaySettingUpdateProgressInfo progress = SWCAppCache.get("hsas").get(progressKey, PaySettingUpdateProgressInfo.class);
            progress.setStatus(1);
            try {
                for (Long fileId : salaryFileIds) {
                    // The cancel flag is checked before each file, so a file already being
                    // processed still finishes and later files are left undone, which keeps finish
                    // below total.
                    if (Boolean.TRUE.equals(SWCAppCache.get("hsas").get("isCancelUpdatePaySetting", Boolean.class))) {
                        break;
                    }
                    ErrorResultObserver observer = new ErrorResultObserver();
                    DynamicObject paySetting = updateByRule(fileId, Boolean.TRUE.equals(isManuallyModify), observer);
                    if (paySetting != null) {
                        progress.setSuccess(progress.getSuccess() + 1);
                        progress.getSuccessIdList().add(paySetting.getLong("id"));
                    } else {
                        progress.setFail(progress.getFail() + 1);
                    }
                    // Errors are copied from each file's observer even when the file succeeded, so
                    // the list can hold warnings for files counted as success.
                    progress.getErrorResultList().addAll(observer.getErrorList());
                    progress.setFinish(progress.getFinish() + 1);
                    // The entry is put back after every file so readers of the cache see the
                    // counts move; at each put, finish equals success plus fail.
                    SWCAppCache.get("hsas").put(progressKey, progress);
                }
            } finally {
                // The finally block marks completion and releases the lock even when updateByRule
                // throws, which also stops the loop at that file.
                progress.setStatus(2);
                SWCAppCache.get("hsas").put(progressKey, progress);
                SWCAppCache.get("hsas").put("updatepaysettinglock", "0");
            }
        });
    }

    /**
     * 按规则覆盖一份薪资档案的发放设置并保存；未更新时为null，原因记入observer
     */
    private DynamicObject updateByRule(Long salaryFileId, boolean isManuallyModify, ErrorResultObserver observer) {
        DynamicObject salaryFile = PaySalarySettingHelper.querySalaryFileInfoById(salaryFileId);
        if (salaryFile == null) {
            observer.addError(new UpdateErrorResult(UpdatePaySettingErrorEnum.NOT_EXIST_SALARY_FILE, ErrorLevel.FatalError,
                    ResManager.loadKDString("薪资档案不存在。", "UpdatePaySettingService_0", "swc-hsas-business")));
            return null;
        }
        SWCDataServiceHelper settingHelper = new SWCDataServiceHelper("hsas_paysetting");
        DynamicObject paySetting = settingHelper.queryOne(new QFilter[] {new QFilter("salaryfile.id", "=", salaryFileId)});
        if (paySetting == null) {
            paySetting = settingHelper.generateEmptyDynamicObject();
            paySetting.set("salaryfile", salaryFile);
        } else if (paySetting.getBoolean("ismanuallymodify") && !isManuallyModify) {
            // The skip reuses NOT_UPDATE_RULE at warning level and fills all three identification
            // fields of the error.
            UpdateErrorResult error = new UpdateErrorResult(UpdatePaySettingErrorEnum.NOT_UPDATE_RULE, ErrorLevel.Warning,
                    ResManager.loadKDString("发放设置已手工修改，未更新。", "UpdatePaySettingService_3", "swc-hsas-business"));
            error.setSalaryFileNumber(salaryFile.getString("number"));
            error.setPersonName(salaryFile.getString("person.name"));
            error.setPersonNumber(salaryFile.getString("employee.empnumber"));
            observer.addError(error);
            return null;
        }
        long groupId = salaryFile.getLong("payrollgroup.id");
        // The rule is matched by org and by payroll region as the country. A null rule is passed
        // on, and UpdateCoverStrategy rejects it with an error.
        DynamicObject rule = PaySalarySettingHelper.getAuditAndEnableData(salaryFile.getLong("org.id"), salaryFile.getLong("payrollregion.id"));
        Map<Long, PersonRangeDTO> ranges = new HashMap<>(2);
        // With a single file the map gets exactly one entry, which is read back right after the
        // DTO is built.
        PaySalarySettingHelper.getSalaryFilePersonRangeRule(rule, Collections.singletonList(salaryFileId), ranges);
        UpdatePaySettingDTO dto = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySetting, UpdatePaySettingEnum.UPDATE_COVER, rule,
                PaySalarySettingHelper.queryBankCardAllInfoByPersonId(salaryFile.getLong("person.id")),
                PaySalarySettingHelper.getSalaryFileCalCurrency(groupId));
        dto.setPersonRange(ranges.get(salaryFileId));
        // Null when the payroll group has no item rows, which lifts the salary item filter in
        // UpdateCoverStrategy.
        dto.setSalaryItem(PaySalarySettingHelper.getPayRollGroupAndItemMap(Collections.singleton(groupId)).get(groupId));
        // When the strategy returns false nothing is saved, and the reason is already in the
        // observer.
        if (!new UpdateCoverStrategy(observer).strategyMethod(dto)) {
            return null;
        }
        // Clearing the manual flag on save means later runs without isManuallyModify will cover
        // this setting again.
        paySetting.set("ismanuallymodify", Boolean.FALSE);
        settingHelper.saveOne(paySetting);
        return paySetting;
    }
}
