/*
 * Adds a time-consumed column to the summary log list. beforeCreateListColumns inserts the
 * "timeconsumedisplay" column just after the failquantity column, or at the end when there is
 * none. For each fetched page, the data provider loads timeconsume for the page's ids in one
 * query, adds the matching text property to the rows' type, and fills it with the seconds
 * formatted as hours, minutes and seconds.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.TextProp;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * Description 考勤传薪资汇总日志界面列表插件
 *
 */
public class AttIntegSummaryLogList extends SWCDataBaseList {
    private static Log log = LogFactory.getLog(AttIntegSummaryLogList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }

                // Ids of the rows on this page only; collecting into a set drops repeats.
                Set<Long> sumLogIds = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());

                SWCDataServiceHelper serviceHelper =
                    new SWCDataServiceHelper("hsas_attintegsumlog");
                QFilter filter = new QFilter("id", "in", sumLogIds);
                DynamicObjectCollection sumLogColl = serviceHelper.queryColl("id,timeconsume", filter.toArray(), null);

                // Indexes the queried summaries by id, so each row finds its own in one lookup.
                Map<Long, DynamicObject> sumLogMaps = sumLogColl.stream()
                    .collect(Collectors.toMap(col -> col.getLong("id"), Function.identity()));

                TextProp property = new TextProp();
                property.setName("timeconsumedisplay");
                property.setDisplayName(
                    new LocaleString(ResManager.loadKDString("耗时", "AttIntegSummaryLogList_0", "swc-hsas-formplugin")));
                // Without this property on the row type, the row.set call for "timeconsumedisplay"
                // below would have no field to write.
                rows.getDynamicObjectType().addProperty(property);

                for (DynamicObject row : rows) {
                    long sumLogId = row.getLong("id");
                    DynamicObject dynamicObject = sumLogMaps.get(sumLogId);
                    // A row with no matching summary shows "00:00:00".
                    long timeConsume = dynamicObject == null ? 0 : dynamicObject.getLong("timeconsume");
                    row.set("timeconsumedisplay", getConsumeTime(timeConsume));
                }
                return rows;
            }
        });
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The key equals the property name the data provider fills, so the column picks up those
        // values.
        ListColumn colText = createListColumn("timeconsumedisplay",
            ResManager.loadKDString("耗时", "AttIntegSummaryLogList_0", "swc-hsas-formplugin"));
        List<IListColumn> listColumns = args.getListColumns();
        // Used as the insert position when no failquantity column exists. It is the end of the list,
        // so the column is appended.
        int index = listColumns.size();
        for (int i = 0; i < listColumns.size(); i++) {
            IListColumn listColumn = listColumns.get(i);
            String fieldKey = listColumn.getListFieldKey();
            if ("failquantity".equals(fieldKey)) {
                // Inserts right after failquantity: if it sits at index 4, the new column goes to
                // index 5.
                index = i + 1;
                break;
            }
        }
        listColumns.add(index, colText);
    }

    private ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        return col;
    }

    // 秒数转化为 时:分:秒
    private String getConsumeTime(long timeConsume) {
        // For example, 3725 seconds gives 1 hour with 125 left over, then 2 minutes and 5 seconds,
        // so "01:02:05". Hours are not capped, so 360000 seconds gives "100:00:00".
        long hour = timeConsume / (60 * 60);
        timeConsume = timeConsume % (60 * 60);
        long minute = timeConsume / 60;
        timeConsume = timeConsume % 60;
        return String.format("%02d:%02d:%02d", hour, minute, timeConsume);
    }

}
