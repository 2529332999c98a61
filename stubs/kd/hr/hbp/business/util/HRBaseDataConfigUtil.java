// Stand-in for the host platform's class of this name: the HR base-data settings of an entity, kept in the
// store as hrcs_basedataconfig rows (entitynumber, isaudit); an entity without one needs no audit.
package kd.hr.hbp.business.util;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseDataConfigUtil {
    /** Whether the entity's data must be audited. */
    public static boolean getAudit(String entityNumber) {
        return Store.query("hrcs_basedataconfig", new QFilter[] {new QFilter("entitynumber", "=", entityNumber)}, null)
            .stream().anyMatch(row -> row.getBoolean("isaudit"));
    }
}
