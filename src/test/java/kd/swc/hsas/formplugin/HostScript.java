package kd.swc.hsas.formplugin;

import java.util.List;

import kd.bos.host.Host;
import kd.bos.host.HostRunner;

/**
 * Runs script lines through the host runner, as the runner's main does, and hands back what the
 * user saw since the last call.
 */
public class HostScript {
    private final HostRunner runner = new HostRunner();
    /**
     * Count of lines already returned. This assumes Host.lines() only grows between calls.
     */
    private int seen;

    public HostScript() {
        // Each instance resets the shared host, so every test starts from empty output.
        Host.setQuiet(true);
        Host.reset();
    }

    public String run(String... lines) throws Exception {
        for (String line : lines) {
            runner.exec(line);
        }
        List<String> all = Host.lines();
        // Only the lines added since the previous call, joined by newlines; empty when there are
        // none.
        String text = String.join("\n", all.subList(seen, all.size()));
        seen = all.size();
        return text;
    }
}
