// Stand-in for the host platform's class of this name: the unified payroll thread pool: a real executor that runs each task with the caller's request context.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class SWCUnifiedThreadPoolFactory {
    public static final SWCUnifiedThreadPoolFactory SERVICE = new SWCUnifiedThreadPoolFactory();

    private final ExecutorService pool = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "swc-unified");
        thread.setDaemon(true);
        return thread;
    });

    public void execute(Runnable task, String taskType, RequestContext ctx, OperationContext opCtx) {
        pool.execute(() -> {
            RequestContext.copyAndSet(ctx);
            task.run();
        });
    }
}
