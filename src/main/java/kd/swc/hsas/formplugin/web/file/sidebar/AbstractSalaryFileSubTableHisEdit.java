/*
 * Base form plugin for editing a salary file sub-table history record. When data binds, it embeds
 * a person preview form once per page. It also tries to take a "modify" data lock on the record's
 * boid; if lock info already exists, saving is disabled and a notice is shown. The boid it locks
 * is kept in the page cache so that pageRelease can free that lock. pageRelease runs when the page
 * closes and also after a successful "saveafteraudit". That operation also refreshes a list parent
 * and reloads this view with a new pk id read back from the operation options.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.io.IOException;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileSubTableServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资档案子表历史信息编辑基类
 */
public abstract class AbstractSalaryFileSubTableHisEdit extends AbstractBasePlugIn {

    protected static final String ENTRY_ENTITY = "entryentity";
    protected static final String ENTRY_ENTITY_SIZE = "entryentitysize";
    private static final Log LOGGER = LogFactory.getLog(AbstractSalaryFileSubTableHisEdit.class);

    /**
     * Toolbar whose item clicks reach itemClick once registerListener has added it.
     */
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String DELETEENTRY = "deleteentry";
    private static final String BOID = "boId";
    /**
     * Save button that is disabled when another holder already has the lock.
     */
    private static final String BAR_SAVE = "bar_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(ADVCONTOOLBARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // 如果点击删除的话
        if (Objects.equals(key, DELETEENTRY)) {

            // Only the deleteentry item sets the isChanged flag; other toolbar items leave the
            // page cache untouched.
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("isChanged", Boolean.TRUE);
        }
    }

    /**
     * 打开子单据界面的时候，将personId所对应的人员信息页面打开，以便用户随时查看人员信息
     * 并将子单据数据加锁
     *
     * @param args Event args
     */
    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        String entityId = this.getView().getEntityId();
        // The lock is keyed on the boid field of the data entity, not on the form's pk id.
        String boId = getModel().getDataEntity().getString("boid");
        // 获取上级页面传递的参数
        String salaryFileId = (String)this.getView().getFormShowParameter().getCustomParam("salaryfileid");
        String personId = (String)this.getView().getFormShowParameter().getCustomParam("personid");
        // The preview is embedded only when both the salary file id and the person id were passed
        // in; if either is empty, nothing is embedded.
        if (!SWCStringUtils.isEmpty(salaryFileId) && !SWCStringUtils.isEmpty(personId)) {
            // 打开人员信息预览页面
            this.embedSalaryFilePreview(personId, salaryFileId);
        }

        // The lock uses the entity returned by the helper, not the view's raw entity id;
        // pageRelease resolves it the same way, so acquire and release use matching keys.
        String curEntityId = SalaryFileSubTableServiceHelper.getCurrEntity(entityId);
        // 增加数据级锁
        this.addDataMutexLock(curEntityId, boId);
    }

    private void addDataMutexLock(String entityId, String boId) {
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
        // try-with-resources closes the mutex after the check and the acquire; an IOException is
        // only logged.
        try (DataMutex mutexService = DataMutex.create()) {
            // 查询当前数据的锁信息
            Map<String,String> lockInfo = this.getMutexLockInfo(entityId, boId, groupId, mutexService);
            // Any non-empty lock info blocks editing, whoever holds it. In that case boId is not
            // cached, so pageRelease later releases nothing.
            if (null != lockInfo && !lockInfo.isEmpty()) {
                // 已有人锁定
                this.getView().setEnable(Boolean.FALSE, BAR_SAVE);
                this.showMutexNotification(lockInfo);
                return;
            }
            // 在页面缓存中记录加锁的boId，供释放锁时使用
            this.getPageCache().put(BOID, boId);
            this.addMutexLock(entityId, boId, groupId, mutexService);
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }

    /**
     * 执行操作前，将当前页面的pageId放入操作参数中
     * @param args beforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        // The page id goes into the operation options under "pageId" so that the server-side
        // operation can read it.
        option.setVariableValue("pageId", getView().getPageId());

        formOperate.setOption(option);
    }
    
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = args.getOperateKey();
        // Only a successful saveafteraudit runs this sequence. The parent list is refreshed, then
        // the old lock is released, then the view is reloaded on the new record.
        if ("saveafteraudit".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null && operationResult.isSuccess()) {
                // 刷新父界面，以获得最新的数据
                this.refreshParentPage();
                // 主动释放加锁的数据
                this.pageRelease(null);
                // 取得新单据的ID 刷新当前界面
                Object newPkId = operate.getOption().getVariableValue("newPkId", null);
                this.refreshCurrentPage(newPkId);
            }
        } else if ("newentry".equals(operateKey)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            int size = entryentity.size();
            // 新增分录后设置分录的币别
            if (size > 0) {
                SWCSalaryFileServiceHelper.setCurrencyIntoEntryentity(this.getView(), size);
            }
        }
    }

    private void refreshCurrentPage(Object newPkId) {
        if (newPkId == null) {
            return;
        }
        BaseView view = (BaseView) this.getView();
        BaseShowParameter showParameter = (BaseShowParameter) view.getFormShowParameter();
        // The new pk is set and the show parameter re-cached before load, so that later requests
        // for this page refer to the new record.
        showParameter.setPkId(newPkId);
        view.cacheFormShowParameter();
        // 重新加载当前界面
        view.load(newPkId);
    }

    /**
     * 主页面刷新
     */
    private void refreshParentPage() {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // Only a ListView parent is refreshed; a null or other parent view is skipped.
        // sendFormAction pushes the parent's queued refresh to the client.
        if (parentView instanceof ListView) {
            parentView.invokeOperation("refresh");
            view.sendFormAction(parentView);
        }
    }

    /**
     * 当数据已被其他用户锁定时，提示锁定信息
     * @param lockInfo 锁定信息
     */
    private void showMutexNotification(Map<String, String> lockInfo) {
        String userId = lockInfo.get("userid");
        String operateKey = lockInfo.get("opkey");
        // A message appears only when the lock info has a userid and its opkey is "modify".
        // Otherwise save stays disabled with no notice. A non-numeric userid makes Long.parseLong
        // throw NumberFormatException.
        if (!SWCStringUtils.isEmpty(userId) && SWCStringUtils.equals(operateKey, "modify")) {
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
            // If no user info is found for the id, no notice is shown.
            if (null != userInfo) {
                String userName = (String)userInfo.get("name");
                if (!SWCStringUtils.isEmpty(userName)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("{0}：正在编辑该记录，当前无法进行修改。",
                            "AbstractSalaryFileSubTableHisEdit_0", "swc-hsas-formplugin", userName));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("该记录正在被其他用户编辑，无法进行修改，请稍后再试。",
                            "AbstractSalaryFileSubTableHisEdit_1", "swc-hsas-formplugin"));
                }
            }
        }
    }

    /**
     * 在子单据界面出现时，打开人员信息预览表单于页面中
     */
    private void embedSalaryFilePreview(String personId, String salaryFileId) {
        // 只有当页面未打开过人员信息时，才打开
        if (StringUtils.isNotEmpty(this.getPageCache().get("emBedPageId"))) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 嵌入到infoflex容器中
        showParameter.getOpenStyle().setTargetKey("infoflex");
        showParameter.setFormId("hsas_personfile_preview");
        showParameter.setCustomParam("personid", personId);
        showParameter.setCustomParam("salaryfileid", salaryFileId);
        // 是否将参数发送到客户端
        showParameter.setSendToClient(true);
        this.getView().showForm(showParameter);

        // 在pageCache中存储打开的人员信息界面ID，用于判断是否已嵌入
        String pageId = showParameter.getPageId();
        this.getPageCache().put("emBedPageId", pageId);
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        // The event argument is not read; afterDoOperation calls this method with null. An empty
        // cached boid means this page holds no lock, so nothing is released.
        String boId = this.getPageCache().get(BOID);
        if (!SWCStringUtils.isEmpty(boId)) {
            String entityId = this.getView().getEntityId();
            String curEntityId = SalaryFileSubTableServiceHelper.getCurrEntity(entityId);
            // The mutex is closed in finally, so it is closed even if release throws; a close
            // failure is only logged.
            DataMutex dataMutex = DataMutex.create();
            try {
                dataMutex.release(boId, curEntityId, "modify");
            } finally {
                try {
                    dataMutex.close();
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        }
    }


    private Map<String, String> getMutexLockInfo(String entityId, String pkId, String groupId, DataMutex mutex) {
        // The underlying call takes its arguments in the order pk id, group id, entity id.
        return mutex.getLockInfo(pkId, groupId, entityId);
    }

    private void addMutexLock(String entityId, String pkId, String groupId, DataMutex mutex) {
        // The lock is requested for the "modify" operation; the call's return value is not
        // checked.
        mutex.require(pkId, groupId, entityId, "modify");
    }
}
