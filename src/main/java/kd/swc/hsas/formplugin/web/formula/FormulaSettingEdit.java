/*
 * Drives the payroll formula edit form, keeping a custom formula editor control, an item tree and
 * a function tree in step with the bound formula record. At bind time, beforeBindData fetches one
 * item-and-function data map and feeds it to both trees and to the editor, and the editor reports
 * its text back through customEvent into the originalexp field. On save, submit or confirm change,
 * beforeItemClick parses and formats that text and writes execution and dependency fields,
 * cancelling the click when parsing throws. Edits to area type, country, salary item or use type
 * open confirm dialogs. Their callbacks either restore the old value or reload and clear the
 * editor and trees. The page cache holds the data map (keyed by use type) and the closeFlag and
 * notInitEditor flags that these methods share.
 */
package kd.swc.hsas.formplugin.web.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.FormulaViewServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaFormatHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.business.formula.utils.FormulaOperatorUtils;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 公式配置编辑界面
 */
public class FormulaSettingEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
	
	/**
	 * Resource project name passed to every ResManager.loadKDString call, so all messages and
	 * button captions here resolve from the same resource set.
	 */
	private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

	/**
	 * Only checkAndParseExpBeforeSave writes to this logger, recording the exception when parsing
	 * or formatting fails.
	 */
	private static Log logger = LogFactory.getLog(FormulaSettingEdit.class);
	
    /**
     * Each key gets a click listener in registerListener, but click only forwards keys starting
     * with datatype_, oper_ or condition_ to the editor, so imageap reaches super.click and
     * nothing more here.
     */
    private static final String[] BTNKEYARRAY = { "oper_plus", "oper_subtract", "oper_multiply", "oper_divide",
    		"oper_gt","oper_lt","oper_ltorequal","oper_gtorequal","oper_equal","oper_unequal","oper_quot",
    		"oper_parentheses","oper_linecomment","oper_blockcomment","datatype_num","datatype_date","datatype_text","condition_if",
            "condition_then","condition_elseif","condition_else","condition_and","condition_or","condition_like", "condition_result", "condition_endif",
            "imageap", "oper_assignment", "condition_null", "condition_exit"};
    
	/**
	 * Key of the custom editor control; customEvent also compares event keys against it to ignore
	 * events from other controls.
	 */
	private static final String FORMULAEDITOR = "formulaeditor";
	
	/**
	 * Set to true by both draft operations in beforeDoOperation and forced back to false by a
	 * successful parse before save, submit or confirm change.
	 */
	private static final String ISDRAFT = "isdraft";
	
	private static final String FIELD_AREATYPE  = "areatype";
	
	private static final String FIELD_SALARYITEM  = "salaryitem";
	
	/**
	 * On history pages a datastatus equal to this value is treated like a null status: the draft
	 * and confirm-change buttons are added and save plus the name and date fields stay enabled.
	 */
	private static final String DATASTATUS_ABANDON = "-3";
	
	/**
	 * These four callback ids are passed to showConfirm by the check methods and dispatched on in
	 * confirmCallBack. Each one pairs with a custom value holding the field's previous value for
	 * the Cancel branch.
	 */
	private static final String CHANGE_AREATYPE_CONFIRMCALLBACK = "change_areatype_confirmcallback";
	
	private static final String CHANGE_COUNTRY_CONFIRMCALLBACK = "change_country_confirmcallback";
	
	private static final String CHANGE_SALARYITEM_CONFIRMCALLBACK = "change_salaryitem_confirmcallback";
	
	private static final String CHANGE_USETYPE_CONFIRMCALLBACK = "change_usetype_confirmcallback";
	
	private static final String FIELD_COUNTRY  = "country";
	
	/**
	 * The four navigation operations only trigger clearCache in beforeDoOperation, so the next
	 * record does not reuse the previous record's cached data map.
	 */
	private static final String FIRST = "first";
	
	private static final String PREVIOUS = "previous";
	
	private static final String NEXT = "next";
	
	private static final String LAST = "last";
	
	/**
	 * Model field holding the user's formula text; the editor's contents are copied into it by
	 * customEvent, and parsing overwrites it with the formatted form.
	 */
	private static final String ORIGINALEXP = "originalexp";
	
	/**
	 * Put when use type "0" binds without a salary item and after a delete; reloadFormulaConfig
	 * removes it.
	 */
	private static final String CLOSEFLAG = "closeFlag";
	
	/**
	 * Put alongside CLOSEFLAG when the editor is not initialised at bind time; the preview
	 * operation checks it to show a tip instead of opening the preview.
	 */
	private static final String NOT_INIT_EDITOR_FLAG = "notInitEditor";
	
	private static final String FORMULAPREVIEW = "formulapreview";
	
	/**
	 * Both draft keys bypass the parse in beforeItemClick, so a draft is stored with the editor's
	 * text as typed.
	 */
	private static final String SAVEASDRAFT = "saveasdraft";
	
	private static final String SAVEASDRAFTAFTERAUDIT = "saveasdraftafteraudit";
	
	private static final String CONFIRMCHANGE = "confirmchange";
	
	/**
	 * HTML control whose content is emptied after each refresh.
	 */
	private static final String DESCHTML = "deschtml";
	
	private static final String ITEMTREEVIEW = "itemtreeview";
	
	private static final String FUNCTREE = "functree";
	
	/**
	 * Prefix of the page-cache key for the item-and-function data map, completed by the use type
	 * value, e.g. "allItemAndFuncData0" or "allItemAndFuncData1".
	 */
	private static final String CACHE_ALLDATA = "allItemAndFuncData";
	
	private static final String SHOWFORMULA = "showformula";
	

    /**
     * Besides the operator buttons, registers this plugin as the salary item's F7 listener so
     * beforeF7Select can filter the selectable items.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //运算符按钮点击后向公式编辑器插入内容
        addClickListeners(BTNKEYARRAY);
        BasedataEdit salaryItem = (BasedataEdit) this.getView().getControl(FIELD_SALARYITEM);
        salaryItem.addBeforeF7SelectListener(this);
    }

    /**
     * Use type "0" shows the salary item and makes it mandatory, and loads editor and trees only
     * if a salary item is already set; any other use type hides it and loads straight away. Use
     * type is editable only on the current-version page with status "A".
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        DynamicObject formulaObj = (DynamicObject) getModel().getDataEntity();
        DynamicObject salaryItem = formulaObj.getDynamicObject(FIELD_SALARYITEM);
        String useType = formulaObj.getString("usetype");

        if (SWCStringUtils.equals(useType, "0")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = (FieldEdit) this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(true);
            if (null != salaryItem) {
            	//获取公式配置信息，初始化页面
                initFormulaConfigParams(formulaObj, true);
            } else {
                // With no salary item the trees and editor stay unloaded; the flags stop the
                // preview, and reloadFormulaConfig later clears them and re-enables the two search
                // boxes disabled here.
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put(CLOSEFLAG, Boolean.TRUE);
                pageCache.put(NOT_INIT_EDITOR_FLAG, Boolean.TRUE);
                this.getView().setEnable(Boolean.FALSE, new String[]{"searchap", "searchfunc"});
            }

            //初始化公式编辑器--不依赖薪酬项目时
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = (FieldEdit) this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(false);
            initFormulaConfigParams(formulaObj, true);
        }

        //初始化国家地区
        AreaHelper.initAreaTypeAndcountryStatus(getModel(), getView());
        //当前版本，且状态为A的才允许修改，其他状态unable
        if(BaseDataHisHelper.isCurrPage(getView()) && SWCStringUtils.equals("A", formulaObj.getString("status"))){
        	this.getView().setEnable(Boolean.TRUE, new String[]{"usetype"});
        }else {
        	this.getView().setEnable(Boolean.FALSE, new String[]{"usetype"});
        }
    }

    // 根据formulaObj 写入公式内容
    private void initFormulaConfigParams(DynamicObject formulaObj, boolean isInit) {
        // Fetches the data map once and hands the same map to both trees and the editor. isInit
        // true seeds the editor with the stored originalexp; false starts it empty.
        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(this.getView(), formulaObj);
        // init itemTree
        initItemTree(dataMap);
        // init functree
        initCalculateToolsTree(dataMap);
        //init 公式编辑器
        initFormulaEditor(dataMap, isInit);
    }

    /**
     * createBizBtn runs before the card collapse and setFieldUnable, so history-page toolbar
     * changes are in place before the generic visibility rule applies.
     */
    @Override
    public void afterBindData(EventObject evt) {
    	this.createBizBtn();
    	
    	//如果公式状态是非草稿情况下，折叠“基本信息”卡片
        DynamicObject formula = (DynamicObject) getModel().getDataEntity();
        // Any status other than "A", including null, collapses the base info card.
        String status = formula.getString("status");
        Container baseInfo =  (Container) getView().getControl("fs_baseinfo");
        if(!"A".equals(status)) {
        	baseInfo.setCollapse(true);
        }else {
        	baseInfo.setCollapse(false);
        }

        //综合控制
        setFieldUnable();
    }
    
    /**
     * Acts only on history pages. It disables the salary item and swaps the preset toolbar buttons
     * for generated ones. The six deleted keys are exactly the keys the gen methods add, so the
     * bar ends up with at most one of each.
     */
    private void createBizBtn() {
        boolean isHisPage = BaseDataHisHelper.isHisPage(getView());
        if (isHisPage) {
        	//历史版本页面，就不改变工资项目了，不能修改
        	this.getView().setEnable(Boolean.FALSE, new String[]{"salaryitem"});
        	Container toolBar = (Container) this.getView().getControl("tbmain");
        	if(toolBar!=null) {
        		//先隐藏元数据预制的按钮
        		this.getView().setVisible(Boolean.FALSE, new String[]{"confirmchange","tblclosehis"});
        		//移除元数据预制的按钮
        		toolBar.deleteControls(new String[]{"bar_saveasdraftafteraudit","bar_confirmchange_new","bar_example","baritemap_refresh","tblclosehisnew","bar_prevoew"});
        		//添加如下按钮-->按钮的添加顺序为从左到右，需要按界面要求从左到右添加按钮。
                List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
                //保存为草稿按钮（历史版本），初始数据最后一个就是：已废弃，为空 的可以点击
                String dataStatus = this.getModel().getDataEntity().getString("datastatus");
                // Save-as-draft and confirm-change are added first so they appear leftmost, and
                // only when datastatus is null or the abandon value.
                if (dataStatus == null || DATASTATUS_ABANDON.equals(dataStatus)) {
                	//保存为草稿
                	this.genSaveAsDraftBtn(items);
                	//确认变更
                	this.genConfirmChangeBtn(items);
                }
            	//查看示例
            	this.genShowFormulaBtn(items);
            	//阅读模式
            	this.genPreviewBtn(items);
            	//刷新
            	this.genRefreshBtn(items);
            	//退出
            	this.genCloseBtn(items);
            	
            	// Buttons appear in the list's order, left to right.
            	toolBar.addControls(items);
        	}
        	
        	
        	//按数据状态判断，如果已废弃的，就能编辑相关的指标，已换发的就不能编辑相关的指标了。
        	String dataStatus = this.getModel().getDataEntity().getString("datastatus");
        	// Any non-null status other than the abandon value hides save and locks the date,
        	// description and name fields; null or abandoned re-enables them.
        	if (dataStatus != null && !DATASTATUS_ABANDON.equals(dataStatus)) {
        		//已换发的，不能保存
                this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save" });
                this.getView().setEnable(Boolean.FALSE, 
                		new String[] {"bsed", "bsled", "changedescription","description","name"});
            }else {
            	//已废弃的，能保存
                this.getView().setVisible(Boolean.TRUE, new String[] {"bar_save" });
        		this.getView().setEnable(Boolean.TRUE, 
        				new String[] {"bsed", "bsled", "changedescription","description","name"});
            }
            
        	
        }
    }
    
    /**
     * 生成保存为草稿
     * @param items
     */
    private void genSaveAsDraftBtn(List<Map<String, Object>> items) {
    	// Its operation key is handled in beforeDoOperation, which marks the record as a draft and
    	// fills boid from the page parameter when the record has none.
    	BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("bar_saveasdraftafteraudit");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("保存为草稿", "FormulaSettingEdit_30", SWC_HSAS_FORMPLUGIN, new Object[0])));
        insertDataBtn.setOperationKey(SAVEASDRAFTAFTERAUDIT);
        items.add(insertDataBtn.createControl());
    }
    
    /**
     * 生成确认变更
     * @param items
     */
    private static void genConfirmChangeBtn(List<Map<String, Object>> items) {
    	// setCommitValidate(true) marks this button to validate on commit. Its operation key is
    	// also one of the three that beforeItemClick parses before running.
    	BarItemAp confirmChangeBtn = new BarItemAp();
    	confirmChangeBtn.setKey("bar_confirmchange_new");
    	confirmChangeBtn.setName(new LocaleString(ResManager.loadKDString("确认变更", "FormulaSettingEdit_31", SWC_HSAS_FORMPLUGIN, new Object[0])));
    	confirmChangeBtn.setOperationKey(CONFIRMCHANGE);
    	confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }
    
    /**
     * 生成阅读模式
     * @param items
     */
    private void genPreviewBtn(List<Map<String, Object>> items) {
    	// The key keeps the spelling bar_prevoew, matching the key deleted in createBizBtn; the
    	// preview operation is always cancelled after opening the page, so nothing is executed.
    	BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("bar_prevoew");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("阅读模式", "FormulaSettingEdit_2", SWC_HSAS_FORMPLUGIN, new Object[0])));
        insertDataBtn.setOperationKey(FORMULAPREVIEW);
        items.add(insertDataBtn.createControl());
    }
    
    /**
     * 生成查看示例
     * @param items
     */
    private void genShowFormulaBtn(List<Map<String, Object>> items) {
    	// The showformula operation opens the example page in afterDoOperation, after the
    	// operation has run.
    	BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("bar_example");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("查看示例", "FormulaSettingEdit_32", SWC_HSAS_FORMPLUGIN, new Object[0])));
        insertDataBtn.setOperationKey(SHOWFORMULA);
        items.add(insertDataBtn.createControl());
    }
    
    /**
     * 生成刷新
     * @param items
     */
    private void genRefreshBtn(List<Map<String, Object>> items) {
    	// Refresh goes through beforeDoOperation, which clears the cached data map and stores the
    	// current text, and afterDoOperation, which puts that text back into the editor.
    	BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("baritemap_refresh");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("刷新", "FormulaSettingEdit_33", SWC_HSAS_FORMPLUGIN, new Object[0])));
        insertDataBtn.setOperationKey("refresh");
        items.add(insertDataBtn.createControl());
    }
    
    /**
     * 生成退出
     * @param items
     */
    private void genCloseBtn(List<Map<String, Object>> items) {
        // Uses the standard close operation key under a new button key, replacing tblclosehisnew
        // removed from the toolbar.
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "FormulaSettingEdit_34", SWC_HSAS_FORMPLUGIN, new Object[0])));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }
    
    /**
     * Clears the changed flag after loading, so values written while loading do not count as user
     * edits.
     */
    @Override
    public void afterLoadData(EventObject evt) {
        getModel().setDataChanged(false);
    }

    /**
     * The custom parameter must be present and true to hide the two buttons; null or false leaves
     * them as they are.
     */
    private void setFieldUnable() {
        Boolean comeFromCalRuleOrGroup = (Boolean) this.getView().getFormShowParameter().getCustomParam("comefromcalruleorgroup");
        if (comeFromCalRuleOrGroup != null && comeFromCalRuleOrGroup) {
            this.getView().setVisible(false, new String[]{"insertdatabtn", "hisversionbtn"});
        }
    }

    /**
     * @param dataMap 初始化公式编辑器
     * @param isInit  是否为初始化公式编辑器
     */
    private void initFormulaEditor(Map<String, Map<String, Map<String, Object>>> dataMap, boolean isInit) {
        CustomControl formulaeditor = (CustomControl) this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(16);
        DynamicObject formulaObj = (DynamicObject) getModel().getDataEntity();
        data.put("key", FormulaDataServiceHelper.getEditorKey(this.getView(), dataMap, formulaObj));
        data.put("method", "init");
        if (isInit) {
            data.put("value", getOriginalExp());
        } else {
            data.put("value", "");
        }
        if (FormulaViewServiceHelper.isViewStatus(getModel(),getView())) {
            data.put("readOnly", "true");
        } else {
            data.put("readOnly", Boolean.FALSE);
        }
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    // init itemTree
    private void initItemTree(Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Use type "1" (proportional calculation) lists only float items and salary bases. Any
        // other value also lists salary items, strategies and accounts. Nodes appear in the order
        // added, and existing nodes are deleted first so a reload replaces rather than appends.
        TreeView treeView = (TreeView) this.getView().getControl(ITEMTREEVIEW);
        /* init data */
        DynamicObject formulaObj = (DynamicObject) getModel().getDataEntity();
        boolean isProrationFormula = false;
        // 算法类型-->薪酬等比例核算，核算范围只包含浮动项目和薪酬基数（不包含薪酬项目）
        if (SWCStringUtils.equals(formulaObj.getString("usetype"), "1")) {
            isProrationFormula = true;
        }
        List<TreeNode> list = FormulaItemOrFuncTreeHelper.loadFTTreeNodeList(null, false, dataMap);
        if (isProrationFormula) {
            // 比例核算取薪酬基数适用范围包括"薪酬等比例核算"
            list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, dataMap));
        } else {
            //薪酬项目
            list.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, false, dataMap));
            //薪酬基数，适用范围全部
            list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, dataMap));
            //薪酬策略，适用范围全部（不包括薪酬等比例核算）
            list.addAll(FormulaItemOrFuncTreeHelper.loadSPTreeNodeList(null, false, dataMap));
            //薪资账户
            list.addAll(FormulaItemOrFuncTreeHelper.loadACTreeNodeList(null, false, dataMap));
        }
        treeView.deleteAllNodes();
        treeView.addNodes(list);
    }

    /**
     * Function definitions come first, then data grade definitions; the tree is emptied before
     * adding so rebuilding never duplicates nodes.
     */
    private void initCalculateToolsTree(Map<String, Map<String, Map<String, Object>>> dataMap) {
        TreeView treeView = (TreeView) this.getView().getControl(FUNCTREE);
        List<TreeNode> nodeList = FormulaItemOrFuncTreeHelper.queryFuncDefineList(null, false, dataMap);
        nodeList.addAll(FormulaItemOrFuncTreeHelper.queryDataGradeDefineList(null, false, dataMap));
        treeView.deleteAllNodes();
        treeView.addNodes(nodeList);
    }

    /**
     * Central reader of originalexp, used for editor init, preview, refresh comparison,
     * customEvent and after-save editor refresh; the cache is updated before the read.
     */
    private String getOriginalExp() {
        getModel().updateCache();
        // 返回 公式配置的 原始公式表达式
        return (String) getModel().getValue(ORIGINALEXP);
    }

    /**
     * Only the three operator prefixes reach the editor; other registered keys fall through after
     * super.click.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.startsWith("datatype_") || key.startsWith("oper_") || key.startsWith("condition_")) {
            addOperationToEditor(key);
        }
    }

    // 在 Editor区域添加按钮选中的 符号
    private void addOperationToEditor(String key) {
        //是否是查看页面
        if (FormulaViewServiceHelper.isViewStatus(getModel(),getView())) {
            return;
        }
        // In view status the method returns before any command is built, so operators cannot be
        // inserted into a read-only formula. A space is prepended to the operator text so it does
        // not join the preceding token.
        CustomControl formulaeditor = (CustomControl) this.getView().getControl(FORMULAEDITOR);
        Map<String, String> data = new HashMap<>(16);
        data.put("method", "insertValue");
        String value = FormulaOperatorUtils.getOperatorValue(key);
        value = " " + value;
        data.put("value", value);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    /**
     * Save, submit and confirm change parse before the operation starts; a true result means
     * parsing failed and the click is cancelled, so the operation never runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        switch (evt.getOperationKey()) {
            case "save":
            case "submit":
            case CONFIRMCHANGE:
                if (checkAndParseExpBeforeSave()) {
                	//需要校验表达式时
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Save, submit and confirm change only set the save variable here, because parsing already
     * happened in beforeItemClick. Preview is always cancelled, opening the page or showing a tip
     * instead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        switch (operate.getOperateKey()) {
            case "save":
            case "submit":
            case CONFIRMCHANGE:
                operate.getOption().setVariableValue("save", Boolean.TRUE.toString());
            	break;
            // The pre-refresh text is passed to afterDoOperation through the operation option,
            // because refresh reloads the model and the old value would otherwise be lost.
            case "refresh":
            	//刷新时清除缓存数据
            	this.clearCache(pageCache);
                //记录刷新前的公式内容
                operate.getOption().setVariableValue("cacheOriginalExp", getOriginalExp());
                break;
            case SAVEASDRAFTAFTERAUDIT:
            	//执行保存为草稿
            	final long boId = ((DynamicObject) getModel().getDataEntity()).getLong("boid");
                // A boid of 0 counts as missing, and the page's boid custom parameter is used
                // instead.
                getModel().setValue(ISDRAFT, true);
                //boid为空时取页面参数
                if(boId == 0 ) {
                    getModel().setValue("boid", getView().getFormShowParameter().getCustomParam("boid"));
                }
            	operate.getOption().setVariableValue("opFromFormEdit", "true");
            	operate.getOption().setVariableValue("save", Boolean.TRUE.toString());
            	break;
            case SAVEASDRAFT:
                getModel().setValue(ISDRAFT, true);
                operate.getOption().setVariableValue("save", Boolean.TRUE.toString());
            	break;
            case FORMULAPREVIEW:
            	Boolean isNotInitEditor = (Boolean) pageCache.get(NOT_INIT_EDITOR_FLAG, Boolean.class);
                // The flag is true only when the editor was never initialised, so the preview gets
                // no text to show.
                if (isNotInitEditor != null && isNotInitEditor) {
                    this.getView().showTipNotification(ResManager.loadKDString("请维护“公式配置”。", "FormulaSettingEdit_16",SWC_HSAS_FORMPLUGIN, new Object[0]));
                } else {
                    FormulaItemOrFuncTreeHelper.openFormulaExamplePage(getView(), "hsas_formulapreview", ShowType.Modal, this.getOriginalExp());
                }
                args.setCancel(true);
                break;
            case FIRST:
            case PREVIOUS:
            case NEXT:
            case LAST:
            	this.clearCache(pageCache);
            	break;
            default:
                break;
        }
    }

    /**
     * Removes only the data map for the current use type plus uniqueCodeRelMap; the other use
     * type's entry survives, unlike in reloadFormulaConfig.
     */
    private void clearCache(SWCPageCache pageCache) {
    	DynamicObject formulaObj = (DynamicObject) this.getModel().getDataEntity();
    	pageCache.remove(CACHE_ALLDATA + formulaObj.getString("usetype"));
    	pageCache.remove("uniqueCodeRelMap");
    }

    /**
     * Save, submit and confirm change act only on success. After save the editor stays editable;
     * submit and confirm change make it read-only. Unsubmit unlocks the editor, and delete sets
     * closeFlag.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case SHOWFORMULA:
                FormulaItemOrFuncTreeHelper.openFormulaExamplePage(getView(), "hsas_formulaexamplepage", ShowType.MainNewTabPage, FormulaItemOrFuncTreeHelper.getFormulaExample());
                break;
            case "unsubmit":
            	//撤回时，允许修改。
                this.setFormulaEditorReadOnly(false);
                //撤回时，能修改计算类型，但是是除当前版外的状态都unable
                if(BaseDataHisHelper.isCurrPage(getView()) && SWCStringUtils.equals("A", this.getModel().getDataEntity().getString("status"))){
                	this.getView().setEnable(Boolean.TRUE, new String[]{"usetype"});
                }else {
                	this.getView().setEnable(Boolean.FALSE, new String[]{"usetype"});
                }
                break;
            case "delete":
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put(CLOSEFLAG, Boolean.TRUE);
                break;
            case "save":
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                //保存时，恢复编辑状态。
                this.setFormulaEditorValue(this.getOriginalExp(), false);
                break;
            case "submit":
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                //提交时，置为只读状态。
                this.setFormulaEditorValue(this.getOriginalExp(), true);
                break;
            case CONFIRMCHANGE:
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                //确认变更时，置为只读状态。
                this.setFormulaEditorValue(this.getOriginalExp(), true);
                //确认变更后，隐藏保存为草稿、确认变更和关闭按钮
                this.getView().setVisible(Boolean.FALSE, new String[] {"bar_saveasdraftafteraudit", "bar_confirmchange_new","tblclosehis" });
                break;
            case "refresh":
            	// Example: stored text "A", user typed "A+B", so cacheOriginalExp is "A+B"; after
            	// the refresh reloads "A" the two differ and the editor is set back to "A+B",
            	// still editable.
            	Map<String, String> variablesMap = operate.getOption().getVariables();
            	String cacheOriginalExp = variablesMap.get("cacheOriginalExp");
                Html html = (Html) getView().getControl(DESCHTML);
                html.setConent(null);
				if(!FormulaViewServiceHelper.isViewStatus(getModel(), getView()) && !SWCStringUtils.equals(cacheOriginalExp, this.getOriginalExp())) {
					this.setFormulaEditorValue(cacheOriginalExp, false);
				}
            	break;
            default:
                break;
        }
    }

    /**
     * Sends only a read-only toggle, leaving the editor text untouched.
     */
    private void setFormulaEditorReadOnly(boolean readOnly) {
        CustomControl formulaEditor = (CustomControl) getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(3);
        data.put("method", "setReadOnly");
        data.put("readOnly", readOnly);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * Replaces the editor text and sets its read-only state in one command; callers pass "" to
     * empty it.
     */
    private void setFormulaEditorValue(String origialExp, boolean readOnly) {
        CustomControl formulaeditor = (CustomControl) this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(3);
        data.put("method", "setValue");
        data.put("value", origialExp);
        data.put("readOnly", readOnly);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    /**
     * The event arguments are the editor's current text. It is written to originalexp only when it
     * differs, so an unchanged editor does not mark the model as changed.
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        String key = evt.getKey();
        String args = evt.getEventArgs();
        if (!FORMULAEDITOR.equals(key)) {
            return;
        }
        if (!SWCStringUtils.equals(args, getOriginalExp())) {
            getModel().setValue(ORIGINALEXP, args);
        }
    }

    // 保存前‘校验’并‘解析’
    private boolean checkAndParseExpBeforeSave() {
        // Returns true when the check fails, so callers cancel; false means every field below was
        // written.
        boolean isNoPassCheck = false;
        FormulaParseService formulaParse = new FormulaParseService();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The data map is read from the cache entry for the current use type and may be null if
        // that entry was cleared; it is passed on as is.
        Map<String,Map<String,Map<String,Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) pageCache.get(CACHE_ALLDATA + getModel().getValue("usetype"), Map.class);
        try {
            //若为新增，此时没有id,需要提前生成id
            if (getModel().getValue("id") == null || (long)getModel().getValue("id") == 0) {
                // A new id comes from the t_hsas_formula sequence when the id is null or 0.
                getModel().setValue("id", (DB.genLongId("t_hsas_formula")));
            }

            // Parsing yields the execution code, a unique-key version of the expression and sets
            // of unique codes per dependency kind, such as functions, salary items, bases and
            // accounts.
            FormulaInfo formulaInfo = formulaParse.parseFormula(getModel().getDataEntity(), dataMap);
            // Both the original and unique-key expressions go through the same split-and-format
            // step, so stored text keeps comments but is laid out by FormulaFormatHelper.
            String originalExp = doFormatFormulaExp(formulaInfo.getOriginalCode());
            String uniqueKeyExp = doFormatFormulaExp(formulaInfo.getUniqueKeyCode());
            // The writes between beginInit and endInit are done in init mode, so they are not
            // treated as user edits.
            getModel().beginInit();
            //将执行表达式存放到执行表达式字段中
            getModel().setValue("executeexp", formulaInfo.getExecuteCode());
            //将唯一标识表达式示例入库
            getModel().setValue("uniquecodeexp", uniqueKeyExp);
            //将原公式表达式数据入库
            getModel().setValue("originalexp", originalExp);
            //确保入库时，变为非草稿
            getModel().setValue(ISDRAFT,false);
            //将依赖项目存入数据库
            getModel().setValue("dependonfunc", SWCListUtils.join(formulaInfo.getFcUniqueCodeSet(), ","));
            // Each dependency set is stored as one comma-joined string, e.g. codes X and Y become
            // "X,Y".
            getModel().setValue("dependonsitem", SWCListUtils.join(formulaInfo.getSlUniqueCodeSet(), ","));
            getModel().setValue("dependonbsitem", SWCListUtils.join(formulaInfo.getBsUniqueCodeSet(), ","));
            getModel().setValue("dependonspitem", SWCListUtils.join(formulaInfo.getSpUniqueCodeSet(), ","));
            getModel().setValue("dependondatagrade", SWCListUtils.join(formulaInfo.getDmUniqueCodeSet(), ","));
            getModel().setValue("dependonacc", SWCListUtils.join(formulaInfo.getAcUniqueCodeSet(), ","));
            getModel().setValue("dependonftitem", SWCListUtils.join(formulaInfo.getFtUniqueCodeSet(), ","));
            getModel().setValue("bsitemprop", SWCListUtils.join(formulaInfo.getBspUniqueCodeSet(), ","));
            getModel().endInit();
        } catch (Exception e) {
            logger.error(e);
            // Exceptions without a message fall back to the generic "formula configuration
            // incorrect" text.
            String msg = e.getMessage();
            if (msg == null) {
            	msg = ResManager.loadKDString("公式配置不正确。", "FormulaSettingEdit_19", SWC_HSAS_FORMPLUGIN, new Object[0]);
            }
            getView().showErrorNotification(msg);
            isNoPassCheck = true;

        }
        return isNoPassCheck;
    }

    /**
     * Only four fields are handled; any other field change does nothing here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String fieldKey = evt.getProperty().getName();
        ChangeData[] changeSets = evt.getChangeSet();
        switch (fieldKey) {
            case FIELD_AREATYPE:
                checkConfirmPage(changeSets, Boolean.TRUE);
                break;
            case FIELD_COUNTRY:
                checkConfirmPage(changeSets, Boolean.FALSE);
                break;
            case FIELD_SALARYITEM:
                checkSalaryItemConfirmPage(changeSets);
                break;
            case "usetype":
            	checkUseTypeConfirmPage(changeSets);
            	break;
        }
    }
    
    /**
     * Empties both trees without touching the editor or the cache.
     */
    private void clearItemTreeAndFuncTree() {
        TreeView treeView = (TreeView) this.getView().getControl(ITEMTREEVIEW);
        treeView.deleteAllNodes();

        //清空函数树
        TreeView funcTree = (TreeView) this.getView().getControl(FUNCTREE);
        funcTree.deleteAllNodes();
    }
    
    /**
     * A first-time selection (old value null) reloads at once without asking. Otherwise the old
     * item's id goes to the dialog as the custom value so Cancel can restore it.
     */
    private void checkSalaryItemConfirmPage(ChangeData[] changeSets) {
        if (null == changeSets || 0 == changeSets.length) {
            return;
        }
        String customValue = "";
        ChangeData changeData = changeSets[0];
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        if(oldValue == null){
            reloadFormulaConfig();
            return;
        }
        customValue = String.valueOf(oldValue.getLong("id"));
        this.getView().showConfirm(ResManager.loadKDString("切换后，将清空公式体内容。是否切换？", "FormulaSettingEdit_3",
                                                           SWC_HSAS_FORMPLUGIN, new Object[0]), "", MessageBoxOptions.OKCancel, null,
                                   new ConfirmCallBackListener(CHANGE_SALARYITEM_CONFIRMCALLBACK), null, customValue);
    }

    /**
     * Callbacks run after the user answers a confirm dialog. For area type and country, AreaHelper
     * applies the answer, then the editor is emptied and locked and both trees cleared, except on
     * Cancel.
     */
    @Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
        final String[] keys = {FIELD_SALARYITEM};
        switch (callBackId) {
        case CHANGE_AREATYPE_CONFIRMCALLBACK:
        	AreaHelper.confirmAfterModifyAraeType(event, this.getModel(), this.getView(), keys, null);
        	clearFormulaCongfig(event);//清空公式信息
        	clearItemTree(event);//清空ItemTree

        	break;
        case CHANGE_COUNTRY_CONFIRMCALLBACK:
        	AreaHelper.confirmAfterModifyCountry(event, this.getModel(), this.getView(), keys, null);
        	clearFormulaCongfig(event);//清空公式信息
        	clearItemTree(event);//清空ItemTree
        	break;
        case CHANGE_SALARYITEM_CONFIRMCALLBACK:
        	if (MessageBoxResult.Cancel.equals(event.getResult())) {
                String customVaule = event.getCustomVaule();
                getModel().beginInit();
                // Restoring inside beginInit and endInit keeps propertyChanged from running again
                // and opening a second dialog; updateView then shows the restored value.
                getModel().setValue(FIELD_SALARYITEM, Long.valueOf(customVaule));
                getModel().endInit();
                this.getView().updateView(FIELD_SALARYITEM);
            } else {
            	//薪酬项目改变后重新加载公式配置
            	reloadFormulaConfig();
            	
                // The data is reloaded first; if the salary item is now empty, the freshly loaded
                // trees are cleared again.
                Object salaryItem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);
                if(salaryItem == null){
                    clearItemTreeAndFuncTree();
                }
            }
        	break;
        case CHANGE_USETYPE_CONFIRMCALLBACK:
            if (MessageBoxResult.Cancel.equals(event.getResult())) {
                String customVaule = event.getCustomVaule();
                getModel().beginInit();
                getModel().setValue("usetype", customVaule);
                getModel().endInit();
                this.getView().updateView("usetype");
            } else {
            	 //计算机制改变清空公式内容
                clearValueByUseType();
                // After clearValueByUseType reloads, use type "0" clears both trees, since that
                // mode needs a salary item before items are offered.
                String useType = this.getModel().getDataEntity().getString("usetype");
                if(SWCStringUtils.equals("0", useType)){
                    clearItemTreeAndFuncTree();
                }
            }
        	break;
        default:
        }
	}

    /**
     * Two cases skip the dialog: area type "2" with no country clears at once, and no salary item
     * with an empty expression clears without asking. Otherwise the old use type goes to the
     * dialog as the custom value.
     */
    private void checkUseTypeConfirmPage(ChangeData[] changeSets) {
        if (null == changeSets || 0 == changeSets.length) {
        	return;
        }
    	String orignalExp = (String)getModel().getValue("originalexp");
    	Object salaryItem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);
    	//控制地区和国家
        String areaType = (String) getModel().getDataEntity().get(FIELD_AREATYPE);// 国家/地区类型
        DynamicObject countryObj = getModel().getDataEntity().getDynamicObject(FIELD_COUNTRY);// 国家/地区
        if(SWCStringUtils.equals("2", areaType) && countryObj == null) {
        	clearValueByUseType();
        	clearItemTreeAndFuncTree();
        	return ;
        }
        
    	if(salaryItem == null) {
    		if(SWCStringUtils.isEmpty(orignalExp)) {
    			clearValueByUseType();
    			// When the new use type is "0" the trees are cleared, matching the confirmed path
    			// in confirmCallBack.
    			if(SWCStringUtils.equals("0", (String)changeSets[0].getNewValue()))
                    clearItemTreeAndFuncTree();
    			return;
    		}
        }
        ChangeData changeData = changeSets[0];
        String oldValue = (String)changeData.getOldValue();
        this.getView().showConfirm(ResManager.loadKDString("切换后，将清空计算公式内容。是否切换？", "FormulaSettingEdit_35",
                SWC_HSAS_FORMPLUGIN, new Object[0]), "", MessageBoxOptions.OKCancel, null,
                          new ConfirmCallBackListener(CHANGE_USETYPE_CONFIRMCALLBACK), null, oldValue);
    }
    
    /**
     * Use type "1" blanks the salary item in init mode, hides it and drops the mandatory flag; any
     * other value shows it and makes it mandatory. Both paths end with reloadFormulaConfig.
     */
    private void clearValueByUseType() {
        String useType = (String) getModel().getValue("usetype");
        if (SWCStringUtils.equals(useType, "1")) {
            getModel().beginInit();
            getModel().setValue(FIELD_SALARYITEM, null);
            getModel().endInit();
            this.getView().updateView(FIELD_SALARYITEM);
            this.getView().setVisible(Boolean.FALSE, new String[] {FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = (FieldEdit) this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(false);

        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = (FieldEdit) this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(true);
        }
        reloadFormulaConfig();
    }
    
    /**
     * Removes both use-type cache entries plus the bare key and both flags, so the reload fetches
     * fresh data. isInit false starts the editor empty.
     */
    private void reloadFormulaConfig() {
    	SWCPageCache pageCache = new SWCPageCache(this.getView());
    	pageCache.remove(CACHE_ALLDATA + "1");
    	pageCache.remove(CACHE_ALLDATA + "0");
    	pageCache.remove(CACHE_ALLDATA);
    	pageCache.remove(CLOSEFLAG);
        pageCache.remove(NOT_INIT_EDITOR_FLAG);
        this.getView().setEnable(Boolean.TRUE, new String[]{"searchap", "searchfunc"});
       
        initFormulaConfigParams((DynamicObject) getModel().getDataEntity(), false);
        
        // Outside init mode, so blanking originalexp is a normal model change, unlike the writes
        // in checkAndParseExpBeforeSave.
        getModel().setValue(ORIGINALEXP, "");
	}
    
    /**
     * Clears both trees unless the dialog answer was Cancel.
     */
    private void clearItemTree(MessageBoxClosedEvent event) {
    	
    	if (MessageBoxResult.Cancel.equals(event.getResult()))
    		return ;
    	
    	clearItemTreeAndFuncTree();
    }

    /**
     * Rebuilds only the function tree from a newly fetched data map, leaving the item tree as it
     * is.
     */
    private void clearDataGradeTreeNode() {
        DynamicObject formulaObj = (DynamicObject) getModel().getDataEntity();
        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(this.getView(), formulaObj);
        initCalculateToolsTree(dataMap);
    }
    
    /**
     * Unless cancelled, empties the editor and makes it read-only until something reloads it.
     */
    private void clearFormulaCongfig(MessageBoxClosedEvent event) {
    	if (MessageBoxResult.Cancel.equals(event.getResult()))
    		return ;
    	
    	setFormulaEditorValue("", true);
    }

    /**
     * With no salary item, no dialog is shown. The area state is refreshed, then the trees are
     * cleared or reloaded depending on the new area type, the country and the use type. With a
     * salary item, the user confirms, because the salary item will be emptied.
     */
    private void checkConfirmPage(ChangeData[] changeSets, Boolean isAraeType) {
        Object salaryitem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);
        //公式未维护工资项目
        if (null == salaryitem) {
        	AreaHelper.setAreaTypeAndcountryStatus(getModel(), getView());
        	String useType = this.getModel().getDataEntity().getString("usetype");
        	DynamicObject countryObj = getModel().getDataEntity().getDynamicObject(FIELD_COUNTRY);// 国家/地区
        	if(isAraeType) {
        		// Area type "1" needs no country, so the data can be reloaded directly unless use
        		// type "0" still needs a salary item.
        		if(SWCStringUtils.equals("1", String.valueOf(changeSets[0].getNewValue()))) {
        			if(SWCStringUtils.equals("0", useType))
        				clearItemTreeAndFuncTree();
        			else
        				reloadFormulaConfig();
        		}else {
        			if(countryObj == null) {
                        clearItemTreeAndFuncTree();
                    }
        		}
        	}else {
        		if(countryObj == null)
        			clearItemTreeAndFuncTree();
        		else {
        			if(SWCStringUtils.equals("0", useType))
            			clearItemTreeAndFuncTree();
            		else
            			reloadFormulaConfig();
        		}
        	}
            return;
        }
        if (null == changeSets || 0 == changeSets.length) {
            return;
        }
        // The custom value is the old area type string or the old country id, and stays "" when
        // there was no old value.
        String customValue = "";
        String callBack = "";
        if (isAraeType) {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                customValue = (String) changeData.getOldValue();
            }
            callBack = CHANGE_AREATYPE_CONFIRMCALLBACK;
        } else {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                DynamicObject country = (DynamicObject) oldValue;
                Object countryId = country.get("id");
                customValue = String.valueOf(countryId);
            }
            callBack = CHANGE_COUNTRY_CONFIRMCALLBACK;
        }

		this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“薪酬项目”。是否切换？", "FormulaSettingEdit_1",
                                                           SWC_HSAS_FORMPLUGIN, new Object[0]), "", MessageBoxOptions.OKCancel, null,
                                   new ConfirmCallBackListener(callBack), null, customValue);
    }

    /**
     * Splits the text into nodes that keep comments, then formats them. Exceptions propagate to
     * checkAndParseExpBeforeSave, which reports them.
     */
    private String doFormatFormulaExp(String originalExp) throws Exception {
        FormulaSplitHelper formulaSplitHelper = new FormulaSplitHelper();
        List<OriginalNode> nodes = formulaSplitHelper.getOriginalNodesWithComment(originalExp);
        return FormulaFormatHelper.formatFormula(nodes);
    }


    /**
     * For the salary item, the F7 is blocked until the area check passes. A base-data filter for
     * the main organisation and an optional area filter from the country id and area type are
     * added only when a main org property and value exist; otherwise the list gets an empty filter
     * list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case FIELD_SALARYITEM:
            	//控制国家地区
                DynamicObject formula = (DynamicObject) this.getModel().getDataEntity();
                boolean checkArea = AreaHelper.checkArea(formula);
                if(!checkArea){
                	beforeF7SelectEvent.setCancel(true);
                	this.getView().showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“薪酬项目”。", "FormulaSettingEdit_0",
                            SWC_HSAS_FORMPLUGIN, new Object[0]));
                    return;
                }
                //过滤条件
                List<QFilter> qFilters = new ArrayList<>(10);
                MainEntityType billEntityType = this.getModel().getDataEntityType();
                String mainOrgProp = billEntityType.getMainOrg();
                if (StringUtils.isNotBlank(mainOrgProp)) {
                    DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(mainOrgProp);
                    if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                        // 初始化使用组织过滤
                        long orgID = (long) mainOrgObj.getPkValue();
                        IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
                        QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                        qFilters.add(qFilter);
                        //控制国家地区
                        QFilter areaFilter = AreaHelper.addAreaFilter(formula.getLong("country.id"),formula.getString("areatype"));
                        if(null != areaFilter) {
                        	qFilters.add(areaFilter);
                        }
                    }
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setQFilters(qFilters);
                break;
            default:
                break;
        }
    }



}
