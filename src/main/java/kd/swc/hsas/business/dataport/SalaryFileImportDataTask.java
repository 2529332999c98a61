/*
 * Adds nothing to the inherited import task beyond its constructor. It also provides the static
 * cleanup of a user's set of pending import files, kept in the hsasimport app cache under the user
 * id.
 */
package kd.swc.hsas.business.dataport;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 薪资档案、扣税记录导入任务
 */
public class SalaryFileImportDataTask extends PersonImportDataTask {

    public SalaryFileImportDataTask(RequestContext ctx, PersonImportConfig conf, String step) {
        super(ctx, conf, step);
    }

    /**
     * 导入结束或出错后，把这些文件从当前用户的导入中缓存（hsasimport）移除
     */
    public static void removeImportCache(String entityId, Set<String> urls) {
        ISWCAppCache appCache = SWCAppCache.get("hsasimport");
        String userId = RequestContext.get().getUserId();
        Set<String> fileNames = (Set<String>)appCache.get(userId, Set.class);
        // A user with no cached set has nothing to remove.
        if (null == fileNames) {
            return;
        }
        for (String url : urls) {
            // Entries have the form entityId_fileName, so a url ending in /x.xlsx removes
            // hsas_salaryfile_x.xlsx.
            fileNames.remove(entityId + "_" + PersonImportHelper.getImportFileName(url));
        }
        // The set is put back after removal, which also renews its timeout to 300.
        appCache.put(userId, fileNames, 300);
    }
}
