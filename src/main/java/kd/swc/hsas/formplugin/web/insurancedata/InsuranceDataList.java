/*
 * Extends the hsas_insurancedata list with one dynamic column per insurance item that has status C
 * and is enabled. getInsuranceItems queries these items once and caches them in a field that
 * column building, entity-type extension and the data provider all share. getEntityType adds a
 * property per item to a cloned entity type, beforeCreateListColumns adds visible decimal columns
 * for amount and number items, and InsuranceLoadDataImpl fills those values page by page from the
 * record's entry rows. Two toolbar operations are also handled: opening the push-log list and
 * opening the withhold-date dialog, whose close callback invokes the change operation with the
 * returned values.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.dynamiclist.SWCDynamicListPlugin;

public class InsuranceDataList extends SWCDynamicListPlugin {

    /**
     * Written to only when cloning the entity type fails in getEntityType.
     */
    private final Log log = LogFactory.getLog(InsuranceDataList.class);
    public static final String DONOTHING_VIEWPUSHLOG = "donothing_viewpushlog";//查看推送明细
    /**
     * Intercepted in beforeDoOperation to open the dialog after checking the selected rows' use
     * status.
     */
    public static final String DONOTHING_CHANGGEWITHHOLDDATE = "changgewithholddate";//变更代扣年月
    /**
     * Invoked from closedCallBack with withholddate and withholdtype set as option variables.
     */
    public static final String DONOTHING_CHANGGEWITHHOLDDATEOP = "changgewithholddateop";//变更代扣年月操作
    /**
     * Filled lazily by getInsuranceItems and never cleared in this class, so every later caller
     * reuses the first query's result.
     */
    private DynamicObjectCollection insuranceItems;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();
        IListView listView = (IListView) this.getView();
        // Any other key reaches default and the operation continues untouched.
        switch (operateKey) {
            case DONOTHING_VIEWPUSHLOG:
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setBillFormId("hcsi_insurpushlog");
                listShowParameter.setFormId("bos_list");
                // The push-log list is opened as a bos_list over hcsi_insurpushlog in a new main
                // tab.
                listShowParameter.setHasRight(true);
                //自定义标识，HSAS
                listShowParameter.setCustomParam("isHsas",true);
                listView.showForm(listShowParameter);
                break;
            case DONOTHING_CHANGGEWITHHOLDDATE:
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
                // Counts selected rows whose usestatus is "0"; the dialog is blocked only when
                // none qualify, e.g. 3 selected rows with 1 unused give count 1 and the dialog
                // opens.
                QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
                filter.and("usestatus", QCP.equals,"0");
                int count = helper.count(filter.toArray());
                if (count==0){
                    this.getView().showErrorNotification(ResManager.loadKDString("仅支持对使用状态为“未使用”的社保数据调整代扣年月。","InsuranceDataList_0", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hsas_changewithholddate");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                //设置返回到本页面
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_changewithholddate"));
                listView.showForm(formShowParameter);
                break;
            default:break;
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest withhold month first, then newest period, then employee number ascending as the
        // tie-breaker.
        e.setOrderBy("withholddate desc,perioddate desc,employee.empnumber asc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        // 查询所有社保项目
        DynamicObjectCollection insuranceItems = getInsuranceItems();

        for (DynamicObject insuranceItem : insuranceItems) {
            String dataType = insuranceItem.getString("datatype.storagetype");
            // Only amount and number items get visible columns here; text and date items receive
            // entity properties in addItemProp but no list column.
            if (SWCStringUtils.equals(dataType, SWCShowType.AMOUNT.getCode()) || SWCStringUtils.equals(dataType,SWCShowType.NUM.getCode())) {
                // 金额 数量
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setCaption(new LocaleString(insuranceItem.getString("name")));
                // The key is the item id as a string, the same name addItemProp gives the property
                // and the data provider uses in data.set.
                decimalCol.setKey(insuranceItem.getString("id"));
                decimalCol.setListFieldKey(insuranceItem.getString("id"));
                decimalCol.setZeroShow(true);
                listColumns.add(decimalCol);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case  "hsas_changewithholddate" :
                Map returnData = (Map)closedCallBackEvent.getReturnData();
                // Null when the dialog closed without returning data, in which case no operation
                // runs and the list is not refreshed.
                if (returnData!=null){
                    String withholddate = (String) returnData.get("withholddate");
                    String withholdtype = (String) returnData.get("withholdtype");
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("withholddate", withholddate);
                    option.setVariableValue("withholdtype", withholdtype);
                    // The month arrives as a yyyy-MM string from the dialog; the refresh
                    // afterwards reloads the list.
                    this.getView().invokeOperation(DONOTHING_CHANGGEWITHHOLDDATEOP,option);
                    ((IListView) getView()).refresh();
                }
                break;
            default:break;
                    }
                }


    @Override
    public MainEntityType getEntityType() {
        // 克隆当前单据的参数
        MainEntityType mainType = super.getEntityType();
        MainEntityType mainEntityType = null;
        try {
            // Properties are added to a clone rather than to the type returned by super.
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
        }
        // If cloning failed, the original type is returned without any item properties.
        if (mainEntityType == null) {
            return mainType;
        }
        // 添加属性
        addItemProp(mainEntityType);
        return mainEntityType;
    }

    private DynamicObjectCollection getInsuranceItems(){
        if (insuranceItems == null) {
            // Only items with status C and enable 1 are loaded; sorting by group number then item
            // number fixes the order of the added columns.
            QFilter filter = new QFilter("status", QCP.equals, "C");
            filter.and("enable", QCP.equals, "1");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("sitbs_insuranceitem");
            // 缓存社保项目信息
            insuranceItems= helper.queryOriginalCollection(
                    "id,group.number,number,name,datatype.storagetype,dataprecision.scale",
                    filter.toArray(), "group.number asc,number asc");
        }
        return insuranceItems;
    }
    /**
     * 添加属性
     * 
     * @param mainEntityType
     */
    private void addItemProp(DynamicObjectType mainEntityType) {
        //主表动态属性
        DynamicObjectCollection insuranceItems = getInsuranceItems();
        // 处理每个项目
        for (DynamicObject item : insuranceItems) {
            // 字段名称
            int dataLength = 200;
            long insuredItemId = item.getLong("id");
            String insuredItemName = item.getString("name");
            // 字段类型
            String dataType = item.getString("datatype.storagetype");
            // The item id string becomes the property name, linking the property to its list
            // column and to the value written by the data provider.
            String columnKey = String.valueOf(insuredItemId);

            // Text gets a 200-length text property, number a decimal of scale 4, amount a decimal
            // of scale 2, and date a date property; any other storage type adds nothing.
            if (SWCStringUtils.equals(dataType, SWCShowType.TEXT.getCode())) {
                // 文本
                TextProp property = new TextProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                property.setMaxLenth(dataLength);
                mainEntityType.addProperty(property);

            } else if (SWCStringUtils.equals(dataType, SWCShowType.NUM.getCode())) {
                // 数量
                DecimalProp property = new DecimalProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                // Precision 23 with scale 4 leaves 19 digits before the decimal point.
                property.setPrecision(23);
                property.setScale(4);
                property.setZeroShow(true);
                property.setEnableNull(true);
                mainEntityType.addProperty(property);

            } else if (SWCStringUtils.equals(dataType, SWCShowType.AMOUNT.getCode())) {
                // 金额
                DecimalProp property = new DecimalProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                property.setPrecision(23);
                // Amounts keep 2 decimals within the same precision of 23.
                property.setScale(2);
                property.setZeroShow(true);
                property.setEnableNull(true);
                mainEntityType.addProperty(property);

            } else if (SWCStringUtils.equals(dataType, SWCShowType.DATE.getCode())) {
                // 日期
                DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                mainEntityType.addProperty(property);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replacing the provider is what fills the dynamic item columns for each page.
        args.setListDataProvider(new InsuranceLoadDataImpl());
    }

    /**
     * An inner, non-static class so it can call the outer addItemProp and read the cached item
     * list.
     */
    public class InsuranceLoadDataImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            DynamicObjectCollection detailDataCol = super.getData(start, limit);
            // In select-all mode rows are returned as fetched, without item properties or values.
            if (this.getQueryBuilder().isSelectedAllRows()) {
                return detailDataCol;
            }
            // The page's row type needs the item properties before data.set can write item keys;
            // this call also loads insuranceItems through getInsuranceItems, which the next line
            // reads directly.
            InsuranceDataList.this.addItemProp(detailDataCol.getDynamicObjectType());
            List<Long> itemIds = InsuranceDataList.this.insuranceItems.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            List<Long> ids = detailDataCol.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", QCP.in, ids);
            // A second query fetches entry rows for just this page's records, limited to the
            // cached items.
            qFilter.and("entryentity.insuranceitem", QCP.in, itemIds);

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
            DynamicObjectCollection itemDatas = helper.queryOriginalCollection(
                    "id,entryentity.numvalue,entryentity.amountvalue,entryentity.insuranceitem,entryentity.storagetype"
                    , qFilter.toArray());

            // Groups entry rows by record id, then by item id, so each record maps to its items'
            // rows.
            Map<Long, Map<Long, List<DynamicObject>>> dataItemValueMap = itemDatas.stream().collect(Collectors.groupingBy(
                    o -> o.getLong("id"),
                    Collectors.groupingBy(o -> o.getLong("entryentity.insuranceitem"))
            ));

            for (DynamicObject data : detailDataCol) {
                long id = data.getLong("id");
                // Records with no matching entries keep their item values unset.
                Map<Long, List<DynamicObject>> itemValueMap = dataItemValueMap.get(id);
                if (itemValueMap != null) {
                    for (Map.Entry<Long, List<DynamicObject>> entry : itemValueMap.entrySet()) {
                        Long itemId = entry.getKey();
                        List<DynamicObject> details = entry.getValue();
                        if (!SWCListUtils.isEmpty(details)) {
                            // Only the first entry row per item is used; further rows for the same
                            // item are ignored.
                            DynamicObject detail = details.get(0);
                            String storagetype = detail.getString("entryentity.storagetype");
                            BigDecimal numvalue;
                            // Storage type "number" reads numvalue; every other type reads
                            // amountvalue.
                            if (SWCStringUtils.equals("number", storagetype)) {
                                numvalue = detail.getBigDecimal("entryentity.numvalue");
                            } else {
                                numvalue = detail.getBigDecimal("entryentity.amountvalue");
                            }
                            data.set(String.valueOf(itemId), numvalue);
                        }
                    }
                }
            }
            return detailDataCol;
        }
    }
}
