/*
 * Shows a list of employee self-service bank card change bills. It pins the bill number, person
 * name and person number columns. It also adds each bill's current workflow handler and lets users
 * open the workflow flowchart from that column. The data provider's getData runs for each page
 * before packageData formats that page's rows. getData fills auditorsMap with handlers keyed by
 * primary key, and packageData reads that map to fill the currenthandler column. Clicking the
 * handler column opens the flowchart after a permission check. Closing the list also closes its
 * parent view.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.personalbankcardeditbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsas.business.workflow.WorkflowHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * Description: 银行卡变更单-员工自助-列表插件
 *
 */
public class PersonalBankCardEditBillList extends AbstractListPlugin {

    /**
     * 单据主键 -> 当前处理人
     */
    private Map<String, String> auditorsMap;
    /**
     * 查看流程图功能点权限ID
     */
    private static final String VIEW_FLOWCAHRT_PERMID = "0K6+MBJ9Z+KL";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Only columns whose list field key is in this list are pinned; all other columns keep
        // their default setting.
        List<String> fixedFieldKeyList = getFixFieldList();
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn iListColumn : columns) {
            String listFieldKey = iListColumn.getListFieldKey();
            if (fixedFieldKeyList.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The anonymous provider keeps the standard query through super.getData and adds a handler
        // lookup for the rows it returns.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int size) {
                DynamicObjectCollection collection = super.getData(start, size);
                // Keys are strings because packageData looks them up with getPkValue().toString().
                // On an empty page the map is not refreshed, so it keeps the previous page's
                // handlers.
                List<String> pkIds = new ArrayList<>(10);
                collection.forEach(obj -> pkIds.add(String.valueOf(obj.getPkValue())));
                if (!pkIds.isEmpty()) {
                    auditorsMap = WorkflowHelper.getNextAuditors(pkIds);
                }
                return collection;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            String key = columnDesc.getKey();
            // A row whose key is absent from a non-empty map gets a null format value. When the
            // map is empty, the column keeps its unformatted value.
            if ("currenthandler".equals(key) && MapUtils.isNotEmpty(auditorsMap)) {
                String auditor = auditorsMap.get(e.getRowData().getPkValue().toString());
                e.setFormatValue(auditor);
            }
        }
        getPageCache().put("isVisibleCollapse", null);
        getPageCache().put("isneedcollapse", "true");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent linkClick = args.getHyperLinkClickEvent();
        BillList billList = (BillList) linkClick.getSource();
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // The default hyperlink action is cancelled only for clicks on the currenthandler column
        // with a selected row. Other columns keep their normal link behaviour.
        if(selectedRow != null && "currenthandler".equals(linkClick.getFieldName())) {
            args.setCancel(true);
            long userId = RequestContext.get().getCurrUserId();
            // The check runs against the hsas_perbceditbill entity for the flowchart permission
            // item. Without the permission, the user sees an error and no flowchart opens.
            boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_perbceditbill",
                VIEW_FLOWCAHRT_PERMID);
            if(!permFlag) {
                String msg = ResManager.loadKDString("无“银行卡变更单-员工自助变更”的“查看流程图”权限，请联系管理员。", "PersonalBankCardEditBillList_0", "swc-hsas-formplugin",
                    new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            // The flowchart is opened against this list's page id, for the clicked row's primary
            // key.
            ListShowParameter listShow = (ListShowParameter) this.getView().getFormShowParameter();
            String pageId = listShow.getPageId();
            WorkflowServiceHelper.viewFlowchart(pageId, selectedRow.getPrimaryKeyValue());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When the list is hosted inside another view, closing it runs the parent's close
        // operation. sendFormAction then pushes that action to the parent.
        IFormView parentView = this.getView().getParentView();
        if(parentView != null) {
            parentView.invokeOperation("close");
            getView().sendFormAction(parentView);
        }
    }

    /**
     * Being protected, this can be overridden by a subclass to change which columns are pinned.
     * Each call builds a new list.
     */
    protected  List<String> getFixFieldList(){
        List<String> fieldList=new ArrayList<>(4);
        fieldList.add("billno");  //单据编号
        fieldList.add("person.name");  //姓名
        fieldList.add("person.number");  //工号
        return fieldList;
    }
}
