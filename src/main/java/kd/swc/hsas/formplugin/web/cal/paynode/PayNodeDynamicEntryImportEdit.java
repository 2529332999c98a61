/*
 * Imports and exports the time-window entry grid of a pay node dialog opened from a parent page,
 * using an Excel template. Export builds the template columns and, when the import type is
 * Complete, writes the grid rows into the workbook and downloads it. Import runs through the
 * IDataPort callbacks: onValidateTemplate checks the header rows and the period numbers and names,
 * then dataImport parses each row into PayNodeScmEntity objects, merges them with the parent
 * page's existing entries and stores the result in the page cache. closedCallBack reads that
 * cache, returns it to the parent view and closes the dialog. The order of caption keys from the
 * entry column metadata fixes the column positions: three fixed columns first, then a start and an
 * end column for each pay node, keyed as prefix_nodeId.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.swc.hsas.business.paynode.PayNodeCacheHelper;
import kd.swc.hsas.business.paynode.PayNodeHelper;
import kd.swc.hsas.common.dto.PayNodeScmEntity;
import kd.swc.hsas.formplugin.web.cal.paynode.imports.IDataPort;
import kd.swc.hsas.formplugin.web.cal.paynode.imports.ImportConfig;
import kd.swc.hsas.formplugin.web.cal.paynode.imports.ListExporter;
import kd.swc.hsas.formplugin.web.cal.paynode.imports.ListTemplateExporter;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.util.ZipSecureFile;

/**
 * @description: 时间窗口导入导出
 */
public class PayNodeDynamicEntryImportEdit extends SWCDataBaseEdit implements IDataPort {
    private static final Log LOGGER = LogFactory.getLog(PayNodeDynamicEntryImportEdit.class);
    /**
     * Maps a 0-based sheet column index to its letter for the format error in dataImport, e.g.
     * caption index 3 is file column 4, which prints as 'E'.
     */
    private static final char[] ALPHABET = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * Per-period change flag in the grid. Export shows "1" as yes and anything else as no, and
     * getRowData leaves out periods whose row holds "0".
     */
    private static final String COMBOFIELD = "combofield";
    private static final String CALPERIODNUMBER = "calperiodnumber";
    private static final String PERIODNUMBER = "periodnumber";

    @Override
    public void registerListener(EventObject e) {
        // 父页面数据及功能权限校验
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(getView().getParentView(), false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Import and export both require the same modify permission item before they do anything;
        // checkPermission throws if the user lacks it.
        if (StringUtils.equals("donothing_import", operateKey)) {
            // 导入按钮校验修改权限
            checkPermission("4715a0df000000ac", ResManager.loadKDString("修改", "PayNodeDynamicEntryPlugin_17", "swc-hsas-formplugin"));
            ValidateResult result = new ValidateResult();
            result.setSuccess(true);
            if (result.isSuccess()) {
                // Opens the import start page with this plugin as the data port. closedCallBack
                // handles the close event whose action id is ImportStartCloseCallBack.
                IDataPort.openImportWindow(getView(), this, ResManager.loadKDString("时间窗口导入起始页", "PayNodeDynamicEntryImportEdit_4", "swc-hsas-formplugin"),
                    "hsas_importstart");
            } else {
                IFormView pareView = getView().getParentView();
                for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
                    pareView.showErrorNotification(errorInfo.getMessage());
                    getView().sendFormAction(pareView);
                }
            }
        }
        if (StringUtils.equals("donothing_export", operateKey)) {
            // 导出按钮校验修改权限
            checkPermission("4715a0df000000ac", ResManager.loadKDString("修改", "PayNodeDynamicEntryPlugin_17", "swc-hsas-formplugin"));
            doExport();
        }
    }

    /**
     * Checks the current user's permission item on the hsas_paynodescm entity and throws a
     * KDBizException carrying the no-permission tip for opName, so the caller stops at this point.
     */
    private void checkPermission(String permItemId, String opName) {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId,"/UHMBBGZQ65X", "hsas_paynodescm", permItemId);
        if (!hasPerm) {
            throw new KDBizException(SWCPermissionServiceHelper.getNoPermTips(opName));
        }
    }

    private void doExport() {
        // The POI minimum inflate ratio is switched off for the whole export and put back in the
        // finally block, so the global setting is restored even if the export throws.
        double minInflateRatio = ZipSecureFile.getMinInflateRatio();
        ZipSecureFile.setMinInflateRatio(-1);
        try {
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(getView(), "entryentity");
        EntityType entityType = (EntityType)getView().getModel().getDataEntityType().getAllEntities().get("entryentity");
        ImportConfig importConfig = this.getExportConfig();
        // One width and one required flag for each of the four leading sheet columns.
        // getListExporter then appends one entry to each list for every node-time caption.
        List<Integer> colWidths = Lists.newArrayList(1, 1, 1, 5);
        List<Integer> mustInput = Lists.newArrayList(0, 0, 0, 0);
        // 如果是历史版本添加版本号
        if (this.isHis()) {
            // History pages get one more leading column, which is appended before the node-time
            // columns are added.
            colWidths.add(1);
            mustInput.add(0);
        }
        ListExporter exporter = this.getListExporter(wrapper, entityType, importConfig, colWidths, mustInput);
        exporter.writeTemplate();
        // No columns are ignored here, so the caption map and head height are taken from every
        // entry column, including the change flag.
        List<EntryColumnContainer> containers = getEntryColumnContainers(geEntryColumns(getView()), Sets.newHashSet());
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        // Data rows start three rows below the computed header height.
        int index = SWCExportEntryHelper.calcSheetHeadHeight(containers) + 3;
        if (importConfig.getImportType() == kd.swc.hsbp.business.export.entity.ImportConfig.ImportType.Complete) {
            EntryGrid grid = (EntryGrid)getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("entryentity");
            // Round-trips the grid rows through serialize and deserialize so the yes/no text
            // written below changes only the export copy and not the form model.
            DynamicObjectCollection entryEntityExport = (DynamicObjectCollection)PayNodeHelper
                .deserialize((byte[])(byte[])PayNodeHelper.serialize(entryEntity));
            // When rows are selected, only those rows are exported, taken from the copy too. With no
            // selection, the full copy of every entry is kept.
            List<DynamicObject> entryEntityCopy = new ArrayList<>(entryEntityExport);
            if (selectRows.length > 0) {
                entryEntityExport.clear();
            }
            for (int selectRow : selectRows) {
                entryEntityExport.add(entryEntityCopy.get(selectRow));
            }
            // 是否变更 转多语言
            entryEntityExport.forEach(dy -> {
                // The flag is replaced by localized yes/no text: "1" becomes yes, and any other
                // value, null included, becomes no.
                dy.set(COMBOFIELD,"1".equals(dy.getString(COMBOFIELD)) ? ResManager.loadKDString("是", "PayNodeDynamicEntryPlugin_11", "swc-hsas-formplugin")
                    : ResManager.loadKDString("否", "PayNodeDynamicEntryPlugin_12", "swc-hsas-formplugin"));
            });
            exporter.exportEntryTemplate(getView().getModel(), entryEntityExport, captions, index, importConfig);
        }
        // flush writes the workbook as an attachment. Its URL is made absolute for the download,
        // and the form action pushes the download to the client.
        String url = exporter.flush(getView().getModel().getDataEntityType(), importConfig.getTemplateFileName());
        this.getView().download(UrlService.getAttachmentFullUrl(url));
        this.getView().sendFormAction(getView());
        } finally {
            ZipSecureFile.setMinInflateRatio(minInflateRatio);
        }
    }

    private ImportConfig getExportConfig() {
        ImportConfig importConfig = this.getImportConfig();
        // The file name is the localized export-result caption plus the month-day suffix from
        // getSuffix. The same text is also set as the warning info.
        String templateFileName = ResManager.loadKDString("时间窗口导出结果_", "PayNodeDynamicEntryImportEdit_6", "swc-hsas-formplugin")
            + this.getSuffix();
        importConfig.setTemplateFileName(templateFileName);
        importConfig.setTemplateWarningInfo(templateFileName);
        Set<String> ignoreSet = this.getIgnoreColumns(geEntryColumns(this.getView()));
        ImportConfig config = new ImportConfig();
        config.setImportType(kd.swc.hsbp.business.export.entity.ImportConfig.ImportType.Complete);
        config.setIgnoreColumns(ignoreSet);
        return importConfig;
    }

    @Override
    public ImportConfig getImportConfig() {
        List<Map<String, Object>> columns = geEntryColumns(getView());
        Set<String> ignoreSet = getIgnoreColumns(columns);
        ImportConfig config = new ImportConfig();
        config.setImportType(kd.swc.hsbp.business.export.entity.ImportConfig.ImportType.Complete);
        // Caps the import at 10000 rows and excludes the change flag column from the template
        // through the ignore set.
        config.setMaxRowCount(10000);
        config.setClearColumns(Sets.newHashSet());
        config.setIgnoreColumns(ignoreSet);
        config.setTemplateCaption("");
        config.setTemplateWarningInfo(ResManager.loadKDString(
            "请直接填写蓝色区域，不要修改本次导入的模板。时间单元格的填写格式：yyyy-MM-dd HH:mm:ss。",
            "PayNodeDynamicEntryImportEdit_7", "swc-hsas-formplugin"));
        config.setModelName(ResManager.loadKDString("时间窗口", "PayNodeDynamicEntryImportEdit_8", "swc-hsas-formplugin"));
        HashMap<String, String> fieldAnnotation = Maps.newHashMap();
        fieldAnnotation.put("calperiodname","cal_period_name");
        config.setFieldAnnotation(fieldAnnotation);
        String templateFileName =
            ResManager.loadKDString("时间窗口导入模板_", "PayNodeDynamicEntryImportEdit_5", "swc-hsas-formplugin") + this.getSuffix();
        config.setTemplateFileName(templateFileName);
        return config;
    }

    /**
     * Builds a month-day stamp with two digits each, e.g. 3 July gives "0703". It uses Locale.ROOT
     * so the digits do not depend on the user's locale.
     */
    private String getSuffix() {
        LocalDate now = LocalDate.now();
        return String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
    }

    @Override
    public DynamicObjectCollection getRowData() {
        // Builds the template rows: one row per period of the parent model, numbered from 1. Each
        // row holds the period reference, number, name and a "start ~ end" date range. A period
        // with no grid row gets an empty flag and is still included.
        List<DynamicObject> periods = getPeriods(isHis());
        IDataModel thisModel = getView().getModel();
        DynamicObjectCollection entryEntity = thisModel.getEntryEntity("entryentity");
        // Collectors.toMap throws IllegalStateException if two grid rows share a period number.
        Map<Object, DynamicObject> periodMap =
            entryEntity.stream().collect(Collectors.toMap(entry -> entry.getString(CALPERIODNUMBER), Function.identity()));
        DynamicObjectCollection dyColl =
            new DynamicObjectCollection(entryEntity.getDynamicObjectType(), null);
        List<String> captions = Lists.newArrayList(this.getCaptions().keySet());
        Map<String, DynamicObject> payNode = this.getPayNodeHisEntry();
        int seq = 1;
        for (DynamicObject period : periods) {
            String combo = Optional.ofNullable(periodMap.get(period.get(PERIODNUMBER))).map(per -> per.getString(COMBOFIELD)).orElse("");
            // Only periods explicitly flagged "0" are dropped; "1" and missing rows both pass.
            if ("0".equals(combo)) {
                continue;
            }
            DynamicObject dy = dyColl.addNew();
            dy.set("seq", seq++);
            dy.set("calperiod", period);
            dy.set(CALPERIODNUMBER, period.get(PERIODNUMBER));
            dy.set("calperiodname", period.get("periodname"));
            Date startDate = period.getDate("startdate");
            Date endDate = period.getDate("enddate");
            String dateRange = SWCDateTimeUtils.formatDate(startDate) + " ~ " + SWCDateTimeUtils.formatDate(endDate);
            dy.set("daterange", dateRange);
            // Caption indices from 3 on are node-time columns keyed like starttime_nodeId.
            // Splitting on "_" gives the prefix and the node id, which is looked up in the
            // parent's pay node entries. A start column whose node has starttimebox off is
            // pre-filled with the localized no-limit text, and every other time cell is left
            // blank.
            for (int j = 3; j < captions.size(); j++) {
                String caption = captions.get(j);
                String[] fieldIds = caption.split("_");
                DynamicObject payNodeDy = payNode.get(fieldIds[1]);
                boolean enable = payNodeDy.getBoolean("starttimebox");
                if (!enable && fieldIds[0].startsWith("start")) {
                    dy.set(caption, ResManager.loadKDString("不限制", "PayNodeDynamicEntryPlugin_0", "swc-hsas-formplugin"));
                }
            }
        }
        return dyColl;
    }

    @Override
    public ListExporter getExporterConfig(EntryColumnWrapper wrapper, EntityType entryType, ImportConfig importConfig) {
        // Removes the ignored columns from the wrapper before the exporter is built, so the sheet
        // columns match getImportConfig's ignore set.
        SWCExportEntryHelper.removeIgnoreColumn(wrapper.getContainers(), importConfig.getIgnoreColumns());
        List<Integer> colWidths = Lists.newArrayList(1, 1, 1, 5);
        List<Integer> mustInput = Lists.newArrayList(0, 0, 0, 0);
        return this.getListExporter(wrapper, entryType, importConfig, colWidths, mustInput);
    }

    /**
     * Widths and required flags must line up with the sheet columns. The caller's lists are
     * extended in place with width 2 for each node-time caption. The required flag is 0 for a
     * disabled node's start column and 1 otherwise. For example, three fixed captions plus two
     * nodes give widths [1,1,1,5,2,2,2,2].
     */
    private ListExporter getListExporter(EntryColumnWrapper wrapper, EntityType entryType, ImportConfig importConfig,
        List<Integer> colWidths, List<Integer> mustInput) {
        Map<String, DynamicObject> payNode = this.getPayNodeHisEntry();
        ListExporter exporter = new ListTemplateExporter(wrapper, entryType, importConfig);
        List<String> captions = Lists.newArrayList(this.getCaptions().keySet());
        for (int i = 3; i < captions.size(); i++) {
            colWidths.add(2);
            String caption = captions.get(i);
            String[] fieldIds = caption.split("_");
            DynamicObject payNodeDy = payNode.get(fieldIds[1]);
            boolean enable = payNodeDy.getBoolean("starttimebox");
            if (!enable && fieldIds[0].startsWith("start")) {
                mustInput.add(0);
            } else {
                mustInput.add(1);
            }
        }
        exporter.setColWidths(colWidths.toArray(new Integer[0]));
        exporter.setMustInput(mustInput.toArray(new Integer[0]));
        return exporter;
    }

    /**
     * Periods come from the parent view's model, with isHis choosing the history page mode.
     */
    private List<DynamicObject> getPeriods(boolean isHis) {
        IDataModel model = this.getView().getParentView().getModel();
        return PayNodeHelper.getPeriods(getView(), model, isHis);
    }

    /**
     * Tells whether the parent page is a history page; this decides the extra export column and
     * which periods are used during validation.
     */
    private boolean isHis() {
        IFormView parentView = getView().getParentView();
        return BaseDataHisHelper.isHisPage(parentView);
    }

    @Override
    public ValidateResults onValidateTemplate(DataImportEvent evt) {
        // 模板校验
        // 1. 首行列头校验
        // 2. 期间编码、期间名称是否匹配，期间编码是否存在
        // 表头新增一列顺序，去掉
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        // Column 0 of both header rows is the sequence column, which the expected header built
        // from captions does not have. It is dropped from the event's header maps before the
        // comparison.
        dataHead.get(0).remove(0);
        dataHead.get(1).remove(0);
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        AbstractFormPlugin source = (AbstractFormPlugin)evt.getSource();
        List<Map<String, Object>> columns = geEntryColumns(this.getView());
        List<EntryColumnContainer> containers = this.getEntryColumnContainers(columns, getIgnoreColumns(columns));
        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(containers);
        // Expected header: row 0 maps each position to its field key, and the rows after it hold
        // the caption text. The imported header must have exactly as many rows.
        List<Map<Integer, String>> dataHeadSource = this.getSourceHeadData(containers, headHeight, this.getModel());
        ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
        if (CollectionUtils.isEmpty(dataHead) || CollectionUtils.isEmpty(dataHeadSource)
            || dataHead.size() != dataHeadSource.size()) {
            return getValidateFailResult(source, validateResult);
        }
        // 这里对比包含列顺序在内的所有列
        for (int i = 0; i < dataHead.size(); i++) {
            Map<Integer, String> headMap = dataHead.get(i);
            Map<Integer, String> headSourceMap = dataHeadSource.get(i);
            if (colNotMatch(headMap, headSourceMap)) {
                return getValidateFailResult(source, validateResult);
            }
        }
        // 数据校验
        if (CollectionUtils.isEmpty(dataRow)) {
            return getValidateFailResult(source, validateResult);
        }
        // 期间校验
        List<DynamicObject> periods = getPeriods(isHis());
        // Collectors.toMap throws IllegalStateException if two periods share a number.
        Map<String, DynamicObject> periodMap =
            periods.stream().collect(Collectors.toMap(dy -> dy.getString(PERIODNUMBER), Function.identity()));
        Set<String> nums = Sets.newHashSetWithExpectedSize(dataRow.size());
        for (Map<Integer, String> map : dataRow) {
            // File columns 1 and 2 hold the period number and name, because column 0 is the
            // sequence.
            String periodNumber = map.get(1);
            String calPeriodName = map.get(2);
            // Numbers are collected before the match check. Any unknown period or name mismatch
            // fails the whole template, and then no rows are imported.
            nums.add(periodNumber);
            if (periodNotMatch(periodMap, periodNumber, calPeriodName)) {
                LOGGER.warn("paynode row periodNumber is {}, periodName is {}", periodNumber, calPeriodName);
                return getValidateFailResult(source, validateResult);
            }
        }
        // 导入数据中不允许存在多条相同期间的数据
        if (dataRow.size() > nums.size()) {
            return getValidateFailResult(source, validateResult);
        }
        return validateResult;
    }

    /**
     * Compares the two header rows as collections of values: the counts must be equal and each
     * imported value must appear in the expected row. Keys and positions are not compared, so
     * {1:"a",2:"b"} matches {0:"b",1:"a"}.
     */
    private boolean colNotMatch(Map<Integer, String> headMap, Map<Integer, String> headSourceMap) {
        Collection<String> values = headMap.values();
        Collection<String> valuesSource = headSourceMap.values();
        LOGGER.info("targetJson is {},sourceJson is {}", JSON.toJSONString(values), JSON.toJSONString(valuesSource));
        if (values.size() != valuesSource.size()) {
            return true;
        }
        for (String next : values) {
            if (!valuesSource.contains(next)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the result failed and shows a single template-format error on the import page's view,
     * whichever check failed.
     */
    private ValidateResults getValidateFailResult(AbstractFormPlugin source, ValidateResults validateResult) {
        validateResult.failed();
        source.getView().showErrorNotification(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "PayNodeDynamicEntryImportEdit_0",
            "swc-hsas-formplugin"));
        return validateResult;
    }

    /**
     * True when a disabled node's start column holds text other than empty or the localized
     * no-limit text; that value is rejected for the row.
     */
    private boolean checkForbid(String fieldId, boolean enable, String val) {
        return !enable && fieldId.startsWith("start") && StringUtils.isNotEmpty(val)
            && !ResManager.loadKDString("不限制", "PayNodeDynamicEntryPlugin_0", "swc-hsas-formplugin").equals(val);
    }

    @Override
    public int getEffectiveDataRow(DataImportEvent evt) {
        // A null event counts as zero rows, and otherwise every data row counts as effective.
        return evt == null ? 0 : evt.getDataRow().size();
    }

    @Override
    public void dataImport(DataImportEvent evt) {
        // Each row is checked in two passes. The first pass checks required cells and forbidden
        // start values against the header ids, stopping at the first error. The second pass parses
        // the times into sub-entities. A row with any error is logged on the progress handler and
        // left out of dataList, and valid rows are merged with the existing entries afterward.
        Map<String, KeyValue> captions = this.getCaptions();
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        Map<Integer, String> colMap = dataHead.get(0);
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        ProgressHandler processHandler = evt.getProcessHandler();
        DynamicObjectCollection payNodeScmEntries = getPayNodeScmEntries();
        // Periods are fetched with the history flag set to true here.
        List<DynamicObject> periods = getPeriods(true);
        Map<String, DynamicObject> periodMap =
            periods.stream().collect(Collectors.toMap(dy -> dy.getString(PERIODNUMBER), Function.identity()));
        List<PayNodeScmEntity> dataList = Lists.newArrayList();
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> rowMap = dataRow.get(i);
            boolean checkSuccess = true;
            String calPeriodNumber = rowMap.get(1);
            String calPeriodName = rowMap.get(2);
            if (!periodNotMatch(periodMap, calPeriodNumber, calPeriodName)) {
                // Header ids are read from file column 4 on, which is where the node-time columns
                // start after sequence, number, name and date range.
                for (int j = 4; j < dataHead.get(0).size(); j++) {
                    String field = dataHead.get(0).get(j);
                    String[] fieldIds = field.split("_");
                    Map<String, DynamicObject> payNode = this.getPayNodeHisEntry();
                    DynamicObject payNodeDy = payNode.get(fieldIds[1]);
                    boolean enable = payNodeDy.getBoolean("starttimebox");
                    // An empty cell is an error when the node's start limit is on, or for any end
                    // column. Only the start cell of a disabled node may be blank.
                    if (Objects.isNull(rowMap.get(j)) && (enable || fieldIds[0].startsWith("end"))) {
                        processHandler.putRowError(i, ResManager.loadKDString("必填数据存在空值，请重新填写。", "PayNodeDynamicEntryImportEdit_1",
                            "swc-hsas-formplugin"));
                        checkSuccess = false;
                        break;
                    }
                    String val = rowMap.get(j);
                    if (this.checkForbid(fieldIds[0], enable, val)) {
                        processHandler.putRowError(i, ResManager.loadKDString("【%s】未启用开始时间限制，请勿填入数据", "PayNodeDynamicEntryImportEdit_2",
                            "swc-hsas-formplugin", payNodeDy.getString("nodename")));
                        checkSuccess = false;
                        break;
                    }
                }
                if (checkSuccess) {
                    PayNodeScmEntity scmEntity = new PayNodeScmEntity();
                    scmEntity.setCalPeriodId((Long)periodMap.get(calPeriodNumber).getPkValue());
                    scmEntity.setPeriodNumber(calPeriodNumber);
                    scmEntity.setPeriodName(calPeriodName);
                    List<PayNodeScmEntity.SubEntity> subEntities = Lists.newArrayList();
                    scmEntity.setPayNodes(subEntities);
                    // Caption index col maps to file column col+1 because of the leading sequence
                    // column. This pairing relies on each node's start caption coming directly
                    // before its end caption.
                    for (int col = 3; col < captions.size(); col++) {
                        String val = rowMap.get(col+1);
                        String colId = colMap.get(col+1);
                        // Empty cells and the no-limit text pass this check, and so do strings
                        // that SWCDateTimeUtils can parse. Any other text stops the row at the
                        // first bad column.
                        if (!this.checkTime(val)) {
                            processHandler.putRowError(i, ResManager.loadKDString("%s列填入格式错误。", "PayNodeDynamicEntryImportEdit_3",
                                "swc-hsas-formplugin", ALPHABET[col + 1]));
                            checkSuccess = false;
                            break;
                        }
                        // A start column opens a new sub-entity. The matching end column then
                        // fills the most recently opened one.
                        if (colId.startsWith("start")) {
                            PayNodeScmEntity.SubEntity subEntity = new PayNodeScmEntity.SubEntity();
                            subEntities.add(subEntity);
                            this.setSubEntity(subEntity, val, colId, true);
                        } else if (colId.startsWith("end")) {
                            PayNodeScmEntity.SubEntity subEntity = subEntities.get(subEntities.size() - 1);
                            boolean isAfter = this.setSubEntity(subEntity, val, colId, false);
                            // 同步开始时间<=同步截止时间
                            if (!isAfter) {
                                processHandler.putRowError(i, ResManager.loadKDString("开始时间需小于等于截止时间。",
                                    "PayNodeDynamicEntryImportEdit_11", "swc-hsas-formplugin"));
                                // The row is marked failed, but the remaining columns are still
                                // parsed before the row is dropped.
                                checkSuccess = false;
                            }
                        }
                    }
                    if (checkSuccess) {
                        dataList.add(scmEntity);
                    }
                }
            } else {
                processHandler.putRowError(i,
                    ResManager.loadKDString("添加失败，期间截止日期需晚于等于单据生效日期。", "PayNodeDynamicEntryImportEdit_9", "swc-hsas-formplugin"));
            }
        }
        // Existing entries come from the parent page, with their change flag and times read from
        // the current grid.
        List<PayNodeScmEntity> oldDataList = getOldDataList(payNodeScmEntries);
        List<PayNodeScmEntity> finalDataList = this.mergeDataList(oldDataList, dataList);
        // The failure count is the size of the handler's log cache, and the success count is the
        // total rows minus that number.
        int failSize = processHandler.getLogCache().size();
        processHandler.updateProgress(evt.getDataRow().size() - failSize, failSize);
        if (CollectionUtils.isNotEmpty(finalDataList)) {
            // The merged list is cached only when it is non-empty; closedCallBack later reads it
            // from the cache.
            PayNodeCacheHelper.putPayNodeScmToCache(getView(), finalDataList);
        }
    }

    /**
     * A period mismatches when its number is unknown, or when a non-empty name differs from the
     * period's name. A blank name passes, e.g. number "P01" with an empty name matches as long as
     * P01 exists.
     */
    private boolean periodNotMatch(Map<String, DynamicObject> periodMap, String calPeriodNumber, String calPeriodName) {
        return Objects.isNull(periodMap.get(calPeriodNumber))
            || StringUtils.isNotEmpty(calPeriodName) && !calPeriodName.equals(
            periodMap.get(calPeriodNumber).getString("periodname"));
    }

    /**
     * Captions come from the column metadata with the change flag removed. Their key order fixes
     * the positions used by getRowData, getListExporter and dataImport.
     */
    private Map<String, KeyValue> getCaptions() {
        List<Map<String, Object>> columns = geEntryColumns(this.getView());
        List<EntryColumnContainer> containers = this.getEntryColumnContainers(geEntryColumns(this.getView()), getIgnoreColumns(columns));
        return SWCExportEntryHelper.getEntryFieldCaptions(containers);
    }

    /**
     * Reads the parent page's saved data, keyed by the parent page id, and returns its pay node
     * schedule entries.
     */
    private DynamicObjectCollection getPayNodeScmEntries() {
        Map<String, Object> parentPageData = PayNodeCacheHelper
            .parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        return (DynamicObjectCollection)parentPageData.get("payNodeScmEntries");
    }

    /**
     * Maps each pay node id string to its entry from the parent page data, which is where the code
     * looks up the node id taken from a column key.
     */
    private Map<String, DynamicObject> getPayNodeHisEntry() {
        Map<String, Object> parentPageData = PayNodeCacheHelper
            .parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        DynamicObjectCollection payNodeHisEntries = (DynamicObjectCollection)parentPageData.get("payNodeGrpHisEntries");
        return payNodeHisEntries.stream().collect(Collectors.toMap(ent -> ent.getString("id"), Function.identity()));
    }


    /**
     * 获取当前表单已有期间数据
     */
    private List<PayNodeScmEntity> getOldDataList(final DynamicObjectCollection payNodeScmEntries) {
        // Turns every parent schedule entry into a PayNodeScmEntity. Each entry's period must have
        // a grid row with the same number, because its change flag and node times are read from
        // that row.
        List<PayNodeScmEntity> oldDataList = Lists.newArrayList();
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("entryentity");
        Map<String, DynamicObject> periodMap = entryEntity.stream().collect(Collectors.toMap(entry -> entry.getString(CALPERIODNUMBER), Function.identity()));
        payNodeScmEntries.forEach(entry -> {
            PayNodeScmEntity scmEntity = new PayNodeScmEntity();
            oldDataList.add(scmEntity);
            // 工资期
            DynamicObject calPeriod = entry.getDynamicObject("calperiod");
            scmEntity.setCalPeriodId((Long)calPeriod.getPkValue());
            scmEntity.setPeriodNumber(calPeriod.getString("number"));
            scmEntity.setPeriodName(calPeriod.getString("name"));
            // 期间是否变更
            DynamicObject dyEnt = periodMap.get(scmEntity.getPeriodNumber());
            String combo = dyEnt.getString(COMBOFIELD);
            // The names of the grid row's properties tell which node-time fields exist, so times
            // are copied only for nodes that have starttime_ or endtime_ columns.
            List<String> properties =
                dyEnt.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
            scmEntity.setChange("1".equals(combo));
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            // 节点时间
            List<PayNodeScmEntity.SubEntity> subEntities = Lists.newArrayList();
            scmEntity.setPayNodes(subEntities);
            subEntryEntity.forEach(sub -> {
                PayNodeScmEntity.SubEntity subEntity = new PayNodeScmEntity.SubEntity();
                subEntities.add(subEntity);
                subEntity.setPayNodeId((Long)sub.getDynamicObject("paynode").getPkValue());
                // 日期属性 starttime_节点ID / endtime_节点ID
                String endNodeTime = "endtime_".concat(sub.getString("paynode.id"));
                String startNodeTime = "starttime_".concat(sub.getString("paynode.id"));
                // 开始时间
                if (properties.contains(startNodeTime)) {
                    subEntity.setStartTime(dyEnt.getDate(startNodeTime));
                }
                // 截止时间
                if (properties.contains(endNodeTime)) {
                    subEntity.setEndTime(dyEnt.getDate(endNodeTime));
                }
            });
        });
        return oldDataList;
    }


    /**
     * Merges by period id; toMap throws on duplicate ids in either list. For an existing period
     * flagged as changed, the imported entry wins if there is one. For any other existing period,
     * the old entry replaces the imported one. Periods found only in the import are added.
     * Example: old {1 changed, 2 unchanged} and new {1, 2, 3} give new 1, old 2 and new 3.
     */
    private List<PayNodeScmEntity> mergeDataList(List<PayNodeScmEntity> oldDataList,
        List<PayNodeScmEntity> dataList) {
        Map<Long, PayNodeScmEntity> oldCollMap =
            oldDataList.stream().collect(Collectors.toMap(PayNodeScmEntity::getCalPeriodId, Function.identity()));
        Map<Long, PayNodeScmEntity> newCollMap =
            dataList.stream().collect(Collectors.toMap(PayNodeScmEntity::getCalPeriodId, Function.identity()));
        // 循环旧的导入数据
        oldCollMap.forEach((key, val) -> {
            if (val.isChange()) {
                newCollMap.putIfAbsent(key, val);
            } else {
                newCollMap.put(key, val);
            }
        });
        return new ArrayList<>(newCollMap.values());
    }

    /**
     * Returns false when there is no open sub-entity, or for an end column whose start time is
     * after its end time. Start columns return true.
     */
    private boolean setSubEntity(PayNodeScmEntity.SubEntity subEntity, String val, String col, boolean isStart) {
        if (Objects.isNull(subEntity)) {
            LOGGER.error("col must contain start");
            return false;
        }
        // 列标识格式为 前缀_节点ID
        String payNodeId = col.substring(col.indexOf('_') + 1, col.length());
        subEntity.setPayNodeId(Long.valueOf(payNodeId));
        Date dateTime = null;
        try {
            // Empty text and the no-limit text both store null. A parse failure is logged and also
            // leaves null, but checkTime has already rejected unparseable text before this point.
            dateTime = StringUtils.isEmpty(val) || ResManager.loadKDString("不限制", "PayNodeDynamicEntryPlugin_0", "swc-hsas-formplugin").equals(val)
                ? null : SWCDateTimeUtils.parseDate(val);
        } catch (ParseException e) {
            LOGGER.error(e);
        }
        if (isStart) {
            subEntity.setStartTime(dateTime);
            return true;
        } else {
            subEntity.setEndTime(dateTime);
            // This holds when there is no start time or no end time, or when start is on or before
            // end. An equal start and end passes.
            return Objects.isNull(subEntity.getStartTime()) || Objects.isNull(dateTime)
                || !subEntity.getStartTime().after(dateTime);
        }
    }

    /**
     * Accepts empty text, the localized no-limit text, or any string SWCDateTimeUtils.parseDate
     * accepts; otherwise it logs the parse error and returns false.
     */
    private boolean checkTime(String dateTime) {
        if (StringUtils.isEmpty(dateTime) || ResManager.loadKDString("不限制", "PayNodeDynamicEntryPlugin_0", "swc-hsas-formplugin").equals(dateTime)) {
            return true;
        }
        try {
            SWCDateTimeUtils.parseDate(dateTime);
        } catch (ParseException e) {
            LOGGER.error(e);
            return false;
        }
        return true;
    }

    @Override
    public void afterImport(DataImportEvent evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // After the import start page closes, the view is refreshed. When the cache holds merged
        // data, it goes back to the parent and this dialog closes. When nothing was cached, the
        // dialog stays open.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ImportStartCloseCallBack")) {
            this.getView().updateView();
            List<PayNodeScmEntity> payNodeScmFromCache = PayNodeCacheHelper.getPayNodeScmFromCache(getView());
            if (Objects.nonNull(payNodeScmFromCache)) {
                getView().returnDataToParent(payNodeScmFromCache);
                this.getView().close();
            }
        }
    }


    /**
     * 获取需要清空的列
     * @param containers 实体entry的列
     */
    private Set<String> getClearColumns(List<EntryColumnContainer> containers) {
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        return captions.keySet().stream().filter(key -> key.startsWith("start") || key.startsWith("end"))
            .collect(Collectors.toSet());
    }

    /**
     * 获取分录列元数据
     *
     * @param entryView 表单视图
     */
    public static List<Map<String, Object>> geEntryColumns(IFormView entryView) {
        // Loads the view's custom control metadata and pulls the column descriptions of the
        // "entryentity" grid from its "metas" map.
        Map<String, Object> map = SWCExportEntryHelper.invokeLoadCustomControlMetas(entryView);
        return SWCExportEntryHelper.getEntryColumnsFromMeta((Map<String, Object>)map.get("metas"), "entryentity");
    }

    /**
     * 根据元数据信息获取忽略的列
     *
     * @param columns 元数据信息
     */
    public static Set<String> getIgnoreColumns(List<Map<String, Object>> columns) {
        // The returned set holds only the change flag field, so that column is left out of every
        // template and header check.
        Set<String> ignoreSet = Sets.newHashSet();
        // 1.是否变更
        SWCExportEntryHelper.getIgnoreColumn(columns);
        ignoreSet.add(COMBOFIELD);
        return ignoreSet;
    }

    public static List<EntryColumnContainer> getEntryColumnContainers(List<Map<String, Object>> columns,
        Set<String> ignoreSet) {
        // Converts the column metadata into containers and removes the ignored columns from that
        // list in place before returning it.
        EntryColumnWrapper wrapper = SWCExportEntryHelper.convertToEntryColumnInfo(columns);
        List<EntryColumnContainer> containers = wrapper.getContainers();
        SWCExportEntryHelper.removeIgnoreColumn(containers, ignoreSet);
        return containers;
    }

    public static List<Map<Integer, String>> getSourceHeadData(List<EntryColumnContainer> containers, int headHeight,
        IDataModel model) {
        // 生成字段Id的header
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        Map<Integer, String> entryColId = getEntryFiledId(captions);
        // 生成对应列头数据
        String[][] headArray = new String[headHeight][captions.size()];
        SWCExportEntryHelper.fillSheetHeadArray(containers, headArray, 0, 0);
        List<Map<Integer, String>> headList = getEntryHeadStructs(headArray);
        // The list holds headHeight + 1 maps: the field-id row followed by one map per caption
        // row.
        List<Map<Integer, String>> dataHeadSource = Lists.newArrayListWithCapacity(headHeight + 1);
        dataHeadSource.add(entryColId);
        dataHeadSource.addAll(headList);
        return dataHeadSource;
    }

    public static Map<Integer, String> getEntryFiledId(Map<String, KeyValue> captions) {
        // Numbers keys in the caption map's iteration order from 0, e.g. keys a, b, c give {0:a,
        // 1:b, 2:c}.
        Map<Integer, String> result = new HashMap<>(16);
        int i = 0;
        for (String key : captions.keySet()) {
            result.put(i,key);
            i ++;
        }
        return result;
    }

    public static List<Map<Integer, String>> getEntryHeadStructs(String[][] strArray) {
        List<Map<Integer, String>> resultList = new ArrayList<>(strArray.length);
        for (int i = 0; i < strArray.length; i++) {
            Map<Integer, String> map = new HashMap<>(strArray[i].length);
            for (int j = 0; j < strArray[i].length; j++) {
                // Null cells, such as those covered by merged header cells, are left out of the
                // row map, so each map holds only the filled positions.
                if (null != strArray[i][j]) {
                    map.put(j,strArray[i][j]);
                }
            }
            resultList.add(map);
        }
        return resultList;
    }
}
