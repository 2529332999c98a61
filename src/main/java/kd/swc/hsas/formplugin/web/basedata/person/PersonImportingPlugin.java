/*
 * Runs and monitors an asynchronous person or salary-file import inside a progress dialog. When
 * the form data is created, it creates an import log record and adds the uploaded file to a
 * per-user application cache. It then submits two tasks to a shared import thread pool:
 * resolveExcel first, then importData. On each tick, the progress bar listener reads a JSON
 * snapshot from the page cache key Cached_Import_Logger. The snapshot updates the row and count
 * labels, switches to the success or failure panel once progress reaches 100, and stops the bar
 * with an error when progress is negative. The buttons restart the import, download error files
 * named in the log, or open the log record from the parent page.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.dataport.PersonImportConfig;
import kd.swc.hsas.business.dataport.PersonImportDataTask;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsas.business.dataport.SalaryFileImportDataTask;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The plugin registers itself as the progress bar's listener in initialize, so onProgress runs on
 * every tick of progressbarap.
 */
public class PersonImportingPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log log = LogFactory.getLog(PersonImportingPlugin.class);
    /**
     * Entity ids in this set are imported with SalaryFileImportDataTask, and all other ids use
     * PersonImportDataTask.
     */
    public final static Set<String> entitySet = Sets.newHashSet("hsas_taxfiletmp", "hsas_salaryfile");
    private static final String BT_SHOW_RESULT = "btnresult";

    @Override
    public void initialize() {
        this.addClickListeners(new String[] {"btnok","btndetails",BT_SHOW_RESULT});
        ProgressBar progressbar = (ProgressBar)this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // The result panels and the close and OK buttons start hidden. importProgressDone later
        // shows one panel and, when some rows failed, the OK button.
        this.getView().setVisible(false, new String[] {"failpanel", "successpanel", "btnclose", "btnok"});
        String mainEntityId = (String)this.getView().getFormShowParameter().getCustomParam("entityid");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        String mainEntityName = mainEntityType.getDisplayName().toString();

        Label lblTitle = (Label)this.getView().getControl("title");
        lblTitle.setText(mainEntityName);

        // The log is keyed by the entity id and this page id. Its id is kept in the page cache
        // under IMPORT_PROGRESS_ID so the result button can open it later.
        Object logId = ImportLogHelper.create(PersonImportDataTask.getCacheKey(mainEntityId, view.getPageId()), mainEntityName);
        this.getPageCache().put("IMPORT_PROGRESS_ID",String.valueOf(logId));
        // updateImportLog reloads the new log row and saves importtype as the string 1.
        updateImportLog(logId, "importtype", "1");

        ProgressBar progress = (ProgressBar)this.getControl("progressbarap");
        String url = (String) getView().getFormShowParameter().getShowParameter().getCustomParam("url");
        try{

            // The file is registered in the user cache before any task is submitted, and the catch
            // block removes it again if setup fails.
            putImportCache(mainEntityId,url);

            PersonImportConfig conf = new PersonImportConfig(view, logId, url, mainEntityId);

            RequestContext requestConext = RequestContext.get();
            // Both tasks share the same request context and config. Submitting them does not wait
            // for them to finish, so progress is observed only through onProgress.
            List<PersonImportDataTask> taskList = getDataTask(mainEntityId, requestConext, conf);
            for (PersonImportDataTask task:taskList) {
                SWCThreadPoolFactory.getCommonImportThreadpool().submit(task);
            }

            // Starting the bar is what begins the onProgress callbacks.
            progress.start();

        }
        catch (Throwable ex) {
            // Any Throwable during setup, including Errors, ends here. The bar is set to 100 with
            // an interrupted caption, the user is notified, the formatted exception is appended to
            // the log, and the cached file name is dropped.
            log.error(ex);
            progress.setPercent(100,ResManager.loadKDString("异常中断","PersonImportingPlugin_0", "swc-hsas-formplugin", new Object[0]));
            getView().showErrorNotification(ResManager.loadKDString("导入过程中失败，请查看日志分析。","PersonImportingPlugin_5", "swc-hsas-formplugin", new Object[0]));
            ImportLogHelper.append(logId, ImportLogger.formatException(ex));
            //出错删除导入缓存
            SalaryFileImportDataTask.removeImportCache(mainEntityId,Sets.newHashSet(url));
        }
    }

    /**
     * Loads one bos_importlog row by primary key, sets a single property and saves the row
     * straight back.
     */
    private void updateImportLog(Object pkId, String propertyName, Object value) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(pkId, objType);
        dyn.set(propertyName, value);
        BusinessDataWriter.save(objType, new Object[]{dyn});
    }

    /**
     * Returns exactly two tasks in submission order, resolveExcel then importData, both of the
     * class chosen through entitySet.
     */
    private List<PersonImportDataTask> getDataTask(String mainEntityId, RequestContext requestConext, PersonImportConfig conf) {
        List<PersonImportDataTask> taskList = new ArrayList<>(2);
        if(entitySet.contains(mainEntityId)) {
            taskList.add(new SalaryFileImportDataTask(requestConext, conf, "resolveExcel"));
            taskList.add(new SalaryFileImportDataTask(requestConext, conf, "importData"));
        }else{
            taskList.add(new PersonImportDataTask(requestConext, conf, "resolveExcel"));
            taskList.add(new PersonImportDataTask(requestConext, conf, "importData"));
        }
        return taskList;
    }

    /**
     * Adds entityId_filename to the set stored under the current user id in the hsasimport cache,
     * starting a new set if none exists. It then writes the whole set back with 300 as the third
     * argument.
     */
    private void putImportCache(String mainEntityId, String url) {
        ISWCAppCache appCache = SWCAppCache.get("hsasimport");
        String userId = RequestContext.get().getUserId();
        Set<String> fileNames = (Set)appCache.get(userId,Set.class);

        if (null == fileNames) {
            fileNames = new HashSet<>();
        }
        fileNames.add(mainEntityId + "_" + PersonImportHelper.getImportFileName(url));
        appCache.put(userId, fileNames, 300);
    }

    public void onProgress(ProgressEvent evt) {
        // Progress stays 0 while the page cache has no snapshot. When parsing yields null, no
        // label is touched.
        int importProgress = 0;
        String cacheLogStr = this.getPageCache().get("Cached_Import_Logger");
        log.info("{}<----{}","Cached_Import_Logger",cacheLogStr);
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info!=null) {
            importProgress = info.getIntValue("progress");
            // A negative progress value signals failure. The bar is stopped and this tick reports
            // no progress.
            if (importProgress<0){
                importProgressError(info);
                return;
            }
            Label currRow = (Label)this.getControl("currentrow");
            Label rowCount = (Label)this.getControl("rowcount");
            Label handlecount = (Label)this.getControl("handlecount");
            // Row numbers are shown as offsets of the raw values. For example, rowindex 7 displays
            // 5 and lastrowindex 10 displays 7. The row labels update only once the offset current
            // row is zero or more.
            int row = info.getIntValue("rowindex") - 2;
            int lastrow = info.getIntValue("lastrowindex") - 3;
            int total = info.getIntValue("total");
            int succeed = info.getIntValue("succeed");
            if (row>=0){
                currRow.setText("" + row);
                rowCount.setText("" + lastrow);
            }
            handlecount.setText("" + total);
            // At 100 or more the result panel is shown. The method still continues, so
            // importProcessing can also run on the same tick.
            if (importProgress>=100) {
                importProgressDone(info,succeed);
            }
            // Once the offset last row is positive, every tick sets the bar's itime metadata to
            // 3000.
            if (lastrow>0) {
                importProcessing();
            }
        }
        // The returned value drives the bar itself.
        evt.setProgress(importProgress);
    }

    private void importProcessing(){
        Map<String, Object> meta=new HashMap();
        meta.put("itime",3000);
        this.getView().updateControlMetadata("progressbarap",meta);

    }

    /**
     * Hides the progress area and the cancel button. With any failures, it fills the success and
     * failure count labels and shows the failure panel and OK button; otherwise it shows the
     * all-success panel with the success count. Either panel then gets its gr metadata set to 1.
     */
    private void importProgressDone(JSONObject info, int succeed){
        getView().setVisible(false,new String[]{"importpanel","btncancel"});
        int failed = info.getIntValue("failed");
        if (failed>0) {
            Label successLabel = (Label)this.getControl("success");
            Label failLabel = (Label)this.getControl("failed");
            successLabel.setText("" + succeed);
            failLabel.setText("" + failed);
			getView().setVisible(true,new String[]{"failpanel", "btnok"});
            Map<String, Object> notHidden=new HashMap();
            notHidden.put("gr",1);
            this.getView().updateControlMetadata("failpanel", notHidden);
        }else{
            Label success = (Label)this.getControl("successall");
            success.setText("" + succeed);
            getView().setVisible(true,new String[]{"successpanel" });
            Map<String, Object> notHidden=new HashMap();
            notHidden.put("gr",1);
            this.getView().updateControlMetadata("successpanel", notHidden);
        }
    }

    private void importProgressError(JSONObject info){
        // Uses the snapshot's err text when that key exists, and otherwise a generic unknown-error
        // message.
        String err = info.containsKey("err")? (String) info.get("err"): ResManager.loadKDString("导入过程遇到未知错误。","PersonImportingPlugin_1", "swc-hsas-formplugin", new Object[0]);
        getView().showErrorNotification(err);
        ProgressBar progressbar = (ProgressBar)this.getControl("progressbarap");
        progressbar.stop();
    }

    @Override
    public void click(EventObject evt) {
        IFormView view = this.getView();
        String controlKey = ((Control)evt.getSource()).getKey();
        switch (controlKey) {
            case "btndetails":
                detialsClick();
                break;
            // OK reopens the import start form in the current form. It carries over the entity id,
            // close callback, parent page and hastaxfileperm value, so another import can begin.
            case "btnok":
                FormShowParameter importShowParameter = new FormShowParameter();
                importShowParameter.setFormId("hsas_person_importstart");
                importShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                importShowParameter.setCustomParam("entityid", view.getFormShowParameter().getCustomParam("entityid"));
                importShowParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
                importShowParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
                importShowParameter.setCustomParam("hastaxfileperm",view.getFormShowParameter().getCustomParam("hastaxfileperm"));
                view.showForm(importShowParameter);
                break;
            case BT_SHOW_RESULT:
                // The log record opens as a new main tab from the parent view, using the log id
                // saved when the import started. The parent's pending actions are sent before this
                // dialog closes.
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());

                String pkId = this.getPageCache().get("IMPORT_PROGRESS_ID");
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("bos_importlog");
                parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
                parameter.setParentPageId(view.getFormShowParameter().getParentPageId());
                parameter.setPkId(pkId);
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // When the parent is a list, its bill form id is passed along as ParentEntityId.
                if( null != view.getParentView() && view.getParentView().getFormShowParameter() instanceof ListShowParameter){
                    parameter.getCustomParams().put("ParentEntityId", ((ListShowParameter)view.getParentView().getFormShowParameter()).getBillFormId());
                }
                parentView.showForm(parameter);
                view.sendFormAction(parentView);
                view.close();
                break;
        }
    }

    /**
     * Looks up the bos_importlog row whose billno equals ImportDataTask's cache key for this
     * entity and page, and reads only its data field.
     */
    private void detialsClick() {
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityid");
        DynamicObject taskData = QueryServiceHelper.queryOne("bos_importlog",
            "data",
            new QFilter[]{
                new QFilter("billno","=",
                    ImportDataTask.getCacheKey(entityId,this.getView().getPageId()))
        });
        String jsonData;
        // A missing row or blank data shows a not-found error, and nothing is downloaded.
        if(null == taskData || StringUtils.isBlank( jsonData = taskData.getString("data"))) {
            getView().showErrorNotification(ResManager.loadKDString("日志数据不存在。","PersonImportingPlugin_2", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        JSONObject data = JSON.parseObject(jsonData);

        // Each value of the info object is treated as a serialized ImportLogger. Any failure while
        // reading or converting them shows a message instead of propagating.
        try {
            JSONObject info = data.getJSONObject("info");

            for (Object obj: info.values()) {
                downloadDetail(obj);
            }
        }catch(Exception e){
            this.getView().showMessage(ResManager.loadKDString("提取下载地址失败。可能是因为日志格式太旧，请手动从日志中提取地址并在地址栏下载。","PersonImportingPlugin_4", "swc-hsas-formplugin", new Object[0]));
        }
    }

    private void downloadDetail(Object obj) {
        ImportLogger logger = JSONObject.parseObject(((JSONObject)obj).toJSONString(), ImportLogger.class);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // When an error file exists, it is added as a client download action with a fixed suffix
        // appended. Without one, the logger's state is reported instead.
        if (StringUtils.isNotBlank(logger.getErrFile())) {
            proxy.addAction("download", logger.getErrFile() + "&a=t");
        }else{
            detailClickErrorShow(logger);
        }
    }

    private void detailClickErrorShow(ImportLogger logger) {
        // Failures without an error file get a try-later notice. Otherwise the logger's trimmed
        // text is shown, but only when it is non-empty.
        if (logger.getFailed()>0)
            getView().showErrorNotification(ResManager.loadKDString("请稍后再试","PersonImportingPlugin_3", "swc-hsas-formplugin", new Object[0]));
        else{
            String msg = logger.toString().trim();
            if (!msg.isEmpty()){
                getView().showErrorNotification(msg);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if (parentView instanceof ListView) {
        }
    }

}
