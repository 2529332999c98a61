// Stand-in for the host platform's class of this name: an entity a query entity joins.
package kd.bos.entity.list;

public class JoinEntity {
    private final String entityName;
    private final String displayName;

    public JoinEntity(String entityName, String displayName) {
        this.entityName = entityName;
        this.displayName = displayName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The alias its fields are named under in the query (here the joined entity's id). */
    public String getAlias() {
        return entityName;
    }
}
