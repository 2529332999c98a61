// Stand-in for the host platform's class of this name: counts stored rows through the store.
package kd.bos.orm;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.query(entityName, filters, null).size();
    }
}
