// Stand-in for the host platform's class of this name: the payroll thread pools: real executors.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kd.bos.threads.ThreadPools;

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

    private static final ExecutorService COMMON_EXPORT = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "common-export");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getCommonExportThreadpool() {
        return COMMON_EXPORT;
    }

    public static ExecutorService getPayrolltaskOpThreadpool() {
        return ThreadPools.pool("swc-payrolltask-op");
    }

    public static ExecutorService getBizdataExportThreadpool() {
        return ThreadPools.pool("swc-bizdata-export");
    }

    public static kd.bos.threads.ThreadPool getCommonAsyncThreadpool() {
        return new kd.bos.threads.ThreadPool(ThreadPools.pool("swc-common-async"));
    }

    public static ExecutorService getCommonImportThreadpool() {
        return ThreadPools.pool("swc-common-import");
    }

    public static ExecutorService getSalaryfileImportThreadPool() {
        return ThreadPools.pool("swc-salaryfile-import");
    }
}
