/*
 * Wraps a FormShowParameter for the empty page form, shown in a given target container with the
 * page type code and an optional message as custom params. buildCardNameValue builds the localized
 * message from the file status and the page name looked up by page number.
 */
package kd.swc.hsas.business.salaryfile;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;
import kd.swc.hsas.common.utils.SalaryFileUtils;

/**
 * 薪资档案子页面没有数据时嵌入的空白页
 */
public class DefaultEmptyPage {

    public static final String FORM_ID = "hsas_defaultemptypage";

    /**
     * Created once; getFormShowParameter and getCustomParams expose this same object, so changes
     * through them affect this page.
     */
    private final FormShowParameter formShowParameter = new FormShowParameter();

    public DefaultEmptyPage(DefaultEmptyPageEnum pageType, String targetKey, ShowType showType) {
        formShowParameter.setFormId(FORM_ID);
        formShowParameter.getOpenStyle().setShowType(showType);
        // targetKey names the container control that hosts the empty page.
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setCustomParam("pageType", pageType.getCode());
    }

    public Map<String, Object> getCustomParams() {
        return formShowParameter.getCustomParams();
    }

    public void setShowMessage(String showMessage) {
        formShowParameter.setCustomParam("showMessage", showMessage);
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /**
     * 空白页提示：已失效、审核中的档案只提示没有数据，其余提示可新增
     */
    public static String buildCardNameValue(String status, String pageNumber) {
        String pageName = SalaryFileUtils.getPageNameByPageNumber(pageNumber);
        // Any status other than E or B, null included, gets the prompt to add data.
        if ("E".equals(status) || "B".equals(status)) {
            return MessageFormat.format(ResManager.loadKDString("暂无{0}数据", "DefaultEmptyPage_0", "swc-hsas-business"), pageName);
        }
        return MessageFormat.format(ResManager.loadKDString("暂无{0}数据，请新增", "DefaultEmptyPage_1", "swc-hsas-business"), pageName);
    }
}
