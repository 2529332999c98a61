// Stand-in for the host platform's class of this name: the messages of the import window.
package kd.swc.hsbp.common.constants;

import kd.bos.dataentity.resource.ResManager;

public class ImportConstants {
    public static String IMPORT_TEMPLATE_ERROR() {
        return ResManager.loadKDString("导入模板格式错误，请下载最新模板。", "ImportConstants_0", "swc-hsbp-formplugin");
    }

    public static String PARSED_INVALID_DATA() {
        return ResManager.loadKDString("未解析到有效数据。", "ImportConstants_1", "swc-hsbp-formplugin");
    }

    public static String LOGGING_DATA() {
        return ResManager.loadKDString("请在模板中填写数据后再上传。", "ImportConstants_2", "swc-hsbp-formplugin");
    }
}
