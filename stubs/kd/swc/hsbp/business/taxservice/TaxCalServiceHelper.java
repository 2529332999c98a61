// Stand-in for the host platform's class of this name: whether tax is calculated: for a country,
// an enabled itc_taxcalcountry row of it in the store; for a payroll task, its "enabletax" flag.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TaxCalServiceHelper {
    public static Boolean getTaxCalEnableStatusByCountryId(long countryId) {
        QFilter filter = new QFilter("country.id", "=", countryId).and("enable", "=", "1");
        return !Store.query("itc_taxcalcountry", new QFilter[] {filter}, null).isEmpty();
    }

    public static boolean getTaxCalEnableStatusByTaskId(Long calTaskId) {
        DynamicObject task = calTaskId == null ? null : Store.get("hsas_calpayrolltask", calTaskId);
        return task != null && task.getBoolean("enabletax");
    }
}
