/*
 * Lets a user edit the message settings of one pay schedule row in a dialog and hands them back to
 * the caller. The row's existing settings arrive in the custom param entry_data and are copied
 * field by field into the entry when the page is created. Pressing OK returns the whole entry plus
 * the model's changed flag under entry_data and data_change. The receiver picker is narrowed to
 * the ids in the trackers param, and status C makes the dialog read-only.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 日程消息配置（hsas_payschmsgcfg）：打开时载入日程行的消息配置（entry_data），确定时返回配置行及是否修改过（data_change）
 */
public class PayScheduleMsgCfgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_BTN_OK = "btnok";

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Fields copied from each incoming row into the entry; a field not listed here is dropped when
     * the dialog loads.
     */
    private static final String[] FIELDS = {"isenable", "receiver", "msgtpl", "msgpushstep", "msgpushnum", "msgpushdaytype",
        "msgpushtime"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_OK);
        BasedataEdit receiver = this.getControl("receiver");
        receiver.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 接收人只能从日程行的协作人（trackers）中选
        List<Long> trackers = this.getView().getFormShowParameter().getCustomParam("trackers");
        evt.addCustomQFilter(new QFilter("id", "in", trackers));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection entryData = this.getView().getFormShowParameter().getCustomParam("entry_data");
        if (entryData != null) {
            for (DynamicObject row : entryData) {
                // createNewEntryRow returns the new row's index, which every setValue below
                // targets; rows keep the incoming order.
                int index = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                for (String field : FIELDS) {
                    this.getModel().setValue(field, row.get(field), index);
                }
            }
        }
        // Cleared after the preload so data_change reports only edits made in this dialog, not the
        // rows copied in.
        this.getModel().setDataChanged(false);
        // 状态C（日程模板不可编辑）时只读查看：分录锁定，不显示确定
        if ("C".equals(this.getView().getFormShowParameter().getCustomParam("status"))) {
            this.getView().setEnable(Boolean.FALSE, ENTRY_ENTITY);
            this.getView().setVisible(Boolean.FALSE, KEY_BTN_OK);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("entry_data", this.getModel().getEntryEntity(ENTRY_ENTITY));
            returnData.put("data_change", this.getModel().getDataChanged());
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
