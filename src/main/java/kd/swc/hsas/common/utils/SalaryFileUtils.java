package kd.swc.hsas.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资档案页面工具类：子页面标识与其名称的对应
 */
public class SalaryFileUtils {

    public static String getPageNameByPageNumber(String pageNumber) {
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
}
