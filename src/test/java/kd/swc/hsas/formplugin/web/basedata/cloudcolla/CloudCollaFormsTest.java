/*
 * Drives the payroll collaboration forms through HostScript: the activity list, the activity
 * template, the collaboration rule page and the policy page with its rule designer. Setup seeds
 * three applications, two in cloud 91 and one in cloud 92, and four activities, where 3002 and
 * 3003 name 3001 as their predecessor. Setup then opens the activity list. The policy tests pass
 * the result and policy JSON as quoted open arguments, so each quote level needs its own escaping.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.swc.hsas.formplugin.HostScript;

class CloudCollaFormsTest {
    /**
     * The result list names one parameter, the salary file's payroll group id, which the designer
     * shows as the target of each rule's result.
     */
    private static final String RESULT = "resultParamStr=\"{\\\"resultList\\\":[{\\\"param\\\":\\\"hsas_salaryfile.hsas_salaryfile.payrollgroup.id\\\"}]}\"";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bos_devportal_bizapp [{\"id\":2001,\"number\":\"hsas\",\"name\":\"薪资核算\",\"bizcloud\":{\"id\":91}},"
                + "{\"id\":2002,\"number\":\"hcsi\",\"name\":\"社保\",\"bizcloud\":{\"id\":91}},{\"id\":2004,\"number\":\"hrpi\",\"name\":\"人员\",\"bizcloud\":{\"id\":92}}]",
            "put hsas_payrollact [{\"id\":3001,\"number\":\"ACT01\",\"name\":\"新建档案\",\"bizapp\":{\"id\":2001},\"issyspreset\":true},"
                + "{\"id\":3002,\"number\":\"ACT02\",\"name\":\"发放设置\",\"bizapp\":{\"id\":2001},\"prepayrollact\":{\"id\":3001}},"
                + "{\"id\":3003,\"number\":\"ACT03\",\"name\":\"人员变动\",\"bizapp\":{\"id\":2001},\"prepayrollact\":{\"id\":3001}},"
                + "{\"id\":3004,\"number\":\"SI01\",\"name\":\"社保档案\",\"bizapp\":{\"id\":2002}}]",
            "open hsas_payrollact_list");
    }

    @Test
    void activityListOffersOnlyApplicationsOfTheDefaultClouds() throws Exception {
        // Only the application column is narrowed to cloud 91, in both its F7 and its column
        // filter. The number column gets no filter.
        String out = host.run("filterf7 bizapp.name", "filterf7 number");
        assertTrue(out.contains("bizapp.name filters [bizcloud in [91]], column filters [bizcloud in [91]]"), out);
        assertTrue(out.contains("number filters [], column filters []"), out);
    }

    @Test
    void templateTakesActivitiesOfItsApplicationInPredecessorOrder() throws Exception {
        // A row needs an application first. The application F7 limits numbers to a fixed set, so
        // app 2004 is absent, and the activity list shows the three activities of app 2001 ordered
        // by number.
        String out = host.run("open hsas_payrollactgtpl", "do newentry", "f7 bizapp", "set bizapp 2001", "do newentry");
        assertTrue(out.contains("[tip] 请先选择“协作应用”。"), out);
        assertTrue(out.contains("filters [number in [hsas, hcsi, itc]]") && !out.contains("人员(2004)"), out);
        assertTrue(out.contains("[list] hsas_payrollact: 3 rows where [bizapp = '2001'] order by number"), out);
        // Picking 3002 before 3001 still puts predecessor 3001 first, marks it must-execute and
        // locks that flag, and gives 3002 sequence 2. The next pick then excludes both activities.
        out = host.run("pick 3002,3001", "get payrollact 0", "get ismustexecute 0", "get executeseq 1", "do newentry");
        assertTrue(out.contains("payrollact = 新建档案(3001)") && out.contains("ismustexecute = true") && out.contains("executeseq = 2"), out);
        assertTrue(out.contains("[enable] ismustexecute[0] = false"), out);
        assertTrue(out.contains("1 rows where [id not in [3001, 3002], bizapp = '2001']"), out);
        // After the template is saved and reopened, the application field is locked.
        out = host.run("pick 3003", "set number T1", "do save", "close", "open hsas_payrollactgtpl pk=last");
        assertTrue(out.contains("[saved] hsas_payrollactgtpl") && out.contains("[enable] bizapp = false"), out);
    }

    @Test
    void predecessorsStayAheadOfTheirSuccessors() throws Exception {
        host.run("open hsas_payrollactgtpl", "set bizapp 2001", "do newentry", "pick 3001,3002");
        // 3001 cannot be deleted alone while 3002 follows it, and moves that would put 3002 ahead
        // of 3001 are cancelled.
        String out = host.run("selectrows entryentity 0", "do deleteentry", "selectrows entryentity 1", "do moveentryup",
            "selectrows entryentity 0", "do moveentrydown");
        assertTrue(out.contains("[tip] “新建档案”是“发放设置”的前置协作活动，不允许单独删除。"), out);
        assertTrue(out.contains("moveentryup cancelled") && out.contains("moveentrydown cancelled"), out);
        // Once 3003 is added, deleting 3001 alone fails validation. Deleting all three rows
        // together is allowed.
        out = host.run("do newentry", "pick 3003", "selectrows entryentity 0", "do deleteentry");
        assertTrue(out.contains("[message] 数据校验错误") && out.contains("deleteentry cancelled"), out);
        out = host.run("selectrows entryentity 0,1,2", "do deleteentry");
        assertTrue(out.contains("deleteentry done"), out);
    }

    @Test
    void changingTheApplicationAsksAndCancelPutsTheOldOneBack() throws Exception {
        host.run("open hsas_payrollactgtpl", "set bizapp 2001", "do newentry", "pick 3001");
        // Changing the application asks first. Cancel restores 2001 and keeps the rows, while Yes
        // clears the rows.
        String out = host.run("set bizapp 2002", "answer Cancel", "get bizapp", "get payrollact 0");
        assertTrue(out.contains("[confirm] CALLBACK_BIZ_APP_CHANGED: 修改协作应用，将清空协作活动及执行顺序，是否继续？"), out);
        assertTrue(out.contains("bizapp = 薪资核算(2001)") && out.contains("payrollact = 新建档案(3001)"), out);
        out = host.run("set bizapp 2002", "answer Yes", "get payrollact 0");
        assertTrue(out.contains("[entry] entryentity cleared") && out.contains("payrollact = null"), out);
    }

    @Test
    void cancelAfterClearingTheApplicationStillAsksOnTheNextChange() throws Exception {
        // Clearing the application and cancelling must keep the old application remembered, so a
        // later change still asks.
        host.run("open hsas_payrollactgtpl", "set bizapp 2001", "do newentry", "pick 3001", "set bizapp null", "answer Cancel");
        String out = host.run("set bizapp 2002");
        assertTrue(out.contains("[confirm] CALLBACK_BIZ_APP_CHANGED: 修改协作应用，将清空协作活动及执行顺序，是否继续？"), out);
    }

    @Test
    void templateOpenedFromARuleHidesModify() throws Exception {
        // The template is saved and both pages are closed before the rule page opens. A template
        // opened from the rule page hides its modify button.
        host.run("open hsas_payrollactgtpl", "set bizapp 2001", "do save", "close", "close", "open hsas_payrollactg");
        assertTrue(host.run("open hsas_payrollactgtpl pk=last").contains("[visible] bar_modify = false"));
    }

    @Test
    void newPolicyShowsItsTipAndDefaultResultFiltersFollowTheRuleStrategy() throws Exception {
        // Tip 8101 matches the entity 8001 and field payrollgroup passed to the page, so its text
        // shows as a hint. With strategy 7 the default-result filter fixes org to create org 100,
        // and a rule date moves into the default result while the date field is cleared.
        host.run("put bos_entityobject {\"id\":8001,\"number\":\"hsas_salaryfile\"}",
            "put hsas_payrollactgtips {\"id\":8101,\"entityobject\":{\"id\":8001},\"fieldnumber\":\"payrollgroup\",\"content\":\"发放组提示\"}",
            "close", "open hsas_payrollactg", "set ctrlstrategy 7");
        String out = host.run("open hsas_policyconfig sceneId=5L createOrg=\"100\" entityobject=\"8001\" fieldnumber=\"payrollgroup\" " + RESULT,
            "set retrundefault true", "set ruledate 2025-05-01");
        assertTrue(out.contains("[value] number = PL") && out.contains("[hint] ruletips 发放组提示"), out);
        assertTrue(out.contains("\\\"property\\\":\\\"org\\\",\\\"value\\\":100}") && out.contains("[visible] flexreturndefault = true"), out);
        assertTrue(out.contains("defaultresultap date = 2025-05-01") && out.contains("ruledate = null"), out);
        // With strategy 5 and the right granted on orgs 100 and 200, the filter becomes org in
        // those two orgs. No entity or field argument is passed, so no hint appears.
        host.run("close", "grant hsas_payrollactg 47150e89000000ac 100", "grant hsas_payrollactg 47150e89000000ac 200", "set ctrlstrategy 5");
        out = host.run("open hsas_policyconfig sceneId=5L createOrg=\"100\" " + RESULT, "set retrundefault true");
        assertTrue(out.contains("\\\"cP\\\":\\\"in\\\",\\\"property\\\":\\\"org\\\",\\\"value\\\":[100,200]"), out);
        assertFalse(out.contains("[hint]"), out);
    }

    @Test
    void rulesOfAPolicyAreUpsertedByNumberFromTheDesigner() throws Exception {
        String policy = "hrPolicy=\"{\\\"number\\\":\\\"PL001\\\",\\\"name\\\":\\\"策略\\\",\\\"entryRuleList\\\":[{\\\"ruleNumber\\\":\\\"R001\\\",\\\"ruleName\\\":\\\"总公司\\\"}]}\"";
        // Clicking row 0's rule number opens the designer, and on OK the rule name, filter text
        // and result are written back to row 0.
        String out = host.run("open hsas_policyconfig sceneId=5L createOrg=\"100\" " + RESULT + " " + policy, "link entryrulelist rulenumber 0");
        assertTrue(out.contains("rulenumber[0] = R001") && out.contains("[show] hsas_ruledesignconfig (Modal)"), out);
        out = host.run("set rulename 总公司新", "filtergrid filtergridap {\"filterRow\":[{\"fieldName\":\"org\",\"compareType\":\"=\",\"value\":[{\"value\":\"100\"}]},"
            + "{\"fieldName\":\"paystatus\",\"compareType\":\"in\",\"value\":[{\"value\":\"1\"},{\"value\":\"2\"}]}]}", "set resultvalue 401", "click btnok");
        assertTrue(out.contains("rulename[0] = 总公司新") && out.contains("filterconditionstr[0] = org = 100 且 paystatus in 1,2"), out);
        assertTrue(out.contains("filterresultstr[0] = hsas_salaryfile.hsas_salaryfile.payrollgroup.id = 401"), out);
        // A rule that is added and then closed without OK gets no number. A confirmed one gets a
        // number starting with RL.
        out = host.run("item ruletoolbar baraddrule", "close", "get rulenumber 1", "item ruletoolbar baraddrule", "set rulename 分公司", "click btnok");
        assertTrue(out.contains("rulenumber = null") && out.contains("rulenumber[1] = RL") && out.contains("rulename[1] = 分公司"), out);
        out = host.run("selectrows entryrulelist 0", "item ruletoolbar btndeleterule");
        assertTrue(out.contains("entryrulelist rows [0] deleted"), out);
    }

    @Test
    void storedDefaultResultOfAPolicyIsKeptWhenItOpens() throws Exception {
        // The stored results hold value 401 for payrollgroup, and isDefaultResult is true, so
        // opening the policy shows the default-result area with that value kept.
        String policy = "hrPolicy=\"{\\\"number\\\":\\\"PL002\\\",\\\"isDefaultResult\\\":true,\\\"entryRuleList\\\":[],"
            + "\\\"results\\\":\\\"{\\\\\\\"resultList\\\\\\\":[{\\\\\\\"param\\\\\\\":\\\\\\\"payrollgroup\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"401\\\\\\\"}]}\\\"}\"";
        String out = host.run("open hsas_policyconfig sceneId=5L createOrg=\"100\" " + RESULT + " " + policy);
        assertTrue(out.contains("[visible] flexreturndefault = true"), out);
        // Casts the top form's defaultresultap control to DefaultResult so the test can read its
        // JSON value directly.
        String value = ((kd.bos.ext.hr.ruleengine.controls.DefaultResult) Forms.top().getControl("defaultresultap")).getValue();
        assertTrue(value.contains("\"value\":\"401\""), value);
    }
}
