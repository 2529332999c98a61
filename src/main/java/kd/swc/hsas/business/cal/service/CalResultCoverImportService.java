/*
 * Imports payroll result cover values from a spreadsheet and exports stored ones. checkDataHead
 * validates the three-row template through ResultCoverService and maps each item column index to
 * the calculation rule's item data; doImport then walks dataRow, validates each row with checkRow,
 * replaces stored cover records item by item and records failures in errDataList by row index.
 * genErrDataExcel turns those failures back into a spreadsheet using the same row indexes, and
 * exportResultCoverData writes a task's stored covers. Every spreadsheet goes through writeExcel,
 * which uploads to the temporary file cache and returns a URL. coverType "2" means summary rows
 * with two fixed columns; any other value means proration rows with a third column for the segment
 * index.
 */
package kd.swc.hsas.business.cal.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算结果覆盖数据的导入（表头校验、逐行写入、错误文件）与导出
 */
public class CalResultCoverImportService {
    /**
     * Selects summary ("2") or proration behaviour for the progress key, the fixed column count,
     * the filters and the segment index.
     */
    private String coverType;
    /**
     * Data rows keyed by column index; column 0 holds the file number and, for proration, column 2
     * holds the segment index.
     */
    private List<Map<Integer, String>> dataRow;
    /**
     * Filled by doImport with rowIndex and message entries; rowIndex is the position in dataRow,
     * which genErrDataExcel reads back.
     */
    private List<Map<String, String>> errDataList;
    /**
     * Person id mapped to the item ids imported for that person; doImport appends to it.
     */
    private Map<Long, List<Long>> importData;
    private long taskId;
    /**
     * Column index as a string, mapped to item data holding at least itemid, itemname and
     * datatype; read by doImport and checkRow.
     */
    private Map<String, Map<String, String>> salaryItemMap;
    /**
     * Scale that scaled applies to values of data type "3".
     */
    private int precision;
    private Boolean taxCalEnable;

    public CalResultCoverImportService() {
    }

    public CalResultCoverImportService(String coverType, List<Map<Integer, String>> dataRow, List<Map<Integer, String>> dataHead,
            List<Map<String, String>> errDataList, Map<Long, List<Long>> importData, long taskId,
            Map<String, Map<String, String>> salaryItemMap, int precision, Boolean taxCalEnable) {
        this.coverType = coverType;
        this.dataRow = dataRow;
        this.errDataList = errDataList;
        this.importData = importData;
        this.taskId = taskId;
        this.salaryItemMap = salaryItemMap;
        this.precision = precision;
        this.taxCalEnable = taxCalEnable;
    }

    private String cacheKey() {
        // The pattern is handed to updateImportProgress together with the task, so summary and
        // proration imports keep separate progress entries.
        return SWCStringUtils.equals("2", coverType) ? "resultcoverimport_%s" : "prorationcoverimport_%s";
    }

    private int fixedColumns() {
        // Matches the fixed template columns: file number and name, plus the segment index for
        // proration.
        return SWCStringUtils.equals("2", coverType) ? 2 : 3;
    }

    /** 表头校验，并按列序号记下各项目列：列序号 -> itemid、itemname；项目须为任务计算规则下的项目 */
    public boolean checkDataHead(Boolean taxCalEnable, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
            Object logId, Map<String, String> exportDescInfo, String fullPath, List<Map<String, String>> errDataList,
            Map<String, Map<String, String>> salaryItemMap) {
        // Rejects a head that has fewer than three rows, or whose key row does not start with the
        // fixed columns followed by item-prefixed keys.
        if (!new ResultCoverService(coverType).checkExcelTemplate(dataHead, taskId)) {
            return false;
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrulev.id", new QFilter[] {new QFilter("id", "=", taskId)});
        // Only items configured under the task's calculation rule version are accepted as columns.
        Map<Long, Map<String, String>> ruleItems = new CalResultCoverService().assembleCoverSalaryItemMap(task.getLong("calrulev.id"));
        for (Map.Entry<Integer, String> key : dataHead.get(1).entrySet()) {
            if (key.getKey() < fixedColumns()) {
                continue;
            }
            // Key cells hold ITEM_PREFIX followed by the item id, so stripping the prefix yields
            // the id used to look up the rule's item; a non-numeric remainder throws
            // NumberFormatException.
            Map<String, String> item = ruleItems.get(Long.valueOf(key.getValue().substring(CalResultCoverHelper.ITEM_PREFIX.length())));
            if (item == null) {
                // A single item column outside the rule rejects the whole template, but columns
                // recorded before it stay in the map.
                return false;
            }
            // Writes into the salaryItemMap argument, while doImport and checkRow read the field
            // set by the constructor, so both must refer to the same map for these columns to be
            // used.
            salaryItemMap.put(String.valueOf(key.getKey()), item);
        }
        return true;
    }

    /** 逐行导入：档案号找任务的核算人员，状态允许覆盖的写入覆盖数据；每行更新进度 */
    public void doImport() {
        int success = 0;
        int fail = 0;
        // The task's persons keyed by file number; a later duplicate file number replaces an
        // earlier one.
        Map<String, DynamicObject> persons = new HashMap<>(16);
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id,name,filenumber,calstatus,taxdeclarestatus",
                new QFilter[] {new QFilter("caltask.id", "=", taskId)})) {
            persons.put(person.getString("filenumber"), person);
        }
        SWCDataServiceHelper coverHelper = new SWCDataServiceHelper(CalResultCoverHelper.COVER_DATA);
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            // checkRow runs all validations before anything is written, so a rejected row leaves
            // no cover records.
            String error = checkRow(row, persons);
            if (error != null) {
                Map<String, String> err = new HashMap<>(2);
                // Zero-based position within dataRow, not the spreadsheet row number.
                err.put("rowIndex", String.valueOf(i));
                err.put("message", error);
                errDataList.add(err);
                fail++;
            } else {
                // checkRow has already confirmed that this file number maps to a person, so the
                // lookup is non-null.
                DynamicObject person = persons.get(row.get(0));
                List<Long> itemIds = importData.computeIfAbsent(person.getLong("id"), k -> new ArrayList<>(8));
                for (Map.Entry<String, Map<String, String>> column : salaryItemMap.entrySet()) {
                    String value = row.get(Integer.valueOf(column.getKey()));
                    // Blank cells are skipped and keep any cover value already stored for that
                    // item.
                    if (SWCStringUtils.isEmpty(value)) {
                        continue;
                    }
                    long itemId = Long.parseLong(column.getValue().get("itemid"));
                    QFilter filter = new QFilter("caltask.id", "=", taskId).and(new QFilter("calperson.id", "=", person.getLong("id")))
                        .and(new QFilter("salaryitem.id", "=", itemId)).and(new QFilter("covertype", "=", coverType));
                    // Proration covers are kept per segment, so the segment index from column 2
                    // joins the match.
                    if (!SWCStringUtils.equals("2", coverType)) {
                        filter.and(new QFilter("prorationindex", "=", row.get(2)));
                    }
                    // Deleting the matching record first makes a reimport of the same cell replace
                    // the value instead of adding a second record.
                    coverHelper.deleteByFilter(new QFilter[] {filter});
                    DynamicObject cover = coverHelper.generateEmptyDynamicObject();
                    cover.set("caltask", new SWCDataServiceHelper("hsas_calpayrolltask").generateDynamicObject(taskId, "id"));
                    cover.set("calperson", person);
                    cover.set("salaryitem", new SWCDataServiceHelper("hsbs_salaryitem").generateDynamicObject(itemId, "id"));
                    cover.set("covertype", coverType);
                    cover.set("prorationindex", SWCStringUtils.equals("2", coverType) ? null : row.get(2));
                    // scaled changes only values of numeric type "3"; other types are stored as
                    // typed.
                    cover.set("value", scaled(value, column.getValue()));
                    coverHelper.saveOne(cover);
                    // The item is appended even if it is already listed for the person.
                    itemIds.add(itemId);
                }
                // Counted only after every item of the row is saved; an exception while saving
                // ends the import.
                success++;
            }
            // Progress is updated after every row, whether it failed or not.
            CalResultCoverHelper.updateImportProgress(taskId, success, fail, cacheKey());
        }
    }

    private String scaled(String value, Map<String, String> item) {
        if (!"3".equals(item.get("datatype"))) {
            return value;
        }
        // With precision 2, " 1.005 " becomes "1.01"; checkRow has already made sure that a type
        // "3" value parses.
        return new BigDecimal(value.trim()).setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** 行的错误，无错误为null */
    private String checkRow(Map<Integer, String> row, Map<String, DynamicObject> persons) {
        String fileNumber = row.get(0);
        if (SWCStringUtils.isEmpty(fileNumber)) {
            return ResManager.loadKDString("档案编号不能为空。", "CalResultCoverImportService_0", "swc-hsas-business");
        }
        DynamicObject person = persons.get(fileNumber);
        if (person == null) {
            return ResManager.loadKDString("核算任务中不存在该档案编号的核算人员。", "CalResultCoverImportService_1", "swc-hsas-business");
        }
        // Eligibility for covering comes from the helper's status rule, applied with the tax
        // calculation flag.
        List<Long> valid = CalResultCoverHelper.getValidPersonIdList(java.util.Collections.singletonList(person.getLong("id")), taxCalEnable);
        if (valid.isEmpty()) {
            return ResManager.loadKDString("核算人员的核算状态不允许结果覆盖。", "CalResultCoverImportService_2", "swc-hsas-business");
        }
        // Summary rows have no segment column, so only proration rows require column 2.
        if (!SWCStringUtils.equals("2", coverType) && SWCStringUtils.isEmpty(row.get(2))) {
            return ResManager.loadKDString("分段序号不能为空。", "CalResultCoverImportService_3", "swc-hsas-business");
        }
        for (Map.Entry<String, Map<String, String>> column : salaryItemMap.entrySet()) {
            String value = row.get(Integer.valueOf(column.getKey()));
            // Types "1" and "4" are not checked; every other type must parse as a decimal.
            if (SWCStringUtils.isNotEmpty(value) && !"1".equals(column.getValue().get("datatype"))
                    && !"4".equals(column.getValue().get("datatype"))) {
                try {
                    new BigDecimal(value.trim());
                } catch (NumberFormatException e) {
                    // Stops at the first non-numeric item and names it in the message.
                    return String.format(ResManager.loadKDString("“%s”的值不是数值。", "CalResultCoverImportService_4", "swc-hsas-business"),
                        column.getValue().get("itemname"));
                }
            }
        }
        return null;
    }

    /** 错误行写入Excel（列名行后，每行末列为错误信息），路径记入缓存供下载，记入导入日志 */
    public void genErrDataExcel(Boolean taxCalEnable, Map<String, String> exportDescInfo, Map<String, Map<String, String>> salaryItemMap,
            Map<Integer, String> headRow, List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList, String fullPath, Object logId) {
        if (errDataList.isEmpty()) {
            return;
        }
        // The error column goes one past the highest head column, e.g. column 6 after columns 0 to
        // 5; an empty head row puts it at column 1.
        int lastColumn = headRow.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        List<Map<Integer, String>> rows = new ArrayList<>(errDataList.size() + 1);
        // Copied so that adding the error caption leaves the caller's head row unchanged.
        Map<Integer, String> head = new LinkedHashMap<>(headRow);
        head.put(lastColumn, ResManager.loadKDString("错误信息", "CalResultCoverImportService_5", "swc-hsas-business"));
        rows.add(head);
        for (Map<String, String> err : errDataList) {
            // rowIndex points into dataRow as recorded by doImport, so the original cells are
            // reproduced with the message appended.
            Map<Integer, String> row = new LinkedHashMap<>(dataRow.get(Integer.parseInt(err.get("rowIndex"))));
            row.put(lastColumn, err.get("message"));
            rows.add(row);
        }
        String path = writeExcel("resultcover_error_", rows);
        // Stored under the same calResultCover_<taskId> cache region that ResultCoverService uses,
        // for a later download.
        SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId)).put("importErrorFilePath", path);
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_caltableimportlog");
        // The file is attached to the import log only when a log with that id is found.
        DynamicObject log = logHelper.queryOne(logId);
        if (log != null) {
            log.set("errfile", path);
            logHelper.updateOne(log);
        }
    }

    /** 导出覆盖数据（all为全部，否则为选中的 idstr）：档案号、姓名（分段另有分段序号）、项目、覆盖值 */
    public void exportResultCoverData(Long taskId, String pageId, IFormView view, List<String> idStrList, String coverType, boolean all) {
        QFilter filter = new QFilter("caltask.id", "=", taskId).and(new QFilter("covertype", "=", coverType));
        List<Map<Integer, String>> rows = new ArrayList<>(16);
        Map<Integer, String> head = new LinkedHashMap<>(8);
        head.put(0, ResManager.loadKDString("档案编号", "CalResultCoverImportService_6", "swc-hsas-business"));
        head.put(1, ResManager.loadKDString("姓名", "CalResultCoverImportService_7", "swc-hsas-business"));
        head.put(2, ResManager.loadKDString("分段序号", "CalResultCoverImportService_8", "swc-hsas-business"));
        head.put(3, ResManager.loadKDString("薪酬项目", "CalResultCoverImportService_9", "swc-hsas-business"));
        head.put(4, ResManager.loadKDString("覆盖值", "CalResultCoverImportService_10", "swc-hsas-business"));
        rows.add(head);
        for (DynamicObject cover : new SWCDataServiceHelper(CalResultCoverHelper.COVER_DATA).query(
                "id,calperson.id,calperson.filenumber,calperson.name,prorationindex,salaryitem.name,value", new QFilter[] {filter}, "calperson.filenumber")) {
            // Builds the same selection key the page uses: the person id for summary, or person
            // id#segment index for proration, e.g. "1001#2".
            String idStr = SWCStringUtils.equals("2", coverType) ? String.valueOf(cover.getLong("calperson.id"))
                : cover.getLong("calperson.id") + "#" + cover.getString("prorationindex");
            // When all is set, idStrList is not consulted.
            if (!all && !idStrList.contains(idStr)) {
                continue;
            }
            Map<Integer, String> row = new LinkedHashMap<>(8);
            row.put(0, cover.getString("calperson.filenumber"));
            row.put(1, cover.getString("calperson.name"));
            // Column 2 is written for summary covers too.
            row.put(2, cover.getString("prorationindex"));
            row.put(3, cover.getString("salaryitem.name"));
            row.put(4, cover.getString("value"));
            rows.add(row);
        }
        view.download(writeExcel("resultcover_data_", rows));
    }

    /**
     * Each row map's keys are used as column indexes, so rows may be sparse and columns need not
     * be contiguous.
     */
    private static String writeExcel(String prefix, List<Map<Integer, String>> rows) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                Row excelRow = sheet.createRow(i);
                for (Map.Entry<Integer, String> cell : rows.get(i).entrySet()) {
                    excelRow.createCell(cell.getKey()).setCellValue(cell.getValue());
                }
            }
            File file = File.createTempFile(prefix, ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            try (InputStream in = new FileInputStream(file)) {
                // The workbook is written to a temporary file and then copied into the temporary
                // file cache; the returned URL is what callers download or store.
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 10000);
            }
        } catch (IOException e) {
            // I/O failures surface as a business exception carrying the original message.
            throw new KDBizException(e.getMessage());
        }
    }
}
