/*
 * Dialog for editing a field reference. It preloads "subheadcontentfield" from the "selectfield"
 * show parameter unless that parameter is blank. On OK it returns the field's current text to the
 * parent as a plain string and closes.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工资银行发放文件 选值（字段取值）
 *
 */
public class BankOfferFieldConPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        init();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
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
        String selectField = (String) this.getView().getFormShowParameter().getCustomParam("selectfield");
        // A blank parameter leaves the field at its default instead of overwriting it with an
        // empty value.
        if (StringUtils.isBlank(selectField)){
            return;
        }
        getModel().setValue("subheadcontentfield", selectField);
    }

    private void saveInput(){
        String subHeadContentField = getModel().getDataEntity().getString("subheadcontentfield");
        // The value is returned without any check, so an empty or null field is passed to the
        // parent as is.
        getView().returnDataToParent(subHeadContentField);
        getView().close();
    }

}
