/*
 * Tests person sync from the HR employee table into the salary-side employee list. It covers
 * selected rows synced inline, everyone synced in the background after a confirm, persons picked
 * from the HR list, and sync by condition. Each test starts from three enterprises' worth of HR
 * data and opens the list. Results appear as tips and titles with success and failure counts, and
 * in the list as it looks when reopened.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SyncPersonTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // All three HR employees are current. On the salary side, 301 has a stale number, and 309
        // has no HR employee or person record at all.
        host.run("put hbss_enterprise [{\"id\":51,\"name\":\"总公司\"},{\"id\":52,\"name\":\"分公司\"}]",
            "put hrpi_person [{\"id\":201,\"number\":\"P001\",\"name\":\"张三\"},{\"id\":202,\"number\":\"P002\",\"name\":\"李四\"},{\"id\":203,\"number\":\"P003\",\"name\":\"王五\"}]",
            "put hrpi_employee [{\"id\":301,\"empnumber\":\"E001\",\"person\":{\"id\":201},\"enterprise\":{\"id\":51},\"iscurrentversion\":true},"
                + "{\"id\":302,\"empnumber\":\"E002\",\"person\":{\"id\":202},\"enterprise\":{\"id\":51},\"iscurrentversion\":true},"
                + "{\"id\":303,\"empnumber\":\"E003\",\"person\":{\"id\":203},\"enterprise\":{\"id\":52},\"iscurrentversion\":true}]",
            "put hsas_employee [{\"id\":301,\"empnumber\":\"old\",\"person\":{\"id\":201},\"datasource\":\"C\"},{\"id\":309,\"empnumber\":\"E009\",\"person\":{\"id\":209},\"datasource\":\"C\"}]",
            "open hsas_employee_list");
    }

    @Test
    void selectedRowsSyncInlineAndTheTipOpensTheirProgress() throws Exception {
        String out = host.run("select 301,309", "do donothing_syncdata");
        // Of the two selected rows, 301 matches an HR employee and succeeds, while 309 matches
        // nothing and fails.
        assertTrue(out.contains("正在同步人员（批次号为:SYNC") && out.contains("共2条人员数据，同步成功1条，失败1条"), out);
        assertTrue(out.contains("[text] title = 共2条人员数据，同步成功1条，失败1条"), out);
        out = host.run("click btn_viewsyncmonitor");
        assertTrue(out.contains("[list] hsas_syncpersonmonitor: 1 rows"), out);
        // the first tip closed without viewing opens nothing
        out = host.run("close", "close", "open hsas_employee_list");
        // Once reopened, row 301 carries the HR number E001 and the person's name.
        assertTrue(!out.contains("hsas_syncpersonmonitor") && out.contains("id=301 empnumber=E001 person.name=张三"), out);
    }

    @Test
    void noSelectionAsksThenSyncsEveryoneInTheBackground() throws Exception {
        String out = host.run("select", "do donothing_syncdata");
        // With nothing selected, sync asks before it covers everyone.
        assertTrue(out.contains("[confirm] syncallperson: 您未选中列表数据"), out);
        out = host.run("answer Yes", "sleep 1", "close", "open hsas_employee_list");
        // After Yes and a sleep for the background job, the list holds four rows: the three HR
        // employees plus 309.
        assertTrue(out.contains("正在同步人员") && out.contains("hsas_employee: 4 rows") && out.contains("id=303 empnumber=E003 person.name=王五"), out);
    }

    @Test
    void personsPickedFromTheHrListAreSynced() throws Exception {
        host.run("do donothing_addperson");
        String out = host.run("select 302,303", "item toolbarap syncdata");
        // The HR picker hands both employee ids and their count to the sync, and both succeed.
        assertTrue(out.contains("returns {empIdList=[302, 303], dataCount=2}") && out.contains("共2条人员数据，同步成功2条，失败0条"), out);
    }

    @Test
    void conditionSyncCountsMatchesAndRefusesAnEmptyRange() throws Exception {
        host.run("do donothing_syncpersonnew");
        String out = host.run("set empnumberorname_tag E404", "do donothing_query");
        // A keyword that matches no one shows a tip, and the dialog stays open.
        assertTrue(out.contains("[tip] 未查询出数据，请重新确定需同步的人员数据范围。") && !out.contains("[close]"), out);
        out = host.run("set empnumberorname_tag null", "set enterprise [51]", "do donothing_syncdata", "answer Yes");
        // Enterprise 51 matches employees 301 and 302, so the confirm text counts 2.
        assertTrue(out.contains("将同步所有数据（2条），确定同步？") && out.contains("共2条人员数据，同步成功2条，失败0条"), out);
    }
}
