/*
 * Backs a small dialog that adds or edits a rule group, which has a localized name and an order
 * number called index. When binding, it reads custom parameters from the opener: a supplied index
 * plus a JSON name means an existing group is being edited, and otherwise the next free index is
 * proposed. The field-change handler and the confirm operation share one duplicate check against
 * the opener's indexs list. A group may keep its own original index. On a valid confirm, the name
 * and index are returned to the parent and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SceneAddRuleGroupPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        String jsonName = (String) this.getView().getFormShowParameter().getCustomParam("name");
        // The name arrives as a JSON-serialized LocaleString, and an empty string leaves it null.
        LocaleString name = SWCStringUtils.isEmpty(jsonName) ? null : JSON.parseObject(jsonName, LocaleString.class);
        Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
        List<Integer> indexs = (List<Integer>) this.getView().getFormShowParameter().getCustomParam("indexs");
        // A non-null index marks edit mode, so both stored values are restored. Otherwise indexs
        // is dereferenced, so the opener must pass it whenever it passes no index.
        if (index != null) {
            this.getModel().setValue("name", name);
            this.getModel().setValue("index", index);
        } else {
            if (indexs.size() > 0) {
                // Proposes one past the largest used index. For example, indexs [1, 4, 2] gives 5,
                // and an empty list gives 1.
                this.getModel().setValue("index", Collections.max(indexs) + 1);
            } else {
                this.getModel().setValue("index", 1);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals("donothing_ok", operateKey)) {

            DynamicObject dataEntity = this.getModel().getDataEntity();
            ILocaleString name = dataEntity.getLocaleString("name");
            int index = dataEntity.getInt("index");
            Integer oldIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
            List<Integer> indexs = (List<Integer>) this.getView().getFormShowParameter().getCustomParam("indexs");
            // Keeping the group's unchanged original index is allowed. Any other value already in
            // indexs shows the duplicate error and returns nothing to the parent.
            if ((oldIndex == null || oldIndex != index) && indexs.contains(index)) {
                this.getView().showErrorNotification(ResManager.loadKDString("顺序号重复，请重新填写。",
                    "SceneAddRuleGroupPlugin_0", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = new HashMap<String, Object>(16);
            params.put("name", name);
            params.put("index", index);
            // The parent receives a map with exactly two keys, name and index.
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "index": {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                int index = dataEntity.getInt("index");
                Integer oldIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
                List<Integer> indexs = (List<Integer>) this.getView().getFormShowParameter().getCustomParam("indexs");
                // Uses the same duplicate test as the confirm operation. Here it only shows an
                // error tip on the index field and leaves the entered value in place.
                if ((oldIndex == null || oldIndex != index) && indexs.contains(index)) {
                    FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others,
                        "index",
                        ResManager.loadKDString("顺序号重复，请重新填写。", "SceneAddRuleGroupPlugin_0", "swc-hsas-formplugin",
                            new Object[0]));
                    fieldTip.setSuccess(false);
                    // The tip carries a delete rule with action isChange bound to the index field.
                    DeleteRule deleteRule = new DeleteRule();
                    deleteRule.setAction("isChange");
                    deleteRule.setFields(Collections.singletonList("index"));
                    fieldTip.setDeleteRule(deleteRule);
                    this.getView().showFieldTip(fieldTip);
                }

            }
        }
    }
}
