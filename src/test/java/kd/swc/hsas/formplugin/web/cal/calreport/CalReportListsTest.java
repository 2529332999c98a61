/*
 * Checks the lists reached from a calculation record loaded from cal-report.txt. These are the
 * record's messages, the report's message link, the record's persons by outcome or fail reason,
 * and the report form with its counts and groups. Each test builds its own host and reloads the
 * data. Viewing results and exporting are refused until the matching permission is granted. After
 * the grant, the export runs through a progress dialog to a file download.
 */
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
        // Record 501's messages come in the order 703, 702, 701, and no row of another record
        // appears.
        assertTrue(out.matches("(?s).*id=703 .*id=702 .*id=701 .*") && !out.contains("其他记录"), out);
        // The viewDetail page narrows the same record to formula 11 with that message text,
        // leaving one row, 702.
        out = host.run("open hsas_calmessage calRecordId=501L pageType=viewDetail formulaId=11L message=出勤天数为0", "close");
        assertTrue(out.contains("1 rows") && out.contains("id=702"), out);
        // Without calRecordId the list filters on record.id = 0 and shows no rows.
        out = host.run("open hsas_calmessage");
        assertTrue(out.contains("0 rows where [record.id = 0]"), out);
    }

    @Test
    void theReportsMessageListShowsOnlyItsRecordsMessages() throws Exception {
        HostScript host = new HostScript();
        host.run(CalPersonAddTest.data("cal-report.txt"));
        String out = host.run("open hsas_calreport calReportId=501L", "click messagecount");
        // The report's message count opens a list filtered on its record 501 with 3 rows, and
        // message 704 is not among them.
        assertTrue(out.contains("[open] bos_list") && out.contains("3 rows where [record.id = 501]") && !out.contains("id=704"), out);
    }

    @Test
    void personsOfARecordListByOutcomeOrReasonAndOpenTheirResultsWithThePermission() throws Exception {
        HostScript host = new HostScript();
        host.run(CalPersonAddTest.data("cal-report.txt"));
        String out = host.run("open hsas_caldetaillist recordId=501L pageType=total", "close");
        // pageType=total lists both persons of record 501, with the export button hidden.
        assertTrue(out.contains("2 rows where [record.id = 501]") && out.contains("[visible] tbexport = false"), out);
        // A viewPerson page with failType 1 and a fail reason keeps only person 752.
        out = host.run("open hsas_caldetaillist recordId=501L pageType=viewPerson failType=\"1\" failReason=绩效系数缺失", "close");
        assertTrue(out.contains("1 rows") && out.contains("id=752"), out);
        // The success page lists one person; viewing its result fails until the result-view
        // permission is granted.
        out = host.run("open hsas_caldetaillist recordId=501L pageType=success", "select 751", "do donothing_viewcalresultform");
        assertTrue(out.contains("1 rows") && out.contains("[error] 无“详细信息与结果查看”权限，请联系管理员。"), out);
        out = host.run("grant hsas_caltabledetailresult 47150e89000000ac all", "do donothing_viewcalresultform");
        assertTrue(out.contains("[show] hsas_caltabledetailresult (MainNewTabPage) {pkId=801}"), out);
        out = host.run("close", "do donothing_export");
        assertTrue(out.contains("[tip] 无导出权限！"), out);
        // With the export permission, the progress dialog reports the single row, and closing it
        // yields a file download.
        out = host.run("grant hsas_caldetail 4730fc9f000004ae all", "do donothing_export", "sleep 1", "click progressbarap", "close");
        assertTrue(out.contains("total = 共选中1条数据") && out.contains("[download] file:"), out);
    }

    @Test
    void aReportShowsItsCountsAndGroupsOpensThePersonsAndExportsWithThePermission() throws Exception {
        HostScript host = new HostScript();
        host.run(CalPersonAddTest.data("cal-report.txt"));
        String out = host.run("open hsas_calreport calReportId=501L");
        // The report header fills in task name, duration and creator. Row 0 of the group entry
        // holds class F001 with its fail reason and 1 person.
        assertTrue(out.contains("caltaskname = 2025年1月工资") && out.contains("calusetime = 2分5秒") && out.contains("createname = 管理员"), out);
        assertTrue(out.contains("classcode[0] = F001") && out.contains("failreason[0] = 绩效系数缺失") && out.contains("personcount[0] = 1"), out);
        assertTrue(out.contains("messagecount = 3") && out.contains("messagenumber[2] = M003") && out.contains("formula[2] = 绩效公式"), out);
        // failcount opens the fail page. The row's viewperson action passes failType, the reason
        // and an errorElement of null to a viewPerson page.
        out = host.run("click failcount", "close", "row entryentity 0", "do donothing_viewperson", "close");
        assertTrue(out.contains("[show] hsas_caldetaillist (MainNewTabPage) {pageType=fail, recordId=501}")
            && out.contains("{pageType=viewPerson, failType=1, errorElement=null, failReason=绩效系数缺失, recordId=501}"), out);
        // Without the export permission nothing opens.
        out = host.run("do donothing_exportdata");
        assertTrue(out.contains("[tip] 无导出权限！") && !out.contains("[show]"), out);
        out = host.run("grant hsas_calreport 4730fc9f000004ae all", "do donothing_exportdata", "sleep 1", "click progressbarap", "close");
        assertTrue(out.contains("total = 共选中1条数据") && out.contains("progress = 100%") && out.contains("[download] file:"), out);
    }
}
