/*
 * Runs the dialog where a user uploads a spreadsheet of cover data, checks it and hands it back to
 * the opening page. initialize wires up the buttons and the upload control. upload stores the file
 * name and paths in the model and swaps the upload panel for the file panel. click checks the
 * import permission, then routes to template export, import or reset. importData validates the
 * file and creates a background task, caching its id under resultcoverimport_bggroud_taskid_ plus
 * the task id, the entry CalResultCoverImportingPlugin reads later, before returning file details
 * to the parent and closing.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 结果覆盖数据导入
 */
public class CalResultCoverImportViewPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Control keys; the switch in click matches the same values as string literals, so renaming a
     * key here also means changing it there.
     */
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_DOWNLOAD = "btndownload";
    private static final String KEY_BTN_RESETFILE = "btnresetfile";
    private static final String KEY_BTN_UPLOAD = "btnupload";

    @Override
    public void initialize() {
        // The upload control is an Image, so it gets an upload listener rather than a click
        // listener; only the three keys registered here reach click.
        addClickListeners(KEY_BTN_OK, KEY_BTN_DOWNLOAD, KEY_BTN_RESETFILE);
        Image uploadControl = this.getControl(KEY_BTN_UPLOAD);
        uploadControl.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // The file panel stays hidden until an upload succeeds, and keyfields stays disabled until
        // propertyChanged sees an import type other than new.
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setEnable(Boolean.FALSE, "keyfields");
        Label titlelabel = this.getControl("title");
        String pageTitle;

        // A cover type of "2" selects the calculation-result-cover title; any other value selects
        // the segment-cover title.
        String coverType = getCoverType();
        if (SWCStringUtils.equals("2", coverType)) {
            pageTitle = ResManager.loadKDString("计算结果覆盖", "CalResultCoverImportViewPlugin_0",
                    "swc-hsas-formplugin", new Object[0]);
        } else {
            pageTitle = ResManager.loadKDString("分段覆盖数据", "CalResultCoverImportViewPlugin_3",
                    "swc-hsas-formplugin", new Object[0]);
        }
        titlelabel.setText(pageTitle);
    }

    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if("importtype".equalsIgnoreCase(name)) {
            // Only the first change in the set is read. keyfields is disabled when the new value
            // is "new" (case ignored) and enabled for any other value, including null, because
            // equalsIgnoreCase(null) returns false.
            this.getView().setEnable(Boolean.valueOf(!"new".equalsIgnoreCase((String)args.getChangeSet()[0].getNewValue())), new String[]{"keyfields"});
        }

    }

    public void click(EventObject evt) {
        // One import permission gates every button, so without it neither download nor import nor
        // reset runs.
        boolean canImport = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000003ae");
        if (!canImport) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“导入”权限，请联系管理员。", "CalResultCoverImportViewPlugin_7", "swc-hsas-formplugin", new Object[0]));
        } else {
            String key = ((Control)evt.getSource()).getKey();
            switch(key) {
                case "btnok":
                    this.importData();
                    break;
                case "btndownload":
                	Long taskId = getTaskId();
                	String coverType = getCoverType();
					
					// The cover type selects the service that builds the template, and the task's
					// tax-calculation flag is passed to it along with the view.
					ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
					Boolean isTaxCalEnabled = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
					resultCoverService.exportExcelTemplate(this.getView(),isTaxCalEnabled);
					
                    MultiLangEnumBridge descmling = new MultiLangEnumBridge("操作成功。", "CalResultCoverImportViewPlugin_14", "swc-hsas-formplugin");
                    MultiLangEnumBridge oplogmling = new MultiLangEnumBridge("下载导入模板", "CalResultCoverImportViewPlugin_12", "swc-hsas-formplugin");
                    // The download is logged as an operation only after the export call returns.
                    SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_BTN_DOWNLOAD, oplogmling, null, descmling,null);
                    break;
                case "btnresetfile":
                    this.resetFileInfo();

            }
        }

    }

    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first URL is used; an upload with no URLs leaves the form unchanged.
        if (urls.length > 0) {
            IFormView view = this.getView();
            String fielpath = (String) urls[0];
            view.setVisible(Boolean.valueOf(true), new String[]{"filepanel"});
            view.setVisible(Boolean.valueOf(false), new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            // The file name is everything after the last slash, so a path ending in /a/b/data.xlsx
            // gives data.xlsx; with no slash, lastIndexOf returns -1 and the whole path is kept.
            String fileName = fielpath.substring(fielpath.lastIndexOf('/') + 1);
            model.setValue("filename", fileName);
            // filepath keeps the relative path that importData checks and reads, while fullpath
            // holds the full attachment URL, which is only passed back to the parent.
            String fullPath = UrlService.getAttachmentFullUrl(fielpath);
            model.setValue("filepath", fielpath);
            model.setValue("fullpath", fullPath);
            MultiLangEnumBridge descmling = new MultiLangEnumBridge("文件{0}已成功上传。", "CalResultCoverImportViewPlugin_11", "swc-hsas-formplugin");
            MultiLangEnumBridge oplogmling = new MultiLangEnumBridge("上传文件","CalResultCoverImportViewPlugin_13", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_BTN_DOWNLOAD, oplogmling, null, descmling, new String[]{fileName});

        }
    }
    
    private String getCoverType() {
    	FormShowParameter parameter = this.getView().getFormShowParameter();
        return (String)parameter.getCustomParam("coverType");
    }
    
    private Long getTaskId() {
    	FormShowParameter parameter = this.getView().getFormShowParameter();
        return (Long)parameter.getCustomParam("taskId");
    }
    
    private String getTaskName() {
    	FormShowParameter parameter = this.getView().getFormShowParameter();
        return (String)parameter.getCustomParam("taskName");
    }

    private String getPageId() {
    	FormShowParameter parameter = this.getView().getFormShowParameter();
        return (String)parameter.getCustomParam("pageId");
    }

    /**
     * Clears the name and the path so that importData rejects the form until a new upload, and
     * shows the upload panel again.
     */
    private void resetFileInfo() {
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"filepanel"});
        this.getView().setVisible(Boolean.valueOf(true), new String[]{"uploadpanel"});
    }

    private void importData() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String filePath = dataEntity.getString("filepath");
        // A blank path means nothing has been uploaded yet or the file was reset; the check
        // returns before any file is read.
        if(StringUtils.isBlank(filePath)) {
           this.getView().showErrorNotification(ResManager.loadKDString("请先上传数据文件后操作。", "CalResultCoverImportViewPlugin_5", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        String fullFilePath = (String)this.getModel().getValue("fullpath");
        String coverType = getCoverType();
        // readExcelData fills both lists in place, header rows into dataHead and data rows into
        // dataRow, and both are used below.
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);
        CalResultCoverHelper.readExcelData(filePath, dataHead, dataRow);
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        // The header is checked against the task first; if it fails, the import stops before any
        // background task is created.
        boolean checkDataHead = service.checkExcelTemplate(dataHead, this.getTaskId());

        if (!checkDataHead) {
            this.getView().showErrorNotification(ResManager.loadKDString("导入模板有误，请按照下载的模板填写并导入。",
                    "CalResultCoverImportViewPlugin_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // Index 2 is the third header row, which goes to the duplicate-item check; it is read only
        // after the template check has passed.
        boolean checkItemDuplicate = service.checkItemDuplicate(dataHead.get(2));
        if (!checkItemDuplicate) {
            this.getView().showErrorNotification(ResManager.loadKDString("导入模板存在重复的薪酬项目，请检查后重新填写。", "CalResultCoverImportViewPlugin_15", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        List<Map<Integer, String>> dataRows = dataRow;
        // The number of data rows becomes the total for the background task, so 120 rows give a
        // total of 120.
        initFloatingTask(dataRows.size());
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        returnData.put("isOk", Boolean.valueOf(true));
        returnData.put("url", filePath);
        returnData.put("fullPath", fullFilePath);
        returnData.put("coverType", coverType);
        // The parent receives isOk, both file paths and the cover type; close runs after the data
        // has been returned.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
    
    /**
     * 初始化进度条任务
     */
    private void initFloatingTask(int total) {
    	Map<String, Object> params = new HashMap<String, Object>(16);
		// The task name fills the {0} slot of the background task's display name.
		String name = ResManager.loadKDString("结果覆盖数据导入-{0}" , "CalResultCoverImportViewPlugin_10", "swc-hsas-formplugin", new Object[] {getTaskName()});
		Long taskId = getTaskId();
		String pageId = getPageId();
		params.put("progressType","22");
		params.put("taskId",taskId);
		params.put("total",total);
		params.put("coverType",getCoverType());
		// 创建后台任务，并缓存其任务ID
		String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
				"swc_hsas_resultcover_import", name, true, pageId, params);
		// The key is built from the payroll task id, so task 1001 gives
		// resultcoverimport_bggroud_taskid_1001, which the progress page reads; a second import
		// for the same task puts a new value under the same key.
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT,"resultcoverimport_bggroud_taskid_%s", taskId));
		appCache.put("bgTaskId", bgTaskId);
    }

}
