/*
 * Backs the payroll result-cover pages, where users override calculated salary item values either
 * per person (summary) or per person and segment (proration). Page state lives in an application
 * cache region per task, keyed by a purpose prefix, the task id and the person-list page id. That
 * state covers the selected items, the pre-cover rows, edits grouped by page and rows marked for
 * deletion. Grid loading lays the edits over the cached rows, builds one text column per item, and
 * filters and pages in memory. Other methods query persons, results and saved covers, check status
 * and data permission, delete covers, roll back calculated persons and track import progress.
 */
package kd.swc.hsas.business.cal.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算结果覆盖：缓存（区域 calResultCover_任务id，键带核算名单页面id）、动态分录、数据组装与校验
 * 汇总覆盖（类型2）一行一个核算人员，idstr为核算人员id；分段覆盖（类型1）一行一个分段，idstr为“核算人员id#分段序号”。
 * 项目列的标识为 item+薪酬项目id。
 */
public class CalResultCoverHelper {
    /**
     * Item columns and properties are named with this prefix followed by the salary item id, e.g.
     * item55; code that strips the prefix expects a numeric id after it.
     */
    public static final String ITEM_PREFIX = "item";
    public static final String COVER_DATA = "hsas_calresultcoverdata";
    private static final String CAL_PERSON = "hsas_calperson";
    /**
     * Column list shared by the person queries; checkValidCalPersonList reads calstatus and
     * taxdeclarestatus from rows fetched with it.
     */
    private static final String PERSON_FIELDS = "id,name,filenumber,empnumber,calstatus,taxdeclarestatus,caltask.id";
    /** 个税申报关时允许覆盖的核算状态 */
    private static final List<String> TAX_OFF_STATUS = Arrays.asList("1", "3", "4", "14", "17", "18");
    /** 个税申报开时另允许的核算状态 */
    private static final List<String> TAX_ON_STATUS = Arrays.asList("1", "3", "4", "14", "17", "18", "7", "8", "9");
    /** 已计算过的核算状态：覆盖数据要重算才生效 */
    private static final List<String> CALED_STATUS = Arrays.asList("3", "4", "6", "19");

    /**
     * One cache region per task, so all pages of the same task share a region and their entries
     * are told apart only by key.
     */
    private static ISWCAppCache appCache(Long taskId) {
        return SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
    }

    private static String key(String prefix, Long taskId, String pageId) {
        // For prefix changeData, task 1001 and page id p7 this yields changeData_1001_p7.
        return String.format(Locale.ROOT, "%s_%d_%s", prefix, taskId, pageId);
    }

    // ---------------- 缓存 ----------------

    /** 选中的覆盖项目：项目id -> 项目信息（itemid、itemname、datatype）；分段覆盖取分段数据中的项目 */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> getCacheSalaryItemMap(Long taskId, String pageId) {
        // Cached keys are typed as Object and converted with String.valueOf, so ids stored as
        // numbers still come back as string keys.
        Map<Object, Map<String, String>> cached = appCache(taskId).get(key("salaryItemTransfer", taskId, pageId), Map.class);
        Map<String, Map<String, String>> result = new LinkedHashMap<>(16);
        if (cached != null) {
            cached.forEach((itemId, item) -> result.put(String.valueOf(itemId), item));
            return result;
        }
        // Without a cached selection, the items are rebuilt from the item columns of the edit
        // page's segment rows, falling back to the view page's rows.
        List<Map<String, String>> prorationList = getCacheProrationCoverDataList(taskId, pageId, false);
        if (prorationList.isEmpty()) {
            prorationList = getCacheProrationCoverDataList(taskId, pageId, true);
        }
        Set<Long> itemIds = new HashSet<>(16);
        for (Map<String, String> row : prorationList) {
            for (String field : row.keySet()) {
                if (field.startsWith(ITEM_PREFIX)) {
                    // Every field name after the prefix must be a number, otherwise Long.valueOf
                    // throws.
                    itemIds.add(Long.valueOf(field.substring(ITEM_PREFIX.length())));
                }
            }
        }
        Map<Long, Map<String, String>> items = new LinkedHashMap<>(16);
        // Ids are sorted ascending so column order is stable; assembleSalaryItemData then fills
        // name, number and data type, and ids not found in hsbs_salaryitem stay as empty maps.
        itemIds.stream().sorted().forEach(id -> items.put(id, new HashMap<>(4)));
        assembleSalaryItemData(items);
        items.forEach((itemId, item) -> result.put(String.valueOf(itemId), item));
        return result;
    }

    /** 核算人员简要数据：核算人员id -> 人员信息与各项目的覆盖前值；view取查看页的缓存 */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> getCachePersonSimpleDataMap(Long taskId, String pageId, boolean view) {
        Map<String, Map<String, String>> map = appCache(taskId).get(key(view ? "viewPersonSimpleData" : "personSimpleData", taskId, pageId), Map.class);
        // A missing entry yields a fresh empty map that is not written back to the cache, so
        // changes to it are lost unless the caller caches them.
        return map == null ? new LinkedHashMap<>(0) : map;
    }

    /** 分段覆盖数据行；view取查看页的缓存 */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getCacheProrationCoverDataList(Long taskId, String pageId, boolean view) {
        List<Map<String, String>> list = appCache(taskId).get(key(view ? "viewProrationCoverData" : "prorationCoverData", taskId, pageId), List.class);
        // Same rule as the person map: an empty list is returned but not cached.
        return list == null ? new ArrayList<>(0) : list;
    }

    public static void cacheSearchText(String searchText, Long taskId, String pageId) {
        // Null is stored as an empty string, which getCacheSearchText also returns when nothing is
        // cached.
        appCache(taskId).put(key("curSearchText", taskId, pageId), searchText == null ? "" : searchText);
    }

    public static String getCacheSearchText(Long taskId, String pageId) {
        String text = appCache(taskId).get(key("curSearchText", taskId, pageId), String.class);
        return text == null ? "" : text;
    }

    public static void cleanCacheSearchText(Long taskId, String pageId) {
        appCache(taskId).remove(key("curSearchText", taskId, pageId));
    }

    /** 汇总覆盖的修改：各页合并，核算人员id -> 项目id -> 新值 */
    public static Map<String, Map<String, Object>> getSumChangeData(String pageId, Long taskId) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        for (Map<String, Map<String, Object>> page : getSumChangeDataAllPage(pageId, taskId).values()) {
            // Pages merge in map order, and later pages overwrite earlier values for the same
            // person and item; updateModelToChangeData normally keeps each summary person on one
            // page only.
            page.forEach((personId, items) -> result.computeIfAbsent(personId, k -> new LinkedHashMap<>(8)).putAll(items));
        }
        return result;
    }

    /** 汇总覆盖的修改，按页：页码 -> 核算人员id -> 项目id -> 新值 */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Map<String, Object>>> getSumChangeDataAllPage(String pageId, Long taskId) {
        Map<String, Map<String, Map<String, Object>>> map = appCache(taskId).get(key("changeData", taskId, pageId), Map.class);
        return map == null ? new LinkedHashMap<>(4) : map;
    }

    public static void updateCacheChangeData(Map<String, Map<String, Map<String, Object>>> changeData, Long taskId, String pageId) {
        appCache(taskId).put(key("changeData", taskId, pageId), changeData);
    }

    /** 分段覆盖的修改：idstr -> (项目id -> 新值) */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getProrationChangeData(String pageId, Long taskId) {
        Map<String, Object> map = appCache(taskId).get(key("prorationChangeData", taskId, pageId), Map.class);
        return map == null ? new LinkedHashMap<>(4) : map;
    }

    /** 清除了覆盖数据（待删除）的行 */
    @SuppressWarnings("unchecked")
    public static List<String> getWaitDeleteData(String pageId, Long taskId) {
        List<String> list = appCache(taskId).get(key("waitDeleteData", taskId, pageId), List.class);
        return list == null ? new ArrayList<>(0) : list;
    }

    /** 当前页分录的值与覆盖前值比较，不同的记入修改缓存，相同的移出 */
    @SuppressWarnings("unchecked")
    public static void updateModelToChangeData(int pageRows, String pageIndex, String coverType, List<DynamicObject> entryEntity, Long taskId, String pageId) {
        // A null entry list leaves the cache untouched.
        if (entryEntity == null) {
            return;
        }
        Map<String, Map<String, String>> itemMap = getCacheSalaryItemMap(taskId, pageId);
        // Pre-cover values always come from the edit page's cache, not the view page's.
        Map<String, Map<String, String>> originals = originalRows(coverType, taskId, pageId, false);
        Map<String, Map<String, Map<String, Object>>> allPage = getSumChangeDataAllPage(pageId, taskId);
        Map<String, Object> prorationChange = getProrationChangeData(pageId, taskId);
        Map<String, Map<String, Object>> pageChange = allPage.computeIfAbsent(pageIndex, k -> new LinkedHashMap<>(8));
        for (DynamicObject row : entryEntity) {
            String idStr = row.getString("idstr");
            Map<String, String> original = originals.get(idStr);
            // Rows without an idstr or without a pre-cover row are not tracked.
            if (SWCStringUtils.isEmpty(idStr) || original == null) {
                continue;
            }
            // For summary covers, a person's edits are moved under the current page, so a person
            // who shows up on another page after a new search is not recorded twice.
            if (!SWCStringUtils.equals("1", coverType)) {
                for (Map.Entry<String, Map<String, Map<String, Object>>> other : allPage.entrySet()) {
                    if (!SWCStringUtils.equals(other.getKey(), pageIndex)) {
                        other.getValue().remove(idStr);
                    }
                }
            }
            // Segment edits are kept in one flat map by idstr, and summary edits in the current
            // page's map; the fresh map from getOrDefault is stored only through putOrRemove
            // below.
            Map<String, Object> changed = SWCStringUtils.equals("1", coverType)
                ? (Map<String, Object>) prorationChange.getOrDefault(idStr, new LinkedHashMap<>(4))
                : pageChange.getOrDefault(idStr, new LinkedHashMap<>(4));
            for (String itemId : itemMap.keySet()) {
                String field = ITEM_PREFIX + itemId;
                // Items absent from the pre-cover row are skipped, so a segment row tracks only
                // the items its segment has.
                if (!original.containsKey(field)) {
                    continue;
                }
                Object value = row.get(field);
                // A value equal to the original drops any earlier edit of that item, so reverting
                // a cell clears it from the cache.
                if (sameValue(value, original.get(field))) {
                    changed.remove(itemId);
                } else {
                    // A cleared cell is stored as an empty string so it still differs from a
                    // non-empty original.
                    changed.put(itemId, value == null ? "" : String.valueOf(value));
                }
            }
            if (SWCStringUtils.equals("1", coverType)) {
                putOrRemove(prorationChange, idStr, changed);
            } else {
                putOrRemove(pageChange, idStr, changed);
            }
        }
        // Pages left without edits are removed before both maps are written back, so an empty edit
        // cache means nothing has changed.
        allPage.entrySet().removeIf(page -> page.getValue() == null || page.getValue().isEmpty());
        appCache(taskId).put(key("changeData", taskId, pageId), allPage);
        appCache(taskId).put(key("prorationChangeData", taskId, pageId), prorationChange);
    }

    private static <T> void putOrRemove(Map<String, T> map, String key, Map<String, Object> value) {
        // An empty edit map removes the row's key, keeping the caches free of rows without edits.
        if (value.isEmpty()) {
            map.remove(key);
        } else {
            map.put(key, (T) value);
        }
    }

    private static boolean sameValue(Object value, String original) {
        // Both sides are trimmed, null counts as empty, and numbers compare by value, so 1.50 and
        // 1.5 match. Text that is not a number, including an empty string against 0, counts as
        // different because BigDecimal rejects it.
        String text = value == null ? "" : String.valueOf(value).trim();
        String old = original == null ? "" : original.trim();
        if (text.equals(old)) {
            return true;
        }
        try {
            return new BigDecimal(text).compareTo(new BigDecimal(old)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void removeResultCoverDataCountCache(Long taskId, String pageId) {
        appCache(taskId).remove(key("resultCoverDataCount", taskId, pageId));
    }

    // ---------------- 动态分录 ----------------

    /** 分录布局：行标识、人员列（分段覆盖另有分段起止日期），再按项目各一列；view时项目列锁定 */
    public static EntryAp createEntryAp(int precision, EntityMetadata entityMetadata, Map<String, Map<String, String>> salaryItemMap,
            String coverType, boolean view) {
        EntryAp entryAp = new EntryAp();
        // The key must match the entry control key that loadGridData and findControl look up.
        entryAp.setKey("entryentity");
        // This lock set makes a column read-only in every state; item columns get it only on the
        // view page, and an empty lock leaves them editable.
        String lockAll = "new,edit,view,submit,audit";
        // idstr is hidden but present in every row, since edits, deletions and selections are all
        // keyed by it.
        addColumn(entryAp, entityMetadata, "idstr", "idstr", lockAll, true);
        addColumn(entryAp, entityMetadata, "filenumber", "filenumber", lockAll, false);
        addColumn(entryAp, entityMetadata, "name", "name", lockAll, false);
        if (SWCStringUtils.equals("1", coverType)) {
            addColumn(entryAp, entityMetadata, "startdate", "startdate", lockAll, false);
            addColumn(entryAp, entityMetadata, "enddate", "enddate", lockAll, false);
        }
        if (salaryItemMap != null) {
            for (Map.Entry<String, Map<String, String>> item : salaryItemMap.entrySet()) {
                // Column order follows the map's iteration order, and each header is the cached
                // item name.
                addColumn(entryAp, entityMetadata, ITEM_PREFIX + item.getKey(), item.getValue().get("itemname"), view ? lockAll : "", false);
            }
        }
        return entryAp;
    }

    private static void addColumn(EntryAp entryAp, EntityMetadata entityMetadata, String key, String name, String lock, boolean hidden) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setLock(lock);
        fieldAp.setHidden(hidden);
        // Update events are fired so cell edits reach the form's change handling.
        fieldAp.setFireUpdEvt(true);
        TextField field = new TextField();
        field.setId(key);
        field.setKey(key);
        field.setDefValue("");
        field.setEntityMetadata(entityMetadata);
        fieldAp.setField(field);
        entryAp.getItems().add(fieldAp);
    }

    /** 分录实体上登记各项目列（及分段起止日期）的属性 */
    public static void registerProp(EntryType entryType, Map<String, Map<String, String>> salaryItemMap, String coverType, Long taskId, boolean view) {
        if (entryType == null) {
            return;
        }
        List<String> keys = new ArrayList<>(16);
        if (SWCStringUtils.equals("1", coverType)) {
            keys.add("startdate");
            keys.add("enddate");
        }
        if (salaryItemMap != null) {
            salaryItemMap.keySet().forEach(itemId -> keys.add(ITEM_PREFIX + itemId));
        }
        for (String field : keys) {
            TextProp prop = new TextProp();
            prop.setName(field);
            prop.setDisplayName(new LocaleString(field));
            // The properties are marked database-ignored, so they exist only in the page model;
            // their keys mirror the segment date and item columns that createEntryAp adds.
            prop.setDbIgnore(true);
            prop.setDefValue("");
            entryType.registerSimpleProperty(prop);
        }
    }

    public static Control findControl(List<Control> items, String key) {
        if (items == null) {
            return null;
        }
        for (Control control : items) {
            // Depth-first search: a match at this level wins before any container is entered, and
            // nested containers are searched in list order.
            if (key.equals(control.getKey())) {
                return control;
            }
            if (control instanceof Container) {
                Control found = findControl(((Container) control).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static int findControlIndex(List<Control> items, String key) {
        // Only the given list is scanned, not nested containers; -1 means no match or a null list.
        for (int i = 0; items != null && i < items.size(); i++) {
            if (key.equals(items.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 取一页数据装入分录：覆盖前值，叠加已修改的值，已清除的行项目为空；按搜索文本（档案号或姓名）过滤
     */
    public static void loadGridData(IDataModel model, int pageIndex, int pageRows, IPageCache pageCache, String entryKey,
            IClientViewProxy clientService, boolean view) {
        Long taskId = Long.valueOf(pageCache.get("taskId"));
        String pageId = pageCache.get("personPageId");
        String coverType = pageCache.get("coverType");
        String searchText = getCacheSearchText(taskId, pageId);
        // View mode shows saved cover rows with no edits or deletions laid over them; edit mode
        // shows pre-cover rows plus the cached edits of the active cover type.
        Map<String, Map<String, String>> rows = view ? savedRows(coverType, taskId, pageId) : originalRows(coverType, taskId, pageId, false);
        Map<String, Map<String, Object>> changes = view ? Collections.emptyMap()
            : SWCStringUtils.equals("1", coverType) ? prorationChanges(pageId, taskId) : getSumChangeData(pageId, taskId);
        List<String> waitDelete = view ? Collections.emptyList() : getWaitDeleteData(pageId, taskId);
        // The search is an in-memory substring match on file number or name, and the source map's
        // row order is kept.
        List<Map<String, String>> matched = rows.values().stream()
            .filter(row -> SWCStringUtils.isEmpty(searchText) || contains(row.get("filenumber"), searchText) || contains(row.get("name"), searchText))
            .collect(Collectors.toList());
        // pageIndex starts at 1: page 3 with 20 rows starts at 40, so 45 matches give rows 40 to
        // 44. A page past the end gives no rows, and page 0 or below starts at 0.
        int start = Math.max(0, (pageIndex - 1) * pageRows);
        List<Map<String, String>> page = start >= matched.size() ? Collections.emptyList()
            : matched.subList(start, Math.min(matched.size(), start + pageRows));
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        // The dirty flag is saved and restored around the reload, and beginInit and endInit
        // bracket the writes, so filling a page does not count as a user edit.
        boolean changed = formModel.getDataChanged();
        formModel.beginInit();
        // Existing rows are removed first, then exactly as many blank rows as the page needs are
        // created.
        formModel.deleteEntryData(entryKey);
        if (!page.isEmpty()) {
            formModel.batchCreateNewEntryRow(entryKey, page.size());
        }
        for (int i = 0; i < page.size(); i++) {
            Map<String, String> row = page.get(i);
            String idStr = row.get("idstr");
            Map<String, Object> change = changes.getOrDefault(idStr, Collections.emptyMap());
            for (Map.Entry<String, String> field : row.entrySet()) {
                Object value = field.getValue();
                if (field.getKey().startsWith(ITEM_PREFIX)) {
                    String itemId = field.getKey().substring(ITEM_PREFIX.length());
                    // A row marked for deletion shows empty item cells even if it also has edits;
                    // otherwise a cached edit replaces the pre-cover value.
                    if (waitDelete.contains(idStr)) {
                        value = "";
                    } else if (change.containsKey(itemId)) {
                        value = change.get(itemId);
                    }
                }
                // Fields the entry type lacks are skipped, so a row key without a registered
                // column does not fail; without a data entity type every field is written.
                if (model.getDataEntityType() == null || hasField(model, entryKey, field.getKey())) {
                    model.setValue(field.getKey(), value, i);
                }
            }
        }
        formModel.endInit();
        formModel.setDataChanged(changed);
        // Row counts go into the page cache for the paging control: preRowSize is this page's size
        // and totalRows the number of matched rows.
        pageCache.put(entryKey + "preRowSize", String.valueOf(page.size()));
        pageCache.put(entryKey + "totalRows", String.valueOf(matched.size()));
    }

    private static boolean hasField(IDataModel model, String entryKey, String field) {
        // Only the first row's type is checked; with no rows, no type or a type that has the
        // property, the field counts as present.
        DynamicObject row = model.getEntryEntity(entryKey).isEmpty() ? null : model.getEntryEntity(entryKey).get(0);
        return row == null || row.getDynamicObjectType() == null || row.getDynamicObjectType().getProperties().containsKey(field);
    }

    private static boolean contains(String text, String search) {
        // Case-sensitive substring match; a null text never matches.
        return text != null && text.contains(search);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> prorationChanges(String pageId, Long taskId) {
        Map<String, Map<String, Object>> result = new HashMap<>(8);
        // Cached segment edits are loosely typed, so each value is cast to the item map that
        // loadGridData expects.
        getProrationChangeData(pageId, taskId).forEach((idStr, items) -> result.put(idStr, (Map<String, Object>) items));
        return result;
    }

    /** 查看页的行：已保存的覆盖数据（有导出数据权限的核算人员，限于打开时选中的核算人员） */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> savedRows(String coverType, Long taskId, String pageId) {
        // Starts from persons who have saved covers of this type and pass the data permission
        // check for the given permission item.
        List<Long> personIds = getResultCoverDataPersonIdList(taskId, "4730fc9f000004ae", coverType);
        List<Object> selected = appCache(taskId).get(key("viewpersonidlist", taskId, pageId), List.class);
        // A cached selection from the list page narrows the rows, and without one every permitted
        // person is shown; ids are compared as text so different number types still match.
        if (selected != null && !selected.isEmpty()) {
            Set<String> chosen = selected.stream().map(String::valueOf).collect(Collectors.toSet());
            personIds.removeIf(id -> !chosen.contains(String.valueOf(id)));
        }
        Map<String, Map<String, String>> rows = new LinkedHashMap<>(16);
        if (personIds.isEmpty()) {
            return rows;
        }
        if (SWCStringUtils.equals("1", coverType)) {
            // Segment keys in the form person id#segment index that actually have saved segment
            // covers.
            Set<String> covered = new HashSet<>(16);
            for (DynamicObject cover : new SWCDataServiceHelper(COVER_DATA).query("calperson.id,prorationindex",
                    new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("covertype", "=", "1")})) {
                covered.add(cover.getLong("calperson.id") + "#" + cover.getString("prorationindex"));
            }
            // Rows are rebuilt from the calculation results and then kept only when covered, so a
            // person with covers on segment 1 alone shows just that segment's row.
            for (Map<String, String> row : assembleProrationItemCoverDataList(taskId, getProrationItemDataList(null, personIds, false, taskId), false)) {
                if (covered.contains(row.get("idstr"))) {
                    rows.put(row.get("idstr"), row);
                }
            }
            return rows;
        }
        // Person rows are ordered by file number through the query's sort field, and saved cover
        // values are then filled into the matching rows.
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).query("id,filenumber,name", new QFilter[] {new QFilter("id", "in", personIds)}, "filenumber")) {
            Map<String, String> row = new LinkedHashMap<>(8);
            row.put("idstr", String.valueOf(person.getLong("id")));
            row.put("filenumber", person.getString("filenumber"));
            row.put("name", person.getString("name"));
            rows.put(row.get("idstr"), row);
        }
        for (DynamicObject cover : new SWCDataServiceHelper(COVER_DATA).query("calperson.id,salaryitem.id,value",
                new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("covertype", "=", "2")})) {
            Map<String, String> row = rows.get(String.valueOf(cover.getLong("calperson.id")));
            // Covers of persons filtered out above are ignored.
            if (row != null) {
                row.put(ITEM_PREFIX + cover.getLong("salaryitem.id"), cover.getString("value"));
            }
        }
        return rows;
    }

    /** 覆盖前的行：idstr -> 列值 */
    private static Map<String, Map<String, String>> originalRows(String coverType, Long taskId, String pageId, boolean view) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>(16);
        if (SWCStringUtils.equals("1", coverType)) {
            for (Map<String, String> row : getCacheProrationCoverDataList(taskId, pageId, view)) {
                rows.put(row.get("idstr"), row);
            }
        } else {
            getCachePersonSimpleDataMap(taskId, pageId, view).forEach((personId, row) -> {
                // Summary rows get idstr set to the person id, so both cover types share the same
                // row key.
                row.put("idstr", personId);
                rows.put(personId, row);
            });
        }
        return rows;
    }

    // ---------------- 数据组装 ----------------

    /** 计算规则版本下可覆盖的薪酬项目：项目id -> 名称 */
    public static Map<String, Object> assembleCoverSalaryItemMap(Long calRuleVid) {
        Map<String, Object> result = new LinkedHashMap<>(16);
        // Keys become strings, and only the item names are kept as values.
        new CalResultCoverService().assembleCoverSalaryItemMap(calRuleVid)
            .forEach((itemId, item) -> result.put(String.valueOf(itemId), item.get("itemname")));
        return result;
    }

    /** 补全项目信息：名称、编码、数据类型 */
    public static void assembleSalaryItemData(Map<Long, Map<String, String>> salaryItemMap) {
        // Empty input skips the query.
        if (salaryItemMap.isEmpty()) {
            return;
        }
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("id,number,name,datatype.storagetype",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(salaryItemMap.keySet()))})) {
            // The map's keys must be the Long ids just queried; the looked-up map is filled in
            // place.
            Map<String, String> itemMap = salaryItemMap.get(item.getLong("id"));
            itemMap.put("itemid", String.valueOf(item.getLong("id")));
            itemMap.put("itemname", item.getString("name"));
            itemMap.put("itemnumber", item.getString("number"));
            itemMap.put("datatype", item.getString("datatype.storagetype"));
        }
    }

    /** 各核算人员选中项目的覆盖前值：已有的汇总覆盖数据，没有则为空 */
    public static void assembleSelectedSalaryItemData(Long taskId, Map<Long, Map<String, String>> salaryItemMap,
            Map<Long, Map<String, String>> personSimpleDataMap) {
        if (personSimpleDataMap == null) {
            return;
        }
        Map<String, String> coverValues = new HashMap<>(16);
        List<Long> itemIds = new ArrayList<>(salaryItemMap.keySet());
        for (DynamicObject cover : new SWCDataServiceHelper(COVER_DATA).query("calperson.id,salaryitem.id,value",
                new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("covertype", "=", "2"), new QFilter("salaryitem.id", "in", itemIds)})) {
            // Values are keyed personId_itemId, e.g. 1001_55.
            coverValues.put(cover.getLong("calperson.id") + "_" + cover.getLong("salaryitem.id"), cover.getString("value"));
        }
        // Keys are read through a wildcard so the lookup text is the same whether the map holds
        // Long or String keys at runtime; each person gets a column for every selected item, empty
        // when no saved cover exists.
        for (Map.Entry<?, Map<String, String>> person : ((Map<?, Map<String, String>>) (Map<?, ?>) personSimpleDataMap).entrySet()) {
            for (Long itemId : itemIds) {
                String value = coverValues.get(person.getKey() + "_" + itemId);
                person.getValue().put(ITEM_PREFIX + itemId, value == null ? "" : value);
            }
        }
    }

    /** 核算人员简要数据（按档案号排序）：核算人员id -> personid、filenumber、name、calstatus */
    public static Map<String, Map<String, String>> assembleCalPersonSimpleDataMap(List<DynamicObject> calPersons, Long taskId, boolean selectAll) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>(calPersons.size());
        // Ordered by file number text; String.valueOf turns a null file number into the text null
        // instead of failing.
        calPersons.stream().sorted(Comparator.comparing(person -> String.valueOf(person.getString("filenumber")))).forEach(person -> {
            Map<String, String> row = new LinkedHashMap<>(8);
            row.put("personid", String.valueOf(person.getLong("id")));
            row.put("filenumber", person.getString("filenumber"));
            row.put("name", person.getString("name"));
            row.put("calstatus", person.getString("calstatus"));
            result.put(String.valueOf(person.getLong("id")), row);
        });
        if (result.isEmpty()) {
            return result;
        }
        // 已有的汇总覆盖值
        List<Long> personIds = result.keySet().stream().map(Long::valueOf).collect(Collectors.toList());
        for (DynamicObject cover : new SWCDataServiceHelper(COVER_DATA).query("calperson.id,salaryitem.id,value",
                new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("covertype", "=", "2"), new QFilter("calperson.id", "in", personIds)})) {
            // The query is limited to these persons, so every cover finds its row, and saved
            // summary covers appear as item columns with their stored values.
            result.get(String.valueOf(cover.getLong("calperson.id"))).put(ITEM_PREFIX + cover.getLong("salaryitem.id"), cover.getString("value"));
        }
        return result;
    }

    /** 任务信息：taskNumber、taskName、periodName */
    public static Map<String, String> assembleTaskInfo(Long taskId) {
        DynamicObject task = new CalResultCoverService().getCalTaskInfo(taskId);
        Map<String, String> info = new HashMap<>(4);
        // A missing task yields empty strings and a calCount of 0 rather than an exception.
        info.put("taskNumber", task == null ? "" : task.getString("number"));
        info.put("taskName", task == null ? "" : task.getString("name"));
        info.put("periodName", task == null ? "" : task.getString("period.name"));
        // 数据查看页头：任务类型、核算组、场景、期间（payrollDate）与第几次核算
        info.put("taskType", task == null ? "" : task.getString("tasktype"));
        info.put("payrollGroupName", task == null ? "" : task.getString("payrollgroupv.name"));
        info.put("payrollScene", task == null ? "" : task.getString("payrollscenev.name"));
        // payrollDate repeats the period name already stored in periodName.
        info.put("payrollDate", task == null ? "" : task.getString("period.name"));
        info.put("calCount", task == null ? "0" : String.valueOf(task.getInt("calcount")));
        return info;
    }

    /** 导出（导入模板）首行的说明：任务与期间 */
    public static Map<String, String> assembleExportDescInfo(Long taskId) {
        return assembleTaskInfo(taskId);
    }

    /** 核算人员排序列 */
    public static Map<String, String> assemblePersonSortColumnMap(Long taskId) {
        // The sort does not depend on the task: always ascending by file number.
        Map<String, String> sort = new LinkedHashMap<>(2);
        sort.put("filenumber", "asc");
        return sort;
    }

    /** 任务的币别与金额精度：precision、currencyId、name（任务名称） */
    public static Map<String, Object> getTaskCurrencyPrecision(Long taskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,name,currency.id,currency.amtprecision",
            new QFilter[] {new QFilter("id", "=", taskId)});
        Map<String, Object> map = new HashMap<>(4);
        // Precision is 2 when the task, its currency or the currency's precision is missing;
        // without a task, currencyId is 0 and name is empty.
        int precision = 2;
        if (task != null && task.getDynamicObject("currency") != null && task.get("currency.amtprecision") != null) {
            precision = task.getInt("currency.amtprecision");
        }
        map.put("precision", precision);
        map.put("currencyId", task == null ? 0L : task.getLong("currency.id"));
        map.put("name", task == null ? "" : task.getString("name"));
        return map;
    }

    // ---------------- 人员校验 ----------------

    /** 任务下指定（selectAll时全部）且有权限项数据权限的核算人员 */
    public static DynamicObject[] getCalPersonData(List<Long> calPersonIds, Long taskId, boolean selectAll, String permItemId) {
        List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", CAL_PERSON, permItemId);
        // A null rule list is treated as no access and returns no persons.
        if (ruleFilters == null) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        if (!selectAll) {
            // A null id list becomes an empty in-list; with selectAll every person of the task is
            // taken before the rule filters are added.
            filter.and(new QFilter("id", "in", calPersonIds == null ? new ArrayList<>(0) : calPersonIds));
        }
        // Each authorized rule filter is ANDed onto the task filter.
        ruleFilters.forEach(filter::and);
        return new SWCDataServiceHelper(CAL_PERSON).query(PERSON_FIELDS, new QFilter[] {filter});
    }

    /** 指定且有权限项数据权限的核算人员 */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIds, String permItemId) {
        List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", CAL_PERSON, permItemId);
        QFilter filter = new QFilter("id", "in", calPersonIds == null ? new ArrayList<>(0) : calPersonIds);
        if (ruleFilters == null) {
            // Without rules the filter is replaced by one that matches no row; this overload does
            // not restrict by task.
            filter = new QFilter("1", "!=", 1);
        } else {
            ruleFilters.forEach(filter::and);
        }
        return new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection(PERSON_FIELDS, new QFilter[] {filter});
    }

    /** 核算状态允许覆盖的核算人员；个税申报开时已申报个税的除外 */
    public static List<DynamicObject> checkValidCalPersonList(Long taskId, Boolean taxCalEnable, DynamicObject[] calPersons) {
        List<DynamicObject> valid = new ArrayList<>(calPersons == null ? 0 : calPersons.length);
        if (calPersons == null) {
            return valid;
        }
        // A null flag counts as tax declaration off.
        List<String> statuses = Boolean.TRUE.equals(taxCalEnable) ? TAX_ON_STATUS : TAX_OFF_STATUS;
        for (DynamicObject person : calPersons) {
            if (!statuses.contains(person.getString("calstatus"))) {
                continue;
            }
            // With tax declaration on, a person whose declare status is 1 is excluded even when
            // the calculation status is allowed. For example, status 7 passes only with the flag
            // on and a declare status other than 1.
            if (Boolean.TRUE.equals(taxCalEnable) && SWCStringUtils.equals("1", person.getString("taxdeclarestatus"))) {
                continue;
            }
            valid.add(person);
        }
        return valid;
    }

    /** 核算状态允许覆盖的核算人员id */
    public static List<Long> getValidPersonIdList(List<Long> calPersonIds, Boolean taxCalEnable) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject[] persons = new SWCDataServiceHelper(CAL_PERSON).query(PERSON_FIELDS, new QFilter[] {new QFilter("id", "in", calPersonIds)});
        // Only the status is checked here; no task or permission filter applies.
        return checkValidCalPersonList(null, taxCalEnable, persons).stream().map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /** 有“计算结果覆盖”数据权限的核算人员id */
    public static List<Long> getValidPersonIdList(Long taskId, List<Long> calPersonIds) {
        // Limited to the given task and ids, with the permission item fixed.
        return Arrays.stream(getCalPersonData(calPersonIds, taskId, false, "2DXPSF5JTISP")).map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /** 核算人员的个税申报状态（1为已申报） */
    public static Map<Long, String> getCalPersonTaxDeclareStatus(Long taskId, List<Long> calPersonIds) {
        Map<Long, String> map = new HashMap<>(16);
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return map;
        }
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).query("id,taxdeclarestatus", new QFilter[] {new QFilter("id", "in", calPersonIds)})) {
            map.put(person.getLong("id"), person.getString("taxdeclarestatus"));
        }
        return map;
    }

    /** 按档案号排序 */
    public static List<Long> getSortedPersonIdList(List<Long> calPersonIds, Long taskId) {
        // Null file numbers sort as the text null.
        return Arrays.stream(new SWCDataServiceHelper(CAL_PERSON).query("id,filenumber", new QFilter[] {new QFilter("id", "in", calPersonIds)}))
            .sorted(Comparator.comparing(p -> String.valueOf(p.getString("filenumber")))).map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /** 任务是否有计算中或回滚中的记录 */
    public static boolean checkHasDoingTask(Long taskId) {
        return CalTableCalHelper.checkIsHasCalingRecord(taskId, "1") || CalTableCalHelper.checkIsHasCalingRecord(taskId, "2");
    }

    /** 任务是否有未完成的覆盖导入 */
    public static boolean checkHasImporting(Long taskId) {
        // An import log with status 0 is still open; updateImportProgress sets status 1 once all
        // rows are handled.
        return new SWCDataServiceHelper("hsas_caltableimportlog").isExists(new QFilter("caltask.id", "=", taskId).and(new QFilter("status", "=", "0")));
    }

    /** 修改或清除的行中是否有已计算过的核算人员 */
    public static boolean checkHasCaledPerson(String pageId, Long taskId, String coverType) {
        return !getCaledPersonIds(pageId, taskId, coverType).isEmpty();
    }

    /** 修改或清除的行中已计算过的核算人员id */
    public static List<Long> getCaledPersonIds(String pageId, Long taskId, String coverType) {
        Set<Long> personIds = new HashSet<>(16);
        // Edited rows of the active cover type and rows marked for deletion are combined.
        Set<String> idStrs = new HashSet<>(SWCStringUtils.equals("1", coverType) ? getProrationChangeData(pageId, taskId).keySet()
            : getSumChangeData(pageId, taskId).keySet());
        idStrs.addAll(getWaitDeleteData(pageId, taskId));
        // The part before # is the person id, so 1001#2 and 1001 both give 1001.
        idStrs.forEach(idStr -> personIds.add(Long.valueOf(idStr.split("#")[0])));
        if (personIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Only persons whose status is in CALED_STATUS are returned, sorted ascending.
        return Arrays.stream(new SWCDataServiceHelper(CAL_PERSON).query("id,calstatus", new QFilter[] {new QFilter("id", "in", new ArrayList<>(personIds))}))
            .filter(p -> CALED_STATUS.contains(p.getString("calstatus"))).map(p -> p.getLong("id")).sorted().collect(Collectors.toList());
    }

    /** 覆盖服务 */
    public static ResultCoverService getResultCoverService(String coverType) {
        return new ResultCoverService(coverType);
    }

    /**
     * 扩展点：返回不允许覆盖的薪酬项目id。本模块未登记扩展，不排除任何项目。
     */
    public static List<Long> invokeResultCoverSalaryItemExtPoint(Long taskId) {
        return new ArrayList<>(0);
    }

    // ---------------- 分段覆盖 ----------------

    /** 核算人员的分段结果（核算结果中分段序号大于0的行）：每行一个核算结果，带 calpersonid */
    public static List<DynamicObject> getProrationItemDataList(Long calRuleVid, List<Long> calPersonIds, boolean selectAll, Long taskId) {
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        if (!selectAll) {
            // With selectAll every calculation result of the task is read; otherwise only those of
            // the given persons.
            filter.and(new QFilter("calpersonid", "in", calPersonIds));
        }
        List<DynamicObject> result = new ArrayList<>(16);
        for (DynamicObject calTable : new SWCDataServiceHelper("hsas_caltable").query("id,calpersonid,hsas_caltableentry", new QFilter[] {filter})) {
            // A result is kept when any of its entries has a segment index above 0.
            boolean hasProration = calTable.getDynamicObjectCollection("hsas_caltableentry").stream().anyMatch(e -> e.getInt("slprorationindex") > 0);
            if (hasProration) {
                result.add(calTable);
            }
        }
        return result;
    }

    /** 分段覆盖数据行：一分段一行（idstr 核算人员id#分段序号），项目列为已有的分段覆盖值，没有则为结果值 */
    public static List<Map<String, String>> assembleProrationItemCoverDataList(Long taskId, List<DynamicObject> calTables, boolean selectAll) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>(16);
        List<Long> personIds = calTables.stream().map(t -> t.getLong("calpersonid")).collect(Collectors.toList());
        Map<Long, DynamicObject> persons = new HashMap<>(16);
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).query(PERSON_FIELDS, new QFilter[] {new QFilter("id", "in", personIds)})) {
            persons.put(person.getLong("id"), person);
        }
        Map<String, String> covers = new HashMap<>(16);
        for (DynamicObject cover : new SWCDataServiceHelper(COVER_DATA).query("calperson.id,salaryitem.id,prorationindex,value",
                new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("covertype", "=", "1")})) {
            // Saved segment covers of the whole task, keyed personId#index_itemId, e.g. 1001#2_55.
            covers.put(cover.getLong("calperson.id") + "#" + cover.getString("prorationindex") + "_" + cover.getLong("salaryitem.id"), cover.getString("value"));
        }
        // A new formatter is created per call, so none is shared between threads.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject calTable : calTables) {
            long personId = calTable.getLong("calpersonid");
            DynamicObject person = persons.get(personId);
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                int index = entry.getInt("slprorationindex");
                // Entries without a segment, and results whose person is not found, are skipped.
                if (index <= 0 || person == null) {
                    continue;
                }
                String idStr = personId + "#" + index;
                // Entries with the same idstr are different items of one segment and merge into
                // one row, whose dates come from the last entry read.
                Map<String, String> row = rows.computeIfAbsent(idStr, k -> new LinkedHashMap<>(8));
                row.put("idstr", idStr);
                row.put("personid", String.valueOf(personId));
                row.put("filenumber", person.getString("filenumber"));
                row.put("name", person.getString("name"));
                row.put("startdate", entry.getDate("slstartdate") == null ? "" : format.format(entry.getDate("slstartdate")));
                row.put("enddate", entry.getDate("slenddate") == null ? "" : format.format(entry.getDate("slenddate")));
                long itemId = entry.getLong("salaryitem.id");
                String cover = covers.get(idStr + "_" + itemId);
                BigDecimal amount = entry.getBigDecimal("calamountvalue");
                String result = amount == null ? entry.getString("caltextvalue") : amount.toPlainString();
                // A saved cover wins over the result; otherwise the amount as plain text is used,
                // or the text value when there is no amount, else empty. For example, amount
                // 1200.00 with a saved cover of 1300 shows 1300.
                row.put(ITEM_PREFIX + itemId, cover != null ? cover : (result == null ? "" : result));
            }
        }
        // Rows keep the first-seen order of results and entries.
        return new ArrayList<>(rows.values());
    }

    /** 弹窗中现有分段行的核算人员可再添加：分段结果中有分段的核算人员 */
    public static Set<Long> assembleValidProrationPersonIdSet(Long taskId, String pageId) {
        // Built over all segmented results of the task.
        return getProrationItemDataList(null, null, true, taskId).stream().map(t -> t.getLong("calpersonid")).collect(Collectors.toSet());
    }

    // ---------------- 导入进度 ----------------

    public static void initImportProgressMap(Long taskId, int total, String cacheKey) {
        Map<String, Integer> progress = new HashMap<>(4);
        progress.put("totalcount", total);
        progress.put("successcount", 0);
        progress.put("failcount", 0);
        // cacheKey is used as a format pattern with the task id as argument, so it needs a
        // placeholder to give per-task keys; the counters start at 0.
        SWCAppCache.get("resultCoverImport").put(String.format(Locale.ROOT, cacheKey, taskId), progress);
    }

    /** 导入进度：totalcount、successcount、failcount */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> getImportProgressMap(Long taskId, String cacheKey) {
        Map<String, Integer> progress = SWCAppCache.get("resultCoverImport").get(String.format(Locale.ROOT, cacheKey, taskId), Map.class);
        return progress == null ? new HashMap<>(0) : progress;
    }

    /** 记入成功与失败的行数；全部处理完时导入日志结束 */
    public static void updateImportProgress(Long taskId, int success, int fail, String cacheKey) {
        // The cached map is copied before it changes, and the counts are set as totals, not added
        // to.
        Map<String, Integer> progress = new HashMap<>(getImportProgressMap(taskId, cacheKey));
        progress.put("successcount", success);
        progress.put("failcount", fail);
        SWCAppCache.get("resultCoverImport").put(String.format(Locale.ROOT, cacheKey, taskId), progress);
        Integer total = progress.get("totalcount");
        // Once success plus fail reach the total, e.g. 97 + 3 of 100, every open import log of the
        // task is closed with these counts; without an initialized total, the logs stay open.
        if (total != null && success + fail >= total) {
            SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_caltableimportlog");
            for (DynamicObject log : logHelper.query("id,status", new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("status", "=", "0")})) {
                log.set("status", "1");
                log.set("successcount", success);
                log.set("failcount", fail);
                logHelper.updateOne(log);
            }
        }
    }

    /** 导入的后台任务（导入页创建，任务id缓存在 resultcoverimport_bggroud_taskid_任务id）反馈进度，到100%时结束 */
    public static void updateImportFloatingProcess(int percentage, Long taskId) {
        // The background task id is read from a per-task cache region; without one the call does
        // nothing.
        String bgTaskId = SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", taskId)).get("bgTaskId", String.class);
        if (SWCStringUtils.isEmpty(bgTaskId)) {
            return;
        }
        kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper helper = kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.getInstance();
        helper.feedbackProgress(bgTaskId, percentage, null, null);
        // 100 percent or more also marks the background task completed.
        if (percentage >= 100) {
            helper.feedbackStatus(bgTaskId, "COMPLETED", null, null);
        }
    }

    public static void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        kd.bos.fileservice.FileService service = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService();
        try (java.io.InputStream in = service.getInputStream(url)) {
            new kd.bos.impt.ExcelReader().read(in, new kd.bos.impt.SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Rows numbered 2 or less go to the header list and the rest to the data list;
                    // each map holds cell text by column index.
                    if (row.getRowNum() <= 2) {
                        dataHead.add(row.getData());
                    } else {
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (Exception e) {
            // Any failure, including opening the file, becomes a business exception with the
            // original message, and the stream is closed either way.
            throw new kd.bos.exception.KDBizException(e.getMessage());
        }
    }

    // ---------------- 覆盖数据的查看与删除 ----------------

    /** 有覆盖数据且有权限项数据权限的核算人员id */
    public static List<Long> getResultCoverDataPersonIdList(Long taskId, String permItemId, String coverType) {
        Set<Long> personIds = new HashSet<>(16);
        for (DynamicObject cover : new SWCDataServiceHelper(COVER_DATA).query("calperson.id",
                new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("covertype", "=", coverType)})) {
            // A set, so a person with many covers appears once.
            personIds.add(cover.getLong("calperson.id"));
        }
        // The permission check is limited to this task, and the result is sorted ascending.
        return Arrays.stream(getCalPersonData(new ArrayList<>(personIds), taskId, false, permItemId)).map(p -> p.getLong("id"))
            .sorted().collect(Collectors.toList());
    }

    /** 核算人员中档案号或姓名含搜索文本的个数 */
    public static int getCalPersonDyObjCount(List<Long> personIds, Long taskId, String searchText) {
        QFilter filter = new QFilter("id", "in", personIds);
        if (SWCStringUtils.isNotEmpty(searchText)) {
            // The search matches file number or name anywhere through like patterns, ANDed with
            // the id list.
            filter.and(new QFilter("filenumber", "like", "%" + searchText + "%").or(new QFilter("name", "like", "%" + searchText + "%")));
        }
        return new SWCDataServiceHelper(CAL_PERSON).count(new QFilter[] {filter});
    }

    /** 分段覆盖数据的行数（一分段一行），按档案号或姓名搜索 */
    public static int getProrationCoverDataCount(Long taskId, String searchText) {
        Set<String> idStrs = new HashSet<>(16);
        for (DynamicObject cover : new SWCDataServiceHelper(COVER_DATA).query("calperson.id,calperson.filenumber,calperson.name,prorationindex",
                new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("covertype", "=", "1")})) {
            if (SWCStringUtils.isEmpty(searchText) || contains(cover.getString("calperson.filenumber"), searchText)
                    || contains(cover.getString("calperson.name"), searchText)) {
                // Distinct segment keys are counted: three item covers for 1001#1 and one for
                // 1001#2 give 2.
                idStrs.add(cover.getLong("calperson.id") + "#" + cover.getString("prorationindex"));
            }
        }
        return idStrs.size();
    }

    /** 选中的分段行（idstr）的分段覆盖数据行 */
    public static List<Map<String, String>> assembleSelectedProrationCoverDataList(Long taskId, List<String> idStrList, boolean selectAll) {
        Set<Long> personIds = idStrList.stream().map(idStr -> Long.valueOf(idStr.split("#")[0])).collect(Collectors.toSet());
        // Rows are rebuilt from all segments of the persons involved.
        List<Map<String, String>> rows = assembleProrationItemCoverDataList(taskId,
            getProrationItemDataList(null, new ArrayList<>(personIds), false, taskId), false);
        // Unless selectAll is set, only the listed segments remain; with selectAll every segment
        // of these persons stays.
        rows.removeIf(row -> !selectAll && !idStrList.contains(row.get("idstr")));
        return rows;
    }

    /** 核算状态与数据权限都允许修改覆盖数据的行（idstr） */
    public static List<String> checkPersonStatus(Long taskId, List<String> idStrList, String coverType, String permItemId) {
        List<Long> personIds = idStrList.stream().map(idStr -> Long.valueOf(idStr.split("#")[0])).distinct().collect(Collectors.toList());
        // Uses the task's tax declaration flag and the permission item passed in.
        List<DynamicObject> valid = checkValidCalPersonList(taskId, kd.swc.hsbp.business.taxservice.TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId),
            getCalPersonData(personIds, taskId, false, permItemId));
        Set<String> validIds = valid.stream().map(p -> String.valueOf(p.getLong("id"))).collect(Collectors.toSet());
        // Input order and duplicates are kept; a segment row stays when its person passes both
        // checks.
        return idStrList.stream().filter(idStr -> validIds.contains(idStr.split("#")[0])).collect(Collectors.toList());
    }

    /** 删除汇总覆盖数据（核算人员id） */
    public static void deleteSumCoverDataByIds(List<String> idList) {
        // Each entry must be a plain person id; a segment key such as 1001#2 throws
        // NumberFormatException.
        List<Long> personIds = idList.stream().map(Long::valueOf).collect(Collectors.toList());
        new SWCDataServiceHelper(COVER_DATA).deleteByFilter(new QFilter[] {new QFilter("calperson.id", "in", personIds),
            new QFilter("covertype", "=", "2")});
    }

    /** 删除分段覆盖数据（核算人员id#分段序号） */
    public static void deleteProrationCoverDataByKeys(List<String> idList) {
        for (String idStr : idList) {
            String[] key = idStr.split("#");
            // One delete per key; each key needs a #, and the segment index is compared as text.
            new SWCDataServiceHelper(COVER_DATA).deleteByFilter(new QFilter[] {new QFilter("calperson.id", "=", Long.valueOf(key[0])),
                new QFilter("covertype", "=", "1"), new QFilter("prorationindex", "=", key[1])});
        }
    }

    /** 要回滚计算结果的核算人员（已计算过的），按核算状态分组 */
    public static Map<String, List<Long>> assembleNeedCalBackPersonId(Long taskId, List<String> idList, String coverType) {
        List<Long> personIds = idList.stream().map(idStr -> Long.valueOf(idStr.split("#")[0])).distinct().collect(Collectors.toList());
        Map<String, List<Long>> result = new LinkedHashMap<>(4);
        if (personIds.isEmpty()) {
            return result;
        }
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).query("id,calstatus", new QFilter[] {new QFilter("id", "in", personIds)})) {
            // Only persons already calculated are returned, grouped by their current status.
            if (CALED_STATUS.contains(person.getString("calstatus"))) {
                result.computeIfAbsent(person.getString("calstatus"), k -> new ArrayList<>(8)).add(person.getLong("id"));
            }
        }
        return result;
    }

    /** 计算结果回滚：核算人员回到“未计算”，下一次计算使用覆盖数据 */
    public static void doCalBack(Long taskId, List<Long> personIds) {
        if (personIds == null || personIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CAL_PERSON);
        // All queried persons are set to status 1 whatever their current status, and all are
        // written in one update.
        DynamicObject[] persons = helper.query("id,calstatus", new QFilter[] {new QFilter("id", "in", personIds)});
        for (DynamicObject person : persons) {
            person.set("calstatus", "1");
        }
        helper.update(persons);
    }

    /** 导入改了覆盖数据的核算人员中已计算过的，回滚计算结果 */
    public static void checkAndCalBack(List<Long> personIds, Long taskId) {
        List<String> idList = personIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<Long> calBack = new ArrayList<>(16);
        // Import covers are summary covers, so cover type 2 is used; the status groups are
        // flattened into one list.
        assembleNeedCalBackPersonId(taskId, idList, "2").values().forEach(calBack::addAll);
        doCalBack(taskId, calBack);
    }
}
