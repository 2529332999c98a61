/*
 * Supports editing of salary-file sub-table history rows from a list. Before an edit it checks the
 * selection and the modify permission and rejects expired rows. It also finds who holds the modify
 * lock and builds the parameters that open the edit form. The lock lookup first maps a history
 * entity to its current entity through getCurrEntity. Each verify method shows its own tip and
 * cancels the operation, so callers only need the boolean it returns.
 */
package kd.swc.hsas.business.salaryfile;

import java.io.IOException;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.DataMutex;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪资档案子表服务帮助类
 */
public class SalaryFileSubTableServiceHelper {

    private static final String HIS_SUFFIX = "his";

    /** 修改权限项 */
    private static final String MODIFY_PERM_ITEM = "4715a0df000000ac";

    /**
     * 子表历史实体对应的加锁实体：历史实体（xxxhis）对应其当前实体（xxx），其余为自身
     */
    public static String getCurrEntity(String entityId) {
        // Removes one trailing his, so abchis gives abc; null and other ids come back unchanged,
        // and the id his alone gives an empty string.
        if (entityId != null && entityId.endsWith(HIS_SUFFIX)) {
            return entityId.substring(0, entityId.length() - HIS_SUFFIX.length());
        }
        return entityId;
    }

    /**
     * 修改前校验：只能选一条数据，且有该子表的修改权限
     */
    public static boolean verifyPermAndIsSelected(BeforeDoOperationEventArgs args, IFormView view,
            ListSelectedRowCollection selectedRows, String entityId) {
        String tip = null;
        // Checks run in order and only the first failure is reported: empty selection, then more
        // than one row, then permission.
        if (selectedRows == null || selectedRows.isEmpty()) {
            tip = ResManager.loadKDString("请选择要执行的数据。", "SalaryFileSubTableServiceHelper_0", "swc-hsas-business");
        } else if (selectedRows.size() > 1) {
            tip = ResManager.loadKDString("只能选择一条数据进行修改。", "SalaryFileSubTableServiceHelper_1", "swc-hsas-business");
        } else {
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", entityId, MODIFY_PERM_ITEM);
            // Permission passes when the user has permission for all orgs or for at least one org.
            if (!permOrgs.hasAllOrgPerm() && permOrgs.getHasPermOrgs().isEmpty()) {
                tip = ResManager.loadKDString("无修改权限，请联系管理员。", "SalaryFileSubTableServiceHelper_2", "swc-hsas-business");
            }
        }
        if (tip == null) {
            return true;
        }
        // On failure the tip is shown and the operation cancelled here, so the caller does not
        // cancel it again.
        view.showTipNotification(tip);
        args.setCancel(true);
        return false;
    }

    /**
     * 已失效（datastatus 为 -1）的历史数据不能修改
     */
    public static boolean verifyHisDataStatus(BeforeDoOperationEventArgs args, IFormView view, DynamicObject subData) {
        // A null row is handled like expired data: the tip is shown and the operation cancelled.
        if (subData != null && !"-1".equals(subData.getString("datastatus"))) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("该数据已失效，不能修改。", "SalaryFileSubTableServiceHelper_3", "swc-hsas-business"));
        args.setCancel(true);
        return false;
    }

    /**
     * 正在编辑该数据（持有修改锁）的用户id，没有时为null
     */
    public static String getDataMutexLockUserId(String pkId, String entityId) {
        // A history entity id is mapped first, so the lock is read on the current entity.
        String curEntityId = getCurrEntity(entityId);
        try (DataMutex dataMutex = DataMutex.create()) {
            // The mutex group is the modify group of the current entity; userid is taken from the
            // returned lock info.
            Map<String, String> lockInfo = dataMutex.getLockInfo(pkId, MutexHelper.getMutexGroupId(curEntityId, "modify"), curEntityId);
            return lockInfo == null ? null : lockInfo.get("userid");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 打开子表历史编辑页面的参数
     */
    public static BaseShowParameter getBaseShowParameter(String pkId, String formId, DynamicObject subData) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        // pkId must be a numeric string, or Long.valueOf throws NumberFormatException.
        parameter.setPkId(Long.valueOf(pkId));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The salary file id and its person id are read through the row's salaryfile reference and
        // passed as custom parameters, so subData must not be null.
        parameter.setCustomParam("salaryfileid", subData.getString("salaryfile.id"));
        parameter.setCustomParam("personid", subData.getString("salaryfile.person.id"));
        return parameter;
    }
}
