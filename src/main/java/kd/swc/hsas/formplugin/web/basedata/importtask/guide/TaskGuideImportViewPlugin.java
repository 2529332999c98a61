/*
 * Drives the import task's upload dialog: the user uploads an Excel file through an image control,
 * may download the template or reset the file, and confirms to import. Every button click first
 * checks the import permission on hsas_importtask. Uploading stores the file name, path and full
 * URL in the model and swaps the upload panel for the file panel. Confirming hands the path and
 * the task parameters to ImportTaskGuideImportService and, when no error message comes back,
 * returns the count and cache key to the parent and closes.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.swc.hsas.business.importtaskguide.ImportTaskGuideExportService;
import kd.swc.hsas.business.importtaskguide.ImportTaskGuideImportService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * description:导入批量数据中上传文件画面的插件
 */
public class TaskGuideImportViewPlugin extends AbstractFormPlugin implements UploadListener {

        private static final String KEY_BTN_OK = "btnok";

        private static final String KEY_BTN_DOWNLOAD = "btndownload";

        private static final String KEY_BTN_RESETFILE = "btnresetfile";
        /**
         * An Image control that raises upload events rather than clicks, so initialize registers
         * this plugin as its upload listener.
         */
        private static final String KEY_BTN_UPLOAD = "btnupload";

    @Override
    public void initialize(){
        this.addClickListeners(new String[] { KEY_BTN_OK, KEY_BTN_DOWNLOAD, KEY_BTN_RESETFILE });
        Image label = (Image)this.getControl(KEY_BTN_UPLOAD);
        label.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject){
        this.getView().setVisible(Boolean.FALSE, new String[] { "filepanel" });
        this.getView().setEnable(Boolean.FALSE, new String[] { "keyfields" });
        Label title = (Label)this.getControl("title");
        title.setText(ResManager.loadKDString("导入任务", "TaskGuideImportViewPlugin_0", "swc-hsas-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject eventObject){
        if (!SWCPermissionServiceHelper.hasPerm(
                "/UHMBBGZQ65X",
                "hsas_importtask",
                "2PAWH9DYXXLZ")) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“导入任务”的“导入”权限，请联系管理员。", "TaskGuideImportViewPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        Control control = (Control) eventObject.getSource();
            switch (control.getKey()) {
                case KEY_BTN_OK:
                    importData();
                    break;
                case KEY_BTN_DOWNLOAD:
                    ImportTaskGuideExportService exportService = new ImportTaskGuideExportService();
                    exportService.exportExcelTemplate(this.getView());
                    break;
                case KEY_BTN_RESETFILE:
                    resetFileInfo();
                    break;
                default:
                    break;
            }
    }

    @Override
    public void upload(UploadEvent uploadEvent){
        Object[] urls = uploadEvent.getUrls();
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String) urls[0];
            view.setVisible(Boolean.TRUE, new String[] { "filepanel" });
            view.setVisible(Boolean.FALSE, new String[] { "uploadpanel" });
            IDataModel model = this.getModel();
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            String fullUrl = UrlService.getAttachmentFullUrl(url);
            model.setValue("filepath", url);
            model.setValue("fullpath", fullUrl);
        }
    }

    /**
     * Clears the file name and path and shows the upload panel again; importData then refuses a
     * confirm until a new file is uploaded.
     */
    private void resetFileInfo() {
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.FALSE, new String[] { "filepanel" });
        this.getView().setVisible(Boolean.TRUE, new String[] { "uploadpanel" });
    }

    /**
     * 点击确定时导入文件
     */
    private void importData() {
        // A blank path means nothing was uploaded, so the import is refused.
        String url = this.getModel().getDataEntity().getString("filepath");
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先上传数据文件后操作。", "HSASCalTableImportStartPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        FormShowParameter params = this.getView().getFormShowParameter();
        Long importTaskId = (Long) params.getCustomParam("importTaskId");
        Long migrationtplId = (Long) params.getCustomParam("migrationtplId");
        String writeTaskType = (String) params.getCustomParam("writetasktype");
        // orgId goes through toString, so the parameter may be a Long or a String holding a
        // number.
        Long orgId = Long.valueOf(params.getCustomParam("orgId").toString());
        String importTaskName = (String)params.getCustomParam("importTaskName");
        // 父页面的pageId
        String pageId = this.getView().getParentView().getPageId();
        ImportTaskGuideImportService importService = new ImportTaskGuideImportService(
                url, importTaskId, migrationtplId);
        try {
            // An error message in the result keeps the dialog open with the message shown;
            // otherwise the parent receives isOk, totalCount, cacheKey and the task and template
            // ids.
            Map<String, String> result = importService.parseAndCheckExcelData(writeTaskType, orgId, pageId, importTaskName);
            String errorMsg = result.get("errorMsg");
            if (!SWCStringUtils.isEmpty(errorMsg)) {
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.TRUE);
            returnData.put("totalCount", result.get("totalCount"));
            returnData.put("cacheKey", result.get("cacheKey"));
            returnData.put("importTaskId", importTaskId);
            returnData.put("migrationtplId", migrationtplId);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
        catch (Exception ex) {
            // Any exception from parsing or returning data is shown as a message under the
            // template-error title, and the dialog stays open.
            getView().showMessage(ImportConstants.IMPORT_TEMPLATE_ERROR(), ex.getMessage(), MessageTypes.Default);
        }
}
}
