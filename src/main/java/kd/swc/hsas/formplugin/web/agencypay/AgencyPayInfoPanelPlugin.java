/*
 * Fills a result panel entirely from the custom parameters of the show parameter. When "isAll" is
 * true, it shows the currency sign joined to the scaled and formatted amount, plus the currency
 * name, and makes panel flexpanelap7 visible. Otherwise that panel is hidden. The total, success
 * and failure counts are always formatted through AgencyPayHelper.formateDecimal.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

public class AgencyPayInfoPanelPlugin extends AbstractFormPlugin {
    private static final String KEY_TOTALCOUNT = "totalcount";
    private static final String KEY_SUCCESSCOUNT = "successcount";
    private static final String KEY_FAILURECOUNT = "failurecount";
    private static final String KEY_AMOUNT = "amount";
    private static final String KEY_CURRENCY = "currency";

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter parameter = getView().getFormShowParameter();

        // 发放范围为全部，显示代发总金额
        boolean isAll = (boolean) parameter.getCustomParam("isAll");
        // isAll is unboxed to a primitive boolean, so the caller must always pass it.
        if (isAll) {
            Object amount = parameter.getCustomParam("amount");
            Object currencyName = parameter.getCustomParam("currencyName");
            String currencySign = (String) parameter.getCustomParam("currencySign");
            Object currencyScale = parameter.getCustomParam("currencyScale");
            // An empty amount becomes 0, and an Integer amount is widened, because setAmountScale
            // takes a BigDecimal. Any other type must already be a BigDecimal for the cast below.
            if (SWCObjectUtils.isEmpty(amount)) {
                amount = new BigDecimal("0");
            }

            if (amount instanceof Integer){
                amount = new BigDecimal((Integer) amount);
            }

            // A missing scale defaults to 0 before the int cast.
            if (SWCObjectUtils.isEmpty(currencyScale)) {
                currencyScale = 0;
            }
            BigDecimal bigDecimal = AgencyPayHelper.setAmountScale((BigDecimal) amount, (int) currencyScale);
            String amountStr = AgencyPayHelper.formateDecimal(bigDecimal.toString());
            // The sign is prepended to the formatted text, so a null currencySign would show up as
            // the text "null".
            getModel().setValue(KEY_AMOUNT, currencySign + amountStr);
            getModel().setValue(KEY_CURRENCY, currencyName);
            getView().setVisible(Boolean.TRUE, "flexpanelap7");
        } else {
            getView().setVisible(Boolean.FALSE, "flexpanelap7");
        }

        // 获取本次发放总人数，添加千分位
        Integer totalCount = (Integer) parameter.getCustomParam(KEY_TOTALCOUNT);
        // String.valueOf turns a missing count into the text "null", which is then what
        // formateDecimal receives.
        Integer successCount = (Integer) parameter.getCustomParam(KEY_SUCCESSCOUNT);
        Integer failureCount = (Integer) parameter.getCustomParam(KEY_FAILURECOUNT);
        getModel().setValue(KEY_TOTALCOUNT, AgencyPayHelper.formateDecimal(String.valueOf(totalCount)));
        getModel().setValue(KEY_SUCCESSCOUNT, AgencyPayHelper.formateDecimal(String.valueOf(successCount)));
        getModel().setValue(KEY_FAILURECOUNT, AgencyPayHelper.formateDecimal(String.valueOf(failureCount)));
    }
}
