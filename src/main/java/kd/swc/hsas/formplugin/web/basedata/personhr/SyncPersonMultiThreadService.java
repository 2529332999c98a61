/*
 * Splits the employee id maps into batches of up to 100 and submits each batch as a
 * SyncPersonDataTask to a pool of four daemon threads. It then blocks until every batch has
 * finished, logging each failed batch with the monitor number given to the constructor. The pool
 * is static, so all instances share its four threads.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 多线程同步人员：按批拆分，每批一个 SyncPersonDataTask，等全部批次结束
 */
public class SyncPersonMultiThreadService {
    private static final Log logger = LogFactory.getLog(SyncPersonMultiThreadService.class);
    private static final int BATCH_SIZE = 100;
    /**
     * Daemon threads do not keep the JVM alive; every pool thread is named "syncperson".
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "syncperson");
        thread.setDaemon(true);
        return thread;
    });

    private final String monitorNumber;

    public SyncPersonMultiThreadService(String monitorNumber) {
        this.monitorNumber = monitorNumber;
    }

    public void syncData(int way, List<Map<Long, Long>> empIds, String monitorNo) throws Exception {
        List<Future<Map>> futures = new ArrayList<>(empIds.size() / BATCH_SIZE + 1);
        for (int from = 0; from < empIds.size(); from += BATCH_SIZE) {
            // For example, 250 entries give the batches [0,100), [100,200) and [200,250). Each
            // sublist is copied, so every task holds its own list.
            List<Map<Long, Long>> batch = new ArrayList<>(empIds.subList(from, Math.min(from + BATCH_SIZE, empIds.size())));
            futures.add(POOL.submit(new SyncPersonDataTask(way, batch, monitorNo)));
        }
        for (Future<Map> future : futures) {
            // get blocks in submission order. A task exception is rethrown as ExecutionException,
            // which leaves syncData before the remaining futures are read.
            Map result = future.get();
            // A batch counts as failed unless its "success" value is true or "true"; a missing key
            // reads as "null", which counts as false.
            if (!Boolean.parseBoolean(String.valueOf(result.get("success")))) {
                logger.error("SyncPersonMultiThreadService.syncData...error...{}...{}", monitorNumber, result.get("error"));
            }
        }
    }
}
