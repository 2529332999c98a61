/*
 * Dialog for picking a fixed value. Before binding, it preloads the "fieldvalue" field from the
 * "fieldselect" show parameter. On the OK button it sends the chosen record's id, name and
 * fetchpath back to the parent view as a map, then closes.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 工资银行发放文件 选值(固定值自定义配置)
 *
 */
public class BankOfferCustomConPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject eventObject) {
        init();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //主界面操作按钮监听
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();

        switch (sControl.getKey()) {
            case "btnok":
                saveInput();
                break;
            default:
                break;
        }
    }

    private void init() {
        String fieldselect = (String) this.getView().getFormShowParameter().getCustomParam("fieldselect");
        // The parameter carries the record id as text, so "123" sets id 123L; an empty parameter
        // sets 0L instead.
        getModel().setValue("fieldvalue", SWCStringUtils.isEmpty(fieldselect) ? 0L : Long.parseLong(fieldselect) );
    }

    private void saveInput() {
        IDataModel dataModel = this.getModel();
        DynamicObject object = (DynamicObject) dataModel.getDataEntity().get("fieldvalue");
        // With no record chosen, the method returns before returnDataToParent and close, so the
        // dialog stays open and the parent receives nothing.
        if (object == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("id", object.getLong("id"));
        map.put("name", object.getString("name"));
        map.put("fetchpath", object.getString("fetchpath"));
        getView().returnDataToParent(map);
        getView().close();
    }
}
