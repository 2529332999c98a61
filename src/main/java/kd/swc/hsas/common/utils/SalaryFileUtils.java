/*
 * Helpers for the salary file page and its embedded child pages. They turn a child page identifier
 * into a localized name or a container key, and refresh child views found through page ids in the
 * parent page's cache. Both refresh methods act on the child view first and then call
 * sendFormAction on the parent so the change reaches the client.
 */
package kd.swc.hsas.common.utils;

import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.bos.form.IFormView;
import kd.bos.dataentity.OperateOption;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资档案页面工具类：子页面标识与其名称的对应
 */
public class SalaryFileUtils {

    public static String getPageNameByPageNumber(String pageNumber) {
        // Null gives an empty name, and an identifier not listed below comes back unchanged, so
        // hsas_other gives hsas_other.
        if (pageNumber == null) {
            return "";
        }
        switch (pageNumber) {
            case "hsas_paysetting":
                return ResManager.loadKDString("发放设置", "SalaryFileUtils_0", "swc-hsas-common");
            case "hsas_onholdfile":
                return ResManager.loadKDString("停缓发", "SalaryFileUtils_1", "swc-hsas-common");
            case "hsas_itemgrpcfg":
                return ResManager.loadKDString("项目组配置", "SalaryFileUtils_2", "swc-hsas-common");
            case "hsas_empposorgrel":
                return ResManager.loadKDString("任职经历", "SalaryFileUtils_3", "swc-hsas-common");
            default:
                return pageNumber;
        }
    }

    /**
     * 刷新薪资档案页面（父页面）嵌入的人员薪资档案预览
     */
    public static void refreshSalaryFilePreview(IFormView parentView, IFormView view) {
        // Nothing happens when the parent, its pageids map or the preview's entry in that map is
        // missing.
        IFormView previewView = childView(parentView, "hsas_personfile_preview");
        if (previewView != null) {
            previewView.updateView();
            parentView.sendFormAction(previewView);
        }
    }

    /**
     * 子页面的操作（opKey）完成后刷新薪资档案页面的右侧页面
     */
    public static void refreshSalaryFileRightPage(IFormView parentView, IFormView view, String opKey) {
        if (parentView == null) {
            return;
        }
        // The right page's id sits under its own cache key, not in the pageids map that childView
        // reads.
        String pageId = parentView.getPageCache().get("hsas_filerightpage_pageId");
        IFormView rightView = pageId == null ? null : parentView.getView(pageId);
        if (rightView != null) {
            OperateOption option = OperateOption.create();
            // refreshBy carries opKey into the refresh operation.
            option.setVariableValue("refreshBy", opKey);
            rightView.invokeOperation("refresh", option);
            parentView.sendFormAction(rightView);
        }
    }

    @SuppressWarnings("unchecked")
    private static IFormView childView(IFormView parentView, String pageNumber) {
        if (parentView == null) {
            return null;
        }
        Map<String, String> pageIds = new SWCPageCache(parentView).get("pageids", Map.class);
        String pageId = pageIds == null ? null : pageIds.get(pageNumber);
        return pageId == null ? null : parentView.getView(pageId);
    }

    /**
     * 子页面嵌入的容器标识
     */
    public static String getFlexByPageNumber(String pageNumber) {
        switch (pageNumber) {
            case "hsas_salaryfile":
                return "baseinfoflex";
            case "hsas_filemanagingscope":
                return "managingscopeflex";
            case "hsas_salarystd_file_e":
                return "salarystdflex";
            default:
                // Other identifiers drop everything up to the first underscore, so hsas_paysetting
                // gives paysettingflex; one with no underscore keeps its whole text, because
                // indexOf returns -1 and the substring starts at 0.
                return pageNumber.substring(pageNumber.indexOf('_') + 1) + "flex";
        }
    }
}
