// Stand-in for the host platform's class of this name: the payroll thread pools, real executors.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

public class SWCThreadPoolFactory {
    public static ExecutorService getPayrolltaskOpThreadpool() {
        return ThreadPools.pool("swc-payrolltask-op");
    }
}
