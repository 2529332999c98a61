/*
 * Backs the detail form for one accumulation result, whose id arrives as the accResultId custom
 * parameter. It shows a read-only header and a grid of per-task accumulation details, plus a grid
 * of adjustment rows that the user can extend and save. beforeBindData loads both grids and then
 * formats values with the decimal scale taken from the currency or from the accumulation item's
 * data precision. The modify and save operations switch the page between view and edit state, and
 * the fixRowCount page-cache key records which loaded rows stay locked. Saving is guarded by a
 * value check and a mutex on the person index, and closing with unsaved edits asks for
 * confirmation first.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultdetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Keeps no instance state; anything that must survive between requests goes into SWCPageCache
 * under the keys fixRowCount and afterconfirm.
 */
public class AccResultDetailPlugin extends SWCDataBaseEdit implements HyperLinkClickListener {

    /**
     * 累加明细Entry
     */
    private static final String ACC_DETAIL_ENTRY = "accdetailresultentry";

    /**
     * 查看累加成员跳转页面FormId
     */
    private static final String ACC_MEMBER_PAGE = "hsas_accmember";

    /**
     * 变更Operate
     */
    private static final String MODIFY_BTN = "modify";

    /**
     * 保存Operate
     */
    private static final String SAVE_BTN = "save";

    /**
     * 新增Operate
     */
    private static final String ADD_DATA_LABEL = "adddata";

    /**
     * 累加结果调整Entry
     */
    private static final String ADJUST_ACC_RESULT_ENTRY = "adjustaccresultentry";

    /**
     * 调整值
     */
    private static final String ADJUST_AMOUNT = "adjustamount";

    /**
     * 调整原因
     */
    private static final String ADJUST_REASON = "adjustreason";

    /**
     * 是否确认取消
     */
    private static final String IS_CONTINUE_CLOSE = "afterconfirm";

    /**
     * “调整”按钮
     */
    private static final String DONOTHING_ADJUST = "donothing_adjust";


    @Override
    public void registerListener(EventObject event) {
        // Without this registration hyperLinkClick never receives clicks on the option column of
        // the detail grid.
        EntryGrid entryGrid = this.getView().getControl(ACC_DETAIL_ENTRY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        // 数据精度、小数位数
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        // An empty filter array reads every data-precision record, giving a map from precision id
        // to decimal places that the load steps below share.
        DynamicObject[] allDataPrecisionArray = helper.query("id,scale", new QFilter[] {});
        Map<Long, Integer> scaleMap = new HashMap<>(allDataPrecisionArray.length);
        for (DynamicObject precisionObj : allDataPrecisionArray) {
            scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
        }

        // Starts in view layout: the editable amount column is hidden and the formatted text
        // column is shown, whatever pageType is.
        setAdjustEntryField(true);

        // 加载调整Entry
        loadAdjustAccResultEntryData();
        // 加载基础信息
        loadBaseInfoData(scaleMap);
        // 加载累加明细Entry
        loadAccResultDetailEntryData(scaleMap);
        // 加载调整值
        setShowAdjustAmount(scaleMap);
        // 根据“查看”还是“变更”按钮进行加载
        loadPageByPageType();

        // Must follow loadBaseInfoData, because it reads currency and acc from the data entity
        // that loadBaseInfoData fills.
        setAdjustValueScal();

        // Every setValue during loading marks the model dirty; clearing the flag here stops
        // closeConfirm from prompting on a page the user never edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置调整值小数位数
     */
    private void setAdjustValueScal() {
        // Picks the editor scale for the adjustment amount column: amount-type items use the
        // currency precision, other types use the scale of the item's data precision.
        DynamicObject currencyObj = this.getModel().getDataEntity().getDynamicObject("currency");
        DynamicObject accObj = this.getModel().getDataEntity().getDynamicObject("acc");

        int scale = 0;
        long dataTypeId = accObj.getLong("datatype.id");
        // Compares the item's data-type id with the database id of the amount enum value; for
        // example, an amount item whose currency has amtprecision 2 gets scale 2.
        if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
            scale = currencyObj.getInt("amtprecision");
        } else {
            scale = ItemDataUtils.getScal(accObj.getLong("dataprecision.id"));
        }

        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // Sets the client-side column editor property "sc" of the adjustment amount column, so
        // typed values follow the same decimal places as the formatted display.
        clientViewProxy.invokeControlMethod(ADJUST_ACC_RESULT_ENTRY, "setColEditorProp",
            new Object[] {ADJUST_AMOUNT, "sc", scale});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Only the amount and reason fields matter here; any other property change leaves the
        // dirty flag unchanged.
        String optKey = event.getProperty().getName();
        if (SWCStringUtils.equals(optKey, ADJUST_AMOUNT)) {
            // Passing null makes setShowAdjustAmount query the precision table again, because no
            // scale map is kept between requests.
            setShowAdjustAmount(null);
            this.getModel().setDataChanged(true);
        } else if (SWCStringUtils.equals(optKey, ADJUST_REASON)) {
            this.getModel().setDataChanged(true);
        }
    }

    /**
     * 根据“调整值”赋值“累加结果调整Entry”的“调整值显示”
     * 
     * @param scaleMap
     *            精度-小数位数
     */
    private void setShowAdjustAmount(Map<Long, Integer> scaleMap) {

        // A null map means the caller has no cached scales, so the full precision table is read
        // again.
        if (scaleMap == null) {
            // 数据精度、小数位数
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
            DynamicObject[] allDataPrecisionArray = helper.query("id,scale", new QFilter[] {});
            scaleMap = new HashMap<>(allDataPrecisionArray.length);
            for (DynamicObject precisionObj : allDataPrecisionArray) {
                scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
            }
        }

        DynamicObjectCollection adjustEntry = this.getModel().getEntryEntity(ADJUST_ACC_RESULT_ENTRY);
        // An empty grid has nothing to format; returning early also skips the currency and acc
        // lookups.
        if (adjustEntry == null || adjustEntry.size() == 0) {
            return;
        }

        DynamicObject currencyObj = this.getModel().getDataEntity().getDynamicObject("currency");
        DynamicObject accObj = this.getModel().getDataEntity().getDynamicObject("acc");

        for (int i = 0; i < adjustEntry.size(); i++) {
            DynamicObject entryObj = (DynamicObject)adjustEntry.get(i);
            Object newVal = entryObj.get(ADJUST_AMOUNT);
            // A cleared amount empties the display column rather than showing a stale value.
            if (newVal == null) {
                this.getModel().setValue("showadjustamount", "", i);
            } else {
                BigDecimal newValDecimal = (BigDecimal)newVal;
                String valStr = buildResultValueStr(newValDecimal, currencyObj, accObj, scaleMap);
                this.getModel().setValue("showadjustamount", valStr, i);
                // Writes the rounded string back into the amount too, so the stored value matches
                // the display; with amtprecision 2, 12.345 becomes "12.35" under HALF_UP.
                this.getModel().setValue(ADJUST_AMOUNT, valStr, i);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // All close handling is delegated so the confirm dialog can cancel this close event.
        closeConfirm(event);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The id matches the ConfirmCallBackListener built in closeConfirm; any other result,
        // including Cancel, keeps the page open.
        if (SWCStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "accDetailCallBack")
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // Set before close() because close() raises beforeClosed again, and closeConfirm would
            // otherwise show the dialog a second time.
            pageCache.put(IS_CONTINUE_CLOSE, Boolean.TRUE);
            this.getView().close();
        }
    }

    /**
     * 关闭确认
     *
     * @param event
     */
    private void closeConfirm(BeforeClosedEvent event) {

        // A missing flag counts as false: the user has not yet confirmed leaving.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isComtinueChange = pageCache.get(IS_CONTINUE_CLOSE, Boolean.class);
        if (isComtinueChange == null) {
            isComtinueChange = Boolean.FALSE;
        }

        boolean dataChange = this.getModel().getDataChanged();

        // Prompts only when the model is dirty and the user has not already chosen to leave; in
        // every other case the close goes ahead.
        if (!isComtinueChange && dataChange) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("accDetailCallBack", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(4);
            // Relabels the two buttons: Cancel returns to editing and Yes leaves without saving;
            // only Yes is handled in confirmCallBack.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
                .loadKDString("返回编辑", "AccResultDetailPlugin_3", "swc-hsas-formplugin", new Object[] {}));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager
                .loadKDString("直接退出", "AccResultDetailPlugin_4", "swc-hsas-formplugin", new Object[] {}));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n" + "若不保存，将丢失这些更改。",
                "AccResultDetailPlugin_5", "swc-hsas-formplugin", new Object[] {});

            // The regex matches a literal backslash-r-backslash-n text sequence in the loaded
            // resource and turns it into a real line break; a blank message is passed on
            // unchanged.
            msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
            // Cancels this close; the real close is issued later from confirmCallBack if the user
            // confirms.
            event.setCancel(true);
        }
    }

    /**
     * 加载调整Entry值
     */
    private void loadAdjustAccResultEntryData() {

        AccResultDetailHelper helper = new AccResultDetailHelper();
        // The id comes only from the form show parameters; every loader on this page reads the
        // same parameter.
        Long accResultId = (Long)this.getView().getFormShowParameter().getCustomParam("accResultId");

        DynamicObject accResultObj = helper.queryAllEntryDatas(accResultId);
        // When no result record is found, nothing is written to the cache, and fixRowCount stays
        // as it was.
        if (SWCObjectUtils.isEmpty(accResultObj)) {
            return;
        }

        SWCPageCache cache = new SWCPageCache(this.getView());
        DynamicObjectCollection entryColl = accResultObj.getDynamicObjectCollection("adjustentry");
        if (entryColl == null || entryColl.size() == 0) {
            // Zero saved adjustments gives a fixRowCount of 0.
            cache.put("fixRowCount", 0);
            return;
        }

        List<DynamicObject> entryList = new ArrayList<>(entryColl.size());
        for (DynamicObject entryObj : entryColl) {
            entryList.add(entryObj);
        }

        // 排序
        Collections.sort(entryList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Sorts the saved adjustments oldest first by adjusttime, so grid row order
                // follows the adjustment history.
                Date date1 = o1.getDate("adjusttime");
                Date date2 = o2.getDate("adjusttime");
                if (date1.getTime() > date2.getTime()) {
                    return 1;
                } else if (date1.getTime() < date2.getTime()) {
                    return -1;
                }
                return 0;
            }
        });

        // Stores the index of the last loaded row; for example, three saved rows give 2, and
        // doModify then enables rows from index 3, leaving the history locked.
        cache.put("fixRowCount", entryList.size() - 1);

        // 加载Entry值
        IDataModel model = this.getModel();
        // Loaded rows are set inside beginInit/endInit: otherwise each amount fires propertyChanged
        // before currency and acc are loaded, and the saved amount is overwritten with an empty value.
        model.beginInit();
        for (DynamicObject dataObj : entryList) {
            // Each saved adjustment becomes a new grid row at the returned index; entryid keeps
            // the link to the stored entry row.
            int detailIndex = model.createNewEntryRow(ADJUST_ACC_RESULT_ENTRY);
            model.setValue("entryid", dataObj.get("id"), detailIndex);
            model.setValue(ADJUST_AMOUNT, dataObj.get("adjustamount"), detailIndex);
            model.setValue(ADJUST_REASON, dataObj.get("adjustdescript"), detailIndex);
            model.setValue("adjusttime", dataObj.get("adjusttime"), detailIndex);
            model.setValue("adjustuser", dataObj.get("adjustperson"), detailIndex);
        }
        model.endInit();
        // 更新视图
        this.getView().updateView(ADJUST_ACC_RESULT_ENTRY);
    }

    /**
     * 操作前处理
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides the branch; operations with other keys pass through with only
        // the base class handling.
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals("donothing_save", optKey)) {
            doSaveCheck(args);
        } else if (DONOTHING_ADJUST.equals(optKey)) {
            Long accResultId = (Long)this.getView().getFormShowParameter().getCustomParam("accResultId");
            DynamicObject accResult = this.getModel().getDataEntity();
            AccResultDetailHelper detailHelper = new AccResultDetailHelper();
            // The helper builds the show parameters from the page's current data entity and the
            // result id; this branch opens the form without cancelling the operation.
            FormShowParameter parameter = detailHelper.getAdjustPageParameter(accResult, accResultId);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 保存前校验
     *
     * @param args
     */
    private void doSaveCheck(BeforeDoOperationEventArgs args) {
        // 判断“调整值”和“调整原因”不能为空
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(ADJUST_ACC_RESULT_ENTRY);

        // With no adjustment rows the save is not checked and no mutex is requested, which the
        // release in doSave relies on.
        if (entryDatas == null || entryDatas.size() == 0) {
            return;
        }

        BigDecimal totalAdjustAmount = BigDecimal.ZERO;

        for (DynamicObject dataObj : entryDatas) {
            BigDecimal adjustAmount = dataObj.getBigDecimal(ADJUST_AMOUNT);
            String adjustReason = dataObj.getString(ADJUST_REASON);

            // Stops at the first row whose amount is null or whose reason is empty, so only one
            // notification shows however many rows are incomplete.
            if (adjustAmount == null || SWCStringUtils.isEmpty(adjustReason)) {
                this.getView().showTipNotification(ResManager.loadKDString("“调整值”、“调整原因”不能为空。",
                    "AccResultDetailPlugin_2", "swc-hsas-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            // 累加调整值
            totalAdjustAmount = totalAdjustAmount.add(adjustAmount);
        }

        // The signed total of all adjustment rows is compared from above with 10^13; for example,
        // 9,999,999,999,999 plus 1 equals 10^13 and is rejected.
        if (totalAdjustAmount.compareTo(BigDecimal.valueOf(10000000000000L)) >= 0) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("累加结果值已超过小数点位前13位或超过小数点位后10位，请调整。",
                    "AccResultDetailPlugin_6", "swc-hsas-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }

        DynamicObject obj = this.getModel().getDataEntity();
        Map<String, Long> personMap = new HashMap<>(2);
        // Builds a map keyed by the page's personindexid with the employee and salary file ids,
        // which is the form the two mutex utilities accept.
        personMap.put("employee", obj.getLong("employee.id"));
        personMap.put("salaryfile", obj.getLong("salaryfile.id"));
        Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(1);
        personIndexMap.put(obj.getLong("personindexid"), personMap);
        Map<Long, String> errorDataMap = new HashMap<>(personIndexMap.size());
        // Both calls report problems in errorDataMap keyed by person index id; the type "3" passed
        // to the second call is the same one doSave releases.
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
        AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap, "3");
        // Any entry cancels the save and shows the message recorded for this person index.
        if (errorDataMap.size() > 0) {
            this.getView().showTipNotification(errorDataMap.get(obj.getLong("personindexid")));
            args.setCancel(true);
            return;
        }
    }

    /**
     * 控制调整值、调整原因、调整显示值的显示控制
     *
     * @param isView
     *            查看
     */
    private void setAdjustEntryField(boolean isView) {
        // true gives view layout (text column shown, amount column hidden); false gives edit
        // layout. This only switches visibility and does not change row enablement.
        if (isView) {
            this.getView().setVisible(Boolean.FALSE, new String[] {ADJUST_AMOUNT});
            this.getView().setVisible(Boolean.TRUE, new String[] {"showadjustamount"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {ADJUST_AMOUNT});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showadjustamount"});
        }
    }

    /**
     * 操作后处理
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        // Runs after the modify operation: switch to edit layout and status, then unlock the rows
        // that may be edited.
        if (SWCStringUtils.equals("donothing_modify", optKey)) {
            setAdjustEntryField(false);
            this.getView().setStatus(OperationStatus.EDIT);
            doModify();
        } else if (SWCStringUtils.equals("donothing_save", optKey)) {
            setAdjustEntryField(true);
            this.getView().setStatus(OperationStatus.VIEW);
            doSave();
        }
    }

    /**
     * 点击变更按钮逻辑
     */
    private void doModify() {
        // 控制变更后按钮的显示
        this.getView().setVisible(Boolean.FALSE, new String[] {MODIFY_BTN});
        this.getView().setVisible(Boolean.TRUE, new String[] {SAVE_BTN});
        this.getView().setVisible(Boolean.TRUE, new String[] {ADD_DATA_LABEL});

        // 调整Entry只有新添加的才能编辑
        SWCPageCache cache = new SWCPageCache(this.getView());
        // Reads the index stored by the load or by the last save; starting at fixRowCount + 1
        // keeps every row up to that index disabled.
        int fixRowCount = cache.get("fixRowCount", Integer.class);
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(ADJUST_ACC_RESULT_ENTRY);
        adjustEntryEnable(entryDatas, Boolean.TRUE, fixRowCount + 1);
    }

    /**
     * 点击保存按钮逻辑
     */
    private void doSave() {
        // Any failure in the steps below is rethrown as a KDBizException carrying the original
        // message, after the finally block has run.
        try {
            // 控制原有权限按钮显示
            this.getView().setVisible(Boolean.FALSE, new String[] {SAVE_BTN});
            this.getView().setVisible(Boolean.TRUE, new String[] {MODIFY_BTN});
            this.getView().setVisible(Boolean.FALSE, new String[] {ADD_DATA_LABEL});
            // 调整Entry全部不可编辑
            DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(ADJUST_ACC_RESULT_ENTRY);
            // Start index 0 locks every adjustment row before the rows are written.
            adjustEntryEnable(entryDatas, Boolean.FALSE, 0);

            Long accResultId = (Long)this.getView().getFormShowParameter().getCustomParam("accResultId");
            AccResultDetailHelper helper = new AccResultDetailHelper();
            // Persists the grid rows for this result id; the grid is read again afterwards, so the
            // row count reflects what the model holds after the write.
            helper.writeDateToEntry(entryDatas, accResultId);

            entryDatas = this.getModel().getEntryEntity(ADJUST_ACC_RESULT_ENTRY);
            SWCPageCache cache = new SWCPageCache(this.getView());
            // Moves the locked boundary to the last saved row; for example, two loaded rows plus
            // one new row give 2, so the next modify unlocks only rows added after index 2.
            cache.put("fixRowCount", entryDatas.size() - 1);
            adjustEntryEnable(entryDatas, Boolean.FALSE, entryDatas.size());

            // 数据精度、小数位数
            SWCDataServiceHelper dataPrecisionHelper = new SWCDataServiceHelper("hsbs_dataprecision");
            DynamicObject[] allDataPrecisionArray = dataPrecisionHelper.query("id,scale", new QFilter[] {});
            Map<Long, Integer> scaleMap = new HashMap<>(allDataPrecisionArray.length);
            for (DynamicObject precisionObj : allDataPrecisionArray) {
                scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
            }
            // Reloads the header from storage so that resultvalue shows the value after the
            // adjustment, which the success message then quotes.
            loadBaseInfoData(scaleMap);
            this.getView().updateView(ADJUST_ACC_RESULT_ENTRY);
            String resultValue = (String)this.getModel().getValue("resultvalue");

            this.getModel().setDataChanged(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功，累加结果值调整为{0}。",
                "AccResultDetailPlugin_7", "swc-hsas-formplugin", new Object[] {resultValue}));
        } catch (Exception ex) {
            // The empty error code string and the original message are passed as they stand; the
            // cause is kept as the exception's cause.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[] {});
        } finally {
            // Reads personindexid from the model, where loadBaseInfoData put it, to name the lock
            // to release.
            Long personIndexId = (Long)this.getModel().getValue("personindexid");
            Set<Long> personIndexIdSet = new HashSet<>(1);
            personIndexIdSet.add(personIndexId);
            // Runs on success and on failure, so the type "3" mutex taken in doSaveCheck is always
            // released. doSaveCheck takes it only when there are adjustment rows; without rows no
            // lock of this page is held, and another user's lock must stay.
            if (!this.getModel().getEntryEntity(ADJUST_ACC_RESULT_ENTRY).isEmpty()) {
                AccCalMutexUtils.releaseSalaryCalMutexData(personIndexIdSet, "3");
            }
        }
    }

    /**
     * 修改累加项目调整Entry列编辑
     *
     * @param dataColl
     *            调整Entry数据
     * @param isEdit
     *            是否可编辑（true：可编辑）
     * @param fixRowCount
     *            固定行
     */
    private void adjustEntryEnable(DynamicObjectCollection dataColl, Boolean isEdit, int fixRowCount) {
        // A null or empty grid needs no per-row enable calls.
        if (dataColl == null || dataColl.size() == 0) {
            return;
        }

        int size = dataColl.size();
        // Touches only rows from the given index to the end; for example, start 3 on a four-row
        // grid changes row 3 alone, and a start equal to the size changes nothing.
        for (int i = fixRowCount; i < size; i++) {
            this.getView().setEnable(isEdit, i, new String[] {ADJUST_AMOUNT});
            this.getView().setEnable(isEdit, i, new String[] {ADJUST_REASON});
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only the option column, whose text "查看累加成员" is set on rows that have a calculation task,
        // opens the member page.
        if (SWCStringUtils.equals("option", fieldName)) {
            // 数据精度、小数位数
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
            DynamicObject[] allDataPrecisionArray = helper.query("id,scale", new QFilter[] {});
            Map<Long, Integer> scaleMap = new HashMap<>(allDataPrecisionArray.length);
            for (DynamicObject precisionObj : allDataPrecisionArray) {
                scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
            }
            int scale;
            Long accResultId = (Long)this.getView().getFormShowParameter().getCustomParam("accResultId");
            // The precision table has already been read at this point; a missing result id still
            // ends the click without opening anything.
            if (accResultId == null) {
                return;
            }
            AccResultDetailHelper accResultDetailHelper = new AccResultDetailHelper();
            DynamicObject accResultInfo = accResultDetailHelper.getAccResultDetailInfo(accResultId);
            if (SWCObjectUtils.isEmpty(accResultInfo)) {
                return;
            }

            DynamicObject currencyObj = accResultInfo.getDynamicObject("currency");
            DynamicObject accObj = accResultInfo.getDynamicObject("acc");
            // Uses the currency and item of the stored result, not the clicked row, with a
            // fallback of 2 decimal places.
            scale = getDecimalScale(currencyObj, accObj, scaleMap);

            openAccMemberPage(scale);
        }
    }

    private void openAccMemberPage(int scale) {
        // Opens the member list in a new main tab with the accumulation item, the selected row's
        // calculation task and person, and the decimal scale as custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ACC_MEMBER_PAGE);
        showParameter.setCaption(ResManager.loadKDString("累加成员列表", "AccResultDetailPlugin_1",
            "swc-hsas-formplugin", new Object[] {}));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        DynamicObject accObject = (DynamicObject)this.getModel().getValue("acc");
        if (!SWCObjectUtils.isEmpty(accObject)) {
            showParameter.setCustomParam("accId", accObject.get("id"));
        }
        // The clicked row is taken as the grid's current row index, so this relies on the
        // hyperlink click having focused that row.
        int index = this.getModel().getEntryCurrentRowIndex(ACC_DETAIL_ENTRY);
        DynamicObject selectObj = (DynamicObject)this.getModel().getEntryRowEntity(ACC_DETAIL_ENTRY, index);
        DynamicObject calTaskObj = selectObj.getDynamicObject("caltask");
        if (!SWCObjectUtils.isEmpty(calTaskObj)) {
            showParameter.setCustomParam("calTaskId", calTaskObj.get("id"));
        }
        long calPersonId = selectObj.getLong("calpersonid");
        // Zero means the row has no calculated person, and the parameter is then left off instead
        // of being sent as 0.
        if (calPersonId != 0) {
            showParameter.setCustomParam("calPersonId", (Long)calPersonId);
        }

        // Always passed, so the member page receives a scale even when neither currency nor
        // precision was found.
        showParameter.setCustomParam("scale", scale);
        this.getView().showForm(showParameter);
    }

    /**
     * 加载累加明细Entry值
     * 
     * @param scaleMap
     *            精度-小数位数
     */
    private void loadAccResultDetailEntryData(Map<Long, Integer> scaleMap) {
        // Rows are appended to whatever the grid holds; beforeBindData calls this once per bind.
        Long accResultId = (Long)this.getView().getFormShowParameter().getCustomParam("accResultId");
        if (accResultId == null) {
            return;
        }
        AccResultDetailHelper helper = new AccResultDetailHelper();
        DynamicObject[] accDetailsColl = helper.getAccDetailInfo(accResultId);
        if (accDetailsColl == null || accDetailsColl.length == 0) {
            return;
        }
        // Hides the control keyed adjust once any detail rows exist; with no details it keeps its
        // form default.
        this.getView().setVisible(Boolean.FALSE, new String[] {"adjust"});
        // Maps detail id to calculated person id, skipping zero ids; the helper returns salary
        // file numbers under the same detail ids.
        Map<Long, Long> relationMap = new HashMap<>(accDetailsColl.length);
        for (DynamicObject dataObj : accDetailsColl) {
            if (dataObj.getLong("calpersonid") != 0) {
                relationMap.put(dataObj.getLong("id"), dataObj.getLong("calpersonid"));
            }
        }
        // Both lookups are done once for all rows, and the loop below reads them by detail id; a
        // null or empty result map leaves those columns unset.
        Map<Long, String> salaryFileMap = helper.getCalPersonSalaryFileNumber(relationMap);
        Map<Long, Long> calTaskMap = new HashMap<>(accDetailsColl.length);
        for (DynamicObject dataObj : accDetailsColl) {
            DynamicObject calTaskObj = dataObj.getDynamicObject("caltask");
            if (!SWCObjectUtils.isEmpty(calTaskObj)) {
                calTaskMap.put(dataObj.getLong("id"), calTaskObj.getLong("id"));
            }
        }
        // Maps detail id to the period of its calculation task; details without a task are absent
        // from the input map.
        Map<Long, Long> periodMap = helper.getCalTaskPeriodId(calTaskMap);

        IDataModel model = this.getModel();
        for (DynamicObject dataObj : accDetailsColl) {
            int detailIndex = model.createNewEntryRow(ACC_DETAIL_ENTRY);
            long calPersonId = dataObj.getLong("calpersonid");
            if (calPersonId != 0) {
                model.setValue("calpersonid", (Long)calPersonId, detailIndex);
            }
            long calDetailId = dataObj.getLong("id");
            if (salaryFileMap != null && salaryFileMap.size() > 0) {
                model.setValue("entryfilenumber", salaryFileMap.get(calDetailId), detailIndex);
            }
            DynamicObject calTaskObj = dataObj.getDynamicObject("caltask");
            if (!SWCObjectUtils.isEmpty(calTaskObj)) {
                model.setValue("caltask", calTaskObj.getLong("id"), detailIndex);
            }
            if (periodMap != null && periodMap.size() > 0) {
                model.setValue("period", periodMap.get(calDetailId), detailIndex);
            }

            DynamicObject currencyObj = dataObj.getDynamicObject("currency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                model.setValue("entrycurrency", currencyObj.get("id"), detailIndex);
            }
            // The item comes from the page header, so loadBaseInfoData must run first; the
            // currency comes from each detail row instead.
            DynamicObject accObj = this.getModel().getDataEntity().getDynamicObject("acc");

            BigDecimal initVal = dataObj.getBigDecimal("initvalue");
            String initValStr = buildResultValueStr(initVal, currencyObj, accObj, scaleMap);
            if (SWCStringUtils.isNotEmpty(initValStr)) {
                model.setValue("initvalue", initValStr, detailIndex);
            }

            BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
            String currentValStr = buildResultValueStr(currentVal, currencyObj, accObj, scaleMap);
            if (SWCStringUtils.isNotEmpty(currentValStr)) {
                model.setValue("currentvalue", currentValStr, detailIndex);
            }

            // The row total is init plus current before rounding; for example, 100.5 and 20.25
            // with amtprecision 2 show as "100.50", "20.25" and "120.75".
            BigDecimal totalVal = initVal.add(currentVal);
            String totalValStr = buildResultValueStr(totalVal, currencyObj, accObj, scaleMap);
            if (SWCStringUtils.isNotEmpty(totalValStr)) {
                model.setValue("entryresultval", totalValStr, detailIndex);
            }

            model.setValue("entryindex", dataObj.get("index"), detailIndex);

            // Only rows with a calculation task get link text; rows without one have an empty
            // option cell and give nothing to click.
            if (!SWCObjectUtils.isEmpty(calTaskObj)) {
                String option = ResManager.loadKDString("查看累加成员", "AccResultDetailPlugin_0",
                    "swc-hsas-formplugin", new Object[] {});
                model.setValue("option", option, detailIndex);
            }
        }
        this.getView().updateView(ACC_DETAIL_ENTRY);
    }

    /**
     * 加载基础信息值
     * 
     * @param scaleMap
     *            精度-小数位数
     */
    private void loadBaseInfoData(Map<Long, Integer> scaleMap) {
        // Called from beforeBindData and again after a save, so every field is rewritten from the
        // stored result each time.
        Long accResultId = (Long)this.getView().getFormShowParameter().getCustomParam("accResultId");
        if (accResultId == null) {
            return;
        }
        AccResultDetailHelper helper = new AccResultDetailHelper();
        DynamicObject accResultInfo = helper.getAccResultDetailInfo(accResultId);
        if (SWCObjectUtils.isEmpty(accResultInfo)) {
            return;
        }

        // The save check and the mutex release read this value from the model.
        this.getModel().setValue("personindexid", accResultInfo.getLong("personindexid"));

        DynamicObject employeeObj = accResultInfo.getDynamicObject("employee");
        if (!SWCObjectUtils.isEmpty(employeeObj)) {
            Long employeeId = employeeObj.getLong("id");
            this.getModel().setValue("employee", employeeId);
            // Adds the person's name as a suffix to the page tab title.
            UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), employeeObj.getString("person.name"));
        }

        DynamicObject salaryFileObj = accResultInfo.getDynamicObject("salaryfile");
        if (!SWCObjectUtils.isEmpty(salaryFileObj)) {
            Long salaryFileId = salaryFileObj.getLong("id");
            this.getModel().setValue("salaryfile", salaryFileId);
        }

        DynamicObject accObj = accResultInfo.getDynamicObject("acc");
        if (!SWCObjectUtils.isEmpty(accObj)) {
            Long accId = accObj.getLong("id");
            this.getModel().setValue("acc", accId);
        }

        int instanceNum = accResultInfo.getInt("instancenum");
        this.getModel().setValue("instancenum", instanceNum);

        Date startDate = accResultInfo.getDate("startdate");
        if (startDate != null) {
            this.getModel().setValue("startdate", startDate);
        }

        Date endDate = accResultInfo.getDate("enddate");
        if (endDate != null) {
            this.getModel().setValue("enddate", endDate);
        }

        // Each of the five dimensions is shown only when the stored value is non-empty; an empty
        // dimension hides its field, and this method never shows it again.
        String dimension1 = accResultInfo.getString("dimension1");
        if (SWCStringUtils.isEmpty(dimension1)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"dimension1"});
        } else {
            this.getModel().setValue("dimension1", dimension1);
        }

        String dimension2 = accResultInfo.getString("dimension2");
        if (SWCStringUtils.isEmpty(dimension2)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"dimension2"});
        } else {
            this.getModel().setValue("dimension2", dimension2);
        }

        String dimension3 = accResultInfo.getString("dimension3");
        if (SWCStringUtils.isEmpty(dimension3)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"dimension3"});
        } else {
            this.getModel().setValue("dimension3", dimension3);
        }

        String dimension4 = accResultInfo.getString("dimension4");
        if (SWCStringUtils.isEmpty(dimension4)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"dimension4"});
        } else {
            this.getModel().setValue("dimension4", dimension4);
        }

        String dimension5 = accResultInfo.getString("dimension5");
        if (SWCStringUtils.isEmpty(dimension5)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"dimension5"});
        } else {
            this.getModel().setValue("dimension5", dimension5);
        }

        // The currency is written to the model here, and setShowAdjustAmount and
        // setAdjustValueScal later read it from there.
        DynamicObject currencyObj = accResultInfo.getDynamicObject("currency");
        if (!SWCObjectUtils.isEmpty(currencyObj)) {
            Long currencyId = currencyObj.getLong("id");
            this.getModel().setValue("currency", currencyId);
        }

        BigDecimal resultValue = accResultInfo.getBigDecimal("resultvalue");
        // Formats with the stored result's own currency and item, using the same rules as the
        // detail grid.
        String resultValStr = buildResultValueStr(resultValue, currencyObj, accObj, scaleMap);
        if (SWCStringUtils.isNotEmpty(resultValStr)) {
            this.getModel().setValue("resultvalue", resultValStr);
        }
        String periodType = accResultInfo.getString("acc.periodtype");
        if (SWCStringUtils.equals(periodType, "6")) { // 期间类型为6时不显示累加基准策略
            this.getView().setVisible(Boolean.FALSE, new String[] {"accbsedstrategy"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"accbsedstrategy"});
        }
    }

    /**
     * 构建下初始值、本阶段累加值
     * 
     * @param resultValue
     *            累加值
     * @param currencyObj
     *            币别
     * @param accObj
     *            累加项目
     * @param scaleMap
     *            精度-小数位数
     * @return 初始值、累加值
     */
    private String buildResultValueStr(BigDecimal resultValue, DynamicObject currencyObj, DynamicObject accObj,
        Map<Long, Integer> scaleMap) {
        // A null value gives an empty string, and callers then leave the cell unset.
        if (resultValue != null) {
            // 币别不为空，币别精度优先
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                int amtprecision = currencyObj.getInt("amtprecision");
                // Currency precision wins over item precision when both are present.
                return resultValue.setScale(amtprecision, BigDecimal.ROUND_HALF_UP).toString();
            } else {
                if (SWCObjectUtils.isEmpty(accObj)) {
                    return "";
                }
                DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
                if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                    int scale = 0;
                    long dataPrecisionId = dataPrecisionObj.getLong("id");
                    // A precision id missing from the map falls back to 0 decimal places, whereas
                    // getDecimalScale falls back to 2; for example, 2.5 with an unmapped precision
                    // shows as "3".
                    if (scaleMap.get(dataPrecisionId) != null) {
                        scale = scaleMap.get(dataPrecisionId);
                    }
                    return resultValue.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
                }
            }
        }
        // Also reached when there is no currency and the item has no data precision, so such
        // values are not shown.
        return "";
    }

    /**
     * 获取小数位数
     *
     * @param currencyObj
     *            币别
     * @param accObj
     *            累加项目
     * @param scaleMap
     *            精度-小数位数
     * @return 小数位数
     */
    private int getDecimalScale(DynamicObject currencyObj, DynamicObject accObj, Map<Long, Integer> scaleMap) {
        // Same order as buildResultValueStr, currency first, but any unresolved case yields 2
        // instead of an empty result.
        if (!SWCObjectUtils.isEmpty(currencyObj)) {
            int amtprecision = currencyObj.getInt("amtprecision");
            return amtprecision;
        } else {
            if (!SWCObjectUtils.isEmpty(accObj)) {
                DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
                if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                    // Default used when the precision id is absent from the map; for example,
                    // precision id 7 with no map entry gives 2.
                    int scale = 2;
                    long dataPrecisionId = dataPrecisionObj.getLong("id");
                    if (scaleMap.get(dataPrecisionId) != null) {
                        scale = scaleMap.get(dataPrecisionId);
                    }
                    return scale;
                }
            }
        }
        return 2;
    }

    /**
     * 处理加载不同业务页面
     */
    private void loadPageByPageType() {
        // pageType is read from the show parameters; values other than view and modify match
        // neither branch, so button visibility and status stay as the form defines them.
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
        // View mode: save and add are hidden, modify is shown, and every adjustment row is
        // disabled until the modify operation runs.
        if (SWCStringUtils.equals("view", pageType)) {
            this.getView().setStatus(OperationStatus.VIEW);
            // 控制原有权限按钮显示
            this.getView().setVisible(Boolean.FALSE, new String[] {SAVE_BTN});
            this.getView().setVisible(Boolean.TRUE, new String[] {MODIFY_BTN});
            this.getView().setVisible(Boolean.FALSE, new String[] {ADD_DATA_LABEL});
            // 累加明细Entry不可编辑、调整Entry也不可编辑，只能查看
            setAdjustEntryField(true);
            DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(ADJUST_ACC_RESULT_ENTRY);
            adjustEntryEnable(entryDatas, Boolean.FALSE, 0);
            this.getView().setStatus(OperationStatus.VIEW);
        } else if (SWCStringUtils.equals(MODIFY_BTN, pageType)) {
            this.getView().setStatus(OperationStatus.EDIT);
            // 控制原有权限按钮显示
            this.getView().setVisible(Boolean.FALSE, new String[] {MODIFY_BTN});
            this.getView().setVisible(Boolean.TRUE, new String[] {SAVE_BTN});
            this.getView().setVisible(Boolean.TRUE, new String[] {ADD_DATA_LABEL});

            // 累加明细Entry不可编辑、调整Entry也不可编辑，只能查看
            setAdjustEntryField(false);
            DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(ADJUST_ACC_RESULT_ENTRY);
            adjustEntryEnable(entryDatas, Boolean.FALSE, 0);
        }
    }
}
