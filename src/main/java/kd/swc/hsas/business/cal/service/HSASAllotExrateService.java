/*
 * Finds the exchange rate from one currency to another in a given rate table that is in effect on
 * a given date.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 成本分摊汇率服务：汇率表（bd_exrate）中在汇率日期生效的汇率
 */
public class HSASAllotExrateService {

    /**
     * @return 未找到时为null
     */
    public ExchangeRateInfo getExrate(Long fromCurrencyId, Long toCurrencyId, Date exrateDate, Long exrateTableId) {
        // Equal currencies return a rate of one without a query. fromCurrencyId must not be null,
        // because equals is called on it.
        if (fromCurrencyId.equals(toCurrencyId)) {
            return new ExchangeRateInfo(java.math.BigDecimal.ONE);
        }
        QFilter filter = new QFilter("exratetable.id", "=", exrateTableId);
        filter.and(new QFilter("orgcur.id", "=", fromCurrencyId));
        filter.and(new QFilter("cur.id", "=", toCurrencyId));
        filter.and(new QFilter("effectdate", "<=", exrateDate));
        // Sorting by effectdate descending makes the first row the latest rate in effect on or
        // before exrateDate. No row gives null.
        DynamicObject[] rates = new SWCDataServiceHelper("bd_exrate").query("excval,effectdate", new QFilter[] {filter}, "effectdate desc");
        return rates.length == 0 ? null : new ExchangeRateInfo(rates[0].getBigDecimal("excval"));
    }
}
