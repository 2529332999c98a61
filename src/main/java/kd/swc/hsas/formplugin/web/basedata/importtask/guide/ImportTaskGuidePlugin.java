/*
 * A list-form plugin that drives a three-step import task wizard (data import, processing and
 * checking, approve and write). Before binding, it tries to take the "modify" mutex on the task,
 * clears the cached column header list and opens the first tab. Choosing a tab embeds a list of
 * hsas_temporarydata into that step's flex container, filtered by the task id and carrying the
 * task's custom parameters. The page cache keys tabKey and targetKey remember the current step, so
 * an innerrefresh can reload it with a verify record id handed over through an app cache. When the
 * page is released, the lock is freed only by the session and page that took it.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.io.IOException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 迁移任务（向导）
 */
public class ImportTaskGuidePlugin extends AbstractListPlugin implements TabSelectListener {
    /**
     * 数据导入flex控件标识
     */
    private static final String DATAIMPORTFLEX = "dataimportflex";
    /**
     * 数据处理与校验flex控件标识
     */
    private static final String DEALANDCHECKFLEX = "dealandcheckflex";
    /**
     * 审核并写入薪资结果flex控件标识
     */
    private static final String APPROVEANDWRITEFLEX = "approveandwriteflex";

    @Override
    public void registerListener(EventObject args) {
        // Registering here is what routes tab clicks on tabap to tabSelected below.
        Tab tabSteps = this.getControl("tabap");
        tabSteps.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject arg) {
        //申请互斥锁
        applyMutexLock();
        // Drops any column header list cached by an earlier session on the same task and template
        // before the wizard shows.
        clearAppCache();
        Tab tabSteps = this.getControl("tabap");
        // Starts the wizard on the data import step.
        tabSteps.activeTab("dataimport");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        //刷新后重新获取校验记录id赋值
        if (SWCStringUtils.equals(opKey, "innerrefresh")) {
            //记录id赋值给pageCache
            ISWCAppCache appCache = SWCAppCache.get("verifyRecordId");
            // The app cache named verifyRecordId is keyed by this page's id, so each open wizard
            // page reads only its own value.
            String verifyRecordId = appCache.get(getView().getPageId(), String.class);
            getPageCache().put("verifyRecordId", verifyRecordId);
            // Empties the entry so a later refresh does not pick up the same verify record id
            // again.
            appCache.put(getView().getPageId(), null);
            String tabKey = getPageCache().get("tabKey");
            String targetKey = getPageCache().get("targetKey");
            // Reloads whichever step tabSelected last stored; loadChildrenPage clears the page
            // cache copy of the id after passing it on.
            loadChildrenPage(tabKey, targetKey);
        }
    }

    /**
     * 申请互斥锁
     */
    private void applyMutexLock() {
        Long importTaskId = (Long) getView().getFormShowParameter().getCustomParam("importTaskId");
        // 申请互斥
        StringBuilder msg = new StringBuilder();
        // When the lock is refused, msg holds the reason, which is shown to the user below.
        boolean require = MutexHelper.require("hsas_importtask", importTaskId, "modify", true, msg);
        SWCPageCache cache = new SWCPageCache(this.getView());
        if (require) {
            // This flag marks the page as the lock owner, and pageRelease checks it before
            // releasing.
            cache.put("currentPageLocked", Boolean.TRUE);
        } else {
            // isLocked is passed to each child list as its isLocked parameter, so the steps know
            // another holder has the task.
            cache.put("isLocked", Boolean.TRUE);
            getView().showTipNotification(msg.toString());
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        //记录tabKey至缓存中
        getPageCache().put("tabKey", tabKey);
        // Any other tab key loads nothing, but it is still stored as tabKey.
        switch (tabKey) {
            case "dataimport":
                loadChildrenPage("dataimport", DATAIMPORTFLEX);
                getPageCache().put("targetKey", DATAIMPORTFLEX);
                break;
            case "dealandcheck":
                loadChildrenPage("dealandcheck", DEALANDCHECKFLEX);
                getPageCache().put("targetKey", DEALANDCHECKFLEX);
                break;
            case "approveandwrite":
                loadChildrenPage("approveandwrite", APPROVEANDWRITEFLEX);
                getPageCache().put("targetKey", APPROVEANDWRITEFLEX);
                break;
        }
    }

    /**
     * 加载子页面
     */
    private void loadChildrenPage(String tabKey, String targetKey) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The flag is null when this page got the lock, and the null case sends Boolean.FALSE to
        // the child.
        Boolean isLocked = pageCache.get("isLocked", Boolean.class);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setBillFormId("hsas_temporarydata");
        showParameter.setFormId("bos_list");
        showParameter.setLookUp(false);
        showParameter.setShowTitle(false);
        showParameter.setCustomParam("importTaskId", parameter.getCustomParam("importTaskId"));
        showParameter.setCustomParam("importTaskName", parameter.getCustomParam("importTaskName"));
        showParameter.setCustomParam("migrationtplId", parameter.getCustomParam("migrationtplId"));
        showParameter.setCustomParam("writetasktype", parameter.getCustomParam("writetasktype"));
        showParameter.setCustomParam("orgId", parameter.getCustomParam("orgId"));
        if (isLocked != null && isLocked) {
            showParameter.setCustomParam("isLocked", Boolean.TRUE);
        } else {
            showParameter.setCustomParam("isLocked", Boolean.FALSE);
        }
        //子页面标题
        String title = null;
        // A null or unknown tabKey falls through to the data import title.
        if ("dealandcheck".equals(tabKey)) {
            title = ResManager.loadKDString("数据处理与校验", "ImportTaskGuidePlugin_1", "swc-hsas-formplugin", new Object[0]);
        } else if ("approveandwrite".equals(tabKey)) {
            title = ResManager.loadKDString("审核并写入薪资结果", "ImportTaskGuidePlugin_2", "swc-hsas-formplugin", new Object[0]);
        } else {
            title = ResManager.loadKDString("数据导入", "ImportTaskGuidePlugin_0", "swc-hsas-formplugin", new Object[0]);
        }
        showParameter.setCaption(title);
        showParameter.setCustomParam("creator", parameter.getCustomParam("creator"));
        //传入当前tabKey
        showParameter.setCustomParam("tabKey", tabKey);
        //校验记录id
        showParameter.setCustomParam("verifyRecordId", getPageCache().get("verifyRecordId"));
        //记录与下次校验相区分
        getPageCache().put("verifyRecordId", null);
        showParameter.setSendToClient(true);
        //列表添加导入任务id过滤
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("importtask", "=", parameter.getCustomParam("importTaskId")));
        this.getView().showForm(showParameter);
    }

    @Override
    public void pageRelease(EventObject e) {
        //导入任务互斥组id
        String groupId = MutexHelper.getMutexGroupId("hsas_importtask", "modify");
        // 获取当前页面loading状态的入参： 绑定数据单据id
        Long importTaskId = (Long) getView().getFormShowParameter().getCustomParam("importTaskId");
        // 根据导入任务id获取锁信息
        DataMutex dataMutex = null;
        try {
            dataMutex = DataMutex.create();
            Map<String, String> mutex = dataMutex.getLockInfo(String.valueOf(importTaskId), groupId, "hsas_importtask");
            // 判空
            if (null == mutex || mutex.isEmpty()) {
                return;
            }
            // 获取锁持有者会话与当前会话
            String lockOwner = mutex.get("GLOBALSESSION");
            // The lock owner is compared by global session id, so another session's lock on the
            // same task stays in place.
            String currentOwner = RequestContext.get().getGlobalSessionId();
            // 当前只有加锁人可以释放锁
            if (!ObjectUtils.nullSafeEquals(lockOwner, currentOwner)) {
                return;
            }
            // 仅当本页面申请到锁时才释放
            SWCPageCache cache = new SWCPageCache(this.getView());
            Boolean isCurrentPageLocked = (Boolean) cache.get("currentPageLocked", Boolean.class);
            // A page that only saw isLocked never took the lock and must not release it.
            if (isCurrentPageLocked == null) {
                return;
            }
            MutexHelper.release("hsas_importtask", "modify", String.valueOf(importTaskId));
        } finally {
            // The DataMutex is closed whether the method returns early or releases the lock, and a
            // close failure is ignored.
            if (dataMutex != null) {
                try {
                    dataMutex.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing on close as well as on open keeps the next wizard page from reading stale
        // column headers.
        clearAppCache();
    }

    private void clearAppCache() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The key joins task id and template id, for example task 100 with template 7 gives
        // "100_7", so each pair has its own cache.
        String cacheKey = parameter.getCustomParam("importTaskId") + "_" + parameter.getCustomParam("migrationtplId");
        ISWCAppCache appCache = SWCAppCache.get(cacheKey);
        //清理列头缓存
        appCache.remove("columnHeadList");
    }
}
