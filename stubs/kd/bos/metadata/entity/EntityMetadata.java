// Stand-in for the host platform's class of this name: the metadata of an entity.
package kd.bos.metadata.entity;

public class EntityMetadata {
    private final String key;

    public EntityMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
