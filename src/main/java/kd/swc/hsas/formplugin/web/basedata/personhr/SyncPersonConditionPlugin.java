/*
 * Collects sync conditions in a dialog (enterprise, labor relation type, a date range and employee
 * numbers or names) and returns them to the parent view as one map. The enterprise and labor
 * relation type lookups are narrowed by a data permission rule for the current user. The sync
 * operation counts matching rows, keeps the count in the form's custom params, asks for
 * confirmation and returns the map with type "syncdata" once confirmed. The query operation counts
 * rows and returns the map with type "query" straight away. Either operation stops when the count
 * is zero.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.personhr.SyncPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 *  @Description 同步人员任职信息----选择同步人员条件页面插件
 */
public class SyncPersonConditionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener  {

    private static final Log logger = LogFactory.getLog(SyncPersonConditionPlugin.class);

    /**
     * Also used as the callback id of the sync confirmation, so confirmCallBack can recognise its
     * own dialog.
     */
    private static final String KEY_SYNC_ALLPERSON = "syncallperson";
    private static final String KEY_EMPNUMBERORNAME = "empnumberorname";
    private static final String KEY_EMPNUMBERORNAME_TAG = "empnumberorname_tag";
    private static final String KEY_ENTERPRISE = "enterprise";
    private static final String KEY_LABORRELTYPE = "laborreltype";
    /**
     * Prefix joined with a field key, such as "QFilter_enterprise", to copy entries from the
     * custom params into the returned map.
     */
    private static final String KEY_QFILTER = "QFilter_";


    /**
     * Only these two multi-basedata fields get this plugin as their before-F7 listener, so
     * beforeF7Select runs only when one of their lookups opens.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        BasedataEdit enterpriseBD = (BasedataEdit) this.getView().getControl(KEY_ENTERPRISE);
        enterpriseBD.addBeforeF7SelectListener(this);
        BasedataEdit laborreltypeBD = (BasedataEdit) this.getView().getControl(KEY_LABORRELTYPE);
        laborreltypeBD.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        String permEntity  = "hsas_employee";
        String permItemId  = "47150e89000000ac";
        // Each permission rule is looked up for the user of the current request, with the same
        // entity and permission item for both fields.
        long userId = RequestContext.get().getCurrUserId();
        switch (fieldKey) {
            case KEY_ENTERPRISE: {
                //人员信息表F7数据权限筛选器
                QFilter entFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(userId, "/UHMBBGZQ65X", permEntity, KEY_ENTERPRISE, permItemId);
                // A null rule leaves the lookup list with its default filter; otherwise the rule
                // is set as the list filter.
                if(entFilter != null) {
                    ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                    param.getListFilterParameter().setFilter(entFilter);
                }
                break;
            }
            case KEY_LABORRELTYPE: {
                //人员信息表F7数据权限筛选器
                QFilter laborreltypeFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(userId, "/UHMBBGZQ65X", permEntity, KEY_LABORRELTYPE, permItemId);
                // Same handling as the enterprise field, with the rule built for the labor
                // relation type property.
                if(laborreltypeFilter != null) {
                    ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                    param.getListFilterParameter().setFilter(laborreltypeFilter);
                }
                break;
            }
            default:break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args ){
        String fieldKey = args.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (fieldKey) {
            case KEY_EMPNUMBERORNAME: {
                // Newlines become spaces, so a pasted column "A001\nA002" is stored as "A001
                // A002", which getEmpNumberOrNameList later splits on spaces.
                Object replacedValue = newValue == null ? null : String.valueOf(newValue).replace('\n', ' ');
                this.getModel().setValue(KEY_EMPNUMBERORNAME, replacedValue);
                this.getView().updateView(KEY_EMPNUMBERORNAME);
                break;
            }
            case KEY_EMPNUMBERORNAME_TAG: {
                // Same newline handling for the tag field, which is the field getReturnData reads.
                Object replacedTagValue = newValue == null ? null : String.valueOf(newValue).replace('\n', ' ');
                this.getModel().setValue(KEY_EMPNUMBERORNAME_TAG, replacedTagValue);
                this.getView().updateView(KEY_EMPNUMBERORNAME_TAG);
                break;
            }
            default:break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // If the parent view's show parameter reports cancelled data rights, an OK-only message is
        // shown and no operation key is handled.
        if(getView().getParentView().getFormShowParameter().isCancelDataRight()){
            getView().showConfirm(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "SyncPersonConditionPlugin_1", "swc-hsas-formplugin", new Object[0]),
                    MessageBoxOptions.OK);
            return;
        }
        String operKey = args.getOperateKey();
        switch (operKey) {
            //同步数据
            case "donothing_syncdata" : {
                int dataCount = queryTotalRows();
                // queryTotalRows has already shown the empty-result tip, so returning here only
                // stops the flow.
                if(dataCount == 0) {
                    return;
                }
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.put("dataCount", dataCount);
                // The count is cached with the show parameter so that getReturnData, called later
                // from confirmCallBack, can read "dataCount".
                this.getView().cacheFormShowParameter();
                //弹出弹窗
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_SYNC_ALLPERSON);
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("将同步所有数据（{0}条），确定同步？",
                        "SyncPersonConditionPlugin_2",
                        "swc-hsas-formplugin",
                        dataCount);
                this.getView().showConfirm(msg, options, confirmCallBacks);
                break;
            }
            // 查询
            case "donothing_query" : {
                // The query path does not store its count, so the returned "dataCount" is the
                // value cached by an earlier sync attempt, or 0.
                int queryDataCount = queryTotalRows();
                if(queryDataCount == 0) {
                    return;
                }
                returnDataToParent("query");
                break;
            }
            default:break;
        }
    }


    /**
     *  查询总数据量数
     */
    private int queryTotalRows() {
        // The filters are built from the same map that would be returned, so the count matches the
        // conditions currently on the form.
        Map<String, Object> returnDataMap = getReturnData("syncdata");
        List<QFilter> qfilters = SyncPersonHelper.getReturnDataQFilters(returnDataMap);
        int totalRows = SyncPersonHelper.queryTotalRows(qfilters);
        // 未查询出数据提示
        if(totalRows == 0) {
            String msg = ResManager.loadKDString("未查询出数据，请重新确定需同步的人员数据范围。",
                    "DealPersonHrF7List_0",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        }
        return totalRows;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // 同步所有数据
        if (KEY_SYNC_ALLPERSON.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            returnDataToParent("syncdata");
        }
    }

    private void returnDataToParent(String type) {
        Map<String, Object> returnData = getReturnData(type);
        // The data is handed to the parent before the view closes.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     *  封装返回数据
     */
    private Map<String, Object> getReturnData(String type) {
        Map<String, Object> returnData = new HashMap<String, Object>(16);
        returnData.put("type", type);

        // The custom params supply "dataCount" and the two QFilter_ entries; getOrDefault gives 0
        // when no count was cached.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 封装数据量数
        returnData.put("dataCount", customParams.getOrDefault("dataCount", 0));

        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 封装企业
        MulBasedataDynamicObjectCollection enterprise = (MulBasedataDynamicObjectCollection)dataEntity.get(KEY_ENTERPRISE);
        // Each selected row holds the basedata id in "fbasedataid_id"; an empty selection gives an
        // empty list, and the key is then left out below.
        List<Long> enterpriseIds = enterprise.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
        // 封装用工关系类型
        MulBasedataDynamicObjectCollection laborreltype = (MulBasedataDynamicObjectCollection)dataEntity.get(KEY_LABORRELTYPE);
        List<Long> laborreltypeIds = laborreltype.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());

        // 封装开始日期和结束日期
        Date startdate = (Date)dataEntity.get("daterange_startdate");
        // Each end of the date range is read separately and added only when it is not null, so an
        // open-ended range is allowed.
        Date enddate = (Date)dataEntity.get("daterange_enddate");

        // 封装姓名或工号
        String empNumberOrName = dataEntity.getString("empnumberorname_tag");
        // Returns null for empty text; the list is put below only when the text is not empty.
        List<String> empNumberOrNameList = getEmpNumberOrNameList(empNumberOrName);

        if (SWCStringUtils.isNotEmpty(empNumberOrName)) {
            returnData.put("empNumberOrNameList", empNumberOrNameList);
        }

        if (CollectionUtils.isNotEmpty(enterpriseIds)) {
            returnData.put(KEY_ENTERPRISE, enterpriseIds);
        }
        // This entry is always put, even when its value from the custom params is null, unlike the
        // id lists.
        returnData.put(KEY_QFILTER + KEY_ENTERPRISE, customParams.get(KEY_QFILTER + KEY_ENTERPRISE));
        if (CollectionUtils.isNotEmpty(laborreltypeIds)) {
            returnData.put(KEY_LABORRELTYPE, laborreltypeIds);
        }
        returnData.put(KEY_QFILTER + KEY_LABORRELTYPE, customParams.get(KEY_QFILTER + KEY_LABORRELTYPE));

        if (startdate != null) {
            returnData.put("startdate", startdate);
        }
        if (enddate != null) {
            returnData.put("enddate", enddate);
        }
        return returnData;
    }

    /**
     *  获取工号或姓名的List
     * @param empNumberOrName
     *         Input, 输入的工号或姓名
     * @return List<String>
     *          Output, 整理后的输入的工号或姓名List
     */
    private List<String> getEmpNumberOrNameList(String empNumberOrName) {
        // Empty input gives null rather than an empty list.
        if (SWCStringUtils.isEmpty(empNumberOrName)) {
            return null;
        }
        List<String> nameList = new ArrayList<>(10);
        // Splits on spaces and then on any remaining newlines, and skips empty pieces: "A001
        // B002\nC003" yields "A001", "", "B002\nC003", the empty piece is skipped, and the last
        // piece splits into two, giving [A001, B002, C003]. Duplicates are kept.
        String[] numberArr = empNumberOrName.split(" ");
        for(String number : numberArr) {
            if (SWCStringUtils.isEmpty(number)) {
                continue;
            }
            String[] subNumbers = number.split("\n");
            for (String subNumber : subNumbers) {
                if (SWCStringUtils.isEmpty(subNumber)) {
                    continue;
                }
                nameList.add(subNumber);
            }
        }
        return nameList;
    }


}
