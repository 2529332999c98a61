package kd.swc.hsas.formplugin.web.cal.calreport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.cal.CalPersonAddTest;

class CalReportListsTest {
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

    @Test
    void personsOfARecordListByOutcomeOrReasonAndOpenTheirResultsWithThePermission() throws Exception {
        HostScript host = new HostScript();
        host.run(CalPersonAddTest.data("cal-report.txt"));
        String out = host.run("open hsas_caldetail recordId=501L pageType=total", "close");
        assertTrue(out.contains("2 rows where [record.id = 501]") && out.contains("[visible] tbexport = false"), out);
        out = host.run("open hsas_caldetail recordId=501L pageType=viewPerson failType=\"1\" failReason=绩效系数缺失", "close");
        assertTrue(out.contains("1 rows") && out.contains("id=752"), out);
        out = host.run("open hsas_caldetail recordId=501L pageType=success", "select 751", "do donothing_viewcalresultform");
        assertTrue(out.contains("1 rows") && out.contains("[error] 无“详细信息与结果查看”权限，请联系管理员。"), out);
        out = host.run("grant hsas_caltabledetailresult 47150e89000000ac all", "do donothing_viewcalresultform");
        assertTrue(out.contains("[show] hsas_caltabledetailresult (MainNewTabPage) {pkId=801}"), out);
    }
}
