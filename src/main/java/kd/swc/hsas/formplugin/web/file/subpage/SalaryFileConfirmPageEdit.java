/*
 * Backs a confirmation dialog. After binding, it fills a title label and an HTML block from the
 * caller's custom parameters. A click on either registered button sends the chosen action and the
 * form's isupdatepayenddate value back to the parent view, then closes the dialog.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.google.common.collect.ImmutableMap;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.MapUtils;

public class SalaryFileConfirmPageEdit extends SWCDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing title or content parameter becomes empty text rather than null.
        String title = MapUtils.getString(customParams, "title", "");
        String content = MapUtils.getString(customParams, "content", "");
        Label titleLabel = (Label) this.getControl("title");
        titleLabel.setText(title);
        Html contentHtml = this.getControl("content");
        contentHtml.setConent(content);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Button cancel = (Button) this.getControl("btncancel");
        // Both buttons route to click() on this plugin, which tells them apart by control key.
        cancel.addClickListener(this);
        Button ok = (Button) this.getControl("btnok");
        ok.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Any source other than btnok, btncancel included, reports cancel, and the key comparison
        // ignores case.
        String action = "cancel";
        if ("btnok".equalsIgnoreCase(key)) {
            action = "ok";
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isUpdatePayEndDate = dataEntity.getBoolean("isupdatepayenddate");
        // Both values travel as strings, e.g. {action=ok, isUpdatePayEndDate=true} when OK is
        // clicked with the box checked.
        Map<String, String> data = ImmutableMap.of("action", action, "isUpdatePayEndDate", String.valueOf(isUpdatePayEndDate));

        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
