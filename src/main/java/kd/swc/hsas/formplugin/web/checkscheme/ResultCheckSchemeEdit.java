/*
 * Runs the edit form of a result check scheme. Its item rows are edited in a child form shown
 * inside the "itementry" container, not directly in the main model's "valueentry" entry. On bind,
 * the saved rows are copied as a list of maps into the app cache "resultCheck" under
 * "resultCheckItemEntry_" plus this page id, and then the child page is opened. Adding items
 * merges new rows into that cached list, and a save validates the cached rows' numeric fields and
 * rebuilds "valueentry" from them. The page cache links this page id to the current child page id,
 * and also holds the close-confirmation flags and the operation key to replay. The form starts in
 * view state; "modify" switches the toolbar to its edit layout, and a successful save switches it
 * back.
 */
package kd.swc.hsas.formplugin.web.checkscheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 结果检测方案编辑插件
 *
 */
public class ResultCheckSchemeEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "swc-hsas-formplugin";

    private static final Log log = LogFactory.getLog(ResultCheckSchemeEdit.class);

    /**
     * Page cache key that is set to true once the user picks "exit directly" in the
     * unsaved-changes dialog; after that, showCloseConfirm and beforeClosed let the pending
     * operation go through.
     */
    private static final String IS_CONTINUE_CLOSE = "afterconfirm";
    /**
     * Page cache key read by showCloseConfirm. afterDoOperation writes the same key as the literal
     * "saveClose" after a successful save, and from then on showCloseConfirm returns false without
     * looking for changes.
     */
    private static final String IS_SAVE_CLOSE = "saveClose";

    @Override
    public void registerListener(EventObject e)	{
        super.registerListener(e);
        // 注册 item click 事件监听
        addItemClickListeners(new String[]{"tbmain"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Only "modifybtn" is handled here; every other toolbar item falls through to the default
        // branch.
        switch (key) {
        case "modifybtn":
            // 禁用状态下不处理
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String enableStr = dataEntity.getString("enable");
            // The disabled state is the string "0" in the "enable" field; any other value,
            // including null, goes on to switch the toolbar.
            if ("0".equals(enableStr)) {
                return;
            }

            // 隐藏修改和禁用按钮，显示保存按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"modifybtn", "bar_disable"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});

            // Each of the three toolbar items is also passed to updateView after its visibility
            // changes.
            this.getView().updateView("modifybtn");
            this.getView().updateView("bar_disable");
            this.getView().updateView("bar_save");
            break;
        default:
            break;
        }
    }

    /**
     * 主页面或子页面有未保存的变更时，提示确认框
     */
    private boolean showCloseConfirm(String operateKey) {
        // Returns true only when the confirm dialog was shown, which callers take as the signal to
        // cancel the current operation; false means the operation may proceed.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        IFormView view = this.getView();
        SWCPageCache cache = new SWCPageCache(view);
        // openItemEntryPage stores the child page id in the page cache under this page's own id,
        // and the child's change flag and description are read through that id, so the child page
        // must have been opened first.
        String entryPageId = cache.get(view.getPageId(), String.class);
        // 主页面是否有变更
        boolean mainDataChanged = this.getView().getModel().getDataChanged();
        String mainDataChangedDesc = this.getView().getModel().getChangeDesc();
        // 子页面是否有变更
        boolean entryDataChanged = this.getView().getView(entryPageId).getModel().getDataChanged();
        // Either flag may be absent from the page cache; a null value counts as false.
        Boolean isContinueChange = pageCache.get(IS_CONTINUE_CLOSE,Boolean.class);
        Boolean isSaveClose = pageCache.get(IS_SAVE_CLOSE,Boolean.class);
        // 已保存时不提示
        if (null != isSaveClose && isSaveClose) {
            return false;
        }
        if (null == isContinueChange) {
            isContinueChange = false;
        }

        // 未确认退出且主页面或子页面有变化
        if (!isContinueChange && (entryDataChanged || mainDataChanged)) {
            StringBuilder descSb = new StringBuilder();
            this.getView().getView(entryPageId).getModel().setDataChanged(entryDataChanged);
            String changeDesc = this.getView().getView(entryPageId).getModel().getChangeDesc();
            if (SWCStringUtils.isNotEmpty(mainDataChangedDesc)) {
                descSb.append(mainDataChangedDesc).append("\r\n");
            }
            if (SWCStringUtils.isNotEmpty(changeDesc)) {
                descSb.append(changeDesc);
            }
            // The dialog appears only when at least one change description is non-empty. If a
            // change flag is set but both descriptions are empty, the method returns false and the
            // operation goes ahead.
            if (descSb.length() > 0) {
                String callBackId = "resultCheckSchemeCallBack";
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(callBackId, this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                // Cancel is labelled "back to editing" and Yes "exit directly"; confirmCallBack
                // acts only on Yes.
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("返回编辑", "ResultCheckSchemeEdit_12", SYSTEM_TYPE, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("直接退出", "ResultCheckSchemeEdit_13", SYSTEM_TYPE, new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                        "ResultCheckSchemeEdit_14", SYSTEM_TYPE, new Object[0]);
                // The regex matches the literal characters backslash-r backslash-n, so a resource
                // string that holds those escapes as text is shown with real line breaks.
                msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                this.getView().showConfirm(msg, descSb.toString(), options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
                // The operation key is kept so that confirmCallBack can rerun the same operation,
                // for example "next" or "close", after the user confirms.
                this.getView().getPageCache().put("operateKey", operateKey);
                return true;
            }
        }

        return false;
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // 进入页面后，处于查看状态
        this.getView().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterBindData(EventObject event) {
        // Binding, caching the rows and opening the child page all run before the change flag is
        // cleared, so none of this setup is later reported as an unsaved change by
        // showCloseConfirm.
        super.afterBindData(event);

        // 初始化检测项目内容
        this.initItemEntry();

        // 查看态下，隐藏菜单
        this.getView().setVisible(Boolean.FALSE,
                new String[]{"bar_save", "additem", "delete", "import", "export", "moveup", "movedown"});
        // 设置列锁定
        this.getView().setEnable(Boolean.FALSE, new String[]{"itementry"});

        // 清除数据变更标记
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        // When any of the four growth flags changes, the child page is reopened with the new flag
        // map. The cached rows are not rebuilt here, so growth columns that were switched off when
        // the rows were cached stay absent from them.
        switch (propertyName) {
        case "chainincrease":
        case "chaingrowth":
        case "yearincrease":
        case "yeargrowth":
            // 通环比变化参数监控变化
            this.openItemEntryPage();
            break;
        default:
            break;
        }

    }

    @Override
    public void pageRelease(EventObject e) {
        // Removes this page's cached rows when the page is released, so the app cache keeps no
        // list under the id of a page that no longer exists.
        String pageId = this.getView().getPageId();
        ISWCAppCache appCache = SWCAppCache.get("resultCheck");
        String cacheKey = String.format(Locale.ROOT, "resultCheckItemEntry_%s", pageId);
        appCache.remove(cacheKey);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        // For record navigation, the ignoreCheck option is set only when confirmCallBack replays
        // the operation. The first attempt therefore shows the dialog and is cancelled, and the
        // replay skips the check.
        if (SWCStringUtils.equals(optKey, "first")
                || SWCStringUtils.equals(optKey, "previous")
                || SWCStringUtils.equals(optKey, "next")
                || SWCStringUtils.equals(optKey, "last")) {
            // 先检测项目内容有没有修改变更
            String ignoreCheck = formOperate.getOption().getVariableValue("ignoreCheck", null);
            if (SWCStringUtils.isEmpty(ignoreCheck)) {
                boolean ret = this.showCloseConfirm(optKey);
                if (ret) {
                    args.setCancel(true);
                }
            }
            // 恢复显示修改和禁用按钮
            this.getView().setVisible(Boolean.TRUE, new String[]{"modifybtn", "bar_disable"});
            return;
        } else if (SWCStringUtils.equals(optKey, "donothing_delete")
                || SWCStringUtils.equals(optKey, "donothing_import")
                || SWCStringUtils.equals(optKey, "donothing_export")
                || SWCStringUtils.equals(optKey, "donothing_moveup")
                || SWCStringUtils.equals(optKey, "donothing_movedown")) {
            // 主页面向子页面传递操作
            this.mainPageOpereationInvokeSubPageBeforeEvent(optKey, args);
        } else if (SWCStringUtils.equals(optKey, "save")) {
            // 前端校验指标内容
            String pageId = this.getView().getPageId();
            // Validation reads the cached rows rather than valueentry, because fillItemEntryData
            // then rebuilds valueentry from that same list.
            ISWCAppCache appCache = SWCAppCache.get("resultCheck");
            String cacheKey = String.format(Locale.ROOT, "resultCheckItemEntry_%s", pageId);
            List<Map<String, Object>> itemEntryData = appCache.get(cacheKey, List.class);
            // A null or empty list skips validation but still reaches fillItemEntryData, which
            // then deletes every valueentry row.
            if (!SWCListUtils.isEmpty(itemEntryData)) {
                boolean check = this.checkItemEntryData(itemEntryData);
                if (!check) {
                    // false 代表存在异常数据，需要终止校验
                    this.getView().showErrorNotification(ResManager.loadKDString("指标内容只能为“数值”类型。",
                            "ResultCheckSchemeItemEntryPlugin_15", SYSTEM_TYPE, new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // 将缓存中的分录数据回填到模型
            this.fillItemEntryData(itemEntryData);
        } else if (SWCStringUtils.equals(optKey, "modify")) {
            // 修改需要判断禁用状态
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The same "0" value in "enable" marks a disabled scheme here, as in itemClick.
            String enableStr = dataEntity.getString("enable");
            if ("0".equals(enableStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用状态下不允许修改。",
                        "ResultCheckSchemeEdit_11", SYSTEM_TYPE, new Object[0]));
                // The status is forced back to view and the operation is cancelled, so the toolbar
                // keeps its view layout.
                this.getView().setStatus(OperationStatus.VIEW);
                args.setCancel(true);
                return;
            }
            // The edit layout shows the editing tools and hides modify, disable and the four
            // navigation buttons, so a record cannot be left through first, previous, next or last
            // while editing; the child container is also unlocked.
            this.getView().setVisible(Boolean.TRUE,
                    new String[]{"bar_save", "additem", "delete", "import", "export", "moveup", "movedown"});
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"modifybtn", "bar_disable", "first", "previous", "next", "last"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"itementry"});

            this.getView().updateView("modifybtn");
            this.getView().updateView("bar_disable");
            this.getView().updateView("bar_save");

            // The bill status on the show parameter becomes EDIT here; afterDoOperation sets it
            // back to VIEW after a successful save.
            BillShowParameter billParam = (BillShowParameter) this.getView().getFormShowParameter();
            billParam.setBillStatus(BillOperationStatus.EDIT);
            // 清除数据变更标记
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if (SWCStringUtils.equals(optKey, "donothing_additem")) {
            // 添加项目校验是否已经选择了一个薪酬核算组，如果未选择提示用户先选择核算组信息再进行添加
            boolean hasGroup = this.checkSelectedPayrollGroup();
            if (!hasGroup) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择薪资核算组再进行操作。", "ResultCheckSchemeEdit_8", SYSTEM_TYPE, new Object[0]));
                return;
            }
            // The disable button stays hidden while items are being added.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable"});
            this.getView().updateView("bar_disable");
            // 打开添加项目页面
            this.openAddItemView();
        } else if (SWCStringUtils.equals(optKey, "save")) {
            // The toolbar is reset only when the save succeeded; on failure the page keeps its
            // edit layout.
            if (args.getOperationResult().isSuccess()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"additem", "delete", "import", "export", "moveup",
                        "movedown", "bar_save"});
                this.getView().setVisible(Boolean.TRUE,
                        new String[]{"modifybtn", "bar_disable", "first", "previous", "next", "last"});

                this.getView().updateView("modifybtn");
                this.getView().updateView("bar_disable");
                this.getView().updateView("bar_save");
                // 标记已保存，关闭时不再询问
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // This is the same key as IS_SAVE_CLOSE; once it is set, showCloseConfirm no
                // longer asks before navigation or closing.
                pageCache.put("saveClose", true);
                // 记录单据状态
                BillShowParameter billParam = (BillShowParameter) this.getView().getFormShowParameter();
                billParam.setBillStatus(BillOperationStatus.VIEW);
                // 刷新界面
                this.getView().updateView();
                // 清除数据变更标记
                this.getModel().setDataChanged(false);
            }
        } else if (SWCStringUtils.equals(optKey, "donothing_delete")) {
            // 重新加载页面
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable"});
            this.getView().updateView("bar_disable");
            // The child page already ran deleteentry in beforeDoOperation; reopening it replaces
            // the child with a new page, whose id openItemEntryPage records.
            this.openItemEntryPage();
        } else if (SWCStringUtils.equals(optKey, "donothing_moveup") || SWCStringUtils.equals(optKey, "donothing_movedown")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_disable"});
            this.getView().updateView("bar_disable");
        } else if (SWCStringUtils.equals(optKey, "disable") || SWCStringUtils.equals(optKey, "enable")) {
            // After disable or enable, the form is left in view status.
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
        // "additemclose" is the action id given to the CloseCallBack in openAddItemView.
        case "additemclose":
            this.addItemCloseEvent(evt);
            break;
        default:
            break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
        case "resultCheckSchemeCallBack":
            // Any result other than Yes leaves the form as it is, since the original operation was
            // already cancelled.
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put(IS_CONTINUE_CLOSE, true);
                // 直接退出：标记已确认，并跳过校验重新执行原操作
                OperateOption operation = OperateOption.create();
                operation.setVariableValue("ignoreCheck", "1");
                // The replay carries ignoreCheck = "1", so beforeDoOperation skips
                // showCloseConfirm for navigation keys. For "close", beforeClosed now finds
                // IS_CONTINUE_CLOSE set.
                this.getView().invokeOperation(this.getView().getPageCache().get("operateKey"), operation);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isContinueClose = pageCache.get(IS_CONTINUE_CLOSE, Boolean.class);
        // Once the user has chosen to exit, the change flag is cleared and the close is not
        // cancelled.
        if (null != isContinueClose && isContinueClose) {
            // 清除数据变更标记
            this.getModel().setDataChanged(false);
            return;
        }
        // Otherwise "close" is stored as the operation to replay if the user confirms.
        boolean ret = this.showCloseConfirm("close");
        if (ret) {
            event.setCancel(true);
        }
    }

    /**
     * Walks every entry of every row and stops at the first listed field whose non-empty value is
     * not a real number; other keys, such as itemname, are never checked. For example, a row with
     * valueless "abc" returns false, while valueless "" passes.
     */
    private boolean checkItemEntryData(List<Map<String, Object>> itemEntryData) {
        boolean flag = true;
        // The eleven numeric fields. The keys must match those written by assembleEntryDataList
        // and addItemCloseEvent.
        List<String> valueFieldList = Arrays.asList(new String[]{
                // 数值字段
                "valueequals", "valueless", "valuebigger",
                // 环比、同比字段
                "chainincreasebigger", "chainincreaseless", "chaingrowthbigger", "chaingrowthless", "yearincreasebigger",
                "yearincreaseless", "yeargrowthbigger", "yeargrowthless"});
        for (Map<String, Object> dyObj : itemEntryData) {
            Set<Map.Entry<String, Object>> entrySet = dyObj.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                flag = checkSingleValue(valueFieldList, entry);
                if (!flag) {
                    // 检测数据异常，不走下去直接提示即可
                    return flag;
                }
            }
        }
        return flag;
    }

    /**
     * The value is turned into text with + "", and only a listed key with non-empty text is tested
     * with isRealNumber; every other entry passes.
     */
    private boolean checkSingleValue(List<String> valueFieldList, Map.Entry<String, Object> entry) {
        boolean checkRet = true;
        String value = entry.getValue() + "";
        if (valueFieldList.contains(entry.getKey()) && SWCStringUtils.isNotEmpty(value)) {
            // 必须验证为数值字段
            return SWCNumberValidateUtils.isRealNumber(value);
        }
        return checkRet;
    }

    /**
     * Replaces every valueentry row with rows built from the cached list. Deletion comes first, so
     * an empty or null list leaves the entry with no rows.
     */
    private void fillItemEntryData(List<Map<String, Object>> itemEntryData) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("valueentry");

        if (SWCListUtils.isEmpty(itemEntryData)) {
            return;
        }

        // The rows are created in one batch between beginInit and endInit, and the entry is
        // refreshed on the view afterwards.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // The order of these fields sets the column order for each addRow array below, so both
        // must list the same 16 fields in the same order.
        vs.addField("itemid");
        vs.addField("itemtype");
        vs.addField("itemnumber");
        vs.addField("itemname");
        vs.addField("workbenchshow");
        vs.addField("valueequals");
        vs.addField("valueless");
        vs.addField("valuebigger");
        vs.addField("chainincreaseless");
        vs.addField("chainincreasebigger");
        vs.addField("chaingrowthless");
        vs.addField("chaingrowthbigger");
        vs.addField("yearincreaseless");
        vs.addField("yearincreasebigger");
        vs.addField("yeargrowthless");
        vs.addField("yeargrowthbigger");

        // Every row must carry non-null itemtype, itemid, itemnumber, itemname and workbenchshow,
        // because toString is called on each of them.
        for (Map<String, Object> dyObj : itemEntryData) {
            String itemTypeStr = dyObj.get("itemtype").toString();
            // The item type may arrive as the localized label or as the code. For example, "BS" or
            // the business item label gives "BS", while any unknown text, including a blank, falls
            // back to "SL".
            boolean isSl = SWCStringUtils.equals(
                    ResManager.loadKDString("薪酬项目", "ResultCheckSchemeEdit_9", SYSTEM_TYPE, new Object[0]), itemTypeStr)
                    || SWCStringUtils.equals("SL", itemTypeStr);
            boolean isBs = SWCStringUtils.equals(
                    ResManager.loadKDString("业务项目", "ResultCheckSchemeEdit_10", SYSTEM_TYPE, new Object[0]), itemTypeStr)
                    || SWCStringUtils.equals("BS", itemTypeStr);
            String itemType;
            if (isSl) {
                itemType = "SL";
            } else if (isBs) {
                itemType = "BS";
            } else {
                itemType = "SL";
            }
            String itemId = dyObj.get("itemid").toString();
            String itemNum = dyObj.get("itemnumber").toString();
            String itemName = dyObj.get("itemname").toString();
            // parseBoolean is true only for the text "true", ignoring case, so the "0" that
            // addItemCloseEvent stores becomes false.
            boolean workBenchShow = Boolean.parseBoolean(dyObj.get("workbenchshow").toString());
            String valueEquals = dyObj.get("valueequals") + "";
            String valueLess = dyObj.get("valueless") + "";
            // For these fields a missing key or a null value becomes an empty string. Growth
            // fields left out by assembleEntryDataList are therefore written as empty here.
            String valueBigger = dyObj.get("valuebigger") == null ? "" : dyObj.get("valuebigger") + "";

            String chainIncreaseLess = dyObj.get("chainincreaseless") == null ? "" : dyObj.get("chainincreaseless") + "";
            String chainIncreaseBigger = dyObj.get("chainincreasebigger") == null ? "" : dyObj.get("chainincreasebigger") + "";
            String chainGrowthLess = dyObj.get("chaingrowthless") == null ? "" : dyObj.get("chaingrowthless") + "";
            String chainGrowthBigger = dyObj.get("chaingrowthbigger") == null ? "" : dyObj.get("chaingrowthbigger") + "";

            String yearIncreaseLess = dyObj.get("yearincreaseless") == null ? "" : dyObj.get("yearincreaseless") + "";
            String yearIncreaseBigger = dyObj.get("yearincreasebigger") == null ? "" : dyObj.get("yearincreasebigger") + "";
            String yearGrowthLess = dyObj.get("yeargrowthless") == null ? "" : dyObj.get("yeargrowthless") + "";
            String yearGrowthBigger = dyObj.get("yeargrowthbigger") == null ? "" : dyObj.get("yeargrowthbigger") + "";
            // 必须解析处理和值字段类型相匹配
            vs.addRow(new Object[]{itemId, itemType, itemNum, itemName, workBenchShow, valueEquals, valueLess,
                    valueBigger, chainIncreaseLess, chainIncreaseBigger, chainGrowthLess, chainGrowthBigger,
                    yearIncreaseLess, yearIncreaseBigger, yearGrowthLess, yearGrowthBigger});
        }

        model.batchCreateNewEntryRow("valueentry", vs);
        model.endInit();
        this.getView().updateView("valueentry");
    }

    /**
     * 初始化检测项目内容分录
     */
    private void initItemEntry() {
        // 缓存已有分录数据
        this.assembleEntryDataList();

        // 初始化检测项目内容
        this.openItemEntryPage();
    }

    /**
     * 校验选择的薪酬核算组是否存在
     */
    private boolean checkSelectedPayrollGroup() {
        // Returns true when the payrollgroup reference on the head is set; additem is refused
        // otherwise.
        DynamicObject payrollgroupObj = (DynamicObject) this.getModel().getDataEntity().get("payrollgroup");
        return payrollgroupObj != null;
    }

    /**
     * 构建分录信息
     */
    private void assembleEntryDataList() {
        // Called from initItemEntry on each bind, so the cache starts again from the saved rows
        // every time the form is bound.
        DynamicObjectCollection itemValueEntry = this.getModel().getEntryEntity("valueentry");
        // With no saved rows, nothing is written. Any earlier cache entry for this page id is
        // removed.
        if (itemValueEntry.size() == 0) {
            SWCAppCache.get("resultCheck").remove(String.format(Locale.ROOT, "resultCheckItemEntry_%s",
                    this.getView().getPageId()));
            return;
        }

        String pageId = this.getView().getPageId();

        // Growth columns are copied only when their flag on the head is true. For example, with
        // only yearincrease on, each map holds the eight base keys plus yearincreaseless and
        // yearincreasebigger.
        Map<String, Boolean> checkParamMap = this.getCheckParamMap(this.getModel().getDataEntity());
        List<Map<String, Object>> entryDataList = Lists.newArrayListWithExpectedSize(itemValueEntry.size());
        Map<String, Object> map;
        for (DynamicObject dyObj : itemValueEntry) {
            // 只装载需要的字段
            map = new LinkedHashMap<>(16);
            map.put("itemid", dyObj.getString("itemid"));
            map.put("itemtype", dyObj.getString("itemtype"));
            map.put("itemnumber", dyObj.getString("itemnumber"));
            map.put("itemname", dyObj.getString("itemname"));

            map.put("workbenchshow", dyObj.getString("workbenchshow"));

            map.put("valueequals", dyObj.getString("valueequals"));
            map.put("valueless", dyObj.getString("valueless"));
            map.put("valuebigger", dyObj.getString("valuebigger"));

            if (checkParamMap.get("chainincrease")) {
                map.put("chainincreaseless", dyObj.getString("chainincreaseless"));
                map.put("chainincreasebigger", dyObj.getString("chainincreasebigger"));
            }

            if (checkParamMap.get("chaingrowth")) {
                map.put("chaingrowthless", dyObj.getString("chaingrowthless"));
                map.put("chaingrowthbigger", dyObj.getString("chaingrowthbigger"));
            }

            if (checkParamMap.get("yearincrease")) {
                map.put("yearincreaseless", dyObj.getString("yearincreaseless"));
                map.put("yearincreasebigger", dyObj.getString("yearincreasebigger"));
            }

            if (checkParamMap.get("yeargrowth")) {
                map.put("yeargrowthless", dyObj.getString("yeargrowthless"));
                map.put("yeargrowthbigger", dyObj.getString("yeargrowthbigger"));
            }

            entryDataList.add(map);
        }

        ISWCAppCache appCache = SWCAppCache.get("resultCheck");
        String cacheKey = String.format(Locale.ROOT, "resultCheckItemEntry_%s", pageId);
        // Overwrites any list already cached for this page id.
        appCache.put(cacheKey, entryDataList);
    }

    /**
     * 添加项目页面关闭后，将新选的项目合并到缓存并刷新分录页面
     */
    public void addItemCloseEvent(ClosedCallBackEvent evt) {
        // Each returned row supplies itemid, itemcategory, itemnumber and itemname; null or empty
        // return data changes nothing.
        DynamicObjectCollection itemDatas = (DynamicObjectCollection) evt.getReturnData();
        if (itemDatas == null || itemDatas.size() == 0) {
            // 未选择任何内容，不进行存储也不显示
            return;
        }

        String pageId = this.getView().getPageId();
        ISWCAppCache appCache = SWCAppCache.get("resultCheck");
        String cacheKey = String.format(Locale.ROOT, "resultCheckItemEntry_%s", pageId);

        // Every map already in the cache must have a non-null itemid, since toString is called on
        // it.
        List<Map<String, Object>> entryDataList = appCache.get(cacheKey, List.class);
        Set<String> itemList = new HashSet<>(16);
        if (SWCListUtils.isEmpty(entryDataList)) {
            entryDataList = new ArrayList<>(10);
        } else {
            // 记录已经存在的项目ID，不重复存储
            for (Map<String, Object> itemMap : entryDataList) {
                itemList.add(itemMap.get("itemid").toString());
            }
        }

        Map<String, Object> dataMap;
        for (DynamicObject dyObj : itemDatas) {
            dataMap = new HashMap<>(16);
            String itemId = dyObj.getString("itemid");
            // Items already in the cache are skipped. For example, if the cache holds A and B and
            // the dialog returns A and C, only C is appended.
            if (itemList.contains(itemId)) {
                continue;
            }
            String itemCategory = dyObj.getString("itemcategory");
            String itemNum = dyObj.getString("itemnumber");
            String itemName = dyObj.getString("itemname");

            dataMap.put("itemid", itemId);
            // itemcategory is stored as itemtype, which fillItemEntryData maps to SL or BS at
            // save.
            dataMap.put("itemtype", itemCategory);
            dataMap.put("itemnumber", itemNum);
            dataMap.put("itemname", itemName);
            // New items start with workbenchshow "0" and with valueequals and valueless set to 0;
            // valuebigger and the growth fields are absent.
            dataMap.put("workbenchshow", "0");
            // 默认初始化值为0
            dataMap.put("valueequals", 0);
            dataMap.put("valueless", 0);
            entryDataList.add(dataMap);
        }

        // The merged list is written back and the child page is reopened so that it shows the new
        // rows.
        appCache.put(cacheKey, entryDataList);
        this.openItemEntryPage();
    }

    private void openAddItemView() {
        // The dialog is modal and its parent is this page. Its close is routed to closedCallBack
        // with action id "additemclose".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_checkschemeitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("添加项目", "ResultCheckSchemeEdit_0", SYSTEM_TYPE, new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "additemclose"));
        this.getView().showForm(showParameter);
    }

    private void mainPageOpereationInvokeSubPageBeforeEvent(String optKey, BeforeDoOperationEventArgs args) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Looks up the current child page through the id that openItemEntryPage cached under this
        // page's id.
        String subPageId = pageCache.get(this.getView().getPageId(), String.class);
        IFormView childView = this.getView().getView(subPageId);
        // The delete and move keys are translated to the child's entry operations; import and
        // export are passed on under their own keys.
        if (SWCStringUtils.equals(optKey, "donothing_delete")) {
            childView.invokeOperation("deleteentry");
        } else if (SWCStringUtils.equals(optKey, "donothing_moveup")) {
            childView.invokeOperation("moveentryup");
        } else if (SWCStringUtils.equals(optKey, "donothing_movedown")) {
            childView.invokeOperation("moveentrydown");
        } else {
            childView.invokeOperation(optKey);
        }
        getView().sendFormAction(childView);
    }

    private void openItemEntryPage() {
        // Each call opens a new child page in the "itementry" container and overwrites the cached
        // child id, so later lookups reach only the newest child.
        FormShowParameter formShow = new FormShowParameter();

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 四个通环比参数，封装为map，避免重复去获取
        Map<String, Boolean> checkParamMap = this.getCheckParamMap(dataEntity);

        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey("itementry");
        openStyle.setShowType(ShowType.InContainer);

        formShow.setFormId("hsas_checkitementry");
        // 指定父容器，即当前站点父页面
        formShow.setParentPageId(this.getView().getPageId());
        // The four flags reach the child as the custom parameter "paramMap".
        formShow.setCustomParam("paramMap", checkParamMap);
        this.getView().showForm(formShow);
        // 主页面获取到子页面ID引用
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put(this.getView().getPageId(), formShow.getPageId());
    }

    /**
     * 获取是否通环比参数信息
     *
     * @param dataEntity
     * @return map
     */
    private Map<String, Boolean> getCheckParamMap(DynamicObject dataEntity) {
        // Reads the four growth flags from the head. The map always has exactly these four keys,
        // and callers unbox them without a null check.
        boolean chainincrease = dataEntity.getBoolean("chainincrease");
        boolean chaingrowth = dataEntity.getBoolean("chaingrowth");
        boolean yearincrease = dataEntity.getBoolean("yearincrease");
        boolean yeargrowth = dataEntity.getBoolean("yeargrowth");

        Map<String, Boolean> map = Maps.newHashMapWithExpectedSize(4);

        map.put("chainincrease", chainincrease);
        map.put("chaingrowth", chaingrowth);
        map.put("yearincrease", yearincrease);
        map.put("yeargrowth", yeargrowth);

        return map;
    }
}
