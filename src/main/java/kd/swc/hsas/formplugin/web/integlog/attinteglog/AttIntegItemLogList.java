/*
 * Hides list columns and rewrites the failure reason for the list of item-level attendance
 * integration logs. Before the columns are built, the hidden set depends on the "operationType"
 * and "storePage" custom parameters that AttIntegSummaryLogEdit.showItemLogF7 passes in. The PUSH
 * code hides the bizitem and attbizitem columns and bsed. The WITHDRAW code hides the attitem
 * columns, plus either the bizitem columns and bsed or the attbizitem columns and attendance
 * dates, depending on storePage. For each fetched page, the data provider replaces the stored
 * reason code with its description.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsas.business.attintegrate.enums.OperationType;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * Description 考勤传薪资项目日志界面列表插件
 */
public class AttIntegItemLogList extends SWCDataBaseList {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 根据操作类型和存储界面，隐藏对应的列
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // When this is null or matches neither the PUSH nor the WITHDRAW code, the hidden set
        // stays empty and every column is kept.
        String operationType = (String)params.get("operationType");

        List<IListColumn> columnList = args.getListColumns();
        Iterator<IListColumn> it = columnList.iterator();
        // Only the literal "1" takes the first WITHDRAW branch; any other value, including null,
        // takes the else branch.
        String storePage = (String)formShowParameter.getCustomParam("storePage");
        // Holds list field keys, matched exactly against each column's getListFieldKey.
        Set<String> hiddenFieldKeySet = new HashSet<>(5);
        if(OperationType.PUSH.getCode().equals(operationType)){
            hiddenFieldKeySet.add("bizitem.number");
            hiddenFieldKeySet.add("bizitem.name");
            hiddenFieldKeySet.add("attbizitem.number");
            hiddenFieldKeySet.add("attbizitem.name");
            hiddenFieldKeySet.add("bsed");
        }else if(OperationType.WITHDRAW.getCode().equals(operationType)){
            hiddenFieldKeySet.add("attitem.number");
            hiddenFieldKeySet.add("attitem.name");
            if("1".equals(storePage)){
                hiddenFieldKeySet.add("bizitem.number");
                hiddenFieldKeySet.add("bizitem.name");
                hiddenFieldKeySet.add("bsed");
            }else{
                hiddenFieldKeySet.add("attbizitem.number");
                hiddenFieldKeySet.add("attbizitem.name");
                hiddenFieldKeySet.add("attstartdate");
                hiddenFieldKeySet.add("attenddate");
            }
        }

        // Columns are dropped through the iterator, so the list can shrink while it is being
        // walked.
        while (it.hasNext()) {
            IListColumn col = it.next();
            String fieldKey = col.getListFieldKey();
            if(hiddenFieldKeySet.contains(fieldKey)){
                it.remove();
            }
        }


    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider, so paging and filtering stay the platform's and only the
        // returned rows are post-processed.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);

                if (rows.isEmpty()) {
                    return rows;
                }

                for (DynamicObject row : rows) {
                    String statusCode = row.getString("reason");
                    // Blank reasons are left untouched; any other value is overwritten in place
                    // with the description BizDataFailStatusEnum gives for that code.
                    if (StringUtils.isNotBlank(statusCode)) {
                        row.set("reason", BizDataFailStatusEnum.getDesc(statusCode));
                    }
                }
                return rows;
            }
        });
    }
}
