// Stand-in for the host platform's class of this name: whether the tax application calculates
// tax for a country: an enabled itc_taxcalcountry row of that country in the store.
package kd.swc.hsbp.business.taxservice;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TaxCalServiceHelper {
    public static Boolean getTaxCalEnableStatusByCountryId(long countryId) {
        QFilter filter = new QFilter("country.id", "=", countryId).and("enable", "=", "1");
        return !Store.query("itc_taxcalcountry", new QFilter[] {filter}, null).isEmpty();
    }
}
