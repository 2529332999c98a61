/*
 * Base class for list operations on calculation persons: it checks the selection and data
 * permissions, builds a payroll task context, runs validation hooks, executes the operation, and
 * releases the distributed lock afterwards. beforeDoOperation maps the operate key to a
 * CalPersonOperationEnum and only acts on those in operationKey(). It either restores the context
 * from the page cache on a callback pass or builds it from the selected rows grouped by payroll
 * task. It then lets the subclass validate the first valid task and handles the Confirm and Cancel
 * outcomes. The fields calPersonOperationEnum and calPayRollTaskContext, together with the JSON
 * cached under "calPayRollTaskContext", carry state between these passes. afterDoOperation
 * releases the lock, calls the subclass hook and refreshes the list.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * 引导向导的列表基类，提供校验功能
 * 添加公共的权限逻辑，保留个性处理的方式
 */
public abstract class AbstractCalPersonList extends AbstractCalPersonOperation {
	private final static Log logger = LogFactory.getLog(AbstractCalPersonList.class);

	/**
	 * Default returns true, so the list refreshes after every handled operation; subclasses return
	 * false to skip the refresh.
	 */
	protected boolean afterOperationUpdateView(CalPersonOperationEnum calPersonOperationEnum) {
		return true;
	};
	
	/**
	 * 操作后统一处理
	 */
	protected void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
		
	};
	
    @Override
	public void pageRelease(EventObject eventObject) {
		CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
		// On page close, the lock is released only when a context exists, its operation is one
		// this list handles, and no "invokeOperation" marker is in the page cache.
		if (calPayRollTaskContext != null && operationKey().contains(calPayRollTaskContext.getCalPersonOperationEnum())
				&& getPageCache().get("invokeOperation") == null) {
			releaseDistributedLock(calPayRollTaskContext);
		}
	}
    
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		
		this.calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
		// An unknown operate key yields null, and the operation then proceeds without any of this
		// handling.
		if (this.calPersonOperationEnum == null) {
			return;
		}
		
		if (operationKey().contains(this.calPersonOperationEnum)) {
			OperateOption operateOption = batchOpCompleted(formOperate);
			// Null means the batch framework reports this batch as completed, so validation and
			// execution are not repeated.
			if (operateOption == null) {
			    return;
			}
			if (this.calPayRollTaskContext == null) {
				// On a callback pass the context is read back from the JSON cached by an earlier
				// pass of this method rather than rebuilt from the selection.
				if (operateOption.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
					this.calPayRollTaskContext = SerializationUtils
							.fromJsonString(getView().getPageCache().get("calPayRollTaskContext"),
									CalPayRollTaskContext.class);
				} else {
					ListSelectedRowCollection listSelectedData = ((ListView) getView()).getSelectedRows();
					// For operations that need a selection, an empty selection cancels with a tip.
					if (isSelectData() && listSelectedData.size() <= 0) {
						getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractCalPayRollTaskList_8",
								"swc-hsas-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					// Primary keys of all selected rows; these are used as they are when
					// isSelectData() is false.
					Set<Long> fitDataRuleIds = listSelectedData.stream().map(o -> {
						return (Long) o.getPrimaryKeyValue();
					}).collect(Collectors.toSet());
					if (isSelectData()) {
						// 数据权限校验
						fitDataRuleIds = CalPersonListHelper.getFitDataRuleIds(
								RequestContext.get().getCurrUserId(), 
								"/UHMBBGZQ65X", 
								"hsas_calperson",
								this.calPersonOperationEnum.getPermission(),
								listSelectedData.getPrimaryKeyValues()
								);
						if(fitDataRuleIds.size() < 1) {
							getView().showErrorNotification(
									MessageFormat.format(
											ResManager.loadKDString("您没有“{0}”“核算名单”的数据规则权限，请联系管理员。",
													"AbstractCalPersonList_0", "swc-hsas-formplugin", new Object[0]),
											this.calPersonOperationEnum.getOperationName()));
							args.setCancel(true);
							return;
						}
					}
					// Permitted ids are grouped by payroll task for the current task id, and the
					// context is then split into valid and invalid data; with no valid data,
					// cancelOperation shows the reason.
					Map<Long, CalPayRollTask> selectCalPayRollTaskMap = CalPayRollTaskCalHelper
							.groupCalPayRollTask(getCalTaskId(), fitDataRuleIds);
					initCalPayRollTaskContext(selectCalPayRollTaskMap);
					if (this.calPayRollTaskContext.getValidDatas().size() <= 0) {
						cancelOperation(args);
						return;
					}
				}
			}
			// Only the first valid task drives the subclass validation and the Confirm or Cancel
			// decision below.
			CalPayRollTask calPayRollTask = this.calPayRollTaskContext.getValidDatas().get(0);
			// 校验相关处理
			beforeDoOperation(args, calPayRollTask);
			// Confirm resets the state to OK and caches the context before cancelling this pass;
			// the CallBackInvoke branch above is what reads the cached context back.
			if (CalPayRollTask.CancelEnum.Confirm == calPayRollTask.getCancelEnum()) {
				calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.OK);
				getView().getPageCache().put("calPayRollTaskContext",
						SerializationUtils.toJsonString(this.calPayRollTaskContext));
				args.setCancel(true);
				return;
			}
			
			// Cancel stops the operation and releases the lock held for this context.
			if (CalPayRollTask.CancelEnum.Cancel == calPayRollTask.getCancelEnum()) {
				args.setCancel(true);
				releaseDistributedLock(this.calPayRollTaskContext);
				return;
			}
			operateOption.setVariableValue("langCode", Lang.get().getLangTag());
			// The operation receives the current language tag and a batch size of 5000.
			operateOption.setVariableValue("batchop_batchsize", String.valueOf(5000));
			// Subclass validation may already have cancelled the args; execute runs and the
			// context is cached only if it did not.
			if (!args.cancel) {
				execute();
				getView().getPageCache().put("calPayRollTaskContext",
						SerializationUtils.toJsonString(this.calPayRollTaskContext));
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// The field is set again from the after-event's key, because this call may come from a
		// different pass than beforeDoOperation.
		this.calPersonOperationEnum = CalPersonOperationEnum.getCalOperationEnum(operateKey);
		
		if (this.calPersonOperationEnum == null) {
			return;
		}
		
		if (operationKey().contains(this.calPersonOperationEnum)) {
			// 分布式锁解开
			if (operationMutex()) {
				logger.info("afterDoOperation：releaseDistributedLock");
				releaseDistributedLock();
			}
			// 操作后相关处理
			afterDoOperation(afterDoOperationEventArgs, getCalPayRollTaskContext());
			
			// The refresh runs after the subclass hook unless afterOperationUpdateView returns
			// false for this operation.
			if (operationKey().contains(this.calPersonOperationEnum)
				&& afterOperationUpdateView(this.calPersonOperationEnum)) {
				getView().invokeOperation("refresh");
			}
		}	
	}

    /**
     * 校验之后取消操作
     */
    @Override
    protected void cancelOperation(BeforeDoOperationEventArgs args) {
        // Only the first invalid task's message is shown; this expects at least one invalid entry
        // in the context.
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        getView().showTipNotification(invalidDatas.get(0).getCalPayRollTaskValidatorErrorMsg());
        args.setCancel(true);
    }

    private OperateOption batchOpCompleted(FormOperate formOperate) {
    	OperateOption operateOption = formOperate.getOption();
        // The presence of the batchop_completed variable is the signal; its value is not read.
        if (operateOption.tryGetVariableValue("batchop_completed", new RefObject<>())) {
            logger.info("operate batch execute completed");
            return null;
        }
        return operateOption;
    }

    /**
     * 取核算任务Id
     */
    public Long getCalTaskId() {
        // The task id comes from the custom parameter "payrolltaskdataid" of the show parameter.
        return (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
    }

    protected DynamicObject getCalTaskInfo(String selectProperties) {
        // Delegates to the inherited overload, using the current task id.
        return getCalTaskInfo(getCalTaskId(), selectProperties);
    }
}
