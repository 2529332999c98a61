/*
 * Lists the records whose addition to a calculation task failed and shows each failure reason in
 * its row. The task id comes from the taskId custom parameter. setFilter and getailMap both read a
 * CalPersonAddProgressInfo from the hsas app cache under cache_addperson_key_ plus that id and
 * take its fail map of id to message. setFilter limits the list to that map's ids,
 * beforePackageData writes each message into the description column, and beforeExportFile picks
 * the export name from the isExc flag.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description: 核算工具-添加人员失败列表页面
 */
public class CalPersonAddFailList extends SWCDataBaseList implements SetFilterListener {
    
    /***失败信息缓存***/
    private Map<Long, String> failMap;

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // A row whose id has no entry in the map gets a null description.
        Map<Long, String> failMap = getailMap();
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject row : pageData) {
            long id = row.getLong("id");
            row.set("description", failMap.get(id));
        }
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        CalPersonAddProgressInfo progress =
            SWCAppCache.get("hsas")
                    .get(String.format(Locale.ROOT, "cache_addperson_key_%s", taskId),
                            CalPersonAddProgressInfo.class);
        Map<Long, String> failMap = progress.getFailMap();
        e.addCustomQFilter(new QFilter("id", QCP.in, failMap.keySet()));
    }
    
    /**
     * Loads the map from the cache on the first call and keeps it in the field, so later page
     * packaging does not read the cache again.
     */
    private Map<Long, String> getailMap() {
        if (failMap == null) {
            Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
            CalPersonAddProgressInfo progress =
                SWCAppCache.get("hsas")
                        .get(String.format(Locale.ROOT, "cache_addperson_key_%s", taskId),
                            CalPersonAddProgressInfo.class);
            failMap = progress.getFailMap();
        }
        return failMap;
    }
    
    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        Boolean isExc = (Boolean) getView().getFormShowParameter().getCustomParam("isExc");
        String dateStr = SWCDateTimeUtils.format(new Date(), "MMdd");
        // A missing isExc is treated as false, giving the calculation-person file name; dateStr is
        // four digits, month then day.
        if (isExc != null && isExc) {
            e.setFileName(String.format(Locale.ROOT,
                    ResManager.loadKDString("添加例外人员失败列表_%s", "CalPersonAddFailList_0", "swc-hsas-formplugin"), dateStr));
        } else {
            e.setFileName(String.format(Locale.ROOT,
                    ResManager.loadKDString("添加核算人员失败列表_%s", "CalPersonAddFailList_1", "swc-hsas-formplugin"), dateStr));
        }
    }
}
