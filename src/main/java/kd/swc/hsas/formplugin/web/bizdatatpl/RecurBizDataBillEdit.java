/*
 * Edit-form logic for a recurring business data record stored as "hsas_recurbizdata". When data is
 * bound or the business item changes, it shows or hides the item's extended-property panel,
 * rebuilds the property entry from the item's property definitions, keeps values already entered,
 * and sets min/max bounds on numeric properties. Entered property values are also stored in the
 * page cache under "propValMap". The "donothing_audit" operation is cancelled and replaced by
 * doAudit: if related records would get a new end date it opens the "hsas_bizdataauditconfirm"
 * dialog, and when that dialog returns "ok", closedCallBack re-checks the stored status before
 * invoking "audit".
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 经常性业务数据编辑插件类
 *
 */
public class RecurBizDataBillEdit extends SWCDataBaseEdit {

    /**
     * 业务项目普通属性-FlexPanel控件KEY
     */
    private static final String BIZITEMPROP_FLEX = "bizpropflex";
    /**
     * 业务项目属性分录KEY
     */
    private static final String BIZITEMPROP_ENTRY = "recurbizpropentry";
    /**
     * 数据类型-数值 id
     */
    private static final long NUMBERIC = 1010L;

    // 属性分录 属性取值字段
    private static final String PROP_DATAVALUE = "propdatavalue";

    /**
     * Action id that links the confirmation dialog opened in doAudit to the branch in
     * closedCallBack that finishes the audit.
     */
    private static final String CLOSE_CALBACK_AUDIT = "closecalbackaudit";

    @Override
    public void beforeBindData( final EventObject e ) {
        super.beforeBindData(e);

        // 【数值型字段、多核算维度字段填充数值】设置返回数据再加携带子行数据，为false时仅携带第一行数据
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
        // 【数值型字段、多核算维度字段填充数值】设置返回数据是否填入空行，为true时若子行未填充满，则用新空行填充
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "true");
    }

    @Override
    public void afterBindData( final EventObject event ) {
        // 业务项目改变事件处理
        final DynamicObject bizItemObj = (DynamicObject)getModel().getDataEntity().getDynamicObject("bizitem");
        // Runs the same handling as a business item change, so an opened record shows its property
        // panel and entry rows straight away.
        bizItemChangeEvent(bizItemObj);

        // 缓存改动前的属性分录数据
        cachePropValue();

        // 重置数据变更标记
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged( final PropertyChangedArgs event ) {
        final String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "bizitem":
                // 业务项目改变事件处理
                final DynamicObject newValue = (DynamicObject)event.getChangeSet()[0].getNewValue();
                bizItemChangeEvent(newValue);
                break;
            // Every edit of a property value caches the whole property entry again, not just the
            // changed row.
            case PROP_DATAVALUE:
                // 值改变事件
                cachePropValue();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation( final BeforeDoOperationEventArgs args ) {
        final FormOperate source = (FormOperate)args.getSource();
        final String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit": {
                // The values are set as the strings "true" and "false" through Boolean.toString,
                // and only for save and submit.
                source.getOption().setVariableValue("checkProp", Boolean.TRUE.toString());
                source.getOption().setVariableValue("isImport", Boolean.FALSE.toString());
                source.getOption().setVariableValue("isListOp", Boolean.FALSE.toString());
                break;
            }
            case "donothing_audit":
                // The platform operation is cancelled here. The real "audit" is started later by
                // invokeOperation, either directly in doAudit or after the dialog's confirmation.
                args.setCancel(true);
                this.doAudit();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation( final AfterDoOperationEventArgs args ) {
        super.afterDoOperation(args);

        // 若操作成功则进行以下处理
        final OperationResult result = args.getOperationResult();
        // A null result or no successful primary keys means the operation failed, so no refresh
        // happens.
        if (result == null || result.getSuccessPkIds().isEmpty()) {
            return;
        }

        final String operateKey = args.getOperateKey();

        switch (operateKey) {
            // After a successful save the form reloads the stored record.
            case "save":
                // 保存后刷新视图
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack( final ClosedCallBackEvent closedCallBackEvent ) {
        String actionId = closedCallBackEvent.getActionId();
        // This map is the one built by the dialog's "donothing_ok" handler; if the dialog was
        // closed without confirming, the return data is null and nothing happens.
        Map<String, String> rsMap = (Map<String, String>)closedCallBackEvent.getReturnData();
        if (rsMap != null && "ok".equals(rsMap.get("operate"))) {// 确认修改，并审核
            if (SWCStringUtils.equals(CLOSE_CALBACK_AUDIT, actionId)) {
                auditCloseCalBackEvent();
            }
        }
    }

    /**
     * Reads the status from the database rather than from the form model, so a record that left
     * the submitted state while the dialog was open is caught. In that case a tip naming its
     * identifynumber is shown and no audit runs.
     */
    private void auditCloseCalBackEvent() {
        Long bizDataId = (Long)getModel().getValue("id");
        // A record without an id has nothing stored to check, so the audit is skipped silently.
        if (bizDataId == null) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        QFilter filter = new QFilter("id", "=", bizDataId);
        DynamicObject queryData = helper.queryOne("id,identifynumber,auditstatus", new QFilter[] {filter});
        if (SWCObjectUtils.isEmpty(queryData)) {
            return;
        }

        String auditStatus = queryData.getString("auditstatus");
        String bizDataCode = queryData.getString("identifynumber");
        // "B" is the submitted status, as the message text states; only submitted records go on to
        // "audit".
        if (!SWCStringUtils.equals(auditStatus, "B")) {
            String msg = MessageFormat.format(
                ResManager.loadKDString("{0}：数据状态不是“已提交”，对应关联数据的失效日期不做更新。", "RecurBizDataBillEdit_2",
                    "swc-hsas-formplugin", new Object[0]), bizDataCode);
            getView().showTipNotification(msg);
            return;
        }

        getView().invokeOperation("audit");

    }

    /**
     * 缓存已编辑的属性值
     */
    private void cachePropValue() {
        // 获取已保存的业务数据属性值
        final Map<String, String> cachePropValMap = new HashMap<>(16);
        // Values are keyed by the property id as a string, and entries with no property or an
        // empty value are skipped.
        final DynamicObjectCollection propEntryColl = getModel().getEntryEntity(BIZITEMPROP_ENTRY);
        for (final DynamicObject propEntryObj : propEntryColl) {
            final DynamicObject propObj = propEntryObj.getDynamicObject("bizitemprop");
            if (SWCObjectUtils.isEmpty(propObj)) {
                continue;
            }
            final long propId = propObj.getLong("id");
            final String propVal = propEntryObj.getString(PROP_DATAVALUE);
            if (SWCStringUtils.isNotEmpty(propVal)) {
                cachePropValMap.put(String.valueOf(propId), propVal);
            }
        }
        // If no row has a value, the cache is left unwritten, so any map cached earlier stays in
        // place rather than being cleared.
        if (cachePropValMap.size() > 0) {
            SWCPageCache cache = new SWCPageCache(this.getView());
            cache.put("propValMap", cachePropValMap);
        }
    }

    /**
     * 业务项目变更事件
     *
     * @param bizItemObj
     *            业务项目
     */
    private void bizItemChangeEvent( final DynamicObject bizItemObj ) {
        // 如果业务项目为空，则隐藏flexPanel，并删除属性分录
        if (SWCObjectUtils.isEmpty(bizItemObj)) {
            getView().setVisible(false, BIZITEMPROP_FLEX);
            getModel().deleteEntryData(BIZITEMPROP_ENTRY);
            return;
        }

        // 如果业务项目有设置属性字段，则显示flexPanel，填写属性字段分录；否则隐藏flexPanel
        final boolean isExtProp = bizItemObj.getBoolean("isextprop");
        if (isExtProp) {
            getView().setVisible(true, BIZITEMPROP_FLEX);
            loadBizItemPropEntry(bizItemObj.getLong("id"));
        } else {
            getView().setVisible(false, BIZITEMPROP_FLEX);
            getModel().deleteEntryData(BIZITEMPROP_ENTRY);
        }
    }

    /**
     * 加载业务项目属性字段分录
     *
     * @param bizItemId
     *            业务项目id
     */
    private void loadBizItemPropEntry( final long bizItemId ) {
        // 获取已保存的业务数据属性值
        final DynamicObjectCollection bizItemPropEntry = getModel().getEntryEntity(BIZITEMPROP_ENTRY);
        // Takes a snapshot of the current values keyed by property id. After a business item
        // switch, values are carried over only for properties the new item also defines; all
        // others are dropped with the rebuilt entry.
        final Map<Long, String> cachePropMap = new HashMap<>(bizItemPropEntry.size());
        for (final DynamicObject bizItemPropEntryObj : bizItemPropEntry) {
            final long bizItemPropId = bizItemPropEntryObj.getLong("bizitemprop.id");
            final String propValue = bizItemPropEntryObj.getString(PROP_DATAVALUE);
            cachePropMap.put(bizItemPropId, propValue);
        }
        // 获取业务项目属性字段
        final BizDataHelper helper = new BizDataHelper();
        // With no property definitions the method returns early, leaving the existing entry rows
        // and the min/max settings untouched.
        final DynamicObjectCollection bizItemEntryColl = helper.getBizItemPropInfo(bizItemId);
        if (SWCObjectUtils.isEmpty(bizItemEntryColl)) {
            return;
        }

        // Only the presence of the "iscopy" key counts; its value is ignored.
        final boolean isCopy = this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy");

        // 填充属性分录
        final AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.beginInit();

        // 创建assigner
        final TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("bizitemprop", new Object[0]);
        setter.addField(PROP_DATAVALUE, new Object[0]);

        // 添加数据
        for (final DynamicObject bizItemEntryObj : bizItemEntryColl) {
            final DynamicObject bizItemPropObj = bizItemEntryObj.getDynamicObject("bizitemprop");
            if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                continue;
            }
            final long bizItemPropId = bizItemPropObj.getLong("id");
            final String propVal = cachePropMap.get(bizItemPropId);
            // A property with no value is listed only if status is "C" and enable is "1". A
            // property that has a value is kept regardless of status unless the record is being
            // copied. For example, a disabled property (enable "0") holding "5" stays on edit but
            // is dropped on copy.
            if (SWCStringUtils.isEmpty(propVal)) {
                final String status = bizItemPropObj.getString("status");
                final String enable = bizItemPropObj.getString("enable");
                // 如果该属性为空，且属性的生命周期状态不是“C-有效”（或enable不是有效状态），则不显示该属性
                if (!(SWCStringUtils.equals(status, "C") && SWCStringUtils.equals(enable, "1"))) {
                    continue;
                }
            } else if (isCopy) {
                // 复制单据时，属性状态不为“C-有效”或enable不是有效状态时，不复制该属性
                final String status = bizItemPropObj.getString("status");
                final String enable = bizItemPropObj.getString("enable");
                if (!(SWCStringUtils.equals(status, "C") && SWCStringUtils.equals(enable, "1"))) {
                    continue;
                }
            }

            setter.addRow(new Object[] {bizItemPropId, propVal});
        }

        // The old rows are deleted before the batch insert, so the entry holds exactly the rows
        // collected in the setter.
        model.deleteEntryData(BIZITEMPROP_ENTRY);
        model.batchCreateNewEntryRow(BIZITEMPROP_ENTRY, setter);

        getView().updateView(BIZITEMPROP_ENTRY);
        model.endInit();

        // 处理小数保留位数及最大值等控制;
        bizItemPropEntryInputValSet();
    }

    /**
     * 处理属性分录中数值型属性允许输入的最小值、最大值，按小数位数保留精度，小数位数默认10位;
     */
    private void bizItemPropEntryInputValSet() {
        // 遍历属性设置
        final DynamicObjectCollection entryColl = getModel().getEntryEntity(BIZITEMPROP_ENTRY);
        // Runs after the entry is rebuilt, using the same row indexes for setValue on propminvalue
        // and propmaxvalue.
        if (entryColl == null || entryColl.size() == 0) {
            return;
        }
        final int size = entryColl.size();
        for (int i = 0; i < size; ++i) {
            final DynamicObject entryObj = (DynamicObject)entryColl.get(i);
            final DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                continue;
            }
            final DynamicObject dataType = bizItemPropObj.getDynamicObject("datatype");
            if (SWCObjectUtils.isEmpty(dataType)) {
                continue;
            }
            final long dataTypeId = dataType.getLong("id");
            // Only properties whose data type id is 1010 (NUMBERIC) get bounds; all other rows
            // keep whatever bounds they already had.
            if (NUMBERIC != dataTypeId) {
                continue;
            }
            final String scaleLimit = bizItemPropObj.getString("scalelimit");
            final BigDecimal maxVal = bizItemPropObj.getBigDecimal("maxvalue");
            final BigDecimal minVal = bizItemPropObj.getBigDecimal("minvalue");
            final String isMinValNull = bizItemPropObj.getString("isminvalnull");
            final String isMaxValNull = bizItemPropObj.getString("ismaxvalnull");
            // The scale defaults to 10 when scalelimit is empty; a non-numeric scalelimit makes
            // Integer.parseInt throw NumberFormatException.
            int scale = 10;
            if (StringUtils.isNotEmpty(scaleLimit)) {
                scale = Integer.parseInt(scaleLimit);
            }
            // A flag of "1" means no lower bound, so the cell is cleared rather than given
            // minvalue.
            if (SWCStringUtils.equals(isMinValNull, "1")) {
                getModel().setValue("propminvalue", null, i);
            } else {
                // HALF_UP rounding is applied at the chosen scale. For example, a minvalue of
                // 0.125 with scalelimit "2" becomes "0.13", and 1000 becomes "1000.00";
                // toPlainString keeps the result out of exponent notation.
                getModel().setValue("propminvalue", minVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString(), i);
            }
            if (SWCStringUtils.equals(isMaxValNull, "1")) {
                getModel().setValue("propmaxvalue", null, i);
            } else {
                getModel().setValue("propmaxvalue", maxVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString(), i);
            }
        }
    }

    /**
     * Requires a submitted record with both salaryfile and bizitem filled, because their ids are
     * read without a null check. The dialog parameters built here must use the keys that
     * RecurBizDataAuditConfirmPlugin reads.
     */
    private void doAudit() {
        String auditStatus = (String)getModel().getValue("auditstatus");
        if (!SWCStringUtils.equals(auditStatus, "B")) {
            getView().showTipNotification(ResManager.loadKDString("请选择“已提交”状态的数据。", "RecurBizDataBillEdit_0",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // Single-element sets, because the helper looks up data by sets of salary file ids and
        // business item ids.
        Set<Long> salaryFileIdSet = new HashSet<>(1);
        Set<Long> bizItemIdSet = new HashSet<>(1);

        // 当前单据的薪资档案和业务项目
        DynamicObject salaryFileObj = (DynamicObject)getModel().getDataEntity().getDynamicObject("salaryfile");
        Long dealSalaryFileId = salaryFileObj.getLong("id");
        salaryFileIdSet.add(dealSalaryFileId);

        DynamicObject bizItemObj = (DynamicObject)getModel().getDataEntity().getDynamicObject("bizitem");
        Long dealBizItemId = bizItemObj.getLong("id");
        bizItemIdSet.add(dealBizItemId);

        String bizDataCode = (String)getModel().getValue("identifynumber");

        // 获取老数据
        BizDataHelper bizDataHelper = new BizDataHelper();
        // The table's rows are salary file ids and its columns are business item ids; each cell
        // holds the existing records for that pair.
        Table<Long, Long, List<DynamicObject>> oldRecurBizData = bizDataHelper.getRecurBizData(salaryFileIdSet, bizItemIdSet);
        Map<String, Date> bizDataBsledDateMap = new HashMap<>(16);

        // With no existing recurring data, no end date can change, so the record is audited
        // without a dialog.
        if (oldRecurBizData == null || oldRecurBizData.size() <= 0) {
            // 如果正式表中没有经常性数据，直接审核当前单据
            this.getView().invokeOperation("audit");
            return;
        }

        // 缓存老的数据失效日期
        for (Long salaryFileId : oldRecurBizData.rowKeySet()) {
            // Walks every row-by-column pair, so empty or null cells must be skipped.
            for (Long bizItemId : oldRecurBizData.columnKeySet()) {
                List<DynamicObject> oldBizDataList = oldRecurBizData.get(salaryFileId, bizItemId);
                if (oldBizDataList == null || oldBizDataList.size() == 0) {
                    continue;
                }
                for (DynamicObject oldBizDataObj : oldBizDataList) {
                    String oldBizDataCode = oldBizDataObj.getString("identifynumber");
                    Long oldBizItemId = oldBizDataObj.getLong("bizitem.id");
                    Date oldBsled = oldBizDataObj.getDate("bsled");

                    if (oldBsled != null) {
                        // The key joins the identifynumber and the business item id, for example
                        // "RB001#123". Records without an end date are not stored, so their
                        // beforeBsled later comes out null.
                        bizDataBsledDateMap.put(oldBizDataCode + '#' + oldBizItemId, oldBsled);
                    }
                }
            }
        }

        List<DynamicObject> needUpdateObjList = new ArrayList<>(10);

        // The current record's dates and ids are passed in as the condition. Each returned object
        // carries the end date read below as afterBsled, while beforeBsled comes from the map
        // built above.
        Date bsed = (Date)getModel().getValue("bsed");
        Date bsled = (Date)getModel().getValue("bsled");
        JSONObject dataObj = new JSONObject();
        dataObj.put("salaryFileId", dealSalaryFileId);
        dataObj.put("bizItemId", dealBizItemId);
        dataObj.put("bsed", bsed);
        dataObj.put("bsled", bsled);

        List<DynamicObject> updateList = bizDataHelper.dealNeedUpdateBsledDataByCondition(oldRecurBizData, dataObj);
        if (updateList != null && updateList.size() > 0) {
            needUpdateObjList.addAll(updateList);
        }

        // 返回待确认的参数列表
        if (needUpdateObjList != null && needUpdateObjList.size() > 0) {
            // One JSON object per affected record, using the camelCase keys that the dialog's
            // doAudit reads back into its grid columns.
            JSONArray auditParamArray = new JSONArray();
            for (DynamicObject needUpdateObj : needUpdateObjList) {
                Long salaryFileId = needUpdateObj.getLong("salaryfile.id");
                Long bizItemId = needUpdateObj.getLong("bizitem.id");
                String newBizDataCode = needUpdateObj.getString("identifynumber");
                String dataValue = needUpdateObj.getString("datavalue");
                Long currencyId = needUpdateObj.getLong("currency.id");
                Date newBsed = needUpdateObj.getDate("bsed");
                // 为了获取老的失效日期,所以使用 老编码 + 老业务项目id 作为key确保唯一性
                Date beforeBsled = bizDataBsledDateMap.get(newBizDataCode + '#' + bizItemId);
                Date afterBsled = needUpdateObj.getDate("bsled");
                Long frequencyId = needUpdateObj.getLong("frequency.id");
                String description = needUpdateObj.getString("description");
                String newAuditStatus = needUpdateObj.getString("auditstatus");

                JSONObject auditParamObj = new JSONObject();
                auditParamObj.put("salaryFileId", salaryFileId);
                auditParamObj.put("bizItemId", bizItemId);
                auditParamObj.put("bizDataCode", newBizDataCode);
                auditParamObj.put("dataValue", dataValue);
                auditParamObj.put("currencyId", currencyId);
                auditParamObj.put("bsed", newBsed);
                auditParamObj.put("beforeBsled", beforeBsled);
                auditParamObj.put("afterBsled", afterBsled);
                auditParamObj.put("frequencyId", frequencyId);
                auditParamObj.put("description", description);
                auditParamObj.put("auditStatus", newAuditStatus);
                auditParamArray.add(auditParamObj);
            }

            // 打开弹框，将审核确认的参数传过去
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_bizdataauditconfirm");
            SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("操作确认", "RecurBizDataListPlugin_4", "swc-hsas-formplugin", new Object[0]));
            // On close the dialog returns to closedCallBack with this action id, and the audit
            // runs only if "ok" comes back.
            CloseCallBack closeCalback = new CloseCallBack(this, CLOSE_CALBACK_AUDIT);
            showParameter.setCloseCallBack(closeCalback);
            // "auditType" = "audit" makes the dialog read "auditParamArray" and show the
            // afterbsled column.
            showParameter.setCustomParam("auditParamArray", auditParamArray);
            showParameter.setCustomParam("auditType", "audit");
            // 显示页面
            this.getView().showForm(showParameter);
        } else {
            // 没有需要更新失效日期的关联数据，直接审核当前单据
            this.getView().invokeOperation("audit");
        }
    }
}
