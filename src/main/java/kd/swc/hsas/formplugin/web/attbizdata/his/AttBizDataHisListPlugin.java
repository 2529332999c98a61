/*
 * Adjusts the archived-data list in two ways. It drops two fields from the common filter panel.
 * When the parent view has cached a serialized filter map under "allFilterList", it turns that map
 * into QFilters through AttBizDataListHelper and appends them to the list's own filters.
 */
package kd.swc.hsas.formplugin.web.attbizdata.his;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 实现“已归档”tab页的过滤字段进行特殊处理
 */
public class AttBizDataHisListPlugin extends SWCDataBaseList{
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //移除所属年月字段、审核状态字段
        args.getCommonFilterColumns().remove(args.getFilterColumn("monthandyearoption"));
        args.getCommonFilterColumns().remove(args.getFilterColumn("auditstatus"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The filter state is read from the parent view's cache, which
        // AttBizDataHisPlugin.buildFilterParam writes on search. With nothing cached, the list
        // keeps its default filters.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String allFilterListStr = pageCache.get("allFilterList");
        //父页面未缓存过滤条件时直接返回
        if(StringUtils.isBlank(allFilterListStr)){
            return;
        }

        AttBizDataListHelper helper = new AttBizDataListHelper();
        //1.获取移除“所属年月”、“审核状态”的过滤条件
        List<QFilter> filters = helper.getAttBizdataFilterList(allFilterListStr);
        List<QFilter> qFilters = e.getQFilters();
        //2.追加到已有过滤条件中
        qFilters.addAll(filters);
        e.setCustomQFilters(qFilters);
    }
}
