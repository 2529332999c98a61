/*
 * Drives the payroll activity group edit form (hsas_payrollactg) through scripted host commands
 * and checks the text each run prints. The setup seeds an org, an entity, a trigger collaboration
 * with one field row that must be input and carries a rule, two activities where 3003 names 3001
 * as its predecessor, two templates and a scene whose output param is that same field. It then
 * opens the form and fills name, org and scene. Each test starts from that open form and first
 * picks template 4001, because the activity rows, the field rule tree and the must-execute checks
 * all come from it.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.host.Forms;
import kd.swc.hsas.formplugin.HostScript;

class PayRollActGrpEditTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        // A fresh host per test keeps stored records and open forms from one test out of the next.
        host = new HostScript();
        host.run("put bos_org {\"id\":100,\"name\":\"总公司\"}",
            "put bos_devportal_bizapp {\"id\":2001,\"number\":\"hsas\",\"name\":\"薪资核算\"}",
            "put bos_entityobject {\"id\":8001,\"number\":\"hsas_salaryfile\",\"name\":\"薪资档案\"}",
            "put hsas_triggercolla {\"id\":7001,\"entityobject\":{\"id\":8001},\"ismustfieldmapping\":\"0\",\"exeparamentryentity\":["
                + "{\"pfieldkey\":\"payrollgroup\",\"pfieldname\":\"薪酬发放组\",\"pismustinput\":true,\"pissetrule\":true}]}",
            "put hsas_payrollact [{\"id\":3001,\"name\":\"新建档案\",\"issyspreset\":true,\"entryentity\":[{\"triggercolla\":{\"id\":7001}}]},"
                + "{\"id\":3003,\"name\":\"人员变动\",\"prepayrollact\":{\"id\":3001}}]",
            "put hsas_payrollactgtpl [{\"id\":4001,\"name\":\"入职模板\",\"entryentity\":[{\"payrollact\":{\"id\":3001},\"executeseq\":1,\"ismustexecute\":true},"
                + "{\"payrollact\":{\"id\":3003},\"executeseq\":2}]},{\"id\":4002,\"name\":\"变动模板\",\"entryentity\":[{\"payrollact\":{\"id\":3003}}]}]",
            "put brm_scene {\"id\":901,\"name\":\"入职场景\",\"sceneoutputparams\":[{\"param\":\"payrollgroup\"}]}",
            "open hsas_payrollactg", "set name 入职协作", "set createorg 100", "set scene 901");
    }

    @Test
    void templateFillsActivitiesAndFieldRulesAreSavedAsPolicies() throws Exception {
        // Template 4001 lists 3001 (seq 1, must execute) then 3003 (seq 2), so the rows must come
        // out in that order, the execute flag must be disabled, the tree must get node L1#3001,
        // and a policy config tab must open for the payrollgroup field.
        String out = host.run("set payrollactgtpl 4001");
        assertTrue(out.contains("payrollact[0] = 新建档案(3001)") && out.contains("payrollact[1] = 人员变动(3003)"), out);
        assertTrue(out.contains("[enable] isexecute[0] = false") && out.contains("[tree] L1#3001 新建档案"), out);
        assertTrue(out.contains("[show] hsas_policyconfig (NewTabPage)") && out.contains("fieldnumber=payrollgroup"), out);
        // With the default-result box ticked but no value set yet, saving must not produce a
        // brm_policy.
        out = host.run("set retrundefault true", "switch hsas_payrollactg", "do save");
        assertFalse(out.contains("[saved] brm_policy"), out);
        // The node key joins level, activity 3001, trigger collaboration 7001, entity 8001 and
        // field key, matching the ids seeded above.
        host.run("node fieldruletree L3#3001#7001#8001#payrollgroup", "set retrundefault true");
        ((DefaultResult) Forms.top().getControl("defaultresultap")).setValue("{\"resultList\":[{\"param\":\"payrollgroup\",\"value\":\"401\"}]}");
        // Once a default value has been written into the control, the save creates a policy whose
        // name starts with the group name and the field name.
        out = host.run("switch hsas_payrollactg", "do save");
        assertTrue(out.contains("[saved] brm_policy") && out.contains("frpolicy[0] = 入职协作-薪酬发放组-"), out);
        assertTrue(out.contains("frfieldkey[0] = payrollgroup") && out.contains("[saved] hsas_payrollactg"), out);
    }

    @Test
    void mustExecuteActivitiesCannotBeDeletedAmongOthers() throws Exception {
        host.run("set payrollactgtpl 4001", "switch hsas_payrollactg");
        // Selecting rows 1 and 0 includes the must-execute activity in row 0, so the whole delete
        // is cancelled; the F7 add beforehand only tips that every template activity is already
        // present.
        String out = host.run("do donothing_newentryf7", "selectrows entryentity 1,0", "do deleteentry");
        assertTrue(out.contains("[tip] 已添加协作规则模板“入职模板”中的所有协作活动。"), out);
        assertTrue(out.contains("[tip] 协作活动“新建档案”必须执行，不能删除。") && out.contains("deleteentry cancelled"), out);
        // Deleting row 1 alone succeeds, and picking 3003 again puts it back at index 1.
        out = host.run("selectrows entryentity 1", "do deleteentry", "do donothing_newentryf7", "pick 3003");
        assertTrue(out.contains("rows [1] deleted") && out.contains("payrollact[1] = 人员变动(3003)"), out);
    }

    @Test
    void changingTheTemplateAsksAndCancelKeepsTheOldOne() throws Exception {
        host.run("set payrollactgtpl 4001", "switch hsas_payrollactg");
        // Answering Cancel keeps template 4001, so row 1 still holds 3003.
        String out = host.run("set payrollactgtpl 4002", "answer Cancel", "get payrollact 1");
        assertTrue(out.contains("[confirm] tplcallback: 若修改协作规则模板") && out.contains("payrollact = 人员变动(3003)"), out);
        // A single confirm shows that putting the old template back does not ask a second time.
        assertTrue(out.indexOf("[confirm]") == out.lastIndexOf("[confirm]"), out);
        // Answering Yes replaces the rows with template 4002's only activity, 3003, so row 0 holds
        // it and row 1 is empty.
        out = host.run("set payrollactgtpl 4002", "answer Yes", "get payrollact 0", "get payrollact 1");
        assertTrue(out.contains("payrollact = 人员变动(3003)") && out.contains("payrollact = null"), out);
    }

    @Test
    void ruleTreeSearchAndThePrivateStrategyAsk() throws Exception {
        host.run("set payrollactgtpl 4001", "switch hsas_payrollactg");
        assertTrue(host.run("search fieldrulesearch 不存在").contains("[tip] 没有更多搜索结果。"));
        // The value 7 for ctrlstrategy must trigger the confirm warning that the field rules will
        // be cleared.
        String out = host.run("set scene 901", "switch hsas_payrollactg", "set ctrlstrategy 7");
        assertTrue(out.contains("[confirm] CALLBACK_CTRLSTRATEGY_CHANGED: 更改控制策略为私有将清空字段取值设置中的字段规则。是否继续？"), out);
    }
}
