/*
 * Shows the result of an import and lets the user download the file of failed rows. After the
 * form's data is created, the success and failure counts passed in as string parameters are
 * written into two labels, and the failure-related controls are hidden when the failure count is
 * zero. Clicking the error-detail button reads the failure file URL from an app cache named after
 * the "cacheKey" parameter. If the URL is present the file is downloaded; otherwise a notice says
 * the file is still being generated.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 导入结果：成功/失败数量
 */
public class TaskGuideImportingPlugin extends AbstractFormPlugin {
    private static final String KEY_BTN_ERRORDETAIL = "errordetail";
    private static final String LABEL_SUCCESSCOUNT = "successcount";
    private static final String LABEL_FAILCOUNT = "failcount";
    private static final String IMPORT_EXCEL_URL_KEY = "importExcelUrlKey";

    @Override
    public void initialize() {
        // Registering the listener here is what routes the error-detail button's clicks to
        // click().
        this.addClickListeners(KEY_BTN_ERRORDETAIL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter params = getView().getFormShowParameter();
        // The parameter keys "successCout" and "failCout" must match the keys the opening form
        // uses; the values are expected as strings.
        String successCout = (String) params.getCustomParam("successCout");
        String failCout = (String) params.getCustomParam("failCout");
        this.updateRetLabel(successCout, failCout);
    }

    private void updateRetLabel(String successCount, String failCount) {
        Label success = this.getView().getControl(LABEL_SUCCESSCOUNT);
        Label fail = this.getView().getControl(LABEL_FAILCOUNT);
        success.setText(successCount);
        fail.setText(failCount);
        // failCount must be a numeric string, because Integer.parseInt throws
        // NumberFormatException on null or on text such as "".
        if(Integer.parseInt(failCount) == 0){
            getView().setVisible(Boolean.FALSE,"labelap111","imageap11","labelap3",LABEL_FAILCOUNT,"labelap21",KEY_BTN_ERRORDETAIL);
        }
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        if (KEY_BTN_ERRORDETAIL.equals(controlKey)) {
            //获取失败文件地址
            FormShowParameter params = this.getView().getFormShowParameter();
            String cacheKey = (String) params.getCustomParam("cacheKey");
            // The cache region is "import_cache_" followed by the key, so cacheKey "abc" gives
            // "import_cache_abc"; Locale.ROOT keeps the format independent of the user's locale.
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "import_cache_%s", cacheKey));
            String errFilePath = appCache.get("fileUrl", String.class);
            // A blank URL means the failure file is not yet in the cache.
            if(StringUtils.isNotBlank(errFilePath)){
                getView().download(errFilePath);
            }else{
                getView().showErrorNotification(ResManager.loadKDString("正在生成失败文件中，请稍后再试。","TaskGuideImportingPlugin_0","swc-hsas-formplugin",
                        new Object[0]));
            }
        }
    }
}
