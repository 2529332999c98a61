// Stand-in for the host platform's class of this name: the database's id generator.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long genLongId(String table) {
        return Store.newId();
    }
}
