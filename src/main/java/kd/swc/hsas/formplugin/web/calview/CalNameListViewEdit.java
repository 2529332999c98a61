/*
 * Backs the edit form of a calculation name-list view, whose column entry grid lists fields with
 * per-row flags for display, freezing, sort order and font colour. Toolbar clicks arrive through
 * itemClick and operations through beforeDoOperation. Simple edits change rows in place, while
 * top, bottom and move build an index permutation and hand it to setColumnInfo, which copies every
 * row into that order and repaints the colours. Colour, move and sort settings open modal forms
 * whose results come back through closedCallBack under an action id. beforeBindData must run
 * before any hide action, because it caches the colour record that hiding writes into rows.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.swc.hsas.business.cal.helper.CalNameListViewHelper;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

/**
 * Across this class the first three grid rows are treated as fixed: top, bottom and move refuse a
 * selection starting above row 3, and moveIndexUp always keeps indexes 0 to 2 in place.
 */
public class CalNameListViewEdit extends SWCHisBaseDataSummaryEdit {

    /**
     * Resource group passed to every ResManager.loadKDString call in this class.
     */
    protected static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * One helper per form instance; it supplies the entry list for new data, the disable-key list
     * and the synEntry check.
     */
    protected CalNameListViewHelper calNameListViewHelper = new CalNameListViewHelper();

    /**
     * Shown whenever a move would touch one of the first three rows; the text is loaded once, when
     * the plugin instance is created.
     */
    protected String msg = ResManager.loadKDString("前三行无法移动。", "CalNameListViewEdit_7", SWC_HSAS_FORMPLUGIN, new Object[0]);
    /**
     * Shown by both checkIsSelect overloads when nothing is selected.
     */
    protected String selectMsg = ResManager.loadKDString("请选择要执行的数据。", "CalNameListViewEdit_9", SWC_HSAS_FORMPLUGIN, new Object[0]);

    private static final Log LOG = LogFactory.getLog(CalNameListViewEdit.class);
    /**
     * Keys of the toolbar items that itemClick handles; a click on any other item stops right
     * after super.itemClick.
     */
    private static final Set<String> toolBarItems = new HashSet<>(16);
    static {
        toolBarItems.add("topadvconbar");
        toolBarItems.add("bottomadvconbar");
        toolBarItems.add("displayadvconbar");
        toolBarItems.add("hideadvconbar");
        toolBarItems.add("colouradvconbar");
        toolBarItems.add("freezeadvconbar");
        toolBarItems.add("moveadvconbar");
        toolBarItems.add("upadvconbar");
        toolBarItems.add("downadvconbar");
        toolBarItems.add("sortcolumnadvconbar");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only item clicks on this toolbar reach itemClick, and toolBarItems then filters them
        // further.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        this.addClickListeners(new String[]{"buttposition"});
        this.addClickListeners(new String[]{"bar_close"});
    }

    @Override
    protected List<String> getFixSummarykeyList() {
        // A new list is built on each call, so callers may change it without affecting later
        // calls.
        List<String> fixSummarykeyList = new ArrayList<>(10);
        fixSummarykeyList.add("name");
        fixSummarykeyList.add("number");
        fixSummarykeyList.add("createtime");
        fixSummarykeyList.add("status");
        fixSummarykeyList.add("enable");
        fixSummarykeyList.add("ismodify");
        return fixSummarykeyList;
    }

    public void afterCreateNewData(EventObject e) {
        // On the current page the grid is rebuilt from the helper's entry list; on any other page
        // only the existing rows are synchronised with the field configuration.
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            TableValueSetter vs = calNameListViewHelper.initCalShcemeViewEntryEntity(calNameListViewHelper.getEntryList());
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Row 0 is deleted and the new rows are added in bulk inside beginInit/endInit, and
            // then the grid is pushed to the client once.
            model.beginInit();
            model.deleteEntryRow("columnentryentity", 0);
            model.batchCreateNewEntryRow("columnentryentity", vs);
            model.endInit();
            this.getView().updateView("columnentryentity");
        } else {
            // synEntry's return value is ignored here; beforeDoOperation uses the same call and
            // checks its count.
            calNameListViewHelper.synEntry("change", this.getModel());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only these two properties get extra handling; every other change is left to the base
        // class.
        switch(propertyName) {
            case "isfreezecolumn":
                this.changeFreeze(e);
                break;
            case "isdisplay":
                // Only the first changed row is used, and setHideForOne runs whichever way the
                // checkbox went.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                this.setHideForOne(rowIndex);
        }
    }

    private void changeFreeze(PropertyChangedArgs e) {
        // The row boundary comes from the grid's client selection, not from the change set; only
        // the new value is read from the change.
        ChangeData[] changeData = e.getChangeSet();
        boolean newValue = (Boolean)changeData[0].getNewValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("columnentryentity");
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Reads rowIndexs[0], so at least one grid row must be selected when the flag changes.
        int[] rowIndexs = proxy.getEntryState("columnentryentity").getSelectedRows();
        int rowIndex = rowIndexs[0];
        int i;
        // Turning the flag on freezes rows 0 to rowIndex-1 and shows rows 1 to rowIndex. For
        // example, with row 3 selected, rows 0, 1 and 2 are frozen and rows 1, 2 and 3 are shown.
        if (newValue) {
            for(i = 0; i < rowIndex; ++i) {
                ((DynamicObject)entryEntity.get(i + 1)).set("isdisplay", Boolean.TRUE);
                ((DynamicObject)entryEntity.get(i)).set("isfreezecolumn", Boolean.TRUE);
            }
        } else {
            // Turning the flag off walks from the last row down and clears the freeze on every row
            // below the selected one; the selected row and the rows above it keep their values.
            for(i = entryEntity.size() - 1; i > rowIndex; --i) {
                ((DynamicObject)entryEntity.get(i)).set("isfreezecolumn", Boolean.FALSE);
            }
        }
        // Frozen rows may have been changed, so each row's colour style is sent to the client
        // again before the grid refreshes.
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        calSchemeViewHelper.rebuildColor(entryEntity, this.getView());
        this.setDisableField();
        this.getView().updateView("columnentryentity");
    }

    /**
     * Walks the grid's field editors and acts only on the isdisplay editor. For each row whose
     * "sourcekey.fieldkey" pair is in the helper's disable list, it calls setEnable with false for
     * that row. The method only disables, so callers run it again after every change to row order
     * or content.
     */
    protected void setDisableField() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("columnentryentity");
        //返回表格列对应的编辑定义项
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        //分录行数
        int lineCount = this.getModel().getEntryRowCount("columnentryentity");
        for(FieldEdit fieldEdit : fieldEdits){
            String fieldName = fieldEdit.getFieldKey();
            if (SWCStringUtils.equals(fieldName, "isdisplay")){
                for(int i = 0; i < lineCount; ++i){
                    DynamicObject dy = this.getModel().getEntryRowEntity("columnentryentity", i);
                    // The key is built as sourcekey, a dot, then fieldkey; setHide, setShow and
                    // setCalSchemeViewSortColumn build the same form to match against.
                    if (calNameListViewHelper.getDisableFieldKeyList().contains(dy.getString("sourcekey") + '.'+ dy.getString("fieldkey"))){
                        fieldEdit.setEnable("isdefault", false, i);
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // The selection is read before the return data is checked, because the colour and move
        // handlers act on the rows that were selected when the modal form opened.
        int[] rowIndexs = proxy.getEntryState("columnentryentity").getSelectedRows();
        Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
        // A form closed without returning data leaves the grid untouched and skips
        // setDisableField.
        if (returnData == null) {
            return;
        }
        IFormView view = this.getView();
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        String actId = closedCallBackEvent.getActionId();
        // Action ids match the CloseCallBack ids set in setColor, setMove and setColumnSort.
        switch(actId){
            case "callbackcoloursync":
                calSchemeViewHelper.setCalSchemeViewColor(returnData, rowIndexs, view);
                break;
            case "callbackmovesync":
                this.setCalSchemeViewMove(returnData, rowIndexs);
                break;
            case "callbacksortcolumn":
                this.setCalSchemeViewSortColumn(returnData, view);
        }
        // Runs after each handled callback, because moved or recoloured rows need their isdisplay
        // lock set again.
        setDisableField();
    }

    /**
     * Applies the sort form's result. Rows named in the returned entries take its sort and
     * sortpriority and are shown. Rows not named but carrying a nonzero sort are reset to 0, so
     * only the returned columns stay sorted.
     */
    public void setCalSchemeViewSortColumn(Map<String, Object> returnData, IFormView view) {
        DynamicObjectCollection sortEntryEntity = (DynamicObjectCollection)returnData.get("sortEntryEntity");
        // No sortEntryEntity in the result leaves every row as it was.
        if (sortEntryEntity == null) {
            return;
        } else {
            Map<String, Object> sortColumnMap = new HashMap<>();

            for (DynamicObject sortDynamicObject : sortEntryEntity) {
                String key = sortDynamicObject.getString("fieldkey");
                // A duplicate fieldkey keeps only the last entry returned.
                sortColumnMap.put(key, sortDynamicObject);
            }
            IDataModel model = view.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("columnentryentity");

            for (DynamicObject dynamicObject : entryEntity) {
                String fieldkey = dynamicObject.getString("sourcekey") + '.' + dynamicObject.getString("fieldkey");
                DynamicObject sortDynamicObject = (DynamicObject)sortColumnMap.get(fieldkey);
                if (sortDynamicObject != null) {
                    dynamicObject.set("sort", sortDynamicObject.getInt("sort"));
                    dynamicObject.set("sortpriority", sortDynamicObject.getString("sortpriority"));
                    dynamicObject.set("isdisplay", Boolean.TRUE);
                }

                int sort = dynamicObject.getInt("sort");
                // Example: a row with sort 1 whose key is missing from the result is set to sort 0
                // and sortpriority 0; a row with sort 0 is left alone.
                if (sort != 0 && !sortColumnMap.containsKey(fieldkey)) {
                    dynamicObject.set("sort", 0);
                    dynamicObject.set("sortpriority", 0);
                }
            }

            // Uses this class's own rebuildColor rather than CalSchemeViewHelper's.
            this.rebuildColor(entryEntity, view);
            view.updateView("columnentryentity");
        }
    }

    /**
     * Sends one colour style per row, taken from the number of the row's calcolor reference; the
     * counter i keeps the style aligned with the grid row index.
     */
    public void rebuildColor(DynamicObjectCollection entryEntity, IFormView view) {
        IClientViewProxy clientService = (IClientViewProxy)view.getService(IClientViewProxy.class);
        int i = 0;

        for (DynamicObject dynamicObject : entryEntity) {
            // The dotted path reads the number property through the calcolor reference in one
            // call.
            String calColorNumber = dynamicObject.getString("calcolor.number");
            SWCGridUtils.setGridStyle(clientService, "columnentryentity", i, "color", calColorNumber);
            ++i;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String fieldName = formOperate.getOperateKey();
        // The grid control is fetched up front but is only used by the two move operations.
        EntryGrid grid = (EntryGrid)this.getControl("columnentryentity");
        int currentIndex;
        switch(fieldName){
            case "save":
            case "submit":
            case "audit":
            case "changesave":
            case "auditconfirmchange":
            case "confirmchange":
                // If synEntry reports changed rows, the save-like operation is cancelled after the
                // updated rows are shown, so the user sees the synchronised field list and has to
                // run the operation again.
                if (calNameListViewHelper.synEntry("change", this.getModel()) > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("字段配置存在变更，现已同步更新字段选择。",
                            "CalNameListViewEdit_1", SWC_HSAS_FORMPLUGIN, new Object[0]), MessageBoxOptions.OK);
                    this.setDisableField();
                    this.getView().updateView("columnentryentity");
                    args.setCancel(true);
                }
                break;
            // Moving up is blocked from row index 0 to 3 because row 3 would move into the fixed
            // first three rows; moving down is blocked only for rows 0 to 2.
            case "moveentryup":
                // Reads the first selected row, so these operations expect a selection.
                currentIndex = grid.getSelectRows()[0];
                if (currentIndex < 4) {
                    this.getView().showTipNotification(this.msg);
                    args.setCancel(true);
                }
                break;
            case "moveentrydown":
                currentIndex = grid.getSelectRows()[0];
                if (currentIndex < 3) {
                    this.getView().showTipNotification(this.msg);
                    args.setCancel(true);
                }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After any of these operations succeeds, the summary is refreshed by the inherited
        // changeAboutSummary; a failed result changes nothing here.
        switch(args.getOperateKey()){
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "disable":
            case "enable":
            case "do_disable":
            case "donoting_enable":
                if (args.getOperationResult().isSuccess()) {
                    this.changeAboutSummary();
                }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The isdisplay locks and colour styles are applied before the data is bound to the
        // client.
        this.setDisableField();
        this.changeColor();
        // Looks up the hsas_calcolor record numbered #333333, fetching only its id, and caches it
        // as JSON under "blackColor". setHide and setHideForOne read it back as the colour of
        // hidden rows.
        SWCDataServiceHelper calColorHelper = new SWCDataServiceHelper("hsas_calcolor");
        QFilter qFilter = new QFilter("number", "=", "#333333");
        DynamicObject blackDy = calColorHelper.queryOne("id", new QFilter[]{qFilter});
        String json = "";
        try {
            json = JSONUtils.toString(blackDy);
        } catch (IOException ioException) {
            LOG.error(ioException.getMessage());
        }
        this.getPageCache().put("blackColor", json);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // History pages keep createorg and number read-only.
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"createorg", "number"});
        }

        // Clears the changed flag, so values written during binding, such as the colour glyph from
        // changeColor, do not leave the form marked as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String controlKey = evt.getItemKey();
        if (!toolBarItems.contains(controlKey)){
            return;
        }
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // The selection is read from the client before the switch, and -1 means nothing is
        // selected so that the int overload of checkIsSelect can report it.
        int[] rowIndexes = proxy.getEntryState("columnentryentity").getSelectedRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("columnentryentity");
        int firstIndex = -1;
        if (rowIndexes.length > 0) {
            firstIndex = rowIndexes[0];
        }
        switch (controlKey) {
            // Both arrow items go through rowMoved, which works from the model's current row
            // rather than from this selection.
            case "upadvconbar":
                this.rowMoved(controlKey);
                break;
            case "downadvconbar":
                this.rowMoved(controlKey);
                break;
            case "bottomadvconbar":
                // Bottom, top and move all start with the same two checks: something must be
                // selected, and the first selected row must not be one of the fixed first three.
                if (!this.checkIsSelect(firstIndex)) {
                    return;
                }
                if (firstIndex < 3) {
                    this.getView().showTipNotification(this.msg);
                    return;
                }
                this.setBottom(rowIndexes, entryEntity);
                break;
            case "freezeadvconbar":
                this.setFreeze(rowIndexes, entryEntity);
                break;
            case "topadvconbar":
                if (!this.checkIsSelect(firstIndex)) {
                    return;
                }
                if (firstIndex < 3) {
                    this.getView().showTipNotification(this.msg);
                    return;
                }
                // A selection starting at row 3 already sits right under the fixed rows, so top
                // does nothing, and no message is shown.
                if (firstIndex == 3) {
                    return;
                }
                this.setTop(rowIndexes, entryEntity);
                break;
            case "moveadvconbar":
                if (!this.checkIsSelect(firstIndex)) {
                    return;
                }
                if (firstIndex < 3) {
                    this.getView().showTipNotification(this.msg);
                    return;
                }
                this.setMove(rowIndexes);
                break;
            case "displayadvconbar":
                this.setShow(rowIndexes, entryEntity);
                break;
            case "hideadvconbar":
                this.setHide(rowIndexes, entryEntity);
                break;
            case "sortcolumnadvconbar":
                this.setColumnSort();
                break;
            case "colouradvconbar":
                this.setColor(rowIndexes);
        }

    }

    /**
     * Opens the sort form as a modal dialog; its result is handled by setCalSchemeViewSortColumn
     * through the "callbacksortcolumn" action id.
     */
    private void setColumnSort() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calviewsortcolumn");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callbacksortcolumn");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Handles the up and down arrow items by changing freeze and display flags rather than by
     * moving rows. An empty or null collection skips to the repaint at the end.
     */
    private void rowMoved(String key) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity("columnentryentity");
        int i;
        if (doc != null && !doc.isEmpty()) {
            int firstIndex;
            if ("upadvconbar".equals(key)) {
                // Up needs a current row, but its index is only checked and not otherwise used.
                firstIndex = this.getModel().getEntryCurrentRowIndex("columnentryentity");
                if (firstIndex < 0) {
                    return;
                }

                // size ends as the last row index whose third property value (get(2)) is TRUE, or
                // -1 if none is.
                int size = -1;
                for(i = 0; i < doc.size(); ++i) {
                    DynamicObject obj = (DynamicObject)doc.get(i);
                    if (Boolean.TRUE.equals(obj.get(2))) {
                        size = i;
                    }
                }

                this.getModel().beginInit();
                // When size is above 1, the row just before it is shown. Then every row from 0 to
                // size is frozen, so a size of -1 changes nothing.
                if (size > 1) {
                    this.getModel().setValue("isdisplay", Boolean.TRUE, size - 1);
                }
                int h=0;
                for(; h <= size; ++h) {
                    if (Boolean.FALSE.equals(this.getModel().getValue("isfreezecolumn", h))) {
                        this.getModel().setValue("isfreezecolumn", Boolean.TRUE, h);
                    }
                }
                this.getModel().endInit();
                // The changed cells are pushed to the client one at a time after endInit, row by
                // row from 0 to size.
                for(h = 0; h <= size; ++h) {
                    this.getView().updateView("isdisplay", h);
                    this.getView().updateView("isfreezecolumn", h);
                }
            } else if ("downadvconbar".equals(key)) {
                // Scanning from the bottom up, firstIndex1 ends at the lowest index whose third
                // property value is FALSE, or 0 if none is.
                int firstIndex1 = 0;
                int size = doc.size();
                int h=size-1;
                for(; h >= 0; --h) {
                    DynamicObject obj = (DynamicObject)doc.get(h);
                    if (Boolean.FALSE.equals(obj.get(2))) {
                        firstIndex1 = h;
                    }
                }

                this.getModel().beginInit();
                int k=size-1;
                // Every row below firstIndex1 has its freeze cleared. Example: with the lowest
                // FALSE value at row 4 of 8 rows, rows 5, 6 and 7 are unfrozen, and rows 4 to 7
                // are refreshed afterward.
                for(; k > firstIndex1; --k) {
                    if (Boolean.TRUE.equals(this.getModel().getValue("isfreezecolumn", k))) {
                        this.getModel().setValue("isfreezecolumn", Boolean.FALSE, k);
                    }
                }
                this.getModel().endInit();
                for(i = size - 1; i >= firstIndex1; --i) {
                    this.getView().updateView("isfreezecolumn", i);
                }
            }
        }

        // Runs for both arrows, even when there were no rows, and repaints every row's colour
        // through CalSchemeViewHelper.
        this.setDisableField();
        DynamicObjectCollection entryEntityEnd = this.getModel().getEntryEntity("columnentryentity");
        CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
        calViewHelper.rebuildColor(entryEntityEnd, this.getView());
    }

    private void setMove(int[] rowIndexs) {
        boolean selectFlag = this.checkIsSelect(rowIndexs);
        if (!selectFlag) {
            return;
        } else if (rowIndexs.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "CalNameListViewEdit_2", SWC_HSAS_FORMPLUGIN, new Object[0]));
        } else {
            // The modal move form returns a "rownumber", which setCalSchemeViewMove applies
            // through the "callbackmovesync" action id.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_calcolumnmove");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "callbackmovesync");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Freezes and shows every row up to the single selected row, and paints the colour of every
     * row again. A row with no colour gets #333333.
     */
    private void setFreeze(int[] rowIndexs, DynamicObjectCollection entryEntity) {
        // Unlike top and bottom, freezing has no check on the first three rows, and the selected
        // row may be any index.
        boolean selectFlag = this.checkIsSelect(rowIndexs);
        if (!selectFlag) {
            return;
        } else if (rowIndexs.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "CalNameListViewEdit_2", SWC_HSAS_FORMPLUGIN, new Object[0]));
        } else {
            IClientViewProxy clientService = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            int rowIndex = rowIndexs[0];
            for(int i = 0; i < entryEntity.size(); ++i) {
                DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
                // Rows after the selected one keep their flags; only the colour is sent for them.
                if (i <= rowIndex) {
                    // The flags are written as the integer 1 rather than as Boolean.TRUE.
                    dynamicObject.set("isfreezecolumn", 1);
                    dynamicObject.set("isdisplay", 1);
                }
                DynamicObject colorDynamicObject = dynamicObject.getDynamicObject("calcolor");
                String colorNumber = colorDynamicObject == null ? "#333333" : colorDynamicObject.getString("number");
                SWCGridUtils.setGridStyle(clientService, "columnentryentity", i, "color", colorNumber);
            }

            this.setDisableField();
            this.getView().updateView("columnentryentity");
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "CalNameListViewEdit_3", SWC_HSAS_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Any number of rows may be selected; the colour form's result is applied to the rows selected
     * when it closes, through "callbackcoloursync".
     */
    private void setColor(int[] rowIndexs) {
        boolean selectFlag = this.checkIsSelect(rowIndexs);
        if (!selectFlag) {
            return;
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("字体显示颜色", "CalNameListViewEdit_8", SWC_HSAS_FORMPLUGIN, new Object[0]));
            showParameter.setFormId("hsas_calcolorconfirm");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "callbackcoloursync");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Hides each selected row, except rows listed in the helper's disable list. A hidden row also
     * loses its colour, freeze and sort settings, and the sort priorities of the other rows close
     * the gap.
     */
    private void setHide(int[] rowIndexs, DynamicObjectCollection entryEntity) {
        boolean selectFlag = this.checkIsSelect(rowIndexs);
        if (!selectFlag) {
            return;
        } else {
            // Depends on beforeBindData having cached the "blackColor" JSON for this page.
            String json = this.getPageCache().get("blackColor");
            DynamicObject blackColor = DynamicObjectJsonSerializer.parseDynamicObjectJson(json, "hsas_calcolor");
            for (int rowIndex : rowIndexs) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowIndex);
                if (!calNameListViewHelper.getDisableFieldKeyList()
                        .contains(dynamicObject.getString("sourcekey") + '.' + dynamicObject.getString("fieldkey"))) {
                    dynamicObject.set("isdisplay", 0);
                    // Example: rows with priorities 1, 2 and 3; hiding the row with 2 lowers the 3
                    // to 2, and the hidden row then gets priority 0.
                    if (dynamicObject.getInt("sortpriority") != 0) {
                        int sortPriority = dynamicObject.getInt("sortpriority");
                        for (DynamicObject entry : entryEntity) {
                            if (entry.getInt("sortpriority") > sortPriority) {
                                entry.set("sortpriority", entry.getInt("sortpriority") - 1);
                            }
                        }
                    }

                    dynamicObject.set("calcolor", blackColor);
                    dynamicObject.set("isfreezecolumn", Boolean.FALSE);
                    dynamicObject.set("sort", 0);
                    dynamicObject.set("sortpriority", 0);
                }
            }
            this.rebuildColorAndUpdateView();
        }
    }

    /**
     * Clears one row's sort priority, colour and freeze, and closes the gap in the other rows'
     * sort priorities the same way as setHide. It never touches isdisplay and does not check the
     * disable list.
     */
    private void setHideForOne(int rowIndex) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("columnentryentity");
        String json = this.getPageCache().get("blackColor");
        DynamicObject blackColor = DynamicObjectJsonSerializer.parseDynamicObjectJson(json, "hsas_calcolor");
        DynamicObject dynamicObject = (DynamicObject)entryEntity.get(rowIndex);
        // The gap is closed before the row's own priority is reset, because the loop compares
        // against the old value.
        if (dynamicObject.getInt("sortpriority") != 0) {
            int sortPriority = dynamicObject.getInt("sortpriority");
            for (DynamicObject entry : entryEntity) {
                if (entry.getInt("sortpriority") > sortPriority) {
                    entry.set("sortpriority", entry.getInt("sortpriority") - 1);
                }
            }
        }
        dynamicObject.set("calcolor", blackColor);
        dynamicObject.set("isfreezecolumn", Boolean.FALSE);
        dynamicObject.set("sort", 0);
        dynamicObject.set("sortpriority", 0);
        // setDisableField also runs inside rebuildColorAndUpdateView, so here it runs twice.
        this.setDisableField();
        this.rebuildColorAndUpdateView();
    }

    /**
     * Shows each selected row that is not in the disable list. Its colour, freeze and sort are
     * left unchanged.
     */
    private void setShow(int[] rowIndexs, DynamicObjectCollection entryEntity) {
        boolean selectFlag = this.checkIsSelect(rowIndexs);
        if (!selectFlag) {
            return;
        } else {
            for (int rowIndex : rowIndexs) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowIndex);
                if (!calNameListViewHelper.getDisableFieldKeyList()
                        .contains(dynamicObject.getString("sourcekey") + "." + dynamicObject.getString("fieldkey"))) {
                    dynamicObject.set("isdisplay", 1);
                }
            }
            this.rebuildColorAndUpdateView();
        }
    }

    /**
     * Moves the selected rows to the bottom of the grid, after possibly unfreezing them, and
     * selects them again at their new positions.
     */
    private void setBottom(int[] rowIndexs, DynamicObjectCollection entryEntity) {
        boolean selectFlag = this.checkIsSelect(rowIndexs);
        if (!selectFlag) {
            return;
        }
        // A selection covering every row skips the freeze check below.
        int rowCount = this.getModel().getEntryRowCount("columnentryentity");
        int length = rowIndexs.length;
        if (length != rowCount) {
            boolean flag = false;
            // Starts at the last entry of the selection array as given, before it is sorted. If
            // that row is the last one, or every row after it is frozen, the method returns
            // without moving anything. Otherwise the first unfrozen row found after it causes
            // every selected row to be unfrozen.
            int rowIndex = rowIndexs[rowIndexs.length - 1];
            for(int i = rowIndex; i < rowCount; ++i) {
                if (i == rowCount - 1) {
                    return;
                }
                DynamicObject dy = (DynamicObject)entryEntity.get(i + 1);
                flag = dy.getBoolean("isfreezecolumn");
                if (!flag) {
                    for(int index : rowIndexs) {
                        ((DynamicObject)entryEntity.get(index)).set("isfreezecolumn", Boolean.FALSE);
                    }
                    break;
                }
            }
        }
        CalSchemeViewHelper helper = new CalSchemeViewHelper();
        // The selection is sorted in place, and the clone that follows is a sorted copy of it.
        Arrays.sort(rowIndexs);
        int[] sortSelectedRows = (int[])rowIndexs.clone();
        // Nothing moves when the highest selected row is already the last row.
        if (sortSelectedRows[sortSelectedRows.length - 1] == rowCount - 1) {
            return;
        }
        // The new order comes from CalSchemeViewHelper.moveIndexDown and is applied through
        // setColumnInfo.
        int[] downIndexs = helper.moveIndexDown(sortSelectedRows, rowCount);
        this.setColumnInfo(entryEntity, downIndexs);
        this.setDisableField();
        this.getView().updateView("columnentryentity");

        // The new selection shifts every selected row by the same offset. Example: 10 rows with
        // [4, 6] selected gives downNum 3, so rows [7, 9] are selected.
        int downNum=rowCount - sortSelectedRows[sortSelectedRows.length - 1] - 1;
        int[] indexs = new int[sortSelectedRows.length];
        for(int i = 0; i <= sortSelectedRows.length - 1; ++i) {
            indexs[i] = sortSelectedRows[i]+downNum;
        }

        EntryGrid grid = (EntryGrid)this.getView().getControl("columnentryentity");
        grid.selectRows(indexs, indexs[0]);
    }

    /**
     * Moves the selected rows up to start right under the three fixed rows, keeping the gaps
     * between them, and then selects them again.
     */
    private void setTop(int[] rowIndexs, DynamicObjectCollection entryEntity) {
        boolean selectFlag = this.checkIsSelect(rowIndexs);
        if (!selectFlag) {
            return;
        } else {
            boolean flag = false;
            int rowIndex = rowIndexs[0];
            // If any row above the first selected one is frozen, every selected row is frozen and
            // shown, so it stays with the frozen block it moves into.
            for (int i = 0; i < rowIndex; ++i) {
                DynamicObject dy = (DynamicObject) entryEntity.get(i);
                flag = dy.getBoolean("isfreezecolumn");
                if (!flag) {
                    continue;
                }
                for (int index : rowIndexs) {
                    ((DynamicObject) entryEntity.get(index)).set("isfreezecolumn", Boolean.TRUE);
                    ((DynamicObject) entryEntity.get(index)).set("isdisplay", Boolean.TRUE);
                }
                break;
            }
            Arrays.sort(rowIndexs);
            int[] sortSelectedRows = (int[]) rowIndexs.clone();
            // A selection containing row 0 leaves the order unchanged.
            if (sortSelectedRows[0] == 0) {
                return;
            }
            int rowCount = this.getModel().getEntryRowCount("columnentryentity");
            int[] upIndexs = this.moveIndexUp(sortSelectedRows, rowCount);

            this.setColumnInfo(entryEntity, upIndexs);
            this.setDisableField();
            this.getView().updateView("columnentryentity");
            int[] indexs = new int[sortSelectedRows.length];
            int sortRow = sortSelectedRows[0];
            for (int i = 0; i <= sortSelectedRows.length - 1; ++i) {
                // Each selected row moves up by its distance from the lowest selected row, landing
                // from row 3 on. Example: [5, 7] becomes [3, 5].
                indexs[i] = sortSelectedRows[i] - sortRow + 3;
            }

            EntryGrid grid = (EntryGrid) this.getView().getControl("columnentryentity");
            grid.selectRows(indexs, indexs[0]);
        }
    }

    private boolean checkIsSelect(int[] rowIndexs) {
        if (rowIndexs.length == 0) {
            this.getView().showTipNotification(this.selectMsg);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The int overload treats -1 as "nothing selected", the value itemClick uses for an empty
     * selection.
     */
    private boolean checkIsSelect(int rowIndex) {
        if (rowIndex == -1) {
            this.getView().showTipNotification(this.selectMsg);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Colour styles are rebuilt before the locks and the refresh, so the client gets the styles
     * and the grid together.
     */
    private void rebuildColorAndUpdateView() {
        DynamicObjectCollection entryEntityEnd = this.getModel().getEntryEntity("columnentryentity");
        CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
        calViewHelper.rebuildColor(entryEntityEnd, this.getView());
        setDisableField();
        this.getView().updateView("columnentryentity");
    }

    /**
     * Writes the glyph into each row's color field and sets its font colour style. A row with no
     * calcolor reference gets #333333.
     */
    private void changeColor() {
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("columnentryentity");
        IClientViewProxy clientService = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        for (int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
            DynamicObject calcolorDynamicObject = dynamicObject.getDynamicObject("calcolor");
            String colorNumber;
            if (calcolorDynamicObject == null){
                colorNumber = "#333333";
            }else {
                colorNumber = calcolorDynamicObject.getString("number");
            }
            dynamicObject.set("color", "■");
            SWCGridUtils.setGridStyle(clientService, "columnentryentity", i, "color", colorNumber);
        }
    }

    /**
     * Moves the selected row to the 1-based "rownumber" returned by the move form, and gives it
     * the freeze state of the row currently at that position.
     */
    private void setCalSchemeViewMove(Map<String, Object> returnData, int[] rowIndexs) {
        IFormView view = this.getView();
        Object rowNumberObj = returnData.get("rownumber");
        if (rowNumberObj == null) {
            return;
        }
        int rowNumber = Integer.parseInt(rowNumberObj.toString());
        DynamicObject dy;
        DynamicObjectCollection dyEntryEntity = view.getModel().getEntryEntity("columnentryentity");
        int entryEntitysize=dyEntryEntity.size();
        // A target past the end is clamped to the last row, so its freeze flag decides and the row
        // moves to the end.
        if(rowNumber>entryEntitysize){
            dy = (DynamicObject)dyEntryEntity.get(entryEntitysize - 1);
            rowNumber=entryEntitysize;
        }else{
            dy = (DynamicObject)dyEntryEntity.get(rowNumber - 1);
        }
        // A moved row that is frozen is also shown.
        boolean flag = dy.getBoolean("isfreezecolumn");
        ((DynamicObject)dyEntryEntity.get(rowIndexs[0])).set("isfreezecolumn", flag);
        if (flag) {
            ((DynamicObject)dyEntryEntity.get(rowIndexs[0])).set("isdisplay", Boolean.TRUE);
        }

        // Builds the index permutation. Example: 6 rows, moving row 4 to rownumber 2 gives [0, 1,
        // 2, 3, 5], then [0, 4, 1, 2, 3, 5].
        LinkedList<Integer> linkedList = new LinkedList<>();
        for(int i = 0; i < entryEntitysize; ++i) {
            linkedList.add(i);
        }
        // remove(int) removes by position; because the list holds 0 to n-1 in order, the position
        // matches the row index.
        linkedList.remove(rowIndexs[0]);
        linkedList.add(rowNumber - 1, rowIndexs[0]);
        int[] indexs = new int[linkedList.size()];
        for(int i = 0; i < linkedList.size(); ++i) {
            indexs[i] = (Integer)linkedList.get(i);
        }
        this.setColumnInfo(dyEntryEntity, indexs);
        view.updateView("columnentryentity");
        EntryGrid grid = (EntryGrid)view.getControl("columnentryentity");
        // Selects the moved row at its new 0-based position.
        grid.selectRows(rowNumber - 1, true);
    }

    /**
     * Reorders the rows in place: row i takes the content of the old row indexs[i]. The rows are
     * first copied into fresh entry objects of an empty hsas_callistview object, because writing
     * straight back would overwrite rows before they were read. indexs must have one entry per
     * row, since the second loop reads a copy for every row.
     */
    private void setColumnInfo(DynamicObjectCollection entryEntity, int[] indexs) {
        IClientViewProxy clientService = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        SWCDataServiceHelper calViewHelper = new SWCDataServiceHelper("hsas_callistview");
        DynamicObject calViewDynamicObject = calViewHelper.generateEmptyDynamicObject();
        DynamicObjectCollection calViewEntryDyCollection = calViewDynamicObject.getDynamicObjectCollection("columnentryentity");
        DynamicObject calViewEntryDy;
        DynamicObject calEntryDynamicObject;
        for (int index: indexs){
            calViewEntryDy = (DynamicObject)entryEntity.get(index);
            calEntryDynamicObject = calViewHelper.generateEmptyEntryDynamicObject("columnentryentity");
            // seq is filled in on the copies but is not written back to the grid rows.
            calEntryDynamicObject.set("seq", calViewEntryDyCollection.size() + 1);
            calEntryDynamicObject.set("fieldname", calViewEntryDy.get("fieldname"));
            calEntryDynamicObject.set("source", calViewEntryDy.get("source"));
            calEntryDynamicObject.set("color", calViewEntryDy.get("color"));
            calEntryDynamicObject.set("isfreezecolumn", calViewEntryDy.getBoolean("isfreezecolumn"));
            calEntryDynamicObject.set("isdisplay", calViewEntryDy.getBoolean("isdisplay"));
            // sort and sortpriority are copied through getString and stored in that form on the
            // copies.
            calEntryDynamicObject.set("sort", calViewEntryDy.getString("sort"));
            calEntryDynamicObject.set("sortpriority", calViewEntryDy.getString("sortpriority"));
            calEntryDynamicObject.set("fieldkey", calViewEntryDy.getString("fieldkey"));
            calEntryDynamicObject.set("sourcekey", calViewEntryDy.getString("sourcekey"));
            calEntryDynamicObject.set("calcolor", calViewEntryDy.getDynamicObject("calcolor"));
            calEntryDynamicObject.set("field", calViewEntryDy.getString("field"));
            calViewEntryDyCollection.add(calEntryDynamicObject);
        }
        // Each row is written back from its copy, and its colour style is sent to the client at
        // the new index in the same pass.
        for(int i = 0; i < entryEntity.size(); ++i) {
            ((DynamicObject)entryEntity.get(i)).set("fieldname", ((DynamicObject)calViewEntryDyCollection.get(i)).get("fieldname"));
            ((DynamicObject)entryEntity.get(i)).set("source", ((DynamicObject)calViewEntryDyCollection.get(i)).get("source"));
            ((DynamicObject)entryEntity.get(i)).set("color", ((DynamicObject)calViewEntryDyCollection.get(i)).get("color"));
            ((DynamicObject)entryEntity.get(i)).set("isfreezecolumn", ((DynamicObject)calViewEntryDyCollection.get(i)).get("isfreezecolumn"));
            ((DynamicObject)entryEntity.get(i)).set("sort", ((DynamicObject)calViewEntryDyCollection.get(i)).get("sort"));
            ((DynamicObject)entryEntity.get(i)).set("sortpriority", ((DynamicObject)calViewEntryDyCollection.get(i)).get("sortpriority"));
            ((DynamicObject)entryEntity.get(i)).set("isdisplay", ((DynamicObject)calViewEntryDyCollection.get(i)).get("isdisplay"));
            ((DynamicObject)entryEntity.get(i)).set("fieldkey", ((DynamicObject)calViewEntryDyCollection.get(i)).get("fieldkey"));
            ((DynamicObject)entryEntity.get(i)).set("sourcekey", ((DynamicObject)calViewEntryDyCollection.get(i)).get("sourcekey"));
            ((DynamicObject)entryEntity.get(i)).set("calcolor", ((DynamicObject)calViewEntryDyCollection.get(i)).get("calcolor"));
            ((DynamicObject)entryEntity.get(i)).set("field", ((DynamicObject)calViewEntryDyCollection.get(i)).get("field"));
            String calColorNumber = ((DynamicObject)calViewEntryDyCollection.get(i)).getString("calcolor.number");
            SWCGridUtils.setGridStyle(clientService, "columnentryentity", i, "color", calColorNumber);
        }
    }

    /**
     * Builds a full order of rowCount indexes. Rows 0 to 2 stay first, and the first selected row
     * comes at index 3. Between two selected rows, as many unselected rows are taken from index 3
     * upward as the original gap held, and then all remaining unselected rows follow in order.
     * selectedRows must be sorted for binarySearch, and rowCount must be at least 4.
     */
    public int[] moveIndexUp(int[] selectedRows, int rowCount) {
        int[] indexs = new int[rowCount];
        int i;
        for(i = 0; i < 3; ++i) {
            indexs[i] = i;
        }
        indexs[3] = selectedRows[0];
        int index = 4;
        int sum = 0;
        int j = 3;
        // Example: 8 rows with [5, 7] selected gives [0, 1, 2, 5, 3, 7, 4, 6]; the one-row gap
        // between 5 and 7 is filled by row 3.
        for(i = 1; i < selectedRows.length; ++i) {
            sum = selectedRows[i] - selectedRows[i - 1] - 1;
            // selected rows are skipped without counting towards the gap
            while (sum > 0) {
                if (Arrays.binarySearch(selectedRows, j) >= 0) {
                    ++j;
                } else {
                    indexs[index++] = j++;
                    --sum;
                }
            }
            indexs[index++] = selectedRows[i];
        }
        // Rows not yet placed are appended in order, skipping the selected ones that are already
        // in place.
        while (j < rowCount) {
            if (Arrays.binarySearch(selectedRows, j) >= 0) {
                j++;
            } else {
                indexs[index++] = j++;
            }
        }
        return indexs;
    }
}
