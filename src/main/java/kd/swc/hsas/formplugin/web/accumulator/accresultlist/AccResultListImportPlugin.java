/*
 * Drives batch import of accumulator results from this list form. It opens the import dialog,
 * supplies the import settings, checks the uploaded file's header rows against a header rebuilt
 * from the entry metadata, and hands the data rows to either the "new" importer or the adjustment
 * importer. After the import it writes an import log record, which the history view later finds by
 * bill-number prefix and current user. The dialog's "importtype" value steers every hook: for
 * "new" imports the dimension and adjustment columns are dropped and the downloaded template is
 * reshaped, so the template a user downloads matches what validation later expects.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 累加结果批量导入
 */
public class AccResultListImportPlugin extends SWCDataBaseEdit implements IDataPort {

    /**
     * Used only by copyList, to record failures when a row map cannot be re-instantiated.
     */
    private static Log log = LogFactory.getLog(AccResultListImportPlugin.class);
    /**
     * Passed to ImportConfig.setMaxRowCount as the row limit for one import.
     */
    private static final int MAXROWCOUNT = 5000;

    private static final String SWC_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * Serves two roles: afterDoOperation opens the import dialog on this operation key, and
     * onValidateTemplate uses it as the operation-log key for upload outcomes.
     */
    private static final String IMPORT_DATA = "donothing_importdata";
    /**
     * writeImportLog builds bill numbers from this prefix and accResultImportDetails filters on
     * "billno like prefix%", so both must keep the same value for history records to be found.
     */
    private static final String IMPORT_BILLNO_PREFIX = "IMPORT_ACCRESULT_";
    /**
     * Compared with the dialog's "importtype" value and with the import context's type; any other
     * value, such as "override", takes the adjustment path.
     */
    private static final String IMPORTTYPE_NEW = "new";
    private static final String VIEW_IMPORT_RESULT = "donothing_importdetails";

    /**
     * Keys dropped from the entry columns for "new" imports, both when template metas are loaded
     * (filterContainers) and when the uploaded header is validated, so the generated and expected
     * headers stay aligned.
     */
    private static final List<String> IGNORECOLUMN_KEY_LIST = Arrays.asList(
			"dimension1",
            "dimension2",
            "dimension3",
            "dimension4",
            "dimension5",
            "adjustamount",
            "adjustreason"
    );


    /**
     * 打开导入设置界面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The base class handles the operation first; the dialog is only opened afterwards for the
        // import key.
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 导入数据
        if (SWCStringUtils.equals(operateKey, IMPORT_DATA)) {
            FormShowParameter importShowParameter = new FormShowParameter();
            // Tells the dialog which entity the data belongs to; the entry key and page id below
            // let it reach this view's "entryentity" grid.
            importShowParameter.setCustomParam("entityid", getView().getEntityId());
            // 导入设置表单ID
            importShowParameter.setFormId("hsas_accresultimport");
            // 设置导入类型选项值
            importShowParameter.setCustomParam("showImportType", "new,override");
            // 隐藏导入类型选项
            importShowParameter.setCustomParam("hideImportType", "radiofield2");
            // 设置单据体标识
            importShowParameter.setCustomParam("entrykey", "entryentity");
            // 设置单据体所在的视图
            importShowParameter.setCustomParam("entryview", getView().getPageId());
            // 关闭回调
			importShowParameter.setCloseCallBack(new CloseCallBack(this,"ImportStartCloseCallBack"));
            // The dialog is modal, and the close callback registered above leads to
            // closedCallBack, which refreshes this list.
            importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			importShowParameter.setCaption(ResManager.loadKDString("将数据导入到累加器","AccResultListImportPlugin_0",SWC_FORMPLUGIN,new Object[0]));
            getView().showForm(importShowParameter);
        }
    }

    /**
     * 获取导入配置信息。用于指定业务实体及导入相关配置等
     */
    @Override
    public void onGetImportConfig(OnGetImportConfigEvent evt) {
        ImportConfig config = new ImportConfig();
        // Complete import type, with rows capped at MAXROWCOUNT on the next line.
        config.setImportType(ImportConfig.ImportType.Complete);
        config.setMaxRowCount(MAXROWCOUNT);

        StringBuilder templateFirstName = new StringBuilder();
		templateFirstName.append(ResManager.loadKDString("累加结果","AccResultListImportPlugin_1",SWC_FORMPLUGIN,new Object[0]));
        // The caption is the localized name followed by " # hsas_accresult".
        templateFirstName.append(" # hsas_accresult");
        config.setTemplateCaption(templateFirstName.toString());
		String modelName = ResManager.loadKDString("累加结果调整","AccResultListImportPlugin_2",SWC_FORMPLUGIN,new Object[0]);
        config.setModelName(modelName);

        LocalDate now = LocalDate.now();
		String templateNamePrefix = ResManager.loadKDString("数据模板_累加结果调整数据模板_","AccResultListImportPlugin_3",SWC_FORMPLUGIN,new Object[0]);
        // Each "%02d" zero-pads to two digits with Locale.ROOT digits, so a month of 3 and a day
        // of 7 add "0307" to the prefix.
        config.setTemplateFileName(templateNamePrefix + String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth()));
        StringBuilder templateWarningInfo = new StringBuilder();
		templateWarningInfo.append(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求","AccResultListImportPlugin_4",SWC_FORMPLUGIN,new Object[0]))
				.append('\n');
		templateWarningInfo.append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段","AccResultListImportPlugin_5",SWC_FORMPLUGIN,new Object[0]))
				.append('\n');
		templateWarningInfo.append(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）","AccResultListImportPlugin_6",SWC_FORMPLUGIN,new Object[0]))
				.append('\n');
		templateWarningInfo.append(ResManager.loadKDString("3、档案编号不为空时，必填","AccResultListImportPlugin_23",SWC_FORMPLUGIN,new Object[0]))
				.append('\n');
		templateWarningInfo.append(ResManager.loadKDString("4、累加子维度不为空时，必填","AccResultListImportPlugin_24",SWC_FORMPLUGIN,new Object[0]));
        // Four instruction lines joined by '\n' with no trailing newline; for "new" imports
        // setWarningRow later replaces this text in the template with a different fourth line.
        config.setTemplateWarningInfo(templateWarningInfo.toString());
        evt.setImportConfig(config);
    }

    /**
     * 模板校验
     */
    @Override
    public void onValidateTemplate(DataImportEvent evt) {
        // 导入预览界面
        AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
        // 导入类型
        String importType = (String)source.getView().getModel().getValue("importtype");
        // 读取模板表头数据
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        // 读取模板数据行
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        // 获取模板字段配置
        List<Map<String, Object>> columns = geEntryColumns(getView());
        // 忽略字段过滤
        Set<String> ignoreColumns = new HashSet<>(16);
        // 初始化导入可忽略如下字段配置
        if (IMPORTTYPE_NEW.equals(importType)) {
            // Must mirror loadCustomEntryMetas: a "new" template was generated without these
            // columns, so they are removed from the expected header too, or every new-type upload
            // would fail the comparison.
            ignoreColumns.addAll(IGNORECOLUMN_KEY_LIST);
        }
        // 获取字段操作信息
        List<EntryColumnContainer> containers = getEntryColumnContainers(columns, ignoreColumns);
        // 计算表头高度
        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(containers);
        // 获取表头信息
        List<Map<Integer, String>> dataHeadSource = getSourceHeadData(containers, headHeight);
        // One result object is returned on every path; failed() is only called on the two
        // rejection branches below.
        ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
        // Rows are compared by position and cells by column index, so a reordered, renamed or
        // extra column rejects the whole file.
        if (!isEqualCollection(dataHeadSource, dataHead)) {
            validateResult.failed();
            source.getView().showErrorNotification(ImportConstants.IMPORT_TEMPLATE_ERROR());
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge(
                    "上传失败，导入模板格式错误。", "AccResultListImportPlugin_8", "swc-hsas-formplugin");
            // Each outcome, failure or success, is written as an operation-log entry under the
            // import operation key.
            SWCOpLogServiceHelper.addOpLog(getView(), IMPORT_DATA, "", enumBridge, new String[0]);
            evt.setValidateResults(validateResult);
            return;
        }

        // 判断导入记录是否有效
        List<Map<Integer, String>> copyList = copyList(dataRow);
        // An upload with header rows but no data rows ends here; rows that copyList could not copy
        // are dropped, so they do not count as data.
        if (null == copyList || copyList.size() == 0) {
            validateResult.failed();
            source.getView().showMessage(ImportConstants.PARSED_INVALID_DATA(), ImportConstants.LOGGING_DATA(), MessageTypes.Default);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge(
                    "上传失败，未解析到有效数据。", "AccResultListImportPlugin_9", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(), IMPORT_DATA, "", enumBridge, new String[0]);
            evt.setValidateResults(validateResult);
            return;
        }
        // 校验通过
        MultiLangEnumBridge enumBridge = new MultiLangEnumBridge(
                "文件上传成功", "AccResultListImportPlugin_10", "swc-hsas-formplugin");
        // Reached only when the header matches and at least one data row was copied.
        SWCOpLogServiceHelper.addOpLog(getView(), IMPORT_DATA, "", enumBridge, new String[0]);
        evt.setValidateResults(validateResult);
    }

    /**
     * 导入
     */
    @Override
    public void dataImport(DataImportEvent evt) {
        // Read from the import context here, while the other hooks read the dialog model's
        // "importtype" field.
        String importType = evt.getImportContext().getImportType();
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        ProgressHandler processHandler = evt.getProcessHandler();

        //  导入
        if (IMPORTTYPE_NEW.equals(importType)) {
            // A fresh importer is built per call with the shared progress handler, which
            // afterImport later reads for totals and failures.
            AccResultImportNewPlugin importNewPlugin = new AccResultImportNewPlugin(processHandler);
            importNewPlugin.dataImport(dataRow);
        } else {
            // Every type other than "new" goes to the adjustment importer.
            AccResultImportAdjustDataPlugin importAdjustDataPlugin = new AccResultImportAdjustDataPlugin(processHandler);
            importAdjustDataPlugin.dataImport(dataRow);
        }
    }

    /**
     * 导入后
     */
    @Override
    public void afterImport(DataImportEvent evt) {
        ProgressHandler processHandler = evt.getProcessHandler();
        String srcFile = evt.getFilePath();
        // Uses the handler's total and failed-row counts plus its error-file path, so it must run
        // after dataImport has filled them.
        writeImportLog(processHandler.getTotal(), processHandler.getFailedRow(),
                getImportData(processHandler.getErrorLogFile(), processHandler.getFailedRow(),
                        processHandler.getTotal(), srcFile));
    }

    /**
     * 按钮点击事件的前置处理
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // 操作按钮标识
        String operateKey = operate.getOperateKey();
        // 查看导入历史记录
        if (SWCStringUtils.equals(operateKey, VIEW_IMPORT_RESULT)) {
            // Only the history-view key is intercepted; other operations pass through after the
            // base handling.
            accResultImportDetails();
        }
    }

    /**
     * Builds the JSON that ImportLogHelper.logAll stores. With srcFile "a.xlsx", total 10 and
     * failed 2 the result is
     * {"complete":true,"info":{"a.xlsx":{...,"failed":2,"lastRowIndex":10,"rowIndex":0,"total":10}}},
     * with empty "delRows" and "logCache".
     */
    private String getImportData(String failPath, int failed, int total, String srcFile) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("delRows", new ArrayList(1));
        dataObj.put("errFile", failPath);
        dataObj.put("failed", failed);
        dataObj.put("lastRowIndex", total);
        dataObj.put("logCache", new HashMap(1));
        dataObj.put("rowIndex", 0);
        dataObj.put("srcFile", srcFile);
        dataObj.put("total", total);
        JSONObject pathObj = new JSONObject();
        pathObj.put(srcFile, dataObj);
        JSONObject retObj = new JSONObject();
        retObj.put("complete", Boolean.TRUE);
        retObj.put("info", pathObj);
        return retObj.toJSONString();
    }

    /**
     * 批量导入详情
     */
    private void accResultImportDetails() {
        ListShowParameter importDetailsShowParameter = new ListShowParameter();
        importDetailsShowParameter.setFormId("bos_list");
        importDetailsShowParameter.setBillFormId("bos_importlog");
		importDetailsShowParameter.setCaption(ResManager.loadKDString("累加结果导入结果","AccResultListImportPlugin_21",SWC_FORMPLUGIN,new Object[0]));
        // 查看类型:打开新的标签页
        importDetailsShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 过滤条件
        QFilter filter = new QFilter("billno", "like", IMPORT_BILLNO_PREFIX + "%");
        // Limits the history to records created by the current user; newest first via "createtime
        // desc".
        filter.and("creator", "=", RequestContext.get().getCurrUserId());
        ListFilterParameter filterParameter = new ListFilterParameter(
                Lists.newArrayList(filter),"createtime desc");
        importDetailsShowParameter.setListFilterParameter(filterParameter);
        getView().showForm(importDetailsShowParameter);
    }

    /**
     * 写入导入日志
     */
    private void writeImportLog(int total, int fail, String dataStr) {
        // The bill number is the prefix plus this page's id, so imports run from the same page
        // share a bill number, while create still adds a separate record per import.
        String billNo = IMPORT_BILLNO_PREFIX + this.getView().getPageId();
        String name = ResManager.loadKDString("累加结果批量导入详情","AccResultListImportPlugin_20",SWC_FORMPLUGIN,new Object[0]);
        Object pkId = ImportLogHelper.create(billNo, name);
        // Stores the JSON from getImportData with the row counts on the record created just above.
        ImportLogHelper.logAll(pkId, dataStr, total, fail);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes the list after any child form with a close callback closes, including the
        // import dialog, so newly imported results appear.
        this.getView().updateView();
    }

    @Override
    public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
        // 读取单据体字段信息
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(getView(), "entryentity");
        AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
        // 获取导入类型字段值
        String importType = (String)importPlugin.getView().getModel().getValue("importtype");
        // For "new" imports, the ignored columns are left out of the template that is generated
        // from these metas.
        if (IMPORTTYPE_NEW.equals(importType)) {
            // 初始化导入可忽略如下字段
            wrapper.setContainers(filterContainers(wrapper.getContainers()));
        }
        // Other import types get the full column set unchanged.
        evt.setEntryColumnWrapper(wrapper);
    }

    private List<EntryColumnContainer> filterContainers(List<EntryColumnContainer> containers) {
        // 为空直接返回
        if (containers == null) {
            // A null list is returned as is; an empty list yields a new empty list.
            return containers;
        }
        // Keeps the original column order and skips only keys found in IGNORECOLUMN_KEY_LIST.
        List<EntryColumnContainer> list = new ArrayList<>(containers.size());
        Set<String> ignoreSet = new HashSet<>(IGNORECOLUMN_KEY_LIST.size());
        for (String ignoreStr : IGNORECOLUMN_KEY_LIST) {
            ignoreSet.add(ignoreStr);
        }
        for (EntryColumnContainer entry : containers) {
            if (ignoreSet.contains(entry.getKey())) {
                continue;
            }
            list.add(entry);
        }
        return list;
    }

    @Override
    public void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
        // 导入弹窗
        AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
        // 导入类型
        String importType = (String)importPlugin.getView().getModel().getValue("importtype");
        if (IMPORTTYPE_NEW.equals(importType)) {
            // An empty collection means a "new" template is written with no existing rows filled
            // in; for other types the event's data is left untouched.
            evt.setDynamicObjectCollection(new DynamicObjectCollection());
        }
    }

    @Override
    public void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
        // 导入弹窗
        AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
        // 导入类型
        String importType = (String)importPlugin.getView().getModel().getValue("importtype");
        if (IMPORTTYPE_NEW.equals(importType)) {
            // The sheet is looked up by the entry's localized display name, so the name must match
            // the language the template was written in.
            EntityType entityType = (EntityType) getModel().getDataEntityType().getAllEntities().get("entryentity");
            SXSSFWorkbook wb = evt.getWb();
            // 获取单据体Sheet, 模板Sheet名称为单据体显示名称
            SXSSFSheet sheet = wb.getSheet(entityType.getDisplayName().getLocaleValue());
            // 设置模板说明
            setWarningRow(wb, sheet);
            // 获取标题行
            SXSSFRow titleRow = sheet.getRow(3);
            // 处理标题行
            setNoMustCellTitle(titleRow, 5, wb);
            setMustCellTitle(titleRow, 6, wb);
            setMustCellTitle(titleRow, 9, wb);
        }
    }

    @Override
    public void getTemplateFileName(OnGetImportConfigEvent evt) {
        AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
        // 获取导入类型
        String importType = (String)importPlugin.getView().getModel().getValue("importtype");
        // 是否初始导入
        if (IMPORTTYPE_NEW.equals(importType)) {
            // Only "new" imports get a name here; for other types no config is set on the event.
            ImportConfig config = new ImportConfig();
            config.setTemplateFileName("");
            LocalDate now = LocalDate.now();
			String templateNamePrefix = ResManager.loadKDString("数据模板_累加结果初始化数据模板_","AccResultListImportPlugin_26",SWC_FORMPLUGIN,new Object[0]);
            // Same zero-padded month-and-day suffix as in onGetImportConfig, but with the
            // initialization-template prefix.
            config.setTemplateFileName(templateNamePrefix + String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth()));
            evt.setImportConfig(config);
        }
    }

    /**
     * 设置标题必须标识
     * @param titleRow 标题行
     * @param cellIndex 单元格Index
     * @param wb 工作簿
     */
    private void setMustCellTitle(SXSSFRow titleRow, int cellIndex, SXSSFWorkbook wb) {
        SXSSFCell cell = titleRow.getCell(cellIndex);
        String value = cell.getStringCellValue();
        // "*" is prefixed to the existing caption, so a caption "X" becomes "*X".
        value = "*" + value;
        cell.setCellValue(value);
        // 获取原先样式
        CellStyle style = cell.getCellStyle();
        // 创建新字体对象
        Font requriedFont = wb.createFont();
        // 设置字体颜色
        requriedFont.setColor(Font.COLOR_RED);
        // The new red font is applied to the style object already on the cell rather than to a
        // fresh style.
        style.setFont(requriedFont);
    }

    /**
     * 设置标题非必须标识
     * @param titleRow 标题行
     * @param cellIndex 单元格Index
     * @param wb 工作簿
     */
    private void setNoMustCellTitle(SXSSFRow titleRow, int cellIndex, SXSSFWorkbook wb) {
        SXSSFCell cell = titleRow.getCell(cellIndex);
        String value = cell.getStringCellValue();
        // Drops the first character unconditionally, so "*X" becomes "X"; the caption must be
        // non-empty and begin with the marker for this to give the plain name.
        value = value.substring(1, value.length());
        cell.setCellValue(value);
        // 获取原先样式
        CellStyle style = cell.getCellStyle();
        // 创建新字体对象
        Font font = wb.createFont();
        // 设置字体颜色
        font.setColor(Font.COLOR_NORMAL);
        // Resets the cell's existing style to a font with the normal colour.
        style.setFont(font);
    }

    /**
     * 修改第二行说明
     */
    private void setWarningRow(SXSSFWorkbook wb, SXSSFSheet sheet) {
        // Row index 1 holds the instruction text in its first cell.
        SXSSFRow warningRow = sheet.getRow(1);
        SXSSFCell warningCell = warningRow.getCell(0);
        StringBuilder templateWarningInfo = new StringBuilder();
		templateWarningInfo.append(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求","AccResultListImportPlugin_4",SWC_FORMPLUGIN,new Object[0]))
				.append('\n');
		templateWarningInfo.append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段","AccResultListImportPlugin_5",SWC_FORMPLUGIN,new Object[0]))
				.append('\n');
		templateWarningInfo.append(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）","AccResultListImportPlugin_6",SWC_FORMPLUGIN,new Object[0]))
				.append('\n');
		templateWarningInfo.append(ResManager.loadKDString("3、档案编号不为空时，必填","AccResultListImportPlugin_23",SWC_FORMPLUGIN,new Object[0]))
				.append('\n');
		// The fourth line here is about decimal places and replaces the one from
		// onGetImportConfig; the first three lines are the same.
		templateWarningInfo.append(ResManager.loadKDString("4、累加结果值数据小数位数将按累加器的币种精度或数据精度进行处理","AccResultListImportPlugin_27",SWC_FORMPLUGIN,new Object[0]));
        warningCell.setCellValue(templateWarningInfo.toString());
        // 创建新样式
        CellStyle warningStyle = wb.createCellStyle();
        warningCell.setCellStyle(warningStyle);
        // 创建新字体对象
        Font font = wb.createFont();
        warningStyle.setFont(font);
        // 设置字体颜色
        font.setColor((short) 10);
    }

    public List<Map<String, Object>> geEntryColumns(IFormView entryView) {
        // The metadata map must hold the column definitions under "metas"; the "entryentity"
        // columns are then pulled out of it.
        Map<String, Object> map = SWCExportEntryHelper.invokeLoadCustomControlMetas(entryView);
        return SWCExportEntryHelper.getEntryColumnsFromMeta((Map<String, Object>) map.get("metas"), "entryentity");
    }

    private List<EntryColumnContainer> getEntryColumnContainers(List<Map<String, Object>> columns,
                                                               Set<String> ignoreSet) {
        // Converts raw column maps into containers; removeIgnoreColumn then edits that same list
        // in place, which is then returned.
        EntryColumnWrapper wrapper = SWCExportEntryHelper.convertToEntryColumnInfo(columns);
        List<EntryColumnContainer> containers = wrapper.getContainers();
        // 忽略字段
        SWCExportEntryHelper.removeIgnoreColumn(containers, ignoreSet);
        return containers;
    }

    /**
     * 根据单据体列信息获取导入模板表头信息
     *
     * @param containers 单据体列wrapper
     * @param headHeight 单据体表头高度
     * @return 模板表头信息
     */
    private List<Map<Integer, String>> getSourceHeadData(List<EntryColumnContainer> containers, int headHeight) {
        // Column ids follow the iteration order of this caption map, which must match the order
        // fillSheetHeadArray uses for the caption rows.
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        Map<Integer, String> entryColId = this.getEntryFiledId(captions);
        // 单据体标题
        String[][] headArray = new String[headHeight][captions.size()];
        // 将EntryColumnWrapper对象转换二维数组
        SWCExportEntryHelper.fillSheetHeadArray(containers, headArray, 0, 0);
        // 数组转成map
        List<Map<Integer, String>> headList = this.getEntryHeadStructs(headArray);
        // With headHeight 2 and three captions the list holds three maps: {0,1,2} to column ids,
        // then the two caption rows.
        List<Map<Integer, String>> dataHeadSource = Lists.newArrayListWithCapacity(headHeight + 1);
        dataHeadSource.add(entryColId);
        dataHeadSource.addAll(headList);
        return dataHeadSource;
    }

    private Map<Integer, String> getEntryFiledId(Map<String, KeyValue> captions) {
        Map<Integer, String> result = new HashMap<Integer, String>(16);
        int index = 0;
        // Indexes start at 0 and follow key iteration order, giving positional column ids.
        for (String key : captions.keySet()) {
            result.put(index, key);
            index++;
        }
        return result;
    }

    public List<Map<Integer, String>> getEntryHeadStructs(String[][] strArray) {
        List<Map<Integer, String>> resultList = new ArrayList<>(strArray.length);
        for (int i = 0; i < strArray.length; i++) {
            Map<Integer, String> map = new HashMap<>(strArray[i].length);
            for (int j = 0; j < strArray[i].length; j++) {
                // Null cells are left out, so a row {"A", null, "B"} becomes {0:"A", 2:"B"} and
                // its size counts only filled cells.
                if (null != strArray[i][j]) {
                    map.put(j, strArray[i][j]);
                }
            }
            resultList.add(map);
        }
        return resultList;
    }

    public boolean isEqualCollection(List<Map<Integer, String>> beCompareList, List<Map<Integer, String>> compareList) {
        // Null on either side or a different number of rows is a mismatch.
        if (null == beCompareList || null == compareList || beCompareList.size() != compareList.size()) {
            return false;
        }

        for (int i = 0; i < beCompareList.size(); i++) {
            // Rows are compared pairwise by position, stopping at the first unequal pair.
            if (!chekMapEqual(beCompareList.get(i), compareList.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean chekMapEqual(Map<Integer, String> map, Map<Integer, String> beCompareMap) {
        // The maps must be the same size; then only the first map's keys are walked.
        if (map.size() != beCompareMap.size()) {
            return false;
        } else {
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                // Null values and keys absent from the second map both compare as the empty
                // string.
                String m1value = entry.getValue() == null ? "" : entry.getValue();
                String m2value = beCompareMap.get(entry.getKey()) == null ? "" : beCompareMap.get(entry.getKey());
                if (!m1value.equals(m2value)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 复制当前导入记录。
     */
    private List<Map<Integer, String>> copyList(List<Map<Integer, String>> dataRows) {
        // The new list is sized for every row but may end up shorter if some copies fail.
        List<Map<Integer, String>> deepCopyList = new ArrayList<>(dataRows.size());
        for (Map<Integer, String> dataRow : dataRows) {
            try {
                // Creates an empty map of the row's own runtime class through its no-argument
                // constructor and copies the entries into it; keys and values are shared, not
                // cloned.
                Map newInstance = dataRow.getClass().newInstance();
                newInstance.putAll(dataRow);
                deepCopyList.add(newInstance);
            } catch (InstantiationException e) {
                // A row whose map class cannot be instantiated is logged and skipped, so the
                // caller sees fewer rows.
                log.error(e);
            } catch (IllegalAccessException e) {
                log.error(e);
            }
        }
        return deepCopyList;
    }
}
