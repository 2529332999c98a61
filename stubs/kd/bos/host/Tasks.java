// Stand-in for the host platform's job scheduler: runs background tasks on real threads and
// keeps each task's status, progress and custom data.
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Tasks {
    private static final Map<String, TaskInfo> INFOS = new ConcurrentHashMap<>();
    private static final Map<String, Future<?>> RUNS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();
    /** The task a scheduler thread runs; a task forgotten by a reset reports nothing more. */
    private static final ThreadLocal<TaskInfo> RUNNING = new ThreadLocal<>();
    private static final java.util.Set<String> REMOVED = ConcurrentHashMap.newKeySet();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "bgtask");
        thread.setDaemon(true);
        return thread;
    });

    private Tasks() {
    }

    /** Starts the task on a thread of its own and returns its task id. */
    public static String start(AbstractTask task, Map<String, Object> params) {
        String taskId = "task" + NEXT.incrementAndGet();
        TaskInfo info = new TaskInfo(taskId);
        INFOS.put(taskId, info);
        task.setTaskId(taskId);
        Host.print("task", taskId + " started: " + task.getClass().getSimpleName() + " " + params);
        RUNS.put(taskId, POOL.submit(() -> {
            RUNNING.set(info);
            try {
                task.execute(RequestContext.get(), params);
                info.setStatus(task.isStop() ? TaskInfo.ABORTED : TaskInfo.COMPLETED);
            } catch (Throwable e) {
                info.setStatus(TaskInfo.FAILED);
                if (isCurrent(info)) {
                    Host.print("task", taskId + " failed: " + e);
                }
            }
            if (isCurrent(info)) {
                Host.print("task", taskId + " ended: " + info.getStatus()
                    + (info.getData() == null ? "" : " data " + info.getData()));
            }
        }));
        return taskId;
    }

    /** Waits up to the given seconds for the task to end; true when it has. */
    public static boolean await(String taskId, long seconds) {
        Future<?> run = RUNS.get(taskId);
        if (run == null) {
            return true;
        }
        try {
            run.get(seconds, TimeUnit.SECONDS);
            return true;
        } catch (java.util.concurrent.TimeoutException e) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static TaskInfo info(String taskId) {
        return INFOS.get(taskId);
    }

    private static boolean isCurrent(TaskInfo info) {
        return INFOS.get(info.getId()) == info;
    }

    /** The info of a running task, or null when the caller's task was forgotten. */
    private static TaskInfo current(String taskId) {
        TaskInfo own = RUNNING.get();
        if (own != null) {
            return isCurrent(own) ? own : null;
        }
        return INFOS.get(taskId);
    }

    public static void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> data) {
        TaskInfo info = current(taskId);
        if (info == null) {
            return;
        }
        boolean changed = info.getProgress() != progress || !String.valueOf(desc).equals(String.valueOf(info.getDesc()));
        info.setProgress(progress);
        info.setDesc(desc);
        if (data != null) {
            info.setData(data);
        }
        if (changed) {
            Host.print("progress", taskId + " " + progress + "% " + (desc == null ? "" : desc));
        }
    }

    public static void feedbackCustomdata(String taskId, Map<String, Object> data) {
        TaskInfo info = current(taskId);
        if (info == null) {
            return;
        }
        info.setData(data);
        Host.print("progress", taskId + " custom data " + data);
    }

    /** Removes the task's record from the task centre; the task itself runs on. */
    public static boolean removeRecord(String taskId) {
        return INFOS.containsKey(taskId) && REMOVED.add(taskId);
    }

    static void clear() {
        for (Future<?> run : RUNS.values()) {
            run.cancel(true);
        }
        RUNS.clear();
        INFOS.clear();
        REMOVED.clear();
        NEXT.set(0);
    }

    /** Creates a task-centre record that the caller feeds itself (a floating progress task). */
    public static String create(String name, Map<String, Object> data) {
        String taskId = "task" + NEXT.incrementAndGet();
        TaskInfo info = new TaskInfo(taskId);
        info.setData(data);
        INFOS.put(taskId, info);
        Host.print("task", taskId + " created: " + name);
        return taskId;
    }

    public static void feedbackStatus(String taskId, String status, String desc, Map<String, Object> data) {
        TaskInfo info = INFOS.get(taskId);
        if (info == null || status.equals(info.getStatus())) {
            return;
        }
        info.setStatus(status);
        if (data != null) {
            info.setData(data);
        }
        Host.print("task", taskId + " " + status);
    }
}
