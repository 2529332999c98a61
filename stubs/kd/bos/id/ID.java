// Stand-in for the host platform's class of this name: new ids, from the store's id sequence.
package kd.bos.id;

import kd.bos.host.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }
}
