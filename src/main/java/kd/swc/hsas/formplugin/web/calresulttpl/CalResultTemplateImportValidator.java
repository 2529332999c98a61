/*
 * Validates rows of a calculation result template import before they are saved, writing errors to
 * the import log and filling derived values into the row JSON. validate runs two passes over the
 * rows. The first pass collects org numbers, payroll group numbers, template numbers, item numbers
 * and default-template flags. Batch queries then load orgs, groups, valid items, per-org items,
 * permissions and already stored templates. The second pass checks each row against those lookups:
 * org and permission, then payroll groups, then the payroll list field entries, then the result
 * entries.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsas.common.enums.ItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 导入校验
 */
public class CalResultTemplateImportValidator extends AbstractValidateHandler {

    /**
     * Used only to trace the index and item category of result rows whose item is not valid.
     */
    private static final Log logger = LogFactory.getLog(CalResultTemplateImportValidator.class);

    /**
     * Hands the import framework the AFTER constant as this handler's order value.
     */
    public ValidatorOrderEnum setValidatorRole() {

        return ValidatorOrderEnum.AFTER;
    }

    /**
     * Runs all checks for one import batch; a row that fails a check only gets log entries and is
     * never dropped here. The lookup maps built between the two loops are shared read-only by the
     * check methods. The existFieldMap and existItemMap passed to them are created fresh for each
     * row.
     */
    @Override
    public void validate(List<ImportBillData> dataList, ImportLog importLog) {
        Set<String> orgNumberSet = new HashSet<>(16);
        Set<String> groupNumberSet = new HashSet<>(16);
        // Field-source configuration does not depend on the rows, so it is loaded once per batch
        // before any row is read.
        Map<String, Map<String, Map<String, Object>>> fieldTypeMap = this.getFieldTypeMap();
        //导入模板
        Set<String> importNumberSet = new HashSet<>(16);
        //项目编码
        Map<String, Set<String>> itemNumberMap = new HashMap<>(16);
        //默认核算模板编码
        Stack<Pair<String, Set<String>>> defaultNumberGroupStack = new Stack<>();
        //同一薪资核算组下只保留一个默认模板
        for (ImportBillData billData : dataList) {
            // Every row is expected to carry its header under the hsas_calresulttpl key, with org
            // as a nested object; a row without them would fail here.
            JSONObject data = billData.getData().getJSONObject("hsas_calresulttpl");
            String number = data.getString("number");
            String orgNumber = data.getJSONObject("org").getString("number");
            String isDefault = data.getString("isdefault");
            Set<String> tempGroupNumberSet = new HashSet<>(16);
            JSONArray payrollgroups = data.getJSONArray("payrollgroups");

            // Rows missing a number, an org number or any payroll group are ignored in both
            // passes, so they add nothing to the batch queries.
            if (SWCStringUtils.isEmpty(number) || SWCStringUtils.isEmpty(orgNumber) || payrollgroups == null || payrollgroups.size() == 0) {
                continue;
            }
            for (Object payrollgroup : payrollgroups) {
                JSONObject obj = (JSONObject) payrollgroup;
                // An entry with more than one key is a group given by number. The single-key entry
                // at the end of the array carries the comma-separated names and is treated
                // separately in the second pass.
                if (obj.size() > 1) {
                    tempGroupNumberSet.add(obj.getString("number"));
                }
            }
            groupNumberSet.addAll(tempGroupNumberSet);
            // The isdefault cell is compared with the localized text loaded under key
            // CalResultTemplateImportValidator_16. Only such rows compete for being the default of
            // their groups.
            if (SWCStringUtils.equals(ResManager.loadKDString("是", "CalResultTemplateImportValidator_16",
                    "swc-hsas-formplugin", new Object[0]), isDefault)) {
                // Pushed in row order, so removeRepeatDefaultNumber later sees the last row first.
                defaultNumberGroupStack.push(new Pair<>(number, tempGroupNumberSet));
            }
            orgNumberSet.add(orgNumber);
            importNumberSet.add(number);
            // 项目分录
            JSONArray resultEntry = data.getJSONArray("resultlist");
            // Item numbers are bucketed by the category text of the cell, so queryValidItemNumbers
            // can run one query per item entity.
            if (resultEntry != null && resultEntry.size() > 0) {
                for (int i = 0; i < resultEntry.size(); i++) {
                    JSONObject itemRet = resultEntry.getJSONObject(i);
                    String itemNumber = itemRet.getString("itemnumber");
                    String itemType = itemRet.getString("itemcategory");
                    // Keyed by the raw category cell, which may be null; a null key simply matches
                    // none of the five known categories later.
                    Set<String> itemNumberSet = itemNumberMap.computeIfAbsent(itemType, single -> new HashSet<>(16));
                    itemNumberSet.add(itemNumber);
                }
            }
        }
        // 删除重复默认核算模板编码
        Set<String> defaultNumberSet = removeRepeatDefaultNumber(defaultNumberGroupStack);
        // The three org maps are filled in place by assembleOrgInfoByNumber and stay empty when no
        // org number exists, which makes every row fail the org check below.
        Map<String, String> orgNumberNameMap = new HashMap<>(orgNumberSet.size());
        Map<Long, String> orgIdNumberMap = new HashMap<>(orgNumberSet.size());
        Map<String, Long> orgNumberIdMap = new HashMap<>(orgNumberSet.size());
        //查询组织信息
        this.assembleOrgInfoByNumber(orgNumberSet, orgNumberNameMap, orgIdNumberMap, orgNumberIdMap);
        //查询算发薪分组信息
        Map<String, Map<String, String>> groupInfoMap = this.queryGroupInfoByNumber(groupNumberSet);
        //查询项目信息
        Map<String, List<String>> validItemNumberMap = this.queryValidItemNumbers(itemNumberMap);
        // 组织-项目map
        Map<Long, Map<String, Map<String, Map<String, Object>>>> orgItemMap = this.queryOrgItem(orgIdNumberMap.keySet());
        Long currUserId = RequestContext.get().getCurrUserId();
        // Orgs the current user may use; the result feeds the org check in the second loop.
        List<Long> hasPermOrgIds = SWCPermissionServiceHelper.getUserHasPermOrgs(currUserId);
        List<Long> orgIds;
        // A null permission list means no org restriction: every existing org passes the check below.
        if (hasPermOrgIds != null) {
            orgIds = hasPermOrgIds;
        } else {
            orgIds = null;
        }
        // 获取某个权限对象下有某个权限点的算发薪分组id集合
        Set<Long> payrollGroupIdSet = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("/UHMBBGZQ65X","hsas_calresulttpl","47150e89000000ac");
        CalResultTplServiceHelper serviceHelper = new CalResultTplServiceHelper();
        // 查询导入模板已存在的模板 及模板子表内容
        List<DynamicObject> resultTplList = serviceHelper.getCalResultTplByNumber(importNumberSet);
        // Maps a stored template number to two sets, itemEntry and resultEntry, whose values have
        // the form entryId#category_code. For example, 12#src_f1 records that entry 12 already
        // holds field f1 of source src.
        Map<String, Map<String, Set<String>>> resultTplEntryMap = new HashMap<>(16);
        for (DynamicObject tplObj : resultTplList) {
            String number = tplObj.getString("number");
            Map<String, Set<String>> entryMap = resultTplEntryMap.computeIfAbsent(number, single -> new HashMap<>(16));
            Set<String> itemList = entryMap.computeIfAbsent("itemEntry", single -> new HashSet<>(16));
            Set<String> resultList = entryMap.computeIfAbsent("resultEntry", single -> new HashSet<>(16));
            // Each returned object carries at most one entry of each kind. Objects sharing a
            // template number are merged into the same sets through computeIfAbsent above.
            long itemEntryId = tplObj.getLong("payrolllist.id");
            long resultEntryId = tplObj.getLong("resultlist.id");
            // An id of zero means the object has no entry of that kind, so nothing is recorded.
            if (itemEntryId > 0) {
                String itemKey = tplObj.getString("payrolllist.id") + "#" + tplObj.getString("payrolllist.fieldsource") + "_" + tplObj.getString("payrolllist.field");
                itemList.add(itemKey);
            }
            if (resultEntryId > 0) {
                String resultKey = resultEntryId + "#" + tplObj.getString("resultlist.itemcategory") + "_" +
                        tplObj.getString("resultlist.itemnumber");
                resultList.add(resultKey);
            }
        }
        // The second pass re-reads the same JSON objects; changes made here, such as filled names,
        // codes or cleared flags, stay in the row data handed on after validation.
        for (ImportBillData billData : dataList) {
            JSONObject data = billData.getData().getJSONObject("hsas_calresulttpl");
            String number = data.getString("number");
            String isDefault = data.getString("isdefault");
            // The default flag is cleared before the empty-field check, so even rows skipped below
            // lose it when another row won their groups.
            if (SWCStringUtils.equals(ResManager.loadKDString("是", "CalResultTemplateImportValidator_16",
                    "swc-hsas-formplugin", new Object[0]), isDefault)) {
                // A number absent from defaultNumberSet lost to a later default row sharing a
                // payroll group; its flag becomes null instead of raising an error.
                if (!defaultNumberSet.contains(number)) {
                    data.put("isdefault", null);
                }
            }
            String orgNumber = data.getJSONObject("org").getString("number");
            JSONArray payrollgroups = data.getJSONArray("payrollgroups");
            // Same skip condition as the first pass, so lookups below only see numbers that were
            // part of the batch queries.
            if (SWCStringUtils.isEmpty(number) || SWCStringUtils.isEmpty(orgNumber) || payrollgroups == null || payrollgroups.size() == 0) {
                continue;
            }
            String orgName = data.getJSONObject("org").getString("name");
            String dbOrgName = orgNumberNameMap.get(orgNumber);
            // The id is null when the org number was not found in bos_org.
            Long orgId = orgNumberIdMap.get(orgNumber);
            // A missing org and a forbidden org give the same message, and the row stops here, so
            // groups and entries are not checked against an unknown org.
            if (orgId == null || (orgIds != null && !orgIds.contains(orgId))) {
                String errorMsg = ResManager.loadKDString("第{0}行“算发薪组织”数据不存在，或者没有权限：编码“{1}”。"
                        , "CalResultTemplateImportValidator_0", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), orgNumber));
                continue;
            } else if (SWCStringUtils.isNotEmpty(orgName) && !SWCStringUtils.equals(orgName, dbOrgName)) {
                String errorMsg = ResManager.loadKDString("第{0}行“算发薪组织”编码与名称不匹配：编码“{1}”。"
                        , "CalResultTemplateImportValidator_1", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), orgNumber));
                continue;
            }
            // The name entry is taken as the last array element. It counts only when there are
            // other elements and it has exactly one key.
            JSONObject groupNameObj = (JSONObject) payrollgroups.get(payrollgroups.size() - 1);
            String[] groupNames = null;
            // Example: numbers G1, G2 followed by an entry with name "A,B" give groupNames [A, B]
            // and leave two group entries, which checkGroup compares by position.
            if (payrollgroups.size() > 1 && groupNameObj.size() == 1) {
                String groupNameStr = groupNameObj.getString("name");
                groupNames = groupNameStr.split(",");
                payrollgroups.remove(payrollgroups.size() - 1);
            }
            //校验算发薪组
            checkGroup(importLog, groupInfoMap, payrollGroupIdSet, billData, orgId, payrollgroups, groupNames);
            //校验核算名单分录
            JSONArray fieldEntry = data.getJSONArray("payrolllist");
            // Null when the template number is not yet stored; the check methods then find no
            // existing entries to conflict with.
            Map<String, Set<String>> entryMap = resultTplEntryMap.get(number);
            if (fieldEntry != null) {
                // Duplicate tracking is per row, so the same field may appear in different
                // templates of one batch.
                Map<String, Set<String>> existFieldMap = new HashMap<>(16);
                checkFieldEntry(importLog, fieldTypeMap, billData, fieldEntry, existFieldMap, entryMap);
            }
            //结果报表内容分录
            JSONArray resultEntry = data.getJSONArray("resultlist");
            if (resultEntry != null) {
                // Every org id that passed the org check was queried by queryOrgItem, so this
                // lookup holds a map for that org.
                Map<String, Map<String, Map<String, Object>>> orgItemTypeMap = orgItemMap.get(orgId);
                Map<String, Set<String>> existItemMap = new HashMap<>(16);
                checkResultEntry(importLog, billData, resultEntry, orgItemTypeMap, existItemMap, entryMap, validItemNumberMap);
            }
        }
    }

    /**
     * 删除重复的核算模板默认模板 保留一个
     */
    private Set<String> removeRepeatDefaultNumber(Stack<Pair<String, Set<String>>> defaultNumberGroupStack) {
        // Keeps at most one default template per payroll group, preferring later rows. Popping
        // gives the rows in reverse order, and a template is kept only if none of its groups was
        // claimed by a kept template. Example: A {g1,g2} then B {g2} pushed gives B popped first
        // and kept claiming g2, then A is dropped since g2 overlaps. A row with no numbered groups
        // has an empty set and is always kept.
        Set<String> defaultNumberSet = new HashSet<>(16);
        Set<String> defaultGroupSet = new HashSet<>(16);
        while (!defaultNumberGroupStack.isEmpty()) {
            Pair<String, Set<String>> pair = defaultNumberGroupStack.pop();
            Set<String> groups = pair.getValue();
            Set<String> tempGroup = new HashSet<>(groups);
            // tempGroup is a copy, so retainAll finds the overlap without changing the row's own
            // set.
            tempGroup.retainAll(defaultGroupSet);
            if (tempGroup.size() == 0) {
                defaultGroupSet.addAll(groups);
                defaultNumberSet.add(pair.getKey());
            }
        }
        return defaultNumberSet;
    }


    /**
     * 批量获取有效的项目编码
     */
    private Map<String, List<String>> queryValidItemNumbers(Map<String, Set<String>> itemNumberMap) {
        // Queries only the five item categories known here, each against its own entity. An item
        // category outside them gets no list, so every result row using it fails the validity
        // check in checkResultEntry.
        Map<String, List<String>> itemMap = new HashMap<>(16);
        // 薪资项目
        Set<String> salaryItemSet = itemNumberMap.get(ItemTypeEnum.SALARYITEMKEY.getDesc());
        if (salaryItemSet != null && salaryItemSet.size() > 0) {
            this.queryValidItemNumbers("hsbs_salaryitem", itemMap, salaryItemSet, ItemTypeEnum.SALARYITEMKEY.getDesc());
        }
        // 取数项目
        Set<String> fetchItemSet = itemNumberMap.get(ItemTypeEnum.FTITEMKEY.getDesc());
        if (fetchItemSet != null && fetchItemSet.size() > 0) {
            this.queryValidItemNumbers("hsbs_fetchitem", itemMap, fetchItemSet, ItemTypeEnum.FTITEMKEY.getDesc());
        }
        // 业务项目
        Set<String> bizItemSet = itemNumberMap.get(ItemTypeEnum.BSITEMKEY.getDesc());
        if (bizItemSet != null && bizItemSet.size() > 0) {
            this.queryValidItemNumbers("hsbs_bizitem", itemMap, bizItemSet, ItemTypeEnum.BSITEMKEY.getDesc());
        }
        // 支援项目
        Set<String> spItemSet = itemNumberMap.get(ItemTypeEnum.SPITEMKEY.getDesc());
        if (spItemSet != null && spItemSet.size() > 0) {
            this.queryValidItemNumbers("hsbs_supportitem", itemMap, spItemSet, ItemTypeEnum.SPITEMKEY.getDesc());
        }
        // 累计器
        Set<String> accItemSet = itemNumberMap.get(ItemTypeEnum.ACKEY.getDesc());
        if (accItemSet != null && accItemSet.size() > 0) {
            this.queryValidItemNumbers("hsas_accumulator", itemMap, accItemSet, ItemTypeEnum.ACKEY.getDesc());
        }
        return itemMap;
    }

    /**
     * Puts the codes of matching items under itemType; a category with no match gets no key at
     * all, which checkResultEntry treats the same as an empty list.
     */
    private void queryValidItemNumbers(String entity, Map<String, List<String>> itemMap, Set<String> itemSet, String itemType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        // An item is valid only when enabled and in status C; anything else gives the
        // not-audited-or-unavailable error later.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("number", "in", itemSet);
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("number", new QFilter[]{filter});
        if (!SWCListUtils.isEmpty(itemObjs)) {
            itemMap.put(itemType, itemObjs.stream().map(single -> single.getString("number")).collect(Collectors.toList()));
        }
    }

    /**
     * 校验算发薪组
     */
    private void checkGroup(ImportLog importLog, Map<String, Map<String, String>> groupInfoMap, Set<Long> payrollGroupIdSet,
                            ImportBillData billData, Long orgId, JSONArray payrollgroups, String[] groupNames) {
        // A count mismatch between names and group entries makes positional matching impossible,
        // so one error is logged and no group of the row is checked further.
        if (groupNames != null && groupNames.length > 0 && groupNames.length != payrollgroups.size()) {
            String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”编码与名称不匹配。", "CalResultTemplateImportValidator_14",
                    "swc-hsas-formplugin", new Object[0]);
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                    , billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex()));
            return;
        }
        // Each group reports at most its first failing check, and later groups are still checked.
        for (int j = 0; j < payrollgroups.size(); j++) {
            JSONObject group = (JSONObject) payrollgroups.get(j);
            // Skips a leftover single-key entry, which has no number to look up.
            if (group.size() == 1) {
                continue;
            }
            String groupNumber = group.getString("number");
            // Missing here means no enabled, audited, current-version group has this number.
            Map<String, String> groupMap = groupInfoMap.get(groupNumber);
            if (groupMap == null || groupMap.size() == 0) {
                String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”数据不存在，或者没有权限：编码“{1}”。"
                        , "CalResultTemplateImportValidator_2", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupNumber));
                continue;
            }
            Long groupId = Long.valueOf(groupMap.get("groupId"));
            String groupName = groupMap.get("groupName");
            Long orgIdT = Long.valueOf(groupMap.get("orgId"));
            // The group must belong to the same org as the template; the ids are compared as Long
            // values.
            if (orgId.compareTo(orgIdT) != 0) {
                String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”所属算发薪管理组织与模板的算发薪管理组织不一致。"
                        , "CalResultTemplateImportValidator_13", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex()));
                continue;
            } else if (payrollGroupIdSet != null && !payrollGroupIdSet.contains(groupId)) {
                String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”数据不存在，或者没有权限：编码“{1}”。"
                        , "CalResultTemplateImportValidator_2", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupNumber));
                continue;
            } else if (groupNames != null && groupNames.length > 0 && !SWCStringUtils.equals(groupName, groupNames[j])) {
                String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”编码与名称不匹配：编码“{1}”。"
                        , "CalResultTemplateImportValidator_10", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupNumber));
                continue;
            }
        }
    }

    /**
     * 校验核算名单分录
     */
    private void checkFieldEntry(ImportLog importLog, Map<String, Map<String, Map<String, Object>>> fieldTypeMap
            , ImportBillData billData, JSONArray fieldEntry, Map<String, Set<String>> existFieldMap
            , Map<String, Set<String>> entryMap) {
        // Collects keys of the stored template's payroll list entries so that an imported field
        // already stored under another entry is rejected.
        List<String> existItemKeyList = new ArrayList<>(10);
        if (entryMap != null && entryMap.size() > 0) {
            Set<String> itemEntry = entryMap.get("itemEntry");
            if (itemEntry != null && itemEntry.size() > 0) {
                existItemKeyList.addAll(itemEntry);
            }
        }
        // Reverses each entryId#source_field key into source_field → entryId. Example: 12#src_f1
        // becomes src_f1 → 12.
        Map<String, String> itemKeyMap = new HashMap<>(16);
        for (String itemKey : existItemKeyList) {
            String[] split = itemKey.split("#");
            itemKeyMap.put(split[1], split[0]);
        }
        for (int i = 0; i < fieldEntry.size(); i++) {
            JSONObject fieldData = fieldEntry.getJSONObject(i);
            // An empty JSON object stands for a blank entry line and is passed over silently, as
            // are lines missing source, field or name.
            if (fieldData.size() == 0) {
                continue;
            }
            String fieldSource = fieldData.getString("fieldsource");
            String field = fieldData.getString("field");
            String fieldName = fieldData.getString("fieldname");

            if (SWCStringUtils.isEmpty(fieldSource) || SWCStringUtils.isEmpty(field) || SWCStringUtils.isEmpty(fieldName)) {
                continue;
            }
            String itemKey = fieldSource + "_" + field;
            String entryId = fieldData.getString("payrolllist_id");
            // The import line may carry the id of the stored entry it updates in payrolllist_id.
            String existEntryId = itemKeyMap.get(itemKey);
            // Conflict when the field is stored and the line either has no entry id or names
            // another entry. Example: stored src_f1 → 12 and an imported line with id 15 or none
            // both fail, while id 12 passes.
            if (SWCStringUtils.isNotEmpty(existEntryId) && (SWCStringUtils.isEmpty(entryId) ||
                    !SWCStringUtils.equals(entryId, existEntryId))) {
                String errorMsg = ResManager.loadKDString("核算名单字段分录已存在“{0}”字段，请检查后重新导入。"
                        , "CalResultTemplateImportValidator_8", "swc-hsas-formplugin", new Object[0]);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, MessageFormat.format(errorMsg, field));
                continue;

            }
            // fieldTypeMap is keyed by the top-level node name from getFieldTypeMap, so the source
            // cell must equal that name.
            Map<String, Map<String, Object>> fieldSourceMap = fieldTypeMap.get(fieldSource);
            if (fieldSourceMap == null) {
                String errorMsg = ResManager.loadKDString("分录第{0}行“字段来源”：“{1}”数据不存在。"
                        , "CalResultTemplateImportValidator_3", "swc-hsas-formplugin", new Object[0]);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, MessageFormat.format(errorMsg, errIndex, fieldSource));
                continue;
            }
            // Looked up by the field alias stored under that source.
            Map<String, Object> fieldMap = fieldSourceMap.get(field);
            if (fieldMap == null) {
                String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”中该“%3$s”无对应字段。"
                        , "CalResultTemplateImportValidator_4", "swc-hsas-formplugin", new Object[0]);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, String.format(errorMsg, errIndex, fieldSource, fieldName));
                continue;
            }

            // The name cell must equal the configured name exactly; there is no fallback to fill
            // it in.
            String dbFieldName = (String) fieldMap.get("name");
            if (!SWCStringUtils.equals(dbFieldName, fieldName)) {
                String errorMsg = ResManager.loadKDString("分录第%1$s行““%2$s””中该““%3$s””与系统字段名称不匹配。"
                        , "CalResultTemplateImportValidator_17", "swc-hsas-formplugin", new Object[0]);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, String.format(errorMsg, errIndex, fieldSource, fieldName));
                continue;
            }
            // The field is recorded only after all earlier checks pass, so a rejected line does
            // not block a later valid line with the same field.
            Set<String> fieldSet = existFieldMap.computeIfAbsent(fieldSource, single -> new HashSet<>(16));
            if (fieldSet.contains(field)) {
                String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”中该“%3$s”重复导入。"
                        , "CalResultTemplateImportValidator_5", "swc-hsas-formplugin", new Object[0]);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, String.format(errorMsg, errIndex, fieldSource, fieldName));
                continue;
            }
            fieldSet.add(field);
            // Only fully valid lines get the config code, in the form nodeId_code, plus the field
            // type.
            fieldData.put("fieldnumber", fieldMap.get("number"));
            fieldData.put("fieldtype", fieldMap.get("type"));
        }
    }

    /**
     * 校验结果报表分录
     */
    private void checkResultEntry(ImportLog importLog, ImportBillData billData, JSONArray resultEntry
            , Map<String, Map<String, Map<String, Object>>> orgItemTypeMap, Map<String, Set<String>> existItemMap
            , Map<String, Set<String>> entryMap, Map<String, List<String>> validItemNumberMap) {
        // Same idea as checkFieldEntry, applied to the stored template's result entries.
        List<String> existResultKeyList = new ArrayList<>(10);
        if (entryMap != null && entryMap.size() > 0) {
            Set<String> existResultEntry = entryMap.get("resultEntry");
            if (existResultEntry != null && existResultEntry.size() > 0) {
                existResultKeyList.addAll(existResultEntry);
            }
        }
        // Turns entryId#category_code keys into category_code → entryId.
        Map<String, String> resultKeyMap = new HashMap<>(16);
        for (String itemKey : existResultKeyList) {
            String[] split = itemKey.split("#");
            resultKeyMap.put(split[1], split[0]);
        }
        for (int j = 0; j < resultEntry.size(); j++) {
            JSONObject resultData = resultEntry.getJSONObject(j);
            // Blank lines, lines missing category or number, and categories the org has no items
            // for are skipped without any error.
            if (resultData.size() == 0) {
                continue;
            }
            String itemType = resultData.getString("itemcategory");
            String itemNumber = resultData.getString("itemnumber");
            if (SWCStringUtils.isEmpty(itemType) || SWCStringUtils.isEmpty(itemNumber)) {
                continue;
            }
            // The outer key is the category description set in queryOrgItem, which matches the
            // category cell text.
            Map<String, Map<String, Object>> itemTypeMap = orgItemTypeMap.get(itemType);
            if (itemTypeMap == null) {
                continue;
            }
            // Re-indexes the org's items of this category by code; if two share a code, the first
            // one is kept.
            Map<Object, Map<String, Object>> itemNumberMap = itemTypeMap.values().stream()
                    .collect(Collectors.toMap(obj -> obj.get("number"), Function.identity(), (v1, v2) -> v1));
            String itemName = resultData.getString("itemname");
            // The lookup key joins the category's prefix and the item code, matching the
            // category_code part of stored keys.
            String resultKey = ItemTypeEnum.getPrefixByName(itemType) + "_" + itemNumber;
            String entryId = resultData.getString("resultlist_id");
            String existEntryId = resultKeyMap.get(resultKey);
            List<String> validItemNumberList = validItemNumberMap.get(itemType);
            // The first check is global validity from validItemNumberMap; availability to the org
            // comes next, so an item can be valid yet still fail for the org.
            if (SWCListUtils.isEmpty(validItemNumberList) || !validItemNumberList.contains(itemNumber)) {
                Integer errIndex = resultData.getInteger("$excelIndex");
                logger.info("errIndex:{},itemType:{}", errIndex, itemType);
                String errorMsg = ResManager.loadKDString("分录第%1$s行““%2$s””中该““%3$s””无对应项目或项目非已审核可用。"
                        , "CalResultTemplateImportValidator_18", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, String.format(errorMsg, errIndex, itemType, itemNumber));
                continue;
            }

            // Null means the item exists and is valid but is not among the items returned for the
            // template's org.
            Map<String, Object> itemMap = itemNumberMap.get(itemNumber);
            if (itemMap == null) {
                Integer errIndex = resultData.getInteger("$excelIndex");
                String errorMsg = ResManager.loadKDString("分录第%1$s行““%2$s””中该““%3$s””使用组织不包含模板的算发薪管理组织。"
                        , "CalResultTemplateImportValidator_15", "swc-hsas-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, String.format(errorMsg, errIndex, itemType, itemNumber));
                continue;
            }
            // Same conflict rule as for payroll list entries: an item stored under another entry,
            // or a line without an entry id, is rejected.
            if (SWCStringUtils.isNotEmpty(existEntryId) && (SWCStringUtils.isEmpty(entryId) ||
                    !SWCStringUtils.equals(entryId, existEntryId))) {
                String errorMsg = ResManager.loadKDString("结果表内容分录已存在{0}“{1}”，请检查后重新导入。"
                        , "CalResultTemplateImportValidator_9", "swc-hsas-formplugin", new Object[0]);
                Integer errIndex = resultData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, MessageFormat.format(errorMsg, itemType, itemNumber));
                continue;

            }
            // Each item code may appear once per category within the row's result entries.
            Set<String> existItemSet = existItemMap.computeIfAbsent(itemType, single -> new HashSet<>(16));
            if (existItemSet.contains(itemNumber)) {
                String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”中该“%3$s”重复导入。"
                        , "CalResultTemplateImportValidator_5", "swc-hsas-formplugin", new Object[0]);
                Integer errIndex = resultData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, String.format(errorMsg, errIndex, itemType, itemNumber));
                continue;
            }
            // Marked as seen before the name check, so a line rejected for its name still blocks
            // the same item on later lines.
            existItemSet.add(itemNumber);
            // An empty name is filled from the system item; a given name must equal it after
            // string conversion.
            if (SWCStringUtils.isEmpty(itemName)) {
                resultData.put("itemname", itemMap.get("name"));
            } else if (!SWCStringUtils.equals(itemName, itemMap.get("name") + "")) {
                String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”与“%3$s”不匹配。"
                        , "CalResultTemplateImportValidator_11", "swc-hsas-formplugin", new Object[0]);
                Integer errIndex = resultData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex()
                        , errIndex, String.format(errorMsg, errIndex, itemName, itemNumber));
                continue;

            }
            // The unique id is written only for lines that passed every check and uses the same
            // prefix_code form as the lookup key.
            resultData.put("itemunicodeid", ItemTypeEnum.getPrefixByName(itemType) + "_" + itemNumber);
        }
    }

    /**
     * 获取组织相应项目
     */
    private Map<Long, Map<String, Map<String, Map<String, Object>>>> queryOrgItem(Set<Long> orgIdSet) {
        // One item query per distinct org that the batch found, each cached for all rows of that
        // org.
        Map<Long, Map<String, Map<String, Map<String, Object>>>> orgItemMap = new HashMap<>(orgIdSet.size());
        CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();
        for (Long orgId : orgIdSet) {
            // Returns items per category for the org; the true flag is passed as is.
            Map<String, Map<String, Map<String, Object>>> dataMap = helper.getAllItemData(orgId, true);
            Map<String, Map<String, Map<String, Object>>> dataMapNew = new HashMap<>(dataMap.size());
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : dataMap.entrySet()) {
                // Re-keys categories by their description so lookups can use the category text
                // from the import cell.
                dataMapNew.put(ItemTypeEnum.getDesc(entry.getKey()), entry.getValue());
            }
            orgItemMap.put(orgId, dataMapNew);
        }
        return orgItemMap;
    }

    private void assembleOrgInfoByNumber(Set<String> orgNumberSet, Map<String, String> orgNumberNameMap, Map<Long,
            String> orgIdNumberMap, Map<String, Long> orgNumberIdMap) {

        // One query for all org numbers of the batch.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        DynamicObjectCollection orgs = helper.queryOriginalCollection("id,number,name"
                , new QFilter("number", "in", orgNumberSet).toArray());
        // With no match, the caller's maps stay empty, which the org check in validate relies on.
        if (SWCListUtils.isEmpty(orgs)) {
            return;
        }
        for (DynamicObject org : orgs) {
            orgNumberNameMap.put(org.getString("number"), org.getString("name"));
            orgIdNumberMap.put(org.getLong("id"), org.getString("name"));
            orgNumberIdMap.put(org.getString("number"), org.getLong("id"));
        }
    }

    private Map<String, Map<String, String>> queryGroupInfoByNumber(Set<String> groupNumberSet) {
        // Returns group number → {groupId, groupName, orgId}, all as strings; checkGroup parses
        // the ids back to Long.
        Map<String, Map<String, String>> groupInfoMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // Only audited, enabled, current-version groups are found, so others produce the
        // does-not-exist-or-no-permission error.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");
        filter.and("number", "in", groupNumberSet);
        DynamicObjectCollection groups = helper.queryOriginalCollection("id,number,name,org.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(groups)) {
            return groupInfoMap;
        }
        for (DynamicObject group : groups) {
            String number = group.getString("number");
            // If several rows share a number, the values of the last one overwrite earlier ones.
            Map<String, String> map = groupInfoMap.computeIfAbsent(number, single -> new HashMap<>(16));
            map.put("groupId", group.getString("id"));
            map.put("groupName", group.getString("name"));
            map.put("orgId", group.getString("org.id"));
        }
        return groupInfoMap;
    }

    private Map<String, Map<String, Map<String, Object>>> getFieldTypeMap() {
        // Builds top-node name → field alias → {name, type, perruleobjId, alias, number} from the
        // rule object tree and the field configs. checkFieldEntry uses it to resolve a field
        // source and field pair.
        Map<String, Map<String, Map<String, Object>>> fieldTypeMap = new HashMap<>(16);
        Map<String, Map<String, Object>> fieldInfoMap = new HashMap<>(16);
        SWCDataServiceHelper fieldObjHelper = new SWCDataServiceHelper("hsbs_perruleobj");
        // The non-zero id filter loads every real node, ordered by index.
        QFilter filter = new QFilter("id", "!=", 0L);
        DynamicObject[] objs = fieldObjHelper.query("id,parentid,name,number,table"
                , new QFilter[]{filter}, "index asc");

        // Nodes with parentid 0 are the top nodes whose names become field-source keys; all other
        // nodes are grouped under their parent id.
        List<DynamicObject> secondNodeObjs = Arrays.stream(objs).filter(o -> o.getLong("parentid") == 0L).collect(Collectors.toList());
        Map<Long, String> typeMap = secondNodeObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("id"), v2 -> v2.getString("name")));
        Map<Long, List<DynamicObject>> thirdNodeMap = Arrays.stream(objs).filter(o -> o.getLong("parentid") != 0L)
                .collect(Collectors.groupingBy(dy -> dy.getLong("parentid")));
        List<Long> thirdTreeIdList = new ArrayList<>(10);
        List<Long> thirdPersonHrIdList = new ArrayList<>(10);
        for (DynamicObject secondNodeObj : secondNodeObjs) {
            List<DynamicObject> thirdNodeObjs = thirdNodeMap.get(secondNodeObj.getLong("id"));
            if (thirdNodeObjs == null) {
                continue;
            }
            for (DynamicObject thirdNodeObj : thirdNodeObjs) {
                // Objects numbered hsas_employee and hsas_pernontsprop are not collected as
                // separate nodes.
                String objNumber = thirdNodeObj.getString("number");
                if (SWCStringUtils.equals("hsas_employee", objNumber) ||
                        SWCStringUtils.equals("hsas_pernontsprop", objNumber)) {
                    continue;
                }
                Long thirdTreeId = thirdNodeObj.getLong("id");
                // Nodes numbered hsas_personhr get their fields from a separate query and are kept
                // in their own list.
                if (SWCStringUtils.equals(objNumber, "hsas_personhr")) {
                    thirdPersonHrIdList.add(thirdTreeId);
                } else {
                    thirdTreeIdList.add(thirdTreeId);
                }
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");

        DynamicObject[] filedCfgs = null;
        DynamicObject[] personHrCfgs = null;
        // Fields with these names are excluded from both config queries, so they can never be
        // matched by an import line.
        List<String> removeStrList = Arrays.asList("viewdetailresult", "calpersonmark", "addfiletype", "onholdstatus", "calstatus",
                "taxstatus", "paystatus", "allotstatus", "salarystatus");
        QFilter removeFilter = new QFilter("field", "not in", removeStrList);
        // Queries only when there are ordinary nodes, leaving filedCfgs null otherwise.
        if (thirdTreeIdList != null && thirdTreeIdList.size() > 0) {
            filedCfgs = helper.query("name,number,perruleobj.number,perruleobj.id,field,type", new QFilter[]{
                    new QFilter("perruleobj", "in", thirdTreeIdList).and(removeFilter)
            });
        }
        // The person-HR configs are selected by the three object numbers rather than by node id;
        // the same configs are then attached to each person-HR node.
        if (thirdPersonHrIdList != null && thirdPersonHrIdList.size() > 0) {
            personHrCfgs = helper.query("name,type,number,perruleobj.number,perruleobj.id,field,type", new QFilter[]{
                    new QFilter("perruleobj.number", "in", Arrays.asList("hsas_personhr", "hsas_employee",
                            "hsas_pernontsprop")).and(removeFilter)
            });
        }
        // Groups configs by object number; a null array becomes an empty map so the loop below
        // simply does nothing.
        Map<String, List<DynamicObject>> filedCfgMap = filedCfgs == null ? new HashMap<>(16)
                : Arrays.stream(filedCfgs).collect(Collectors.groupingBy(o -> o.getString("perruleobj.number")));
        Map<Long, List<String>> leafNameMap = new HashMap<>(16);
        // leafNameMap maps each node id to the field names configured for it; fieldInfoMap holds
        // the details per field.
        for (Map.Entry<String, List<DynamicObject>> filedEntry : filedCfgMap.entrySet()) {
            List<DynamicObject> fields = filedEntry.getValue();
            for (DynamicObject field : fields) {
                Long thirdTreeId = field.getLong("perruleobj.id");
                String number = field.getString("number");
                String name = field.getLocaleString("name").toString();
                String filed = field.getString("field");
                List<String> leafFieldList = leafNameMap.computeIfAbsent(thirdTreeId, single -> new ArrayList<>(10));
                leafFieldList.add(filed);
                // fieldInfoMap is keyed by field alone, so a field configured under several
                // objects keeps the values written last.
                Map<String, Object> dataMap = fieldInfoMap.computeIfAbsent(filed, single -> new HashMap<>(16));
                dataMap.put("name", name);
                String type = field.getString("type");
                dataMap.put("type", type);
                Long perruleobjId = field.getLong("perruleobj.id");
                dataMap.put("perruleobjId", perruleobjId);
                dataMap.put("alias", filed);
                // The code is prefixed with the node id, for example node 5 and code x give 5_x,
                // which checkFieldEntry writes to fieldnumber.
                dataMap.put("number", thirdTreeId + "_" + number);
            }
        }
        // The per-source map is assembled only inside this block, after the person-HR fields have
        // been added to the shared maps.
        if (personHrCfgs != null && personHrCfgs.length > 0) {
            // Every person-HR node receives the full list of person-HR configs.
            for (Long thirdTreeId : thirdPersonHrIdList) {
                for (DynamicObject field : personHrCfgs) {
                    String number = field.getString("number");
                    String name = field.getLocaleString("name").toString();
                    String type = field.getString("type");
                    String filed = field.getString("field");
                    List<String> leafFieldList = leafNameMap.computeIfAbsent(thirdTreeId, single -> new ArrayList<>(10));
                    leafFieldList.add(filed);
                    Map<String, Object> dataMap = fieldInfoMap.computeIfAbsent(filed, single -> new HashMap<>(16));
                    dataMap.put("name", name);
                    dataMap.put("type", type);
                    Long perruleobjId = field.getLong("perruleobj.id");
                    dataMap.put("perruleobjId", perruleobjId);
                    dataMap.put("alias", filed);
                    dataMap.put("number", thirdTreeId + "_" + number);
                }
            }
            // Walks every parent that has child nodes; parents without a top-node name are
            // skipped.
            for (Map.Entry<Long, List<DynamicObject>> entry : thirdNodeMap.entrySet()) {
                String typeName = typeMap.get(entry.getKey());
                if (SWCStringUtils.isEmpty(typeName)) {
                    continue;
                }
                // All children of one top node share one map, so fields from different child
                // objects merge under one source name.
                Map<String, Map<String, Object>> fieldNameList = fieldTypeMap.computeIfAbsent(typeName, single -> new HashMap<>(16));
                List<DynamicObject> value = entry.getValue();
                for (DynamicObject obj : value) {
                    long typeId = obj.getLong("id");
                    // Children without configured fields add nothing.
                    List<String> list = leafNameMap.get(typeId);
                    if (SWCListUtils.isEmpty(list)) {
                        continue;
                    }
                    for (String field : list) {
                        Map<String, Object> fieldMap = fieldInfoMap.get(field);
                        if (fieldMap != null) {
                            String alias = (String) fieldMap.get("alias");
                            fieldNameList.put(alias, fieldMap);
                        }
                    }
                }
            }
        }
        // Returns the map built above; no row data is read here.
        return fieldTypeMap;
    }
}
