/*
 * Imports employee bank cards through the import command of the bank card operating page. The test
 * then checks that cards reach the person bank card list with the employee's person filled in.
 * data() puts two employees, each linked to a person, one bank and two card purposes. A second
 * test shows that one card the service refuses makes the whole batch fail.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.ImportSheet;

class PersonBankCardImportPluginTest {
    /**
     * Field keys use the employee number to find the employee; cardpurpose may hold several
     * purpose numbers separated by commas.
     */
    private static final String HEAD = "员工银行卡导入 # hsas_perbankcardtransfer\n"
        + "employee.empnumber|accountname|bankdeposit.number|cardpurpose|bankcardnum|description\n工号|账户名|开户行|用途|卡号|说明";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hrpi_person [{\"id\":91,\"name\":\"张三\"},{\"id\":92,\"name\":\"李四\"}]",
            "put hrpi_employee [{\"id\":11,\"empnumber\":\"E001\",\"person\":{\"id\":91},\"iscurrentversion\":\"1\"},{\"id\":12,\"empnumber\":\"E002\",\"person\":{\"id\":92},\"iscurrentversion\":\"1\"}]",
            "put bd_finorginfo [{\"id\":61,\"number\":\"B01\"}]", "put hsas_cardpurpose [{\"id\":71,\"number\":\"01\"},{\"id\":72,\"number\":\"02\"}]");
    }

    /**
     * Closes two pages after confirming, so the import page and the one below it are both closed.
     */
    private String importRows(String... rows) throws Exception {
        String file = ImportSheet.write((HEAD + "\n" + String.join("\n", rows)).split("\n"));
        return host.run("open hsas_bankcardoperating", "do donothing_importbankcard", "upload btnupload " + file, "click btnok", "close", "close");
    }

    @Test
    void cardsImportedFromTheBankCardPageGoToTheCardServiceWithTheEmployeesPerson() throws Exception {
        // E009 has no employee, so only the third data row, row 6, fails.
        String out = importRows("E001|张三|B01|01,02|6222000011110001|工资卡", "E002|李四|B01|01|6222000011110002|", "E009|赵六|B01|01|6222000011110009|");
        assertTrue(out.contains("[import] hsas_perbankcardtransfer: 3 rows, 2 imported, 1 with errors")
            && out.contains("[import error] row 6: “employee”的值“E009”不存在。"), out);
        out = host.run("open hsas_perbankcardinsf_list");
        assertTrue(out.contains("bankcardnum=6222000011110001 person.name=张三 employee.empnumber=E001 iscurrentversion=1"), out);
        assertTrue(out.contains("bankcardnum=6222000011110002 person.name=李四 employee.empnumber=E002"), out);
        // The first card by id takes username from the employee's person, and "01,02" gives two
        // purposes.
        DynamicObject card = Store.query("hrpi_perbankcard", null, "id").get(0);
        assertEquals("张三", card.getString("username"));
        assertEquals(2, card.getDynamicObjectCollection("cardpurpose").size());
    }

    @Test
    void aCardTheServiceRefusesFailsTheWholeBatch() throws Exception {
        // The second row's card number is empty. The whole batch imports nothing, and the error is
        // reported on row 0 rather than on a data row; no card is saved.
        String out = importRows("E001|张三|B01|01|6222000011110001|", "E001|张三|B01|01||");
        assertTrue(out.contains("[import] hsas_perbankcardtransfer: 2 rows, 0 imported, 1 with errors")
            && out.contains("[import error] row 0: 导入异常，请联系管理员。"), out);
        assertFalse(out.contains("[saved] hrpi_perbankcard"), out);
    }
}
