// Stand-in for the host platform's class of this name: the operation log, kept in the store as
// "bos_operationlog" rows.
package kd.swc.hsbp.business.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.host.Store;

/**
 * Builds one bos_operationlog row from app, entity, operation key, name and description and saves
 * it through Store. The addOpLog overloads differ only in how they fill these values: with a view
 * the app is fixed to "hsas", and several ignore their format arguments.
 */
public class SWCOpLogServiceHelper {
    private static void log(String app, String entity, String opKey, String opName, String desc) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("bos_operationlog"));
        row.set("app", app);
        row.set("entity", entity);
        row.set("opkey", opKey);
        row.set("opname", opName);
        row.set("opdescription", desc);
        Store.save("bos_operationlog", row);
    }

    public static void addOpLog(IFormView view, String opKey, MultiLangEnumBridge opName, Object[] opNameArgs,
        MultiLangEnumBridge desc, Object[] descArgs) {
        log("hsas", view.getEntityId(), opKey, opName == null ? null : opName.loadKDString(),
            desc == null ? null : desc.loadKDString());
    }

    public static void addOpLog(String app, String entity, String opKey, String opName, MultiLangEnumBridge desc,
        String... args) {
        log(app, entity, opKey, opName, desc == null ? null : desc.loadKDString());
    }

    public static void addOpLog(IFormView view, String opKey, String opName, MultiLangEnumBridge desc) {
        log("hsas", view.getEntityId(), opKey, opName, desc == null ? null : desc.loadKDString());
    }

    public static void addOpLog(IFormView view, String opKey, String opName, MultiLangEnumBridge desc, String[] args) {
        log("hsas", view == null ? null : view.getEntityId(), opKey, opName,
            desc == null ? null : java.text.MessageFormat.format(desc.loadKDString(), (Object[]) args));
    }

    /** A log line whose description takes %s arguments (an array, or none). */
    public static void addOpLog(IFormView view, String opKey, MultiLangEnumBridge opName, Object opNameArg,
        MultiLangEnumBridge desc, Object descArgs) {
        log("hsas", view == null ? null : view.getEntityId(), opKey, opName == null ? null : opName.loadKDString(),
            desc == null ? null : String.format(java.util.Locale.ROOT, desc.loadKDString(),
                descArgs instanceof Object[] ? (Object[]) descArgs : new Object[0]));
    }

    public static void addOpLog(String app, String entity, String opKey, MultiLangEnumBridge opName, String opNameArg,
        MultiLangEnumBridge desc, String[] args) {
        log(app, entity, opKey, opName == null ? null : opName.loadKDString(), desc == null ? null : desc.loadKDString());
    }
}
