/*
 * Shows the imported temporary rows of one import task as a list whose columns follow the task's
 * migration template. Each template head entry is either a fixed field of the temporary-data
 * entity (item type "0") or an item column. Item columns are added as properties to a cloned
 * entity type and as list columns, and are filled for each row from the row's item entries
 * whenever a page loads. The form's custom parameters (tabKey, isLocked, importTaskId,
 * migrationtplId, verifyRecordId) decide which buttons show, which columns appear and whether rows
 * are limited to one verify record's details.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DateListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

import org.apache.commons.collections.CollectionUtils;

/**
 * description:导入批量数据中，查看详情时的列表表单插件
 */
public class ImportTaskGuideViewBillList extends SWCCoreBaseBillList {

	private static final Log logger = LogFactory.getLog(ImportTaskGuideViewBillList.class);

	/**
	 * Key of the list control that onGetControl swaps for the custom list built on the extended
	 * entity type.
	 */
	private static final String KEY_BILL_LIST_AP = "billlistap";

	/**
	 * Button sets per tab: beforeBindData hides the _HIDE set and shows the _SHOW set of the tab
	 * named by tabKey.
	 */
	private static final String[] DATAIMPORT_HIDE = {"datapredeal", "check", "tblaudit", "tblwritein",
			"viewverifyreport"};
	private static final String[] DATAIMPORT_SHOW = {"import", "tbldel"};

	private static final String[] DEALANDCHECK_HIDE = {"import", "tbldel", "tblaudit", "tblwritein"};
	private static final String[] DEALANDCHECK_SHOW = {"datapredeal", "check",  "viewverifyreport"};

	private static final String[] APPROVEANDWRITE_HIDE = {"import", "tbldel", "datapredeal", "check"};
	private static final String[] APPROVEANDWRITE_SHOW = {"tblaudit", "tblwritein",  "viewverifyreport"};

	/**
	 * Columns kept in front, in their original order, by beforeCreateListColumns; template entries
	 * with these keys are not added a second time.
	 */
	private static final Set<String> COMMONCOLUMNSET = new HashSet(8);

	static {
		COMMONCOLUMNSET.add("fseq");
		COMMONCOLUMNSET.add("datastatus");
		COMMONCOLUMNSET.add("caltaskname");
		COMMONCOLUMNSET.add("caltask.tasktype");
	}

	/**
	 * Hidden together when the task status is 7 or 8; holds the same keys as FIELD_LOCKED_ARRAY,
	 * which is enabled or disabled instead.
	 */
	private static final String[] FIELD_UNVISIBLED = {"import", "tbldel", "datapredeal", "check", "tblaudit",
			"tblwritein", "tblunaudit", "tblunwritein" ,"viewverifyreport"};

	private static final String[] FIELD_LOCKED_ARRAY = {"import", "tbldel", "datapredeal", "check", "tblaudit",
			"tblwritein" , "viewverifyreport", "tblunaudit", "tblunwritein" };

	/**
	 * Built once by createBillList and reused on later control requests.
	 */
	private ImportTaskGuideEntityTypeBillList billList;

	@Override
	public void initialize(){
		super.initialize();
		String verifyRecordId = (String) getView().getFormShowParameter().getCustomParam("verifyRecordId");
		this.getView().getFormShowParameter().setCustomParam("verifyRecordId", null);
		getPageCache().put("verifyRecordId", verifyRecordId);
	}

	public void beforeBindData(EventObject arg) {

		String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabKey");
		Boolean isLocked = (Boolean) this.getView().getFormShowParameter().getCustomParam("isLocked");
		if (tabKey == null) {
			return;
		}
		String[] showBtn = null;
		String[] hideBtn = null;
		switch (tabKey) {
		case "dataimport":
			showBtn = DATAIMPORT_SHOW;
			hideBtn = DATAIMPORT_HIDE;
			break;
		case "dealandcheck":
			showBtn = DEALANDCHECK_SHOW;
			hideBtn = DEALANDCHECK_HIDE;
			break;
		case "approveandwrite":
			showBtn = APPROVEANDWRITE_SHOW;
			hideBtn = APPROVEANDWRITE_HIDE;
			break;
		default:
		}

		this.getView().setVisible(Boolean.FALSE, hideBtn);
		this.getView().setVisible(Boolean.TRUE, showBtn);

		// Reads only taskstatus of the import task given by the importTaskId parameter.
		Long importTaskId = (Long) getView().getFormShowParameter().getCustomParam("importTaskId");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
		DynamicObject importTask = helper.queryOriginalOne("taskstatus",
				new QFilter[] { new QFilter("id", "=", importTaskId) });
		//任务状态为7或8时隐藏操作按钮，否则按锁定状态启用或禁用按钮

		if (SWCStringUtils.equals("7", importTask.getString("taskstatus"))
		|| SWCStringUtils.equals("8", importTask.getString("taskstatus"))) {
			this.getView().setVisible(Boolean.FALSE, FIELD_UNVISIBLED);
		}else if(isLocked != null && isLocked){
			this.getView().setEnable(Boolean.FALSE, FIELD_LOCKED_ARRAY);
		}else {
			this.getView().setEnable(Boolean.TRUE, FIELD_LOCKED_ARRAY);
		}

	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs args){
		super.getEntityType(args);
		args.setNewEntityType(getEntityType());
	}

	/**
	 * Adds the template's item properties to a clone of the hsas_temporarydata type rather than to
	 * the type the cache returns; if cloning throws, the error is logged and the cached type is
	 * returned without item properties.
	 */
	private MainEntityType getEntityType() {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_temporarydata");
		MainEntityType mainEntityType = null;
		try {
			mainEntityType = (MainEntityType) mainType.clone();
		} catch (CloneNotSupportedException e1) {
			logger.error("getNewEntityType: ",e1);
		}
		if (mainEntityType == null) {
			return mainType;
		}
		List<Map<String, String>> columnHeadList = getColumnHeadList();
		addItemProp(mainEntityType, columnHeadList);
		return mainEntityType;
	}

	@Override
	public void onGetControl(OnGetControlArgs args) {
		super.onGetControl(args);
		String key = args.getKey();
		Control customControl = null;
		if (KEY_BILL_LIST_AP.equals(key)) {
			customControl = createBillList(key);
		}
		if (customControl != null) {
			args.setControl(customControl);
		}
	}

	/**
	 * Returns the cached list if it is already built. Otherwise it creates the list on the
	 * extended entity type, wires it to the current list view and bill form, and puts it into the
	 * form's control tree in place of the control with the same key.
	 */
	protected BillList createBillList(String key) {
		if (billList != null) {
			return billList;
		}
		billList = new ImportTaskGuideEntityTypeBillList(getEntityType());
		billList.setKey(key);
		billList.setEntityId("hsas_temporarydata");
		ListView listView = (ListView) getView();
		billList.setBillFormId(listView.getBillFormId());
		billList.setView(listView);
		Container rootControl = (Container) this.getView().getRootControl();
		List<Control> items = rootControl.getItems();
		replaceBillList(items, billList);
		return billList;
	}

	/**
	 * Walks the control tree depth-first. At each level the first item whose key matches is
	 * replaced and that level stops, while nested containers met before it are searched
	 * recursively.
	 */
	private void replaceBillList(List<Control> items, Control billList) {
		for (int i = 0; i < items.size(); i++) {
			Control control = items.get(i);
			if (control.getKey().equals(billList.getKey())) {
				items.set(i, billList);
				return;
			}
			if (control instanceof Container) {
				replaceBillList(((Container) control).getItems(), billList);
			}
		}
	}

	/**
	 * Rebuilds the column list: the common columns stay first, then template entries are appended
	 * in template order. Entries with item type "0" reuse the matching fixed column from the
	 * original list, and those with no match are dropped. Other entries get a new column, a
	 * yyyy-MM-dd date column when the data type is 1050. With three common columns kept, the first
	 * added column gets seq 4.
	 */
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> columnList = args.getListColumns();
		List<IListColumn> commonColumnList = new ArrayList(10);
		Map<String, IListColumn> otherFixColumnMap = new HashMap(16);
		for (IListColumn obj : columnList) {
			if (COMMONCOLUMNSET.contains(obj.getListFieldKey())) {
				commonColumnList.add(obj);
			} else {
				otherFixColumnMap.put(obj.getListFieldKey(), obj);
			}
		}
		columnList.clear();
		columnList.addAll(commonColumnList);

		List<Map<String, String>> columnHeadList = getColumnHeadList();
		// Without any common column nothing from the template is appended and the list stays
		// empty.
		if (SWCListUtils.isEmpty(columnList)) {
			return;
		}
		int seq = columnList.size() + 1;
		Long dataTypeId = null;
		String name = null;
		String key = null;
		String itemType = null;
		for (Map<String, String> tempMap : columnHeadList) {
			dataTypeId = Long.valueOf(tempMap.get("datatypeid"));
			name = tempMap.get("name");
			key = tempMap.get("key");
			itemType = tempMap.get("itemType");
			if ("0".equals(itemType)) {
				if (COMMONCOLUMNSET.contains(key)) {
					continue;
				}
				IListColumn tempColumn = otherFixColumnMap.get(key);
				if (tempColumn != null) {
					columnList.add(tempColumn);
					seq++;
				}
			} else {
				if (1050L == dataTypeId.longValue()) {
					DateListColumn dateListColumn = new DateListColumn();
					dateListColumn.setDisplayFormatString("yyyy-MM-dd");
					dateListColumn.setCaption(new LocaleString(name));
					dateListColumn.setKey(key);
					dateListColumn.setListFieldKey(key);
					dateListColumn.setSeq(seq);
					columnList.add(dateListColumn);
				} else {
					ListColumn column = new ListColumn();
					column.setCaption(new LocaleString(name));
					column.setKey(key);
					column.setListFieldKey(key);
					column.setSeq(seq);
					columnList.add(column);
				}
				seq++;
			}
		}
	}

	/**
	 * Returns an empty list when migrationtplId is absent or 0. Otherwise it calls ImportTaskUtils
	 * for the head entries of the template and import task, each map carrying key, name, itemType
	 * and datatypeid. Every type, column and data build calls this again.
	 */
	private List<Map<String, String>> getColumnHeadList() {
		List<Map<String, String>> columnHeadList = new ArrayList<>(10);
		Long migrationtplId = (Long) getView().getFormShowParameter().getCustomParam("migrationtplId");
		FormShowParameter parameter = getView().getFormShowParameter();
		if (migrationtplId != null && migrationtplId.longValue() != 0L) {
			 columnHeadList = ImportTaskUtils.getColumnHeadList(migrationtplId,
					(Long) parameter.getCustomParam("importTaskId"));
		}
		return columnHeadList;
	}

	/**
	 * Plugs in the provider that fills item column values on each loaded page.
	 */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ImportItemDataResultImpl());
	}

	public class ImportItemDataResultImpl extends ListDataProvider {
		/**
		 * Loads the page through the base provider. Unless all rows are being selected, it then
		 * extends the rows' type with the item properties and copies each row's item values into
		 * them by column key. Rows without item values, or an empty template, leave the page as
		 * loaded.
		 */
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection list = super.getData(start, limit);
			if (getQueryBuilder().isSelectedAllRows()) {
				return list;
			}
			List<Map<String, String>> columnHeadList = ImportTaskGuideViewBillList.this.getColumnHeadList();
			if (SWCListUtils.isEmpty(columnHeadList)) {
				return list;
			}
			ImportTaskGuideViewBillList.this.addItemProp(list.getDynamicObjectType(), columnHeadList);
			List<Long> idList = (List<Long>) list.stream().map(obj -> obj.getLong("id"))
					.collect(Collectors.toList());
			Map<Long, Map<String, Object>> itemDataMap = getItemDataMap(idList);
			if (itemDataMap.size() == 0) {
				return list;
			}
			Map<String, Object> tempMap = null;
			for (DynamicObject obj : list) {
				tempMap = itemDataMap.get(obj.getLong("id"));
				if (tempMap == null || tempMap.size() == 0) {
					continue;
				}
				for (Map.Entry<String, Object> entry : tempMap.entrySet()) {
					obj.set(entry.getKey(), entry.getValue());
				}
			}
			return list;
		}

		/**
		 * Queries the item entries of the given rows. A row id can appear on several result rows,
		 * one per entry, and values are grouped into one map per id. Values are converted by data
		 * type: 1010 or 1020 to BigDecimal ("12.50" becomes 12.50), 1050 parsed as a yyyy-MM-dd
		 * date, and others kept as text. Null values are skipped, and a date that fails to parse
		 * is logged and left out.
		 */
		private Map<Long, Map<String, Object>> getItemDataMap(List<Long> idList) {
			Map<Long, Map<String, Object>> itemDataMap = new HashMap(16);
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
			String fields = "id,itementry.itemtype,itementry.itemid,itementry.datatype,itementry.itemvalue";
			QFilter qFilter = new QFilter("id", "in", idList);
			DynamicObjectCollection itemData = helper.queryOriginalCollection(fields, new QFilter[] { qFilter });
			if (itemData.size() == 0) {
				return itemDataMap;
			}
			Map<String, Object> tempMap = null;
			long dataTypeId = 0L;
			String itemValue = null;
			String columnKey = null;
			for (DynamicObject obj : itemData) {
				tempMap = itemDataMap.get(obj.getLong("id"));
				if (tempMap == null) {
					tempMap = new HashMap(16);
					itemDataMap.put(obj.getLong("id"), tempMap);
				}
				dataTypeId = obj.getLong("itementry.datatype");
				itemValue = obj.getString("itementry.itemvalue");
				if (itemValue == null) {
					continue;
				}
				columnKey = getColumnKey(obj.getString("itementry.itemtype"), obj.getLong("itementry.itemid"));
				if (1020L == dataTypeId || 1010L == dataTypeId) {
					tempMap.put(columnKey, new BigDecimal(itemValue));
				} else if (1050L == dataTypeId) {
					try {
						tempMap.put(columnKey, SWCDateTimeUtils.parseDate(itemValue, "yyyy-MM-dd"));
					} catch (ParseException e) {
						ImportTaskGuideViewBillList.logger.error("parse itemValue error", e);
					}
				} else {
					tempMap.put(columnKey, itemValue);
				}
			}
			return itemDataMap;
		}
		/**
		 * Builds the property key that getData sets on the row from item type and id: type "1"
		 * with id 42 gives "sl42", and types "2", "3" and "4" use the prefixes "sp", "bs" and
		 * "ft".
		 */
		private String getColumnKey(String itemType, long itemId) {
			String columnKey = "";
			if ("4".equals(itemType)) {
				columnKey = "ft" + itemId;
			} else if ("1".equals(itemType)) {
				columnKey = "sl" + itemId;
			}
			else if ("3".equals(itemType)) {
				columnKey = "bs" + itemId;
			}
			else if ("2".equals(itemType)) {
				columnKey = "sp" + itemId;
			}

			return columnKey;
		}
	}

	/**
	 * Adds one property per item column. Data types 1030, 1010 and 1020 become text properties of
	 * up to 200 characters, and 1050 becomes a date property; fixed fields (item type "0") and
	 * other data types add nothing. Used both on the cloned entity type and on each loaded page's
	 * row type.
	 */
	private void addItemProp(DynamicObjectType mainEntityType, List<Map<String, String>> columnHeadList) {
		String key = null;
		Long dataTypeId = null;
		String name = null;
		String itemType = null;
		for (Map<String, String> temMap : columnHeadList) {
			key = temMap.get("key");
			itemType = temMap.get("itemType");
			if ("0".equals(itemType)) {
				continue;
			}
			dataTypeId = Long.valueOf(temMap.get("datatypeid"));
			name = temMap.get("name");
			if (1030L == dataTypeId.longValue() || 1010L == dataTypeId.longValue()
					|| 1020L == dataTypeId.longValue()) {
				TextProp property = new TextProp();
				property.setName(key);
				property.setDisplayName(new LocaleString(name));
				property.setMaxLenth(200);
				mainEntityType.addProperty(property);
				continue;
			}
			if (1050L == dataTypeId.longValue()) {
				DateProp property = new DateProp();
				property.setName(key);
				property.setDisplayName(new LocaleString(name));
				mainEntityType.addProperty(property);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent arg) {
		IFormView parentView = getView().getParentView();
		if (parentView != null) {
			parentView.invokeOperation("close");
			getView().sendFormAction(parentView);
		}
	}

	@Override
	public void setFilter(SetFilterEvent event) {
		String verifyRecordId = getPageCache().get("verifyRecordId");
		if (SWCStringUtils.isEmpty(verifyRecordId)){
			return;
		}
		event.getQFilters().add(getVerifyRecordFilter(Long.valueOf(verifyRecordId)));
		getPageCache().put("verifyRecordId", null);
	}

	/**
	 * Limits the list to the temporary rows referenced by the verify record's details.
	 */
	private QFilter getVerifyRecordFilter(Long verifyRecordId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifydetail");
		DynamicObjectCollection verifyDetails = helper.queryOriginalCollection("temporarydata", new QFilter[] { new QFilter("verifyrecord", "=", verifyRecordId)});
		if (CollectionUtils.isEmpty(verifyDetails)){
			return new QFilter("1", "=", 2);// 不符合条件，列表不显示数据
		}
		List<Long> temporaryDataIdList = verifyDetails.stream().map(verifyDetail -> verifyDetail.getLong("temporarydata")).collect(Collectors.toList());
		return new QFilter("id", "in", temporaryDataIdList);
	}
}
