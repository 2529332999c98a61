/*
 * Runs an import dialog for a table-like entry on another open form. initialize collects the
 * IDataPort plugins bound to that form and takes the import settings from the last one; every
 * later step reads that plugin list and config. Download builds a template through the plugins.
 * Upload parses the spreadsheet into header maps and data-row maps, and the last plugin validates
 * them. The OK button reads the stored file again, opens a modal progress form, runs every
 * plugin's dataImport and afterImport, then writes per-row messages into a copy of the workbook
 * and uploads that copy.
 */
package kd.swc.hsas.formplugin.web.cal.paynode.imports;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.xml.rpc.holders.BooleanWrapperHolder;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig.ImportType;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 动态实体实体录入开始导入编辑页面，负责展示快速导入提示信息，检查模板合法性
 */
public class DynamicEntryImportStartEdit extends AbstractFormPlugin
        implements UploadListener {

    private static Log log = LogFactory.getLog(DynamicEntryImportStartEdit.class);
    //导入页面回调方法
    public static final String IMPORT_START_CLOSECALLBACK = "ImportStartCloseCallBack";
    //上传附件绑定的字段
    private static final String FILEPATH = "filepath";
    //将上传模板后的提示面板默认隐藏
    private static final String FILEPANEL = "filepanel";
    // 模板前两行是快速导入静态内容，将其忽略
    private static final Integer fixHRowHeight = 3;

    /**
     * Plugins of the entry form that implement IDataPort, kept in plugin order. Hook events
     * (before/after download, dataImport, afterImport) go to each of them, while single-answer
     * calls such as config, validation, row data, row count and exporter go only to the last
     * element.
     */
    private List<IDataPort> dataPortService;

    // 模板配置信息的获取也是委托给IDataPort来获取
    private ImportConfig importConfig;

    private final String SWC_HSBP_FORMPLUGIN = "swc-hsbp-formplugin";

    /**
     * Generic text shown when parsing fails with anything other than a KDBizException, so that raw
     * exception text is not shown to the user.
     */
    private final String IMPORT_START_ERROR = ResManager.loadKDString("详情请查日志分析",
        "DynamicEntryImportStartEdit_2", SWC_HSBP_FORMPLUGIN, new Object[0]);

    /**
     * importConfig is loaded only when at least one plugin was found, because
     * invokeGetImportConfig reads the last element of dataPortService; the plugin list must
     * therefore be filled first.
     */
    @Override
    public void initialize() {

        // All three buttons are routed through click() by their control keys.
        this.addClickListeners("btnok", "btndownload", "btnresetfile");

        Image label = getControl("btnupload");
        label.addUploadListener(this);

        dataPortService = getDataPortService();

        if (!dataPortService.isEmpty()) {
            importConfig = invokeGetImportConfig();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 关闭导入中间页面后，关闭当前页面
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ImportProcessCallBack")) {
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The file panel stays hidden until an upload passes validation, which swaps it with the
        // upload panel.
        this.getView().setVisible(false, FILEPANEL);
        this.getView().setEnable(false, "keyfields");
        Label label = this.getControl("title");
        // The title shows the display name of the entity held by the entry form, not of this
        // dialog.
        label.setText(getEntryView().getModel().getDataEntityType().getDisplayName().toString());
    }

    @Override
    public void upload(final UploadEvent evt) {
        Object[] urls = evt.getUrls();

        // Only the first uploaded URL is read; an empty upload does nothing.
        if (urls.length <= 0) {
            return;
        }

        final IFormView view = this.getView();
        final String url = (String) urls[0];
        final FileService service = FileServiceFactory.getAttachmentFileService();

        // Each parsed row is a map from zero-based column index to cell text. Header rows and data
        // rows are collected separately.
        final List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(importConfig.getHeadHeight());
        final List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(importConfig.getHeadHeight());
        // 是否存在有效的数据行
        final BooleanWrapperHolder hasRowDataWhenIsPartial = new BooleanWrapperHolder(false);

        // 表头结束位置
        final int endHeight = getEntryHeadEndHeight();
        // 一次性读取
        try (InputStream in = service.getInputStream(url)) {
            // The anonymous handler can only touch effectively final locals, so the Partial flag
            // lives in a mutable BooleanWrapperHolder that the handler sets and the code after
            // parsing reads.
            ExcelReader reader = new ExcelReader();
            reader.read(in, new SheetHandler() {

                @Override
                public void handleRow(ParsedRow row) {
                    // 列表起始位置为fixHRowHeight - 1
                    if (row.getRowNum() < fixHRowHeight - 1) {
                        // Rows are zero-based, and rows below fixHRowHeight - 1 (rows 0 and 1) are
                        // fixed quick-import text. With headHeight 2, endHeight is 2 + 3 - 1 = 4,
                        // so rows 2 to 4 become header and data starts at row 5.
                        return;
                    }
                    // 表头
                    if (row.getRowNum() <= endHeight) {
                        // The last header row added here is the field-caption row that
                        // invokeOnValidateTemplate cleans up.
                        dataHead.add(row.getData());
                    } else {
                        // 表数据
                        // 增量方式下，有有效数据则中断循环，提示用户
                        if (importConfig.getImportType() == ImportType.Partial) {
                            // In Partial mode data rows are not stored. The first non-empty row
                            // sets the flag and setInterrupt stops the reader, so any further rows
                            // are never parsed.
                            if (!row.isEmpty()) {
                                hasRowDataWhenIsPartial.value = true;
                                // 中断循环
                                setInterrupt(true);
                            }
                        } else {
                            // 全量方式，存储读入的数据
                            dataRow.add(row.getData());
                        }
                    }
                }

                @Override
                public void setRowCount(int rowCount) {
                    // Warns when the parsed row count plus the header end exceeds the configured
                    // maximum. For example, 997 + 4 = 1001 against a maximum of 1000 shows the
                    // message. Reading is not stopped here.
                    if (rowCount + getEntryHeadEndHeight() > importConfig.getMaxRowCount()) {
                        String formatString = MessageFormat.format("{0}{1}，{2}",
                            ResManager.loadKDString("最大行限制", "DynamicEntryImportStartEdit_0", SWC_HSBP_FORMPLUGIN),
                            importConfig.getMaxRowCount(),
                            ResManager.loadKDString("请修改后重新上传", "DynamicEntryImportStartEdit_1",
                                SWC_HSBP_FORMPLUGIN));
                        view.showMessage(formatString);
                    }
                }
            });
        } catch (KDBizException e) {
            // A KDBizException whose error code is ValidFile is swallowed, and the method
            // continues to validation with whatever rows were read. Any other code, or no code,
            // shows the message and stops.
            ErrorCode code = e.getErrorCode();
            if (code == null || !"ValidFile".equalsIgnoreCase(code.getCode())) {
                view.showErrorNotification(e.getMessage());
                return;
            }
        } catch (Throwable e) {
            // Any other failure while reading is logged and reported with the template-error
            // title, and the upload is abandoned.
            log.error(e);

            view.showMessage(ImportConstants.IMPORT_TEMPLATE_ERROR(),
                e instanceof KDBizException ? e.getMessage() : IMPORT_START_ERROR, MessageTypes.Default);
            return;
        }

        // 增量方式下，有效数据为0，直接返回提示
        if (importConfig.getImportType() == ImportType.Partial) {
            // In Partial mode, a file with no non-empty data row is rejected here before the
            // template is validated.
            if (!hasRowDataWhenIsPartial.value) {
                view.showMessage(ImportConstants.PARSED_INVALID_DATA(),
                    ImportConstants.LOGGING_DATA(), MessageTypes.Default);
                return;
            }
        }

        // Only the last plugin validates. When validation fails, the upload panel stays visible
        // and no file path is stored.
        ValidateResults validateResult = invokeOnValidateTemplate(dataHead, dataRow);
        if (validateResult.isSuccess()) {
            view.setVisible(true, FILEPANEL);
            view.setVisible(false, "uploadpanel");
            final IDataModel model = getModel();
            // The file name is the text after the last '/'. With no '/', lastIndexOf gives -1 and
            // the whole URL is used.
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            // importData reads this path back; an empty path blocks the import.
            model.setValue(FILEPATH, url);
        }
    }

    @Override
    public void click(EventObject evt) {

        Control source = (Control) evt.getSource();

        switch (source.getKey()) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                downloadTemplate();
                break;
            case "btnresetfile":
                // Clearing both fields makes importData refuse to run until a new file is uploaded
                // and validated.
                getModel().setValue("filename", "");
                getModel().setValue(FILEPATH, "");
                this.getView().setVisible(false, FILEPANEL);
                this.getView().setVisible(true, "uploadpanel");
                break;
        }
    }

    /**
     * 下载模板
     */
    private void downloadTemplate() {
        // Plugins get beforeDownLoadTemplate, then the template is exported, then
        // afterDownLoadTemplate, in that order.
        invokeBeforeDownLoadTemplate();
        startExport(getEntryView());
        invokeAfterDownLoadTemplate();
    }

    /**
     * 开始导出
     * @param entryView 动态实体所在视图
     */
    private void startExport(IFormView entryView) {
        // The entrykey custom parameter names the entry whose columns form the template.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entryKey = (String) showParameter.getCustomParam("entrykey");
        // 模板定义
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(entryView, entryKey);
        // Ignored columns are removed from the wrapper's containers in place, before captions are
        // read and before the exporter gets the wrapper, so they are left out of the template.
        SWCExportEntryHelper.removeIgnoreColumn(wrapper.getContainers(), importConfig.getIgnoreColumns());

        List<EntryColumnContainer> containers = wrapper.getContainers();
        try {
            // 字段名标识
            Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
            LocaleString caption = entryView.getModel().getProperty(entryKey).getDisplayName();
            String entryName = (caption == null || StringUtils.isBlank(caption.toString())) ? entryKey
                : caption.toString();

            // The entity type of the entry is looked up by entryKey among all entities of the
            // entry form's data type.
            EntityType entityType = (EntityType) getEntryView().getModel().getDataEntityType().getAllEntities()
                .get(entryKey);
            
            // The last plugin builds the exporter from the trimmed column layout and the import
            // config.
            ListExporter exporter = invokeGetExporterConfig(wrapper, entityType, importConfig);
            
            exporter.writeTemplate();
            
            // 计算表头高度
            int index = fixHRowHeight + SWCExportEntryHelper.calcSheetHeadHeight(containers);

            // 写入数据
            // 如果仅导入不存在的差量数据，不需要将已有的实体数据写入模板
            if (importConfig.getImportType() == ImportType.Complete) {
                // Only Complete mode fills the template with existing rows. The rows start at
                // fixHRowHeight plus the sheet head height, for example 3 + 2 = 5, which matches
                // the first data row that the readers expect.
                exporter.exportEntryTemplate(entryView.getModel(), invokeGetRowData(), captions, index, importConfig);
            }

            // 数据写入完成后，刷新
            String url = exporter.flush(entryView.getModel().getDataEntityType(), importConfig.getTemplateFileName());

            // 下载
            this.getView().download(UrlService.getAttachmentFullUrl(url));
            this.getView().sendFormAction(this.getView());
        } catch (Exception e) {
            log.error(e);
            // Export failures are logged and then rethrown unchecked, so they reach the form
            // framework.
            throw new RuntimeException(e);
        }
    }

    /**
     * 导入数据
     */
    private void importData() {

        // This path is the one stored by upload after validation succeeded.
        String url = this.getModel().getDataEntity().getString(FILEPATH);

        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作",
                "DynamicEntryImportStartEdit_8", SWC_HSBP_FORMPLUGIN, new Object[0]));
            return;
        }
        // 打开导入中间进度页面
        FormShowParameter showParameter = new FormShowParameter();
        // The progress form opens modally before parsing. Its page id is later used to bind the
        // ProgressHandler to it.
        showParameter.setFormId("hsbp_importing");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "ImportProcessCallBack"));
        this.getView().showForm(showParameter);

        // The file is read again from storage. Unlike upload, this pass has no Partial check and
        // keeps every data row, including empty ones.
        FileService service = FileServiceFactory.getAttachmentFileService();

        final List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(importConfig.getHeadHeight());
        final List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(importConfig.getHeadHeight());
        final IFormView view = this.getView();

        // 表头结束位置
        final int headEndHeight = getEntryHeadEndHeight();
        // 一次性读取
        try (InputStream in = service.getInputStream(url)) {
            ExcelReader reader = new ExcelReader();
            reader.read(in, new SheetHandler() {

                @Override
                public void handleRow(ParsedRow row) {
                    // 列表起始位置为fixHRowHeight - 1
                    if (row.getRowNum() < fixHRowHeight - 1) {
                        return;
                    }
                    // 表头
                    if (row.getRowNum() <= headEndHeight) {
                        dataHead.add(row.getData());
                    } else {
                        // 表数据
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (Throwable e) {
            log.error(e);

            view.showMessage(ImportConstants.IMPORT_TEMPLATE_ERROR(),
                e instanceof KDBizException ? e.getMessage() : IMPORT_START_ERROR, MessageTypes.Default);
            return;
        }

        // The last plugin decides how many rows count as real data, and that number is the
        // progress total.
        int total = this.invokeGetEffectiveDataRow(dataHead, dataRow);
        ProgressHandler handler =
            new ProgressHandler(total, this.getView().getView(showParameter.getPageId()));
        // Every plugin imports with the same event and handler. afterImport then runs for all
        // plugins before the error workbook is written.
        invokeDataImport(dataHead, dataRow, handler);
        // 提交
        invokeAfterImport(dataHead, dataRow);
        try {
            // A failure writing the error workbook is only logged; the import itself has already
            // finished.
            writeLog(handler, service, url);
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * Does nothing when the handler has no messages. Otherwise it reopens the uploaded workbook
     * and writes each row's messages, joined by ';', into column 0 of the first sheet; createCell
     * replaces whatever cell was in that column. The workbook is then saved to a temp file and
     * uploaded, and the resulting URL is handed to the handler.
     */
    private void writeLog(ProgressHandler processHandler, FileService service, String url) throws IOException {
        Map<Integer, List<String>> logCache;
        logCache = processHandler.getLogCache();

        if (logCache.isEmpty()) {
            return;
        }

        OutputStream out = null;
        FileItem fileItem = null;
        FileInputStream fileInputStream = null;
        try {
            XSSFWorkbook workbook = new XSSFWorkbook(service.getInputStream(url));
            XSSFSheet sheet = workbook.getSheetAt(0);
            // 表头最后一行
            int fieldRowNum = getEntryHeadEndHeight();
            XSSFRow fieldRow = sheet.getRow(fieldRowNum);
            // POI column width is in 1/256 of a character, so this sets column 0 to 20 characters.
            sheet.setColumnWidth(0, 20 * 256);
            // 取字段行最后一列位置
            int lastColIndex = fieldRow.getLastCellNum();

            Iterator<Row> rowIt = sheet.rowIterator();
            CellStyle cellStyle = getWarnTextStyle(workbook);
            String error = ResManager.loadKDString("错误信息", "DynamicEntryImportStartEdit_6",
                SWC_HSBP_FORMPLUGIN);

            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                Cell cell = row.createCell(0);
                int rowNum = row.getRowNum();
                // 添加边框
                if (rowNum > fixHRowHeight && rowNum <= fieldRowNum) {
                  cell.setCellStyle(setBorderStyle(workbook));
                }
                // Row 3 (fixHRowHeight) gets the error column heading instead of a message.
                if (rowNum == fixHRowHeight) {
                    cell.setCellStyle(setBorderStyle(workbook));
                    cell.setCellValue(error);
                    continue;
                }
                // Cache keys count from the first data row. With fieldRowNum 4, row 5 reads key 0
                // and row 6 reads key 1; header rows give negative keys, which normally have no
                // entry.
                List<String> logs = logCache.get(rowNum - fieldRowNum - 1);
                if (CollectionUtils.isNotEmpty(logs)) {
                    cell.setCellStyle(cellStyle);
                    cell.setCellValue(StringUtils.join(logs.toArray(), ";"));
                }

            }
            // The workbook is written to a temp file first so that it can be reopened as a stream
            // for the file service upload.
            File temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");

            out = new FileOutputStream(temp);
            out.flush();
            workbook.write(out);
            Calendar cal = Calendar.getInstance();
            String formatStr = ResManager.loadKDString("导入失败_{0}_{1}月{2}日.xlsx", "PayNodeDynamicEntryImportEdit_12", "swc-hsas-formplugin");
            // Calendar.MONTH is zero-based, hence the + 1. For example, a file written on 5 March
            // gets month 3 and day 5 in its name.
            String fileName = MessageFormat.format(formatStr, importConfig.getModelName(), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
            RequestContext ctx = RequestContext.getOrCreate();
            // A random UUID in the path keeps repeated imports from colliding in storage.
            String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), "hsas",
                "import" + UUID.randomUUID().toString(), fileName);
            fileInputStream = new FileInputStream(temp);
            fileItem = new FileItem(FilenameUtils.getName(fileName), path, fileInputStream);
            String uploadFileUrl = service.upload(fileItem);
            processHandler.setAndCacheErrorLogFile(uploadFileUrl);

        } catch (Exception e) {
            // Any failure while building or uploading the file is logged and not rethrown; the
            // streams are still closed in the finally block.
            log.error("错误日志文件生成失败，原因：", e);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage());
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage());
            }

            try {
                if (fileItem != null) {
                    fileItem.close();
                }
            } catch (final Exception e) {
                log.error(e.getMessage());
            }

        }
    }

    /**
     * Creates a new style on each call: thin borders, solid 25% grey fill, centred text. The
     * header loop calls it once per styled cell.
     */
    private XSSFCellStyle setBorderStyle(XSSFWorkbook workbook) {
        final XSSFCellStyle style = workbook.createCellStyle();

        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    /**
     * Builds one font-colour-only style, shared by all message cells in column 0.
     */
    private CellStyle getWarnTextStyle(XSSFWorkbook workbook) {
        XSSFFont font = workbook.createFont();
        font.setColor((short) 10);
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFont(font);
        return cellStyle;
    }

    // 获取模板中表头结束位置
    private int getEntryHeadEndHeight() {
        // Head height plus fixed rows minus one gives a zero-based row index. For example,
        // headHeight 2 gives 2 + 3 - 1 = 4.
        return importConfig.getHeadHeight() + fixHRowHeight - 1;
    }

    // 获取所有实现了IDataPort接口的插件，参照单据管理导入组件
    // FormViewPluginProxy.getPlugins()来获取
    private List<IDataPort> getDataPortService() {
        IFormView entryView = getEntryView();
        // Without an entry form no plugins can be found, and initialize then skips loading the
        // config.
        if (Objects.isNull(entryView)) {
            return Collections.emptyList();
        }

        // The plugin proxy of the entry form lists its plugins, and only those implementing
        // IDataPort are kept, in the same order.
        FormViewPluginProxy service = (FormViewPluginProxy) entryView.getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugIns = service.getPlugIns();

        List<IDataPort> dataPortPlugins = Lists
            .newArrayListWithExpectedSize(plugIns.size());
        for (IFormPlugin plugIn : plugIns) {
            if (plugIn instanceof IDataPort) {
                dataPortPlugins.add((IDataPort) plugIn);
            }
        }

        // When no plugin is bound, a message is shown and an empty list is still returned.
        if (dataPortPlugins.size() <= 0) {
            this.getView().showMessage(ResManager.loadKDString("请绑定至少一个导入服务插件",
                "DynamicEntryImportStartEdit_7", SWC_HSBP_FORMPLUGIN, new Object[0]));
        }

        return dataPortPlugins;
    }

    /**
     * 获得包含实体的视图
     *
     * @return 实体所在的视图
     */
    private IFormView getEntryView() {
        // The entryview custom parameter is the page id of the form that holds the entry.
        String entryViewPageId = (String) this.getView().getFormShowParameter().getCustomParam("entryview");
        return this.getView().getView(entryViewPageId);
    }

    private void invokeBeforeDownLoadTemplate() {

        DownLoadTemplateEvent event = new DownLoadTemplateEvent(this);

        for (IDataPort plugin : dataPortService) {
            plugin.beforeDownLoadTemplate(event);
        }
    }

    private void invokeAfterDownLoadTemplate() {

        DownLoadTemplateEvent event = new DownLoadTemplateEvent(this);

        for (IDataPort plugin : dataPortService) {
            plugin.afterDownLoadTemplate(event);
        }
    }

    /**
     * 调用IDataPort的getImportConfig接口获取模板配置
     * 仅调用一次，来自最后一个实现了IDataPort接口的插件
     * @return 模板配置
     */
    private ImportConfig invokeGetImportConfig() {
        // The config comes from the last plugin only. A missing head height is filled in before
        // the config is kept.
        IDataPort dataPort = dataPortService.get(dataPortService.size() - 1);
        ImportConfig importConfig = dataPort.getImportConfig();
        setEntryHeadHeight(importConfig);
        return importConfig;
    }

    /**
     * 调用IDataPort的getRowData接口获取实体数据行
     * @return 实体数据行
     */
    private DynamicObjectCollection invokeGetRowData() {
        IDataPort dataPort = dataPortService.get(dataPortService.size() - 1);
        return dataPort.getRowData();
    }

    /**
     * 如果实现没有提供表头高度，需要给表头高度设置默认值
     */
    private void setEntryHeadHeight(ImportConfig importConfig) {
        // A positive head height from the plugin is kept as it is. Zero or less is replaced by the
        // height computed from the entry's column layout.
        if (importConfig.getHeadHeight() > 0) {
            return;
        }

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entryKey = (String) showParameter.getCustomParam("entrykey");
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(getEntryView(), entryKey);
        // 计算表头高度
        int height = SWCExportEntryHelper.calcSheetHeadHeight(wrapper.getContainers());

        importConfig.setHeadHeight(height);
    }

    private ValidateResults invokeOnValidateTemplate(final List<Map<Integer, String>> dataHead,
        final List<Map<Integer, String>> dataRow) {

        // 对列名进行转换，去除*，且已经是国际化后的字符串
        Map<Integer, String> map = dataHead.get(dataHead.size() - 1);
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            String value = entry.getValue();
            if (value.contains("*")) {
                String trim = value.replaceFirst("\\*", "").trim();
                entry.setValue(trim);
            }
        }

        DataImportEvent event = new DataImportEvent(this, dataHead, dataRow);

        IDataPort dataPort = dataPortService.get(dataPortService.size() - 1);
        return dataPort.onValidateTemplate(event);
    }

    private void invokeDataImport(final List<Map<Integer, String>> dataHead,
        final List<Map<Integer, String>> dataRow, ProgressHandler handler) {

        // All plugins receive the same event carrying the progress handler, through which they can
        // report progress and per-row messages.
        DataImportEvent event = new DataImportEvent(this, dataHead, dataRow);
        event.setProcessHandler(handler);

        for (IDataPort plugin : dataPortService) {
            plugin.dataImport(event);
        }
    }

    private void invokeAfterImport(final List<Map<Integer, String>> dataHead,
        final List<Map<Integer, String>> dataRow) {

        // afterImport gets a new event built without a progress handler.
        DataImportEvent event = new DataImportEvent(this, dataHead, dataRow);

        for (IDataPort plugin : dataPortService) {
            plugin.afterImport(event);
        }
    }

    /**
     * 调用IDataPort的getEffectiveDataRow接口计算动态实体行实际行数，来自最后一个实现了IDataPort接口的插件
     * @param dataHead 解析的表头
     * @param dataRow 解析的表体
     */
    private int invokeGetEffectiveDataRow(final List<Map<Integer, String>> dataHead,
        final List<Map<Integer, String>> dataRow) {

        DataImportEvent event = new DataImportEvent(this, dataHead, dataRow);

        // The count comes only from the last plugin, as with the config and validation.
        IDataPort dataPort = dataPortService.get(dataPortService.size() - 1);
        return dataPort.getEffectiveDataRow(event);
    }
    
    /**
     * 调用IDataPort的getExporterConfig接口,来自最后一个实现了IDataPort接口的插件
     */
    private ListExporter invokeGetExporterConfig(EntryColumnWrapper wrapper, EntityType entryType,
            ImportConfig importConfig) {
        // Only the last plugin supplies the exporter used to write and flush the template.
        IDataPort dataPort = dataPortService.get(dataPortService.size() - 1);
        return dataPort.getExporterConfig(wrapper, entryType, importConfig);
    }
}
