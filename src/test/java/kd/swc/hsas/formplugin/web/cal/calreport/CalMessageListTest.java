package kd.swc.hsas.formplugin.web.cal.calreport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.cal.CalPersonAddTest;

class CalMessageListTest {
    @Test
    void messagesOfARecordListByFileAndOrderAndNarrowToOneFormulasMessage() throws Exception {
        HostScript host = new HostScript();
        host.run(CalPersonAddTest.data("cal-report.txt"));
        String out = host.run("open hsas_calmessage calRecordId=501L", "close");
        assertTrue(out.matches("(?s).*id=703 .*id=702 .*id=701 .*") && !out.contains("其他记录"), out);
        out = host.run("open hsas_calmessage calRecordId=501L pageType=viewDetail formulaId=11L message=出勤天数为0", "close");
        assertTrue(out.contains("1 rows") && out.contains("id=702"), out);
        out = host.run("open hsas_calmessage");
        assertTrue(out.contains("0 rows where [record.id = 0]"), out);
    }
}
