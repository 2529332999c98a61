/*
 * Backs a pick-list dialog for choosing persons to add to a payroll calculation task, whose id
 * comes in as the custom parameter "payrolltaskdataid". setFilter limits the rows to the file ids
 * held in the app cache for that task. On the "addcalperson" operation the code cancels the
 * platform's default handling and checks permission and task state. It then seeds a progress
 * record in the "hsas" cache, calls the add service, shows progress on the parent view and closes
 * itself. If the page is released without the "isAdd" page-cache flag, the task's edit lock is
 * released.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 添加核算人员F7列表
 */
public class CalPersonF7List extends AbstractListPlugin implements ItemClickListener {

    private static final Log logger = LogFactory.getLog(CalPersonF7List.class);
    /**
     * 添加核算人员operationkey
     */
    private static final String ADDCALPERSON = "addcalperson";

    @Override
    public void beforeBindData(EventObject e) {
        // Makes the "isshowdisabled" control visible each time the list binds data.
        this.getView().setVisible(Boolean.TRUE, "isshowdisabled");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The cache is opened under the template string itself, and the entry key is that template
        // formatted with the task id, so task 1001 reads "cache_getperson_key_1001".
        ISWCAppCache appCache = SWCAppCache.get("cache_getperson_key_%s");
        // 核算任务id
        Long payrolltaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 所有可以添加的核算人员
        CalGetCouldAddPersonProgressInfo progressInfo = appCache
                .get(String.format(Locale.ROOT, "cache_getperson_key_%s", payrolltaskId),
                        CalGetCouldAddPersonProgressInfo.class);
        // Adding to the event's own filter list puts the id condition into the list query, so only
        // ids in the cached candidate set are listed.
        List<QFilter> list = e.getQFilters();
        // 过滤条件：已选择满足条件的核算人员id列表
        QFilter dateRangeFilter = new QFilter("id", "in", progressInfo.getFileIds());
        list.add(dateRangeFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();
        if (ADDCALPERSON.equals(operateKey)) {
            // Cancelling first stops the platform's own run of the operation, so persons are added
            // only through the service call below and each early return leaves nothing done.
            args.setCancel(true);
            // Checks the current user against the "hsas_calperson" entity and a fixed permission
            // item; on failure it shows a no-permission tip built from the localized entity and
            // action names.
            if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hsas_calperson",
                    "0=KX5+RHU1BC")) {
                this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("核算名单","CalPersonF7List_9", "swc-hsas-formplugin", new Object[0]), ResManager.loadKDString("添加核算人员","CalPersonF7List_10", "swc-hsas-formplugin", new Object[0])));
                return;
            }
            // 核算任务id
            Long payrolltaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            // 判断核算任务是否可以编辑
            DynamicObject taskDy = CalPayrollTaskHelper.queryTaskInfoById(payrolltaskId);
            // A task that can no longer be found, or whose status equals the APPROVALED code,
            // stops the add with an error notification.
            if (taskDy == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。",
                    "CalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(taskDy.getString("taskstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务已审批通过，无法添加核算人员。",
                    "CalPersonF7List_2", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                // Marks in the parent view's page cache that an operation was invoked, for that
                // view to read.
                getView().getParentView().getPageCache().put("invokeOperation", "true");
                logger.info("添加核算人员开始时间:{}", SWCDateTimeUtils.format(new Date()));
                ListSelectedRowCollection rows = getSelectedRows();
                // Each selected row's primary key is cast to Long; for example, three selected
                // rows give a three-id list sent in one service call.
                List<Long> ids = rows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                try {
                    // Caching the id JSON is best effort: a serialization failure is only logged
                    // and the add goes on.
                    getPageCache().put("selectRowIds", JSONUtils.toString(ids));
                } catch (IOException e) {
                    logger.error("所选行ID缓存失败");
                }

                // The progress record starts with total and remain both equal to the selected
                // count and status 0. It is stored under "cache_addperson_key_" plus the task id
                // before the service runs.
                CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
                progress.setTotal(ids.size());
                progress.setStartDate(new Date());
                progress.setRemain(ids.size());
                progress.setStatus(0);
                SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", payrolltaskId), progress);

                // The service is called with the task id, the id list and false. A non-empty
                // return string is an error code shown through CalPersonLockEnum, and the dialog
                // then stays open without setting "isAdd".
                String errorCode = (String) SWCMServiceUtils.invokeSWCService("hscs",
                    "ICalPersonService", "addCalPerson",
                    new Object[] {payrolltaskId, ids, false});
                if (SWCStringUtils.isNotEmpty(errorCode)){
                    getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
                    return;
                }

                // 展示添加核算人员进度
                CalPersonHelper.showAddPersonProgress(payrolltaskId, taskDy.getString("name"), getView().getParentView(), false, false);

                // Setting "isAdd" before closing tells pageRelease to keep the task lock.
                // sendFormAction sends the parent view's pending actions, such as the progress
                // display, from within this request.
                getPageCache().put("isAdd", Boolean.TRUE.toString());
                getView().sendFormAction(getView().getParentView());
                // 关闭添加人员弹框
                getView().close();
            }
        }
    }

    /**
     * When the dialog is released without "isAdd", it was closed without a successful add,
     * including after a service error code. In that case it releases the lock held on the
     * "hsas_calpayrolltask" record for the add-person operation key.
     */
    @Override
    public void pageRelease(EventObject e) {
        // 未提交添加时关闭页面，需解锁核算任务
        if (SWCStringUtils.isEmpty(getPageCache().get("isAdd"))) {
            // 核算任务id
            Long payrolltaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            // 删除缓存，退出编辑，解锁核算任务
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(payrolltaskId),
                CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
        }
        super.pageRelease(e);
    }

    public void beforeExportFile(BeforeExportFileEvent e) {
        // The export file name is the localized title followed by a two-digit month and a
        // two-digit day taken from the current date.
        String dateStr = SWCDateTimeUtils.format(new Date(), "MMdd");
        e.setFileName(String.format(Locale.ROOT,
            ResManager.loadKDString("添加核算人员列表_%s", "CalPersonF7List_8", "swc-hsas-formplugin", new Object[0]), dateStr));
    }
}
