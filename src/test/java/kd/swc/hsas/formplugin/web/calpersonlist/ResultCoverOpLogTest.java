/*
 * Checks the viewer of change logs for overridden results. Setup stores persons of tasks 73 and 74
 * and three log rows, two of task 73 with cover types 2 and 1 and one of task 74. Opening with
 * taskId 73 must show only that task's rows, split by cover-type tab, and only when the data-rule
 * grant is present.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ResultCoverOpLogTest {
    private HostScript host;

    @BeforeEach
    void logs() throws Exception {
        host = new HostScript();
        host.run("put hsas_calperson [{\"id\":831,\"name\":\"钱七\",\"caltask\":{\"id\":73}},{\"id\":841,\"caltask\":{\"id\":74}}]",
            "put hsas_resultcoveroplog [{\"id\":61,\"caltask\":{\"id\":73},\"calperson\":{\"id\":831},\"covertype\":\"2\"},"
                + "{\"id\":63,\"caltask\":{\"id\":73},\"calperson\":{\"id\":831},\"covertype\":\"1\",\"startdate\":\"2025-02-01\"},"
                + "{\"id\":64,\"caltask\":{\"id\":74},\"calperson\":{\"id\":841},\"covertype\":\"2\"}]");
    }

    // view the change logs of the task's overridden results, by tab
    @Test
    void changeLogsOfTheTaskShowByCoverTypeTab() throws Exception {
        // The default tab shows cover type 2 of task 73, which is row 61 alone; row 64 belongs to
        // task 74.
        String out = host.run("grant hsas_calperson 47150e89000000ac all", "open hsas_retcoveroplog taskId=73L");
        assertTrue(out.contains("[columns] [calperson.name, covertype, oldvalue, newvalue]") && out.contains("hsas_resultcoveroplog: 1 rows")
            && out.contains("[row] id=61 calperson.name=钱七"), out);
        // Switching to the proration tab requeries with coverType 1 and task 73, giving row 63.
        out = host.run("focus hsas_retcoveroplog", "tab tabap tabproration");
        assertTrue(out.contains("{coverType=1, taskId=73}") && out.contains("id=63 calperson.name=钱七 covertype=1 startdate=2025-02-01"), out);
    }

    @Test
    void withoutTheDataRuleNoLogShowsAndAProrationPageHidesTheSumTab() throws Exception {
        // With no grant the list filter is "1 != 1", which matches no row; the proration page type
        // hides the sum tab.
        String out = host.run("open hsas_retcoveroplog taskId=73L pageType=prorationResultDetailPage");
        assertTrue(out.contains("[visible] tabsum = false") && out.contains("0 rows") && out.contains("1 != 1"), out);
        // Closing the viewer also closes the log list embedded in it.
        out = host.run("close");
        assertTrue(out.contains("[close] hsas_retcoveroplog") && out.contains("[close] hsas_resultcoveroplog"), out);
    }
}
