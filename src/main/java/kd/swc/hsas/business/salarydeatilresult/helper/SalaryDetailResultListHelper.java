/*
 * Reads salary detail result templates and payroll calculation tasks through SWCDataServiceHelper
 * and turns them into ordered maps and show parameters for the salary detail result list. Person
 * fields and template items both come from a template's entry rows sorted by their seq value, so
 * list columns and export headers follow the same order. openCalResultDetailPage builds its list
 * parameter through getCalTableListForm, then records the chosen template id in an app cache under
 * the new page id. openCalResultTplPage turns the templates from the static getCalResultTplInfo
 * into a single-select modal lookup.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.bos.form.ShowType;

public class SalaryDetailResultListHelper {
    /**
     * Entity of salary detail result templates, read by id and by payroll group.
     */
    private static final String TPL_ENTITY = "hsas_calresulttpl";
    private static final String TASK_ENTITY = "hsas_calpayrolltask";

    /**
     * 模板的人员字段：字段标识→名称，按顺序
     */
    public Map<String, String> getCalPersonListInfo(Long calResultTplId, IFormView view) {
        // LinkedHashMap keeps the sorted seq order for callers building columns; a missing
        // template yields an empty map, not null.
        Map<String, String> info = new LinkedHashMap<>(16);
        DynamicObject tpl = new SWCDataServiceHelper(TPL_ENTITY).queryOne(calResultTplId);
        if (tpl == null) {
            return info;
        }
        for (DynamicObject row : sortBySeq(tpl.getDynamicObjectCollection("personentry"))) {
            // A repeated fieldkey overwrites the name but keeps the position of its first
            // occurrence in the LinkedHashMap.
            info.put(row.getString("fieldkey"), row.getString("fieldname"));
        }
        return info;
    }

    /**
     * 模板的项目：项目唯一编码→{uniquecode, name, dataType, dataTypeName, showType, scale, seq, ispayoutitem, istotalsalary, isnetsalary}
     */
    public Map<String, Map<String, Object>> getCalResultTplInfo(Long calResultTplId, IFormView view, Long calTaskId) {
        Map<String, Map<String, Object>> info = new LinkedHashMap<>(16);
        DynamicObject tpl = new SWCDataServiceHelper(TPL_ENTITY).queryOne(calResultTplId);
        if (tpl == null) {
            return info;
        }
        // The stored "seq" is the 0-based position after sorting, not the row's own seq value:
        // stored seqs 3, 7 and 10 become 0, 1 and 2.
        int seq = 0;
        for (DynamicObject row : sortBySeq(tpl.getDynamicObjectCollection("itementry"))) {
            Map<String, Object> item = new HashMap<>(16);
            String uniqueCode = row.getString("uniquecode");
            item.put("uniquecode", uniqueCode);
            item.put("name", row.getString("itemtitle"));
            item.put("dataType", row.getString("datatype"));
            item.put("dataTypeName", row.getString("datatypename"));
            // showType is copied from datatype, so amount checks against SWCShowType.AMOUNT in the
            // list service compare this data type code.
            item.put("showType", row.getString("datatype"));
            item.put("scale", row.getInt("scale"));
            item.put("seq", seq++);
            item.put("ispayoutitem", row.getBoolean("ispayoutitem"));
            item.put("istotalsalary", row.getBoolean("istotalsalary"));
            item.put("isnetsalary", row.getBoolean("isnetsalary"));
            // A repeated unique code replaces the earlier item map, which keeps the earlier
            // position but carries the later seq.
            info.put(uniqueCode, item);
        }
        return info;
    }

    /**
     * 核算任务可用的明细结果模板
     */
    public static DynamicObjectCollection getCalResultTplInfo(Long calTaskId) {
        // Always returns a collection; it is empty when the task is missing or has no calresulttpl
        // rows.
        DynamicObjectCollection tpls = new DynamicObjectCollection();
        DynamicObject task = new SWCDataServiceHelper(TASK_ENTITY).queryOne(calTaskId);
        if (task == null || task.getDynamicObjectCollection("calresulttpl") == null) {
            return tpls;
        }
        for (DynamicObject row : task.getDynamicObjectCollection("calresulttpl")) {
            // Each calresulttpl row points to a template through fbasedataid; rows with no
            // referenced template are skipped.
            DynamicObject tpl = row.getDynamicObject("fbasedataid");
            if (tpl != null) {
                tpls.add(tpl);
            }
        }
        return tpls;
    }

    public DynamicObject getTaskInfo(Long calTaskId) {
        return new SWCDataServiceHelper(TASK_ENTITY).queryOne(calTaskId);
    }

    /**
     * 薪资核算组版本对应的核算组
     */
    public long getPayGroupIdByVid(long payRollGroupVid) {
        DynamicObject version = new SWCDataServiceHelper("hsas_payrollgrpv").queryOne(payRollGroupVid);
        // Returns the version's boid field, or 0 when no version row is found.
        return version == null ? 0L : version.getLong("boid");
    }

    /**
     * 核算组使用的明细结果模板
     */
    public DynamicObjectCollection getCalResultTpl(long payRollGroupId) {
        // The filter path through payrollgroups.fbasedataid matches every template whose
        // payrollgroups collection contains the given group.
        DynamicObject[] tpls = new SWCDataServiceHelper(TPL_ENTITY)
                .query(new QFilter[] {new QFilter("payrollgroups.fbasedataid.id", "=", payRollGroupId)});
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject tpl : tpls) {
            result.add(tpl);
        }
        return result;
    }

    /**
     * 按模板打开薪资明细结果列表的参数（新页面）
     */
    public FormShowParameter getCalTableListForm(String parentPageId, Long calTaskId, Long calResultTplId) {
        // Callers must handle null here; openCalResultDetailPage passes it straight through.
        if (calTaskId == null || calResultTplId == null) {
            return null;
        }
        ListShowParameter showParameter = new ListShowParameter();
        // Each list row is an hsas_calperson record; the task reaches the list only through the
        // payrolltaskdataid custom param.
        showParameter.setFormId("hsas_salarydetailresultlist");
        showParameter.setBillFormId("hsas_calperson");
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        showParameter.setCustomParam("parentPageId", parentPageId);
        return showParameter;
    }

    public ListColumn createListColumn(String key, String name, int seq) {
        // The same key serves as column key, list field key and field name, so only the caption
        // can differ from it.
        ListColumn column = new ListColumn();
        column.setCaption(new LocaleString(name));
        column.setKey(key);
        column.setListFieldKey(key);
        column.setFieldName(key);
        column.setSeq(seq);
        return column;
    }

    private static List<DynamicObject> sortBySeq(DynamicObjectCollection rows) {
        // Copies into a new list so sorting never reorders the entity's own collection; a null
        // collection sorts as empty.
        List<DynamicObject> sorted = new ArrayList<>(rows == null ? new ArrayList<>() : rows);
        // List.sort is stable, so rows with equal seq keep their original relative order.
        sorted.sort(Comparator.comparingInt(row -> row.getInt("seq")));
        return sorted;
    }

    /**
     * 导出表头：人员字段在前，模板项目（按唯一编码）在后
     */
    public Map<String, String> getExportHeaders(Long calResultTplId, String pageId, boolean isAll,
            Map<String, Map<String, Object>> gridItemInfo, Map<String, String> calPersonInfo) {
        // Copies calPersonInfo so the caller's map is not changed; an item whose unique code
        // equals a person field key overwrites that caption in place rather than adding a column.
        Map<String, String> headers = new LinkedHashMap<>(calPersonInfo);
        for (Map<String, Object> item : gridItemInfo.values()) {
            headers.put((String) item.get("uniquecode"), (String) item.get("name"));
        }
        return headers;
    }

    /**
     * 按核算结果模板打开核算任务的薪资明细结果列表（新页签），任务不存在时为null；
     * 模板按新页面id放入模板缓存，列表从中读取
     */
    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String parentPageId) {
        // The task id is checked for existence first, so a missing task returns null before any
        // cache entry is written.
        if (!new SWCDataServiceHelper("hsas_calpayrolltask").isExists(calTaskId)) {
            return null;
        }
        // A null from getCalTableListForm (missing task or template id) also ends here with null.
        FormShowParameter parameter = new SalaryDetailResultListHelper().getCalTableListForm(parentPageId, calTaskId, calResultTplId);
        if (parameter == null) {
            return null;
        }
        // The key is the new parameter's page id plus "_calResultTplCache", e.g. page id "p1"
        // gives "p1_calResultTplCache", so it can only be written after the parameter exists.
        SWCAppCache.get("hsas_calresulttpl_appcache").put(parameter.getPageId() + "_calResultTplCache", calResultTplId);
        // parentPageId already travels as a custom param; it is set here as the parameter's actual
        // parent page as well.
        parameter.setParentPageId(parentPageId);
        parameter.setCustomParam("pageType", "salaryDetailResultPage");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 选择明细结果模板的查找列表（仅任务可用的模板），没有模板时为null
     */
    public static ListShowParameter openCalResultTplPage(Long calTaskId, DynamicObjectCollection calResultTplInfos) {
        if (calResultTplInfos == null || calResultTplInfos.isEmpty()) {
            return null;
        }
        // Collects primary keys so the lookup can be limited to exactly these templates.
        List<Object> ids = new ArrayList<>(calResultTplInfos.size());
        for (DynamicObject tpl : calResultTplInfos) {
            ids.add(tpl.getPkValue());
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("hsas_calresulttpl");
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        // Adds to the lookup's own filter list, so only templates whose id is in ids can be
        // picked.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}
