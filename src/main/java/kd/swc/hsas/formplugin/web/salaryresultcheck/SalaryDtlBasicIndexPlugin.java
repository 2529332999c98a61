/*
 * Lists, for one calculation task and one basic item, the persons hit by result-check indexes, and
 * returns the chosen person ids on OK. Creation chains four lookups: the task's persons by id, the
 * task's check-stat ids, the index stats for the item under those ids, and the person hits for
 * those index codes; rows are then built from the hits. An empty stat set or index map stops early
 * and leaves the entry empty. OK needs at least one selected row and returns the ids as one
 * string.
 */
package kd.swc.hsas.formplugin.web.salaryresultcheck;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryresultcheck.helper.SalaryResultCheckHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.ResultCheckIndexEnum;

/**
 * 指标分布（hsas_saldtlbasicindex）：列出核算任务下该基础项核对命中的人员及指标，确定时返回所选核算人员id（如"[1001, 1002]"）
 */
public class SalaryDtlBasicIndexPlugin extends AbstractFormPlugin {

    private static final String KEY_BTN_OK = "btnok";

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object calTaskIdObj = this.getView().getFormShowParameter().getCustomParam("calTaskId");
        Object basicItemIdObj = this.getView().getFormShowParameter().getCustomParam("basicItemId");
        // Both params must be present and numeric: a missing one becomes the text null through
        // String.valueOf and parseLong then throws NumberFormatException.
        long calTaskId = Long.parseLong(String.valueOf(calTaskIdObj));
        long basicItemId = Long.parseLong(String.valueOf(basicItemIdObj));

        // 核算任务的核算人员
        DynamicObject[] calPersons = new SWCDataServiceHelper("hsas_calperson").query("id,name",
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        // Maps person id to name; it also serves as the filter that drops hits whose person is not
        // in this task.
        Map<Long, String> calPersonNameMap = new HashMap<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            calPersonNameMap.put(calPerson.getLong("id"), calPerson.getString("name"));
        }

        SalaryResultCheckHelper helper = new SalaryResultCheckHelper();
        Set<Long> checkStatsIdSet = new HashSet<>(16);
        for (DynamicObject checkStatsIdObj : helper.getCheckStatsIdByCalTaskId(calTaskId)) {
            checkStatsIdSet.add(checkStatsIdObj.getLong("id"));
        }
        if (checkStatsIdSet.isEmpty()) {
            return;
        }

        // 指标编码 -> 指标说明及指标值
        DynamicObjectCollection checkIndexStatsColl = helper.getCheckIndexStatsByItemIdAndCheckStatsId(checkStatsIdSet,
                basicItemId);
        Map<String, String> indexTextMap = new HashMap<>(checkIndexStatsColl.size());
        for (DynamicObject checkIndexStatsObj : checkIndexStatsColl) {
            String indexCode = checkIndexStatsObj.getString("indexcode");
            // The text is the index description followed by its value; an unknown code gives an
            // empty description, so only the value shows. A later stat with the same code replaces
            // the earlier one.
            indexTextMap.put(indexCode, getIndexDesc(indexCode) + checkIndexStatsObj.getString("indexvalue"));
        }
        if (indexTextMap.isEmpty()) {
            return;
        }

        // The person query is limited to the index codes that got a text above.
        DynamicObjectCollection checkIndexPersonColl = helper.getCheckIndexPersonByItemIdAndCheckStatsId(
                checkStatsIdSet, basicItemId, indexTextMap.keySet());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // Fields are declared in the order addRow takes its values: id, name, index text.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("calpersonid");
        setter.addField("name");
        setter.addField("checkindex");
        for (DynamicObject checkIndexPersonObj : checkIndexPersonColl) {
            long calPersonId = checkIndexPersonObj.getLong("personid");
            if (!calPersonNameMap.containsKey(calPersonId)) {
                continue;
            }
            // A person hit by two index codes gets two rows, one per code.
            setter.addRow(calPersonId, calPersonNameMap.get(calPersonId),
                    indexTextMap.get(checkIndexPersonObj.getString("indexcode")));
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, setter);
        model.endInit();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!KEY_BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        int[] selectRows = ((EntryGrid) this.getControl(ENTRY_ENTITY)).getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要查看的人员。",
                    "SalaryDtlBasicIndexPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // LinkedHashSet drops duplicate ids from such repeated rows while keeping selection order;
        // toString gives the form [1001, 1002] that the caller receives.
        Set<Long> calPersonIdSet = new LinkedHashSet<>(selectRows.length);
        for (int row : selectRows) {
            calPersonIdSet.add(this.getModel().getEntryRowEntity(ENTRY_ENTITY, row).getLong("calpersonid"));
        }
        this.getView().returnDataToParent(calPersonIdSet.toString());
        this.getView().close();
    }

    /**
     * Linear scan of the enum by code; returns an empty string when none matches.
     */
    private static String getIndexDesc(String indexCode) {
        for (ResultCheckIndexEnum indexEnum : ResultCheckIndexEnum.values()) {
            if (indexEnum.getCode().equals(indexCode)) {
                return indexEnum.getDesc();
            }
        }
        return "";
    }
}
