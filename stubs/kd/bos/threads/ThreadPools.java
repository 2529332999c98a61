// Stand-in for the host platform's class of this name: named thread pools; a one-off job runs on a daemon thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }
}
