/*
 * Tests the formula form and its parser. Setup replays the put and grant lines of
 * scripts/formula.txt into a fresh host, so the item, function and data-grade codes used here come
 * from that file. The form tests type through the editor and trees and check the stored
 * expressions. The last test calls FormulaParseService directly on the open form's entity, with
 * lookup data from FormulaDataServiceHelper, and checks the error messages and both generated
 * codes.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Forms;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.formplugin.HostScript;

class FormulaTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // the items, functions and data grades of scripts/formula.txt
        for (String line : Files.readAllLines(Paths.get("scripts/formula.txt"))) {
            // Only put and grant lines are replayed; every other line in the script is skipped.
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
    }

    /**
     * Replaces the editor text through the formula editor's custom event, then saves from the main
     * toolbar; returns the output of both steps.
     */
    private String edit(String formula) throws Exception {
        return host.run("custom formulaeditor change \"" + formula + "\"", "item tbmain bar_save save");
    }

    @Test
    void formulaIsWrittenFromTheTreesAndSavedParsed() throws Exception {
        // Clicking multiply and double-clicking a function and an item insert their text into the
        // formula, and selecting FC001 shows its description.
        String out = host.run("open hsas_formula", "set number GS001", "set name 个税公式", "set salaryitem 23",
            "click oper_multiply", "dblnode functree FC001", "dblnode itemtreeview SL001", "node functree FC001");
        assertTrue(out.contains("[tree]   SL002 岗位工资") && out.contains("[tree]     BR001.税率 税率"), out);
        assertTrue(out.contains("value= *}") && out.contains("value= FC[MAX]( , ) }") && out.contains("value= SL[基本工资] }"), out);
        assertTrue(out.contains("[text] desctitle = 函数说明") && out.contains("取两数中的较大者"), out);
        // In uniquecodeexp each bracketed name becomes its code (MAX to FC001, 基本工资 to SL001, 岗位工资
        // to SL002, 税率表 to BR001), and the extra spaces before 3000 collapse to one.
        out = edit("RESULT = FC[MAX](SL[基本工资],   3000) * BR[税率表](SL[岗位工资], 税率)");
        assertTrue(out.contains("[value] uniquecodeexp = RESULT = FC[FC001](SL[SL001], 3000) * BR[BR001](SL[SL002], 税率)"), out);
        // Dependencies are gathered by kind: both items, the data grade and the function.
        assertTrue(out.contains("[value] dependonsitem = SL001,SL002") && out.contains("[value] dependondatagrade = BR001")
            && out.contains("[value] dependonfunc = FC001") && out.contains("[saved] hsas_formula"), out);
        // In the execute form RESULT becomes result, the function becomes a call, items become
        // SL("code"), and the grade becomes BR("code", argument, "result").
        assertTrue(out.contains("executeexp = result = FC001 ( SL(\"SL001\") , 3000 ) * BR(\"BR001\", SL(\"SL002\") , \"税率\")"), out);
    }

    @Test
    void aWrongFormulaIsNotSavedAndSwitchingTheUseTypeAsksFirst() throws Exception {
        host.run("open hsas_formula", "set salaryitem 23");
        // SL[奖金] is not among the seeded items, so the save is cancelled with an error.
        String out = edit("RESULT = SL[奖金] * 2");
        assertTrue(out.contains("[error] 公式中的“SL[奖金]”不存在。") && out.contains("[item] bar_save cancelled")
            && !out.contains("[saved]"), out);
        // The search for that name finds nothing, and switching usetype asks first; Cancel leaves
        // usetype at 0.
        out = host.run("find searchap 奖金", "set usetype 1", "answer Cancel", "get usetype");
        assertTrue(out.contains("[tip] 搜索已完成，未找到搜索项。") && out.contains("切换后，将清空计算公式内容。是否切换？")
            && out.endsWith("[value] usetype = 0"), out);
        // Changing the salary item asks before clearing the body, and OK leaves originalexp empty.
        out = host.run("set salaryitem 21", "answer OK", "get originalexp");
        assertTrue(out.contains("切换后，将清空公式体内容。是否切换？") && out.endsWith("[value] originalexp = "), out);
    }

    @Test
    void formulasAreListedAndAllFormulasOfARuleShowInTheRulesOrder() throws Exception {
        String out = host.run("open hsas_formula_list", "select 92", "do submit");
        assertTrue(out.contains("[row] id=92 number=GS092") && out.contains("[saved] hsas_formula 92"), out);
        // Of the three ids passed, 999 has no formula, so two rows show in the order given: 92
        // before 91.
        out = host.run("close", "open hsas_showallformula formulaBaseIdList=[\"92L\",\"999L\",\"91L\"] calRuleName=\"月薪计算规则\"");
        assertTrue(out.contains("[tab] 公式列表 - 月薪计算规则") && out.contains("hsas_formula: 2 rows\n  [row] id=92 number=GS092")
            && out.contains("GS092 name=岗位工资公式 originalexp=RESULT = SL[基本工资] * 0.3\n  [row] id=91"), out);
    }

    @Test
    void examplesAndPreviewAreShownReadOnly() throws Exception {
        // The preview opens read-only with the current text, and the operation itself is then
        // cancelled.
        host.run("open hsas_formula", "set salaryitem 23", "custom formulaeditor change \"RESULT = SL[基本工资]\"");
        String out = host.run("do formulapreview");
        assertTrue(out.contains("[open] hsas_formulapreview") && out.contains("readOnly=true, value=RESULT = SL[基本工资]}")
            && out.contains("formulapreview cancelled"), out);
        // The example list's second row is named 条件判断. Clicking row 2 shows its example text, with
        // both its line comment and its block comment, as the last output.
        out = host.run("close", "do showformula", "rowclick entryentity 2");
        assertTrue(out.contains("[value] name[1] = 条件判断") && out.endsWith("value=// 绩效工资\nRESULT = SL[基本工资] * 0.2 /* 20% */}"), out);
    }

    @Test
    void theParserChecksNamesArgumentsBracketsAndConditions() throws Exception {
        host.run("open hsas_formula", "set salaryitem 23");
        // Forms.top() is the hsas_formula form opened above, and the parser reads originalexp from
        // its data entity.
        DynamicObject formula = Forms.top().getModel().getDataEntity();
        Map<String, Map<String, Map<String, Object>>> data = FormulaDataServiceHelper.getAllItemAndFuncData(Forms.top(), formula);
        FormulaParseService parser = new FormulaParseService();
        // Each pair gives an input and the exact KDBizException message it must raise: empty text,
        // wrong argument count, unbalanced bracket, IF without ENDIF, stray ELSE, unknown grade
        // result, unclosed string, bare name, missing parenthesis and an unknown character.
        String[][] wrong = {{"", "请填写公式内容。"}, {"RESULT = FC[ROUND](SL[基本工资])", "“ROUND”应有2个参数。"},
            {"RESULT = (SL[基本工资] + 1", "公式中的括号不匹配。"}, {"IF SL[基本工资] > 1 THEN RESULT = 1", "“IF”缺少对应的“ENDIF”。"},
            {"ELSE RESULT = 1 ENDIF", "“ELSE”缺少对应的“IF”。"}, {"RESULT = BR[税率表](SL[基本工资], 税额)", "数据分级“税率表”没有结果“税额”。"},
            {"RESULT = \"abc", "公式中的字符串缺少结束的引号。"}, {"RESULT = 奖金", "无法识别公式中的“奖金”。"},
            {"RESULT = FC[MAX] 1", "“MAX”后缺少“(”。"}, {"RESULT = 1 ; 2", "无法识别公式中的“;”。"}};
        for (String[] c : wrong) {
            formula.set("originalexp", c[0]);
            // The input is passed as the assertion message, so a failing case names itself.
            assertEquals(c[1], assertThrows(KDBizException.class, () -> parser.parseFormula(formula, data)).getMessage(), c[0]);
        }
        // A valid formula that uses the remaining kinds (BS with a field, AC, FT and SP) inside
        // IF, ELSE and ENDIF, with a leading comment.
        formula.set("originalexp", "/* 注释 */ IF BS[加班时长].[时长] > 0 AND AC[累计收入] <> 0 THEN RESULT = FT[职级] ELSE RESULT = SP[计薪天数] ENDIF");
        FormulaInfo info = parser.parseFormula(formula, data);
        // The comment stays in the unique-code form but is dropped from the execute form, where IF
        // becomes if ( ... ) { }, AND becomes && and <> becomes !=.
        assertEquals("/* 注释 */ IF BS[BS001].[时长] > 0 AND AC[AC001] <> 0 THEN RESULT = FT[FT_001] ELSE RESULT = SP[SP001] ENDIF",
            info.getUniqueKeyCode());
        assertEquals("if ( BSP(\"BS001\", \"时长\") > 0 && AC(\"AC001\") != 0 ) { result = FT(\"FT_001\") } else { result = SP(\"SP001\") }",
            info.getExecuteCode());
        // A BS reference with a field is recorded as code.field, for example BS001.时长.
        assertTrue(info.getBspUniqueCodeSet().contains("BS001.时长") && info.getFtUniqueCodeSet().contains("FT_001"), info.getBspUniqueCodeSet().toString());
    }
}
