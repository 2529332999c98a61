// Stand-in for the host platform's class of this name: entity types built from the form metadata
// files (kd.bos.host.Metadata); an entity without a file gets a type with no declared fields.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entityType(entityName);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entityName) {
        return Metadata.entityType(entityName);
    }
}
