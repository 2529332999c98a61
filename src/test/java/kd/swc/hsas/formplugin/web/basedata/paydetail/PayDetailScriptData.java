package kd.swc.hsas.formplugin.web.basedata.paydetail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.swc.hsas.formplugin.HostScript;

/** A runner loaded with the rows (put, grant and cache lines) that scripts/paydetail.txt gives before its first form opens. */
public final class PayDetailScriptData {
    private PayDetailScriptData() {
    }

    /**
     * Stops at the first open line. Put, grant and cache lines before it run one by one; any other
     * line is skipped.
     */
    public static HostScript load() throws Exception {
        HostScript host = new HostScript();
        for (String line : Files.readAllLines(Paths.get("scripts/paydetail.txt"), StandardCharsets.UTF_8)) {
            // Forms are left for each test to open itself.
            if (line.startsWith("open ")) {
                break;
            }
            if (line.startsWith("put ") || line.startsWith("grant ") || line.startsWith("cache ")) {
                host.run(line);
            }
        }
        return host;
    }
}
