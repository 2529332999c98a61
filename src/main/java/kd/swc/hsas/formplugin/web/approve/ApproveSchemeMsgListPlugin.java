/*
 * Customizes the list of approval-scheme change messages. A wrapping data provider adds two
 * display-only columns, a scheme name and a referenced report name, to each loaded page. It fills
 * them by querying the page's messages again together with their approval bill template's scheme
 * entries. The "viewdetail" operation opens, in view mode and in a new tab, the record pointed to
 * by the referenced display scheme's sourceid. packageData hides the "viewdetail" operation-column
 * items on rows whose modifytype is "2".
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.util.MultiLangHelper;

public class ApproveSchemeMsgListPlugin extends AbstractListPlugin {

    /**
     * Path of the message's referenced display-scheme id, read in the viewdetail handler.
     */
    private static final String REPORTSCHEMEID = "reportscheme.id";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the list's data provider so that every page fetch, not just the first, gets the
        // extra columns.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int rowCount) {
                DynamicObjectCollection collection = super.getData(startRow, rowCount);
                DynamicObjectType type = collection.getDynamicObjectType();
                // 新增属性“引用报表名称、方案名称”
                type.addProperty(new DynamicSimpleProperty("reportname", String.class, ""));
                type.addProperty(new DynamicSimpleProperty("schemename", String.class, ""));
                // 按主键索引当前页的消息数据
                Map<Long, DynamicObject> approveSchemeObjMap = new HashMap<>(16);
                collection.forEach((val) -> {
                    approveSchemeObjMap.put((Long)val.getPkValue(), val);
                });
                // An empty page skips the second query altogether.
                if (!approveSchemeObjMap.isEmpty()) {
                    // 根据审批单模板的方案分录设置方案名称
                    SWCDataServiceHelper helper =
                        new SWCDataServiceHelper("hsas_approveschememsg");
                    List<QFilter> qFilters = getQFilters();
                    // The second query is limited to the ids on the current page, combined with
                    // the filters from getQFilters.
                    QFilter filter = new QFilter("id", "in", approveSchemeObjMap.keySet());
                    qFilters.add(filter);
                    DynamicObject[] msgArr = helper.query(
                        "id,reportscheme.id,reportscheme.name,approvebilltpl,approvebilltpl.schemeentryentity",
                        qFilters.toArray(new QFilter[0]));
                    // Delimiter used to join several scheme names into one cell.
                    String split = MultiLangHelper.getMultiLangCommaDelimiter();
                    for (DynamicObject msgDy : msgArr) {
                        Long id = msgDy.getLong("id");
                        DynamicObject dynamicObject = approveSchemeObjMap.get(id);
                        if (dynamicObject != null) {
                            DynamicObject approveBillTplDy = msgDy.getDynamicObject("approvebilltpl");
                            if (approveBillTplDy != null) {
                                // 获取消息中的引用方案
                                Long reportSchemeId = msgDy.getLong("reportscheme.id");
                                // 获取审批单模板-方案分录
                                DynamicObjectCollection schemeEntry =
                                    approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
                                // Only a match overwrites the report name, so a message with no
                                // matching entry keeps the empty default.
                                String referReportName = "";
                                for (DynamicObject schemeDy : schemeEntry) {
                                    Long schemeId = schemeDy.getLong("reportscheme.id");
                                    // Example: a message referencing scheme 100, with template
                                    // entries A(100), B(200) and C(100), gets schemename "A" +
                                    // delimiter + "C" and the referreport of C.
                                    if (reportSchemeId.equals(schemeId)) {
                                        String schemeName = dynamicObject.getString("schemename");
                                        if (StringUtils.isEmpty(schemeName)) {
                                            dynamicObject.set("schemename", schemeDy.getString("schemename"));
                                        } else {
                                            dynamicObject.set("schemename",
                                                schemeName + split + schemeDy.getString("schemename"));
                                        }

                                        // 同一个消息匹配多个方案时，取最后一个匹配方案的引用报表
                                        referReportName = schemeDy.getString("referreport");
                                        dynamicObject.set("reportname", referReportName);
                                    }
                                }
                            }
                        }

                    }
                }
                return collection;
            }
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "viewdetail":
                IListView listView = (IListView)this.getView();
                // A null or zero focus id means no row is focused, and nothing is opened.
                Long focusRowPkId = (Long)listView.getFocusRowPkId();
                if (null == focusRowPkId || 0 == focusRowPkId) {
                    return;
                }
                SWCDataServiceHelper approveSchemeMsgHelper =
                    new SWCDataServiceHelper("hsas_approveschememsg");
                QFilter filter = new QFilter("id", "=", focusRowPkId);
                DynamicObject approveSchemeMsgDy =
                    approveSchemeMsgHelper.queryOne("id,reportscheme.id", new QFilter[] {filter});
                // Assumes queryOne finds the message; the display-scheme id then selects the
                // hsas_salaryrptdisplayschm record.
                Long reportSchemeId = approveSchemeMsgDy.getLong(REPORTSCHEMEID);
                SWCDataServiceHelper schemeHelper =
                    new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
                QFilter schemeFilter = new QFilter("id", "=", reportSchemeId);
                DynamicObject schemeDy = schemeHelper.queryOne("id,sourceid", new QFilter[] {schemeFilter});
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId("hsas_salaryrptdisplayschm");
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.VIEW);
                // The form opens the record whose id is the scheme's sourceid, not the queried
                // scheme row itself.
                baseShowParameter.setPkId(schemeDy.getLong("sourceid"));
                this.getView().showForm(baseShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        DynamicObject rowData = event.getRowData();
        if (null == rowData) {
            return;
        }
        // Only column cell formatting is handled; other sources pass through unchanged.
        if (event.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc)event.getSource();
            String fieldKey = columnDesc.getFieldKey();
            if ("viewdetail".equals(fieldKey)) {
                String modifyType = rowData.getString("modifytype");
                // For rows with modifytype "2", every item in the viewdetail operation column is
                // hidden, so details cannot be opened from those rows.
                if ("2".equals(modifyType)) {
                    List<OperationColItem> list = (ArrayList<OperationColItem>)event.getFormatValue();
                    for (OperationColItem item : list) {
                        item.setVisible(false);
                    }
                    event.setFormatValue(list);
                }
            }
        }
    }

}
