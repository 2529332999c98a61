/*
 * Narrows and reorders the columns of a pay detail list to the field keys passed in the
 * "approvepaydetail" custom parameter, and keeps the platform's default columns when that
 * parameter is absent. Clicking the calculation task number on a row looks up that pay detail's
 * calculation task and opens its person list instead of the default link action.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.approve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

public class ApprovePayDetailList extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // A null result means the page passed no field keys, so the column set is left exactly as
        // the platform built it.
        List<String> approvePayDetailList = getApproveTplSetViewInfo();
        if(approvePayDetailList == null){
            return;
        }
        List<IListColumn> columns = args.getListColumns();
        // 过滤不需要显示的列
        columns.removeIf(iListColumn -> !approvePayDetailList.contains(iListColumn.getListFieldKey()));
        // 排序
        List<IListColumn> newColumns = new ArrayList<>(10);
        // Sequence follows parameter order, not the original column order: "b,a" gives column b
        // seq 0 and column a seq 1, and listed keys with no matching column are skipped without
        // using a number.
        int seq = 0;
        for (String approvePayDetailSet : approvePayDetailList) {
            for (IListColumn listColumn : columns) {
                if (approvePayDetailSet.equals(listColumn.getListFieldKey())) {
                    listColumn.setSeq(seq++);
                    newColumns.add(listColumn);
                }
            }
        }
        args.setListColumns(newColumns);
    }

    /**
     * custom param key: approvepaydetail
     */
    private List<String> getApproveTplSetViewInfo() {
        String approvePayDetail = (String) getView().getFormShowParameter().getCustomParam("approvepaydetail");
        if (StringUtils.isEmpty(approvePayDetail)) {
            // 页面未传入字段时,不处理
            return null;
        }
        // Pieces are lowercased but not trimmed, so in "a, b" the second key is " b" with its
        // leading space.
        String[] approvePayDetailArr = approvePayDetail.split(",");
        List<String> approvePayDetailList = new ArrayList<>(10);
        for (String approvePayDetailStr : approvePayDetailArr) {
            approvePayDetailList.add(approvePayDetailStr.toLowerCase());
        }
        return approvePayDetailList;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only this field is intercepted; clicks on any other hyperlink keep the platform's
        // default handling.
        if (SWCStringUtils
            .equals("caltask_number", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listview = (IListView) getView();
            // The focused row's primary key is the pay detail id and is used as the key for the
            // hsas_paydetail query.
            Long enrollId = (Long) listview.getFocusRowPkId();
            SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
            String selectProperties = "caltask.id";
            DynamicObject payDetail = payDetailHelper.queryOne(selectProperties, enrollId);
            // With no matching pay detail the click is already cancelled, so nothing opens at all.
            if (payDetail == null) {
                return;
            }
            Long taskId = payDetail.getLong(selectProperties);
            CalPayrollTaskHelper.openCalPersonListView(this, taskId);
        }
    }
}
