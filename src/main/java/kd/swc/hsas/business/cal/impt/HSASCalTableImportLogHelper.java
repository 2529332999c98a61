/*
 * Writes one log record for a calculation result import and returns the id that saveOne gives
 * back. The record is linked to its calculation task, starts in status 0, and is stamped with the
 * current user and time.
 */
package kd.swc.hsas.business.cal.impt;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果导入日志（hsas_caltableimportlog）
 */
public class HSASCalTableImportLogHelper {

    /** 新建导入中（status 0）的日志，返回日志id */
    public static Object create(String billNo, String name, Long calTaskId, String coverType, int total) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltableimportlog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("billno", billNo);
        log.set("name", name);
        // The task is set as an object built from its id rather than loaded in full.
        log.set("caltask", new SWCDataServiceHelper("hsas_calpayrolltask").generateDynamicObject(calTaskId, "id"));
        log.set("covertype", coverType);
        log.set("totalcount", total);
        log.set("status", "0");
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        return helper.saveOne(log);
    }
}
