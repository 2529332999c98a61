/*
 * Builds and caches per page the lookup data a formula editor offers, keyed category code, then
 * unique code, then item. It covers five item entities plus functions (FC) and data grades (DM).
 * getAllItemAndFuncData is the single loader: findFuncById and findDataGradeById read through it,
 * so the first lookup on a page triggers the full load. The other methods work on a map the caller
 * already holds: getEditorKey lists function names, and findItemByName filters one category by
 * search text. A unique-code-to-name map is cached next to the data as a side effect of loading.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 公式数据：项目与函数的数据（类别 -> 唯一编码 -> 项目）及项目类别下“名称 -> 项目”的 map 的读取
 */
public class FormulaDataServiceHelper {
    /**
     * Prefix of the page-cache key; the formula's usetype is appended, so each use type gets its
     * own cached data on the same page.
     */
    public static final String CACHE_ALLDATA = "allItemAndFuncData";
    /**
     * Unlike the data key, this key carries no usetype, so loading another use type on the same
     * page replaces the map.
     */
    public static final String UNIQUE_CODE_REL_MAP = "uniqueCodeRelMap";
    /**
     * Each pair is a category code and the entity it is queried from. The order fixes the order of
     * categories in the returned LinkedHashMap.
     */
    private static final String[][] ITEM_SOURCES = {{"FT", "hsbs_fetchitem"}, {"SL", "hsbs_salaryitem"},
        {"BS", "hsbs_bizitem"}, {"SP", "hsbs_supportitem"}, {"AC", "hsas_accumulator"}};

    /**
     * Returns the cached map when present. Otherwise it queries every source sorted by number,
     * then adds FC and DM, so categories come out as FT, SL, BS, SP, AC, FC, DM.
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemAndFuncData(IFormView view, DynamicObject formula) {
        SWCPageCache pageCache = new SWCPageCache(view);
        String cacheKey = CACHE_ALLDATA + formula.getString("usetype");
        // The cache is tied to the view, so the data is loaded once per page and use type, and
        // stays stale for that page after edits to the items.
        Map<String, Map<String, Map<String, Object>>> dataMap = pageCache.get(cacheKey, Map.class);
        if (dataMap != null) {
            return dataMap;
        }
        dataMap = new LinkedHashMap<>(8);
        // Unique code to item name across all five item categories. If two categories share a
        // unique code, the later category's name wins.
        Map<String, String> relMap = new HashMap<>(64);
        for (String[] source : ITEM_SOURCES) {
            Map<String, Map<String, Object>> items = new LinkedHashMap<>(16);
            // An empty filter array means every row of the entity is loaded.
            for (DynamicObject row : new SWCDataServiceHelper(source[1]).query("id,number,name,uniquecode",
                    new QFilter[0], "number")) {
                Map<String, Object> item = new HashMap<>(4);
                item.put("id", row.getLong("id"));
                item.put("number", row.getString("number"));
                item.put("name", row.getString("name"));
                item.put("uniquecode", row.getString("uniquecode"));
                // Keyed by unique code. A repeated code replaces the earlier item but keeps the
                // earlier position in the LinkedHashMap.
                items.put(row.getString("uniquecode"), item);
                relMap.put(row.getString("uniquecode"), row.getString("name"));
            }
            dataMap.put(source[0], items);
        }
        dataMap.put("FC", loadFunctions());
        dataMap.put("DM", loadDataGrades());
        // Both maps are written only after every query has finished, so a failing query leaves
        // nothing cached.
        pageCache.put(cacheKey, dataMap);
        pageCache.put(UNIQUE_CODE_REL_MAP, relMap);
        return dataMap;
    }

    /** 函数（hsas_funcdefine）：名称、说明、示例与参数分录 */
    private static Map<String, Map<String, Object>> loadFunctions() {
        // Function entries hold no "number" key, which is why findItemByName null-checks number
        // before matching.
        Map<String, Map<String, Object>> funcs = new LinkedHashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper("hsas_funcdefine").query(
                "id,number,name,uniquecode,description,example,entryentity", new QFilter[0], "number")) {
            Map<String, Object> func = new HashMap<>(8);
            func.put("id", row.getLong("id"));
            func.put("name", row.getString("name"));
            func.put("uniquecode", row.getString("uniquecode"));
            func.put("description", row.getString("description"));
            func.put("example", row.getString("example"));
            List<Map<String, String>> params = new ArrayList<>(4);
            // Parameter entries keep their entry order. A function with no parameters gets an
            // empty list, not null.
            for (DynamicObject param : row.getDynamicObjectCollection("entryentity")) {
                Map<String, String> p = new HashMap<>(2);
                p.put("paramname", param.getString("paramname"));
                p.put("paramdesc", param.getString("paramdesc"));
                params.add(p);
            }
            func.put("entryentity", params);
            funcs.put(row.getString("uniquecode"), func);
        }
        return funcs;
    }

    /** 数据分级（hsas_datagrade）：每个结果一个节点，标识为 分级唯一编码.结果名称 */
    private static Map<String, Map<String, Object>> loadDataGrades() {
        // Keys are composite, e.g. grade "G01" with results "A" and "B" gives "G01.A" and "G01.B".
        // A grade with no result rows contributes nothing.
        Map<String, Map<String, Object>> grades = new LinkedHashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper("hsas_datagrade").query(
                "id,number,name,uniquecode,description,conditionentry,resultentry", new QFilter[0], "number")) {
            List<Map<String, Object>> conditions = new ArrayList<>(4);
            for (DynamicObject c : row.getDynamicObjectCollection("conditionentry")) {
                conditions.add(valueInfo("condition", c));
            }
            List<Map<String, Object>> results = new ArrayList<>(4);
            for (DynamicObject r : row.getDynamicObjectCollection("resultentry")) {
                Map<String, Object> result = valueInfo("result", r);
                result.put("resultDefaultVal", r.getString("defaultvalue"));
                results.add(result);
            }
            // Every node of one grade shares the same conditions and results list objects, so
            // changing a list through one node changes it for its siblings.
            for (Map<String, Object> result : results) {
                Map<String, Object> grade = new HashMap<>(8);
                grade.put("uniquecode", row.getString("uniquecode"));
                grade.put("gradeName", row.getString("name"));
                grade.put("name", result.get("resultName"));
                grade.put("description", row.getString("description"));
                grade.put("conditionList", conditions);
                grade.put("resultList", results);
                // Two results with the same name yield the same key, so the later one replaces the
                // earlier.
                grades.put(row.getString("uniquecode") + "." + result.get("resultName"), grade);
            }
        }
        return grades;
    }

    /**
     * Keys are the prefix plus a suffix, e.g. "conditionName" or "resultValType". Every value is
     * read as a string, including accuracy and length.
     */
    private static Map<String, Object> valueInfo(String prefix, DynamicObject row) {
        Map<String, Object> info = new HashMap<>(8);
        info.put(prefix + "Name", row.getString("name"));
        info.put(prefix + "ValType", row.getString("valuetype"));
        info.put(prefix + "ValTypeName", row.getString("valuetypename"));
        info.put(prefix + "Accuracy", row.getString("accuracy"));
        info.put(prefix + "Length", row.getString("length"));
        info.put(prefix + "Currency", row.getString("currency"));
        return info;
    }

    /** 公式编辑器的关键字：运算关键字、组成项前缀和函数名称 */
    public static Map<String, Object> getEditorKey(IFormView view, Map<String, Map<String, Map<String, Object>>> dataMap,
            DynamicObject formula) {
        // FormulaExampleHelper builds a new map on each call, so adding "funcs" here does not
        // change any other caller's result.
        Map<String, Object> keyMap = FormulaExampleHelper.getEditorKey();
        List<String> funcNames = new ArrayList<>(16);
        // Without function data, "funcs" is an empty list rather than absent.
        if (dataMap != null && dataMap.get("FC") != null) {
            // Names follow FC order, i.e. sorted by function number as loaded.
            for (Map<String, Object> func : dataMap.get("FC").values()) {
                funcNames.add((String) func.get("name"));
            }
        }
        keyMap.put("funcs", funcNames);
        return keyMap;
    }

    public static Map<String, Object> findFuncById(String nodeId, IFormView view) {
        return findInCache(view, "FC", nodeId);
    }

    public static Map<String, Object> findDataGradeById(String nodeId, String parentNodeId, IFormView view) {
        return findInCache(view, "DM", nodeId);
    }

    private static Map<String, Object> findInCache(IFormView view, String type, String nodeId) {
        // The view's current data entity supplies the usetype, so the lookup reads the cache for
        // the formula being edited and loads it on a miss.
        DynamicObject formula = view.getModel().getDataEntity();
        Map<String, Map<String, Object>> items = getAllItemAndFuncData(view, formula).get(type);
        // Returns null both when the category is missing and when the id is unknown.
        return items == null ? null : items.get(nodeId);
    }

    /** 取数项目（hsbs_fetchitem）的取数配置分录：唯一编码、来源类型、来源实体、来源字段、枚举 */
    public static DynamicObjectCollection getFetchConfigEntryByUniqueCode(String uniqueCode) {
        // Looks up a single fetch item by unique code and reads only its configuration entries.
        DynamicObject fetchItem = new SWCDataServiceHelper("hsbs_fetchitem").queryOne("id,uniquecode,entryentity",
                new QFilter[] {new QFilter("uniquecode", "=", uniqueCode)});
        // An unknown unique code gives an empty collection, so callers can iterate without a null
        // check.
        return fetchItem == null ? new DynamicObjectCollection() : fetchItem.getDynamicObjectCollection("entryentity");
    }

    /**
     * 名称 -> 项目 的映射转为项目列表
     */
    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> itemMap) {
        // Values come in the map's insertion order. A null map gives an empty list.
        return itemMap == null ? new ArrayList<>(0) : new ArrayList<>(itemMap.values());
    }

    /**
     * 按名称或编码包含搜索文本查找某类项目
     */
    public static List<Map<String, Object>> findItemByName(String name, String key,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        // dataMap and name must be non-null. An absent category gives an empty list.
        Map<String, Map<String, Object>> items = dataMap.get(key);
        if (items == null) {
            return result;
        }
        for (Map.Entry<String, Map<String, Object>> entry : items.entrySet()) {
            Object number = entry.getValue().get("number");
            Object itemName = entry.getValue().get("name");
            // This is a case-sensitive substring match on the unique code (the key), the number or
            // the name. Each null check guards only its own contains, because && binds tighter
            // than ||. For example, "工资" matches an item named "基本工资".
            if (entry.getKey().contains(name) || number != null && number.toString().contains(name)
                || itemName != null && itemName.toString().contains(name)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }
}
