/*
 * Shows a read-only list of formulas whose rows are limited and reordered by the caller. The
 * plugin replaces the list's data provider with TempFieldDataProvider, which reads rows from index
 * 0 to 1000 and returns them in the order of the "formulaBaseIdList" id list from the show
 * parameter. Before binding, the tab title becomes the localized prefix plus the passed rule name.
 * Any formula form opened from the list is set to view mode and carries the comefromcalruleorgroup
 * flag.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 查看所有的公式列表
 */
public class ViewAllFormulaList extends AbstractListPlugin{

    /**
     * Static so the inner provider class can log row counts and the requested id list through it.
     */
    private static Log logger = LogFactory.getLog(ViewAllFormulaList.class);
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every data fetch of this list goes through the reordering provider below instead of the
        // default one.
        args.setListDataProvider(new TempFieldDataProvider());
    }
    
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        
        String prefix = ResManager.loadKDString("公式列表", "ViewAllFormulaList_0",
                "swc-hsas-formplugin", new Object[0]);
        
        String calRuleName = (String)this.getView().getFormShowParameter().getCustomParam("calRuleName");
        // The tab is renamed only when the caller passed a non-empty rule name; for example "X"
        // gives the localized prefix followed by " - X", otherwise the default title stays.
        if(SWCStringUtils.isNotEmpty(calRuleName)) {
            String tabName = prefix + " - " + calRuleName;
            UpdateTabNameHelper.updateTabNameByWholeValue(this.getView(), tabName);
        }
        
    }
    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Both the form status and the bill status are set to view, so the opened formula cannot
        // be edited from here.
        e.getParameter().setStatus(OperationStatus.VIEW);
        e.getParameter().setBillStatus(BillOperationStatus.VIEW);
        e.getParameter().setCustomParam("comefromcalruleorgroup", Boolean.TRUE);
    }
    
    /**
     * 继承list的数据源，实现功能：限制最多只查1000条数据，并按传入的公式ID顺序排序
     */
    class TempFieldDataProvider extends ListDataProvider{
        @Override
        public DynamicObjectCollection getData(int startIndex, int endIndex) {
            // The requested startIndex and endIndex are not used; each call reads from index 0 to
            // 1000.
            DynamicObjectCollection rows = super.getData(0, 1000); //查询前1000条
            if(rows.size() == 0) {
                return rows;
            }
            logger.info("data size = " + rows.size());
            
            ListShowParameter showParameter = (ListShowParameter) ViewAllFormulaList.this.getView().getFormShowParameter(); 
            
            List<Long> formulaBaseIdList = (List<Long>)showParameter.getCustomParam("formulaBaseIdList");
            // Without an id list the rows are returned in the order the base provider gave them.
            if(formulaBaseIdList == null || formulaBaseIdList.size() == 0) {
                return rows;
            }
            
            logger.info("formulaBaseIdList =" + formulaBaseIdList);
            
            // Rows are keyed by their "id"; if two rows share an id, the later one wins.
            Map<Long, DynamicObject> map = new HashMap<Long, DynamicObject>(rows.size());
            for (DynamicObject temp : rows) {
                map.put(temp.getLong("id"), temp);
            }
            
            DynamicObjectCollection  result = new DynamicObjectCollection ();
            DynamicObject formula = null;
            // Output order follows the id list, and rows whose id is not in the list are dropped;
            // for example ids [3, 1, 7] over fetched ids {1, 2, 3} give rows 3 then 1, and a
            // repeated id adds the same row twice.
            for(Long pkId : formulaBaseIdList) {    
                formula = map.get(pkId);
                if(formula != null) {
                    result.add(formula);
                }
            }
            return result;
        }
    }
}
