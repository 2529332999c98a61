/*
 * Downloads, for a chosen calculation task and set of salary files, either a plain-text
 * calculation performance report or the generated calculation class bytes. beforeDoOperation stops
 * the cal operation when no salary file is chosen. afterDoOperation then sends exportcalclass to
 * buildCalClass and cal to exportCalPerformanceReport. The report resolves the chosen files to the
 * task's calperson rows, calls the remote getCalPerformanceReportData service, and appends timing
 * sections to one StringBuilder in a fixed order. The salary file F7 only offers files that have
 * calperson rows in the chosen task, and changing the task clears the chosen files so the two stay
 * consistent.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class CalPerformanceReportPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(CalPerformanceReportPlugin.class);
    private static final String FIELD_CALTASK = "caltask";
    private static final String FIELD_SALARYFILE = "salaryfile";
    private static final String EXPORTCALCLASS = "exportcalclass";
    private static final String CAL = "cal";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the F7 listener of the salary file field, so beforeF7Select can
        // cancel or filter the picker before it opens.
        BasedataEdit salaryFile = this.getView().getControl(FIELD_SALARYFILE);
        salaryFile.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        if (CAL.equals(opKey)) {
            DynamicObject data = this.getModel().getDataEntity();
            DynamicObjectCollection salaryFileList = data.getDynamicObjectCollection(FIELD_SALARYFILE);
            // Cancelling here means afterDoOperation never reaches exportCalPerformanceReport with
            // an empty salary file list.
            if (salaryFileList == null || salaryFileList.size() == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择薪资档案", "CalPerformanceReportPlugin_5", "swc-hsas-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (EXPORTCALCLASS.equals(args.getOperateKey())) {
            buildCalClass();
        } else if (CAL.equals(args.getOperateKey())) {
            exportCalPerformanceReport();
        }
    }

    private void exportCalPerformanceReport() {
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject calTask = data.getDynamicObject(FIELD_CALTASK);
        DynamicObjectCollection salaryFileList = data.getDynamicObjectCollection(FIELD_SALARYFILE);
        // The salary file field holds several values; each row carries the id of the chosen file
        // in fbasedataid_id.
        List<Long> salaryFileIdList = salaryFileList.stream().map(obj -> {
            return obj.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
        // Matches calperson rows of the chosen files within the current task only, so a file that
        // also appears in other tasks yields just this task's row.
        QFilter filter = new QFilter("salaryfile.id", QCP.in, salaryFileIdList);
        filter.and("caltask.id", QCP.equals, calTask.getLong("id"));// 属于当前核算任务
        String fieldStr = "id,filenumber";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calPersonData = helper.queryOriginalCollection(fieldStr, new QFilter[] {filter});
        // Maps calperson id to file number, because the service keys per-person formula timings by
        // calperson id and buildFormulaData labels them by file number.
        Map<Long, String> calPersonMap = new HashMap(calPersonData.size());
        List<Long> calPersonIdList = new ArrayList<>(calPersonData.size());
        for (DynamicObject obj : calPersonData) {
            calPersonIdList.add(obj.getLong("id"));
            calPersonMap.put(obj.getLong("id"), obj.getString("filenumber"));
        }

        // The result map must hold Long values under every key read below, including the nested
        // fetchConsumeTimeMap; a missing key fails the unboxing casts.
        Map<String, Object> resultMap =
            (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hscs", "ISalaryCalToolService",
                "getCalPerformanceReportData", new Object[] {calTask.getLong("id"), calPersonIdList});

        String totalMsg = ResManager.loadKDString(
            "本次计算的任务为“{0}”，计算人数为{1}个，总耗时{2}毫秒（不包含数据保存耗时），其中计算前参数处理耗时{3}毫秒，创建计算类耗时{4}毫秒，取数耗时{5}毫秒，计算耗时{6}毫秒。",
            "CalPerformanceReportPlugin_1", "swc-hsas-formplugin");

        long totalConsumeTime = (long) resultMap.get("totalConsumeTime");
        long handleParamsBeforCal = (long) resultMap.get("handleParamsBeforCal");
        long createCalClass = (long) resultMap.get("createCalClass");
        long fecthData = (long) resultMap.get("fecthData");
        long cal = (long) resultMap.get("cal");

        // The person count is the number of matched calperson rows, which can differ from the
        // number of chosen files. MessageFormat formats numbers by locale with grouping, so 12345
        // milliseconds prints as 12,345.
        totalMsg = MessageFormat.format(totalMsg, calTask.getString("number"), calPersonIdList.size(), totalConsumeTime,
            handleParamsBeforCal, createCalClass, fecthData, cal);

        String fetchMsg = ResManager.loadKDString(
            "取数耗时详情如下：社保项目取数耗时{0}毫秒，结果覆盖取数耗时{1}毫秒，取数项目取数耗时{2}毫秒，累加器运行耗时{3}毫秒，业务项目取数耗时{4}毫秒。",
            "CalPerformanceReportPlugin_2", "swc-hsas-formplugin");

        Map<String, Object> fetchConsumeTimeMap = (Map<String, Object>) resultMap.get("fetchConsumeTimeMap");
        long insuranceItem = (long) fetchConsumeTimeMap.get("insuranceItem");
        long resultCover = (long) fetchConsumeTimeMap.get("resultCover");
        long ftItem = (long) fetchConsumeTimeMap.get("ftItem");
        long acc = (long) fetchConsumeTimeMap.get("acc");
        long bsItem = (long) fetchConsumeTimeMap.get("bsItem");

        fetchMsg = MessageFormat.format(fetchMsg, insuranceItem, resultCover, ftItem, acc, bsItem);

        // Report order is the summary, the fetch breakdown, the per-config fetch details and then
        // the per-file formula timings, each followed by a blank CRLF line.
        StringBuilder exportContentSb = new StringBuilder();
        exportContentSb.append(totalMsg).append(" \r\n").append(" \r\n").append(fetchMsg).append("  \r\n")
            .append("  \r\n");
        getFetchConfigData(fetchConsumeTimeMap, exportContentSb);
        buildFormulaData(exportContentSb, resultMap, calPersonMap);

        String exportContent = exportContentSb.toString();
        String fileName = ResManager.loadKDString("计算性能分析报告", "CalPerformanceReportPlugin_3", "swc-hsas-formplugin");
        fileName = getDownloadFileName(fileName, "txt");
        ByteArrayInputStream inStream = null;
        try {
            // Encodes as UTF-8 so the Chinese text survives; the temp file cache returns a URL
            // that the view hands to the client as a download.
            inStream = new ByteArrayInputStream(exportContent.getBytes("UTF-8"));
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 100 * 100);
            getView().download(url);
        } catch (Exception ex) {
            log.error("exportCalPerformanceReport err", ex);
            this.getView().showErrorNotification(ex.getMessage());
        } finally {
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (IOException ex) {
                    log.error("exportCalPerformanceReport err", ex);
                    this.getView().showErrorNotification(ex.getMessage());
                }
            }
        }
    }

    /**
     * Appends a header per calperson naming its file number, then one indented line per salary
     * item formula with its milliseconds. Writes nothing when the service sent no formula map.
     */
    private void buildFormulaData(StringBuilder exportContentSb, Map<String, Object> resultMap,
        Map<Long, String> calPersonMap) {
        Map<Long, Map<String, Long>> formulaConsumeTimeMap =
            (Map<Long, Map<String, Long>>) resultMap.get("formulaConsumeTimeMap");
        if (formulaConsumeTimeMap == null || formulaConsumeTimeMap.size() == 0) {
            return;
        }
        String fileMsg = ResManager.loadKDString("薪资档案“{0}”的薪酬项目对应公式耗时情况如下", "CalPerformanceReportPlugin_7",
            "swc-hsas-formplugin");
        String formulaMsg =
            ResManager.loadKDString("薪酬项目“{0}”对应的计算公式耗时{1}毫秒。", "CalPerformanceReportPlugin_8", "swc-hsas-formplugin");
        for (Map.Entry<Long, Map<String, Long>> entry : formulaConsumeTimeMap.entrySet()) {
            // Skips persons without formula timings so no header appears with nothing under it.
            if (entry.getValue() == null || entry.getValue().size() == 0) {
                continue;
            }
            exportContentSb.append("******").append(MessageFormat.format(fileMsg, calPersonMap.get(entry.getKey())))
                .append("******").append("\r\n");
            for (Map.Entry<String, Long> formulaEntry : entry.getValue().entrySet()) {
                exportContentSb.append("    ")
                    .append(MessageFormat.format(formulaMsg, formulaEntry.getKey(), formulaEntry.getValue()))
                    .append("\r\n");
            }
        }
    }

    /**
     * Reads the ftItemConfig map nested in the fetch timings and appends a heading and one
     * indented line per fetch config, only when that map has entries.
     */
    private void getFetchConfigData(Map<String, Object> fetchConsumeTimeMap, StringBuilder exportContentSb) {
        Map<String, Long> fetchConfigMap = (Map<String, Long>) fetchConsumeTimeMap.get("ftItemConfig");
        if (fetchConfigMap != null && fetchConfigMap.size() > 0) {
            exportContentSb
                .append(ResManager.loadKDString("取数项目对应的取数配置耗时详情明细如下", "CalPerformanceReportPlugin_4",
                    "swc-hsas-formplugin"))
                .append("：").append("\r\n");
            String fetchConfigMsg = ResManager.loadKDString("取数配置“{0}”耗时{1}毫秒。", "CalPerformanceReportPlugin_6",
                "swc-hsas-formplugin");
            for (Map.Entry<String, Long> entry : fetchConfigMap.entrySet()) {
                exportContentSb.append("    ")
                    .append(MessageFormat.format(fetchConfigMsg, entry.getKey(), entry.getValue())).append("\r\n");
            }
        }
        // Always appends a blank line so the formula section stays separated even when no config
        // lines were written.
        exportContentSb.append("\r\n");
    }

    /**
     * Builds name, a hyphen, the local time as yyyyMMddHHmmss and the extension; two downloads in
     * the same second get the same name.
     */
    private String getDownloadFileName(String name, String type) {
        String fileName =
            name + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis())) + "."
                + type;
        return fileName;
    }

    private void buildCalClass() {
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject calTask = data.getDynamicObject(FIELD_CALTASK);
        // Stops before the remote call, which needs the task id.
        if (calTask == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择核算任务", "CalPerformanceReportPlugin_0", "swc-hsas-formplugin"));
            return;
        }
        // The service returns the raw class file bytes, which are offered for download under the
        // fixed name below.
        byte[] calClassArr = (byte[]) SWCMServiceUtils.invokeSWCService("hscs", "ISalaryCalToolService",
            "getCalClass", new Object[] {calTask.getLong("id")});
        ByteArrayInputStream inStream = null;
        try {
            inStream = new ByteArrayInputStream(calClassArr);
            String fileName = "FormulaParseImplDemo.class";
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 100 * 100);
            this.getView().download(url);
        } catch (Exception ex) {
            log.error("buildCalClass err", ex);
            this.getView().showErrorNotification(ex.getMessage());
        } finally {
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (IOException ex) {
                    log.error("buildCalClass err", ex);
                    this.getView().showErrorNotification(ex.getMessage());
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the salary file field gets a list filter; for any other field the picker opens
        // unchanged once a task is chosen.
        String fieldKey = evt.getProperty().getName();
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject calTask = data.getDynamicObject(FIELD_CALTASK);
        // Without a task there is nothing to filter by, so the picker is cancelled rather than
        // opened over every salary file.
        if (calTask == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择核算任务", "CalPerformanceReportPlugin_0", "swc-hsas-formplugin"));
            evt.setCancel(true);
            return;
        }

        SWCDataServiceHelper helper = null;
        DynamicObjectCollection collection = null;
        Set<Long> salaryFileIdSet;
        QFilter filter = null;
        if (FIELD_SALARYFILE.equals(fieldKey)) {
            helper = new SWCDataServiceHelper("hsas_calperson");
            filter = new QFilter("caltask.id", QCP.equals, calTask.getLong("id"));
            // Collects the distinct salary file ids of the task's calperson rows into a set.
            collection = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[] {filter});
            salaryFileIdSet =
                collection.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toSet());
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            filter = new QFilter("id", QCP.in, salaryFileIdSet);
            // Adds the filter to the list's own filters, so only files in this task can be picked.
            param.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (FIELD_CALTASK.equals(name)) {
            // Earlier chosen files may have no calperson row in the new task, so the selection is
            // cleared.
            this.getModel().setValue(FIELD_SALARYFILE, null);
        }
    }
}
