/*
 * After binding, shows the name of one check item and the number of people it found. The name is
 * looked up by itemid in itemmap. The count is summed from that item's entries in the JSON stored
 * under "data" in the parent view's page cache.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作台结果检核卡片：展示打开方传入的检核项目（itemid，名称取自 itemmap）及工资图表页面缓存（data）中该项目检出的人数
 */
public class SingleCheckCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The id is turned into a String so that it can key both itemmap and the JSON object. A
        // missing parameter becomes "null".
        String itemId = String.valueOf((Object) parameter.getCustomParam("itemid"));
        Map<String, Object> itemMap = parameter.getCustomParam("itemmap");
        Label itemNameLabel = this.getControl("itemname");
        // With no map the label is empty. A map without this id shows "null".
        itemNameLabel.setText(itemMap == null ? "" : String.valueOf(itemMap.get(itemId)));
        // 各核算任务检出人数之和
        int count = 0;
        IFormView parentView = this.getView().getParentView();
        String data = parentView == null ? null : parentView.getPageCache().get("data");
        // The cache is a JSON object keyed by item id, where each value is an array of objects
        // with a count. For example, {"7":[{"count":2},{"count":3}]} with itemid 7 gives 5. A
        // missing parent, cache entry or key leaves the count at 0.
        JSONArray taskDatas = data == null ? null : JSON.parseObject(data).getJSONArray(itemId);
        if (taskDatas != null) {
            for (int i = 0; i < taskDatas.size(); i++) {
                // getIntValue yields 0 when an element has no count.
                count += taskDatas.getJSONObject(i).getIntValue("count");
            }
        }
        Label countLabel = this.getControl("itemcount");
        countLabel.setText(String.valueOf(count));
    }
}
