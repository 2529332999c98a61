// Stand-in for the host platform's class of this name: runs SQL text on the database (the embedded H2 over the store).
package kd.swc.hsbp.common.util;

import kd.bos.db.DBRoute;
import kd.bos.host.Sql;

public class SWCDbUtil {
    public static <T> T query(DBRoute route, String sql, Object[] params, Sql.SqlReader<T> handler) {
        return Sql.query(sql, params, handler);
    }
}
