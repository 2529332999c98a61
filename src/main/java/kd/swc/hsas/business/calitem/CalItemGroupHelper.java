/*
 * Helpers for calculation rules and their formulas. One method finds rule item entry rows by id;
 * others open formula or data-grade pages in view mode; two read the item codes each formula
 * depends on. Those codes come from dependCodes, which reloads the stored formula and splits its
 * dependsitems text on commas. getFormualDependSItemCodeList merges the codes across entries,
 * while checkFormulaDependOnSItemIsExist compares them with the unique codes of the salary items
 * in the same rule. The page methods only build show parameters and hand them to the given view.
 */
package kd.swc.hsas.business.calitem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算规则项目与公式帮助类。公式（hsas_formula）的dependsitems存放其引用的薪酬项目唯一编码，逗号分隔
 */
public class CalItemGroupHelper {

    /**
     * 计算规则中分录id在集合内的分录行
     */
    public DynamicObject[] getCalRuleItemEntryInfos(Set<Long> entryIds) {
        // Queries hsas_calrule with no filter conditions and scans each rule's entry collection. A
        // row matches when either its own id or its entryboid is in the set, and a row matching
        // both is still added once. An empty set yields an empty array.
        List<DynamicObject> rows = new ArrayList<>(entryIds.size());
        for (DynamicObject rule : Store.query("hsas_calrule", new QFilter[0], null)) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("calruleitementry")) {
                if (entryIds.contains(entry.getLong("id")) || entryIds.contains(entry.getLong("entryboid"))) {
                    rows.add(entry);
                }
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * 查看公式
     */
    public static void opeanSalaryItemPage(IFormView view, DynamicObject formula) {
        // Opens the formula by its own primary key, unlike the history methods below, which take a
        // version id.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hsas_formula");
        parameter.setPkId(formula.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 分录中公式引用的薪酬项目唯一编码
     */
    public static List<String> getFormualDependSItemCodeList(DynamicObjectCollection entries) {
        // The HashSet drops codes repeated across formulas, so the list holds each code once but
        // in no fixed order.
        Set<String> codes = new HashSet<>(16);
        for (DynamicObject entry : entries) {
            codes.addAll(dependCodes(entry.getDynamicObject("formula")));
        }
        return new ArrayList<>(codes);
    }

    /**
     * 查看全部公式
     */
    public static void showAllFormula(List<Long> formulaIds, IFormView view, String name) {
        // 公式列表（ViewAllFormulaList）按formulaBaseIdList的顺序显示，页签标题取calRuleName
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hsas_showallformula");
        parameter.setBillFormId("hsas_formula");
        parameter.setCustomParam("formulaBaseIdList", formulaIds);
        parameter.setCustomParam("calRuleName", name);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 公式引用但不在分录中的薪酬项目
     *
     * @param data 计算规则
     * @param entityName 实体
     * @param uniqueCodeList 缺少的唯一编码（输出）
     * @return 薪酬项目名称 -> 其公式缺少的唯一编码
     */
    public static Map<String, List<String>> checkFormulaDependOnSItemIsExist(DynamicObject data, String entityName,
        List<String> uniqueCodeList) {
        DynamicObjectCollection entries = data.getDynamicObjectCollection("calruleitementry");
        // The first pass collects the unique codes of the salary items in the rule. Entries
        // without a salary item add nothing here, but their formulas are still checked in the
        // second pass.
        Set<String> present = new HashSet<>(16);
        for (DynamicObject entry : entries) {
            DynamicObject item = entry.getDynamicObject("salaryitem");
            if (item != null) {
                present.add(item.getString("uniquecode"));
            }
        }
        // LinkedHashMap keeps item names in entry order. Example: item A depends on codes X and Y,
        // and only X is present; the result is {A: [Y]} and Y is appended to uniqueCodeList.
        Map<String, List<String>> missing = new LinkedHashMap<>(16);
        for (DynamicObject entry : entries) {
            for (String code : dependCodes(entry.getDynamicObject("formula"))) {
                if (!present.contains(code)) {
                    // Entries are grouped by salary item name, so entries sharing a name share one
                    // list, and a code repeated inside one formula is listed twice.
                    missing.computeIfAbsent(entry.getString("salaryitem.name"), k -> new ArrayList<>(4)).add(code);
                    // uniqueCodeList is the caller's output list: each missing code is added once,
                    // and codes already in it from earlier work are not added again.
                    if (!uniqueCodeList.contains(code)) {
                        uniqueCodeList.add(code);
                    }
                }
            }
        }
        return missing;
    }

    private static List<String> dependCodes(DynamicObject formula) {
        if (formula == null) {
            return new ArrayList<>(0);
        }
        // Reloads the formula by primary key, so dependsitems is read from the stored record. If
        // no record is found, the formula counts as having no dependencies.
        DynamicObject stored = new SWCDataServiceHelper("hsas_formula").queryOne(formula.getPkValue());
        String codes = stored == null ? null : stored.getString("dependsitems");
        // Arrays.asList over split gives a fixed-size list, which the callers here only iterate or
        // copy. Example: "SL_001,SL_002" gives [SL_001, SL_002]; spaces around commas are kept as
        // part of the codes.
        return codes == null || codes.isEmpty() ? new ArrayList<>(0) : Arrays.asList(codes.split(","));
    }

    /**
     * 查看计算公式的历史版本
     */
    public static void openFormulahisPage(IFormView view, long formulaVid, String name) {
        openHisPage(view, "hsas_formula", formulaVid, name);
    }

    /**
     * 查看数据分级的历史版本
     */
    public static void openDataGradeHisPage(IFormView view, long dataGradeVid, String name) {
        openHisPage(view, "hsas_datagrade", dataGradeVid, name);
    }

    /**
     * Opens the record with the given version id in view mode on a new main tab, titled with name,
     * and passes ishis=true to the opened form.
     */
    private static void openHisPage(IFormView view, String formId, long vid, String name) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(vid);
        parameter.setCaption(name);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("ishis", Boolean.TRUE);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
