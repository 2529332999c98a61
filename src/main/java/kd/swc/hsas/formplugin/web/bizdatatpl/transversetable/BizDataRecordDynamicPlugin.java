/*
 * Hosts the business data record list (hsas_bizdatarecord) inside the bizitemlistpannel container
 * and keeps it in step with the bizitemgroup field. afterBindData opens the list once using the
 * page's custom parameters: salary file, preset group and record ids. propertyChanged reopens it
 * whenever the group field changes. Each load stores the chosen group id in the
 * bizdatagroupcacheid app cache, keyed by the new list page's id. beforeF7Select narrows the group
 * picker with status, data-rule and organisation filters built from the current user's
 * permissions.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl.transversetable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * BIZ转维度横表入口页面的模板引入
 */
public class BizDataRecordDynamicPlugin extends SWCDataBaseList implements BeforeF7SelectListener {

    public final Log log = LogFactory.getLog(BizDataRecordDynamicPlugin.class);
    /**
     * Used both as the control key for the F7 registration and as the property name compared in
     * beforeF7Select.
     */
    private final static String BIZITEMGROUP = "bizitemgroup";

    @Override
    public void registerListener(EventObject e) {
        // Despite the variable name, this is the bizitemgroup basedata control; registering here
        // is what makes beforeF7Select run for its picker.
        BasedataEdit startDateItem = this.getView().getControl(BIZITEMGROUP);
        startDateItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base list binding runs first, and then the embedded record list is opened with no
        // change event, so it follows the page parameters.
        super.afterBindData(e);
        // 加载业务数据记录列表
        loadBizDataRecordList(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // 业务项分组改变，重新加载业务数据记录列表
        String optKey = event.getProperty().getName();
        // Only a change to the group field reloads the list; every other property change is
        // ignored.
        switch (optKey) {
            case "bizitemgroup":
                loadBizDataRecordList(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (SWCStringUtils.equals(name, BIZITEMGROUP)) {
            // The group picker is a list form, so its show parameter carries the list filter set
            // below.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 需要查询输入方式为录入方式的业务项分组
            List<QFilter> qFilters = new ArrayList<>(10);
            // Both conditions are joined with AND into one filter, and any data rule is ANDed onto
            // it as well.
            QFilter filter = new QFilter("modeltype", "=", "2");
            filter.and("status", "=", "C");
            // 应用+数据权限
            if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
                QFilter authorizedDataRuleQFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_bizdatarecord", "bizdataaccesstpl", "47150e89000000ac");
                log.info("BizDataRecordDynamicPlugin authorizedDataRuleQFilter is:{}", authorizedDataRuleQFilter);
                filter.and(authorizedDataRuleQFilter);
            }
            qFilters.add(filter);
            //过滤人员档案的方案管理组织，过滤不属于人员档案组织所在的业务项分组
            HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_bizdatarecord", "47150e89000000ac");
            // With permission on all organisations no org filter is added; otherwise only groups
            // usable by the permitted organisations pass.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
                QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemgroup", allOrgList, true);
                qFilters.add(orgFilter);
            }
            // Replaces the picker's list filters with the list built here.
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    /**
     * 加载业务数据记录
     * 如event不为空，按新选的业务项分组重新加载，否则按页面传参加载
     */
    private void loadBizDataRecordList(PropertyChangedArgs event) {
        // A fresh show parameter gets its own page id, so each load opens a new list page in the
        // container.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hsas_bizdatarecord");

        listShowParameter.getOpenStyle().setTargetKey("bizitemlistpannel");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.setCaption(ResManager.loadKDString("前端业务数据（横表）", "BizDataRecordListPlugin_0",
            "swc-hsas-formplugin", new Object[0]));
        // Read before showForm so the same id serves as the cache key and for the view lookup
        // after the form is shown.
        String subPageId = listShowParameter.getPageId();
        // 如果是下拉触发的重新新增
        if (event != null) {
            ChangeData[] changeDatas = event.getChangeSet();
            // Only the first entry of the change set is read.
            ChangeData data = changeDatas[0];
            // If the field was cleared, no group id is cached, but the list is still reopened.
            if (data.getNewValue() != null) {
                DynamicObject bizItemGroupObj = (DynamicObject)data.getNewValue();
                long bizItemGroupId = bizItemGroupObj.getLong("id");
                // 缓存分组应用ID
                ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                // For a page id "abc", the key is "abc_cachegroupid".
                appCache.put(subPageId + "_cachegroupid", bizItemGroupId);
            }
        } else {
            // 初次通过传参调出页面，过滤人员+业务项分组
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            log.info("BizDataRecordDynamicPlugin customParams is:{}", customParams);
            // With null or empty parameters, the list opens with no extra parameters and the field
            // is left as it is.
            if (customParams != null && !customParams.isEmpty()) {
                // 人员档案ID
                Object salaryFileId = customParams.get("salaryFileId");
                log.info("BizDataRecordDynamicPlugin salaryFileId is:{}", salaryFileId);
                // The parameter must be a Long, or the cast throws; the value 0 is treated as
                // absent.
                if (salaryFileId != null && (Long)salaryFileId != 0) {
                    listShowParameter.setCustomParam("salaryFileId", salaryFileId);
                }
                // 业务项分组id
                Object bizItemGroup = customParams.get("bizitemgroup");
                log.info("BizDataRecordDynamicPlugin bizItemGroup is:{}", bizItemGroup);
                if (bizItemGroup != null && (Long)bizItemGroup != 0) {
                    // Sets the field, caches the id under the list page's key and refreshes the
                    // field display; a value of 0 or null skips all three.
                    this.getModel().setValue(BIZITEMGROUP, bizItemGroup);
                    ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                    appCache.put(subPageId + "_cachegroupid", bizItemGroup);
                    this.getView().updateView(BIZITEMGROUP);
                }
                // 直接传数据
                String bizDataRecordIds = (String)customParams.get("bizDataRecordIds");
                // Passed on as the raw string; null or empty means no record ids are sent.
                if (SWCStringUtils.isNotEmpty(bizDataRecordIds)) {
                    log.info("BizDataRecordDynamicPlugin bizDataRecordIds is:{}", bizDataRecordIds);
                    listShowParameter.setCustomParam("bizDataRecordIds", bizDataRecordIds);
                }
            }
        }
        this.getView().showForm(listShowParameter);
        // 直接发送发再获取，获取不到
        IFormView listView = this.getView().getView(subPageId);
        if (null != listView) {
            this.getView().sendFormAction(listView);
        }
    }

}
