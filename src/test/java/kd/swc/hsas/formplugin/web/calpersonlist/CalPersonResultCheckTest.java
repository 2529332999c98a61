/*
 * Seeds data and grants from only the put and grant lines of a shared script, skipping its other
 * steps, then opens task 71's person list, switches the template and picks 902. Pressing the check
 * button opens the result check form; marking all on its second basic item row shows that item's
 * name, 2 persons and a success message.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The result check opened from the salary-detail result view, on the data of scripts/calpersonlist-detailview.txt. */
class CalPersonResultCheckTest {

    @Test
    void checkButtonOpensTheTasksFlaggedItemsAndMarksTheirPersons() throws Exception {
        HostScript host = new HostScript();
        host.run(Files.readAllLines(Paths.get("scripts/calpersonlist-detailview.txt")).stream()
            .filter(l -> l.startsWith("put ") || l.startsWith("grant ")).toArray(String[]::new));
        host.run("open hsas_calpersonlist payrolltaskdataid=71L", "do donothing_switchtpl", "pick 902");
        String out = host.run("click smallk", "row basicentryentity 1", "do basicallmark");
        assertTrue(out.contains("[open] hsas_salaryresultchek") && out.contains("basicitemname[1] = 基本工资")
            && out.contains("basiccalpersonnum[1] = 2") && out.contains("[success] 标记成功。"), out);
    }
}
