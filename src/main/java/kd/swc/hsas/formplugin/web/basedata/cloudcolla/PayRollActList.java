/*
 * Limits the app choices in the payroll collaboration activity list's "bizapp.name" filters to
 * apps whose bizcloud is among the ids from HSASCloudCollaHelper.getDefaultCloudIds; other fields
 * pass through unchanged. Both the column filter and the filter-container F7 apply the same
 * restriction.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cloudcolla.HSASCloudCollaHelper;

/**
 * 薪酬协作活动 页面
 */
public class PayRollActList extends AbstractListPlugin {

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // 所属应用只在默认云的应用之间选择
        switch (fieldName) {
            // 所属应用
            case "bizapp.name":
                // The filter is added to the event's own list, so it narrows the choices offered
                // by the column filter.
                List<QFilter> filters = args.getQFilters();
                List<String> cloudIdList = HSASCloudCollaHelper.getDefaultCloudIds();
                filters.add(new QFilter("bizcloud", "in", cloudIdList));
                break;
            default:
                break;
        }
    }

    /**
     * 过滤容器中基础资料F7选择前的事件.
     *
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // 所属应用只在默认云的应用之间选择
        switch(fieldName) {
            // 所属应用
            case "bizapp.name":
                List<String> cloudIdList = HSASCloudCollaHelper.getDefaultCloudIds();
                // The cloud ids and a fixed cloud id to focus are passed to the F7 as custom
                // parameters, and the bizcloud filter is also added to its query.
                args.getCustomParams().put("bizcloudids", cloudIdList);
                // 聚焦指定的云
                args.getCustomParams().put("focusCloudId", "/U+QDTL900//");
                filters.add(new QFilter("bizcloud", "in", cloudIdList));
                break;
            default:
                break;
        }
    }
}
