/*
 * Drives a child page that shows one grid row per calculation period, with a start-time and an
 * end-time column for each pay node. Everything comes from the parent page's cached data, read
 * through PayNodeCacheHelper.parseParentPageData using the parent page id. loadCustomControlMetas
 * and beforeBindData build the columns, getEntityType registers matching row properties, and
 * createNewData fills one row per period from payNodeScmEntries. Each column key is a prefix plus
 * the pay node pk, so the key names must match across all of these steps. Edits, clears and
 * deletes are validated here and then written back into the parent page's entry and subentry rows.
 * Rows whose combofield value is "0" are disabled and skipped by clear and delete.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.cal.helper.CreateDynamicEntryHelper;
import kd.swc.hsas.business.paynode.PayNodeCacheHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 发放节点期间动态分录维护界面
 *
 */
public class PayNodeDynamicEntryPlugin extends SWCDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(PayNodeDynamicEntryPlugin.class);

    /**
     * Name of the field in the parent's subentry rows that references the pay node.
     * buildPayNodeScmSubMap uses it to key subentry rows, and updateParentFieldValue uses it to
     * locate the subentry row to write.
     */
    private static final String PAY_NODE = "paynode";
    /**
     * The full column key is this prefix plus the pay node pk, for example starttime_1001. Code
     * recovers the pk by taking the substring after the prefix, so the prefix must stay unique
     * among the row property names.
     */
    public static final String START_TIME_FIELD = "starttime_";
    /**
     * Text variant of the start column, used when startFieldTypeMap maps the pay node pk to false.
     * It holds a fixed text, not a date.
     */
    private static final String START_TEXT_FIELD = "starttext_";
    public static final String END_TIME_FIELD = "endtime_";
    private static final String END_TEXT_FIELD = "endtext_";
    /**
     * Key of the change-permission combo column. A row value of "0" makes afterBindData disable
     * the row and makes clearSelectValue and delEntry skip it; "1" leaves the row editable.
     */
    private static final String IS_CHANGE = "combofield";
    /**
     * Icon shown for the combo item with value "1", which createComboField defines.
     */
    private static final String IMAGE_KEY = "/icons/pc/state/already_processed.png";
    /**
     * 主界面操作状态
     */
    public static final String PARENT_STATUS = "parentStatus";

    /**
     * 从上级界面获取到的状态
     */
    private OperationStatus parentStatus = OperationStatus.ADDNEW;

    /**
     * 动态加载Entry，主要用于列表字段
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The platform asks for runtime column metadata here. The column set must be identical to
        // the one beforeBindData builds, or the client columns and the server controls will not
        // match.
        super.loadCustomControlMetas(e);
        // The source is the page's show parameter. Its parent page id is the key used to read the
        // parent's cached data.
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        // 从缓存中读取数据
        Map<String, Object> parentPageData = PayNodeCacheHelper.parseParentPageData(formShowParameter.getParentPageId());
        // Each entry is one pay node and becomes one column group. The operation status is set
        // before any fields are created because createEntryTimeFieldAp reads parentStatus to
        // decide whether date columns are locked.
        DynamicObjectCollection payNodeGrpHisEntries = (DynamicObjectCollection)parentPageData.get("payNodeGrpHisEntries");
        // 设置主界面操作状态
        setOperationStatus((Integer)parentPageData.get(PARENT_STATUS));
        // 初始化分录结构
        EntryAp entryAp = createEntryAp();

        // 创建combo字段，用于标识是否允许变更
        createComboField(formShowParameter, entryAp);

        // 下面开始创建Entry里的动态字段（从核算单位发放周期组获取数据）
        createEntryDynamicField(payNodeGrpHisEntries, entryAp.getItems(), (Map<String, Boolean>)parentPageData.get("startFieldTypeMap"),
            (Map<String, Boolean>)parentPageData.get("endFieldTypeMap"));

        // Only the generated columns are sent to the client, under the grid key entryentity, so
        // the grid shows the dynamic columns without a metadata change.
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * 动态加载实体，主要用于新增、保存数据，和加载实体有区别 1.要注册所有字段 2.是否注册成功，通过分录字段name进行访问，如调用DynamicObject.get("starttime_xxx")，是不是报错信息
     *
     * @param e
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The row properties are registered on a clone instead of the original type, so the
        // additions apply only to the type this form uses.
        MainEntityType oldMainType = e.getOriginalEntityType();// 原mainType
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A clone failure cannot be recovered from here. It is rethrown as a platform
            // exception so the form fails to open instead of running without the dynamic
            // properties.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        // 从缓存中读取数据
        Map<String, Object> parentPageData = PayNodeCacheHelper.parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        // The same cached data drives the columns, so every column key produced by
        // createEntryTimeFieldAp has a property of the same name here. Without that, calls such as
        // DynamicObject.get("starttime_1001") would fail.
        DynamicObjectCollection payNodeGrpHisEntries = (DynamicObjectCollection)parentPageData.get("payNodeGrpHisEntries");
        // 注册实体属性
        registerProperty(newMainType, payNodeGrpHisEntries, (Map<String, Boolean>)parentPageData.get("startFieldTypeMap"),
            (Map<String, Boolean>)parentPageData.get("endFieldTypeMap"));

        // 重新设置实体元数据
        e.setNewEntityType(newMainType);
    }

    /**
     * 动态生成字段值，包括期间、发放周期和其他字段值
     *
     * @param e
     */
    public void createNewData(BizDataEventArgs e) {
        // The object is built from the model's entity type, which is the type returned by
        // getEntityType. That is why it already carries the dynamic row properties set below.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        // The list of row properties is read once and checked by name prefix for every row to
        // decide what value each property gets.
        DataEntityPropertyCollection entityProperties = rows.getDynamicObjectType().getProperties();

        // 从缓存中读取数据
        Map<String, Object> parentPageData = PayNodeCacheHelper.parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        // Each entry is one calculation period and produces exactly one row. Its subentryentity
        // holds the start and end times for each pay node in that period.
        DynamicObjectCollection payNodeScmEntries = (DynamicObjectCollection)parentPageData.get("payNodeScmEntries");

        // Every text-variant column is filled with this localized text, because text columns have
        // no date to show.
        String textFieldValue = ResManager.loadKDString("不限制", "PayNodeDynamicEntryPlugin_0", "swc-hsas-formplugin", new Object[0]);
        // 期间、发放周期和其他字段赋值。行数同期间行数一致。
        for (DynamicObject payNodeScmEntry : payNodeScmEntries) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            // 以发放节点id为key的子分录映射
            Map<String, DynamicObject> map = buildPayNodeScmSubMap(payNodeScmEntry);
            // 行中的“期间”字段赋值
            DynamicObject calPeriod = payNodeScmEntry.getDynamicObject("calperiod");
            // The period reference and the derived name, number, start date, end date and
            // date-range text are set on every row, even when the period has no pay node rows.
            setBaseDataFieldValue(newRow, calPeriod);

            // If a period has no pay node subentries, its time columns stay empty and its combo
            // value is never set. A null combo value is not "0", so afterBindData leaves that row
            // editable.
            if (map.size() > 0) {
                for (IDataEntityProperty tempProperty : entityProperties) {
                    String tempPropertyName = tempProperty.getName();
                    if (tempPropertyName.startsWith(START_TEXT_FIELD)) {
                        newRow.set(tempPropertyName, textFieldValue);
                    } else if (tempPropertyName.startsWith(START_TIME_FIELD)) {
                        // The suffix after the prefix is the pay node pk as a string. For example,
                        // starttime_1001 gives "1001", which is the same form as the map keys
                        // built from payNode.getString("id").
                        newRow.set(tempPropertyName,
                            map.get(tempPropertyName.substring(START_TIME_FIELD.length())).getDate("starttime"));
                    } else if (tempPropertyName.startsWith(END_TEXT_FIELD)) {
                        newRow.set(tempPropertyName, textFieldValue);
                    } else if (tempPropertyName.startsWith(END_TIME_FIELD)) {
                        newRow.set(tempPropertyName,
                            map.get(tempPropertyName.substring(END_TIME_FIELD.length())).getDate("endtime"));
                    } else if (tempPropertyName.startsWith(IS_CHANGE)) { //设置是否允许变更字段
                        // Only the combo property reaches this branch, so the change permission is
                        // computed once per row.
                        setChangeStatus(payNodeScmEntry, newRow, tempPropertyName);
                    }
                }
            }
            // Rows are appended in the same order as the parent's period entries, but code that
            // goes back to the parent matches rows by calperiod id, not by position.
            rows.add(newRow);
        }
        // 设置新建数据
        e.setDataEntity(dataEntity);
    }

    /**
     * Writes "0" only when the parent view is a history page and the period ends strictly before
     * the parent's bsed date; in every other case it writes "1". If bsed is empty, nothing is
     * written and the combo value stays null. For example, on a history page, a period ending one
     * day before bsed gets "0", and a period ending on bsed gets "1".
     */
    private void setChangeStatus(DynamicObject payNodeScmEntry, DynamicObject newRow, String tempPropertyName) {
        boolean flag = false;
        if (BaseDataHisHelper.isHisPage(getView().getParentView())) {
            flag = true;
        }
        // The comparison date comes from the parent page's data entity, so its current bsed value
        // at the moment this row is built decides the result.
        Date bredTime = getView().getParentView().getModel().getDataEntity().getDate("bsed");
        if (bredTime == null) {
            return;
        }
        Date calPeriodEndDate = payNodeScmEntry.getDynamicObject("calperiod").getDate("enddate");
        // The comparison uses millisecond values, so an end date equal to bsed does not count as
        // earlier and the row gets "1".
        if (calPeriodEndDate.getTime() < bredTime.getTime() && flag) {
            newRow.set(tempPropertyName, "0");
        } else {
            newRow.set(tempPropertyName, "1");
        }
    }

    /**
     * 缓存当前页面的pageId
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 需要将当前pageId传给缓存，后续交互时，可凭借其获取从父单据页面已缓存的数据
        this.getView().getParentView().getPageCache().put("subPageId", this.getView().getPageId());
    }

    /**
     * 动态构建分录运行时控件
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The column layout is rebuilt here from the same cached data as loadCustomControlMetas.
        // The server side needs real Control objects bound to this view for the dynamic keys.
        FormShowParameter formShowParameter = (FormShowParameter)this.getView().getFormShowParameter();
        // 从缓存中读取数据
        Map<String, Object> parentPageData = PayNodeCacheHelper.parseParentPageData(formShowParameter.getParentPageId());
        DynamicObjectCollection payNodeGrpHisEntries = (DynamicObjectCollection)parentPageData.get("payNodeGrpHisEntries");

        // 设置主界面操作状态
        setOperationStatus((Integer)parentPageData.get(PARENT_STATUS));
        // 初始化分录结构
        EntryAp entryAp = createEntryAp();
        // 创建combofield，用于标识是否允许变更
        createComboField(formShowParameter, entryAp);
        // 下面开始创建Entry里的动态字段（从核算单位发放周期组获取数据）
        createEntryDynamicField(payNodeGrpHisEntries, entryAp.getItems(),
                (Map<String, Boolean>) parentPageData.get("startFieldTypeMap"),
                (Map<String, Boolean>) parentPageData.get("endFieldTypeMap"));

        // 构建动态字段的运行时控件
        buildRuntimeControl(entryAp);

        // 查看状态且非历史页面时隐藏菜单项
        if (OperationStatus.VIEW.equals(parentStatus) && !formShowParameter.getParentFormId().endsWith("his")) {
            // These menu items are hidden only in view status on a parent form whose id does not
            // end in "his". On history forms they stay visible even in view status.
            this.getView().setVisible(Boolean.FALSE, new String[] {"clearselect", "moveentryup", "moveentrydown"});
        }

    }

    /**
     * 不允许变更的行设为不可编辑
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // The status stored from the parent page replaces this page's own status, so this page
        // follows the parent's add, edit or view mode.
        super.afterBindData(e);
        // 设置最终状态
        this.getView().setStatus(parentStatus);
        // The name array covers every row property, so setEnable locks a "0" row across all of its
        // columns, including dynamic ones.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        String[] fields = new String[properties.size()];
        for (int i = 0; i < properties.size(); i++) {
            fields[i] = ((IDataEntityProperty) properties.get(i)).getName();
        }

        // Each row is checked on its own, so locked and editable periods can be mixed in the same
        // grid.
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(index);
            if (SWCStringUtils.equals("0", dynamicObject.getString(IS_CHANGE))) {
                this.getView().setEnable(Boolean.FALSE, index, fields);
            }
        }
    }

    /**
     * 动态创建字段控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {

        // The platform asks for a control by key. Dynamic keys have no designed control, so
        // editors are created here by prefix for the keys built from the pay node pks.
        String key = e.getKey();

        // Text-variant columns get a plain text editor bound to the entryentity grid.
        if (key.startsWith(END_TEXT_FIELD) || key.startsWith(START_TEXT_FIELD)) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setEntryKey("entryentity");
            textEdit.setView((IFormView) this.getView());
            e.setControl(textEdit);
        } else if (key.startsWith(END_TIME_FIELD) || key.startsWith(START_TIME_FIELD)) {
            // Date columns get a date-time editor bound to the same grid, so their edits reach
            // propertyChanged.
            DateTimeEdit dateTimeEdit = new DateTimeEdit();
            dateTimeEdit.setKey(key);
            dateTimeEdit.setEntryKey("entryentity");
            dateTimeEdit.setView(this.getView());
            e.setControl(dateTimeEdit);
        } else if (SWCStringUtils.equals(key, IS_CHANGE)) {
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(key);
            comboEdit.setEntryKey("entryentity");
            comboEdit.setView(this.getView());
        }
    }

    /**
     * 清除或删除操作
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the two donothing operations are handled here. Any other operation key falls
        // through the switch unchanged.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
        // 清除开始时间和截止时间
            case "donothing_clear":
                // A null result means no row was selected; validateSelectIndexs has already shown
                // a tip and cancelled the operation.
                int[] rowIndexs = this.validateSelectIndexs(args);
                if (rowIndexs == null) {
                    return;
                }
                // Clears dates only for the selected rows that are allowed to change, and mirrors
                // the clear into the parent.
                clearSelectValue(rowIndexs);
                break;
        // 删除所选分录
            case "donothing_delentry":
                // The same selection check applies to deleting rows.
                int[] selectIndexs = this.validateSelectIndexs(args);
                if (selectIndexs == null) {
                    return;
                }
                // Deletes the allowed rows here and their matching period rows in the parent.
                delEntry(selectIndexs);
                break;
        }
    }

    /**
     * 校验当前是否选中了要操作的行
     * 若没有选择要操作的行, 则提示
     * @param args
     * @return int[]
     */
    private int[] validateSelectIndexs(BeforeDoOperationEventArgs args) {
        // The selected rows are read from the client-side grid state, because selection is not
        // stored in the data model.
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        // 获取选中的行索引
        int[] rowIndex = proxy.getEntryState("entryentity").getSelectedRows();
        // An empty selection cancels the operation with a tip, so neither clear nor delete runs on
        // zero rows.
        if (rowIndex.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "PayNodeDynamicEntryPlugin_1", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return null;
        }
        return rowIndex;
    }

    /**
     * 当字段的值发生变化后回调
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is read. Its row index selects the row whose dynamic
        // dates are checked.
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        // The row index from the change is also the row passed to setValue below when a value has
        // to be reset.
        int rowIndex = changeSet[0].getRowIndex();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        DynamicObject dynamicObject = entryEntity.get(rowIndex);
        // The property name carries the pay node pk after its prefix. This is how the edited
        // column is tied to a pay node in the parent.
        String propertyName = property.getName();
        // 开始时间
        if (propertyName.startsWith(START_TIME_FIELD)) {
            // A cleared date arrives here as null. validateStartTime returns false for null, so
            // clearing a date is passed straight through to the parent.
            Date startTime = (Date)changeSet[0].getNewValue();
            // When the new start is after that node's end, the start is reset to null. The
            // setValue call fires this handler again with null, which passes validation, and null
            // is what gets written to the parent.
            if (validateStartTime(dynamicObject, propertyName, startTime)) { //开始时间大于了截至时间，清空开始时间、提示
                startTime = null;
                this.getModel().setValue(propertyName, null, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("开始时间需小于等于截止时间。",
                    "PayNodeDynamicEntryPlugin_2", "swc-hsas-formplugin", new Object[0]));
            }

            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            // 同步更新到主界面的对应行上
            updateParentFieldValue(parentModel, "starttime", startTime, dynamicObject, Long.valueOf(propertyName.substring(START_TIME_FIELD.length())));
            // The parent grid is refreshed after the write, and sendFormAction sends the parent
            // view's pending updates with this page's response so both pages show the same value.
            parentView.updateView("entryentity");
            this.getView().sendFormAction(parentView);
        } else if (propertyName.startsWith(END_TIME_FIELD)) {// 结束时间
            // End dates follow the same path as start dates, checked against the start column of
            // the same pay node.
            Date endTime = (Date)changeSet[0].getNewValue();
            // For example, if the row's start for node 1001 is later than the newly entered end,
            // the end is reset to null and a tip is shown.
            if (validateEndTime(dynamicObject, propertyName, endTime)) { //结束时间小于了开始时间 清空结束时间、提示
                endTime = null;
                this.getModel().setValue(propertyName, null, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("截止时间需大于等于开始时间。",
                    "PayNodeDynamicEntryPlugin_3", "swc-hsas-formplugin", new Object[0]));
            }

            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            // 同步更新到主界面的对应行上
            updateParentFieldValue(parentModel, "endtime", endTime, dynamicObject, Long.valueOf(propertyName.substring(END_TIME_FIELD.length())));
            // The parent is refreshed and its actions are sent in the same way as for start dates.
            parentView.updateView("entryentity");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Returns true only when the new end is non-null, the pay node's start column is a date
     * column, that start is set, and the start is later than the end. Equal times pass.
     */
    private boolean validateEndTime(DynamicObject dynamicObject, String propertyName, Date endTime) {
        if (endTime == null) { // 清空字段的时候 也会触发事件
            return false;
        }
        Date startTime = null;
        String payNodePk = propertyName.substring(END_TIME_FIELD.length());
        // 从缓存中读取数据
        Map<String, Object> parentPageData = PayNodeCacheHelper
                .parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        Map<String, Boolean> startFieldTypeMap = (Map<String, Boolean>) parentPageData.get("startFieldTypeMap");
        // The flag says whether the start column for this pk is a date column. Text-variant start
        // columns have no date to compare against.
        if (startFieldTypeMap.get(payNodePk)) {  //发放点类型为开始时间
            startTime = dynamicObject.getDate(START_TIME_FIELD + payNodePk);
        }
        if (startTime != null) {
            // Millisecond values are compared, so a start equal to the end is allowed.
            return startTime.getTime() > endTime.getTime();
        }
        return false;
    }

    /**
     * Mirrors validateEndTime. Returns true only when the new start is non-null, the pay node's
     * end column is a date column with a value, and the start is later than that end.
     */
    private boolean validateStartTime(DynamicObject dynamicObject, String propertyName, Date startTime) {
        if (startTime == null) { // 若该日期字段有日期被清空 事件也会触发
            return false;
        }
        Date endTime = null;
        String payNodePk = propertyName.substring(START_TIME_FIELD.length());
        // 从缓存中读取数据
        Map<String, Object> parentPageData = PayNodeCacheHelper
                .parseParentPageData(this.getView().getFormShowParameter().getParentPageId());
        Map<String, Boolean> endFieldTypeMap = (Map<String, Boolean>) parentPageData.get("endFieldTypeMap");
        // The end column is read only when it is a date column; otherwise endTime stays null and
        // any start is accepted.
        if (endFieldTypeMap.get(payNodePk)) { // 发放点类型为结束时间
            endTime = dynamicObject.getDate(END_TIME_FIELD + payNodePk);
        }
        if (endTime != null) {
            return startTime.getTime() > endTime.getTime();
        }
        return false;
    }

    /**
     * Sets every date column of each allowed selected row to null, both on this row object and in
     * the parent subentry for each pay node. Text-variant columns are left as they are.
     */
    private void clearSelectValue(int[] rowIndex) {
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        Map<Integer, DynamicObject> notEnableRows = new HashMap<>(16);
        for (int index : rowIndex) {
            // Row objects are fetched by the selected index. Locked rows are gathered first so
            // they can be reported together afterwards.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", index);
            // 若当前期间不允许变更，记录下来用于提示
            if (SWCStringUtils.equals("0", entryRowEntity.getString(IS_CHANGE))) {
                notEnableRows.put(index, entryRowEntity);
                continue;
            }
            // The row's own property list is scanned, so every pay node date column of the row is
            // cleared without building any key names.
            DataEntityPropertyCollection properties = entryRowEntity.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if (propertyName.startsWith(START_TIME_FIELD)) {
                    // The value is set directly on the row object, so no propertyChanged event or
                    // validation runs. The parent is updated explicitly on the next line.
                    entryRowEntity.set(propertyName, null);
                    updateParentFieldValue(parentModel, "starttime", null, entryRowEntity, Long.valueOf(propertyName.substring(START_TIME_FIELD.length())));
                } else if (propertyName.startsWith(END_TIME_FIELD)) {
                    entryRowEntity.set(propertyName, null);
                    updateParentFieldValue(parentModel, "endtime", null, entryRowEntity, Long.valueOf(propertyName.substring(END_TIME_FIELD.length())));
                }
            }
        }
        // Both pages are refreshed only if at least one row was actually cleared. For example,
        // with 3 rows selected and 1 locked, 1 < 3, so the refresh runs.
        if (notEnableRows.size() < rowIndex.length) {
            // 同步刷新父页面和当前页面
            parentView.updateView("entryentity");
            this.getView().sendFormAction(parentView);
            this.getView().updateView();
        }

        // If any locked rows were selected, lists their period numbers in a tip.
        showInfo(notEnableRows,
            ResManager.loadKDString("期间“%s”不允许变更，无法清除。", "PayNodeDynamicEntryPlugin_14", "swc-hsas-formplugin", new Object[0]));
    }

    /**
     * Deletes the allowed selected rows from this grid and their matching period rows from the
     * parent grid. Indexes are gathered first so deletion happens in a single call per model after
     * the loop.
     */
    private void delEntry(int[] rowIndexs) {
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        Map<Integer, DynamicObject> notEnableRows = new HashMap<>(16);
        List<Integer> delIndexs = new ArrayList<>(rowIndexs.length);
        List<Integer> delparentIndexs = new ArrayList<>(rowIndexs.length);
        for (int index : rowIndexs) {
            // Indexes refer to positions before any deletion, which is why removal is deferred
            // until every selected row has been checked.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", index);
            // 若当前期间不允许变更，记录下来用于提示
            if (SWCStringUtils.equals("0", entryRowEntity.getString(IS_CHANGE))) {
                notEnableRows.put(index, entryRowEntity);
                continue;
            }

            // Parent rows are matched by calperiod id, not by position, so deletion targets the
            // same period even if the two grids are ordered differently.
            DynamicObjectCollection payNodeScmEntries = parentModel.getEntryEntity("entryentity");
            int parentIndex = findParentPageEntryIndex(payNodeScmEntries, "calperiod", entryRowEntity.getLong("calperiod.id"));
            delparentIndexs.add(parentIndex);
            delIndexs.add(index);
        }
        // This page's rows and the parent's rows are removed by two separate calls, each with
        // indexes from its own grid.
        this.getModel().deleteEntryRows("entryentity", delIndexs.stream().mapToInt(Integer::intValue).toArray());
        parentModel.deleteEntryRows("entryentity", delparentIndexs.stream().mapToInt(Integer::intValue).toArray());
        // As in clearSelectValue, the refresh is skipped when every selected row was locked.
        if (notEnableRows.size() < rowIndexs.length) {
            // 同步刷新父页面和当前页面
            this.getView().sendFormAction(parentView);
            this.getView().updateView();
        }

        showInfo(notEnableRows,
            ResManager.loadKDString("期间“%s”不允许变更，无法删除。", "PayNodeDynamicEntryPlugin_18", "swc-hsas-formplugin", new Object[0]));
    }

    /**
     * Joins the period numbers of the locked rows with '、' and fills them into the %s of the
     * message. substring drops the trailing separator; for example, "P01、P02、" becomes "P01、P02".
     * Nothing is shown for an empty map.
     */
    private void showInfo(Map<Integer, DynamicObject> notEnableRows, String errMsg) {
        if (notEnableRows.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<Integer, DynamicObject> entry : notEnableRows.entrySet()) {
                DynamicObject value = entry.getValue();
                stringBuilder.append(value.getString("calperiodnumber"));
                stringBuilder.append('、');
            }
            // Locale.ROOT keeps the formatting independent of the server locale. The message text
            // is already localized.
            this.getView().showTipNotification(String.format(Locale.ROOT, errMsg, stringBuilder.substring(0, stringBuilder.length() - 1)));
        }
    }

    /**
     * 修改父界面的值
     *
     * @param parentModel
     * @param fieldName
     * @param fieldValue
     * @param payNodePk
     */
    private void updateParentFieldValue(IDataModel parentModel, String fieldName, Object fieldValue, DynamicObject dynamicObject, Long payNodePk) {
        // Finds the parent period row by calperiod id and makes it the parent's current row, so
        // the following setValue, given only a field name and a row index, acts on that period's
        // subentry rows.
        DynamicObjectCollection payNodeScmEntries = parentModel.getEntryEntity("entryentity");
        int entryIndex = findParentPageEntryIndex(payNodeScmEntries, "calperiod", dynamicObject.getLong("calperiod.id"));
        parentModel.setEntryCurrentRowIndex("entryentity", entryIndex);
        // The row is read only to reach its pay node subentry collection.
        DynamicObject payNodeScmEntry = payNodeScmEntries.get(entryIndex);

        DynamicObjectCollection subEntryEntities = payNodeScmEntry.getDynamicObjectCollection("subentryentity");
        // Inside that subentry, the row whose pay node pk equals the pk parsed from the column key
        // is the one written.
        int subIndex = findParentPageEntryIndex(subEntryEntities, PAY_NODE, payNodePk);
        parentModel.setValue(fieldName, fieldValue, subIndex);
    }

    /**
     * Linear search that returns the index of the first row whose referenced object's pk equals
     * targetPk. If no row matches, it returns 0, so the first row is used.
     */
    private int findParentPageEntryIndex(
        DynamicObjectCollection dynamicObjectCollection, String source, Long targetPk) {
        for (int index = 0; index < dynamicObjectCollection.size(); index++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            DynamicObject sourceDynamicObject = dynamicObject.getDynamicObject(source);
            // targetPk is a Long, so a match needs getPkValue to return an equal Long value.
            if (targetPk.equals(sourceDynamicObject.getPkValue())) {
                return index;
            }
        }
        return 0;
    }

    /**
     * The parent caches the status as an int, and forValue turns it back into the enum stored in
     * parentStatus.
     */
    private void setOperationStatus(int parentStatusCustom) {
        // 将int对应的operationStatus复制给全局
        this.parentStatus = OperationStatus.forValue(parentStatusCustom);
    }

    /**
     * Builds the grid skeleton with the fixed period columns: number, name and a date-range
     * column. Dynamic pay node columns and the combo column are added afterwards by the callers.
     */
    private EntryAp createEntryAp() {
        EntryAp entryAp = CreateDynamicEntryHelper.createEntryAp("entryentity");
        List<ControlAp<?>> entryApItems = entryAp.getItems();
        // 期间编码
        entryApItems.add(CreateDynamicEntryHelper.createTextFieldAp(
            new LocaleString(ResManager.loadKDString("期间编码", "PayNodeDynamicEntryPlugin_5", "swc-hsas-formplugin", new Object[0])),
            "calperiodnumber"));

        // 期间名称
        entryApItems.add(CreateDynamicEntryHelper.createTextFieldAp(
            new LocaleString(ResManager.loadKDString("期间名称", "PayNodeDynamicEntryPlugin_4", "swc-hsas-formplugin", new Object[0])),
            "calperiodname"));

        // 期间
        entryApItems.add(CreateDynamicEntryHelper.createDateRangeField(
            new LocaleString(ResManager.loadKDString("期间", "PayNodeDynamicEntryPlugin_6", "swc-hsas-formplugin", new Object[0])),
            "daterange"));
        // The caller adds the combo column and the pay node groups to this same item list, so
        // column order is fixed columns, then combo, then pay node groups.
        return entryAp;
    }

    /**
     * Adds one column group per pay node, titled with the node name, holding a start column and an
     * end column. The type maps decide, per pk, whether each column is a date or a text column.
     */
    private void createEntryDynamicField(DynamicObjectCollection payNodeGrpHisEntries, List<ControlAp<?>> entryApItems,
                                         Map<String, Boolean> startFieldTypeMap, Map<String, Boolean> endFieldTypeMap) {
        for (DynamicObject payNodeGrpHisEnt : payNodeGrpHisEntries) {
            // 按发放节点名称创建字段分组
            EntryFieldGroupAp entryFieldGroupAp =
                CreateDynamicEntryHelper.createEntryFieldGroupAp(payNodeGrpHisEnt.getString("nodename"));

            // 开始时间
            LocaleString startFieldName = new LocaleString(
                ResManager.loadKDString("开始时间", "PayNodeDynamicEntryPlugin_8", "swc-hsas-formplugin", new Object[0]));
            // The pk is cast to Long, and its string form is looked up in the type map, so the map
            // keys must be pk strings.
            entryFieldGroupAp.getItems().add(createEntryTimeFieldAp(startFieldTypeMap, (Long) payNodeGrpHisEnt.getPkValue(),
                startFieldName, START_TIME_FIELD, START_TEXT_FIELD));

            // 截至时间
            LocaleString endFieldName = new LocaleString(
                ResManager.loadKDString("截止时间", "PayNodeDynamicEntryPlugin_9", "swc-hsas-formplugin", new Object[0]));
            // The end column is built the same way but uses the end type map and the end prefixes.
            entryFieldGroupAp.getItems()
                .add(createEntryTimeFieldAp(endFieldTypeMap, (Long) payNodeGrpHisEnt.getPkValue(), endFieldName,
                    END_TIME_FIELD, END_TEXT_FIELD));

            entryApItems.add(entryFieldGroupAp);

        }
    }

    /**
     * Registers one property for every column key the layout builds, plus calperiodstartdate and
     * calperiodenddate, which have no column but hold the period dates set in
     * setBaseDataFieldValue.
     */
    private void registerProperty(MainEntityType newMainType, DynamicObjectCollection payNodeGrpHisEntries,
                                   Map<String, Boolean> startFieldTypeMap, Map<String, Boolean> endFieldTypeMap) {
        // 创建分录结构
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        // 期间编码
        entryType.registerSimpleProperty(
            CreateDynamicEntryHelper.createTextProp("calperiodnumber",
                new LocaleString(ResManager.loadKDString("期间编码", "PayNodeDynamicEntryPlugin_5", "swc-hsas-formplugin", new Object[0]))));

        // 期间名称
        entryType.registerSimpleProperty(
            CreateDynamicEntryHelper.createTextProp("calperiodname",
                new LocaleString(ResManager.loadKDString("期间名称", "PayNodeDynamicEntryPlugin_4", "swc-hsas-formplugin", new Object[0]))));

        // 期间
        entryType.registerSimpleProperty(
            CreateDynamicEntryHelper.createTextProp("daterange",
                new LocaleString(ResManager.loadKDString("期间", "PayNodeDynamicEntryPlugin_6", "swc-hsas-formplugin", new Object[0]))));

        // 期间结束时间
        entryType.registerSimpleProperty(
            CreateDynamicEntryHelper.createDateTimeProp("calperiodenddate",
                new LocaleString(ResManager.loadKDString("期间结束时间", "PayNodeDynamicEntryPlugin_15", "swc-hsas-formplugin", new Object[0]))));

        // 期间开始时间
        entryType.registerSimpleProperty(
            CreateDynamicEntryHelper.createDateTimeProp("calperiodstartdate",
                new LocaleString(ResManager.loadKDString("期间开始时间", "PayNodeDynamicEntryPlugin_16", "swc-hsas-formplugin", new Object[0]))));

        // The display names are loaded once and shared by every pay node's properties.
        LocaleString startFieldName = new LocaleString(
            ResManager.loadKDString("开始时间", "PayNodeDynamicEntryPlugin_8", "swc-hsas-formplugin", new Object[0]));
        LocaleString endFieldName = new LocaleString(
            ResManager.loadKDString("截止时间", "PayNodeDynamicEntryPlugin_9", "swc-hsas-formplugin", new Object[0]));
        // Must iterate the same pay node entries with the same type maps as
        // createEntryDynamicField, so each property name equals a column key.
        for (DynamicObject payNodeGrpEnt : payNodeGrpHisEntries) {
            Long pkValue = (Long) payNodeGrpEnt.getPkValue();

            // 开始时间
            entryType.registerSimpleProperty(createTimeFieldProp(startFieldTypeMap.get(String.valueOf(pkValue)),
                START_TIME_FIELD + pkValue, START_TEXT_FIELD + pkValue, startFieldName));

            // 结束时间
            entryType.registerSimpleProperty(createTimeFieldProp(endFieldTypeMap.get(String.valueOf(pkValue)),
                END_TIME_FIELD + pkValue, END_TEXT_FIELD + pkValue, endFieldName));
        }

        // 是否变更combo字段
        entryType.registerSimpleProperty(
            CreateDynamicEntryHelper.createComboProp("combofield",
                new LocaleString(ResManager.loadKDString("允许变更", "PayNodeDynamicEntryPlugin_10", "swc-hsas-formplugin", new Object[0]))));
    }

    /**
     * Builds runtime controls from the layout and flattens column groups. Controls inside a group
     * are added directly to the grid's item list, and each is bound to this view so events reach
     * this plugin.
     */
    private void buildRuntimeControl(EntryAp entryAp) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        List<Control> fieldEdits = ((Container)entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            // Group containers are not added themselves; only their child controls are, so the
            // grid sees every dynamic column as a direct item.
            if (fieldEdit instanceof Container) {
                List<Control> items = ((Container)fieldEdit).getItems();
                items.forEach(item -> {
                    item.setView(this.getView());
                    entryGrid.getItems().add(item);
                });
            } else {
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }
        }
    }

    private void createComboField(FormShowParameter formShowParameter, EntryAp entryAp) {
        // The isCurrPage parameter is unboxed below, so the page must be opened with it set.
        Boolean isCurrPage = (Boolean) formShowParameter.getCustomParam("isCurrPage");
        // 是否变更字段
        EntryFieldAp comboFieldAp = CreateDynamicEntryHelper.createComFieldAp("combofield",
            new LocaleString(ResManager.loadKDString("允许变更", "PayNodeDynamicEntryPlugin_10", "swc-hsas-formplugin", new Object[0])));
        // The combo defines only the item "1", shown with the icon. Rows holding "0" have no
        // matching item.
        ComboField comboField = new ComboField();
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(ResManager.loadKDString("是", "PayNodeDynamicEntryPlugin_11", "swc-hsas-formplugin", new Object[0])));
        comboItem.setImageKey(IMAGE_KEY);
        comboItem.setValue("1");
        comboItems.add(comboItem);
        comboField.setItems(comboItems);
        comboField.setId("combofield");
        comboField.setKey("combofield");
        comboFieldAp.setField(comboField);
        // When isCurrPage is true, the column is hidden but still registered, so rows keep their
        // "0" or "1" value and the locking still applies.
        if (isCurrPage) {
            // 设置隐藏
            comboFieldAp.setHidden(true);
        }

        // A hover tip on the column explains when a period can be changed.
        Tips tips = new Tips();
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setContent(new LocaleString(ResManager.loadKDString("可变更的期间截止日期需晚于等于该单据的生效日期。",
                "PayNodeDynamicEntryPlugin_7", "swc-hsas-formplugin", new Object[0])));
        comboFieldAp.setCtlTips(tips);

        entryAp.getItems().add(comboFieldAp);
    }

    /**
     * If the type map gives true for this pk, builds a date column keyed timeField plus pk and
     * locks it in every listed state when the parent status is view. Otherwise it builds a text
     * column keyed textField plus pk.
     */
    private EntryFieldAp createEntryTimeFieldAp(Map<String, Boolean> endDateMap, Long payNodePkValue,
        LocaleString fieldName, String timeField, String textField) {
        // 该映射是由发放点类型确定的
        EntryFieldAp endDateTimeAp;
        // Lookup is by the pk's string form. For example, pk 1001 reads the key "1001".
        if (endDateMap.get(payNodePkValue.toString())) {
            endDateTimeAp = CreateDynamicEntryHelper.createDateTimeAp(fieldName, timeField + payNodePkValue);
            // 若是查看状态，设置锁定
            if (OperationStatus.VIEW.equals(parentStatus)) {
                endDateTimeAp.setLock("new,edit,view,submit,audit");
            }
        } else {
            endDateTimeAp = CreateDynamicEntryHelper.createTextFieldAp(fieldName, textField + payNodePkValue);
        }
        // Every pay node column gets the same fixed width, whether it is a date or a text column.
        endDateTimeAp.setWidth(new LocaleString("230px"));
        return endDateTimeAp;
    }

    /**
     * Makes the same date-or-text choice as createEntryTimeFieldAp, so the registered property has
     * exactly the column's key and a matching value type.
     */
    private FieldProp createTimeFieldProp(Boolean fieldFlag, String timeField, String textField, LocaleString displayName) {
        DynamicSimpleProperty property;
        if (fieldFlag) {
            property = CreateDynamicEntryHelper.createDateTimeProp(timeField, displayName);
        } else {
            property = CreateDynamicEntryHelper.createTextProp(textField, displayName);
        }
        return (FieldProp)property;
    }

    /**
     * “期间”及其相关字段赋值
     *
     * @param newRow
     * @param calPeriod
     */
    private void setBaseDataFieldValue(DynamicObject newRow, DynamicObject calPeriod) {
        // Stores the period reference together with copies of its name, number and dates, so the
        // grid can show them without reading the reference.
        newRow.set("calperiod", calPeriod);
        newRow.set("calperiodname", calPeriod.getString("name"));
        newRow.set("calperiodnumber", calPeriod.getString("number"));
        newRow.set("calperiodstartdate", calPeriod.getDate("startdate"));
        newRow.set("calperiodenddate", calPeriod.getDate("enddate"));
        // Both ends are formatted with the calperiod entity's own field formats, giving text such
        // as "begin ~ end" for the date-range column.
        String begin = HRInteDateTimeUtil.formatDate("hsbs_calperiod", "startdate", calPeriod.getDate("startdate"));
        String end = HRInteDateTimeUtil.formatDate("hsbs_calperiod", "enddate", calPeriod.getDate("enddate"));
        newRow.set("daterange", begin.concat(" ~ ").concat(end));
    }

    /**
     * 根据期间行，获得该期间对应的发放点分录
     *
     * @param payNodeScmEnt
     * @return
     */
    private Map<String, DynamicObject> buildPayNodeScmSubMap(DynamicObject payNodeScmEnt) {
        // 获取子分录
        DynamicObjectCollection payNodeScmSub = payNodeScmEnt.getDynamicObjectCollection("subentryentity");
        // 将子分录的数据以发放点Id为key封装为Map
        Map<String, DynamicObject> map = new HashMap<>(16);
        // Keys each subentry row by its pay node id as a string. If two rows reference the same
        // pay node, the later row replaces the earlier one.
        for (DynamicObject payNodeScmDtl : payNodeScmSub) {
            DynamicObject payNode = payNodeScmDtl.getDynamicObject(PAY_NODE);
            map.put(payNode.getString("id"), payNodeScmDtl);
        }
        return map;
    }

}
