/*
 * Updates the pay settings of the salary files that match one position record during a cloud
 * collaboration run. afterAssembleData finds the position record in the assembled data and stores
 * its id, the effective date, the assembled data and the common parameters in instance fields.
 * execute then matches salary files for that position as of the effective date and passes their
 * ids to UpdatePaySettingService. It splits the service's errors into blocking messages, which it
 * returns, and warnings, which it appends to the execution context. Because execute reads only
 * these fields, afterAssembleData must first run on the same instance and find a position record.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 云协同薪资发放设置更新插件：
 * 更新薪资发放设置
 */
public class CloudCollaSalaryFilePaySettingAssemblePlugin implements AbstractCloudCollaExecutePlugin {

	private static final Log LOGGER = LogFactory.getLog(CloudCollaSalaryFilePaySettingAssemblePlugin.class);
	
	/**
	 * Id of the position record taken from the assembled data; it is the key that salary files are
	 * matched on.
	 */
	private Long depEmpId;

	/**
	 * Date that salary files are matched against, read from the effectTime common parameter; when
	 * it is null the error message shows an empty date.
	 */
	private Date effectTime;
	
	/**
	 * Kept because execute receives neither map: it needs the assembled records to build error
	 * text and the common parameters to reach the execution context under executeInfo.
	 */
	private Map<String, List<DynamicObject>> assembleSaveData;
	
	private Map<String, Object> commonParams;
	
	@Override
	public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult,
			Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, 
			Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
		LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.afterAssembleData start...");
		
		List<String> result = new ArrayList<>(10);
        
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        
        // Without a position record nothing is stored and the fields keep whatever values they
        // held before; both return paths give an empty list, so this step never blocks the run.
        Optional<DynamicObject> currentEntity = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
        if (!currentEntity.isPresent()) {
        	LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.depEmp is null...");
            return result;
        }
        DynamicObject depEmp = currentEntity.get();
        depEmpId = depEmp.getLong("id");
        
        effectTime = (Date) commonParams.get("effectTime");
        
        this.assembleSaveData = assembleSaveData;
        
        this.commonParams = commonParams;
        
        LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.afterAssembleData end...");
		
		return result;
	}

	@Override
	public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
		LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.execute start...");
		List<String> result = new ArrayList<>(10);
		List<String> warnList = new ArrayList<>(10);
        
		//是否更新银行卡
		Boolean isHandUpdateBankCard = MapUtils.getBoolean(ruleEngineData, "hsas_paysetting_isupdate");
		LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.isHandUpdateBankCard is: {}...", isHandUpdateBankCard);
		
		// matchSalaryFiles throws a KDBizException when no file matches, which ends execute before
		// the update service is called.
		List<DynamicObject> salaryFiles = matchSalaryFiles();
		List<Long> salaryFileIds = salaryFiles.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
		LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.salaryFiles size: {}...", salaryFiles.size());
		
		UpdatePaySettingService service = new UpdatePaySettingService();
		// The rule engine flag is passed on unchanged; MapUtils.getBoolean gives null when the key
		// is absent.
		UpdatePaySettingResult updatePaySettingResult = service.synUpdatePaySetting(salaryFileIds, isHandUpdateBankCard);
		
		List<UpdateErrorResult> errorList = updatePaySettingResult.getErrorList();
		
		if (CollectionUtils.isNotEmpty(errorList)) {
			LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.errorList size: {}...", errorList.size());
			
			for (UpdateErrorResult errorResult : errorList) {
				String errCode = errorResult.getErrorEnum().getCode();
				// Error and FatalError results are blocking unless their code is NOT_UPDATE_RULE
				// or NOT_UPDATE_BANK_CARD. For example, a FatalError with code
				// NOT_UPDATE_BANK_CARD goes to warnList, while a FatalError with any other code
				// goes to result. Info and Warning results always go to warnList.
				switch (errorResult.getErrorLevel()) {
				case Error:
				case FatalError:
					if (UpdatePaySettingErrorEnum.NOT_UPDATE_RULE.getCode().equals(errCode)
							|| UpdatePaySettingErrorEnum.NOT_UPDATE_BANK_CARD.getCode().equals(errCode)) {
						warnList.add(errorResult.getErrorReason());
					} else {
						result.add(errorResult.getErrorReason());
					}
					break;
				case Info:
				case Warning:
					warnList.add(errorResult.getErrorReason());
					break;
				default:
				}
			}
			LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.result size: {}...", result.size());
			LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.warnList size: {}...", warnList.size());
		} else {
			// With no itemized errors, a nonzero fail count still adds one generic blocking
			// message, so a failed call without details is not treated as success.
			if (updatePaySettingResult.getFailNum() != 0) {
				LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin. Invoke synUpdatePaySetting Fail!");
				result.add(ResManager.loadKDString("更新发放设置执行异常，请联系系统管理员。", "CloudCollaSalaryFilePaySettingAssemblePlugin_2", "swc-hsas-formplugin"));
			}
		}

		// Warnings are not returned; they are added to the context's warning messages, so the
		// returned list holds only blocking errors.
		if(CollectionUtils.isNotEmpty(warnList)){
			CollaRuleExecuteContext context = (CollaRuleExecuteContext) commonParams.get("executeInfo");
			context.getWarnMsgs().addAll(warnList);
		}
		LOGGER.info("[colla][paysetting] CloudCollaSalaryFilePaySettingAssemblePlugin.execute end...");
		return result;
	}
	
	/**
	 * Sends one match request built from the stored position id and effectTime as endDate, and
	 * reads only the first entry of the reply.
	 */
	private List<DynamicObject> matchSalaryFiles() {
		CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        
        //1.把岗位项、生效日期参数，作为匹配薪资档案传入组件进行匹配，
        Map<String,Object> fileParam = new HashMap<>(2);
        fileParam.put("depEmpId", depEmpId);
        fileParam.put("endDate", effectTime);

		SalaryFileServiceHelper fileHelper = new SalaryFileServiceHelper();
        List<Map<String, Object>> fileResult = fileHelper.matchSalaryFile(Collections.singletonList(fileParam));
        //2.校验匹配到的薪资档案结果
        int queryRowCount = (int)fileResult.get(0).getOrDefault("queryRowCount",0);
        if (queryRowCount == 0) {
        	//抛出异常：“{0}（{1}）：岗位({2})在{3}不存在薪资档案，无法更新薪资发放设置。”
        	Optional<DynamicObject> depEmpObjectOp = helper.getCurrentEntity(assembleSaveData, "hsas_depemp");
        	Optional<DynamicObject> employeeObjectOp = helper.getCurrentEntity(assembleSaveData, "hsas_employee");
        	Optional<DynamicObject> personObjectOp = helper.getCurrentEntity(assembleSaveData, "hsas_personhr");
        	
        	String msg = ResManager.loadKDString("{0}（{1}）：岗位({2})在{3}不存在薪资档案，无法更新薪资发放设置。",
        			"CloudCollaSalaryFilePaySettingAssemblePlugin_0", "swc-hsas-formplugin",
        			personObjectOp.isPresent() ? personObjectOp.get().getString("name") : "",
    				employeeObjectOp.isPresent() ? employeeObjectOp.get().getString("empnumber") : "", 
    				depEmpObjectOp.isPresent() ? depEmpObjectOp.get().getString("number") : "", 
    				effectTime == null ? "" : SWCDateTimeUtils.format(effectTime, "yyyy-MM-dd")
       		);
        	throw new KDBizException(msg);
        } 
        return (List<DynamicObject>) fileResult.get(0).get("matchSalaryFileVers");
	}
}
