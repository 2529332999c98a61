/*
 * Drives the bank-offer template editor through HostScript, covering saving and its collected
 * validation findings, the Excel and text previews, the padding rules for detail rows and the
 * value dialogs that fill a detail row. Each test seeds a currency and two custom fields, 41
 * enabled and 42 not. STORED adds a saved multi-row Excel template for the preview test.
 * Placeholders are typed in display form but stored in key form, so several asserts look for both
 * forms of the same filename or header.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;

class BankOfferTplEditTest {
    /**
     * Template 900 has two header rows. Row 1 holds a text cell in column A and a total-count
     * parameter in column c, and row 2 is flagged empty. Its single detail row takes payamount
     * from fieldsource 2 with length 0.
     */
    private static final String STORED = "put hsas_bankoffertpl {\"id\":900,\"number\":\"T3\",\"name\":\"多列\",\"filetype\":\"1\","
        + "\"banktype\":\"1\",\"countrytype\":\"1\",\"limitcontent\":\"2\",\"isshowhead\":true,\"filename\":\"{exportdate}工资\","
        + "\"exceltitleent\":[{\"headrow\":1,\"isempty\":false,\"headcontententity\":[{\"headtype\":\"2\",\"subheadcontent\":\"工资表\","
        + "\"collocation\":\"A\"},{\"headtype\":\"1\",\"subheadcontent\":\"总笔数.\",\"selectfield\":\"totalnum\",\"fieldshowtype\":\"1\","
        + "\"collocation\":\"c\"}]},{\"headrow\":2,\"isempty\":true}],\"detailent\":[{\"fieldname\":\"收款金额\",\"fieldsource\":\"2\","
        + "\"fieldselect\":\"payamount\",\"fieldlength\":0}]}";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bd_currency {\"id\":1,\"name\":\"人民币\"}",
            "put hsas_bankoffercustom [{\"id\":41,\"name\":\"付款账号\",\"enable\":\"1\"},{\"id\":42,\"name\":\"用途\",\"enable\":\"0\"}]");
    }

    @Test
    void aNewTemplateIsSavedWithItsParametersInFieldForm() throws Exception {
        // A new template already shows the received-amount field as its third detail value.
        // limitcontent 1 without a line limit fails the 1 to 1000000 range check, which cancels
        // the save.
        String out = host.run("open hsas_bankoffertpl", "set number T1", "click filetotalnum", "set limitcontent 1", "do save");
        assertTrue(out.contains("[value] fieldvalue[2] = 收款金额") && out.contains("[error] Warning: 单个文件行数上限应在1-1000000之间。")
            && out.contains("[operation] save cancelled"), out);
        // limitline 5000 lies inside the range, so the save goes through. The filename appears in
        // key form during the save and in display form afterwards, and exactly one template is
        // stored.
        out = host.run("set limitline 5000", "do save");
        assertTrue(out.contains("[value] filename = {bankcgsettingid}薪资报盘表{exportdate}{totalnum}") && out.contains("[operation] save done")
            && out.contains("[value] filename = {付款银行.银行类别.名称}薪资报盘表{导出报盘日期}{总笔数}"), out);
        assertEquals(1, Store.query("hsas_bankoffertpl", null, null).size());
    }

    @Test
    void theExcelPreviewShowsTheHeaderRowsInTheirColumns() throws Exception {
        // maxCol=3 follows from column c, the third column. The lower-case column still lands in
        // C, which shows the header label and a count, while unused columns read null.
        String out = host.run(STORED, "open hsas_bankoffertpl pk=900", "do excelpreview", "get excelA 0", "get excelC 0", "get excelB 1",
            "get excelG 9");
        assertTrue(out.contains("[value] headcontent[0] = 工资表，总笔数") && out.contains("{maxCol=3}")
            && out.contains("setLockState excelg row -1 unlocked") && out.contains("[value] excelA = 工资表")
            && out.contains("[value] excelC = 总笔数：2") && out.contains("[value] excelB = null") && out.contains("[value] excelG = null"), out);
        // Header row 2 is empty, so viewing its content only gives a tip. Deleting both header
        // rows is refused because at least one must remain.
        out = host.run("close", "row exceltitleent 1", "do viewheadcontent");
        assertTrue(out.contains("[tip] 表头内容为空。") && !out.contains("hsas_bankofferheadcontent"), out);
        out = host.run("selectrows exceltitleent 0,1", "do deleteentry");
        assertTrue(out.contains("[tip] 请至少保留一行表头信息。") && !out.contains("deleted"), out);
    }

    @Test
    void saveGathersEveryFindingAndKeepsTheTyping() throws Exception {
        // One save collects every finding instead of stopping at the first. The findings are an
        // unclosed brace and a forbidden character in the filename, a padding content other than
        // one English character (which is also cleared), a name longer than length 2, the disabled
        // field 42 used as a value, and a blank value in row 1.
        String out = host.run("open hsas_bankoffertpl", "set filename 工资{总笔数|", "do adddetailentry", "row detailent 3",
            "set fieldname 付款账号 3", "set fieldsource 4 3", "set fieldselect 42 3", "set fieldvalue 用途 3", "set fieldlength 2 3",
            "set fixway 1 3", "set fixcontent 中 3", "row detailent 0", "set fieldvalue null 0", "do save");
        // The filename never appears in key form, because the save is cancelled.
        assertTrue(out.contains("[error] Warning: 文件名：检测到括号不完整") && out.contains("[error] FatalError: 文件名不能包含下列字符")
            && out.contains("第4行第6列：补齐内容仅允许输入1个英文") && out.contains("[value] fixcontent[3] = null")
            && out.contains("第4行：字段名称长度大于设置的字段长度") && out.contains("“报盘明细”第4行：字段取值“用途”不可用。")
            && out.contains("“报盘明细”第1行：请填写“字段取值”。") && out.contains("[operation] save cancelled")
            && !out.contains("{totalnum"), out);
        // limitcontent 3 turns on the single-amount range check. Detail row 2 is the
        // received-amount field, so deleting it adds the finding that the amount is missing.
        out = host.run("set limitcontent 3", "row detailent 2", "do deletedetailentry", "do save");
        assertTrue(out.contains("单个金额上限应在1-9999999999999.9999999999之间。") && out.contains("请在报盘明细字段中添加收款金额。"), out);
    }

    @Test
    void paddingNeedsALengthAndAWayFirst() throws Exception {
        // Choosing a padding way before a length is refused and resets the way to null. Padding
        // content needs both a length and a way, and way 3 disables the content cell.
        String out = host.run("open hsas_bankoffertpl", "row detailent 1", "set fixway 1 1");
        assertTrue(out.contains("[tip] 请先输入字段长度。") && out.contains("[operation] refresh cancelled"), out);
        assertTrue(host.run("get fixway 1").contains("[value] fixway = null"));
        out = host.run("set fieldlength 20 1", "set fixcontent 0 1");
        assertTrue(out.contains("[tip] 请先输入字段长度和字段长度不足补齐方式。"), out);
        out = host.run("set fixway 3 1");
        assertTrue(out.contains("[enable] fixcontent[1] = false"), out);
    }

    @Test
    void aTextTemplateTakesACustomSeparatorAndHeaderParameters() throws Exception {
        // Separator choice 5 opens the custom separator dialog. The two header-parameter buttons
        // append their placeholders to the text header, and the preview shows them in display
        // form.
        String out = host.run("open hsas_bankoffertpl", "set number T2", "set filetype 2", "set isshowhead true", "set separatedropdown 5");
        assertTrue(out.contains("[show] hsas_bankoffertplseparate"), out);
        out = host.run("set separate #", "click btnok", "click headtotalnum", "click headtotalamount", "click txtpreview", "close");
        assertTrue(out.contains("[value] separator = #") && out.contains("{textcontent={总笔数}{总金额}}"), out);
        // Choice 1 restores the comma. Save stores the header in key form, and reopening the last
        // template shows display form again with the separator area visible.
        out = host.run("set separatedropdown 1", "do save", "get txthead");
        assertTrue(out.contains("[value] separator = ,") && out.contains("[value] txthead = {totalnum}{totalamount}"), out);
        out = host.run("open hsas_bankoffertpl pk=last");
        assertTrue(out.contains("[text] codeeditap = {总笔数}{总金额}") && out.contains("[visible] separatewayap = true"), out);
        // Switching to file type 1 must not show the Excel header-content area.
        out = host.run("set filetype 1");
        assertFalse(out.contains("[visible] excelheadcontentap = true"), out);
    }

    @Test
    void theValueDialogsFillTheDetailRow() throws Exception {
        // Source 2 opens the field tree, and picking the amount fills the key and name and turns
        // the thousand separator on. Source 4 first clears the key, then opens the custom dialog,
        // stores id 41 with its name and disables the thousand separator.
        String out = host.run("open hsas_bankoffertpl", "do adddetailentry", "row detailent 3", "set fieldsource 2 3", "click fieldvalue",
            "node treeviewap hsas_paydetail.payamount", "click btnok");
        assertTrue(out.contains("[value] fieldselect[3] = hsas_paydetail.payamount") && out.contains("[value] fieldvalue[3] = 收款金额")
            && out.contains("[value] isshowthousandth[3] = true") && out.contains("[enable] isshowthousandth[3] = true"), out);
        out = host.run("set fieldsource 4 3", "click fieldvalue", "set fieldvalue 41", "click btnok");
        assertTrue(out.contains("[value] fieldselect[3] = null") && out.contains("[value] fieldselect[3] = 41")
            && out.contains("[value] fieldvalue[3] = 付款账号") && out.contains("[enable] isshowthousandth[3] = false"), out);
    }
}
