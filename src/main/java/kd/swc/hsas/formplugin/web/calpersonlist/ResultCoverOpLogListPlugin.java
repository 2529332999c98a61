/*
 * Shows the modification log for result covers in two tabs, one for summary covers and one for
 * proration covers. afterBindData picks the starting tab from the "pageType" custom parameter,
 * hides the other tab when the type is known, and activates the chosen tab. On tab selection,
 * tabSelected maps the tab key to a cover type and target container and checks whether the parent
 * page has cancelled data rights. If not, it opens the hsas_resultcoveroplog list filtered by task
 * and cover type inside that container.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 薪酬结果覆盖令，修改日志页面插件
 **/
public class ResultCoverOpLogListPlugin extends AbstractFormPlugin implements TabSelectListener {
    // tabKey与覆盖类型的映射关系
    private static final Map<String, String> tabKeyMap = Maps.newHashMapWithExpectedSize(2);
    /**
     * Tab key → cover type → container: "tabsum" → "2" → "sumflex", and "tabproration" → "1" →
     * "prorationflex".
     */
    private static final Map<String, String> coverTypeMap = Maps.newHashMapWithExpectedSize(2);

    static {
        tabKeyMap.put("tabsum", "2");
        tabKeyMap.put("tabproration", "1");
        coverTypeMap.put("2", "sumflex");
        coverTypeMap.put("1", "prorationflex");
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // tab页签监听
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Tab tab = (Tab) this.getView().getControl("tabap");
        // 默认薪酬结果覆盖修改日志
        String tabKey = "tabsum"; //初始化默认值
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // 如果是合并结果列表
        if (SWCStringUtils.equals("salaryDetailResultPage", pageType)) {
            tabKey = "tabsum";
            this.getView().setVisible(Boolean.FALSE, new String[] {"tabproration"});
        }
        // 如果是分摊结果列表
        if (SWCStringUtils.equals("prorationResultDetailPage", pageType)) {
            tabKey = "tabproration";
            this.getView().setVisible(Boolean.FALSE, new String[] {"tabsum"});
        }
        tab.activeTab(tabKey);
    }

    /**
     * Tab 切换事件
     * 
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // An unknown tab key yields null for both the cover type and the target container.
        String coverType = tabKeyMap.get(tabKey);// 覆盖类型
        String targetKey = coverTypeMap.get(coverType);// 列表显示的目标容器
        if (!checkDataAuth()) {
            return;
        }
        showLogListView(coverType, targetKey);
    }

    /**
     * 检查成员数据范围是否变更
     *
     * @return 有变更返回false
     */
    private boolean checkDataAuth() {
        // 查看是否需要鉴权成员数据范围
        SessionManager instance = SessionManager.getCurrent();
        // The parent page's show parameter comes from the session by parent page id; a null result
        // passes the check.
        FormShowParameter parentViewParameter = instance.getFormShowParameter(this.getView().getFormShowParameter().getParentPageId());
        if (parentViewParameter != null && parentViewParameter.isCancelDataRight()) {
            // 如果成员范围已经变更，那么需要取消进行权限校验
            this.getView().getFormShowParameter().setCancelDataRight(true);
            String msg = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "ResultCoverOpLogListPlugin_0", "swc-hsas-formplugin");
            this.getView().showConfirm(msg, MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("1000200"));
            return false;
        }
        return true;
    }

    /**
     * 带出修改日志列表
     *
     * @param coverType 覆盖令类型
     * @param targetKey 目标容器标识
     */
    private void showLogListView(String coverType, String targetKey) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_resultcoveroplog");
        showParameter.setCustomParam("coverType", coverType);
        showParameter.setCustomParam("taskId", getTaskId());

        // 过滤筛选器
        QFilter filter = new QFilter("caltask.id", "=", getTaskId());
        filter.and("covertype", "=", coverType);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        // 默认过滤数据
        showParameter.setListFilterParameter(listFilterParameter);
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setTargetKey(targetKey);
        // Embeds the list in the tab's container instead of opening a new page.
        openStyle.setShowType(ShowType.InContainer);
        showParameter.setCaption(
            ResManager.loadKDString("修改日志", "ResultCoverOpLogListPlugin_1", "swc-hsas-formplugin"));
        this.getView().showForm(showParameter);
        // 触发平台show列表
        IFormView listView = this.getView().getView(showParameter.getPageId());
        if (null != listView) {
            // Sends the embedded list view's pending actions to the client so the list is
            // displayed.
            this.getView().sendFormAction(listView);
        }
    }

    /**
     * 取计算任务ID
     * 
     * @return
     */
    private Long getTaskId() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        return (Long)formShowParameter.getCustomParam("taskId");
    }

}
