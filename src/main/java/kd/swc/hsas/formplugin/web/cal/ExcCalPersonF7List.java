/*
 * Backs a picker list where the user chooses salary files to add as calculation persons to one
 * payroll task, whose id arrives as the custom parameter "payrolltaskdataid". setFilter narrows
 * the list to confirmed current files of the task's payroll group that are not yet in the task.
 * The "addcalperson" operation checks permission, the task and its lock, then filters the selected
 * IDs in turn by task type, hold records and valid versions. Each rejection goes into one progress
 * object, which is cached per task before the remote add call. The page-cache flag "isAdd" is set
 * only after a successful add, and pageRelease reads it to decide whether to release the task
 * lock.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ExcCalPersonF7List extends AbstractListPlugin implements ItemClickListener{
	
	private static final Log logger = LogFactory.getLog(ExcCalPersonF7List.class);
	/**
	 * Only this operation key runs the add flow; beforeDoOperation cancels every other operation
	 * and does nothing else.
	 */
	private static final String ADDCALPERSON = "addcalperson";
	/**
	 * setFilter shows this list panel and hides the empty panel when the fast filter has values,
	 * and does the reverse when it has none.
	 */
	private static final String BILLLISTAP = "billlistap";
	private static final String EMPTYAP = "emptyap";
	
	@Override
	public void setFilter(SetFilterEvent e){
		// The same custom parameter is read again in beforeDoOperation and pageRelease; the cast
		// requires the opener to pass a Long.
		Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
		List<QFilter> list = e.getQFilters();
		
		// 已添加的档案不再展示
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		DynamicObject task = taskHelper.queryOriginalOne("id,islimitadd,tasktype,payrollgroup.id", payrolltaskId);
		List<Long>  fileIdsByTask = CalPersonHelper.getFileIdsByTask(payrolltaskId);
		// Matching is on boid rather than id, so a file already in the task is hidden whichever of
		// its versions was added.
		QFilter fileIdsByTaskFilter =new QFilter("boid", "not in", fileIdsByTask);
		QFilter dateRangeFilter = new QFilter("payrollgroup","=",task.getLong("payrollgroup.id"));
		// 限制添加时，仅展示同期间已添加过的档案
        if (task.getBoolean("islimitadd")) {
			// The extra condition is and-ed onto dateRangeFilter, so the current-version filter
			// added next applies to the combined condition.
			dateRangeFilter.and("boid", "in", CalPersonHelper.getSamePeriodFileIdsByTask((Long.valueOf(task.getLong("id")))));
		}

        // 数据版本的当前（有效）档案的过滤条件
        BaseDataHisHelper.addHisCurrFilter(dateRangeFilter);
		
		//使用数据级别权限控制。
		List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(),"/UHMBBGZQ65X","hsas_salaryfile","47150e89000000ac");
		QFilter statusFilter = new QFilter("status", "=", "C");//过滤确认态档案
		// A null permission result means no data rights, so an always-false condition empties the
		// list; an empty result means no restriction and adds nothing.
		if (null == authorizedDataRuleQFilter){
			list.add(new QFilter("1","=",2));//如果返回null，不显示列表数据
		} else if (!authorizedDataRuleQFilter.isEmpty()){
			list.addAll(authorizedDataRuleQFilter);
		}
		// These three conditions are added whatever the permission result was.
		list.add(dateRangeFilter);
		list.add(fileIdsByTaskFilter);
		list.add(statusFilter);
		
		FilterContainer filtercontainerap = this.getControl("filtercontainerap");
        FilterKeyValueCollections fastFilterValues = filtercontainerap.getCachedFilterValues().getFastFilterValues();
        List<Map<String, List<Object>>> filterValuesList = fastFilterValues.createFilterValuesList();
        // With no fast-filter value entered, an always-false condition stops any rows from loading
        // and the empty panel replaces the list, so nothing shows until the user searches.
        if (CollectionUtils.isEmpty(filterValuesList)) {
        	list.add(new QFilter("1","=",2));
        	this.getView().setVisible(Boolean.FALSE, new String[]{BILLLISTAP});
        	this.getView().setVisible(Boolean.TRUE, new String[]{EMPTYAP});
        } else {
        	this.getView().setVisible(Boolean.TRUE, new String[]{BILLLISTAP});
        	this.getView().setVisible(Boolean.FALSE, new String[]{EMPTYAP});
        }
	}
	
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	// Cancelling first means no operation runs its default handling; the add below is done
    	// entirely by this plugin, and each early return leaves the page open.
    	args.setCancel(true);
    	FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();

        if (ADDCALPERSON.equals(operateKey)) {
        	// 权限校验
    		boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),"hsas_calperson","2ITLQ+70M1IZ");
    		if(!hasPerm){
    			this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("核算名单","ExcCalPersonF7List_4", "swc-hsas-formplugin", new Object[0]),ResManager.loadKDString("添加核算人员","ExcCalPersonF7List_5", "swc-hsas-formplugin", new Object[0])));
    			return;
    		}

        	Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            DynamicObject taskDy = CalPayrollTaskHelper.queryTaskInfoById(payrolltaskId);
            if (taskDy == null) {
            	this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。", "CalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // An approved task can no longer take new people, so the add stops here.
            if (CalPayrollTaskStateEnum.APPROVALED.getCode().equals(taskDy.getString("taskstatus"))) {
            	this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务已审批通过，无法添加核算人员。", "CalPersonF7List_2", "swc-hsas-formplugin", new Object[0]));
                return;
            }

            logger.info("添加核算人员开始时间:{}", SWCDateTimeUtils.format(new Date()));
            // 校验锁定状态
        	String errorCode = CalPersonHelper.checkLock(payrolltaskId);
        	if(SWCStringUtils.isNotEmpty(errorCode)){
        		this.getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
        		return;
        	}

            ListSelectedRowCollection rows = getSelectedRows();
            // The filter helpers below remove entries from this list in place.
            List<Long> ids = rows.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
            // 记录添加进度
            CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
            // Total and remain both start at the selected count, for example 5 and 5; the filter
            // steps later recompute fail, finish and remain from the fail map.
            progress.setTotal(ids.size());
            progress.setRemain(ids.size());
            progress.setStartDate(new Date());
            progress.setStatus(0);
            progress.setFileIds(ids);
            // 非常见任务, 过滤已添加的人员
            if("0".equals(taskDy.getString("tasktype"))){
            	filterAlreadyAddPerson(payrolltaskId, ids, progress);
            }
            // 常见任务且限制添加时，过滤同期间未添加过的人员
            else if("1".equals(taskDy.getString("tasktype"))){
            	if(taskDy.getBoolean("islimitadd")){
            		filterCommonNotAddPerson(payrolltaskId, ids, progress);
            	}
            }
            // 过滤停缓发档案
        	ids = filterOnHold(taskDy.getDate("startdate"), taskDy.getDate("enddate"), ids, progress);

            // 获取符合条件的核算档案版本ID
            List<Long> fileVids = getEXCFileVids(taskDy, ids, progress);
            
            // 记录添加进度
            SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", payrolltaskId), progress);
            
            // A non-empty return code means the add failed; the page stays open and "isAdd" stays
            // unset, so closing the page later releases the lock.
            errorCode = (String) SWCMServiceUtils.invokeSWCService("hscs",
            		"ICalPersonService", "addCalPerson", new Object[] { payrolltaskId, fileVids, true});
    		if(SWCStringUtils.isNotEmpty(errorCode)){
    			this.getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
    			return;
    		}

            // 显示执行进度条
            CalPersonHelper.showAddPersonProgress(payrolltaskId, taskDy.getString("name"), this.getView().getParentView(), false ,true);
            
            // 保存避免重复释放锁
            this.getPageCache().put("isAdd", Boolean.TRUE.toString());
            // 通知父页面并关闭当前页面
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }
	
	/**
	 * Removes from ids, in place, each file already added in the same period and records it in the
	 * fail map. Example: ids [1,2,3] with same-period [2] leaves [1,3] and fails 2. Progress
	 * counters are not updated here.
	 */
	private void filterAlreadyAddPerson(Long payrolltaskId, List<Long> ids, CalPersonAddProgressInfo progress){
        // 同期间已添加过的人员不可再添加
        List<Long>  fileIdsByTask = CalPersonHelper.getSamePeriodFileIdsByTask(payrolltaskId);
        List<Long> existList = ids.stream().filter(fileIdsByTask::contains).collect(Collectors.toList());
        ids.removeAll(existList);
        // 非常见任务：任务内已存在此档案
		for(Long fileId: existList){
            progress.getFailMap().put(fileId, ResManager.loadKDString("当前任务类型不可添加此档案。", "ExcCalPersonF7List_3", "swc-hsas-formplugin", new Object[0]));
		}
	}

	/**
	 * Keeps only files already added in the same period, the reverse of filterAlreadyAddPerson.
	 * Example: ids [1,2,3] with same-period [2] leaves [2] and fails 1 and 3.
	 */
	private void filterCommonNotAddPerson(Long payrolltaskId, List<Long> ids, CalPersonAddProgressInfo progress){
        // 同期间未添加过的人员不可添加
        List<Long>  fileIdsByTask = CalPersonHelper.getSamePeriodFileIdsByTask(payrolltaskId);
        List<Long> notExistList = ids.stream().filter(o -> !fileIdsByTask.contains(o)).collect(Collectors.toList());
        ids.removeAll(notExistList);
		// 不符合同期间限制的人员
		for(Long fileId: notExistList){
            progress.getFailMap().put(fileId, ResManager.loadKDString("当前任务类型不可添加此档案。", "ExcCalPersonF7List_3", "swc-hsas-formplugin", new Object[0]));
		}
	}

	/**
	 * 过滤停缓发的档案
	 */
	private List<Long> filterOnHold(Date taskStartDate, Date taskEndDate, List<Long> fileIds, CalPersonAddProgressInfo progress){
		// The result is built in a HashSet, so duplicates collapse and the input order is not
		// kept.
		Set<Long> retSalaryFileIdSet = new HashSet<>(fileIds.size());
		SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
		QFilter filter = new QFilter("salaryfile.id", "in", fileIds);
        DynamicObjectCollection onHoldFileDyArr = onHoldFileHelper.queryOriginalCollection("salaryfile.id,status,startdate,isallowcal", filter.toArray(), "createtime asc");
        // With no hold records, the input list itself is returned and the progress counters are
        // left as they were.
        if(onHoldFileDyArr == null || onHoldFileDyArr.size() == 0){
            return fileIds;
        }
        // Records are grouped per file in the query's createtime ascending order, so the loop
        // below sees older records first.
        Map<Long, List<DynamicObject>> onHoldMap = new HashMap<Long, List<DynamicObject>>(16);
    	for(DynamicObject onHoldFileObj: onHoldFileDyArr){
    		Long salaryFileId = onHoldFileObj.getLong("salaryfile.id");
    		List<DynamicObject> onHoldFileList = onHoldMap.get(salaryFileId);
    		if(onHoldFileList == null){
    			onHoldFileList = new ArrayList<DynamicObject>(10);
    		}
    		onHoldFileList.add(onHoldFileObj);
    		onHoldMap.put(salaryFileId, onHoldFileList);
    	}
    	// Each record of a file can add or remove it, so the last deciding record wins. A file
    	// with records but no deciding one, for example only null start dates or unlisted
    	// statuses, is left out and counted as on hold.
    	for(Long salaryFileId: fileIds){
    		List<DynamicObject> onHoldFileList = onHoldMap.get(salaryFileId);
    		if(onHoldFileList == null || onHoldFileList.size() == 0){
    			retSalaryFileIdSet.add(salaryFileId);
    		} else {
            	for(DynamicObject onHoldFileObj: onHoldFileList){
                    String isAllowCal = onHoldFileObj.getString("isallowcal");
                    // A record that allows calculation includes the file whatever its status.
                    if (SWCStringUtils.equals(isAllowCal, "1")){
                        retSalaryFileIdSet.add(salaryFileId);
                        continue;
                    }
            		String status = onHoldFileObj.getString("status");
            		if(SWCStringUtils.equals(status, " ")
            				|| SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))){
            			retSalaryFileIdSet.add(salaryFileId);
            		} else if (SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))
            				|| SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))
            				|| SWCStringUtils.equals(status, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))){
            			Date startDate = onHoldFileObj.getDate("startdate");
                        if (startDate == null) {
                            continue;
                        }
                        // Both dates are moved to 23:59:59, so only the day is compared; a hold
                        // starting on the task's end day is not later, so the file is excluded.
                        startDate = HandleProrationHelper.replaceDateTime(startDate, "23:59:59");
             		    taskEndDate = HandleProrationHelper.replaceDateTime(taskEndDate, "23:59:59");
      	                if(startDate.getTime() > taskEndDate.getTime()){
      	                	// 在核算周期结束后才停发生效
      	                	retSalaryFileIdSet.add(salaryFileId);
                		} else {
                			retSalaryFileIdSet.remove(salaryFileId);
                		}

            		}
            	}
            }
    	}
    	// The files here were already filtered by the earlier steps, so a file gets at most one
    	// fail entry.
    	for(Long salaryFileId: fileIds){
    		if(!retSalaryFileIdSet.contains(salaryFileId)){
    			 progress.getFailMap().put(salaryFileId, ResManager.loadKDString("档案已被停缓发。", "ExcCalPersonF7List_2", "swc-hsas-formplugin", new Object[0]));
    		}
    	}
        // 更新执行进度
    	progress.setFail(progress.getFailMap().size());
    	progress.setFinish(progress.getFailMap().size());
    	progress.setRemain(progress.getTotal() - progress.getSuccess() - progress.getFail());
    	return new ArrayList<>(retSalaryFileIdSet);
	}

	/**
	 * 获取核算任务的档案版本ID
	 * 可能存在多个版本，只取bsed最大版本
	 */
	private List<Long> getEXCFileVids(DynamicObject taskDy, List<Long> fileIds, CalPersonAddProgressInfo progress){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Matching on boid selects every version of the chosen files; the conditions below keep
        // only versions usable for this task.
        QFilter qFilter = new QFilter("boid", "in", fileIds);
        // 数据版本的当前版本的过滤条件
        BaseDataHisHelper.addHisVerFilter(qFilter);
        // 仅取有效数据状态
        qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        qFilter.and("paystatus", "=", "1");//工资发放状态为开启
        qFilter.and("salaryfile.status", "=", "C");//主表确认态才能添加
        // 添加有效（薪资发放有效期与核算周期有交集） 的过滤条件
        qFilter.and(getDateFilter(taskDy.getDate("startdate"), taskDy.getDate("enddate")));
        Set<Long> fileIds2 = new HashSet<>(fileIds.size());
        List<Long> fileVids = new ArrayList<>(fileIds.size());
		// Sorted by boid, then newest effective date first, so the first row for each boid is its
		// latest qualifying version; later rows fail fileIds2.add and are skipped.
		DataSet dataSet = helper.queryDataSet("getSalaryFileVid", "id,boid,bsed", qFilter.toArray(), "boid asc,bsed desc");
		try {
			while(dataSet.hasNext()){
				Row row = dataSet.next();
				if(fileIds2.add(row.getLong("boid"))){
					fileVids.add(row.getLong("id"));
				}
			}
		} finally {
			dataSet.close();
		}
		// This also shrinks the caller's list. Example: fileIds [1,2] with rows only for 1 returns
		// 1's version id and leaves [2], which is recorded as a failure.
		fileIds.removeAll(fileIds2);
        for (Long fid:fileIds) {
            progress.getFailMap().put(fid, ResManager.loadKDString("无符合添加条件的档案版本。", "ExcCalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
        }
        // 更新执行进度
        progress.setFail(progress.getFailMap().size());
        progress.setFinish(progress.getFailMap().size());
        progress.setRemain(progress.getTotal() - progress.getSuccess() - progress.getFail());
        return fileVids;
    }

    /**
     * 档案版本有效期与核算周期有交集：
     * 生效日期 <= 核算结束日期，且失效日期 >= 核算开始日期或失效日期为空
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
    	QFilter brledFilter = new QFilter("bsled", ">=", startDate);
    	QFilter filter = new QFilter("bsed", "<=", endDate);
    	// The null check is or-ed onto the end-date condition before that condition is and-ed,
    	// giving bsed <= end AND (bsled >= start OR bsled is null); if it were or-ed onto the
    	// combined filter, open-ended versions would skip the start-date check.
    	brledFilter.or(QFilter.isNull("bsled"));
    	filter.and(brledFilter);
        return filter;
    }
    
    @Override
    public void pageRelease(EventObject e) {
        // 未添加人员时页面关闭，释放任务锁
    	if(SWCStringUtils.isEmpty(this.getPageCache().get("isAdd"))){
    		Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(payrolltaskId), CalPersonOperationEnum.OP_ADDEXCCALPERSON.getOperationKey());	
    	}
    	super.pageRelease(e);
    }
}
