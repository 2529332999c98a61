/*
 * During filter setup, presets the datastatus common filter to a single default value taken from
 * EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

public class PersonSubViewHisNonLinePlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        FilterColumn dataStatusCol = null;
        // The first column named datastatus is used, and any later match is ignored.
        for (FilterColumn filterColumn : filterColumns) {
            if ("datastatus".equals(filterColumn.getFieldName())) {
                dataStatusCol = filterColumn;
                break;
            }
        }

        // A list without a datastatus common filter keeps its filters unchanged.
        if (null == dataStatusCol) {
            return;
        }

        List<Object> defaultValues = Lists.newArrayListWithCapacity(16);
        defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue());
        // The column's default values are set to this one-element list.
        dataStatusCol.setDefaultValues(defaultValues);
    }
}
