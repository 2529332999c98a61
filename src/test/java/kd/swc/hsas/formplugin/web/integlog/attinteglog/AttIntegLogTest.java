/*
 * Tests the attendance integration logs: the summary list, the page of failed details on the
 * summary form, and a failed detail's item log. Setup runs the put and grant lines of the data
 * file, where batch 101 pushed data and batch 102 withdrew it. Each item-log check selects a
 * detail row first, because the log is opened for the selected row.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class AttIntegLogTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // a push batch (two of three detail logs failed) and a withdraw batch of scripts/attinteglog.txt
        for (String line : Files.readAllLines(Paths.get("scripts/attinteglog.txt"))) {
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
    }

    @Test
    void summaryListSummaryFormAndItemLogOfAFailedDetail() throws Exception {
        String out = host.run("open hsas_attintegsumlog_list");
        // Time taken is shown as hours, minutes and seconds, such as 01:02:05.
        assertTrue(out.contains("failquantity=2 timeconsumedisplay=01:02:05") && out.contains("timeconsumedisplay=00:00:59"), out);
        out = host.run("select 101", "do view");
        // Only failed details 201 and 203 are listed, and both fit on page 1.
        assertTrue(out.contains("[page] entryentity page 1, 2 of 2 rows") && out.contains("id=201, status=1}")
            && out.contains("id=203, status=1}") && !out.contains("id=202"), out);
        // The item log opens as a modal list for the selected detail; the log columns follow the
        // batch's operation type and store page.
        out = host.run("selectrows entryentity 0", "do donothing_detail");
        assertTrue(out.contains("[show] bos_listf7 (Modal) {operationType=1, storePage=0}")
            && out.contains("[columns] [attitem.number, attitem.name, attstartdate, attenddate, reason]")
            && out.contains("reason=未找到薪资档案") && out.contains("reason=数据已被锁定"), out);
        out = host.run("close", "selectrows entryentity 1", "do donothing_detail");
        // The second row's item log is filtered on detail 203, and its reason is empty.
        assertTrue(out.contains("where [integdetailedlog = 203]") && out.contains("reason=\n") || out.endsWith("reason="), out);
    }

    @Test
    void pageCountLeavesOutFailedDetailsOutsideTheUsersOrgs() throws Exception {
        // A fresh host replaces the one from setup and loads only put lines, so the grants below
        // are the only rights in force.
        host = new HostScript();
        for (String line : Files.readAllLines(Paths.get("scripts/attinteglog.txt"))) {
            if (line.startsWith("put ")) {
                host.run(line);
            }
        }
        // The detail-log right covers org 100 only, and depemp 52 is placed in org 200, which
        // removes detail 203 from both the count and the rows.
        String out = host.run("grant hsas_attintegdetaillog 47150e89000000ac 100", "put hrpi_depemp {\"id\":52,\"adminorg\":{\"id\":200}}",
            "open hsas_attintegsumlog_list", "select 101", "do view");
        assertTrue(out.contains("[page] entryentity page 1, 1 of 1 rows") && out.contains("id=201,") && !out.contains("id=203"), out);
    }

    @Test
    void withdrawLogsHideColumnsByTheirStorePage() throws Exception {
        // Withdraw batch 102, with its store page from the file, labels items as attbizitem.
        host.run("open hsas_attintegsumlog_list", "select 102", "do view");
        String out = host.run("selectrows entryentity 0", "do donothing_detail");
        assertTrue(out.contains("[columns] [attbizitem.number, attbizitem.name, attstartdate, attenddate, reason]"), out);
        // The two close calls end the item log and the summary form; storepage is then changed to
        // 0 before reopening.
        host.run("close", "close", "put hsas_attintegsumlog {\"id\":102,\"batchversionid\":\"B2025-02\",\"operationtype\":\"2\",\"storepage\":\"0\"}",
            "select 102", "do view");
        out = host.run("selectrows entryentity 0", "do donothing_detail");
        // With store page 0 the same log shows bizitem columns and a single bsed date.
        assertTrue(out.contains("[columns] [bizitem.number, bizitem.name, bsed, reason]"), out);
    }
}
