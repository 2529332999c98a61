// Stand-in for the host platform's class of this name: reads a form's metadata (the runner's metadata files).
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    /** The metadata id of a form or entity number; the files are kept by number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return kd.bos.host.Metadata.form(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : new EntityMetadata(id);
    }
}
