/*
 * Drives the side panel of a formula editor form, made up of a tree of function and data-grade
 * nodes, a search box that rebuilds that tree, and an HTML pane that describes the clicked node. A
 * single click on a child node looks up its record, first as a function by node id and then as a
 * data grade by node id and parent id. It then renders escaped HTML whose layout is chosen by the
 * "FC" or "BR" prefix of the record's unique code. A double click on a child node looks up the
 * same record and, unless the form is in view status, sends a call template to the formula editor
 * control through setData. Search gathers all item and function data for the current entity,
 * filters function and grade nodes by the text, and replaces the tree only when something matched.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.formula.FormulaViewServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsas.common.enums.DataPrecisionEnum;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 
 * 功能说明：薪酬福利公式引擎，函数预览界面，函数查询，函数侧边栏插件
 *
 */
public class FormulaFuncTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener,SearchEnterListener{
    /**
     * Control keys of the tree, the search box and the description pane; they must match the keys
     * on the form, because every getControl call below looks controls up by these strings.
     */
    private static final  String FUNCTREE = "functree";
    private static final  String SEARCHFUNC = "searchfunc";
    private static final  String DESCHTML = "deschtml";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these two registrations the tree click and search-enter events never reach
        // treeNodeClick and search in this plugin.
        TreeView treeView = this.getView().getControl(FUNCTREE);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl(SEARCHFUNC);
        search.addEnterListener(this);
    }
    
    /**
     * 树节点单击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt){
        // Child nodes carry their group's id as parent id, and that id is needed for the
        // data-grade lookup further down.
        String parentNodeId = (String)evt.getParentNodeId();
        //如果ParenNodeId为空或者NULL,说明是树形主节点,不需要进行函数说明解析.
        if(SWCStringUtils.isEmpty(parentNodeId)){
            return;
        }
        Html html = this.getView().getControl(DESCHTML);
        //获取函数定义及函数参数定义表信息
        Map<String,Object> data = FormulaDataServiceHelper.findFuncById((String)evt.getNodeId(),getView());
        if(null == data || data.size() == 0){
            data =  FormulaDataServiceHelper.findDataGradeById((String)evt.getNodeId(),parentNodeId, getView());
            if(null == data || data.size() == 0){
                return;
            }
        }
        // The prefix of this code chooses every branch below, where "FC" means a function and "BR"
        // means a data grade; with any other prefix the title is set to null and only the empty
        // wrapper divs are written.
        String uniqueCode = (String)data.get("uniquecode");
        
        // Shared openers for each section block; every append of divCommon is closed by a matching
        // "</div>" and every spanCommon by "</span>".
        String divCommon = "<div style='margin-top:10px;'>";
        String spanCommon = "<span style='font-size:12px;color:#333333'>";
        StringBuilder desc = new StringBuilder();
        // Outer wrapper with a left margin, closed just before the content is handed to the pane.
        desc.append("<div style='margin-left:15px;'>");
    
        //说明标题
        String title = null;
        //函数说明
        if(uniqueCode.startsWith("FC")){
            title = ResManager.loadKDString("函数说明", "FormulaFuncTreePlugin_0", "swc-hsas-formplugin");
        }else if(uniqueCode.startsWith("BR")){//数据分级说明
            title = ResManager.loadKDString("数据分级说明", "FormulaFuncTreePlugin_5", "swc-hsas-formplugin");
            
        }
        Label descTitle = this.getView().getControl("desctitle");
        descTitle.setText(title);
       
        
        desc.append(divCommon);
        String funcNameMsg = ResManager.loadKDString("函数名", "FormulaFuncTreePlugin_1", "swc-hsas-formplugin");
        if(uniqueCode.startsWith("FC")){
            //函数名称
            desc.append("<span style='color:#666666'>");
            desc.append(funcNameMsg);
            desc.append(": ");
            desc.append("<br>");
            desc.append("</span>");
            // escapeHtml uses String.valueOf, so a missing name shows up as the text "null" rather
            // than failing.
            desc.append(escapeHtml(data.get("name")));
            desc.append('(').append("</span>");
            desc.append("<span style='font-size:12px;color:#333333'>");
            
             //函数参数
            List<Map<String, String>> paramList = (List<Map<String, String>>)data.get("entryentity");
            StringBuilder paramDesc = new StringBuilder();
            if (paramList != null && paramList.size() > 0) {
                int i = 0;
                for (Map<String, String> param : paramList) {
                    // The counter keeps the comma and space out before the first name, so the
                    // separators fall only between names.
                    if (i == 0) {
                        desc.append(escapeHtml(param.get("paramname")));
                    } else {
                        desc.append(", ");
                        desc.append(escapeHtml(param.get("paramname")));
                    }
                    i ++;
                    paramDesc.append(divCommon);
                    paramDesc.append("<span style='color:#666666'>");
                    paramDesc.append(escapeHtml(param.get("paramname")));
                    paramDesc.append(": ");
                    paramDesc.append("<br>");
                    paramDesc.append("</span>");

                    paramDesc.append(spanCommon);
                    paramDesc.append(escapeHtml(param.get("paramdesc")));
                    paramDesc.append("</span>");
                    paramDesc.append("</div>");
                }
            } 
            
            desc.append("</span>");
            desc.append("<span>").append(')').append("</span>");
            
            desc.append("</div>");
            // The parameter blocks are appended after the signature div is closed, so they appear
            // below the signature line and not inside it.
            desc.append(paramDesc);
        }else if(uniqueCode.startsWith("BR")){
            // The grade name fills the block that divCommon opened just before the FC/BR split.
            desc.append(spanCommon);
            desc.append(escapeHtml(data.get("gradeName")));
            desc.append("</span>");
            desc.append("</div>");
            
            //条件
            String dataTypeMsg = ResManager.loadKDString("数据类型：", "FormulaFuncTreePlugin_16", "swc-hsas-formplugin");
            String dataPreMsg = ResManager.loadKDString("数据精度：", "FormulaFuncTreePlugin_17", "swc-hsas-formplugin");
            String dataLengMsg = ResManager.loadKDString("数据长度：", "FormulaFuncTreePlugin_19", "swc-hsas-formplugin");
            String currencyMsg = ResManager.loadKDString("币种：", "FormulaFuncTreePlugin_21", "swc-hsas-formplugin");
            String conditionMsg = ResManager.loadKDString("条件", "FormulaFuncTreePlugin_7", "swc-hsas-formplugin");
            // Conditions are numbered from 1 for display, so the entry at index 1 is labelled with
            // the condition caption followed by 2.
            List<Map<String, Object>> conditionList = (List<Map<String, Object>>)data.get("conditionList");
            int size = conditionList.size();
            for(int i = 0; i < size; i++){
                Map<String,Object> conditionMap = conditionList.get(i);
                String conditionName = (String)conditionMap.get("conditionName");
                String conditionValType = (String)conditionMap.get("conditionValType");
                String conditionValTypeName = (String)conditionMap.get("conditionValTypeName");
                String conditionAccuracy = (String)conditionMap.get("conditionAccuracy");
                String conditionLength = (String)conditionMap.get("conditionLength");
                String conditionCurrency = (String)conditionMap.get("conditionCurrency");
                desc.append(divCommon);
                desc.append("<span style='color:#666666'>");
                desc.append(conditionMsg);
                desc.append(i+1);
                desc.append('：');
                desc.append("<br>");
                desc.append("</span>");
                desc.append(spanCommon);
                desc.append(escapeHtml(conditionName));
                desc.append('，');
                desc.append(dataTypeMsg);
                desc.append(escapeHtml(conditionValTypeName));
                // The extra attribute depends on the value type: decimal shows a precision
                // description from DataPrecisionEnum, amount shows the currency, and text shows
                // the length; any other type shows only the name and type. Here the separator
                // comes before the attribute, so nothing trails the type.
                if (SWCStringUtils.equals(DataGradeValueTypeEnum.DECIMAL.getCode(), conditionValType)) {
                    desc.append('，');
                    desc.append(dataPreMsg);
                    desc.append(DataPrecisionEnum.getDesc(conditionAccuracy));
                }else if (SWCStringUtils.equals(DataGradeValueTypeEnum.AMOUNT.getCode(), conditionValType)) {
                    desc.append('，');
                    desc.append(currencyMsg);
                    desc.append(escapeHtml(conditionCurrency));
                }else if (SWCStringUtils.equals(DataGradeValueTypeEnum.TEXT.getCode(), conditionValType)) {
                    desc.append('，');
                    desc.append(dataLengMsg);
                    desc.append(escapeHtml(conditionLength));
                }
                desc.append("</span>");
                desc.append("</div>");
            }
            
            //结果
            List<Map<String,Object>> resultList = (List<Map<String,Object>>)data.get("resultList");
            String resultMsg = ResManager.loadKDString("结果", "FormulaFuncTreePlugin_15", "swc-hsas-formplugin");
            String defaultValueMsg = ResManager.loadKDString("结果默认值：", "FormulaFuncTreePlugin_20", "swc-hsas-formplugin");
            for(int index = 0; index < resultList.size(); index++ ){
                Map<String,Object> resultMap = resultList.get(index);
                String resultName = (String)resultMap.get("resultName");
                String resultValTypeName = (String)resultMap.get("resultValTypeName");
                String resultValType = (String)resultMap.get("resultValType");
                String resultAccuracy = (String)resultMap.get("resultAccuracy");
                String resultLength = (String)resultMap.get("resultLength");
                String resultCurrency = (String)resultMap.get("resultCurrency");
                String resultDefaultVal= (String)resultMap.get("resultDefaultVal");
                desc.append(divCommon);
                desc.append("<span style='color:#666666'>");
                desc.append(resultMsg);
                desc.append(index+1);
                desc.append('：');
                desc.append("<br>");
                desc.append("</span>");
                desc.append(spanCommon);
                desc.append(escapeHtml(resultName));
                desc.append('，');
                desc.append(dataTypeMsg);
                desc.append(escapeHtml(resultValTypeName));
                desc.append('，');
                if (SWCStringUtils.equals(DataGradeValueTypeEnum.DECIMAL.getCode(), resultValType)) {
                    desc.append(dataPreMsg);
                    desc.append(DataPrecisionEnum.getDesc(resultAccuracy));
                    desc.append('，');
                }else if (SWCStringUtils.equals(DataGradeValueTypeEnum.AMOUNT.getCode(), resultValType)) {
                	desc.append(currencyMsg);
                	desc.append(escapeHtml(resultCurrency));
                    desc.append('，');
                }else if (SWCStringUtils.equals(DataGradeValueTypeEnum.TEXT.getCode(), resultValType)) {
                	desc.append(dataLengMsg);
                	desc.append(escapeHtml(resultLength));
                    desc.append('，');
                }
                desc.append(defaultValueMsg);
                desc.append(escapeHtml(resultDefaultVal));
                desc.append("</span>");
                desc.append("</div>");
                
            }
        }
        //函数功能
        String msg = ResManager.loadKDString("功能", "FormulaFuncTreePlugin_3", "swc-hsas-formplugin");
        if(uniqueCode.startsWith("FC")){
            desc.append(divCommon);
            desc.append("<span style='color:#666666'>");
            desc.append(msg);
            desc.append('：');
            desc.append("<br>");
            desc.append("</span>");
            desc.append(escapeHtml(data.get("description")));
            desc.append("</div>");
           
            // Examples are split on the full-width semicolon, and each piece gets its own line, so
            // "A；B" becomes two example lines A and B.
            String example = (String)data.get("example");
            String expMsg = ResManager.loadKDString("函数示例：", "FormulaFuncTreePlugin_14", "swc-hsas-formplugin");
            if(SWCStringUtils.isNotEmpty(example)){
                String[] exampleArray = example.split("；");
                desc.append(divCommon);
                desc.append("<span style='color:#666666'>");
                desc.append(expMsg);
                desc.append("<br>");
                desc.append("</span>");
                desc.append("</div>");
                for(String exampleItem : exampleArray){
                    desc.append(divCommon);
                    desc.append(spanCommon);
                	desc.append(escapeHtml(exampleItem));
                	desc.append("</span>");
                    desc.append("</div>");
                }
                
            }
        }else if(uniqueCode.startsWith("BR")){
            Object description  = data.get("description");
            if(!SWCObjectUtils.isEmpty(description)){
                desc.append(divCommon);
                desc.append("<span style='color:#666666'>");
                desc.append(msg);
                desc.append(": ");
                desc.append("<br>");
                desc.append("</span>");
                desc.append(escapeHtml(data.get("description")));
                desc.append("</div>");
            }
            
           
        }
        // Closes the outer margin div opened at the start of the description.
        desc.append("</div>");
        // Content is set before the pane is made visible, so the pane appears already filled.
        html.setConent(desc.toString());
        this.getView().setVisible(Boolean.TRUE, DESCHTML);
    }
    
    /**
     * 树节点双击事件
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt){
        // Root nodes are skipped here too, since only child nodes map to a function or grade
        // record.
        String parentNodeId = (String)evt.getParentNodeId();
        //如果ParenNodeId为空或者NULL,说明是树形主节点,不需要进行函数说明解析.
        if(SWCStringUtils.isEmpty(parentNodeId)){
            return;
        }
        //查看窗口不执行双击事件
		if(FormulaViewServiceHelper.isViewStatus(this.getModel(),this.getView())){
			return;
		}
        // Same lookup order as a single click: function first, then data grade by node id and
        // parent id.
        Map<String,Object> data = FormulaDataServiceHelper.findFuncById(String.valueOf(evt.getNodeId()),getView());
        if(null == data || data.size() == 0){
            data =  FormulaDataServiceHelper.findDataGradeById(String.valueOf(evt.getNodeId()),parentNodeId, getView());
            if(null == data || data.size() == 0){
               return;
            }
        }
        String uniqueCode = (String)data.get("uniquecode");
        StringBuilder value = new StringBuilder();
        if(uniqueCode.startsWith("FC")){
            // The function template puts the name in FC[...] and leaves one blank slot per
            // parameter. With two parameters and the name SUM the value becomes " FC[SUM]( , ) ",
            // and with none it becomes " FC[SUM]() ".
            String prefix = "FC[%s]";
            value.append(' ').append(String.format(Locale.ROOT, prefix,data.get("name")));
            //函数参数
            List<Map<String, String>> paramList = (List<Map<String, String>>)data.get("entryentity");
            value.append('(');
            if (paramList != null && paramList.size() > 0) {
                int i = 0;
                int size = paramList.size();
                for (i = 0;i < size;i++) {
                    if (i != 0) {
                        value.append(',').append(' ');
                    }else {
                        value.append(' ');
                    }
                }
            } 
            value.append(')').append(' ');
        }else if(uniqueCode.startsWith("BR")){
            // The grade template writes " ," once per condition and then the record's "name" value
            // before the closing parenthesis. With two conditions, grade name G and name R the
            // value becomes " BR[G]( , ,R) ".
            String prefix = "BR[%s]";
            value.append(' ').append(String.format(Locale.ROOT, prefix,data.get("gradeName")));
            
            value.append('(');
            List<Map<String, Object>> conditionList = (List<Map<String, Object>>)data.get("conditionList");
            int i = 0;
            int size = conditionList.size();
            for(i = 0; i < size; i++){
                value.append(' ').append(',');
            }
            
            String resultName = (String)data.get("name");
            value.append(resultName);
           
            value.append(')');
            value.append(' ');
        }
      
        // The editor control receives a command map; "insertValue" with the built text asks it to
        // insert that text, and the current time in milliseconds makes each payload differ even
        // when the same node is double-clicked twice.
        CustomControl formulaeditor = this.getView().getControl("formulaeditor");
        Map<String,String> dataMap = new HashMap<String, String>();
        dataMap.put("method","insertValue");
        dataMap.put("value",value.toString());
        dataMap.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(dataMap);
    }
    
    //函数搜索事件
    @Override
    public void search(SearchEnterEvent event) {
        // Empty search text is passed on as null with expansion turned off, while non-empty text
        // turns expansion on for the returned nodes.
        String searchText = event.getText();
        List<TreeNode> nodeList = new ArrayList<>(10);

        DynamicObject formulaObj = (DynamicObject)this.getModel().getDataEntity();
        //所有函数信息
        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(getView(),formulaObj);
        boolean isExpend = true;
        if(SWCStringUtils.isEmpty(searchText)){
            isExpend = false;
            searchText = null;
        }
        
        // Function nodes are added first and grade nodes after them, so grades appear below
        // functions in the rebuilt tree.
        nodeList.addAll(FormulaItemOrFuncTreeHelper.queryFuncDefineList(searchText, isExpend, dataMap));
        /** 查询分级 **/
        List<TreeNode> dmList = FormulaItemOrFuncTreeHelper.queryDataGradeDefineList(searchText, isExpend, dataMap);
        if(dmList!=null&&dmList.size()>0) {
            nodeList.addAll(dmList);
        }
        // When nothing matches, a tip is shown and the current tree is left as it is; otherwise
        // the tree is cleared and filled with the matches.
        if(nodeList==null||nodeList.size()==0) {
            getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "FormulaFuncTreePlugin_2", "swc-hsas-formplugin"));
        }else {
            TreeView treeView = this.getView().getControl(FUNCTREE);
            treeView.deleteAllNodes();
            treeView.addNodes(nodeList);
        }
    }

    /**
     * Escapes the five HTML-significant characters in a single pass, so an existing "&amp;" turns
     * into "&amp;amp;" and is never left half-escaped; "a<b" becomes "a&lt;b", and a null value
     * becomes the text "null".
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
