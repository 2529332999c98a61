/*
 * Tests generating the time-window grid on hsas_paynodescm from an effective date, a template and
 * a period range. data() runs the put and grant lines of scripts/paynodescm.txt and opens the form
 * once, so each test starts from an empty form. The tests then set fields and run
 * donothing_generate, checking the generated period and node rows, the prompts, the refusals and
 * the F7 filter.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class PayNodeScmTest {
    private HostScript host;

    /** The data of scripts/paynodescm.txt: periods Jan-Mar 2025, weekends as rest days, a template of two nodes. */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run(Files.readAllLines(Paths.get("scripts/paynodescm.txt"), StandardCharsets.UTF_8).stream()
            .filter(line -> line.startsWith("put ") || line.startsWith("grant ")).toArray(String[]::new));
        // The form is opened here and not per command, so field values set by one host.run carry
        // into the next run within a test.
        host.run("open hsas_paynodescm");
    }

    @Test
    void generatesTheNodeTimesOfThePeriodsFromTheEffectiveDate() throws Exception {
        String out = host.run("set bsed 2025-02-01", "set paynodegrp 41", "set startcalperiod 301", "set endcalperiod 303",
            "do donothing_generate");
        // January ends before the effective date; rows come latest first
        assertTrue(out.contains("[value] calperiod[0] = 2025年3月(303)") && out.contains("[value] calperiod[1] = 2025年2月(302)")
            && !out.contains("calperiod[2]"), out);
        // each period row gets its own node rows: end date + 1 day, Saturday moved to Monday; pay date less 2 working
        // days; the next period's 5th
        assertTrue(out.contains("[value] starttime[0] = 2025-04-01") && out.contains("[value] starttime[0] = 2025-03-03")
            && out.contains("[value] endtime[0] = 2025-03-06") && out.contains("[value] endtime[1] = 2025-03-05"), out);
        // the latest period has no next period: its node 2 stays empty
        assertTrue(out.indexOf("endtime[1] =") == out.lastIndexOf("endtime[1] =")
            && out.indexOf("endtime[1] =") > out.indexOf("starttime[0] = 2025-03-03"), out);
        assertTrue(out.contains("[show] hsas_paynodedyent (InContainer)") && out.contains("[success] 操作成功。"), out);
        // A second generate over periods that already have rows does not overwrite them; it asks
        // whether to keep the existing data.
        out = host.run("focus hsas_paynodescm", "do donothing_generate");
        assertTrue(out.contains("[confirm] donothing_generate_rebuild: 检测到以下期间已存在数据，请选择是否保留原数据。"), out);
    }

    @Test
    void generatingNeedsEveryFieldAndAPeriodEndingAfterTheEffectiveDate() throws Exception {
        String out = host.run("do donothing_generate");
        // With no field set, the tip lists every missing field in one message, in this order.
        assertTrue(out.contains("[tip] 请先添加：“paynodegrp”、“paynodegrphis”、“startcalperiod”、“endcalperiod”、“bsed”"), out);
        out = host.run("set bsed 2025-06-01", "set paynodegrp 41", "set startcalperiod 301", "set endcalperiod 302",
            "do donothing_generate");
        // When the effective date falls after every period's end, nothing is generated and no
        // entry output appears.
        assertTrue(out.contains("添加失败，期间截止日期需晚于等于单据生效日期。") && !out.contains("[entry]"), out);
    }

    @Test
    void periodsFollowTheTemplateAndATemplateHasOneValidTimeWindow() throws Exception {
        // The first F7 before any template gives the tip; after template 41, the period filter
        // holds that template's periods 301, 302 and 303. An end period before the start period is
        // refused and cleared.
        String out = host.run("f7 startcalperiod", "set bsed 2025-02-01", "set paynodegrp 41", "f7 startcalperiod",
            "set startcalperiod 303", "set endcalperiod 302");
        assertTrue(out.contains("[tip] 请先选择时间窗口模板版本。") && out.contains("filters [id in [301, 302, 303]]"), out);
        assertTrue(out.contains("[tip] 截止期间需晚于等于开始期间。") && out.contains("[value] endcalperiod = null"), out);
        // Stores an enabled, audited, current-version window for template 41. After that, choosing
        // template 41 on a fresh form is refused and the field is cleared.
        out = host.run("put hsas_paynodescm {\"id\":900,\"name\":\"旧窗口\",\"enable\":\"1\",\"status\":\"C\",\"iscurrentversion\":\"1\","
            + "\"paynodegrp\":{\"id\":41}}", "open hsas_paynodescm", "set bsed 2025-02-01", "set paynodegrp 41");
        assertTrue(out.contains("[tip] 该模板已存在有效的时间窗口，请重新选择。") && out.contains("[value] paynodegrp = null"), out);
    }
}
