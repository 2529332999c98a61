/*
 * Exercises the import task edit form and its list through host commands. The setup seeds two
 * orgs, four migration templates that differ by archived flag, org and write task type, and two
 * tasks: 21 on template 11, and 22 on template 13 with taskstatus 8. The tests cover the template
 * F7 filter, the clearing of a template that no longer matches the type, the close and clear
 * confirmations on the list, and the name link into the guide.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ImportTaskTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bos_org [{\"id\":100,\"name\":\"总公司\"},{\"id\":200,\"name\":\"分公司\"}]",
            "put hsas_migrationtpl [{\"id\":11,\"name\":\"薪资模板\",\"enable\":\"1\",\"status\":\"C\",\"isarchiveddata\":\"0\",\"org\":{\"id\":100},\"writetasktype\":\"1\"},"
                + "{\"id\":12,\"name\":\"归档模板\",\"enable\":\"1\",\"status\":\"C\",\"isarchiveddata\":\"1\",\"org\":{\"id\":100},\"writetasktype\":\"1\"},"
                + "{\"id\":13,\"name\":\"累计模板\",\"enable\":\"1\",\"status\":\"C\",\"isarchiveddata\":\"0\",\"org\":{\"id\":100},\"writetasktype\":\"2\"},"
                + "{\"id\":14,\"name\":\"分公司模板\",\"enable\":\"1\",\"status\":\"C\",\"isarchiveddata\":\"0\",\"org\":{\"id\":200},\"writetasktype\":\"1\"}]",
            "put hsas_importtask [{\"id\":21,\"name\":\"2023年薪资\",\"org\":{\"id\":100},\"writetasktype\":\"1\",\"migrationtpl\":{\"id\":11},\"taskstatus\":\"1\"},"
                + "{\"id\":22,\"name\":\"已清除\",\"org\":{\"id\":100},\"writetasktype\":\"2\",\"migrationtpl\":{\"id\":13},\"taskstatus\":\"8\"}]");
    }

    @Test
    void taskIsCreatedWithTemplatePickedFromItsOrgAndType() throws Exception {
        host.run("open hsas_importtask");
        // Archived is toggled back off, so after org 100 is set the F7 must list 11 and 13 but
        // neither archived 12 nor 14 of the other org; picking 11 must end the output with its
        // write task type 1.
        String out = host.run("set isarchiveddata true", "set isarchiveddata false", "set org 100", "f7 migrationtpl", "set migrationtpl 11");
        assertTrue(out.contains("numberprix = TP") && out.endsWith("[value] writetasktype = 1"), out);
        assertTrue(out.contains("[f7 row] 薪资模板(11)") && out.contains("[f7 row] 累计模板(13)") && !out.contains("归档模板") && !out.contains("分公司模板"), out);
        out = host.run("set name 新任务", "do save");
        assertTrue(out.contains("[saved] hsas_importtask"), out);
    }

    @Test
    void templatesCanBePickedBeforeAnOrgIsChosen() throws Exception {
        // With no org chosen yet, templates of both orgs appear, but the archived one is still
        // hidden.
        String out = host.run("open hsas_importtask", "f7 migrationtpl");
        assertTrue(out.contains("[f7 row] 薪资模板(11)") && out.contains("[f7 row] 分公司模板(14)") && !out.contains("归档模板"), out);
    }

    @Test
    void writeTaskTypeClearsOnlyATemplateOfAnotherType() throws Exception {
        host.run("open hsas_importtask", "set org 100", "set migrationtpl 11");
        // Template 11 is of type 1, so switching to type 2 must clear it.
        assertTrue(host.run("set writetasktype 2").contains("[value] migrationtpl = null"));
        String out = host.run("f7 migrationtpl");
        // The F7 now filters on type '2', which leaves only template 13.
        assertTrue(out.contains("writetasktype = '2'") && out.contains("累计模板(13)") && !out.contains("薪资模板"), out);
    }

    @Test
    void closeAndClearAskFirstThenRunAndRefresh() throws Exception {
        host.run("open hsas_importtask_list", "select 21,22");
        // Both tasks are selected, so the confirm counts two, and Cancel stops the close.
        String out = host.run("do donothing_closetask", "answer Cancel");
        assertTrue(out.contains("关闭选中的2个任务后") && out.contains("donothing_closetask cancelled") && !out.contains("closetask done"), out);
        // After Yes the list is refreshed and task 21 shows taskstatus 8, the status task 22 was
        // seeded with and which the link test treats as cleared.
        out = host.run("do donothing_cleartask", "answer Yes");
        assertTrue(out.contains("选中的2个任务的中间表数据清除后") && out.contains("donothing_cleartask done") && out.contains("refresh done")
            && out.contains("id=21 number=null name=2023年薪资 org.name=总公司 writetasktype=1 taskstatus=8"), out);
    }

    @Test
    void nameLinkOpensTheGuideUnlessTheStagingDataWasCleared() throws Exception {
        host.run("open hsas_importtask_list");
        // Task 22's cleared staging data blocks the link and opens no form.
        String out = host.run("select 22", "link name");
        assertTrue(out.contains("所选任务已清除中间表数据，无法查看。") && !out.contains("[show]"), out);
        // Task 21 opens the guide with its id, name, type, template and org as parameters.
        out = host.run("select 21", "link name");
        assertTrue(out.contains("[show] hsas_importtaskguide (MainNewTabPage) {importTaskId=21, importTaskName=2023年薪资, writetasktype=1, migrationtplId=11, orgId=100"), out);
    }
}
