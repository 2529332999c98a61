/*
 * Imports pay settings on the import page with PaySettingBatchImportPlugin, from rows turned into
 * a sheet by ImportSheet. It checks that a new import versions a file's single existing setting
 * and adds one for a file without any. It also checks how duplicate, empty, ambiguous and unknown
 * salary files fail per row. data() gives file SF001 setting 601 (item 51, amount 5000), none to
 * SF002 and two settings to SF003.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.ImportSheet;

class PaySettingBatchImportPluginTest {
    /**
     * Three header lines: the title with the entity after "#", the field keys and the display
     * captions. Data rows follow, split by "|", and the first data row is reported as row 4.
     */
    private static final String HEAD = "发放设置 # hsas_paysetting\nsalaryfile.number|entryentity.salaryitemmark|entryentity.salaryitem.number|entryentity.payamount\n档案|标识|项目|金额";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_salaryfile [{\"id\":31,\"number\":\"SF001\",\"iscurrentversion\":\"1\"},{\"id\":32,\"number\":\"SF002\",\"iscurrentversion\":\"1\"},"
                + "{\"id\":33,\"number\":\"SF003\",\"iscurrentversion\":\"1\"}]",
            "put hsbs_salaryitem [{\"id\":51,\"number\":\"SI001\",\"name\":\"基本工资\"}]",
            "put hsas_paysetting [{\"id\":601,\"boid\":601,\"salaryfile\":{\"id\":31},\"iscurrentversion\":\"1\",\"entryentity\":[{\"salaryitem\":{\"id\":51},\"payamount\":5000}]},"
                + "{\"id\":602,\"boid\":602,\"salaryfile\":{\"id\":33},\"iscurrentversion\":\"1\"},{\"id\":603,\"boid\":603,\"salaryfile\":{\"id\":33},\"iscurrentversion\":\"1\"}]");
    }

    /**
     * HEAD and the rows are joined and split on newlines so each becomes one sheet line; the
     * plugin is passed by class name.
     */
    private String importRows(String importType, String... rows) throws Exception {
        String file = ImportSheet.write((HEAD + "\n" + String.join("\n", rows)).split("\n"));
        return host.run("open hsas_importpaysetting BillFormId=hsas_paysetting ImportPlugin=" + PaySettingBatchImportPlugin.class.getName(),
            "set importtype " + importType, "upload btnupload " + file, "click btnok", "close");
    }

    /**
     * Ordered by id, so an older record comes before a newer one.
     */
    private static List<DynamicObject> settings(long fileId) {
        return Store.query("hsas_paysetting", new QFilter[] {new QFilter("salaryfile.id", "=", fileId)}, "id");
    }

    @Test
    void newImportVersionsTheFilesSettingAndAddsOneForAFileWithout() throws Exception {
        String out = importRows("new", "SF001|1|SI001|8000", "SF002|2||6000");
        assertTrue(out.contains("[import] hsas_paysetting: 2 rows, 2 imported, 0 with errors"), out);
        // Record 601 stays current, takes the imported amount 8000 and shows the item's name. A
        // second record of file 31 with a higher id is not current.
        DynamicObject current = Store.get("hsas_paysetting", 601L);
        assertEquals("1", current.getString("iscurrentversion"));
        assertEquals(8000, current.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("payamount").intValue());
        assertEquals("基本工资", current.getDynamicObjectCollection("entryentity").get(0).getString("salaryitemshow"));
        assertTrue(current.getBoolean("ismanuallymodify"));
        assertEquals(2, settings(31).size());
        assertEquals("0", settings(31).get(1).getString("iscurrentversion"));
        // With an empty item number, the row shows its mark "2" as the item.
        assertEquals("2", settings(32).get(0).getDynamicObjectCollection("entryentity").get(0).getString("salaryitemshow"));
    }

    @Test
    void rowsOfOneFileTwiceOrOfNoFileOrOfAFileWithTwoSettingsFail() throws Exception {
        // The rows are reported as rows 4 to 8. Both SF001 rows fail as duplicates, the empty file
        // fails, SF003 has two settings and SF009 does not exist. Nothing is imported, so 601
        // keeps 5000.
        String out = importRows("new", "SF001|1|SI001|100", "SF001|1|SI001|200", "|1|SI001|300", "SF003|1|SI001|400", "SF009|1|SI001|500");
        assertTrue(out.contains("[import] hsas_paysetting: 5 rows, 0 imported, 5 with errors"), out);
        assertTrue(out.contains("[import error] row 4: 一份人员薪资档案一次只能导入一份数据。档案“SF001”存在多份数据，导入失败。")
            && out.contains("[import error] row 5: 一份人员薪资档案一次只能导入一份数据。") && out.contains("[import error] row 6: 人员薪资档案为空,导入失败。")
            && out.contains("[import error] row 7: 薪资档案：SF003存在多条记录。") && out.contains("[import error] row 8: “salaryfile”的值“SF009”不存在。"), out);
        assertEquals(5000, Store.get("hsas_paysetting", 601L).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("payamount").intValue());
    }
}
