/*
 * Checks the accumulator member page opened for one person. The rows come from the loaded
 * accumulator data, and values are formatted to the scale passed in.
 */
package kd.swc.hsas.formplugin.web.accumulator.accmember;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.accumulator.AccData;

class AccMemberTest {
    @Test
    void personMembersShowValueAndAccumulatedShare() throws Exception {
        HostScript host = AccData.host();
        // Person 801 has stored members, so only those rows are shown, with two decimals from
        // scale 2; row 1 shows both its value and its accumulated share.
        String out = host.run("open hsas_accmember accId=301L calTaskId=601L calPersonId=801L scale=2",
            "get itemname 0", "get initvalue 0", "get itemname 1", "get initvalue 1", "get accresultvalue 1");
        assertTrue(out.contains("itemname = 基本工资") && out.contains("initvalue = 10000.13"), out);
        assertTrue(out.contains("itemname = 岗位津贴") && out.contains("initvalue = 2000.00") && out.contains("accresultvalue = 1000.00"), out);
        assertTrue(!out.contains("row 2 added"), "the business item is not in the person's stored members: " + out);
    }

    @Test
    void withoutStoredMembersEveryUsedMemberIsShownAndWithoutCalcTableNoValue() throws Exception {
        HostScript host = AccData.host();
        // Person 802 has no stored members, so each used member gets a row: three rows, 0 to 2.
        // Without a calculation table, the values stay null.
        String out = host.run("open hsas_accmember accId=301L calTaskId=601L calPersonId=802L scale=2",
            "get itemname 2", "get initvalue 0");
        assertTrue(out.contains("row 2 added") && !out.contains("row 3 added"), "the unused member is left out: " + out);
        assertTrue(out.contains("itemname = 加班时长") && out.contains("initvalue = null"), out);
    }
}
