/*
 * Runs the dialog that starts a payroll data import and hands out import templates, with its
 * behaviour chosen by the "entityid" parameter passed in by the opening page. An upload is
 * accepted only when the same user has no same-named file importing for this entity and the
 * sheet's first row names this entity; accepted files fill the "filename" and "filepath" fields
 * and swap the upload panel for the file panel. The OK button checks the stored path again and
 * then replaces this dialog with the importing progress page, passing the entity, the URL and the
 * import type. The download button either sends a salary file template URL to the browser or, for
 * tax records, stores the parent list's selection in the parent page cache and opens a modal
 * exporting page. A "startvalidate" flag in this view's page cache links the row check to the
 * upload validation.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsas.business.dataport.salaryfile.SalaryFileImportHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员信息导入，模板下载，弹出导入开始页面
 */
public class PersonStartImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log log = LogFactory.getLog(PersonStartImportPlugin.class);
    /**
     * Callback id that links the confirm box in exportTaxTemplate to the branch in confirmCallBack
     * that opens the export-all page.
     */
    private static final String EVENT_COMMFIREEXPORT = "commfireExport";

    /*
     * (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#initialize()
     */
    @Override
    public void initialize() {
        // The OK button starts the import, the download button provides a template, and the reset
        // button clears the chosen file.
        addClickListeners("btnok", "btndownload", "btnresetfile");
        Image uploadImage = this.getControl("btnupload");
        // Uploads from this image control reach upload(UploadEvent), which validates the file
        // before it can be imported.
        uploadImage.addUploadListener(this);
    }

    /*
     * (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The file panel stays hidden until upload() accepts a file, and upload() then also hides
        // the upload panel.
        getView().setVisible(Boolean.FALSE, "filepanel");
        getView().setEnable(Boolean.FALSE, "keyfields");

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The opening page supplies the entity id, which later selects the visible import types,
        // the template, the duplicate key and the expected first-row tag.
        String entityId = (String)showParameter.getCustomParam("entityid");
        hideImportType(entityId);

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Label title = this.getControl("title");
        title.setText(mainEntityType.getDisplayName().toString());
    }

    /**
     * Hides the import type options that do not apply to the entity. An empty or unknown entity id
     * leaves both options visible.
     */
    private void hideImportType(String entityId) {
        // 如果是薪资导入，无覆盖导入
        // 如果是人员导入，无覆盖导入
        // 如果是扣税，没有创建导入
        if (!SWCStringUtils.isEmpty(entityId)) {
            switch (entityId) {
                case "hsas_person":
                    getView().setVisible(Boolean.FALSE, new String[]{"override"});
                    break;
                case "hsas_salaryfile":
                    getView().setVisible(Boolean.FALSE, new String[]{"override"});
                    break;
                case "hsas_taxfiletmp":
                    getView().setVisible(Boolean.FALSE, new String[]{"new"});
                    // Only the override option remains visible for tax records, so the model value
                    // is forced to match it; getTransferData later passes this value on as "type".
                    this.getModel().getDataEntity().set("importtype", "override");
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
     */
    @Override
    public void click(EventObject evt) {
        switch (((Control)evt.getSource()).getKey()) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String entityId = (String)showParameter.getCustomParam("entityid");
                // True only for the salary file entity when the opener granted tax file
                // permission. It decides which template is generated and whether checkExcelFormat
                // does any checking.
                boolean isIncludeTax = getIsIncludeTax();

                if (!SWCStringUtils.isEmpty(entityId)) {
                    // Stays empty for tax records and unknown entities, so the browser download
                    // below is skipped. Tax templates go through the modal exporting page.
                    String downUrl = "";
                    switch (entityId) {
                        // 薪资导入
                        case "hsas_salaryfile":
                            if (isIncludeTax) {
                                // With tax permission, the template is built from the combined
                                // salary and tax relation, so its third row carries the column
                                // that checkExcelFormat looks for.
                                ImportEntityRel importEntityRel = PersonImportHelper.getSalaryAndTaxTempImportEntityRel();
                                downUrl = SalaryFileImportHelper.getImportTemplate(importEntityRel);
                            } else {
                                downUrl = SalaryFileImportHelper.getImportTemplate(PersonImportHelper.getSalaryFileImportEntityRel());
                            }
                            break;
                        // 扣税记录导入
                        case "hsas_taxfiletmp":
                            exportTaxTemplate();
                            break;
                        default:
                            break;
                    }
                    // 有模板地址时才下载
                    if (!SWCStringUtils.isEmpty(downUrl)) {
                        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                        // Asks the client to download the template from the generated URL.
                        clientViewProxy.addAction("download", downUrl);
                    }
                }
                break;
            case "btnresetfile":
                // Clearing "filepath" makes importData refuse to run until another file passes
                // upload().
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
                break;
            default:
                break;
        }
    }

    /**
     * 导出模板
     */
    private void exportTaxTemplate() {
        // Assumes the dialog was opened from a page whose list control is "billlistap"; the export
        // covers that list's selected rows.
        IFormView parentView = this.getView().getParentView();
        BillList billList = (BillList)parentView.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> selectIds = new ArrayList<>(selectedRows.size());
        selectedRows.forEach(obj -> selectIds.add((Long)obj.getPrimaryKeyValue()));

        // The cache belongs to the parent page, whose id is passed as "targetpageid" so the
        // exporting page can read "selectIds" and "total".
        SWCPageCache pageCache = new SWCPageCache(parentView);

        // With nothing selected, the user is asked to export all rows; for example, a list count
        // of 25 gives a prompt for 25 documents. "total" is stored before the answer, and the page
        // opens only after Yes in confirmCallBack.
        if (selectIds.size() == 0) {
            int count = billList.queryBillDataCount();
            String message = String.format(Locale.ROOT,
                ResManager.loadKDString("当前操作将导出%d张单据，是否导出？", "PersonStartImportPlugin_3", "swc-hsas-formplugin", new Object[0]), count);
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(EVENT_COMMFIREEXPORT, this));
            pageCache.put("total", String.valueOf(count));
            return;
        }

        // With three rows selected, for example, the ids and a total of "3" are cached and the
        // page opens at once with isExportAll false.
        pageCache.put("selectIds", selectIds);
        pageCache.put("total", String.valueOf(selectIds.size()));
        openExportingPage(false);
    }

    /**
     * Opens the modal exporting page in import mode. isExportAll tells it whether to export the
     * whole list or only the cached selection.
     */
    private void openExportingPage(boolean isExportAll) {
        IFormView formView = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryfile_exporting");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 父页面传递下来的权限
        showParameter.setCustomParam("hastaxfileperm", formView.getFormShowParameter().getCustomParam("hastaxfileperm"));
        showParameter.setCustomParam("entityName", ResManager.loadKDString("模板", "PersonStartImportPlugin_4", "swc-hsas-formplugin", new Object[0]));

        showParameter.setCustomParam("targetpageid", this.getView().getParentView().getPageId());// 回调给要导出的页签
        showParameter.setCustomParam("isexportall", isExportAll);
        showParameter.setCustomParam("isimport", true);
        formView.showForm(showParameter);
    }

    /**
     * 确认导出后打开导出页面
     *
     * @param e 提示框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer on the export callback opens the export-all page; other answers and
        // callback ids do nothing.
        if (e.getResult() == MessageBoxResult.Yes) {
            // 导出操作后，跳转到导出请求页面
            switch (e.getCallBackId()) {
                case EVENT_COMMFIREEXPORT:
                    openExportingPage(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 执行导入按钮
     */
    private void importData() {
        // "filepath" is set only by a successful upload and cleared by reset.
        String url = (String)this.getModel().getValue("filepath");
        if (StringUtils.isBlank(url)) {
            getView().showErrorNotification(
                ResManager.loadKDString("请先上传数据文件后操作。", "PersonStartImportPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // The duplicate check runs again here because the shared cache is read fresh on each call
        // and may have changed since the upload.
        boolean isDuplicateImport = isDuplicateImport(url);
        if (isDuplicateImport) {
            throw new KDBizException(ResManager.loadKDString("同样名称的文件正在导入中, 请查看导入结果查询。",
                "PersonStartImportPlugin_2", "swc-hsas-formplugin", new Object[0]));
        }

        // Returns false only for salary file imports with tax permission whose third header row
        // lacks the tax column. Every other case passes.
        boolean isOkFormat = checkExcelFormat(url);
        if (!isOkFormat) {
            throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。",
                "PersonStartImportPlugin_5", "swc-hsas-formplugin", new Object[0]));
        }

        Map<String, Object> transferData = getTransferData(url);

        // 打开导入进度页面
        IFormView formView = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_person_importing");
        // The progress page replaces this dialog and keeps the same parent page and close
        // callback, so the opener still gets notified when the import flow ends.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setParentPageId(formView.getFormShowParameter().getParentPageId());
        CloseCallBack closeCallBack = formView.getFormShowParameter().getCloseCallBack();
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        showParameter.setCustomParams(transferData);
        // Set after setCustomParams so the permission flag travels together with the transfer
        // data.
        showParameter.setCustomParam("hastaxfileperm", formView.getFormShowParameter().getCustomParam("hastaxfileperm"));

        formView.showForm(showParameter);
    }

    /**
     * 校验导入的excel表格格式是否正确，目前只校验了扣税记录导入
     *
     * @param url
     *            ：文件url
     * @return boolean
     */
    private boolean checkExcelFormat(String url) {
        boolean isIncludeTax = getIsIncludeTax();
        FileService service = FileServiceFactory.getAttachmentFileService();
        // Collects only non-empty rows; since reading stops past sheet row 2, index 2 exists only
        // when sheet rows 0, 1 and 2 all have data.
        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        try (InputStream in = service.getInputStream(url)) {
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    Map<Integer, String> data = row.getData();
                    if (data != null && data.size() > 0) {
                        if (row.getRowNum() > 2) {
                            // Throwing is the only way shown here to stop the reader early. The
                            // catch below logs the exception and keeps the rows already collected.
                            throw new KDBizException("break");
                        }
                        dataHead.add(data);
                    }
                }
            });
        } catch (Exception ex) {
            log.error(ex);
        }

        // 导入扣税记录校验
        if (isIncludeTax && dataHead.size() >= 3) {
            // 取第三行表头
            Map<Integer, String> headRow = dataHead.get(2);
            for (Map.Entry<Integer, String> column : headRow.entrySet()) {
                // One header cell containing the tax column key is enough to accept a salary file
                // that includes tax data.
                if (column.getValue().contains("addtaxfilecheckbox")) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * 是否导入薪资扣税记录
     * @return
     */
    private boolean getIsIncludeTax() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entityId = (String)showParameter.getCustomParam("entityid");
        // A missing permission parameter counts as no permission; a present one must be a Boolean
        // for the cast.
        boolean hasTaxFilePerm = showParameter.getCustomParam("hastaxfileperm") == null ? false : (boolean)showParameter.getCustomParam("hastaxfileperm");

        // 是薪资导入，并且含有扣税记录导入权限才允许导入扣税记录
        if (hasTaxFilePerm && !SWCStringUtils.isEmpty(entityId) && "hsas_salaryfile".equals(entityId)) {
            return true;
        }

        return false;
    }

    /**
     * 传递单据上面的参数到进度页面
     *
     * @param url
     *            ：文件url
     * @return Map<String,Object>
     */
    private Map<String, Object> getTransferData(String url) {
        // "entityid" and "url" are read by the progress page along with "type".
        Map<String, Object> importData = new HashMap<>();
        IFormView formView = this.getView();
        importData.put("entityid", formView.getFormShowParameter().getCustomParam("entityid"));
        importData.put("url", url);
        // The type is the "importtype" set on this form.
        importData.put("type", this.getModel().getValue("importtype"));
        return importData;
    }

    /**
     * 上传后载入文件名和路径 模板校验
     * 
     * @param evt
     *            上传事件
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used, and an empty event is ignored.
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String)urls[0];

            boolean isDuplicateImport = isDuplicateImport(url);
            // Rejects the upload itself, so a file that is already importing under the same name
            // never reaches the form.
            if (isDuplicateImport) {
                throw new KDBizException(ResManager.loadKDString("同样名称的文件正在导入中, 请查看导入结果查询。",
                    "PersonStartImportPlugin_2", "swc-hsas-formplugin", new Object[0]));
            }

            FileService service = FileServiceFactory.getAttachmentFileService();
            boolean isSuccess = validateImportFile(view, service, url);
            // On failure, validateImportFile has already shown the error, and the panels and file
            // fields stay as they were.
            if (isSuccess) {
                view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
                view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});

                IDataModel model = this.getModel();
                // Keeps the text after the last slash, so ".../imp/data.xlsx" gives "data.xlsx". A
                // URL with no slash is kept whole because lastIndexOf returns -1.
                model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
                model.setValue("filepath", url);
            }
        }
    }

    /**
     * 校验导入的文件是否有误
     * 
     * @param view
     * @param service
     * @param url 导入文件url
     * @return
     */
    private boolean validateImportFile(IFormView view, FileService service, String url) {
        // Reads the whole sheet and passes each row to validateTheFirstLineImportFile, which acts
        // only on row 0. Errors are shown as notifications and turned into false instead of being
        // rethrown.
        boolean isSuccess = true;
        try (InputStream in = service.getInputStream(url)) {
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    validateTheFirstLineImportFile(view, row);
                }
            });
            SWCPageCache pageCache = new SWCPageCache(view);
            Boolean startValidate = pageCache.get("startvalidate", Boolean.class);
            // A null flag means row 0 never reached the check, for example in an empty sheet, so
            // the file is rejected.
            if (null == startValidate) {
                throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。",
                    "PersonStartImportPlugin_1", "swc-hsas-formplugin", new Object[0]));
            }
        } catch (KDException e) {
            // A KDException thrown during reading or the flag check shows its own message.
            view.showErrorNotification(e.getMessage());
            isSuccess = false;
        } catch (Throwable e) {
            // Any other failure, such as a first cell without " # ", gets the generic template
            // format message.
            view.showErrorNotification(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。",
                "PersonStartImportPlugin_1", "swc-hsas-formplugin", new Object[0]));
            isSuccess = false;
        }
        return isSuccess;
    }

    private void validateTheFirstLineImportFile(IFormView view, SheetHandler.ParsedRow row) {
        if (row.getRowNum() == 0) {
            // Row 0's first cell must read "<text> # <entity id>"; for "X # hsas_person" the split
            // gives "hsas_person", which is compared with the entity id ignoring case. A cell
            // without the separator makes index 1 throw, and validateImportFile reports that too.
            if (row.isEmpty() || !row.get(0).split(" # ")[1].equalsIgnoreCase((String)view.getFormShowParameter().getCustomParam("entityid"))) {
                throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。",
                    "PersonStartImportPlugin_1", "swc-hsas-formplugin", new Object[0]));
            }
            SWCPageCache pageCache = new SWCPageCache(view);
            // Marks that row 0 passed, which lets validateImportFile accept the file after reading
            // finishes.
            pageCache.put("startvalidate", Boolean.TRUE);
        }
    }

    /**
     * 判断导入文件是否重复导入
     *
     * @param url
     *            ：文件路径
     * @return boolean
     */
    private boolean isDuplicateImport(String url) {
        boolean isDuplicateImport = false;
        ISWCAppCache appCache = SWCAppCache.get("hsasimport");
        String entityId = (String)getView().getFormShowParameter().getCustomParam("entityid");
        String userId = RequestContext.get().getUserId();
        Set<String> fileNames = (Set<String>)appCache.get(userId, Set.class);
        if (null != fileNames && fileNames.contains(entityId + "_" + PersonImportHelper.getImportFileName(url))) {
            isDuplicateImport = true;
        }
        return isDuplicateImport;
    }

}
