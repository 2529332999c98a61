/*
 * Fills the example page's entryentity grid with every formula example from FormulaExampleHelper
 * before binding, then shows the first example in the read-only formulaexample editor. A row click
 * loads that row's formulacontent into the same editor. The editor's keyword map is built once,
 * cached in the page cache as a JSON string and parsed back on later calls.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.formula.helper.FormulaExampleHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.CollectionUtils;

/***
 * 公式样例-汇总公式样例列表插件
 */
public class FormulaShowExamplePlugin extends SWCDataBaseEdit implements RowClickEventListener{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Without this listener, entryRowClick never fires and the editor keeps showing the first
        // example.
        entryGrid.addRowClickListener(this);
    }

    private static final Log logger = LogFactory.getLog(FormulaShowExamplePlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        // The list must be filled first, because initExampleEditor reads row 0 of the entry
        // entity.
        super.beforeBindData(e);
        // 初始化公式样例列表
        initExampleList();
        // 默认显示公式样例第一行
        initExampleEditor();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if(SWCStringUtils.equals("entryentity",entryGrid.getKey())){
            // The clicked row index is used directly on the grid's entry data, so it must point at
            // an existing row.
            DynamicObject matchFormula = entryGrid.getEntryData().getDataEntitys()[evt.getRow()];
            //刷新公式样例
            setExampleEditor(matchFormula.getString("formulacontent"));
        }
    }

    /***
     * 对公示样例列表初始化
     */
    private void initExampleList(){
        addFormulaExampleEntry(FormulaExampleHelper.getAllFormulaExample());
    }

    /**
     * 添加公式样例分录
     *
     * @param formulaExampleList
     */
    private void addFormulaExampleEntry(List<Map<String, String>> formulaExampleList) {
        final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created in one batch between beginInit and endInit. The setter's field order
        // fixes how values map to columns: name, description, formulacontent, level.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("name", new Object[0]);
        setter.addField("description", new Object[0]);
        setter.addField("formulacontent", new Object[0]);
        setter.addField("level", new Object[0]);


        for(Map<String, String> formulaExample : formulaExampleList){
            setter.addRow(new Object[] {
                    formulaExample.get("name"),
                    formulaExample.get("description"),
                    formulaExample.get("formulacontent"),
                    formulaExample.get("level")
            });
        }

        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
    }

    /***
     * 对公示样例编辑器中的内容初始化
     */
    private void initExampleEditor(){
        DynamicObjectCollection entryEntity = (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
        // With no examples the editor is left empty.
        if(CollectionUtils.isNotEmpty(entryEntity)){
            setExampleEditor(entryEntity.get(0).getString("formulacontent"));
        }
    }

    /**
     * 公式编辑器赋值
     * 
     * @param formulaExp
     *            需要设置成文本内容值的公式
     */
    private void setExampleEditor(String formulaExp) {
        //编辑器配置资料(关键字与样式/中文对照)
        String keyMapStr = this.getView().getPageCache().get("keyMapStr");
        Map<String, Object> keyMap = null;
        // A cached keyMapStr that fails to parse is logged and treated as absent, so the map is
        // rebuilt and cached again.
        if (!SWCStringUtils.isEmpty(keyMapStr)){
            try {
                keyMap = JSONUtils.cast(keyMapStr, Map.class);
            }catch (Exception exception){
                logger.error("cast keyMap error :",exception);
            }
        }
        if(keyMap==null){
            keyMap = FormulaExampleHelper.getEditorKey();
            try {
                // A failed cache write is only logged; the freshly built map is still used, and
                // the next call rebuilds it.
                this.getView().getPageCache().put("keyMapStr", JSONUtils.toString(keyMap));
            }catch (Exception exception){
                logger.error("cache keyMap error :",exception);
            }
        }
        // 编辑区
        CustomControl showEditor = this.getView().getControl("formulaexample");

        Map<String, Object> data = new HashMap<>(5);
        // 编辑器配置资料(关键字与样式/中文对照)
        data.put("key", keyMap);
        // Method
        data.put("method", "setValue");
        // 公式内容
        data.put("value", formulaExp);
        // date holds the current time, so repeated clicks on the same row still send a different
        // payload; readOnly keeps the example from being edited.
        data.put("date", String.valueOf(System.currentTimeMillis()));
        // 设置为只读属性
        data.put("readOnly", "true");
        showEditor.setData(data);
    }

}
