/*
 * Dialog that asks for a row number and hands it back to the page that opened it. It refuses to
 * open without a parent page and starts with the number cleared. On click it validates the number;
 * on OK it stores a map with clickStatus "ok" and the number as return data, then closes.
 * beforeClosed then forwards that data to the parent.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 列移动
 */
public class CalColumnMovePlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String ROWNNUMBER = "rownumber";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // A missing show parameter or parent page id cancels opening, since the result could only
        // be returned to a parent page.
        if (formShowParameter == null) {
            e.setCancel(Boolean.TRUE);
            return;
        }
        String parentPageId = formShowParameter.getParentPageId();
        if (parentPageId == null) {
            e.setCancel(Boolean.TRUE);
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        IDataModel model = getView().getModel();
        model.setValue(ROWNNUMBER, null);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        final String clkKey = control.getKey();
        Map<String, Object> returnData = new HashMap<>();
        int rownumber = this.getModel().getDataEntity().getInt(ROWNNUMBER);
        // Validation runs before the key check, so an out-of-range value blocks OK: 0 or 501 show
        // the error and keep the dialog open, while 1 and 500 pass.
        if (rownumber < 1 || rownumber > 500) {
            this.getView().showErrorNotification(ResManager.loadKDString("数值范围[1,500]", "CalColumnMovePlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        if (BTN_OK.equals(clkKey)) {
            returnData.put("clickStatus", "ok");
            returnData.put(ROWNNUMBER, rownumber);
            getView().setReturnData(returnData);
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        // Return data is null when the dialog closes without OK, and then nothing is sent to the
        // parent.
        Object returnData = getView().getReturnData();
        if (returnData != null) {
            getView().returnDataToParent(returnData);
        }
    }

}
