/*
 * Drives the edit form for an accumulation result. Choosing an accumulator item sets which of
 * salary file and currency are required and enabled, and fills the start and end dates from the
 * item's period type. Entering a result value rebuilds the adjustment entry as a single initial
 * row. The accumulator and salary file pickers are narrowed by the user's permitted organisations,
 * and the salary file picker is also narrowed by the chosen employee. The embedded detail list is
 * held to a filter that fixes its three keys to zero, and saving marks the record as adjusted,
 * then turns the form read-only once the save succeeds.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.jetbrains.annotations.NotNull;

/**
 * One instance serves as the F7 select listener for two fields, the salary file detail-view
 * handler and the detail list's filter listener.
 */
public class AccResultBaseEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent>, SetFilterListener {

    private static final String FIELD_ACC_KEY="acc";
    private static final String FIELD_SALARYFILE_KEY="salaryfile";
    private static final String FIELD_INSTANCENUM_KEY="instancenum";
    /**
     * Written into instancenum each time data is bound.
     */
    private static final int DEFAULT_NUM = 1;
    /**
     * Stored in isadjust just before every save operation runs.
     */
    private static final String ISADJUST_YES = "1";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 累计项目监听
        BasedataEdit accEdit = (BasedataEdit) getControl(FIELD_ACC_KEY);
        // The salary file field below shares this listener, so beforeF7Select must branch on the
        // field name.
        accEdit.addBeforeF7SelectListener(this);

        // 薪资档案
        BasedataEdit fileEdit = (BasedataEdit) getControl(FIELD_SALARYFILE_KEY);
        fileEdit.addBeforeF7SelectListener(this);
        // 查看更多关联信息
        fileEdit.addBeforeF7ViewDetailListener(this);

        // 累计结果-明细查看
		BillList billlistap = (BillList) this.getView().getControl(BILLLISTAP);
		billlistap.addSetFilterListener(this);

    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        this.getModel().setValue(FIELD_INSTANCENUM_KEY,DEFAULT_NUM);
        // Clears the changed flag raised by the default instancenum value, so a freshly opened
        // form is not reported as modified.
        this.getModel().setDataChanged(false);

		// 绑定明细清单的过滤条件
		BillList billlistap = (BillList) this.getView().getControl(BILLLISTAP);
		QFilter filter = getAccDetailQFilter();
		// Added to the list's existing filters, not replacing them; setFilter adds the same
		// condition again when the list builds its filters.
		billlistap.getFilterParameter().getQFilters().add(filter);

		// 隐藏明细面板与调整分录
		this.getView().setVisible(Boolean.FALSE, "flexpanelap", "adjustentry");
    }

	@NotNull
	private QFilter getAccDetailQFilter() {
		// All three conditions compare with 0L and are joined with and, so a row must match every
		// one.
		QFilter filter = new QFilter("accresult.id", "=", 0L);
		filter.and("calpersonid", "=", 0L);
		filter.and("caltask.id", "=", 0L);
		return filter;
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if ("save".equals(operate.getOperateKey())){
            this.getModel().setValue("isadjust",ISADJUST_YES);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // A failed save leaves the save button visible and the form editable.
        if ("save".equals(operate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().updateView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        if (FIELD_ACC_KEY.equals(fieldKey)) {
            this.setFieldValeAndState(event);
        } else if ("employee".equals(fieldKey)) {
            // The salary file picker is filtered by employee, so a file chosen for the previous
            // employee is dropped.
            this.getModel().setValue(FIELD_SALARYFILE_KEY, null);
        } else if("resultvalue".equals(fieldKey)) {
            addAdJustEntryValue(event);
        } else if("startdate".equals(fieldKey)){
            // Only the first change in the set is read.
            ChangeData changeData = event.getChangeSet()[0];
            Date startDate = (Date) changeData.getNewValue();
            DynamicObject acc = (DynamicObject) this.getModel().getValue(FIELD_ACC_KEY);
            // Recomputes the end date only when an accumulator is already chosen; otherwise
            // setEndDateValue returns at once.
            setEndDateValue(startDate,acc);
        }
    }

    /**
     * Types 1, 5, 2 and 3 add one year, six months, three months and one month to the start, step
     * back one day and set 23:59:59. For example, type 3 with a start on the 15th gives the 14th
     * of the next month at 23:59:59. Any other type, including null, gives a fixed end of 31
     * December 2199 at 23:59:59. Milliseconds are carried over from the start date.
     */
    private void setEndDateValue(Date startDate,DynamicObject acc) {
        if (startDate == null || null == acc) {
            return;
        }
        String periodType = acc.getString("periodtype");
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        if ("1".equals(periodType)) {
            startCal.add(Calendar.YEAR, 1);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY,23);
            startCal.set(Calendar.MINUTE,59);
            startCal.set(Calendar.SECOND,59);
            this.getModel().setValue("enddate",startCal.getTime());
        } else if ("5".equals(periodType)) {
            startCal.add(Calendar.MONTH, 6);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY,23);
            startCal.set(Calendar.MINUTE,59);
            startCal.set(Calendar.SECOND,59);
            this.getModel().setValue("enddate",startCal.getTime());
        } else if ("2".equals(periodType)) {
            startCal.add(Calendar.MONTH, 3);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY,23);
            startCal.set(Calendar.MINUTE,59);
            startCal.set(Calendar.SECOND,59);
            this.getModel().setValue("enddate",startCal.getTime());
        } else if ("3".equals(periodType)) {
            startCal.add(Calendar.MONTH, 1);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY,23);
            startCal.set(Calendar.MINUTE,59);
            startCal.set(Calendar.SECOND,59);
            this.getModel().setValue("enddate",startCal.getTime());
        } else {
            startCal.set(2199,Calendar.DECEMBER,31,23,59,59);
            this.getModel().setValue("enddate",startCal.getTime());
        }
    }

    private void addAdJustEntryValue(PropertyChangedArgs event) {
        ChangeData changeData = event.getChangeSet()[0];
        BigDecimal resultValue = (BigDecimal) changeData.getNewValue();
        // A cleared result value leaves the existing adjustment rows untouched.
        if (resultValue == null) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Every existing adjustment row is removed, so the entry always ends up with exactly one
        // row.
        model.deleteEntryData("adjustentry");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("adjustamount");
        vs.addField("adjustdescript");
        vs.addField("adjusttime");
        vs.addField("adjustperson");

        String adjustDescript = ResManager.loadKDString("初始化","AccResultBaseEdit_2","swc-hsas-formplugin",new Object[0]);

        // Values must follow the order of the addField calls above: amount, description, current
        // time and current user id.
        vs.addRow(new Object[] {resultValue, adjustDescript, new Date(), RequestContext.get().getCurrUserId() });
        model.batchCreateNewEntryRow("adjustentry",vs);
        model.endInit();
        // The adjustment grid is refreshed explicitly after the batch insert inside beginInit and
        // endInit.
        this.getView().updateView("adjustentry");
    }

    private void setFieldValeAndState(PropertyChangedArgs event) {
        ChangeData changeData = event.getChangeSet()[0];
        DynamicObject accObj = (DynamicObject) changeData.getNewValue();
        // Clearing the accumulator keeps the previous required and enabled states and dates.
        if (accObj == null) {
            return;
        }
        // 累计维度-个人时，档案编号必录，其他不可录
        String accDimension = accObj.getString("accdimension");
        BasedataEdit salaryFileEdit = (BasedataEdit) getControl(FIELD_SALARYFILE_KEY);
        if ("2".equals(accDimension)) {
            salaryFileEdit.setMustInput(true);
            this.getView().setEnable(true, FIELD_SALARYFILE_KEY);
        } else {
            salaryFileEdit.setMustInput(false);
            // The value is cleared before the field is disabled, so a salary file left from an
            // earlier choice is not kept.
            this.getModel().setValue(FIELD_SALARYFILE_KEY, null);
            this.getView().setEnable(false, FIELD_SALARYFILE_KEY);
        }
        // 取数类型为1020时本位币必录，其他不可录
        long dataTypeId = accObj.getLong("datatype.id");
        BasedataEdit currencyEdit = (BasedataEdit) getControl("currency");
        if (1020L == dataTypeId) {
            currencyEdit.setMustInput(true);
            this.getView().setEnable(true, "currency");
        } else {
            currencyEdit.setMustInput(false);
            this.getModel().setValue("currency", null);
            this.getView().setEnable(false, "currency");
        }

        // 根据周期类型设置起始时间与结束时间
        setStartAndEndDate(accObj);
    }

    /**
     * The end date is always disabled here, and each branch fills it. Type 4 uses a fixed
     * far-future end. Types 1, 5 and 2 start in the current year at the item's startmonth and
     * startday. All other types start in the current month on startday, and the end then comes
     * from setEndDateValue. For example, startmonth 4 and startday 1 with type 2 give 1 April this
     * year at 00:00:00 and an end of 30 June at 23:59:59.
     */
    private void setStartAndEndDate(DynamicObject accObj) {
        String periodType = accObj.getString("periodtype");
        Calendar nowTime = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        this.getView().setEnable(false,"enddate");

        if ("4".equals(periodType)) {
            // 结束时间固定为2199-12-31
            nowTime.set(2199, Calendar.DECEMBER, 31, 23, 59, 59);
            this.getModel().setValue("enddate",nowTime.getTime());
            // When startdatetype is 2, the start date on the form is left as it is; otherwise it
            // is copied from the accumulator.
            if (!"2".equals(accObj.getString("startdatetype"))) {
                this.getModel().setValue("startdate",accObj.getDate("startdate"));
            }
        } else if ("1".equals(periodType) || "5".equals(periodType) || "2".equals(periodType)) {
            time.set(Calendar.YEAR,nowTime.get(Calendar.YEAR));
            // startmonth is 1-based text, so 1 is subtracted for Calendar's 0-based months; a null
            // or non-numeric value makes parseInt throw.
            time.set(Calendar.MONTH,Integer.parseInt(accObj.getString("startmonth")) - 1);
            // Calendar is lenient by default, so a day past the month's end rolls into the
            // following month.
            time.set(Calendar.DAY_OF_MONTH,accObj.getInt("startday"));
            time.set(Calendar.HOUR_OF_DAY,0);
            time.set(Calendar.MINUTE,0);
            time.set(Calendar.SECOND,0);
            this.getModel().setValue("startdate",time.getTime());
            setEndDateValue(time.getTime(),accObj);
        } else {
            // Type 3 and any unlisted type land here; type 6 items cannot be picked, because of
            // the F7 filter.
            time.set(Calendar.YEAR,nowTime.get(Calendar.YEAR));
            time.set(Calendar.MONTH,nowTime.get(Calendar.MONTH));
            time.set(Calendar.DAY_OF_MONTH,accObj.getInt("startday"));
            time.set(Calendar.HOUR_OF_DAY,0);
            time.set(Calendar.MINUTE,0);
            time.set(Calendar.SECOND,0);
            this.getModel().setValue("startdate",time.getTime());
            setEndDateValue(time.getTime(),accObj);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Collects the extra conditions; they are merged into the picker's own filters at the end
        // of each branch.
        List<QFilter> qFilters = new ArrayList<>(10);
        if (FIELD_ACC_KEY.equals(fieldKey)) {
            //过滤掉累计维度，只放累计项目
            qFilters.add(QFilter.isNull("accdimitementry"));
            //过滤掉周期类型为6的
            qFilters.add(new QFilter("periodtype","!=","6"));

            //根据用户权限过滤
            HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
                    "/UHMBBGZQ65X", "hsas_accresult", "47150e89000000ac");
            // 没有全部组织权限时，按有权限的组织过滤
            if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                if(!SWCListUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())){
                    // Logs the permitted organisations only when there are any.
                    CalHelper.printLog("accresult org is:", hasPermOrgResult.getHasPermOrgs());
                }
                // 按有权限的组织构造累计项目过滤条件
                QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", hasPermOrgResult.getHasPermOrgs(), true);
                // A null base data filter also leaves the accumulator list without an organisation
                // restriction.
                if(baseDataFilter!=null){
                    qFilters.add(baseDataFilter);
                }
            }
            // Appends to the picker's filter list when one exists, otherwise installs this list as
            // the filters.
            if (showParameter.getListFilterParameter().getQFilters() != null) {
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            } else {
                showParameter.getListFilterParameter().setQFilters(qFilters);
            }
        } else if (FIELD_SALARYFILE_KEY.equals(fieldKey)) {
            DynamicObject data = this.getModel().getDataEntity();
            DynamicObject person = data.getDynamicObject("employee");
            // Without an employee the picker is cancelled and a message asks for the payroll
            // person first.
            if (person == null) {
                event.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择计薪人员后再选择档案编号。",
                        "AccResultBaseEdit_0","swc-hsas-formplugin",new Object[0]));
                return;
            }
            QFilter filter = new QFilter("employee", "=", person.getLong("id"));
            qFilters.add(filter);

            // 根据用户权限过滤
            HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29",
                    "/UHMBBGZQ65X", "hsas_accresult", "47150e89000000ac");
            // 没有全部组织权限时，按有权限的组织过滤
            if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                // Here the restriction is a plain org-in condition on the salary file, not the
                // base data filter used for accumulators.
                qFilters.add(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
            }
            if (showParameter.getListFilterParameter().getQFilters() != null) {
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            } else {
                showParameter.getListFilterParameter().setQFilters(qFilters);
            }
        }
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent event) {
        BasedataEdit base=(BasedataEdit)event.getSource();
        String key=base.getFieldKey();
        if(FIELD_SALARYFILE_KEY.equals(key)){
            // Replaces the default detail view with the salary file form for the selected primary
            // key, which is cast to Long.
            event.setCancel(true);
            SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView((Long)event.getPkId(),this.getView(),"true");
        }
    }

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		// Adds the zero-key condition each time the detail list sets its filters, in addition to
		// the one bound in beforeBindData.
		setFilterEvent.getQFilters().add(getAccDetailQFilter());
	}

}
