/*
 * List plugin for formula definitions that adjusts the operation column, handles two operations
 * and limits salary item filters by organization. Before the columns are built, the confirmchange
 * button is hidden; outside the current-version list, its entry is also removed from the operation
 * column. Submit receives a fresh formula_submit_ cache key in its option variables, and after
 * submit the entries named in subKeySet are removed from the app cache under that key. Both filter
 * handlers add the same salary item base-data filter, built from createOrg in the page cache.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/***
 * 公式定义列表插件
 */
public class FormulaList extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        this.getView().setVisible(false, "confirmchange");
        hideCol(args);
    }

    /*
     * 非当前版本列表时，从操作列中移除确认变更操作
     */
    private void hideCol(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columnList = args.getListColumns();
        Iterator<IListColumn> it = columnList.iterator();
        // isCurrList is read once before the loop; only operation columns on a non-current-version
        // list are changed.
        boolean isCurrList = BaseDataHisHelper.isCurrList(this.getView());
        while (it.hasNext()) {
            IListColumn col = it.next();
            String fieldKey = col.getListFieldKey();
            if (!isCurrList && "listoperatecol".equals(fieldKey)) {
                ListOperationColumn opCol = (ListOperationColumn)col;
                // Items are removed through the iterator, so the column's item list can be changed
                // while it is being walked.
                Iterator<OperationColItem> it2 = opCol.getOperationColItems().iterator();
                while (it2.hasNext()) {
                    OperationColItem col2 = it2.next();
                    String opKey = col2.getOperationKey();
                    if ("confirmchange".equals(opKey)) {
                        it2.remove();
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        switch (operate.getOperateKey()) {
            case "showformula":
                // showformula opens the formula example page in a new main tab, filled with the
                // helper's example data.
                FormulaItemOrFuncTreeHelper.openFormulaExamplePage(this.getView(), "hsas_formulaexamplepage", ShowType.MainNewTabPage, FormulaItemOrFuncTreeHelper.getFormulaExample());
                break;
            case "submit":
                operate.getOption().setVariableValue("submit", Boolean.TRUE.toString());
                // 生成此次缓存key
                String appCacheKey = "formula_submit_" + UUID.randomUUID().toString();
                operate.getOption().setVariableValue("formulaOpVar", appCacheKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey)) {
            Submit submit = (Submit)args.getSource();
            // formulaOpVar and subKeySet come back through the option variables; subKeySet is a
            // JSON-serialized set of keys, and when it is absent nothing is removed.
            Map<String, String> variables = submit.getOption().getVariables();
            // 获取此次缓存key
            String appCacheKey = variables.get("formulaOpVar");
            // 清本次缓存中使用过的对象
            String subKeyStr = variables.get("subKeySet");
            if (SWCStringUtils.isNotEmpty(subKeyStr)) {
                Set<String> subKeySet = (Set<String>)SerializationUtils.fromJsonString(subKeyStr, Set.class);
                ISWCAppCache appCache = SWCAppCache.get(appCacheKey);
                subKeySet.forEach(key -> appCache.remove(key));
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        switch (args.getFieldName()) {
            case "salaryitem.id":
            case "salaryitem.name": {
                // createOrg must be a numeric string when it is not blank, because Long.valueOf is
                // applied to it; when it is blank, no filter is added.
                String createOrg = this.getPageCache().get("createOrg");
                QFilter orgFilter = null;
                if (StringUtils.isNotBlank(createOrg)) {
                    orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", Long.valueOf(createOrg));
                }
                if (orgFilter != null) {
                    args.addCustomQFilter(orgFilter);
                }
                break;
            }
            default:
                break;
        }
    }
    /**
     * 查询面板中的薪酬项目进行界面拦截
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        switch (args.getFieldName()) {
            case "salaryitem.id":
            case "salaryitem.name": {
                // Same organization-based base-data filter as for F7 selection, applied here to
                // the query panel's salary item columns.
                String createOrg = this.getPageCache().get("createOrg");
                QFilter orgFilter = null;
                if (StringUtils.isNotBlank(createOrg)) {
                    orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem",
                        Long.valueOf(createOrg));
                }
                if (orgFilter != null) {
                    args.addCustomQFilter(orgFilter);
                }
                break;
            }
            default:
                break;
        }
    }
}
