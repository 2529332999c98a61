/*
 * Validates rows imported from an Excel template and loads them into the form's "entryentity"
 * grid, then hands the cells to the parent page through an application cache. The import button
 * opens the platform import window, which calls back into this plugin for its configuration, its
 * column metadata, a header check against the form's own columns, and the rows. dataImport runs
 * completeness, type with precision or length, and duplicate-condition checks, stopping at the
 * first failure, before replacing the grid rows and caching them. Column ids read
 * "condition-<type>-<id>" or "result-<type>-<id>", and each column's limits come from JSON
 * definitions in the parent view's page cache.
 */
package kd.swc.hsas.formplugin.web.datagrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 数据分级表新增-批量导入
 *
 */
public class DataGradeBatchImportEdit extends SWCDataBaseEdit implements IDataPort{
	
	/**
	 * Shared logger, used only to record date parse failures in addSubDataRows and reflection
	 * failures in copyList.
	 */
	private static Log log = LogFactory.getLog(DataGradeBatchImportEdit.class);
	
	// 导入最大行数
	private static final int MAXROWCOUNT = 5000;
	
	/**
	 * Runs the base handling first, then reacts only to the "donothing_import" operation by
	 * opening the import start page with this plugin passed as the IDataPort.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		
		// 导入数据按钮
		if (SWCStringUtils.equals(operateKey, "donothing_import")) {
			// 打开导入界面
			IDataPort.openImportWindow(this.getView(), this, ResManager.loadKDString("数据分级表批量导入起始页", "DataGradeBatchImportEdit_1", "swc-hsas-formplugin"));
		}
		
	}
	
	// 第3步：导入实数据
	@Override
	public void dataImport(DataImportEvent evt) {
		
		// Index 0 of the head holds the field id of each column and index 2 a caption row whose
		// names appear in error messages, so the head must have at least three rows.
		List<Map<Integer, String>> dataHead = evt.getDataHead();
		
		// 字段标识列
		Map<Integer, String> colMap = dataHead.get(0);
		
		// excel中的表头
		Map<Integer, String> nameMap = dataHead.get(2);
		
		// Each row maps column index to cell text and also carries the Excel row number under
		// EntryImportContext.EXCEL_ROW_NUMBER, which the checks read for error reports.
		List<Map<Integer, String>> dataRow = evt.getDataRow();
		
		// 进度处理器，用于记录进度和行错误
		ProgressHandler processHandler = evt.getProcessHandler();
		
		// 校验导入数据
		boolean checkResult = checkImportData(colMap, nameMap, dataRow, processHandler);
		
		// A failed check has already recorded its row error and progress, so the grid and the
		// cache are left as they were.
		if (!checkResult) {
			return;
		}
		
		// 增加到当前模型中
		this.addSubDataRows(colMap, dataRow);
		
		// Must run after the grid is rebuilt, because it reads the new "entryentity" rows back
		// from the model.
		setGradeDataToCache();
	}
	
	/**
	 * 将设置好的数据分级结果加入到应用缓存中
	 */
	private void setGradeDataToCache() {
		
		// 分级数据缓存
		List<Map<String, Object>> dataList = new ArrayList<>(10);
		
		// These are the rows addSubDataRows just created; each condition or result cell becomes
		// one map in dataList.
		DynamicObjectCollection gradeDatas = this.getModel().getEntryEntity("entryentity");
		
		// With no rows an empty list is still stored under the parent page's key, replacing
		// whatever that key held before.
		if (gradeDatas == null || gradeDatas.size() == 0) {
			ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
			String parentPageId = this.getView().getParentView().getPageId();
			// The key joins the parent page id with "_subPageGradeCache", so each parent page has
			// its own entry in the shared "hsas_datagrade_appcache" cache.
			appCache.put(parentPageId + "_subPageGradeCache" , dataList);
			return;
		}
		
		// The condition and result definitions live in the parent view's page cache as JSON array
		// strings.
		SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
		
		String conditionStr = (String)cache.get("conditiondatas", String.class);
		String resultStr = (String)cache.get("resultdatas", String.class);
		
		// fastjson returns null for a null string, so both cache entries must be present for the
		// loops below.
		JSONArray conditionArray =  JSONArray.parseArray(conditionStr);
		
		JSONArray resultArray =  JSONArray.parseArray(resultStr);
		
		// 存放每一个条件和结果的精度，用于进行转化
		Map<String, Integer> accurencyMap = new HashMap<String, Integer>(16);
		
		// Builds a precision lookup keyed exactly like the grid field ids,
		// "condition-<desc>-<id>"; only decimal and amount conditions get an entry, decimal
		// reading "conditionaccuracy" and amount "amtPrecision". For example a decimal condition
		// with id 7 and accuracy 2 maps "condition-<decimal desc>-7" to 2.
		for (int index =0; index< conditionArray.size(); index++) {
			JSONObject conditionObj = conditionArray.getJSONObject(index);
			String id = conditionObj.getString("conditionid");
			String number = conditionObj.getString("number");
			// 值类型描述
			String valueType = this.getValueTypeDesc(number);
			if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
				accurencyMap.put("condition" + "-" + valueType + '-' + id, conditionObj.getInteger("conditionaccuracy"));	
			}else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
				accurencyMap.put("condition" + "-" + valueType + '-' + id, conditionObj.getInteger("amtPrecision"));	
			}
		}
		
		// Same lookup for results, where decimal precision comes from "resultaccuracy" and amount
		// precision from "amtPrecision".
		for (int index =0; index< resultArray.size(); index++) {
			JSONObject resultObj = resultArray.getJSONObject(index);
			String id = resultObj.getString("resultid");
			String number = resultObj.getString("number");
			// 值类型描述
			String valueType = this.getValueTypeDesc(number);
			if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
				accurencyMap.put("result" + "-" + valueType + '-' + id, resultObj.getInteger("resultaccuracy"));
			}else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
				accurencyMap.put("result" + "-" + valueType + '-' + id, resultObj.getInteger("amtPrecision"));
			}
		}
		
		for (DynamicObject dataObj : gradeDatas) {
			// 获取顺序
			DataEntityPropertyCollection properties = dataObj.getDynamicObjectType().getProperties();
			// seq is reset for each row and set only when the seq property is reached, so
			// properties listed before it in the type would be recorded with rownum 0.
			int seq =0;
			for (IDataEntityProperty propertie: properties) {
				String fieldId = propertie.getName();
				if (SWCStringUtils.equals(fieldId, "seq")) {
					seq = dataObj.getInt("seq");
					continue;
				}else if (!fieldId.startsWith("condition-") && !fieldId.startsWith("result-")) {
					continue;
				}
				LocaleString fieldNameLocal = propertie.getDisplayName();
				String fieldName = fieldNameLocal.toString();
				Object value = dataObj.get(fieldId);
				Map<String, Object> dataMap = new HashMap<>(16);
				dataMap.put("rownum", seq);
				dataMap.put("fieldid", fieldId);
				dataMap.put("fieldName", fieldName);
				// setValStr rounds decimal and amount values to the configured precision and
				// formats Date values, so the cache holds text.
				dataMap.put("value", setValStr(value, fieldId, accurencyMap));
				dataList.add(dataMap);
			}
				
		}
		// Same key as the empty case, so the parent always finds the latest import under one
		// entry.
		ISWCAppCache appCache = SWCAppCache.get("hsas_datagrade_appcache");
		String parentPageId = this.getView().getParentView().getPageId();
		appCache.put(parentPageId + "_subPageGradeCache" , dataList);
	}
	
	/**
	 * 按照精度设置数值
	 * @param value  当前字段的值
	 * @param fieldId  字段Id
	 * @param accurencyMap  包含精度的Map
	 * @return  按照精度进行转换后的字符串
	 */
	private String setValStr(Object value, String fieldId,  Map<String, Integer> accurencyMap) {
		
		// value is used through toString, so it must not be null; surrounding spaces are trimmed
		// before parsing.
		String valStr = value.toString().trim();
		// The type is found by searching the field id for the type description text, not by
		// splitting on hyphens as the checks do.
		if (fieldId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc()) || fieldId.contains(DataGradeValueTypeEnum.AMOUNT.getDesc())) {
			// Without a configured precision the trimmed text is returned unchanged.
			Integer precision = accurencyMap.get(fieldId);
			if (precision == null) {
				return valStr;
			}
			BigDecimal decimalVal = new BigDecimal(valStr);
			// HALF_UP rounding to the configured scale, e.g. "12.345" at precision 2 gives "12.35"
			// and "3" gives "3.00"; toPlainString keeps the result free of exponent notation such
			// as "1E+3".
			return decimalVal.setScale(precision, RoundingMode.HALF_UP).toPlainString();
		}else if (fieldId.contains(DataGradeValueTypeEnum.DATE.getDesc()) &&  value instanceof Date) {
			return SWCDateTimeUtils.format((Date)value, "yyyy-MM-dd");
		}
		
		return valStr;
	}
	
	/**
	 * 
	 * 获取值类型的描述
	 * @param number 类型的编码
	 * @return  编码描述
	 */
	private String getValueTypeDesc(String number) {
		
		// Maps a value type code from the cached definitions to the description used inside field
		// ids.
		if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
			// 小数
			return DataGradeValueTypeEnum.DECIMAL.getDesc();
		}else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
			// 金额
			return DataGradeValueTypeEnum.AMOUNT.getDesc();
		}else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())) {
			// 文本
			return DataGradeValueTypeEnum.TEXT.getDesc();
		}else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.INTEGER.getCode())) {
			// 整数
			return DataGradeValueTypeEnum.INTEGER.getDesc();
		}else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DATE.getCode())) {
			// 日期
			return DataGradeValueTypeEnum.DATE.getDesc();
		}
		
		// Unknown codes give null; callers store precisions only for decimal and amount codes, so
		// null never becomes part of a stored key.
		return null;
	}
	
	/**
	 * 校验导入数据
	 * @param colMap 字段表示列
	 * @param nameMap  excel中的表头
	 * @param dataRow excel中数据
	 * @param processHandler 进度处理器
	 */
	public boolean checkImportData(Map<Integer, String> colMap , Map<Integer, String> nameMap
			,List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
		
		// 1.空数据校验
		if(!nullDataCheck(colMap, nameMap, dataRow, processHandler)) {
			// Checks run in a fixed order and stop at the first failing one, each having already
			// reported its own row error; the duplicate check runs last because it parses decimals
			// and dates that dataTypeCheck has already proven parseable.
			return false;
		}
		
		// 数据类型校验
		if(!dataTypeCheck(colMap, nameMap, dataRow, processHandler)) {
			return false;
		}
		
		// 条件值重复校验
		if(conditionValueCheck(colMap, nameMap, dataRow, processHandler)) {
			// conditionValueCheck returns true when a duplicate exists, hence no negation here.
			return false;
		}
		
		// 更新导入进度
		processHandler.updateProgress(dataRow.size(), 0);
		
		// Reached only when all three checks pass, after progress was updated with the full row
		// count as the first argument and zero as the second.
		return true;
	}
	
	
	/**
	 * 用于判断条件的数据不能重复，只要有条件值重合就返回
	 * @param colMap 字段表示列
	 * @param nameMap  excel中的表头
	 * @param dataRow excel中数据
	 * @param processHandler 进度处理器
	 * @return  true: 存在重复的条件值   false：无重复
	 */
	public boolean conditionValueCheck(Map<Integer, String> colMap, Map<Integer, String> nameMap
			,List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
		
		
		// Compares every pair of rows with i before j, up to n(n-1)/2 comparisons; at the 5000-row
		// limit that is about 12.5 million pairs.
		int rowSize = dataRow.size();
		
		// A single row cannot duplicate anything; an empty list also returns false because the
		// loops never run.
		if (rowSize == 1) {
			return false;
		}
		
		// 只保存条件字段在colMap中的
		Map<Integer, String> conditionFieldMap = new LinkedHashMap<Integer, String>(16);	
		
		// Keeps only condition columns, in colMap iteration order; result columns take no part in
		// the duplicate test.
		for (Map.Entry<Integer, String> entry : colMap.entrySet()) {
			String fieldId = entry.getValue();
			if (!fieldId.startsWith("condition-")) {
				continue;
			}
			conditionFieldMap.put(entry.getKey(), entry.getValue());
		}
		
		// The loop below looks up keys 0 to lineSize-1 in this map and in both rows, so it
		// compares the cells at those column indexes.
		int lineSize = conditionFieldMap.size();		
		
		for (int i = 0; i < rowSize - 1; i++) {
			
			Map<Integer, String> preRowMap = dataRow.get(i);
			
			// The Excel row number is stored as text in the row map and parsed here for the
			// message.
			Integer preExcelRow = Integer.valueOf(preRowMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
			
			for (int j = i + 1; j < rowSize; j++) {
				
				Map<Integer, String> lastRowMap = dataRow.get(j);
				
				Integer afterExcelRow = Integer.valueOf(lastRowMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
				
				// 两行条件值是否全部相同
				boolean isMatch = true;
				
				// A pair counts as a duplicate only if every compared condition cell matches; the
				// first difference breaks out and moves on to the next pair.
				for (int m = 0; m < lineSize; m++) {
					String fieldId = conditionFieldMap.get(m);
					// A field id without a hyphen carries no type, so the pair is treated as
					// different.
					if (!fieldId.contains("-")) {
						isMatch = false;
						break;
					}
					
					String preVal = preRowMap.get(m);
					String lastVal = lastRowMap.get(m);
					
					// 直接通过 - 可以知道值是什么类型
					
					String valueType = fieldId.substring(fieldId.indexOf('-') + 1, fieldId.lastIndexOf('-'));
					// 文本
					if (SWCStringUtils.equals(DataGradeValueTypeEnum.TEXT.getDesc(), valueType)) {
						// Text values are compared as strings.
						if (!SWCStringUtils.equals(preVal ,lastVal)) {
							isMatch = false;
							break;
						}
					}
					// 小数或金额
					else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DECIMAL.getDesc(), valueType) 
							|| SWCStringUtils.equals(DataGradeValueTypeEnum.AMOUNT.getDesc(), valueType)) {
						
						// Thousands separators are removed and values compared numerically;
						// compareTo ignores scale, so "1,000", "1000" and "1000.00" are equal.
						preVal = preVal.replace(",","");
						lastVal = lastVal.replace(",","");
						
						BigDecimal preBd = new BigDecimal(preVal);
						BigDecimal lastBd = new BigDecimal(lastVal);
						
						if (preBd.compareTo(lastBd) != 0) {
							isMatch = false;
							break;
						}
						
					}
					// 日期类型
					else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DATE.getDesc(), valueType) ) {
						// Dates are compared by their parsed instant; a parse failure makes the
						// pair count as different instead of aborting the check.
						try {
							Date preDate = SWCDateTimeUtils.parseDate(preVal, "yyyy-MM-dd");
							Date lastDate = SWCDateTimeUtils.parseDate(lastVal, "yyyy-MM-dd");
							
							if (preDate.getTime() != lastDate.getTime()) {
								isMatch = false;
								break;
							}
							
						} catch (ParseException e) {
							isMatch = false;
							break;
						}
						
					}
					
				}
				
				// 发现重复项直接退出
				if (isMatch) {
					// Stops at the first duplicate pair. Progress gets zero and the row count, as
					// in the other failed checks, and the message shows both Excel row numbers
					// plus one while the error is attached to the earlier row's own number; rows
					// numbered 3 and 7 give a message naming 4 and 8.
					processHandler.updateProgress(0, rowSize);
					String msg = MessageFormat.format(ResManager.loadKDString("第{0}行数据与第{1}行数据条件值重复，请重新检查再导入数据。",
							"DataGradeBatchImportEdit_9", "swc-hsas-formplugin"), preExcelRow + 1, afterExcelRow + 1);
					processHandler.putRowError(preExcelRow, msg);
					return true;
				}
				
			}
		}
		return false;
	}
	
	
	/** 
	 * 数据类型校验
	 * @param colMap 字段表示列
	 * @param nameMap  excel中的表头
	 * @param dataRow excel中数据
	 * @param processHandler 进度处理器
	 */
	public boolean dataTypeCheck(Map<Integer, String> colMap , Map<Integer, String> nameMap
			,List<Map<Integer, String>> dataRow,ProgressHandler processHandler) {
		
		// 总行数
		int size = dataRow.size();		
		
		// 得到暂存的条件和结果数据的数据信息
		SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
		
		// Definitions are read once as strings and parsed per cell below; an empty string means no
		// precision or length check on that side.
		String conditionStr = (String)cache.get("conditiondatas", String.class);
		String resultStr = (String)cache.get("resultdatas", String.class);
		
		for (int i= 0; i< size;i++) {
			
			Map<Integer, String> dataMap = dataRow.get(i);
			
			Integer excelRow = Integer.valueOf(dataMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
			
			// 每一行有多少列，每一列都有了值
			int index = colMap.size();
			// Walks column indexes 0 to colMap.size()-1; nullDataCheck has already ensured each
			// index has a cell.
			for (int j =0;j<index;j++) {
				String fieldId = colMap.get(j);
				// A column id without a hyphen ends the check with false and records no row error
				// or progress.
				if (!fieldId.contains("-")) {
					return false;
				}
				// 得到这一列上的类型，通过字符串的截取实现
				String valueType = fieldId.substring(fieldId.indexOf('-') + 1, fieldId.lastIndexOf('-'));
				
				String value = dataMap.get(j);
				try {
					// 取出来的value是字符串类型，按值类型尝试转换
					if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
						// Separators are stripped so "1,234.5" parses; the BigDecimal is built
						// only so that non-numeric text throws, which the catch below reports as a
						// type mismatch.
						value = value.replace(",", "");
						@SuppressWarnings("unused")
						BigDecimal bd =  new BigDecimal(value);
						// The definition id is the text after the last hyphen, e.g.
						// "condition-<desc>-42" gives "42".
						String id = fieldId.substring(fieldId.lastIndexOf('-') + 1);
						// 如果是条件上的字段
						if (fieldId.startsWith("condition")) {
							if (SWCStringUtils.isEmpty(conditionStr)) {
								// With no cached condition definitions the number only has to
								// parse.
								continue;
							}
							// 获取到缓存当中的数据经过json化之后
							JSONArray conditionArray =  JSONArray.parseArray(conditionStr);
							JSONObject dataObj = getObjById(conditionArray, id , "condition");
							// A column whose id has no matching definition skips the precision
							// check.
							if (SWCObjectUtils.isEmpty(dataObj)) {
								continue;
							}
							// Counts digits after the decimal point and rejects more than the
							// allowed accuracy: "1234.567" gives 3 and fails for accuracy 2, while
							// "1234.5" and "1234" pass. A missing accuracy reads as 0 through
							// getIntValue.
							int accuracy = dataObj.getIntValue("conditionaccuracy");
							int flag = 0;
							if (value.indexOf('.') != -1) {
								String decimalNumber = value.substring(value.indexOf('.') + 1);
								flag = decimalNumber.length();
							}
							if (flag > accuracy) {
								processHandler.updateProgress(0, size);
								String msg = MessageFormat.format(
										ResManager.loadKDString("{0}：导入数据的数据精度与设置的不匹配，请重新导入数据。",
												"DataGradeBatchImportEdit_7", "swc-hsas-formplugin"),
										 nameMap.get(j));
								processHandler.putRowError(excelRow, msg);
								return false;
							}
						} else if(fieldId.startsWith("result") 
								&& !SWCStringUtils.isEmpty(resultStr)) {
							
							// The result branch mirrors the condition branch using
							// "resultaccuracy".
							JSONArray resultArray =  JSONArray.parseArray(resultStr);
							
							JSONObject dataObj = getObjById(resultArray, id , "result");
							
							if (SWCObjectUtils.isEmpty(dataObj)) {
								continue;
							}
							int accuracy = dataObj.getIntValue("resultaccuracy");
							int flag = 0;
							if (value.indexOf('.') != -1) {
								String decimalNumber = value.substring(value.indexOf('.') + 1);
								flag = decimalNumber.length();
							}
							if (flag > accuracy) {
								processHandler.updateProgress(0, size);
								String msg = MessageFormat.format(
										ResManager.loadKDString("{0}：导入数据的数据精度与设置的不匹配，请重新导入数据。",
												"DataGradeBatchImportEdit_7", "swc-hsas-formplugin"),
										nameMap.get(j));
								processHandler.putRowError(excelRow, msg);
								return false;
							}
							
						}
					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
						// Amounts take the same steps as decimals but read the allowed digits from
						// "amtPrecision" for both conditions and results.
						value = value.replace(",", "");
						@SuppressWarnings("unused")
						BigDecimal bd =  new BigDecimal(value);
						String id = fieldId.substring(fieldId.lastIndexOf('-') + 1);
						if (fieldId.startsWith("condition")) {
							if (SWCStringUtils.isEmpty(conditionStr)) {
								continue;
							}
							// 获取到缓存当中的数据经过json化之后
							JSONArray conditionArray =  JSONArray.parseArray(conditionStr);
							JSONObject dataObj = getObjById(conditionArray, id, "condition");
							if (SWCObjectUtils.isEmpty(dataObj)) {
								continue;
							}
							int precision = dataObj.getIntValue("amtPrecision");
							int flag = 0;
							if (value.indexOf('.') != -1) {
								String decimalNumber = value.substring(value.indexOf('.') + 1);
								flag = decimalNumber.length();
							}
							if (flag > precision) {
								
								processHandler.updateProgress(0, size);
								String msg = MessageFormat.format(
										ResManager.loadKDString("{0}：导入数据的数据精度与设置的不匹配，请重新导入数据。",
												"DataGradeBatchImportEdit_7", "swc-hsas-formplugin"),
										 nameMap.get(j));
								processHandler.putRowError(excelRow, msg);
								return false;
							}
						} else if(fieldId.startsWith("result") && !SWCStringUtils.isEmpty(resultStr)) {
							
							JSONArray resultArray =  JSONArray.parseArray(resultStr);
							
							JSONObject dataObj = getObjById(resultArray, id , "result");
							
							if (SWCObjectUtils.isEmpty(dataObj)) {
								continue;
							}
							int precision = dataObj.getIntValue("amtPrecision");
							int flag = 0;
							if (value.indexOf('.') != -1) {
								String decimalNumber = value.substring(value.indexOf('.') + 1);
								flag = decimalNumber.length();
							}
							if (flag > precision) {
								processHandler.updateProgress(0, size);
								String msg = MessageFormat.format(
										ResManager.loadKDString("{0}：导入数据的数据精度与设置的不匹配，请重新导入数据。",
												"DataGradeBatchImportEdit_7", "swc-hsas-formplugin"),
										nameMap.get(j));
								processHandler.putRowError(excelRow, msg);
								return false;
							}
						}
					}else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
						// Integers must parse with Integer.valueOf, so a decimal point, a
						// separator or a value beyond the int range fails as a type mismatch.
						@SuppressWarnings("unused")
						Integer val = Integer.valueOf(value);
					}else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
						// Text columns are checked only for length, against "conditionlength" or
						// "resultlength"; a 12-character value fails when the limit is 10.
						String id = fieldId.substring(fieldId.lastIndexOf('-') + 1);
						if (fieldId.startsWith("condition")) {
							if (SWCStringUtils.isEmpty(conditionStr)) {
								continue;
							}
							// 获取到缓存当中的数据经过json化之后
							JSONArray conditionArray =  JSONArray.parseArray(conditionStr);
							JSONObject dataObj = getObjById(conditionArray, id, "condition");
							if (SWCObjectUtils.isEmpty(dataObj)) {
								continue;
							}
							int length = dataObj.getIntValue("conditionlength");
							if (value.length() > length) {
								processHandler.updateProgress(0, size);
								String msg = MessageFormat.format(ResManager.loadKDString("{0}：导入数据的数据长度超过最大长度，请重新导入数据。",
										"DataGradeBatchImportEdit_8", "swc-hsas-formplugin"), nameMap.get(j));
								processHandler.putRowError(excelRow, msg);
								return false;
							}
						}else if(fieldId.startsWith("result") && !SWCStringUtils.isEmpty(resultStr)) {
							JSONArray resultArray =  JSONArray.parseArray(resultStr);
							JSONObject dataObj = getObjById(resultArray, id , "result");
							
							if (SWCObjectUtils.isEmpty(dataObj)) {
								continue;
							}
							int length = dataObj.getIntValue("resultlength");
							if (value.length() > length) {
								processHandler.updateProgress(0, size);
								String msg = MessageFormat.format(ResManager.loadKDString("{0}：导入数据的数据长度超过最大长度，请重新导入数据。",
										"DataGradeBatchImportEdit_8", "swc-hsas-formplugin"), nameMap.get(j));
								processHandler.putRowError(excelRow, msg);
								return false;
							}
						}
					}else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
						// Dates must parse with the pattern yyyy-MM-dd; the parsed value is
						// discarded and a ParseException is caught below.
						SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
					}
				} catch (Exception e) {
					// Any exception while checking a cell ends the whole check with a type
					// mismatch error naming this row and the column caption.
					processHandler.updateProgress(0, size);
					String msg = MessageFormat.format(
							ResManager.loadKDString("{0}：导入数据的数据类型与设置的不匹配，请重新导入数据。",
									"DataGradeBatchImportEdit_6", "swc-hsas-formplugin"),
							nameMap.get(j));
					processHandler.putRowError(excelRow, msg);
					return false;
				}
			}			
		}
		return true;
	}
	
	
	// 根据dataArray 和id 获取到 JSONObject对象
	public JSONObject getObjById(JSONArray dataArray, String id, String entryType) {
		
		// Linear search for the definition whose "conditionid" or "resultid" equals id; an
		// entryType other than these two compares id against an empty string. Returns the first
		// match, or null when none matches.
		int size = dataArray.size();
		for (int i = 0; i < size; i++) {
			JSONObject dataObj = dataArray.getJSONObject(i);
			String fieldId = "";
			if (SWCStringUtils.equals(entryType, "condition")) {
				fieldId = dataObj.getString("conditionid");
			}else if (SWCStringUtils.equals(entryType, "result")) {
				fieldId = dataObj.getString("resultid");
			}
			if (SWCStringUtils.equals(id, fieldId)) {
				return dataObj;
			}
		}
		return null;
	}
	
	/**
	 * 空数据校验
	 * @param colMap 字段表示列
	 * @param nameMap  excel中的表头
	 * @param dataRow excel中数据
	 * @param processHandler 进度处理器
	 */
	public boolean nullDataCheck(Map<Integer, String> colMap , Map<Integer, String> nameMap
			,List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
		
		// Every row must contain a key for each column index 0 to colMap.size()-1; the first
		// missing one stops the check with that column's caption. Only the key's presence is
		// tested, so an empty string value passes.
		int size = dataRow.size();
		for (int i= 0; i< size;i++) {
			
			Map<Integer, String> dataMap = dataRow.get(i);
			
			Integer excelRow = Integer.valueOf(dataMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
			// 每一行有多少列，每一列都有了值
			int index = colMap.size();
			for (int j =0;j<index;j++) {
				// 如果第i行的数据没有找到第j列的值
				if (!dataMap.containsKey(j)) {
					processHandler.updateProgress(0, size);
					String msg = MessageFormat.format(ResManager.loadKDString("{0}：导入数据填写不完整，请完善后再导入。",
							"DataGradeBatchImportEdit_5", "swc-hsas-formplugin"), nameMap.get(j));
					processHandler.putRowError(excelRow, msg);
					return false;
				}
			}			
		}
		
		return true;
	}
	
	/**
	 * Nothing is done after import; dataImport has already rebuilt the grid and filled the cache.
	 */
	@Override
	public void afterImport(DataImportEvent evt) {
		
	}
	
	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}
	
	// 增加到当前模型中
	public void addSubDataRows(Map<Integer, String> colMap,List<Map<Integer, String>> dataRow) {
		
		// Reads the definitions from the parent page cache and builds the same precision lookup as
		// setGradeDataToCache, keyed by grid field id.
		SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
		
		String conditionStr = (String)cache.get("conditiondatas", String.class);
		String resultStr = (String)cache.get("resultdatas", String.class);
		
		JSONArray conditionArray =  JSONArray.parseArray(conditionStr);
		
		JSONArray resultArray =  JSONArray.parseArray(resultStr);
		
		// 存放每一个条件和结果的精度，用于进行转化
		Map<String, Integer> accurencyMap = new HashMap<String, Integer>(16);
		
		for (int index =0; index< conditionArray.size(); index++) {
			JSONObject conditionObj = conditionArray.getJSONObject(index);
			String id = conditionObj.getString("conditionid");
			String number = conditionObj.getString("number");
			// 值类型描述
			String valueType = this.getValueTypeDesc(number);
			if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
				accurencyMap.put("condition" + "-" + valueType + '-' + id, conditionObj.getInteger("conditionaccuracy"));
			}else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
				accurencyMap.put("condition" + "-" + valueType + '-' + id, conditionObj.getInteger("amtPrecision"));
			}
			
		}
		
		for (int index =0; index< resultArray.size(); index++) {
			JSONObject resultObj = resultArray.getJSONObject(index);
			String id = resultObj.getString("resultid");
			String number = resultObj.getString("number");
			// 值类型描述
			String valueType = this.getValueTypeDesc(number);
			if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
				accurencyMap.put("result" + "-" + valueType + '-' + id, resultObj.getInteger("resultaccuracy"));
			}else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
				accurencyMap.put("result" + "-" + valueType + '-' + id, resultObj.getInteger("amtPrecision"));
			}
		}
		
		// 清除当前的条件和结果的数据
		this.getView().getModel().deleteEntryData("entryentity");
		
		// 在初始化状态下批量写入分录
		AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
		
		// Existing rows were deleted first, so the import replaces the grid instead of appending;
		// the batch write runs between beginInit and endInit.
		model.beginInit();
		
		// 参数传入一个空的字符串集合
		TableValueSetter setter = new TableValueSetter(new String[0]);
		
		// 将excel的第一行数据字段在模型中的字段id写进表格
		int size = colMap.size();
		// Registers columns in Excel column order, so each row array below must put a cell's value
		// at its column index.
		for (int i = 0; i < size; i++) {
			setter.addField(colMap.get(i));
		}
		
		size = dataRow.size();
		
		// 根据模型的字段数据，遍历导入的所有数据
		for (int i = 0; i < size; i++) {
			
			Map<Integer, String> dataMap = dataRow.get(i);
			
			// Array length is the column count; slots left unset stay null.
			Object[] rowObj = new Object[colMap.size()];
			
			// The row map also holds the Excel row number entry, so one is subtracted to get the
			// number of data columns; this relies on nullDataCheck having ensured every column
			// index is present.
			int length = dataMap.size() - 1;
			
			for (int j = 0; j < length; j++) {
				String fieldId = colMap.get(j);
				String value = dataMap.get(j);
				int index = fieldId.indexOf('-');
				if (index != -1) {
					// The type is the text between the first and last hyphen, as in the checks.
					String valType = fieldId.substring(index + 1, fieldId.lastIndexOf('-'));
					if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DECIMAL.getDesc()) || SWCStringUtils.equals(valType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
						// Commas and spaces are removed before parsing; with a precision the value
						// is stored as rounded plain text, e.g. "1,234.5" at precision 2 becomes
						// "1234.50", and without one as a BigDecimal.
						value = value.replace(",", "").trim();
						Integer precision = accurencyMap.get(fieldId);
						if (precision == null) {
							rowObj[j] = new BigDecimal(value);
						}else {
							rowObj[j] = new BigDecimal(value).setScale(precision, RoundingMode.HALF_UP).toPlainString();
						}
					}else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.TEXT.getDesc())) {
						rowObj[j] = value;
					}else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DATE.getDesc())) {
						try {
							// A date that fails to parse is logged and its slot left null;
							// dataTypeCheck has already parsed the same text with this pattern.
							rowObj[j] = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
						} catch (ParseException e) {
							log.error(e);
						}
					}
				}
			}
			
			// 顺序要与setter里面addfield的数据一致
			setter.addRow(rowObj);
		}
		
		// 创建新的数据
		model.batchCreateNewEntryRow("entryentity", setter);
		
		// 更新分录缓存
		DynamicObjectCollection gradeDatas = model.getEntryEntity("entryentity");
		
		// The entry cache is refreshed from the model's new rows before endInit.
		model.updateEntryCache(gradeDatas);
		
		model.endInit();
	}
	
	// 将数据写入父界面的数据分录
	public void addMainDataRows(Map<Integer, String> colMap ,Map<Integer, String> nameMap 
			, List<Map<Integer, String>> dataRow) {
		
		// 只能先清除数据，再添加新的数据
		this.getView().getParentView().getModel().deleteEntryData("dataentry");
		
		// 在初始化状态下批量写入分录
		AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getParentView().getModel();
		
		// Replaces the parent's "dataentry" with one row per cell: rownum is the 1-based position
		// of the source row in the list, fieldid and fieldname come from the column index, and
		// value has its commas removed. The second row's cell in column 3 becomes rownum 2 with
		// the colMap and nameMap entries at 3.
		model.beginInit();
		
		// 参数传入一个空的字符串集合
		TableValueSetter setter = new TableValueSetter(new String[0]);
		
		// 写入分录的字段
		setter.addField("rownum");
		setter.addField("fieldid");
		setter.addField("value");
		setter.addField("fieldname");
		
		int size = dataRow.size();
		
		// 遍历导入的所有数据
		for (int i = 0; i < size; i++) {
			
			Map<Integer, String> dataMap = dataRow.get(i);
			
			Set<Map.Entry<Integer, String>> entrySet = dataMap.entrySet();
			
			// 每个单元格生成一行
			for (Map.Entry<Integer, String> entry : entrySet) {
				// 获取列号
				Integer index = entry.getKey();
				// Every entry of the row map, whatever its key, produces an entry row.
				String fieldId = colMap.get(index);
				String value = entry.getValue();
				// 去掉金额的, 方便后续计算
				value = value.replace(",", "");
				String fieldname = nameMap.get(index);
				setter.addRow(new Object[] {i + 1, fieldId, value, fieldname});
			}
		}
		
		// 创建新的数据
		model.batchCreateNewEntryRow("dataentry", setter);
		
		// 更新分录缓存
		DynamicObjectCollection gradeDatas = model.getEntryEntity("dataentry");
		
		model.updateEntryCache(gradeDatas);
		
		model.endInit();
		
	}
	
	// 原封不动的拷贝一份集合
	private List<Map<Integer, String>> copyList(List<Map<Integer, String>> dataRows) {
		
		// Builds a new map of the same class for each row and copies its entries; the string
		// values are shared.
		List<Map<Integer, String>> deepCopyList = new ArrayList<>(dataRows.size());
		
		for (Map<Integer, String> dataRow: dataRows) {
			try {
				// Needs the row map class to have an accessible no-argument constructor; if
				// instantiation fails the row is logged and left out, so the copy can be shorter
				// than the input.
				Map<Integer, String> newInstance = dataRow.getClass().newInstance();
				newInstance.putAll(dataRow);
				deepCopyList.add(newInstance);
			} catch (InstantiationException e) {
				log.error(e);
			} catch (IllegalAccessException e) {
				log.error(e);
			}
		}
		return deepCopyList;
	}

	// 判断map是否相等
	public boolean chekMapEqual(Map<Integer, String> map, Map<Integer, String> beCompareMap) {

		// Maps of different size differ; otherwise each key's value must match, with null and a
		// missing key both treated as "". For example {0:"a",1:null} equals {0:"a",1:""}.
		if (map.size() != beCompareMap.size()) {
			return false;
		}
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			String m1value = entry.getValue() == null ? "" : entry.getValue();
			String m2value = beCompareMap.get(entry.getKey()) == null ? "" : beCompareMap.get(entry.getKey());
			if (!m1value.equals(m2value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * 方法中判断两个list对象是否相同
	 * 
	 * @return 是否相同
	 */
	public boolean isEqualCollection(List<Map<Integer, String>> beCompareList, List<Map<Integer, String>> compareList) {
		// Order matters: maps are compared position by position, and a null list or a differing
		// length gives false.
		if (null == beCompareList || null == compareList || beCompareList.size() != compareList.size()) {
			return false;
		}
		for (int i = 0; i < beCompareList.size(); i++) {
			if (!chekMapEqual(beCompareList.get(i), compareList.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the expected head in the same shape as the imported one: element 0 maps column index
	 * to field id, followed by headHeight caption rows.
	 */
	public List<Map<Integer, String>> getSourceHeadData(List<EntryColumnContainer> containers, int headHeight, IDataModel model) {
		
		// 获取字段标识与标题
		Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
		
		// 表头的字段标识
		Map<Integer, String> entryColId = getEntryFiledId(captions);
		
		// 表头二维数组：行数为表头高度，列数为字段数
		String[][] headArray = new String[headHeight][captions.size()];
		
		// 填充这个二维数组
		SWCExportEntryHelper.fillSheetHeadArray(containers, headArray, 0, 0);
		
		// excel中表头的构造实现
		List<Map<Integer, String>> headList = getEntryHeadStructs(headArray);
		
		// 系统默认的表头
		List<Map<Integer, String>> dataHeadSource = Lists.newArrayListWithCapacity(headHeight + 1);
		
		// The field id row goes first so that dataHead.get(0) in dataImport lines up with it.
		dataHeadSource.add(entryColId);
		
		dataHeadSource.addAll(headList);
		
		return dataHeadSource;
	}

	/**
	 * 将表头数据放进Map集合当中
	 * @param strArray 表头二维数组
	 * @return 表头的Map集合
	 */
	public List<Map<Integer, String>> getEntryHeadStructs(String[][] strArray) {
		
		// 表头数据
		List<Map<Integer, String>> resultList = new ArrayList<>(strArray.length);
		
		// Null cells are left out of the map, so a comparison with an imported head row succeeds
		// only when that row also lacks those columns, since chekMapEqual compares sizes.
		for (int i = 0; i < strArray.length; i++) {
			// 每一个Map的大小就是一行的大小
			Map<Integer, String> map = new HashMap<Integer, String>(strArray[i].length);
			for (int j = 0; j < strArray[i].length; j++) {
				if (null != strArray[i][j]) {
					map.put(j, strArray[i][j]);
				}
			}
			resultList.add(map);
		}
		return resultList;
	}
	
	/**
	 * 获取字段标识的Map集合
	 * @param captions 字段标识和标题
	 * @return Map<Integer, 字段标识>
	 */
	public Map<Integer, String> getEntryFiledId(Map<String, KeyValue> captions) {
		// Key 的数字就是excel的列号
		Map<Integer, String> result = new HashMap<>(16);
		// Column numbers follow the iteration order of the captions key set, starting at 0.
		int i= 0;
		for (String key : captions.keySet()) {
			result.put(i, key);
			i++;
		}
		return result;
	}
	
	/**
	 * 得到模版上的分录字段集合
	 * @param entryView 抽象界面
	 * @return 实体上的分录字段
	 */
	public List<Map<String, Object>> geEntryColumns(IFormView entryView){
		// Loads the view's custom control metadata and extracts the column definitions of
		// "entryentity" from its "metas" entry.
		Map<String, Object> map = SWCExportEntryHelper.invokeLoadCustomControlMetas(entryView);
		return SWCExportEntryHelper.getEntryColumnsFromMeta((Map<String, Object>)map.get("metas"),"entryentity");	
		
	}
	
	public List<EntryColumnContainer> getEntryColumnContainers(List<Map<String, Object>> columns, Set<String> ignoreSet) {
		// Converts the column maps to containers and removes those named in ignoreSet before
		// returning them.
		EntryColumnWrapper wrapper = SWCExportEntryHelper.convertToEntryColumnInfo(columns);
		List<EntryColumnContainer> containers = wrapper.getContainers();
		SWCExportEntryHelper.removeIgnoreColumn(containers,ignoreSet);
		return containers;
	}

	/**
	 * 获取导入配置
	 */
	@Override
	public void onGetImportConfig(OnGetImportConfigEvent evt) {
		
		// 设置导入配置的必要信息
		ImportConfig config = new ImportConfig();
		
		// 导入类型
		config.setImportType(ImportConfig.ImportType.Complete);
		
		// 导入最大行数
		config.setMaxRowCount(MAXROWCOUNT);
		
		String templateFirstName = ResManager.loadKDString("数据分级表-批量导入模板","DataGradeBatchImportEdit_2","swc-hsas-formplugin");
		config.setTemplateCaption(templateFirstName);
		
		String modelName = ResManager.loadKDString("数据分级表","DataGradeBatchImportEdit_3","swc-hsas-formplugin");
		config.setModelName(modelName);
		
		// 取当前系统日期
		LocalDate now = LocalDate.now();
		// The file name is the prefix followed by the current month and day, two digits each, so
		// March 5 gives the suffix "0305"; Locale.ROOT keeps the digits independent of the user's
		// locale.
		String templateFileNamePrefix = ResManager.loadKDString("数据模板_数据分级表导入模板_","DataGradeBatchImportEdit_4","swc-hsas-formplugin");
		// 模板文件名后缀为月日
		config.setTemplateFileName(templateFileNamePrefix.concat(String.format(Locale.ROOT,"%02d",now.getMonthValue()))
				.concat(String.format(Locale.ROOT,"%02d",now.getDayOfMonth())));
		
		evt.setImportConfig(config);
		
	}
	
	/**
	 * 第2步：执行校验模板
	 * 比较导入excel的表头与系统按模板生成的表头
	 */
	@Override
	public void onValidateTemplate(DataImportEvent evt) {
		
		// Rebuilds the expected head from the form's own column metadata, with no columns ignored,
		// and requires the uploaded head to match it cell for cell.
		List<Map<Integer, String>> dataHead = evt.getDataHead();
		List<Map<Integer, String>> dataRow = evt.getDataRow();
		
		// 获取分录字段列
		List<Map<String, Object>> columns = this.geEntryColumns(this.getView());
		
		// 忽略的字段集合
		Set<String> ignoreColumns = new HashSet<>(16);
		
		// 收集好分录字段
		List<EntryColumnContainer> containers = getEntryColumnContainers(columns, ignoreColumns);

		// 计算表头高度
		int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(containers);
		
		// 用于根据模板上的配置生成库上表头
		List<Map<Integer, String>> dataHeadSource = getSourceHeadData(containers, headHeight, this.getModel());
		
		// The event source is the import form plugin, whose view shows the notifications below.
		AbstractFormPlugin source = (AbstractFormPlugin)evt.getSource();
		ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
		
		// A head mismatch shows the template-format error, logs the failed upload and returns a
		// failed result before the data rows are looked at.
		if (!isEqualCollection(dataHeadSource, dataHead)) {
			validateResult.failed();
			// 导入模板格式错误
			source.getView().showErrorNotification(ImportConstants.IMPORT_TEMPLATE_ERROR());
			MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传失败，导入模板格式错误。","DataGradeBatchImportEdit_11","swc-hsas-formplugin");
			SWCOpLogServiceHelper.addOpLog(this.getView(), "donothing_import", "", enumBridge);
			evt.setValidateResults(validateResult);
			return;
		}
		
		// Only the emptiness of the copied rows is tested; an empty result is marked failed and
		// logged, otherwise a successful upload is logged. Either way the result is handed back to
		// the event.
		List<Map<Integer, String>> copyList = copyList(dataRow);
		
		if (null == copyList || 0 == copyList.size()) {
			validateResult.failed();
			// 未解析到有效数据
			source.getView().showMessage(ImportConstants.PARSED_INVALID_DATA(), ImportConstants.LOGGING_DATA(), MessageTypes.Default);
			MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传失败，未解析到有效数据。","DataGradeBatchImportEdit_12","swc-hsas-formplugin");
			SWCOpLogServiceHelper.addOpLog(this.getView(), "donothing_import", "", enumBridge);
		}else {
			MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("文件上传成功","DataGradeBatchImportEdit_13","swc-hsas-formplugin");
			SWCOpLogServiceHelper.addOpLog(this.getView(), "donothing_import", "", enumBridge);
		}
		
		evt.setValidateResults(validateResult);
	}
	
	
	@Override
	public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt){
		// Supplies the column layout of "entryentity" read from the view, the same entry whose
		// columns build the expected head.
		@SuppressWarnings("deprecation")
		EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
		evt.setEntryColumnWrapper(wrapper);
	}
}
