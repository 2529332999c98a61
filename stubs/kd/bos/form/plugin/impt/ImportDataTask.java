// Stand-in for the host platform's class of this name: the host's import task; here only the key of its log.
package kd.bos.form.plugin.impt;

public class ImportDataTask {
    /** The bill number of the import log of an entity imported from a page. */
    public static String getCacheKey(String entityId, String pageId) {
        return "IMPORT_" + entityId + "_" + pageId;
    }
}
