/*
 * Creates person change records for the salary file that matches a position when a collaboration
 * rule fires. afterAssembleData checks the change date of the first person change record from the
 * field rule result. It stores the position id, that date, the assembled data and the task center
 * class in fields, and attaches a task center reference to the record. execute then matches
 * exactly one salary file for each record it receives and collects the salary file, change reason,
 * change date and task center into parameters. These are handed to PersonChangeService in one
 * batch. The fields link the two calls, so afterAssembleData must run first on the same instance.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.personchange.PersonChangeService;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

import org.apache.commons.collections4.MapUtils;

/**
 * 云协同人员变动插件
 */
public class CloudCollaSalaryFilePersonChangeAssemblePlugin implements AbstractCloudCollaExecutePlugin {
	
	private static final Log LOGGER = LogFactory.getLog(CloudCollaSalaryFilePersonChangeAssemblePlugin.class);
	
	private Long depEmpId;

	/**
	 * Date used for salary file matching in execute. It comes from the first person change record
	 * only, so every record in execute is matched against this same date.
	 */
	private Date changeDate;
	
	private Map<String, List<DynamicObject>> assembleSaveData;
	
	/**
	 * Task center class from the execution context, copied into every parameter map built in
	 * execute.
	 */
	private String taskCenterClass;
	
	@Override
	public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult,
			Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, 
			Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
		LOGGER.info("[colla][personchange] CloudCollaSalaryFilePersonChangeAssemblePlugin.afterAssembleData start...");
		List<String> result = new ArrayList<>();
        
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        
        // Without a position record the method returns before reading the change date, so no
        // record is checked, linked to a task center or written back.
        Optional<DynamicObject> depEmpOp = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
        if (!depEmpOp.isPresent()) {
            LOGGER.info("[colla] 0. CloudSalaryFileFlowInHandler: depEmp == null");
            return result;
        }
        DynamicObject depEmpObject = depEmpOp.get();
        
        //1.读取人员变动记录的变动日期
        List<DynamicObject> personchanges = (List<DynamicObject>) fieldRuleResult.get("hsas_personchange");
		// Only the first record's change date is checked and kept.
		DynamicObject personChange = personchanges.get(0);
		Date fieldRuleChangeDate = personChange.getDate("changedate");
		
		//变动日期非空校验
		if (fieldRuleChangeDate == null) {
			String msg = ResManager.loadKDString("变动日期为空，无法生成人员变动记录。", 
					"CloudCollaSalaryFilePersonChangeAssemblePlugin_0", "swc-hsas-formplugin");
            throw new KDBizException(msg);
        }
		
		depEmpId = depEmpObject.getLong("id");
		changeDate = fieldRuleChangeDate;
		
		this.assembleSaveData = assembleSaveData;
		
		// An empty task center object that carries only the context's task center id is enough for
		// execute to read taskcenter.id from the record.
		DynamicObject taskcenter  = new SWCDataServiceHelper("hpdi_taskcenter").generateEmptyDynamicObject();
		taskcenter.set("id", ((CollaRuleExecuteContext)commonParams.get("executeInfo")).getTaskCenterId());
		personChange.set("taskcenter",taskcenter);

		((CollaRuleExecuteContext) commonParams.get("executeInfo")).getMsgEntity();
		taskCenterClass = ((CollaRuleExecuteContext)commonParams.get("executeInfo")).getTaskCenterClass();
        // Replaces the entry under the trigger object's name with the list whose first record now
        // holds the task center reference.
        assembleSaveData.put(currentTriggerObjectName, personchanges);
		return result;
	}
	
	/**
	 * 根据变动日期和岗位，匹配对应的薪资档案，生成人员变动记录
	 */
	@Override
	public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
		LOGGER.info("[colla][personchange] CloudCollaSalaryFilePersonChangeAssemblePlugin.execute start...");
		List<String> result = new ArrayList<>(10);
		// An empty or null list ends the call with no matching and no service call.
		if (CollectionUtils.isEmpty(executeData)) {
			return result;
		}
		//存储生成人员变动记录入参的集合
		List<Map<String,Object>> genPersonParams = new ArrayList<>(10);
		Map<String, Object> genPersonParam = null;
		for (DynamicObject dataEntity : executeData) {
			//匹配薪资档案
			matchSalaryFile(dataEntity);
			
			// Reason and date are read from the record itself, while matching used the stored
			// field date. A record whose reason id is 0 or whose date is null is skipped without a
			// message.
			Long changeReason = dataEntity.getLong("changereason.id");
			Date changeDate = dataEntity.getDate("changeDate");
			long taskCenterId = dataEntity.getLong("taskcenter.id");
			LOGGER.info("[colla][personchange] CloudCollaSalaryFilePersonChangeAssemblePlugin.execute for...{}...{}", changeReason, SWCDateTimeUtils.format(changeDate));
			if (changeReason != 0L && changeDate != null) {
				genPersonParam = new HashMap<>(16);
				genPersonParam.put("salaryFileId", dataEntity.getLong("salaryfile.id"));
				genPersonParam.put("changeReasonId", changeReason);
				genPersonParam.put("changeDate", changeDate);
				genPersonParam.put("taskCenterId", taskCenterId);
				genPersonParam.put("taskCenterClass",taskCenterClass);
				genPersonParams.add(genPersonParam);
			}
		}
		// All collected parameters go to the service in one call. When success is false, the
		// service's message entry becomes the single returned message; success adds nothing.
		if (!genPersonParams.isEmpty()) {
			//创建人员变动记录
			PersonChangeService personChangeService = new PersonChangeService();
			Map<String, Object> rstMap = personChangeService.genPersonChangeForColla(genPersonParams);
			if (!MapUtils.getBoolean(rstMap, "success")) {
				result.add(MapUtils.getString(rstMap, "message"));
			}
		}
		LOGGER.info("[colla][personchange] CloudCollaSalaryFilePersonChangeAssemblePlugin.execute end");
		return result;
	}

	/**
	 * Matches on the stored position id and change date, not on the values of the given record,
	 * and writes the result into that record's salaryfile field.
	 */
	private void  matchSalaryFile(DynamicObject personChange){
		CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        
        //1.把岗位项、变动日期参数，作为匹配薪资档案传入组件进行匹配，
		SalaryFileServiceHelper fileHelper = new SalaryFileServiceHelper();
        Map<String,Object> fileParam = new HashMap<>(2);
        fileParam.put("depEmpId", depEmpId);
        fileParam.put("endDate", changeDate);
        List<Map<String, Object>> fileResult = fileHelper.matchSalaryFile(Collections.singletonList(fileParam));
        
        //异常提示信息参数
        Optional<DynamicObject> employeeOp = helper.getCurrentEntity(assembleSaveData, "hsas_employee");
        String empNumber = employeeOp.isPresent() ? employeeOp.get().getString("empnumber") : "";
        Optional<DynamicObject> personOp = helper.getCurrentEntity(assembleSaveData, "hsas_personhr");
    	String personName = personOp.isPresent() ? personOp.get().getString("name") : "";
    	Optional<DynamicObject> depEmpOp = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
    	String depEmpNumber = depEmpOp.isPresent() ? depEmpOp.get().getString("number") : "";
    			
        //2.校验匹配到的薪资档案结果
        int queryRowCount = (int)fileResult.get(0).get("queryRowCount");
        if (queryRowCount == 1) {
			List<DynamicObject> matchSalaryFileVers = (List<DynamicObject>) fileResult.get(0).get("matchSalaryFileVers");
			personChange.set("salaryfile", matchSalaryFileVers.get(0));
        }else if (queryRowCount == 0) {
        	//抛出异常：“{0}（{1}）：岗位({2})在{3}不存在薪资档案，无法生成人员变动记录。”
        	String msg = ResManager.loadKDString("{0}（{1}）：岗位({2})在{3}不存在薪资档案，无法生成人员变动记录。",
        			"CloudCollaSalaryFilePersonChangeAssemblePlugin_1", "swc-hsas-formplugin", 
        			personName, empNumber, depEmpNumber, SWCDateTimeUtils.format(changeDate, "yyyy-MM-dd")
       		);
        	throw new KDBizException(msg);
        }else if (queryRowCount >= 2) {
        	//抛出异常：“{0}（{1}）：岗位({2})在{3}存在多个薪资档案，无法生成人员变动记录。”
        	String msg = ResManager.loadKDString(
    				"{0}（{1}）：岗位({2})在{3}存在多个薪资档案，无法生成人员变动记录。", 
    				"CloudCollaSalaryFilePersonChangeAssemblePlugin_2", "swc-hsas-formplugin",
    				personName, empNumber, depEmpNumber, SWCDateTimeUtils.format(changeDate, "yyyy-MM-dd")
    		);
            throw new KDBizException(msg);
        }
	}
}
