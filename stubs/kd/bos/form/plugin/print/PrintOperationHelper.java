// Stand-in for the host platform's class of this name: counts prints of bills ("printcount" on their rows).
package kd.bos.form.plugin.print;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class PrintOperationHelper {
    public static void updatePrintCountField(String formId, List<Object> pkIds) {
        String entity = Metadata.entityOf(formId);
        for (Object pk : pkIds) {
            DynamicObject row = Store.get(entity, pk);
            if (row != null) {
                row.set("printcount", row.getInt("printcount") + 1);
                Store.save(entity, row);
            }
        }
    }
}
