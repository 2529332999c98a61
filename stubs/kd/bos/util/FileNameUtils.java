// Stand-in for the host platform's class of this name: the storage path of an exported file.
package kd.bos.util;

public class FileNameUtils {
    public static String getExportFileName(String tenantId, String accountId, String appId, String folder, String fileName) {
        return tenantId + "/" + accountId + "/" + appId + "/" + folder + "/" + fileName;
    }
}
