/*
 * Tests the insurance data list: one column per insurance item, and the dialog that changes the
 * withholding month of the selected rows. Setup runs only the put lines of the data file, so each
 * test grants its own rights.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class InsuranceDataListTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        // Made new for each test; later run calls continue on the forms left open by earlier ones.
        host = new HostScript();
        // employees, insurance items (amount, quantity, text, one disabled) and two rows of scripts/insurancedata.txt
        for (String line : Files.readAllLines(Paths.get("scripts/insurancedata.txt"))) {
            // Grant lines are skipped here, which leaves the permission test below without the
            // change-month right.
            if (line.startsWith("put ")) {
                host.run(line);
            }
        }
    }

    @Test
    void dataShowsOneColumnPerItemAndTheWithholdingMonthIsChanged() throws Exception {
        String out = host.run("grant hsas_insurancedata 3Q7TKGWMZR10 all", "open hsas_insurancedata_list");
        // Items 501 and 502 appear as columns named by their ids after the fixed fields.
        assertTrue(out.contains("[columns] [employee.empnumber, employee.name, withholddate, perioddate, usestatus, 501, 502]"), out);
        // Row 12 has no value for item 502, so it prints null.
        assertTrue(out.contains("[row] id=12 employee.empnumber=E002") && out.contains("501=620 502=null")
            && out.contains("[row] id=11 employee.empnumber=E001") && out.contains("501=800.50 502=1"), out);
        // The day picked is dropped: 2025-03-15 comes back as month 2025-03 and is stored as
        // 2025-03-01.
        out = host.run("select 11,12", "do changgewithholddate", "set withholddate 2025-03-15", "set withholdtype 1", "do donothing_ok");
        assertTrue(out.contains("[show] hsas_changewithholddate (Modal)")
            && out.contains("[close] hsas_changewithholddate returns {withholdtype=1, withholddate=2025-03}")
            && out.contains("[operation] changgewithholddateop done\n  [list] hsas_insurancedata: 2 rows"), out);
        // Only row 11 changes; the used row keeps its February month.
        assertTrue(out.contains("E001 employee.name=张三 withholddate=2025-03-01 perioddate=2025-01-01")
            && out.contains("withholddate=2025-02-01 perioddate=2025-02-01 usestatus=1"), out);
    }

    @Test
    void onlyUnusedRowsAndOnlyGrantedUsersChangeTheMonth() throws Exception {
        host.run("open hsas_insurancedata_list");
        // Row 12 is already used, so it is refused before the dialog opens.
        String out = host.run("select 12", "do changgewithholddate");
        assertTrue(out.contains("[error] 仅支持对使用状态为“未使用”的社保数据调整代扣年月。") && !out.contains("[show]"), out);
        // Row 11 passes the status check, but with no right granted the confirmation is refused
        // and the dialog stays open.
        out = host.run("select 11", "do changgewithholddate", "set withholddate 2025-03-15", "do donothing_ok");
        assertTrue(out.contains("[error] 无“社保数据查询”的“调整代扣年月”权限，请联系管理员。") && !out.contains("[close]"), out);
        // The close ends the dialog, and the push-log button opens the push log list in a new tab.
        out = host.run("close", "do donothing_viewpushlog");
        assertTrue(out.contains("[show] bos_list (MainNewTabPage) {isHsas=true}") && out.contains("[list] hcsi_insurpushlog"), out);
    }
}
