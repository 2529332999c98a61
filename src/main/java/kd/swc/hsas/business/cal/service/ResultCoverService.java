/*
 * Maintains a payroll task's cover values from a page's cached edits and from template files. Per
 * task and page, the helper supplies the original rows keyed by idStr, the pending changes and the
 * rows marked for deletion. doOnlySave applies the changes to the cover entity, logs each old and
 * new value to hsas_resultcoveroplog and writes the updated originals back with cacheOriginals,
 * while doSaveAndReCal wraps it and sends affected persons back for recalculation.
 * exportExcelTemplate produces the three-row template that checkExcelTemplate and
 * checkItemDuplicate later validate. An idStr is a person id, or person id#segment index for
 * proration.
 */
package kd.swc.hsas.business.cal.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算结果覆盖的保存、删除、日志与导入模板；coverType 2 汇总覆盖（一行一个核算人员），1 分段覆盖（一行一个分段）
 */
public class ResultCoverService {
    private static final String COVER_DATA = CalResultCoverHelper.COVER_DATA;
    private static final String OP_LOG = "hsas_resultcoveroplog";
    /** 导入模板的固定列：档案号、姓名（分段另有分段序号） */
    private static final String[] SUM_HEAD = {"filenumber", "name"};
    /**
     * Order matters: checkExcelTemplate compares key-row cells 0, 1 and 2 with these entries in
     * sequence.
     */
    private static final String[] PRORATION_HEAD = {"filenumber", "name", "prorationindex"};

    private final String coverType;

    public ResultCoverService(String coverType) {
        this.coverType = coverType;
    }

    private boolean isProration() {
        // Only "1" counts as proration; any other value, including "2", is handled as summary.
        return SWCStringUtils.equals("1", coverType);
    }

    /**
     * Cache region per task, shared with the import service's error file path.
     */
    private ISWCAppCache appCache(Long taskId) {
        return SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
    }

    /** 仅保存：修改的值写入覆盖数据（空值删除），清除的行删除其覆盖数据，记修改日志，覆盖前值更新为新值 */
    public void doOnlySave(boolean writeLog, String source, Long taskId, String pageId) {
        // Maps each idStr to item ids (as strings) and their edited values; a null or empty value
        // removes the item's cover.
        Map<String, Map<String, Object>> changes = changes(taskId, pageId);
        // Rows marked for deletion are skipped in the change loop and removed whole afterwards, so
        // edits to such rows are discarded.
        List<String> waitDelete = CalResultCoverHelper.getWaitDeleteData(pageId, taskId);
        Map<String, Map<String, String>> originals = originals(taskId, pageId);
        List<DynamicObject> logs = new ArrayList<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(COVER_DATA);
        for (Map.Entry<String, Map<String, Object>> change : changes.entrySet()) {
            String idStr = change.getKey();
            if (waitDelete.contains(idStr)) {
                continue;
            }
            // Supplies the old value and the dates for the log; a row missing from the cache
            // yields empty old values.
            Map<String, String> original = originals.getOrDefault(idStr, new HashMap<>(0));
            for (Map.Entry<String, Object> item : change.getValue().entrySet()) {
                long itemId = Long.parseLong(item.getKey());
                String value = item.getValue() == null ? "" : String.valueOf(item.getValue());
                QFilter[] filters = coverFilter(taskId, idStr, itemId);
                // The existing cover is deleted first, so at most one record remains per task,
                // person, item, type and segment.
                helper.deleteByFilter(filters);
                if (!value.isEmpty()) {
                    DynamicObject cover = helper.generateEmptyDynamicObject();
                    cover.set("caltask", ref("hsas_calpayrolltask", taskId));
                    cover.set("calperson", ref("hsas_calperson", personId(idStr)));
                    cover.set("salaryitem", ref("hsbs_salaryitem", itemId));
                    cover.set("covertype", coverType);
                    // For proration the segment index is the part after #, e.g. "1001#2" stores
                    // "2".
                    cover.set("prorationindex", isProration() ? idStr.split("#")[1] : null);
                    cover.set("value", value);
                    helper.saveOne(cover);
                }
                // A log entry is written even for a cleared or unchanged value; the old value is
                // the cached original under the prefixed item key.
                logs.add(log(taskId, idStr, itemId, original.get(CalResultCoverHelper.ITEM_PREFIX + itemId), value, original));
                // Updating the original means a following save compares against this value instead
                // of the one first loaded.
                original.put(CalResultCoverHelper.ITEM_PREFIX + itemId, value);
            }
        }
        for (String idStr : waitDelete) {
            Map<String, String> original = originals.getOrDefault(idStr, new HashMap<>(0));
            // Each stored cover of the row is logged as going from its value to empty before the
            // row is deleted.
            for (DynamicObject cover : helper.query("id,salaryitem.id,value", rowFilter(taskId, idStr))) {
                logs.add(log(taskId, idStr, cover.getLong("salaryitem.id"), cover.getString("value"), "", original));
                original.put(CalResultCoverHelper.ITEM_PREFIX + cover.getLong("salaryitem.id"), "");
            }
            helper.deleteByFilter(rowFilter(taskId, idStr));
        }
        // With writeLog false no log is written, but the cover data is still changed.
        if (writeLog && !logs.isEmpty()) {
            new SWCDataServiceHelper(OP_LOG).save(logs.toArray(new DynamicObject[0]));
        }
        // Writes the originals back so the cache matches the saved state.
        cacheOriginals(taskId, pageId, originals);
    }

    /** 保存并重算：保存后，已计算过的核算人员回到“未计算”，下一次计算使用覆盖数据（计算版本号记在任务上） */
    public void doSaveAndReCal(String versionNo, boolean isView, Long taskId, String pageId, String source) {
        // Collected before doOnlySave runs, then handed to doCalBack once the save is done.
        List<Long> recalPersonIds = getNeedRecalPersonIdList(taskId, pageId);
        doOnlySave(true, source, taskId, pageId);
        CalResultCoverHelper.doCalBack(taskId, recalPersonIds);
        // The version number is written to the task only when one is given.
        if (SWCStringUtils.isNotEmpty(versionNo)) {
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject task = taskHelper.queryOne(taskId);
            if (task != null) {
                task.set("calversionno", versionNo);
                taskHelper.updateOne(task);
            }
        }
    }

    /** 修改或清除的行中已计算过、要重算的核算人员 */
    public List<Long> getNeedRecalPersonIdList(Long taskId, String pageId) {
        return CalResultCoverHelper.getCaledPersonIds(pageId, taskId, coverType);
    }

    /** 弹窗中删除行：移出覆盖前数据与修改缓存 */
    public void removeCacheDataByIdList(String curPageIndex, Long taskId, String pageId, List<String> idList) {
        Map<String, Map<String, String>> originals = originals(taskId, pageId);
        // Dropping the originals removes the rows' pre-edit values from the cache.
        idList.forEach(originals::remove);
        cacheOriginals(taskId, pageId, originals);
        if (isProration()) {
            Map<String, Object> changes = CalResultCoverHelper.getProrationChangeData(pageId, taskId);
            idList.forEach(changes::remove);
            // Proration change data is a flat map keyed by idStr, written back under a key built
            // from the task and page.
            appCache(taskId).put(String.format(Locale.ROOT, "prorationChangeData_%d_%s", taskId, pageId), changes);
        } else {
            Map<String, Map<String, Map<String, Object>>> allPage = CalResultCoverHelper.getSumChangeDataAllPage(pageId, taskId);
            // Summary change data is split by page, so the ids are removed from every page before
            // the whole set is saved back.
            allPage.values().forEach(page -> idList.forEach(page::remove));
            CalResultCoverHelper.updateCacheChangeData(allPage, taskId, pageId);
        }
    }

    /** 弹窗中添加核算人员：其覆盖前数据加入缓存 */
    @SuppressWarnings("unchecked")
    public void addNewPersonData(List<Long> personIdList, Long taskId, String pageId) {
        if (isProration()) {
            DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrulev.id", new QFilter[] {new QFilter("id", "=", taskId)});
            // For proration, the persons' segment rows are built from the calculation rule version
            // and appended to the cached row list.
            List<DynamicObject> calTables = CalResultCoverHelper.getProrationItemDataList(task.getLong("calrulev.id"), personIdList, false, taskId);
            List<Map<String, String>> rows = CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId, false);
            rows.addAll(CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, calTables, false));
            appCache(taskId).put(String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, pageId), rows);
            return;
        }
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").query("id,name,filenumber,calstatus",
            new QFilter[] {new QFilter("id", "in", personIdList)});
        Map<String, Map<String, String>> added = CalResultCoverHelper.assembleCalPersonSimpleDataMap(Arrays.asList(persons), taskId, false);
        Map<Long, Map<String, String>> byId = new LinkedHashMap<>(added.size());
        // byId holds the same row maps as added, so whatever assembleSelectedSalaryItemData puts
        // into them also reaches the cache below.
        added.forEach((id, row) -> byId.put(Long.valueOf(id), row));
        Map<Long, Map<String, String>> items = new LinkedHashMap<>(16);
        // Cached item ids are strings, while the helper call takes Long keys.
        CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId).forEach((id, item) -> items.put(Long.valueOf(id), item));
        CalResultCoverHelper.assembleSelectedSalaryItemData(taskId, items, byId);
        Map<String, Map<String, String>> persons0 = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, pageId, false);
        // Added persons replace cached rows with the same id.
        persons0.putAll(added);
        appCache(taskId).put(String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, pageId), persons0);
    }

    /** 删除覆盖数据前记修改日志（原值 -> 空） */
    public void saveOpLogData(List<String> idList, Long taskId, String pageId) {
        List<DynamicObject> logs = new ArrayList<>(16);
        for (String idStr : idList) {
            for (DynamicObject cover : new SWCDataServiceHelper(COVER_DATA).query("id,salaryitem.id,value", rowFilter(taskId, idStr))) {
                // The empty row map leaves the log's start and end dates null.
                logs.add(log(taskId, idStr, cover.getLong("salaryitem.id"), cover.getString("value"), "", new HashMap<>(0)));
            }
        }
        if (!logs.isEmpty()) {
            new SWCDataServiceHelper(OP_LOG).save(logs.toArray(new DynamicObject[0]));
        }
    }

    /** 导入模板：第1行任务说明，第2行列标识，第3行列名（薪酬项目为 名称#id），写入临时文件并下载 */
    public void exportExcelTemplate(IFormView view, Boolean taxCalEnable) {
        // The task id is read from the form's custom parameter and must be a Long.
        Long taskId = (Long) view.getFormShowParameter().getCustomParam("taskId");
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(taskId);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrulev.id", new QFilter[] {new QFilter("id", "=", taskId)});
        Map<Long, Map<String, String>> items = new CalResultCoverService().assembleCoverSalaryItemMap(task.getLong("calrulev.id"));
        String[] head = isProration() ? PRORATION_HEAD : SUM_HEAD;
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            // Row 0 is descriptive text; checkExcelTemplate only requires it to exist.
            sheet.createRow(0).createCell(0).setCellValue(taskInfo.get("taskNumber") + " " + taskInfo.get("taskName") + " " + taskInfo.get("periodName"));
            Row keys = sheet.createRow(1);
            Row names = sheet.createRow(2);
            int col = 0;
            for (String field : head) {
                // Fixed columns carry the field key in both the key row and the name row.
                keys.createCell(col).setCellValue(field);
                names.createCell(col++).setCellValue(field);
            }
            for (Map.Entry<Long, Map<String, String>> item : items.entrySet()) {
                // The key row holds ITEM_PREFIX plus the item id, which checkDataHead strips to
                // find the item; the name row shows name#id, e.g. item 42 named Bonus becomes
                // "Bonus#42".
                keys.createCell(col).setCellValue(CalResultCoverHelper.ITEM_PREFIX + item.getKey());
                names.createCell(col++).setCellValue(item.getValue().get("itemname") + "#" + item.getKey());
            }
            File file = File.createTempFile("resultcover_template_", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            try (InputStream in = new FileInputStream(file)) {
                // Uploaded to the temporary file cache, and the returned URL is handed to the view
                // for download.
                view.download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 10000));
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** 模板校验：三行表头，第2行以固定列开头，其后为项目列 */
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {
        // Rows 0 to 2 must exist, but only row 1 is inspected.
        if (dataHead == null || dataHead.size() < 3) {
            return false;
        }
        Map<Integer, String> keys = dataHead.get(1);
        String[] head = isProration() ? PRORATION_HEAD : SUM_HEAD;
        for (int i = 0; i < head.length; i++) {
            // Fixed columns must appear in exactly the order and positions of the head array.
            if (!head[i].equals(keys.get(i))) {
                return false;
            }
        }
        for (Map.Entry<Integer, String> key : keys.entrySet()) {
            // Every column after the fixed ones needs the item prefix; a null value also fails.
            if (key.getKey() >= head.length && (key.getValue() == null || !key.getValue().startsWith(CalResultCoverHelper.ITEM_PREFIX))) {
                return false;
            }
        }
        return true;
    }

    /** 列名行中同一项目不能出现两次 */
    public boolean checkItemDuplicate(Map<Integer, String> headRow) {
        Set<String> seen = new HashSet<>(16);
        int fixed = isProration() ? PRORATION_HEAD.length : SUM_HEAD.length;
        for (Map.Entry<Integer, String> cell : headRow.entrySet()) {
            // Set.add returns false on a repeat, which ends the check; fixed columns and blank
            // cells are ignored.
            if (cell.getKey() >= fixed && SWCStringUtils.isNotEmpty(cell.getValue()) && !seen.add(cell.getValue())) {
                return false;
            }
        }
        return true;
    }

    private Map<String, Map<String, Object>> changes(Long taskId, String pageId) {
        if (!isProration()) {
            // Summary changes already come in the nested shape.
            return CalResultCoverHelper.getSumChangeData(pageId, taskId);
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        // Proration changes are held with Object values, and each is cast into an item-to-value
        // map.
        CalResultCoverHelper.getProrationChangeData(pageId, taskId).forEach((idStr, items) -> result.put(idStr, castMap(items)));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    private Map<String, Map<String, String>> originals(Long taskId, String pageId) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>(16);
        if (isProration()) {
            // Proration rows are keyed by their own idstr field; a repeated idstr keeps the later
            // row.
            CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId, false).forEach(row -> rows.put(row.get("idstr"), row));
        } else {
            rows.putAll(CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, pageId, false));
        }
        return rows;
    }

    private void cacheOriginals(Long taskId, String pageId, Map<String, Map<String, String>> rows) {
        if (isProration()) {
            // Proration originals are cached as a list, so the idStr keys are dropped here and
            // rebuilt by originals on the next read.
            appCache(taskId).put(String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, pageId), new ArrayList<>(rows.values()));
        } else {
            appCache(taskId).put(String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, pageId), rows);
        }
    }

    /**
     * Builds a reference to the entity that carries only the id.
     */
    private static DynamicObject ref(String entity, long id) {
        return new SWCDataServiceHelper(entity).generateDynamicObject(id, "id");
    }

    private static long personId(String idStr) {
        // The part before # is the person id; a summary idStr has no # and parses whole.
        return Long.parseLong(idStr.split("#")[0]);
    }

    /**
     * Matches every cover of one row: task, person, type and, for proration, the segment index
     * after #.
     */
    private QFilter[] rowFilter(Long taskId, String idStr) {
        QFilter filter = new QFilter("caltask.id", "=", taskId).and(new QFilter("calperson.id", "=", personId(idStr)))
            .and(new QFilter("covertype", "=", coverType));
        if (isProration()) {
            filter.and(new QFilter("prorationindex", "=", idStr.split("#")[1]));
        }
        return new QFilter[] {filter};
    }

    private QFilter[] coverFilter(Long taskId, String idStr, long itemId) {
        QFilter[] filters = rowFilter(taskId, idStr);
        // Adds the item condition to the row filter so that only one item's cover is matched.
        filters[0].and(new QFilter("salaryitem.id", "=", itemId));
        return filters;
    }

    private DynamicObject log(Long taskId, String idStr, long itemId, String oldValue, String newValue, Map<String, String> row) {
        DynamicObject log = new SWCDataServiceHelper(OP_LOG).generateEmptyDynamicObject();
        log.set("caltask", ref("hsas_calpayrolltask", taskId));
        log.set("calperson", ref("hsas_calperson", personId(idStr)));
        log.set("salaryitem", ref("hsbs_salaryitem", itemId));
        log.set("covertype", coverType);
        // A missing original is logged as an empty old value.
        log.set("oldvalue", oldValue == null ? "" : oldValue);
        log.set("newvalue", newValue);
        // Dates come from the cached row and stay null when the map is empty.
        log.set("startdate", row.get("startdate"));
        log.set("enddate", row.get("enddate"));
        // The creator is the user of the current request context.
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        log.set("description", ResManager.loadKDString("计算结果覆盖", "ResultCoverService_0", "swc-hsas-business"));
        return log;
    }
}
