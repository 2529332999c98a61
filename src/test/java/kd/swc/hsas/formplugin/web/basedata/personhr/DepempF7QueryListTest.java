/*
 * Checks the employee picker list: it keeps current-version employees of one kind, and a switch
 * narrows the list further to those whose relation is in effect. One test seeds relations and
 * employees, then reads the row counts printed after each switch.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class DepempF7QueryListTest {
    @Test
    void pickerListsCurrentEmployeesOfTheKindAndCanKeepOnlyEffectiveOnes() throws Exception {
        HostScript host = new HostScript();
        // Of the four employees, 803 has another otclassify and 804 is not current, so only 801
        // and 802 are listed. Their relations have business status 1 and 2.
        host.run("put hsas_empposorgrelhr [{\"id\":701,\"businessstatus\":\"1\"},{\"id\":702,\"businessstatus\":\"2\"}]",
            "put hsas_depemp [{\"id\":801,\"iscurrentversion\":true,\"datastatus\":\"1\",\"otclassify\":1010,\"hsas_empposorgrelhr\":{\"id\":701}},"
                + "{\"id\":802,\"iscurrentversion\":true,\"datastatus\":\"1\",\"otclassify\":1010,\"hsas_empposorgrelhr\":{\"id\":702}},"
                + "{\"id\":803,\"iscurrentversion\":true,\"datastatus\":\"1\",\"otclassify\":1020},{\"id\":804,\"iscurrentversion\":false,\"datastatus\":\"1\",\"otclassify\":1010}]");
        String out = host.run("open hsas_depempf7querylist");
        assertTrue(out.contains("[list] hsas_depemp: 2 rows") && out.contains("id=801") && out.contains("id=802"), out);
        out = host.run("set isshoweffect true");
        // The effect switch keeps only 801, whose relation has status 1. Turning it off brings
        // back both rows.
        assertTrue(out.contains("[list] hsas_depemp: 1 rows") && out.contains("id=801") && !out.contains("id=802"), out);
        assertTrue(host.run("set isshoweffect false").contains("[list] hsas_depemp: 2 rows"));
    }
}
