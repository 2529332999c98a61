/*
 * Builds a host preloaded with accumulator result data. It runs the put lines of
 * scripts/accresult.txt in order, stops at the first open line, and then grants all rights on
 * hsas_accresult.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.swc.hsas.formplugin.HostScript;

/** The accumulated-result data of scripts/accresult.txt (its leading put lines), loaded into a fresh host. */
public final class AccData {
    private AccData() {
    }

    public static HostScript host() throws Exception {
        HostScript host = new HostScript();
        // The relative path is resolved against the working directory, so the tests must run from
        // the directory that holds scripts.
        for (String line : Files.readAllLines(Paths.get("scripts/accresult.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("open")) {
                break;
            }
            if (line.startsWith("put")) {
                host.run(line);
            }
        }
        host.run("grant hsas_accresult 47150e89000000ac all");
        return host;
    }
}
