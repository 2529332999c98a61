/*
 * Fills the form of one import log record from the JSON text held in its "data" field.
 * afterLoadData parses that text into an object, hides the page panel unless the parent is this
 * bill's own list, and computes the elapsed time. refreshByData then reads the "info" section to
 * set the file name, success and failure counts, the stored file paths and the error area.
 * refreshByData runs from afterBindData and again before each operation. Clicks download the error
 * file or the source file after a permission check, and the suspend button puts a marker in the
 * app cache of the parent's main entity.
 */
package kd.swc.hsas.formplugin.web.cal.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.mvc.list.AbstractListView;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * HSASCalTableImportLogPlugin
 *
 * @Description 导入日志单据表单插件
 */
public class HSASCalTableImportLogPlugin extends AbstractBillPlugIn {
    @Override
    public void initialize() {

        // Both labels act as download links handled in click.
        this.addClickListeners("exporterrfile");

        this.addClickListeners("filename");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // afterLoadData leaves the parsed object in "data": read it back as its JSON text.
        Object data = this.getModel().getValue("data");
        // When data is null, refreshByData hides and clears the export link.
        String jsonData = data == null ? null : data.toString();

        refreshByData(jsonData);

        String importstatus = (String) this.getModel().getValue("importstatus");
        // Only importstatus "1" hides the suspend button; other values leave it as configured.
        if ("1".equals(importstatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnsuspend"});
        }

    }

    /**
     * @Description 父页面不是本单据列表时隐藏 pagepanel
     */
    @Override
    public void afterLoadData(EventObject e) {
        // The page panel stays visible only when the parent is this bill's own list view.
        if (!parentIsCurBillListView()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"pagepanel"});
        }
        String jsonData = (String) this.getModel().getValue("data");
        if (StringUtils.isBlank(jsonData)) {
            return;
        }
        // The JSON text in "data" is replaced by the parsed object, which later handlers turn back
        // into text with toString.
        JSONObject data = JSON.parseObject(jsonData);
        this.getModel().setValue("data", data);
        Date createTime = (Date) this.getModel().getValue("createtime");
        Date finishTime = (Date) this.getModel().getValue("modifytime");
        // createtime and modifytime serve as the start and end of the import.
        this.getModel().setValue("usetime", getUseTime(createTime, finishTime));
    }

    private void refreshByData(String jsonData) {
        // With no data there is nothing to report, so the export link is hidden and its text
        // cleared.
        if (StringUtils.isBlank(jsonData)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"exporterrfile"});
            Label errfileName1 = this.getView().getControl("exporterrfile");
            errfileName1.setText("");
            return;
        }
        IDataModel model = this.getModel();
        // Adds one importurls entry row on every call.
        model.batchCreateNewEntryRow("importurls", 1);
        JSONObject info = JSON.parseObject(jsonData).getJSONObject("info");
        // info must hold total and failed as integer text; otherwise parsing throws.
        int total = Integer.parseInt(info.get("total").toString());
        int failed = Integer.parseInt(info.get("failed").toString());
        String srcFile = (String) info.get("srcFile");
        // 从文件路径截取文件名
        String filename = srcFile.substring(srcFile.lastIndexOf('/') + 1);

        Label fileName = this.getView().getControl("filename");
        Label succeedcount = this.getView().getControl("succeedcount");
        Label failedcount = this.getView().getControl("failedcount");
        fileName.setText(filename);
        // Succeeded is derived, not read: total 10 with 3 failed shows 7.
        succeedcount.setText(String.valueOf(total - failed));
        failedcount.setText(String.valueOf(failed));

        // Both paths are stored in the model because click downloads from these fields.
        model.setValue("errfile", info.get("errFile"));
        model.setValue("importfile", info.get("srcFile"));
        model.setValue("total", total);
        model.setValue("failed", failed);

        // With no failures the export link and log area are hidden; otherwise they are shown, and
        // errmsg1 is filled only when errMsg is present.
        if (failed == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"exporterrfile", "logsflex"});
            Label errfileName = this.getView().getControl("exporterrfile");
            errfileName.setText("");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"exporterrfile", "logsflex"});
            Label errfileName = this.getView().getControl("exporterrfile");
            errfileName.setText(ResManager.loadKDString("导出错误数据",
                    "HSASCalTableImportLogPlugin_0", "swc-hsas-formplugin"));

            Object errMsg = info.get("errMsg");
            if (errMsg != null) {
                Label errMsgLabel = this.getView().getControl("errmsg1");
                errMsgLabel.setText(errMsg.toString());
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 将单据数据状态设为未改变状态
        getModel().setDataChanged(false);

        // afterLoadData leaves the parsed object in "data": read it back as its JSON text.
        Object data = this.getModel().getValue("data");
        String jsonData = data == null ? null : data.toString();
        refreshByData(jsonData);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 设置不检查单据是否有数据发生变动
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void click(EventObject evt) {
        // Every click is checked against a fixed permission item on hsas_calperson before the
        // control key is examined, so without it neither file can be downloaded.
        if(!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000003ae")){
            this.getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“导入”权限，请联系管理员。",
                    "HSASCalTableImportLogPlugin_1", "swc-hsas-formplugin"));
            return;
        }
        if ("exporterrfile".equals(((Control) evt.getSource()).getKey())) {
            String errFilePath = (String) this.getModel().getValue("errfile");
            // A blank path makes the click do nothing.
            if (StringUtils.isBlank(errFilePath)) {
                return;
            }
            this.getView().download(errFilePath);

        } else if ("filename".equals(((Control) evt.getSource()).getKey())) {
            String importFilePath = (String) this.getModel().getValue("importfile");
            if (StringUtils.isBlank(importFilePath)) {
                return;
            }
            this.getView().download(importFilePath);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btnsuspend".equals(evt.getItemKey())) {
            // The parent view must carry the MainEntityId custom parameter; the suspend marker
            // goes into the cache of that entity's app, keyed by its form id.
            String billFormId = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("MainEntityId");
            String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
            AppCache.get(appId).put("IMPT_SUSPEND_" + billFormId, "IMPT_SUSPEND" + billFormId);
        }
    }

    /**
     * Formats the elapsed time between the two dates as hours, minutes and seconds, or returns
     * empty text when either date is null.
     */
    private String getUseTime(Date createtime, Date finishTime) {
        // 不足1秒 显示成 1秒
        String secondDes = ResManager.loadKDString("秒", "ImportLogPlugin_2", "bos-form-business");
        String minuteDes = ResManager.loadKDString("分钟", "ImportLogPlugin_3", "bos-form-business");
        String hourDes = ResManager.loadKDString("小时", "ImportLogPlugin_4", "bos-form-business");
        // This is the result when fewer than one whole second has passed.
        String useTime = 1 + secondDes;
        if (null == createtime || null == finishTime) {
            useTime = "";
            return useTime;
        }

        // Milliseconds are dropped by integer division; 3725 s gives 1 hour 2 minutes 5 seconds,
        // 65 s gives 1 minute 5 seconds, and zero minutes or seconds are still printed once a
        // larger unit is shown.
        long between = (finishTime.getTime() - createtime.getTime()) / 1000;
        if (between != 0) {
            StringBuilder sb = new StringBuilder();
            long hour = between / 3600;
            long minute = between % 3600 / 60;
            long second = between % 60;
            if (hour != 0) {
                sb.append(hour).append(hourDes);
                sb.append(minute).append(minuteDes);
                sb.append(second).append(secondDes);
            } else if (minute != 0) {
                sb.append(minute).append(minuteDes);
                sb.append(second).append(secondDes);
            } else {
                sb.append(second).append(secondDes);
            }
            useTime = sb.toString();
        }
        return useTime;
    }

    /**
     * Returns true only when the parent is a list view whose bill form id equals this view's
     * entity id.
     */
    private boolean parentIsCurBillListView() {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        String formId = view.getEntityId();
        if (parentView instanceof AbstractListView) {
            String parentBillId = ((IListView) parentView).getBillFormId();
            if (StringUtils.equals(formId, parentBillId)) {
                return true;
            }
        }
        return false;
    }
}
