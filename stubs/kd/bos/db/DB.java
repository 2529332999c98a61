// Stand-in for the host platform's class of this name: database helpers; new ids come from the store.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long genLongId(String tableName) {
        return Store.newId();
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
