/*
 * List plugin for import tasks that puts a confirmation step in front of closing and clearing
 * tasks, refreshes the list after close, reopen and clear, and opens a task's guide page when its
 * name is clicked. The confirmation is a two-pass exchange: beforeDoOperation cancels the first
 * run of the operation and shows a dialog whose callback id is the operation key; confirmCallBack
 * then runs the same operation again with an option variable set, which lets the second pass
 * through. Deleting passes "hsas_verifyrecord" to the delete operation under the
 * ignorerefentityids option. The guide page gets the task's id, name, organisation, creator,
 * template and write task type as custom parameters.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask;

import java.text.MessageFormat;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class ImportTaskList extends SWCDataBaseList {

    /** 使用字符串动态变量实现关闭任务与确认操作的交互逻辑 */
    private static String CLOSE_TASK_AFTER_CONFIRM = "close_task_after_confirm";
    /**
     * Option variable that marks a clear operation as already confirmed, used the same way as the
     * close marker above.
     */
    private static String CLEAR_TASK_AFTER_CONFIRM = "clear_task_after_confirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(opKey, "delete")) {
            // The value is set on the operation's own option before it runs, so it applies only to
            // this delete call.
            formOperate.getOption().setVariableValue("ignorerefentityids", "hsas_verifyrecord");
        } else if (SWCStringUtils.equals(opKey, "donothing_closetask")) {
            // 关闭任务需要二次确认
            RefObject<String> closeAfterConfirm = new RefObject<>();
            // Only the variable's presence is checked, not its value: a user-started close has no
            // such variable and is cancelled until confirmed, while the run started from
            // confirmCallBack carries it and proceeds.
            if (!formOperate.getOption().tryGetVariableValue(CLOSE_TASK_AFTER_CONFIRM, closeAfterConfirm)) {
                this.showConfirmPage(opKey);
                args.setCancel(true);
            }
        } else if (SWCStringUtils.equals(opKey, "donothing_cleartask")) {
            // 清除任务需要二次确认
            RefObject<String> clearAfterConfirm = new RefObject<>();
            if (!formOperate.getOption().tryGetVariableValue(CLEAR_TASK_AFTER_CONFIRM, clearAfterConfirm)) {
                this.showConfirmPage(opKey);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        String opKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals("donothing_closetask", opKey)) {
            // Close, reopen and clear each trigger a list refresh so the changed task status is
            // shown.
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals("donothing_unclosetask", opKey)) {
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals("donothing_cleartask", opKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the method returns without cancelling, so the name link keeps its default
        // behaviour.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("name", fieldName)) {
            // The default link handling is cancelled so that only the guide page opens.
            args.setCancel(true);
            IListView listView = (IListView)this.getView();
            ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
            // The selected row's primary key is taken as the import task id, which openGidePage
            // queries again.
            Long importTaskId = (Long)selectRow.getPrimaryKeyValue();
            this.openGidePage(importTaskId);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "donothing_closetask":
                // Only a Yes result starts the second pass; any other result leaves the cancelled
                // first run as it was.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CLOSE_TASK_AFTER_CONFIRM, "true");
                    this.getView().invokeOperation("donothing_closetask", operateOption);
                }
                break;
            case "donothing_cleartask":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CLEAR_TASK_AFTER_CONFIRM, "true");
                    this.getView().invokeOperation("donothing_cleartask", operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开迁移向导页面
     */
    private void openGidePage(Long importTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        // The task is reloaded by id, so a task deleted since the list was loaded yields null.
        DynamicObject data = helper.queryOne("id,name,org.id,writetasktype,migrationtpl.id,creator.id,taskstatus", importTaskId);
        if (data == null) {
            String msg = ResManager.loadKDString("数据已不存在。", "ImportTaskList_0",
                "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        // A task whose taskstatus is "8" is refused with the message that its intermediate-table
        // data has been cleared.
        if (SWCStringUtils.equals("8", data.getString("taskstatus"))) {
            String msg = ResManager.loadKDString("所选任务已清除中间表数据，无法查看。", "ImportTaskList_4",
                "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("hsas_importtaskguide");
        // The task name fills {0} of the localized caption, e.g. task "T1" gives a caption ending
        // in "- T1".
        String caption = MessageFormat.format(ResManager.loadKDString("历史数据迁移任务 - {0}", "ImportTaskList_1",
            "swc-hsas-formplugin", new Object[0]), data.getString("name"));
        parameter.setCaption(caption);
        parameter.setCustomParam("importTaskId", importTaskId);
        parameter.setCustomParam("importTaskName", data.getString("name"));
        parameter.setCustomParam("writetasktype", data.getString("writetasktype"));
        // migrationtplId is passed as a Long, while orgId and creator are passed as strings of
        // their ids.
        parameter.setCustomParam("migrationtplId", data.getLong("migrationtpl.id"));
        parameter.setCustomParam("orgId", String.valueOf(data.getLong("org.id")));
        parameter.setCustomParam("creator", String.valueOf(data.getLong("creator.id")));

        // The page id is built from the main view's page id, or from this view's own when there is
        // no main view, followed by '_' and the task id, e.g. "p1" and 1001 give "p1_1001", so one
        // task always maps to one page id.
        String pageId = this.getView().getMainView() == null ? this.getView().getPageId() : this.getView().getMainView().getPageId();
        pageId = pageId + '_' + importTaskId;
        parameter.setPageId(pageId);
        this.getView().showForm(parameter);
    }

    private void showConfirmPage(String opKey) {
        // The number of selected rows fills {0} of the message, e.g. three selected tasks give
        // "close the selected 3 tasks".
        int size = this.getSelectedRows().size();
        String msg = null;
        if (SWCStringUtils.equals(opKey, "donothing_closetask")) {
            msg = MessageFormat.format(ResManager.loadKDString("关闭选中的{0}个任务后，任务将无法进行操作，确定要关闭该任务吗？", "ImportTaskList_2",
                "swc-hsas-formplugin", new Object[0]), size);
            // The callback id equals the operation key, which is what confirmCallBack switches on
            // to re-invoke the same operation.
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_closetask"));
        } else if (SWCStringUtils.equals(opKey, "donothing_cleartask")) {
            msg = MessageFormat.format(ResManager.loadKDString("选中的{0}个任务的中间表数据清除后，将无法恢复并无法再次进入任务。确定清除吗？", "ImportTaskList_3",
                "swc-hsas-formplugin", new Object[0]), size);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_cleartask"));
        }
    }
}
