// Stand-in for the host platform's class of this name: writes import logs (bos_importlog rows).
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class ImportLogHelper {
    private static final String ENTITY = "bos_importlog";

    /** A new log row of this bill number and name, made by the current user; returns its id. */
    public static Object create(String billNo, String name) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(ENTITY));
        row.set("billno", billNo);
        row.set("name", name);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", new Date());
        return Store.save(ENTITY, row);
    }

    /** Writes the counts and data of the whole import into the log row. */
    public static void logAll(Object pkId, String data, int total, int failed) {
        DynamicObject row = Store.get(ENTITY, pkId);
        row.set("data", data);
        row.set("total", total);
        row.set("failed", failed);
        Store.save(ENTITY, row);
        Host.print("importlog", row.getString("billno") + " total " + total + ", failed " + failed);
    }

    /** Adds a line to the log row's message text. */
    public static void append(Object pkId, String message) {
        DynamicObject row = Store.get(ENTITY, pkId);
        String text = row.getString("msg");
        row.set("msg", text == null || text.isEmpty() ? message : text + "\n" + message);
        Store.save(ENTITY, row);
        Host.print("importlog", row.getString("billno") + " " + message);
    }
}
