/*
 * Tests the work-role editor of a salary file through a scripted host. It covers adding a row from
 * the person's positions, the position picker's filter, pay date checks, the confirms before
 * saving or changing a role, and the history list. data() puts four positions, one salary file and
 * a relation whose row 0 is the main role 101. The person file page is opened before the editor,
 * and the editor gets the person and salary file ids as parameters.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class EmpPosOrgRelEditTest {
    private HostScript host;

    /**
     * Positions 101 and 102 belong to person 5001 and have istimeremained "1". Position 103 has
     * istimeremained "0", and 104 belongs to person 5002. The file's firstbsed is 2024-01-01.
     */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_depemp [{\"id\":1000000000101,\"number\":\"POS-A\",\"name\":\"主岗\",\"person\":{\"id\":5001},\"otclassify\":{\"id\":1010},\"istimeremained\":\"1\",\"startdate\":\"2024-01-01\",\"enddate\":\"2099-12-31\"},"
                + "{\"id\":1000000000102,\"number\":\"POS-B\",\"name\":\"兼岗\",\"person\":{\"id\":5001},\"otclassify\":{\"id\":1010},\"istimeremained\":\"1\",\"startdate\":\"2024-06-01\",\"enddate\":\"2024-12-31\"},"
                + "{\"id\":1000000000103,\"number\":\"POS-C\",\"name\":\"已结束\",\"person\":{\"id\":5001},\"otclassify\":{\"id\":1010},\"istimeremained\":\"0\",\"startdate\":\"2023-01-01\"},"
                + "{\"id\":1000000000104,\"number\":\"POS-D\",\"name\":\"他人岗\",\"person\":{\"id\":5002},\"otclassify\":{\"id\":1010},\"istimeremained\":\"1\",\"startdate\":\"2024-01-01\"}]",
            "put hsas_salaryfile {\"id\":1000000000031,\"number\":\"SF001\",\"firstbsed\":\"2024-01-01\",\"depemp\":{\"id\":1000000000101}}",
            "put hsas_empposorgrel {\"id\":1000000000201,\"salaryfile\":{\"id\":1000000000031},\"entryentity\":[{\"workrole\":{\"id\":1000000000101},\"ismainworkrole\":\"1\",\"paystartdate\":\"2024-01-01\"}]}",
            "open hsas_personfile",
            "open hsas_empposorgrel pk=1000000000201L personhrid=\"5001\" salaryfileid=\"1000000000031\"");
    }

    @Test
    void workRoleIsAddedFromThePersonsPositionsAndSaved() throws Exception {
        // The add command opens the picker and "close [id]" returns position 102. The new row 1
        // takes its name, gets ismainworkrole 0 and takes paystartdate from the position's
        // startdate 2024-06-01.
        String out = host.run("do donothing_addnew", "close [1000000000102]", "set payenddate 2024-12-31 1", "do save");
        assertTrue(out.contains("[value] workrole[1] = 兼岗(1000000000102)") && out.contains("[value] ismainworkrole[1] = 0")
            && out.contains("[value] paystartdate[1] = 2024-06-01"), out);
        assertTrue(out.contains("[saved] hsas_empposorgrel 1000000000201"), out);
    }

    @Test
    void pickerOffersOnlyThisPersonsOpenPositionsAndMainRowsAreLocked() throws Exception {
        // The picker lists only 5001's positions with istimeremained "1", so 103 and 104 are
        // absent.
        String out = host.run("f7 workrole 0");
        assertTrue(out.contains("主岗(1000000000101)") && out.contains("兼岗(1000000000102)"), out);
        assertFalse(out.contains("已结束") || out.contains("他人岗"), out);
        host.run("close");
        // Reopened without the person parameters, the main row's work role is disabled and modify
        // is hidden.
        out = host.run("open hsas_empposorgrel pk=1000000000201L");
        assertTrue(out.contains("[enable] workrole[0] = false") && out.contains("[visible] modify = false"), out);
    }

    @Test
    void payDatesAreCheckedAgainstEachOtherTheRoleAndTheFile() throws Exception {
        host.run("do donothing_addnew", "close [1000000000102]");
        // An end date of 2024-03-01 is before the row's pay start, 2024-06-01, and before the
        // position's start, so two errors follow, each prefixed by the position number.
        String out = host.run("set payenddate 2024-03-01 1");
        assertTrue(out.contains("[error] POS-B：算薪结束日期应晚于或等于算薪开始日期，请重新选择。")
            && out.contains("[error] POS-B：算薪结束日期应晚于或等于开始日期，请重新选择。"), out);
        // 2023-12-01 is earlier than the file's firstbsed of 2024-01-01.
        out = host.run("set paystartdate 2023-12-01 1");
        assertTrue(out.contains("[error] POS-B：算薪开始日期应晚于或等于薪资档案的最早生效日期，请重新选择。"), out);
        // With errors still standing, save is cancelled without any confirm.
        out = host.run("do save");
        assertTrue(out.contains("[operation] save cancelled") && !out.contains("[confirm]"), out);
    }

    @Test
    void payStartOutsideTheRoleAsksBeforeSaving() throws Exception {
        // 2024-05-01 is on or after firstbsed but before position 102's start, so save only asks.
        // Cancel saves nothing, while Yes saves the relation.
        host.run("do donothing_addnew", "close [1000000000102]", "set paystartdate 2024-05-01 1");
        String out = host.run("do save", "answer Cancel");
        assertTrue(out.contains("[confirm] callback_beforeEmpStartDate_save: POS-B：算薪开始日期超出所选岗位的日期范围，请确认是否继续？")
            && !out.contains("[saved]"), out);
        out = host.run("do save", "answer Yes");
        assertTrue(out.contains("[saved] hsas_empposorgrel 1000000000201"), out);
    }

    @Test
    void changingTheWorkRoleAsksAndYesResetsTheDates() throws Exception {
        host.run("do donothing_addnew", "close [1000000000102]", "set payenddate 2024-12-31 1");
        // Answering No restores the previous role, which is the last value output.
        String out = host.run("set workrole 1000000000101 1", "answer No");
        assertTrue(out.contains("更改岗位，会更新“算薪开始日期”和“算薪结束日期”，是否继续？")
            && out.endsWith("[value] workrole[1] = 兼岗(1000000000102)"), out);
        // On Yes, switching to main position 101 marks the row main, sets its start to 2024-01-01,
        // clears the end date and disables the role field.
        out = host.run("set workrole 1000000000101 1", "answer Yes");
        assertTrue(out.contains("[value] ismainworkrole[1] = 1") && out.contains("[value] paystartdate[1] = 2024-01-01")
            && out.contains("[value] payenddate[1] = null") && out.contains("[enable] workrole[1] = false"), out);
    }

    @Test
    void historyListsThePastVersionsOfTheCurrentRow() throws Exception {
        // Record 105 is a past version of 101. The history list filters on boid 101 and
        // iscurrentversion false and finds only that row.
        String out = host.run("put hsas_depemp {\"id\":1000000000105,\"boid\":1000000000101,\"number\":\"POS-A\",\"iscurrentversion\":false}",
            "row entryentity 0", "do donothing_viewhis");
        assertTrue(out.contains("[show] bos_list (MainNewTabPage) {option=showhisversion, hisinfolist=hisinfolist, boid=1000000000101}"), out);
        assertTrue(out.contains("[list] hsas_depemp: 1 rows where [boid = 1000000000101, iscurrentversion = false]")
            && out.contains("[row] id=1000000000105"), out);
    }
}
