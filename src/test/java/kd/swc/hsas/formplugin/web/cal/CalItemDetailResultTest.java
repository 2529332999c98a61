/*
 * Each test loads the put lines of the script, sometimes adds grants or overwrites records with
 * further puts, and then opens the form for person 1021. Results are checked through row-indexed
 * tags such as "[value] stresult[2]", so the tests depend on the order of the rows. Drill-down
 * columns appear only when the matching grant was given before the form opens.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** One person's results by item (hsas_caltabledetailresult), on the data of scripts/calitemdetailresult.txt. */
class CalItemDetailResultTest {
    /**
     * The pk is passed as the quoted string "1021".
     */
    private static final String OPEN = "open hsas_caltabledetailresult pkId=\"1021\"";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Grant lines are not run here, so each test chooses its own permissions.
        for (String line : Files.readAllLines(Paths.get("scripts/calitemdetailresult.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("put ")) {
                host.run(line);
            }
        }
    }

    @Test
    void resultsByItemWithDrillDowns() throws Exception {
        // Grants on accumulator results and recurring business data make the drill-down columns
        // visible.
        String out = host.run("grant hsas_accresult 47150e89000000ac all", "grant hsas_recurbizdata 47150e89000000ac all", OPEN);
        assertTrue(out.contains("[tab] 核算结果 - 张三") && out.contains("[value] totalsalary = 9000.12")
            && out.contains("[value] netsalary = 8100.56") && out.contains("[value] calmessage[1] = (722)"), out);
        // Row 2 is a segment of entry 3001, and its stresult of 6000.12 carries a proportion of
        // 0.6774.
        assertTrue(out.contains("[value] pid[2] = 3001") && out.contains("[value] stresult[2] = 6000.12")
            && out.contains("[value] proportion[2] = 0.6774") && out.contains("[value] stresult[4] = 21.5000"), out);
        assertTrue(out.contains("[value] accresult[0] = 12100.13") && out.contains("[value] bsresult[1] = 500.00")
            && out.contains("[value] itemtype[1] = P") && out.contains("[value] result[1] = 0.1200"), out);
        // The business data behind row 1 is missing, so a tip appears and row 1's viewbizdata
        // action is hidden.
        assertTrue(out.contains("[tip] 薪酬基础数据已被修改或删除，无法提供详细查询结果。")
            && out.contains("[hide] hsas_calbsentry bizdataoperation[1] [viewbizdata]"), out);
        // Each drill-down opens a new page, so focus goes back to the detail form before the next
        // row is picked.
        out = host.run("row hsas_calaccentry 0", "do viewaccdetail", "focus hsas_caltabledetailresult", "row hsas_calbsentry 0",
            "do viewbizdata", "focus hsas_caltabledetailresult", "row hsas_calbsentry 1", "do viewbizdata");
        // The first two rows open their detail pages; row 1 gives an error instead, because its
        // data is missing.
        assertTrue(out.contains("[show] hsas_accresultdetailinfo (MainNewTabPage) {accResultId=1001, pageType=view}")
            && out.contains("[show] bos_list (MainNewTabPage) {bizItemId=41, filterIdList=[9001]}")
            && out.contains("[error] 找不到关联的前端业务数据。"), out);
    }

    @Test
    void attendanceItemsOpenTheirAttendanceDataListsWithDatesAndIdentifyNumbersPreset() throws Exception {
        // "filters" prints the preset filter values: a one-month date range and the identify
        // numbers.
        String out = host.run(OPEN, "row hsas_calbsentry 2", "do viewbizdata", "filters monthandyearoption identifynumber");
        assertTrue(out.contains("[open] hsas_attbssumresult_list") && out.contains("monthandyearoption=[2025-01-01, 2025-01-31]")
            && out.contains("fast [identifynumber=[SUM002, SUM001]]"), out);
        // Row 3 opens the attendance detail list instead of the summary list.
        out = host.run("close", "focus hsas_caltabledetailresult", "row hsas_calbsentry 3", "do viewbizdata", "filters monthandyearoption identifynumber");
        assertTrue(out.contains("[open] hsas_attbsdetailresult_list") && out.contains("fast [identifynumber=[DET001, DET002]]"), out);
    }

    @Test
    void failedUnproratedPersonWithoutResultOrGrants() throws Exception {
        // These puts replace person 1021 with a failed, unprorated person that has no result. Its
        // table holds two entries for item 21, at proration indices 0 and 1.
        String out = host.run("put hsas_calperson {\"id\":1021,\"name\":\"张三\",\"caltask\":{\"id\":501},\"salaryfile\":{\"id\":521},"
            + "\"calresultid\":2021,\"calstatus\":\"7\",\"iscalresult\":false,\"isproration\":false}",
            "put hsas_caltable {\"id\":2021,\"hsas_caltableentry\":[{\"id\":3001,\"salaryitem\":{\"id\":21},\"numvalue\":8800,"
            + "\"calamountvalue\":9000,\"slprorationindex\":0},{\"id\":3002,\"salaryitem\":{\"id\":21},\"calamountvalue\":3000,\"slprorationindex\":1}]}",
            "put hsas_calrecord {\"id\":701,\"caltask\":{\"id\":9},\"optype\":\"1\"}", OPEN);
        // For this person, stresult[0] comes from numvalue (8800), not from calamountvalue (9000),
        // and the proportion column is hidden.
        assertTrue(out.contains("[visible] failstatuslabel = true") && out.contains("[visible] flexpanelap2 = false")
            && out.contains("[visible] proportion = false") && out.contains("[value] stresult[0] = 8800.00"), out);
        assertTrue(out.contains("[visible] accoperation = false") && out.contains("[visible] bizdataoperation = false"), out);
        // Because the person is not prorated, no segment row pid[1] is shown.
        assertFalse(out.contains("pid[1]"), out);
    }

    @Test
    void coveredItemsLoseTheirSegmentsAndPermissionsHideDrillDowns() throws Exception {
        // A cover record for item 21 marks row 0 with datasource 4 and removes its segment rows.
        String out = host.run("put hsas_calresultcoverdata {\"id\":1301,\"calperson\":{\"id\":1021},\"salaryitem\":{\"id\":21}}", OPEN);
        assertTrue(out.contains("[value] datasource[0] = 4") && !out.contains("pid[1] = 3001"), out);
        // No grants are given in this test, so both drill-down columns are hidden.
        assertTrue(out.contains("[visible] accoperation = false") && out.contains("[visible] bizdataoperation = false"), out);
    }

    @Test
    void missingPersonOrSchemeIsReportedAsGone() throws Exception {
        // An unknown pk closes the form before any tab is shown.
        String out = host.run("open hsas_caltabledetailresult pkId=\"9999\"");
        assertTrue(out.contains("[close] hsas_caltabledetailresult") && !out.contains("[tab]"), out);
        // Payroll scene 71 is overwritten with a record that holds only its id, and the grants
        // make viewbizdata available on row 0.
        out = host.run("put hsas_payrollscene {\"id\":71}", "grant hsas_recurbizdata 47150e89000000ac all",
            "grant hsas_nonrecurbizdata 47150e89000000ac all", OPEN, "row hsas_calbsentry 0", "do viewbizdata");
        // The viewbizdata on row 0 reports that the data no longer exists, and no list opens.
        assertTrue(out.contains("[error] 数据已不存在。") && !out.contains("[show] bos_list"), out);
    }
}
