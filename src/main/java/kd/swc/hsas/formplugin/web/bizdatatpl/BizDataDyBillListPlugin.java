/*
 * Hosts two tabs, each showing the list form of a separate business data entity inside its own
 * container. The plugin listens for tab selection, loads the non-recurring list right after data
 * binding, and loads the list that matches each selected tab key. Each load opens a list form in
 * the target container and then sends the form action so that the embedded view is pushed to the
 * client.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 业务数据模版界面插件
 */
public class BizDataDyBillListPlugin extends SWCDataBaseList implements TabSelectListener {
    private static final Log LOGGER = LogFactory.getLog(BizDataDyBillListPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The "tabap" control is cast to Tab, so it must be a tab control.
        Tab tabap = (Tab) this.getView().getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // 默认加载非周期数据
        loadNonRecurDataList();
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // 根据tab的key, 加载具体的列表数据
        String key = e.getTabKey();
        switch (key) {
            case "nonrecurtab":
                loadNonRecurDataList();
                break;
            case "recurtab":
                loadRecurDataList();
                break;
            // Unknown tab keys load nothing.
            default:
                break;
        }
    }

    /**
     * 加载周期数据列表
     */
    private void loadRecurDataList() {
        String sourceFormId = "hsas_recurbizdata";
        String targetKey = "recurlist";
        loadBizDataList(sourceFormId,targetKey);
    }

    /**
     * 加载非周期数据表
     */
    private void loadNonRecurDataList() {
        String sourceFormId = "hsas_nonrecurbizdata";
        String targetKey = "nonrecurlist";
        loadBizDataList(sourceFormId,targetKey);
    }

    /**
     * 加载对应的业务数据列表
     * @param sourceFormId
     * @param targetKey
     */
    private void loadBizDataList(String sourceFormId,String targetKey) {
        // 定义基础列表界面展示参数
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(sourceFormId);
        // 设置控件key
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        // 设置在当前控件中显示
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);

        // Every call shows a new list form in the target control, so re-selecting a tab reloads
        // its list.
        this.getView().showForm(listShowParameter);
        //刷新
        IFormView listFormView = this.getView().getView(listShowParameter.getPageId());
        // If the list view is not found by its page id, no action is sent.
        if (null != listFormView) {
            this.getView().sendFormAction(listFormView);
        }
    }
}
