/*
 * Shared helpers for the salary cloud-collaboration forms. One method finds which business clouds
 * host the payroll, social insurance and tax apps. The other two keep a per-row preset flag in a
 * form entry in step with the collaboration activity on that row: initEntryIsSysPreset fills the
 * flag for all rows, and setEntryIsSysPreset refreshes one row after its activity changes.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬云协作帮助类
 */
public class HSASCloudCollaHelper {

    /**
     * 协作应用：薪资核算、社保、个税
     */
    private static final List<String> COLLA_APPS = Arrays.asList("hsas", "hcsi", "itc");

    /**
     * Shared instance; the instance methods keep no state of their own.
     */
    private static final HSASCloudCollaHelper INSTANCE = new HSASCloudCollaHelper();

    public static HSASCloudCollaHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 默认云：协作应用所属的云
     */
    public static List<String> getDefaultCloudIds() {
        // Queries the app entity for the three collaboration app numbers and reads each app's
        // cloud.
        SWCDataServiceHelper appHelper = new SWCDataServiceHelper("bos_devportal_bizapp");
        List<String> cloudIds = new ArrayList<>(3);
        for (DynamicObject app : appHelper.query("bizcloud", new QFilter[] {new QFilter("number", "in", COLLA_APPS)})) {
            String cloudId = app.getString("bizcloud.id");
            // Null clouds are skipped, and a cloud shared by several apps is added once, so the
            // list holds at most three ids in query order.
            if (cloudId != null && !cloudIds.contains(cloudId)) {
                cloudIds.add(cloudId);
            }
        }
        return cloudIds;
    }

    /**
     * 按分录中协作活动的“系统预置”设置各行的预置标识（"1"/"0"）
     */
    public void initEntryIsSysPreset(IFormView view, String actField, String presetField) {
        IDataModel model = view.getModel();
        // The entry holding the activity field is found from the field's parent entity; if the
        // property is not a DynamicProperty, the key falls back to "entryentity".
        String entryKey = model.getProperty(actField) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) model.getProperty(actField)).getParent().getName()
                : "entryentity";
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // Every row is written, so a row with no activity gets "0" rather than keeping an old
        // value.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject act = rows.get(i).getDynamicObject(actField);
            model.setValue(presetField, act != null && act.getBoolean("issyspreset") ? "1" : "0", i);
        }
    }

    /**
     * 协作活动改变后，设置该行的预置标识
     */
    public void setEntryIsSysPreset(ChangeData changeData, IFormView view, String presetField) {
        // The new value is the chosen activity; clearing the field gives null and thus "0" for
        // that row.
        DynamicObject act = (DynamicObject) changeData.getNewValue();
        view.getModel().setValue(presetField, act != null && act.getBoolean("issyspreset") ? "1" : "0",
                changeData.getRowIndex());
    }
}
