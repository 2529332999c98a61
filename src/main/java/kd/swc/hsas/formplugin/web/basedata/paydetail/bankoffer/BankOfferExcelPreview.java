/*
 * Shows a spreadsheet in the page's WebOffice control once the form has created its data. The file
 * URL is read from the "hsas" app cache under a key for the current user. Its last path segment is
 * URL-encoded before the file is opened.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.form.control.WebOffice;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 页面描述: 银行报盘报表打印页面
 */
public class BankOfferExcelPreview extends SWCDataBaseEdit {
    private static Log logger = LogFactory.getLog(BankOfferExcelPreview.class);
    @Override
    public void afterCreateNewData(EventObject e) {
        // The key is "bankOfferUrl" plus the current user id, so a URL stored for one user is not
        // shown to another.
        String url = SWCAppCache.get("hsas").get(String.format(Locale.ROOT, "bankOfferUrl%s", RequestContext.get().getCurrUserId()), String.class);
        initExcel(url);
    }
    
    private void initExcel(String url) {
        WebOffice city = this.getView().getControl("webofficeap");
        // The file name is the text after the last '/'; with no slash, lastIndexOf gives -1 and
        // the whole URL is used.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        logger.info("before encode :{}", url);
        try {
            // Only the name part is encoded, so the path's slashes stay intact; for example "a
            // b.xlsx" becomes "a+b.xlsx".
            url = url.replace(fileName, URLEncoder.encode(fileName, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            logger.info("init excel error :{}",e.getMessage());
        }
        logger.info("after encode :{}", url);
        // The control gets the encoded URL but the unencoded name.
        city.openAll(url, fileName);
    }
}
