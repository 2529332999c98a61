// Stand-in for the host platform's permission store: grants are rows of the entity "perm_grant"
// (user, entity, permitem, org; org 0 stands for all orgs). No grant, no permission.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Grants {
    public static final String ENTITY = "perm_grant";

    private Grants() {
    }

    public static void grant(long user, String entity, String permItem, long org) {
        DynamicObject row = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(ENTITY));
        row.set("user", user);
        row.set("entity", entity);
        row.set("permitem", permItem);
        row.set("org", org);
        Store.save(ENTITY, row);
    }

    /** The current user's grants of a permission item on an entity. */
    public static List<DynamicObject> of(String entity, String permItem) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("user", "=", RequestContext.get().getCurrUserId()));
        filters.add(new QFilter("entity", "=", entity));
        if (permItem != null) {
            filters.add(new QFilter("permitem", "=", permItem));
        }
        return Store.query(ENTITY, filters.toArray(new QFilter[0]), null);
    }
}
