/*
 * Tests the payroll approval bill flow and its templates. This covers choosing a template for
 * calculated persons, previewing a temporary bill, copying changed report schemes into templates,
 * editing and submitting bills, list guards, sharing templates and building views. Each test
 * replays the script's put lines plus one template grant for org 100, then issues commands. It
 * checks both the output text and records read back from Store by entity and id. Stored state
 * carries across the commands of a test, so each later step sees what earlier saves and deletes
 * left.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;

/** Payroll approval bills, driven as scripts/approve.txt does, on its data. */
class ApproveTest {
    /**
     * Opens the template picker for tasks 501 and 502 in org 100, with three calc persons mapped
     * to their calc tables. Person 1003 is passed in the on-hold set.
     */
    private static final String SELECT = "open hsas_calviewapprovebill calTaskId=\"501,502\" orgId=100 orgName=\"总公司\" payrollgroupId=601"
        + " calPersonCalTableMap={\"1001\":\"2001\",\"1002\":\"2002\",\"1003\":\"2003\"} calPersonOnHoldSet=\"[\\\"1003\\\"]\"";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        for (String line : Files.readAllLines(Paths.get("scripts/approve.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("put ")) {
                host.run(line);
            }
        }
        host.run("grant hsas_approvebilltpl 47150e89000000ac 100");
    }

    @Test
    void templateIsChosenAndReturnedWithTheCalcPersons() throws Exception {
        host.run("open hsas_approvebill_list", SELECT);
        // With template 301, one qualifying record has no pay details, so a confirm is asked. OK
        // saves a template record and returns isAll true and isOnHold false.
        String out = host.run("set approvebilltpl 301", "do donothing_ok", "answer OK");
        assertTrue(out.contains("[confirm] donothing_ok: 有1条符合条件的核算记录未生成发放明细，是否生成审批单？"), out);
        assertTrue(out.contains("[saved] hsas_approvetplrecord")
            && out.contains("returns {approveBillTplId=301, isAll=true, isOnHold=false}"), out);
        // the remembered template is offered next time
        assertTrue(host.run(SELECT).contains("[value] approvebilltpl = 月度审批模板(301)"));
    }

    @Test
    void templateMustBeChosenEnabledAndPermitted() throws Exception {
        host.run("open hsas_approvebill_list", SELECT);
        // The picker offers 301 and 304 but not the disabled 302 or the branch template 303.
        // Confirming with no template, then with 302, gives the two errors.
        String out = host.run("f7 approvebilltpl", "do donothing_ok", "set approvebilltpl 302", "do donothing_ok");
        assertTrue(out.contains("[f7 row] 月度审批模板(301)") && out.contains("[f7 row] 共享保留模板(304)")
            && !out.contains("[f7 row] 停用模板(302)") && !out.contains("[f7 row] 分公司模板(303)"), out);
        assertTrue(out.contains("[error] 请选择薪资审批单模板。") && out.contains("[error] 模板已禁用，请重新选择。"), out);
        // Preview needs the bill's generate permission, which this test never grants.
        out = host.run("set approvebilltpl 301", "do donothing_preview");
        assertTrue(out.contains("[error] 无“薪资审批单”的“生成审批单”权限"), out);
        // a template that keeps held results takes the held person too, and needs no pay details
        out = host.run("set approvebilltpl 304", "do donothing_ok");
        assertTrue(out.contains("returns {approveBillTplId=304, isAll=true, isOnHold=true}") && !out.contains("[confirm]"), out);
    }

    @Test
    void previewSavesATemporaryBillAndReleaseDeletesIt() throws Exception {
        host.run("grant hsas_approvebill 0VYYHBJP2B9U 100", "open hsas_approvebill_list", SELECT,
            "set approvebilltpl 301", "do donothing_preview");
        String out = host.run("answer OK");
        // (?s) lets .* span lines, and the greedy prefix picks the last saved-bill line. With no
        // match, replaceAll returns the whole text and parseLong throws.
        long billId = Long.parseLong(out.replaceAll("(?s).*\\[saved\\] hsas_approvebill (\\d+).*", "$1"));
        DynamicObject bill = Store.get("hsas_approvebill", billId);
        assertTrue(bill.getString("billno").startsWith("PREVIEW_SA"), bill.toString());
        // Two of the three mapped persons become entry rows of the preview bill.
        assertEquals(2, bill.getDynamicObjectCollection("calentryentity").size());
        assertEquals("总公司", bill.getString("org.name"));
        assertTrue(out.contains("[tip] 预览仅展示前200条核算记录。") && out.contains("[hidePanel] splitcontainerap right true"), out);
        assertTrue(out.contains("[value] billno = SA"), out);
        // The item account counts 2 persons in total; its second entry counts one zero value and
        // one other value.
        DynamicObject account = Store.query("hsas_itemaccount", null, null).get(0);
        assertEquals(2, account.getInt("totalaccount"));
        DynamicObject bonus = account.getDynamicObjectCollection("entryentity").get(1);
        assertEquals(1, bonus.getInt("zeroitemnum"));
        assertEquals(1, bonus.getInt("otheritemnum"));
        // Closing the preview deletes both the temporary bill and its item account.
        out = host.run("focus hsas_approvebill", "close");
        assertTrue(out.contains("[deleted] hsas_approvebill " + billId) && out.contains("[deleted] hsas_itemaccount"), out);
    }

    /**
     * Grants the extra template permission, opens the template list and clicks btnok on the change
     * notice, which opens the list of scheme changes.
     */
    private String openSchemeChanges() throws Exception {
        return host.run("grant hsas_approvebilltpl 4715a0df000000ac 100", "open hsas_approvebilltpl_list",
            "click btnok");
    }

    @Test
    void schemeChangeNoticeOpensTheChangesOnlyWhenViewed() throws Exception {
        // Closing the notice without viewing opens no change list.
        String out = host.run("grant hsas_approvebilltpl 4715a0df000000ac 100", "open hsas_approvebilltpl_list", "close");
        assertTrue(out.contains("[open] hsas_approveschemecomfirm") && !out.contains("hsas_approveschememodify"), out);
        out = host.run("open hsas_approvebilltpl_list", "click btnok");
        assertTrue(out.contains("returns {showdetail=showdetail}") && out.contains("[open] hsas_approveschememodify"), out);
    }

    @Test
    void changedSchemesAreCopiedIntoTheirTemplates() throws Exception {
        String out = openSchemeChanges();
        // Viewing marks notice 904 saved and lists four change messages.
        assertTrue(out.contains("[saved] hsas_approveschememsg 904") && out.contains("4 rows"), out);
        assertTrue(out.contains("[row] id=901 approvebilltpl.number=TPL01 reportscheme.name=工资明细方案 modifytype=1 schemename=明细"), out);
        // Of the three selected messages, two are modifications and one is a deletion.
        out = host.run("select 901,902,903", "focus hsas_approveschememodify", "do dealmodify");
        assertTrue(out.contains("[text] counttotal = 3") && out.contains("[text] modifynum = 2") && out.contains("[text] deletenum = 1"), out);
        // Row 0 is pointed at scheme 802 before processing. Two templates update and TPL06 fails
        // because it has a staged version, so only the failed message 903 stays listed.
        out = host.run("set reportscheme 802 0", "do btnok");
        assertTrue(out.contains("title=处理完成。共3条，成功2条，失败1条。, failList=[审批单模板TPL06的审批视图部门视图：审批单模板存在暂存版本，无法处理更新。]"), out);
        assertTrue(out.contains("[row] id=903") && !out.contains("[row] id=901"), out);
        DynamicObject tpl = Store.get("hsas_approvebilltpl", 301L);
        // Template 301 now holds a fresh copy whose sourceid is 801 and whose id is no longer 811.
        DynamicObject scheme = tpl.getDynamicObjectCollection("schemeentryentity").get(0).getDynamicObject("reportscheme");
        assertEquals(801L, scheme.getLong("sourceid"));
        assertFalse(scheme.getLong("id") == 811L);
        assertEquals(802L, Store.get("hsas_approvebilltpl", 305L).getDynamicObjectCollection("schemeentryentity").get(0)
            .getLong("reportscheme.sourceid"));
        // Only the messages that were processed are marked solved.
        assertTrue(Store.get("hsas_approveschememsg", 902L).getBoolean("issolved"));
        assertFalse(Store.get("hsas_approveschememsg", 903L).getBoolean("issolved"));
    }

    @Test
    void ignoringNeedsASelectionAConfirmAndTheModifyPermission() throws Exception {
        openSchemeChanges();
        // Ignoring with nothing selected gives a tip; after 905 is selected, it asks for
        // confirmation first.
        String out = host.run("focus hsas_approveschememodify", "do ignoremodify", "focus hsas_approveschememsg_list",
            "select 905", "focus hsas_approveschememodify", "do ignoremodify");
        assertTrue(out.contains("[tip] 请选择要执行的数据。") && out.contains("[confirm] ignoreConfirm"), out);
        out = host.run("answer Yes");
        assertTrue(out.contains("[saved] hsas_approveschememsg 905") && out.contains("3 rows"), out);
        host.run("put perm_grant []");
        // Every stored grant is deleted, so the last ignore is refused for lack of the modify
        // permission.
        Store.query("perm_grant", null, null).forEach(g -> Store.delete("perm_grant", g.getPkValue()));
        out = host.run("focus hsas_approveschememodify", "do ignoremodify");
        assertTrue(out.contains("[error] 无“薪资审批单模板”的“修改”权限，请联系管理员。"), out);
    }

    private String openBill() throws Exception {
        // The payroll group 601 grant is what lets bill 401 open for modify, as the
        // partial-permission refusal in billChecksGroupPermissionStatusAndDetail shows.
        return host.run("grant hsas_payrollgrp 47150e89000000ac 601", "open hsas_approvebill_list", "select 401",
            "do modify", "focus hsas_approvebill");
    }

    @Test
    void changedTemplateDropsStoppedPersonsAndSaveDropsUnapprovedOnes() throws Exception {
        openBill();
        // Switching to template 304 sets its version 314 and removes the one record whose status
        // is stopped.
        host.run("do changetpl", "answer Yes", "set approvebilltpl 304");
        String out = host.run("do donothing_ok");
        assertTrue(out.contains("[value] approvebilltplv = 共享保留模板(314)")
            && out.contains("[tip] 切换模板成功，1条核算记录停缓发状态为 “止”，已为您自动剔除。"), out);
        // Save keeps one of the two records, leaving only person 1011 and version 314 in the
        // store.
        out = host.run("focus hsas_approvebill", "do save");
        assertTrue(out.contains("title=共2条核算记录，1条保存成功，1条") && out.contains("failList=[王五(E013)的核算记录已被剔除。]"), out);
        DynamicObject bill = Store.get("hsas_approvebill", 401L);
        assertEquals(1, bill.getDynamicObjectCollection("calentryentity").size());
        assertEquals(1011L, bill.getDynamicObjectCollection("calentryentity").get(0).getLong("calpersonid"));
        assertEquals(314L, bill.getLong("approvebilltplv.id"));
        // Submit moves the bill to status B.
        out = host.run("focus hsas_approvebill", "do submit", "focus hsas_approvebill", "get billstatus");
        assertTrue(out.contains("[value] billstatus = B"), out);
    }

    @Test
    void billChecksGroupPermissionStatusAndDetail() throws Exception {
        // Without the group grant, the user has partial data permission and the bill does not
        // open.
        String out = host.run("open hsas_approvebill_list", "select 401", "do modify");
        assertTrue(out.contains("[tip] 您仅有审批单的部分数据权限，无法操作。") && !out.contains("[open] hsas_approvebill "), out);
        out = openBill();
        assertTrue(out.contains("[open] hsas_approvebill (EDIT, id 401)") && out.contains("[value] summarycreator = 管理员"), out);
        // Unsubmit needs the submitted status; the save that follows still runs.
        out = host.run("do unsubmit", "do save");
        assertTrue(out.contains("[error] 单据状态必须是已提交才能撤销。"), out);
        // the detail page's rows are saved, less the stopped and the unaudited person
        assertTrue(out.contains("failList=[李四(E012)的核算记录已被剔除。, 王五(E013)的核算记录已被剔除。]") && out.contains("save done"), out);
    }

    @Test
    void billListChecksSelectionHidesPreviewsAndConfirmsDisapprove() throws Exception {
        String out = host.run("open hsas_approvebill_list", "do submit", "do unsubmit");
        // The list filters out PREVIEW_ bill numbers, so three bills show and PREVIEW_SA0404 does
        // not.
        assertTrue(out.contains("3 rows where [billno not like 'PREVIEW_%']") && !out.contains("PREVIEW_SA0404"), out);
        // split drops trailing empty strings, so this count of two no-selection tips holds while
        // text follows the second tip.
        assertEquals(2, out.split("请选择要执行的数据。").length - 1, out);
        // Disapprove asks for confirmation first; Yes returns bill 403 to status A.
        out = host.run("select 403", "do disapprove");
        assertTrue(out.contains("[confirm] disapprove: 反审批时，会将已解薪的代发单对应数据废弃，确定继续？"), out);
        out = host.run("answer Yes");
        assertTrue(out.contains("[success] 反审批成功。") && out.contains("billname=三月审批单 billstatus=A"), out);
        // The template list opens from the bill list only after the extra grant for org 100, and
        // it then shows effective templates only.
        out = host.run("item toolbarap to_apvtpl");
        assertFalse(out.contains("[open] hsas_approvebilltpl_list"), out);
        out = host.run("grant hsas_approvebill 0VYYLFGYBR=D 100", "item toolbarap to_apvtpl");
        assertTrue(out.contains("[open] hsas_approvebilltpl_list") && out.contains("rows where [iseffect = true]"), out);
    }

    // sharing

    @Test
    void aSharedTemplateIsReferencedAsACopyWhereTheUserMayQueryIt() throws Exception {
        host.run("open hsas_approvebilltpl_list", "focus hsas_approvebilltpl_list");
        // The reference picker lists the two shared, effective templates, and saving with none
        // selected gives a tip.
        String out = host.run("do referenceap", "item toolbarap savereference");
        assertTrue(out.contains("hsas_approvebilltplf7: 2 rows where [issharescheme = true AND (iseffect = true)]")
            && out.contains("[tip] 请选择要引用的审批单据共享模板。"), out);
        // Until query permission is granted for org 200, opening the copy of 304 is cancelled.
        out = host.run("select 304", "item toolbarap savereference");
        assertTrue(out.contains("[open] hsas_approvebilltpl cancelled: 您没有“薪资审批单”的“查询”权限。"), out);
        // The copy opens as pk 304 with iscopy true and takes the number TPL04_1.
        out = host.run("grant hsas_approvebilltpl 47150e89000000ac 200", "do referenceap", "select 304", "item toolbarap savereference");
        assertTrue(out.contains("{name=共享保留模板, iscopy=true} pk 304") && out.contains("[value] number = TPL04_1"), out);
    }

    @Test
    void theReferencedCopyIsSavedAsANewTemplateLeavingTheSharedOne() throws Exception {
        host.run("grant hsas_approvebilltpl 47150e89000000ac 200", "open hsas_approvebilltpl_list", "focus hsas_approvebilltpl_list");
        String out = host.run("do referenceap", "select 304", "item toolbarap savereference");
        // Takes the id of the last tree node labelled 汇总 from the text, checks that node, adds it
        // and saves the copy under a new id.
        out = host.run("check schemetreeviewap " + out.replaceAll("(?s).*\\[tree\\] (\\d+) 汇总.*", "$1"), "click btn_add", "do saveandview");
        assertTrue(out.contains("[saved] hsas_approvebilltpl") && !out.contains("[saved] hsas_approvebilltpl 304"), out);
        out = host.run("close", "answer Yes", "do refresh");
        // After refresh, the shared 304 is unchanged at status C beside the new copy TPL04_1 at
        // status A.
        assertTrue(out.contains("[row] id=304 number=TPL04 name=共享保留模板 status=C") && out.contains("number=TPL04_1 name=共享保留模板_1 status=A"), out);
    }

    @Test
    void sharingOfTheChosenTemplatesIsCancelledAndTheTemplateListRefreshed() throws Exception {
        host.run("open hsas_approvebilltpl_list", "focus hsas_approvebilltpl_list", "do managesharedap");
        // Cancelling with nothing selected gives a tip. With 304 and 308 selected and confirmed,
        // sharing is cancelled and 308 is stored with isshare false.
        String out = host.run("item toolbarap cancelshare", "select 304,308", "item toolbarap cancelshare", "answer Yes");
        assertTrue(out.contains("[tip] 请选择要取消共享的审批单据模板。") && out.contains("[success] 取消共享成功"), out);
        assertFalse(Store.get("hsas_approvebilltpl", 308L).getBoolean("isshare"));
        out = host.run("close");
        // Closing returns an empty map, and the refreshed list shows 304 no longer shared.
        assertTrue(out.contains("returns {}") && out.contains("id=304 number=TPL04 name=共享保留模板 status=C isshare=false"), out);
    }

    // views and overview of a template

    @Test
    void viewIsCheckedThenItsSchemeCopiedAndReturned() throws Exception {
        host.run("open hsas_approvebilltpl pk=321");
        // The overview text of template 321 joins its rows as label and summed field, separated by
        // semicolons.
        assertTrue(host.run("open hsas_approveoverviewtext")
            .contains("[text] previewtext = 应发合计：应发工资（合计）；实发合计：实发工资（合计）"));
        host.run("close", "open hsas_approveaddview");
        // An empty scheme name blocks saving the view.
        String out = host.run("do saveinput");
        assertTrue(out.contains("[fieldtip] schemename: 值不能为空") && out.contains("[tip] 有内容未按要求填写。"), out);
        // The scheme picker asks for confirmation first. It queries only report schemes of the
        // chosen type that have no source (sourceid 0 or null), excluding 801, and the pick is
        // cancelled here.
        out = host.run("set schemename 明细", "set referreport 1", "f7 reportscheme", "answer Yes");
        assertTrue(out.contains("[confirm] selectScheme: 引用后") && out.contains("[f7] reportscheme cancelled"), out);
        assertTrue(out.contains("where [referreport = '1', sourceid = 0 OR (sourceid is null), id not in [801]]")
            && out.contains("[row] id=802") && !out.contains("[row] id=801"), out);
        out = host.run("close", "set reportscheme 802", "do saveinput");
        // A view name already used in the template is refused.
        assertTrue(out.contains("[error] 视图名称已存在，请修改。"), out);
        out = host.run("set schemename 部门汇总", "do saveinput");
        // The saved view gets a copy of scheme 802, and that copy's sourceid points back to 802.
        long copyId = Long.parseLong(out.replaceAll("(?s).*\\[saved\\] hsas_salaryrptdisplayschm (\\d+).*", "$1"));
        assertEquals(802L, Store.get("hsas_salaryrptdisplayschm", copyId).getLong("sourceid"));
        // The token after the last returns is a base64-serialized ApproveSchentDTO, and its name
        // and scheme id are compared with the copy.
        Object dto = kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(
            out.replaceAll("(?s).*returns (\\S+).*", "$1"));
        kd.swc.hsas.formplugin.web.dto.ApproveSchentDTO view = (kd.swc.hsas.formplugin.web.dto.ApproveSchentDTO) dto;
        assertEquals("部门汇总", view.getSchemename().getLocaleValue());
        assertEquals(Long.valueOf(copyId), view.getReportscheme());
    }

    @Test
    void payDetailFieldsMustBeKnownAndDistinct() throws Exception {
        host.run("open hsas_approvebilltpl pk=321", "open hsas_approveaddview", "set referreport 3");
        // An unknown field and a repeated field are each refused, so the field value is the last
        // valid pair.
        String out = host.run("set paydetail 收款人,工号", "set paydetail 收款人,实发金额,收款人", "set paydetail 收款人,实发金额", "get paydetail");
        assertTrue(out.contains("[error] 请输入正确的发放明细字段。") && out.contains("[error] 发放明细字段输入重复，请重新输入。"), out);
        assertTrue(out.endsWith("[value] paydetail = 收款人,实发金额"), out);
    }

    @Test
    void payDetailFieldsAreTickedInTheirDialog() throws Exception {
        host.run("open hsas_approvebilltpl pk=321", "open hsas_approveaddview", "set referreport 3");
        // The ticked boxes come back in the dialog's own field order, payee first, whatever order
        // they were ticked in.
        String out = host.run("click paydetail", "set bankcard true", "set payee true", "click btnok", "get paydetail");
        assertTrue(out.contains("[show] hsas_approvepaydetailedt") && out.endsWith("[value] paydetail = 收款人,银行账号"), out);
    }
}
