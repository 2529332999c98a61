// Stand-in for the host platform's message queues: keeps what is published, by queue, and prints it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Queues {
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    private Queues() {
    }

    public static void publish(String queue, Object message) {
        QUEUES.computeIfAbsent(queue, key -> new ArrayList<>()).add(message);
        Host.print("mq", queue + " " + message);
    }

    public static List<Object> messages(String queue) {
        return QUEUES.getOrDefault(queue, new ArrayList<>());
    }
}
