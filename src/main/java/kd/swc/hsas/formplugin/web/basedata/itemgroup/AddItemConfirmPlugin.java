/*
 * Drives a confirmation dialog opened when items are added. The caller passes the custom params
 * addItems, conflictItems and itemType. afterBindData uses them to build an HTML summary and to
 * choose which choice panel to show. Clicking btnyes then requires a choice in choosevalue.
 * Without one, the dialog stays open with an error. With one, the choice is added to the params
 * map, the map goes back to the parent, and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.basedata.itemgroup;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 添加项目时的确认操作插件
 */
public class AddItemConfirmPlugin extends AbstractFormPlugin {

    /**
     * Key of the confirm button; it is registered for clicks and matched in click.
     */
    private static final String KEY_OK = "btnyes";

    @Override
    public void registerListener(EventObject eventObject) {
        addClickListeners(KEY_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both lists must be supplied by the caller, since their sizes are read below and a
        // missing one would fail at size().
        List<Long> addItems = (List<Long>) formShowParameter.getCustomParam("addItems");
        List<Long> conflictItems = (List<Long>) formShowParameter.getCustomParam("conflictItems");
        String itemType = (String) formShowParameter.getCustomParam("itemType");
        Html htmlap = (Html)this.getView().getControl("htmlap");
        String msg1 = ResManager.loadKDString("<span>您共添加{0}个{1}，其中：</span>。", "AddItemConfirmPlugin_0", "swc-hsas-formplugin", new Object[0]);
        String msg2 = ResManager.loadKDString("<span>{0}个{1}在“按{2}类别设置”分录中被设置成排除项目，请选择添加方式:</span>。", "AddItemConfirmPlugin_1", "swc-hsas-formplugin", new Object[0]);
        String msg3 ;
        // Only "0" selects salary item wording; any other value, including null, selects business
        // item wording.
        if ("0".equals(itemType)) {
            msg3 = ResManager.loadKDString("薪酬项目", "AddItemConfirmPlugin_2", "swc-hsas-formplugin", new Object[0]);
        } else {
            msg3 = ResManager.loadKDString("业务项目", "AddItemConfirmPlugin_3", "swc-hsas-formplugin", new Object[0]);
        }

        String addItemsSum = "<span style = 'color:#5582F3'>" + addItems.size() + "</span>";
        String conflictItemsSum = "<span style = 'color:#ED1A1A'>" + conflictItems.size() + "</span>";
        // Visibility uses exact "0" and "1", so an itemType outside these hides both panels while
        // the text still says business items.
        this.getView().setVisible(SWCStringUtils.equals(itemType, "0"), new String[]{"salaryflex"});
        this.getView().setVisible(SWCStringUtils.equals(itemType, "1"), new String[]{"bizflex"});
        msg1 = MessageFormat.format(msg1, addItemsSum, msg3);
        // msg3 fills both {1} and {2}. For example, 2 conflicts of type "0" gives a red 2 followed
        // by the salary item wording in both places.
        msg2 = MessageFormat.format(msg2, conflictItemsSum, msg3, msg3);
        StringBuilder sb = new StringBuilder();
        sb.append("<br>");
        sb.append(msg1);
        sb.append("<br>");
        sb.append(msg2);
        htmlap.setConent(sb.toString());
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        String choosevalue;
        switch (key) {
            case "btnyes":
                choosevalue = (String) this.getModel().getValue("choosevalue");
                // With no choice made, the dialog is not closed and nothing is returned to the
                // parent.
                if (SWCStringUtils.isEmpty(choosevalue)) {
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    String itemType = (String) formShowParameter.getCustomParam("itemType");
                    String errMsg;
                    if ("0".equals(itemType)) {
                        errMsg = ResManager.loadKDString("请选择薪酬项目的添加方式。", "AddItemConfirmPlugin_4", "swc-hsas-formplugin", new Object[0]);
                    } else {
                        errMsg = ResManager.loadKDString("请选择业务项目的添加方式。", "AddItemConfirmPlugin_5", "swc-hsas-formplugin", new Object[0]);
                    }

                    this.getView().showErrorNotification(errMsg);
                } else {
                    // The parent receives every custom param it passed in, plus the chosen value.
                    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                    params.put("choosevalue", choosevalue);
                    // Data is returned before close so the parent's close callback can read it.
                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
            default:
        }
    }


}
