/*
 * Runs one SyncPersonHelper.syncData call for a list of employee-to-person maps as a Callable. Its
 * outcome goes into a map rather than an exception: "success" holds "true" or "false" as a string,
 * and "error" holds the exception message on failure.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.personhr.SyncPersonHelper;

public class SyncPersonDataTask implements Callable<Map> {
    protected static final Log logger = LogFactory.getLog(SyncPersonDataTask.class);
    private final int way;
    private final List<Map<Long, Long>> empList;
    private final String monitorNumber;

    public SyncPersonDataTask(int way,
                              List<Map<Long, Long>> empList,
                              String monitorNumber) {
        this.way = way;
        this.empList = empList;
        this.monitorNumber = monitorNumber;
    }

    @Override
    public Map call() throws Exception {
        Map result = new HashMap(16);
        try {
            logger.info("SyncPersonDataTask.syncData.....begin...{}...{}",
                    monitorNumber,empList.size());
            // A new helper is made for each call rather than taken from getInstance, so parallel
            // tasks do not share one helper.
            SyncPersonHelper syncPersonHelper = new SyncPersonHelper();
            syncPersonHelper.syncData(way,empList,monitorNumber);
            logger.info("SyncPersonDataTask.syncData.....end...{}...{}",
                monitorNumber,empList.get(0).toString());
            result.put("success", Boolean.TRUE.toString());
        } catch (Exception e) {
            logger.error(e);
            // Exceptions are caught and logged, then recorded in the map, so call returns normally
            // even when the sync fails.
            result.put("success", Boolean.FALSE.toString());
            result.put("error", e.getMessage());
        }
        return result;
    }
}
