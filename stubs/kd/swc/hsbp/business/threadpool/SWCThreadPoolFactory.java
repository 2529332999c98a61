// Stand-in for the host platform's class of this name: the payroll thread pools: real executors.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SWCThreadPoolFactory {
    private static final ExecutorService CALRESULT_EXPORT = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "calresult-export");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getCalresultExportNewThreadpool() {
        return CALRESULT_EXPORT;
    }

    private static final ExecutorService HISDATA_INTEGRATE = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "hisdata-integrate");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getHisdataIntegrateThreadpool() {
        return HISDATA_INTEGRATE;
    }
}
