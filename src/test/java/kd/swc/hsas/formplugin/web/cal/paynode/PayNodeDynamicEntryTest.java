/*
 * Checks the grid with one row per calculation period of a time window and one start and end
 * column pair per node, keyed by node id as in starttime_501 or endtime_502. Grid edits are
 * checked against each other and copied into the time window's own entry. Clear and delete act on
 * the selected rows in both forms, and a history page locks periods that have already ended.
 * generate() fills the window and runs the action that opens the grid.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The per-period time-window grid hsas_paynodedyent (scripts/paynodedyent.txt). */
class PayNodeDynamicEntryTest {
    private HostScript host;

    /** The data of scripts/paynodescm.txt, the modify grant; the time window with periods Feb and Mar 2025 generated. */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only lines starting with put or grant are run; the script's other commands are left out.
        host.run(Files.readAllLines(Paths.get("scripts/paynodedyent.txt"), StandardCharsets.UTF_8).stream()
            .filter(line -> line.startsWith("put ") || line.startsWith("grant ")).toArray(String[]::new));
    }

    /**
     * Opens the time window with the given commands, or the default form if none are given. It
     * then sets the effective date, node group 41 and periods 301 to 303, generates, and returns
     * that output.
     */
    private String generate(String... open) throws Exception {
        host.run(open.length > 0 ? open : new String[] {"open hsas_paynodescm"});
        return host.run("set bsed 2025-02-01", "set paynodegrp 41", "set startcalperiod 301", "set endcalperiod 303",
            "do donothing_generate");
    }

    @Test
    void showsARowAPeriodAndHandsEditedTimesToTheTimeWindow() throws Exception {
        assertTrue(generate().contains("[open] hsas_paynodedyent (ADDNEW)"));
        // Row 0 is period 202503 and row 1 is 202502. Node 502 has no start limit on row 1, so its
        // start text reads 不限制.
        String out = host.run("get calperiodnumber 0", "get daterange 0", "get starttime_501 0", "get starttext_502 1",
            "get endtime_502 1", "set endtime_501 2025-04-09 0", "focus hsas_paynodescm", "row entryentity 0", "get endtime 0");
        assertTrue(out.contains("calperiodnumber = 202503") && out.contains("daterange = 2025-03-01 ~ 2025-03-31")
            && out.contains("starttime_501 = 2025-04-01") && out.contains("starttext_502 = 不限制")
            && out.contains("endtime_502 = 2025-03-05"), out);
        // Setting node 501's end on row 0 writes the same value to the window's endtime on row 0.
        assertTrue(out.contains("[value] endtime[0] = 2025-04-09\n") && out.endsWith("[value] endtime = 2025-04-09"), out);
    }

    @Test
    void aStartAfterItsEndOrAnEndBeforeItsStartIsCleared() throws Exception {
        generate();
        // A start later than the row's end clears both the grid cell and the window's starttime,
        // with a tip.
        String out = host.run("set starttime_501 2025-04-20 0");
        assertTrue(out.contains("[value] starttime_501[0] = null") && out.contains("[value] starttime[0] = null")
            && out.contains("[tip] 开始时间需小于等于截止时间。"), out);
        // An end earlier than the start clears only that end.
        out = host.run("set endtime_501 2025-03-01 1");
        assertTrue(out.contains("[value] endtime_501[1] = null") && out.contains("[tip] 截止时间需大于等于开始时间。"), out);
    }

    @Test
    void clearAndDeleteActOnTheSelectedRowsOfBothPages() throws Exception {
        generate();
        // Clearing the selected row empties the matching start and end values in the window entry
        // and in the grid.
        String out = host.run("selectrows entryentity 1", "do donothing_clear", "get starttime_501 1");
        assertTrue(out.contains("[value] starttime[0] = null") && out.contains("[value] endtime[1] = null")
            && out.endsWith("starttime_501 = null"), out);
        out = host.run("do donothing_delentry", "focus hsas_paynodescm", "get calperiod 1");
        // The delete line appears twice, once for each form's entry, and the period of row 1 is
        // gone from the window.
        assertTrue(out.indexOf("[entry] entryentity rows [1] deleted") != out.lastIndexOf("[entry] entryentity rows [1] deleted")
            && out.endsWith("calperiod = null"), out);
    }

    @Test
    void periodsEndedBeforeTheEffectiveDateAreLockedOnAHistoryPage() throws Exception {
        generate("open hsas_paynodescm ishis=true");
        // On a history page, moving the effective date past the end of period 202502 locks row 1
        // and leaves row 0 open.
        String out = host.run("focus hsas_paynodescm", "set bsed 2025-03-15");
        assertTrue(out.contains("[enable] starttime_501[1] = false") && !out.contains("[0] = false"), out);
        out = host.run("selectrows entryentity 0,1", "do donothing_clear");
        // Clearing both rows skips the locked period with a tip and still clears row 0; deleting
        // likewise removes only row 0.
        assertTrue(out.contains("[tip] 期间“202502”不允许变更，无法清除。") && out.contains("[value] starttime[0] = null"), out);
        out = host.run("do donothing_delentry");
        assertTrue(out.contains("[tip] 期间“202502”不允许变更，无法删除。") && out.contains("rows [0] deleted"), out);
    }
}
