/*
 * Shows the formula passed in the content custom parameter in the read-only formulapreview editor,
 * using the editor keyword map taken from the parent view.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/***
 * 公式预览插件
 */
public class FormulaShowPreviewPlugin extends SWCDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取传入参数
        String formulaExp = (String)this.getView().getFormShowParameter().getCustomParam("content");
        // When no content is passed, the editor is never set and stays blank.
        if(SWCStringUtils.isEmpty(formulaExp)){
            return;
        }
        initEditor(formulaExp);
    }

    /**
     * 根据传入的公式，设置编辑器值
     */

    private void initEditor(String formulaExp){
        // 编辑区
        CustomControl showEditor = this.getView().getControl("formulapreview");
        Map<String, Object> data = new HashMap<>();
        // 编辑器配置资料(关键字与样式/中文对照)，取自父页面
        data.put("key", FormulaDataServiceHelper.getEditorKey(this.getView().getParentView(), null, null));
        // Method
        data.put("method", "setValue");
        // 公式内容
        data.put("value", formulaExp);
        // The current-time date field makes each payload distinct, and readOnly stops the
        // previewed formula from being changed.
        data.put("date", String.valueOf(System.currentTimeMillis()));
        // 设置为只读属性
        data.put("readOnly", "true");
        showEditor.setData(data);
    }

}
