/*
 * Shows the payroll calculation tasks that match the form's period, payroll group and scene as
 * task cards, two per page, and embeds the quick-create form above them. afterBindData and the
 * refresh button call refreshPage. refreshPage queries task ids under data-rule, organization and
 * task-type filters and passes them to skipPage. skipPage fills the card containers and saves the
 * page state as JSON in the page cache, where the previous/next clicks read it back. The "include
 * temporary tasks" checkbox is kept in the parent view's cache, so its value carries over to the
 * next load of this form.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算任务卡片列表插件
 */
public class CalTaskCardListPlugin extends AbstractFormPlugin {
    private static final String KEY_PAYROLLGROUP = "payrollgroup";
    private static final String KEY_CALRULE = "calrule";
    private static final String KEY_PAYROLLSCENE = "payrollscene";
    private static final String KEY_CALPERIOD = "calperiod";
    private static final String KEY_PREPAGE = "prepage";
    private static final String KEY_NEXTPAGE = "nextpage";
    // 是否显示临时任务的过滤条件
    private static final String KEY_ISCONTAINTEMP = "iscontaintemp";
    // 刷新按钮标识
    private static final String KEY_REFRESH = "caltaskrefresh";
    // 查看更多按钮标识
    private static final String KEY_VIEWMORE = "caltaskviewmore";
    private static final String KEY_QUICKCREATETASK = "quickcreatetask";
    private static final String KEY_TRACKINGSTATUS = "trackingstatussettings";

    private static final String KEY_PAGENUM = "pagenum";
    private static final String KEY_TOTOLPAGE = "totolpage";
    private static final String KEY_DOT = "dot";
    /**
     * Number of page-indicator dots, named dot1 to dot5, that setDotStyle manages.
     */
    private static final int KEY_MAXDOT_NUM = 5;
    /**
     * Passed to the quick-create form as both the custom parameter key and its value.
     */
    private static final String KEY_CALPATFLAG = "calplatformflag";
    /**
     * Permission item checked by isHasPerm before the quick-create form opens.
     */
    private static final String QXX_QUICKCREATE_PERM = "2B+P=Q5GPS2Z";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(KEY_PREPAGE, KEY_NEXTPAGE, KEY_VIEWMORE, KEY_REFRESH, KEY_QUICKCREATETASK, KEY_TRACKINGSTATUS);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The setting is read from the parent view's cache, where propertyChanged writes it.
        String isContainTempTask = this.getView().getParentView().getPageCache().get("isContainTempTask");
        // 非false即true
        this.getModel().setValue(KEY_ISCONTAINTEMP, !SWCStringUtils.equals(Boolean.FALSE.toString(), isContainTempTask));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_PREPAGE:
            case KEY_NEXTPAGE:
                // Needs the "taskpage" entry that skipPage writes; the page number moves by one
                // and skipPage re-saves the entry.
                TaskPage page = JSON.parseObject(this.getPageCache().get("taskpage"), TaskPage.class);
                skipPage(page, key.equals(KEY_PREPAGE) ? page.getCurrentPage() - 1 : page.getCurrentPage() + 1);
                break;
            case KEY_REFRESH:
                refreshPage();
                break;
            case KEY_VIEWMORE:
                openCalTaskList();
                break;
            case KEY_QUICKCREATETASK:
                openCreateTaskFormPage("hsas_createcalpayrolltask");
                break;
            case KEY_TRACKINGSTATUS:
                openFormPage("hsas_followstatuscfg");
                break;
            default:
                break;
        }
    }

    /**
     * 跳转核算任务列表
     */
    private void openCalTaskList() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_calpayrolltask");
        showParameter.setCaption(ResManager.loadKDString("薪资核算任务", "CalTaskCardListPlugin_2", "swc-hsas-formplugin", new Object[0]));
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        DynamicObject params = this.getView().getModel().getDataEntity();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        // The list gets only the period, group and scene filters added here. Nothing is added when
        // the data entity is null.
        if (params != null) {

            DynamicObject object = params.getDynamicObject(KEY_CALPERIOD);
            if (object == null) {
                // With no period selected the list is not opened at all.
                return;
            }

            Long calperiod = object.getLong("id");
            Long payrollgroupId = params.getLong(KEY_PAYROLLGROUP + ".id");
            Long payrollsceneId = params.getLong(KEY_PAYROLLSCENE + ".id");
            QFilter payrollgroupFilter = new QFilter(KEY_PAYROLLGROUP + ".id", "=", payrollgroupId);
            QFilter payrollsceneFilter = new QFilter(KEY_PAYROLLSCENE + ".id", "=", payrollsceneId);
            QFilter calperiodFilter = new QFilter("period.id", "=", calperiod);
            filters.addAll(Arrays.asList(payrollgroupFilter, payrollsceneFilter, calperiodFilter));
        }

        this.getView().showForm(showParameter);
    }

    /**
     * 打开窗口
     *
     * @param pageId 页面标识
     */
    private void openFormPage(String pageId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    private void openCreateTaskFormPage(String pageId) {
        if (isHasPerm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(pageId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            // Only this path sets the flag; the tracking-status form opened by openFormPage gets
            // no custom parameter.
            showParameter.setCustomParam(KEY_CALPATFLAG, KEY_CALPATFLAG);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 快速新增任务权限
     */
    private boolean isHasPerm() {
        // When the check fails, the user gets an error notification and a failed "new" entry is
        // written to the operation log for quickcreatetask. The form is then not opened.
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calpayrolltask", QXX_QUICKCREATE_PERM)) {
            getView().showErrorNotification(ResManager.loadKDString("无薪资核算任务的快速创建权限。", "CalTaskCardListPlugin_3", "swc-hsas-formplugin", new Object[0]));
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                    "新增失败。", "CalTaskCardListPlugin_4", "swc-hsas-formplugin");
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge(
                    "新增", "CalTaskCardListPlugin_5", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(), "quickcreatetask", opNameBridge, null, opDescBridge, null);
            return false;
        }
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        refreshPage();
    }

    /**
     * 刷新任务
     */
    private void refreshPage() {

        // "快速创建任务"不需要筛选条件
        showQueckCreatTaskPage();
        // Nothing is refreshed, and neither panel is switched, when the data entity is null.
        DynamicObject params = this.getView().getModel().getDataEntity();
        if (params != null) {
            DynamicObject object = params.getDynamicObject(KEY_CALPERIOD);
            if (object == null) {
                // A missing period shows the "fill in all filters" empty page, not the "no tasks"
                // page.
                showEmptyPage();
                return;
            }

            Long calperiod = object.getLong("id");
            Long payrollgroupId = params.getLong(KEY_PAYROLLGROUP + ".id");
            Long payrollSceneId = params.getLong(KEY_PAYROLLSCENE + ".id");

            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            List<Long> taskIds = new ArrayList<>(10);
            SWCDataServiceHelper calPlatformHelper = new SWCDataServiceHelper("hsas_calplatformcfg");
            QFilter sceneFilter = new QFilter("payrollscene.id", "=", payrollSceneId);
            // Reads the enabled platform config for this group and scene. Its taxopenfollstatus is
            // later passed to every card, and an empty string is used when no config exists.
            DynamicObject cfg = calPlatformHelper.queryOne("taxopenfollstatus,taxclosefollstatus",
                    new QFilter[]{new QFilter("payrollgroup.id", "=", payrollgroupId), sceneFilter, new QFilter("enable", "=", "1")});

            List<QFilter> permFilter = getPermFilter();
            // This check uses data rules for hsas_calperson, not for tasks. A null or empty rule
            // list hides all tasks, even when task rules exist.
            if (permFilter == null || permFilter.size() == 0) {
                // 显示无数据
                showNoDatePage();
                return;
            }
            QFilter grpFilter = new QFilter(KEY_PAYROLLGROUP + ".id", "=", payrollgroupId);

            // 按数据权限过滤
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                    "/UHMBBGZQ65X", "hsas_calpayrolltask", "47150e89000000ac");
            if (authorizedDataRuleQFilter == null) {
                // A null rule list adds an always-false condition, so the query returns no rows
                // and the no-data page shows.
                grpFilter.and(new QFilter("1", "!=", 1));
            } else {
                authorizedDataRuleQFilter.forEach(grpFilter::and);
            }
            // 按组织权限过滤
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
                    "/UHMBBGZQ65X", "hsas_calpayrolltask", "47150e89000000ac");
            // Organization filtering applies only when the user lacks permission on all
            // organizations.
            if (!permOrgs.hasAllOrgPerm()) {
                grpFilter.and(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
            }
            // 不显示临时任务时只查常规任务
            if (Boolean.FALSE.equals(params.get(KEY_ISCONTAINTEMP))) {
                grpFilter.and(new QFilter("tasktype", "=", "0"));
            }
            // Ordered by tasktype, then newest first, so each page's cards follow this order.
            DynamicObject[] tasks = taskHelper.query("id", new QFilter[]{
                    grpFilter
                    , sceneFilter
                    , new QFilter("period.id", "=", calperiod)
            }, "tasktype,createtime desc");

            taskIds.addAll(Arrays.stream(tasks).map(o -> o.getLong("id")).collect(Collectors.toList()));

            if (SWCListUtils.isEmpty(taskIds)) {
                // 显示无数据
                showNoDatePage();
                return;
            }

            // 每页2个任务
            int pageSize = 2;
            int total = taskIds.size();
            // Ceiling division: for example, 5 tasks at 2 per page gives 5 / 2 + 1 = 3 pages, and
            // 4 tasks give exactly 2.
            int pageNum = total % pageSize == 0 ? (total / pageSize) : (total / pageSize + 1);
            TaskPage page = new TaskPage();
            page.setCurrentPage(1);
            page.setPageSize(pageSize);
            page.setTotalPage(pageNum);
            page.setData(taskIds);
            String followsStatus = "";
            if (cfg != null) {
                followsStatus = cfg.getString("taxopenfollstatus");
            }
            page.setFollowStatus(followsStatus);
            // Always starts at page 1 after a refresh. This overwrites any page the user had moved
            // to.
            skipPage(page, 1);

            // 显示数据
            this.getView().setVisible(true, "flexpanelap18");
            this.getView().setVisible(false, "emptyflex2");
        }
    }

    /**
     * 快速创建任务页面
     */
    private void showQueckCreatTaskPage() {
        FormShowParameter showParameter = new FormShowParameter();
        // Re-embedded on every refresh, before any filter check, so quick create stays available
        // when the filters are empty.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelcreatetask");
        showParameter.setFormId("hsas_calquickcreatetask");
        this.getView().showForm(showParameter);
    }

    /**
     * 获取权限过滤条件
     */
    private List<QFilter> getPermFilter() {
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        return permissionFilter;
    }

    /**
     * 显示无数据页面
     */
    private void showEmptyPage() {
        FormShowParameter emptyPage = CalPlatformHelper.getEmptyPage(
                ResManager.loadKDString("暂无数据，请确保所有筛选条件有值。", "CalTaskCardListPlugin_0", "swc-hsas-formplugin", new Object[0]), "emptyflex2");
        this.getView().showForm(emptyPage);
        this.getView().setVisible(false, "flexpanelap18");
        this.getView().setVisible(true, "emptyflex2");
    }

    /**
     * 显示无数据
     */
    private void showNoDatePage() {
        FormShowParameter emptyPage = CalPlatformHelper.getEmptyPage(
                ResManager.loadKDString("暂无薪资核算任务，请创建薪资核算任务再进行查看。", "CalTaskCardListPlugin_1", "swc-hsas-formplugin", new Object[0]),
                "emptyflex2");
        this.getView().showForm(emptyPage);
        this.getView().setVisible(false, "flexpanelap18");
        this.getView().setVisible(true, "emptyflex2");
    }

    /**
     * 显示页面
     *
     * @param page
     *            分页数据
     * @param pageNumber
     *            页码
     */
    private void skipPage(TaskPage page, int pageNumber) {
        // Slots task_0 to task_(pageSize-1) are filled in order from the list returned by flip.
        // Slots past its size are hidden, so a last page holding one of 3 tasks shows task_0 and
        // hides task_1.
        List<Long> showTasks = page.flip(pageNumber);
        for (int i = 0; i < page.getPageSize(); i++) {
            String key = "task_" + i;
            if (i < showTasks.size()) {
                this.getView().setVisible(true, key);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(key);
                showParameter.setFormId("hsas_singlecaltaskcard");
                // Each card form gets its own task id plus the shared follow status taken from the
                // platform config.
                showParameter.setCustomParam("taskId", showTasks.get(i));
                showParameter.setCustomParam("followstatus", page.getFollowStatus());
                this.getView().showForm(showParameter);
            } else {
                this.getView().setVisible(false, key);
            }
        }
        // Next is enabled below the last page and previous above page 1. For example, page 3 of 3
        // enables only previous.
        this.getView().setEnable(pageNumber < page.getTotalPage(), KEY_NEXTPAGE);
        this.getView().setEnable(pageNumber > 1, KEY_PREPAGE);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(KEY_PAGENUM, "text", page.getCurrentPage());
        proxy.setFieldProperty(KEY_TOTOLPAGE, "text", page.getTotalPage());
        setDotStyle(page.getTotalPage(), page.getCurrentPage());
        // Saving the page state here is what lets click() rebuild it on the next previous/next
        // press.
        this.getPageCache().put("taskpage", JSON.toJSONString(page));
    }

    /**
     * 页码显示样式
     *
     * @param totalPage
     *            总页数
     * @param currentPage
     *            当前页
     */
    private void setDotStyle(int totalPage, int currentPage) {
        for (int i = 1; i <= KEY_MAXDOT_NUM; i++) {
            if (i <= totalPage) {
                this.getView().setVisible(true, KEY_DOT + i);
            } else {
                this.getView().setVisible(false, KEY_DOT + i);
            }

            // Dots past totalPage are hidden. The fifth dot is also highlighted for any page above
            // 5: with 8 pages and page 7 current, dots 1 to 5 show and only dot 5 is blue.
            if (i == currentPage || (i == KEY_MAXDOT_NUM && currentPage > KEY_MAXDOT_NUM)) {
                setDotColor(KEY_DOT + i, "#0E5FD8");
            } else {
                setDotColor(KEY_DOT + i, "#e5e5e5");
            }
        }
    }

    private void setDotColor(String label, String color) {
        Map<String, Object> ctrl = new HashMap<>();
        // "bc" is the metadata key given the colour value, and updateControlMetadata pushes it to
        // the control.
        ctrl.put("bc", color);
        this.getView().updateControlMetadata(label, ctrl);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case KEY_ISCONTAINTEMP:
                // The task cards are reloaded with the new checkbox value before that value is
                // stored in the parent cache.
                refreshPage();
                Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
                // 往父页面缓存是否显示临时任务
                IPageCache parentPageCache = this.getView().getParentView().getPageCache();
                if (newValue != null) {
                    // Stored as "true" or "false", the text that beforeBindData compares on the
                    // next load.
                    parentPageCache.put("isContainTempTask", newValue.toString());
                } else {
                    // 值为null时清除当前条件
                    parentPageCache.remove("isContainTempTask");
                }
                // Needed so the change to the parent's cache is kept; beforeBindData reads it back
                // from there on the next load.
                parentPageCache.saveChanges();
                break;
            default:
                break;
        }
    }
}
