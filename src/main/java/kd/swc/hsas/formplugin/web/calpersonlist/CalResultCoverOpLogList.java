/*
 * Decides which columns and rows the cover operation log list shows. Before the columns are built,
 * it drops the start and end date columns when the custom parameter coverType is "2". When filters
 * are set, it limits rows to the passed taskId, to the coveroptab value in the page cache, and to
 * that task's calc persons that the user's data rule permits. Closing the list also closes a
 * parent view of entity hsas_retcoveroplog.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算结果覆盖记录列表插件
 */
public class CalResultCoverOpLogList extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(CalResultCoverOpLogList.class);


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String coverType = (String) listShowParameter.getCustomParam("coverType");
        List<IListColumn> columns = args.getListColumns();
        // 覆盖类型为2时，隐藏开始日期和结束日期列
        List<String> fieldList = Arrays.asList("startdate", "enddate");
        if (SWCStringUtils.equals("2", coverType)) {
            // Removal goes through the iterator so the column list can be changed in place while
            // it is walked; removing inside a for-each loop would throw
            // ConcurrentModificationException.
            Iterator<IListColumn> iterator = columns.iterator();
            while (iterator.hasNext()) {
                IListColumn col = iterator.next();
                String fieldKey = col.getListFieldKey();
                if (fieldList.contains(fieldKey)) {
                    iterator.remove();
                }
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // The conditions below are appended to the event's existing filter list rather than
        // replacing it.
        super.setFilter(event);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long taskId = (Long) formShowParameter.getCustomParam("taskId");
        String coveroptab = this.getPageCache().get("coveroptab");
        List<QFilter> qFilters = event.getQFilters();

        if (taskId != null) {
            QFilter filter = new QFilter("caltask.id", "=", taskId);
            qFilters.add(filter);
        }
        // coveroptab comes from the page cache, so it applies only after other code has stored it;
        // a missing or empty value leaves cover type unfiltered.
        if (SWCStringUtils.isNotEmpty(coveroptab)) {
            QFilter filter = new QFilter("covertype", "=", coveroptab);
            qFilters.add(filter);
        }

        // 通过数据权限规则查询人员
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> personFilter = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        // A null permission result falls back to a 1 != 1 condition, so the person query returns
        // no rows.
        if (authorizedDataRuleQFilter != null) {
            personFilter.addAll(authorizedDataRuleQFilter);
        } else {
            personFilter.add(new QFilter("1", "!=", 1));
        }
        personFilter.add(new QFilter("caltask.id", "=", taskId));
        log.info("calResultCoverOpLogList_filter:{}", personFilter.toString());
        DynamicObject[] personIdObjs = helper.query("id", personFilter.toArray(new QFilter[personFilter.size()]));

        // Example: persons 101 and 102 found gives calperson in [101, 102]; finding none adds 1 !=
        // 1 and the list shows nothing.
        if (personIdObjs != null && personIdObjs.length > 0) {
            List<Long> personIdList = Arrays.stream(personIdObjs).map(single ->
                    single.getLong("id")).collect(Collectors.toList());
            log.info("personIdList:{}", personIdList.toString());
            QFilter personIdFilter = new QFilter("calperson", "in", personIdList);
            qFilters.add(personIdFilter);
        } else {
            qFilters.add(new QFilter("1", "!=", 1));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent args) {
        super.beforeClosed(args);
        // 父页面为覆盖记录页面时，同时关闭父页面
        IFormView parentView = getView().getParentView();
        // invokeOperation queues the close on the parent, and sendFormAction pushes that action to
        // the client.
        if (parentView != null && SWCStringUtils.equals(parentView.getEntityId(), "hsas_retcoveroplog")) {
            parentView.invokeOperation("close");
            getView().sendFormAction(parentView);
        }
    }
}
