/*
 * Fills and shows the accumulator-member entry grid for one calculation person when the form binds
 * data. beforeBindData first builds entry rows from the accumulator's member JSON, keeping only
 * used members filtered by the person's recorded member codes, and collects salary and business
 * item ids along the way. It then loads those items' details into two collections held in fields.
 * Last, it reads the person's calculation-table values, fills each row's initial value and
 * percent-weighted result, and refreshes the grid. The custom parameters accId, calTaskId,
 * calPersonId and scale come from the form show parameter and drive every step.
 */
package kd.swc.hsas.formplugin.web.accumulator.accmember;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.swc.hsas.business.accumulator.accmember.AccMemberHelper;
import kd.swc.hsbp.common.enums.SWCFieldType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 累计成员每个人展示界面
 *
 */
public class AccMemberPlugin extends SWCDataBaseEdit {
    /**
     * Key of the entry entity that every step creates rows in, reads from and refreshes.
     */
    private static final String ACC_MEMBER_ENTRY = "accmemberentry";

    /**
     * Filled by writeDataToEntry with one append per salary-type row, so an id can repeat; read by
     * writeItemNumAndName to fetch item details.
     */
    private List<Long> salaryItemIds = new ArrayList<>(10); // 薪酬项目IDS

    /**
     * Same as salaryItemIds, but for rows whose memberType is 2.
     */
    private List<Long> buinessItemIds = new ArrayList<>(10); // 业务项目IDS

    /**
     * Salary item details fetched for salaryItemIds; stays null when no salary rows were written.
     * Used for the number, name and data-type lookups.
     */
    private DynamicObjectCollection salaryItemColl;

    /**
     * Business item counterpart of salaryItemColl; also null when no business rows exist.
     */
    private DynamicObjectCollection buinessItemColl;

    @Override
    public void beforeBindData(EventObject e) {
        // Must run first, because it creates the rows and collects the item ids that the next two
        // steps depend on.
        loadAccMemberEntryData();
        // Fills salaryItemColl and buinessItemColl, which writeItemValue needs to resolve each
        // item's data type; without them getDataType returns empty and no values are written.
        writeItemNumAndName();
        writeItemValue();
        // Rows were changed through the model during binding, so the grid is refreshed to show
        // them.
        this.getView().updateView(ACC_MEMBER_ENTRY);
    }

    /**
     * Writes initvalue and accresultvalue on each row from the person's calculation table. A
     * missing person id, result id, table or rows makes it return without changes.
     */
    private void writeItemValue() {
        Long calPersonId = (Long) this.getView().getFormShowParameter().getCustomParam("calPersonId");
        if (calPersonId == null || calPersonId == 0L) {
            return;
        }
        AccMemberHelper accMemberHelper = new AccMemberHelper();
        // Resolves the person's calculation result, whose table holds the salary entries
        // (hsas_caltableentry) and business entries (hsas_calbsentry) read below.
        Long calTableId = accMemberHelper.getCalResultIdByCalPersonId(calPersonId);
        if (calTableId == null || calTableId == 0L) {
            return;
        }
        DynamicObject calTableInfo = accMemberHelper.getCalTableInfoByCalTableId(calTableId);
        if (SWCObjectUtils.isEmpty(calTableInfo)) {
            return;
        }

        DynamicObjectCollection accMemberColl = this.getModel().getEntryEntity(ACC_MEMBER_ENTRY);
        if (accMemberColl == null || accMemberColl.size() == 0) {
            return;
        }
        // Rows without an item id are skipped. itemtype, written from memberType, picks which
        // table entry to search; rows of other types are left blank.
        for (DynamicObject dataObj : accMemberColl) {
            Long itemId = dataObj.getLong("itemid");
            if (itemId == null || itemId == 0L) {
                continue;
            }
            // 项目类型 1:薪酬项目 2:业务项目
            String itemType = dataObj.getString("itemtype");
            if (SWCStringUtils.equals("1", itemType)) {
                loadSLData(dataObj, itemId, calTableInfo);
            } else if (SWCStringUtils.equals("2", itemType)) {
                loadBSData(dataObj, itemId, calTableInfo);
            }
        }
    }

    /**
     * Finds the business entry for itemId and resolves its data type through buinessItemColl. It
     * stores the raw value as initvalue and value × accpercent / 100 as accresultvalue, both
     * rounded half-up to the scale parameter.
     */
    private void loadBSData(DynamicObject entryObj, Long itemId, DynamicObject calTableInfo) {
        DynamicObjectCollection bsEntryColl = calTableInfo.getDynamicObjectCollection("hsas_calbsentry");
        // 流水表业务项目明细为空无计算项目
        if (bsEntryColl == null || bsEntryColl.size() == 0) {
            return;
        }
        DynamicObject bsDataObj = getBSItemObj(itemId, bsEntryColl);
        if (bsDataObj == null) {
            return;
        }
        int scale = (Integer) this.getView().getFormShowParameter().getCustomParam("scale");
        DynamicObject bizItem = bsDataObj.getDynamicObject("bizitem");
        if (SWCObjectUtils.isEmpty(bizItem)) {
            return;
        }
        DynamicObject dataTypeObj = bizItem.getDynamicObject("datatype");
        if (SWCObjectUtils.isEmpty(dataTypeObj)) {
            return;
        }
        Long dataTypeId = dataTypeObj.getLong("id");
        // The data type is matched against the fetched item details rather than read directly, to
        // obtain its showtype string such as amount or num.
        String dataTypeStr = getDataType(dataTypeId, buinessItemColl);
        if (SWCStringUtils.isEmpty(dataTypeStr)) {
            return;
        }
        BigDecimal accPercent = entryObj.getBigDecimal("accpercent");
        // Stays null for any other showtype, so neither initvalue nor the result is written in
        // that case.
        BigDecimal itemValue = null;
        //金额取值取bscalamountvalue 数量取值取bsnumvalue
        if (SWCStringUtils.equals(dataTypeStr, "amount")) {
            itemValue = bsDataObj.getBigDecimal("bscalamountvalue");
            entryObj.set("initvalue", itemValue.setScale(scale, BigDecimal.ROUND_HALF_UP).toString());
        } else if (SWCStringUtils.equals(dataTypeStr, "num")) {
            itemValue = bsDataObj.getBigDecimal("bsnumvalue");
            entryObj.set("initvalue", itemValue.setScale(scale, BigDecimal.ROUND_HALF_UP).toString());
        }
        if (accPercent != null && itemValue != null) {
            // Example with scale 2: value 1234.5 and percent 50 give 1234.5 × 50 / 100 = 617.25,
            // stored as "617.25", while initvalue above becomes "1234.50". Dividing by 100 always
            // gives an exact decimal, so no rounding mode is needed here.
            BigDecimal resultVal = itemValue.multiply(accPercent).divide(new BigDecimal("100"));
            entryObj.set("accresultvalue", resultVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toString());
        }
    }

    /**
     * Salary counterpart of loadBSData, running the same steps against hsas_caltableentry, the
     * salaryitem reference and salaryItemColl.
     */
    private void loadSLData(DynamicObject entryObj, Long itemId, DynamicObject calTableInfo) {
        DynamicObjectCollection slEntryColl = calTableInfo.getDynamicObjectCollection("hsas_caltableentry");
        // 流水表薪酬项目明细为空无计算项目
        if (slEntryColl == null || slEntryColl.size() == 0) {
            return;
        }
        int scale = (Integer) this.getView().getFormShowParameter().getCustomParam("scale");
        DynamicObject slDataObj = getSLItemObj(itemId, slEntryColl);
        if (slDataObj == null) {
            return;
        }
        DynamicObject salaryItem = slDataObj.getDynamicObject("salaryitem");
        if (SWCObjectUtils.isEmpty(salaryItem)) {
            return;
        }
        DynamicObject dataTypeObj = salaryItem.getDynamicObject("datatype");
        if (SWCObjectUtils.isEmpty(dataTypeObj)) {
            return;
        }
        Long dataTypeId = dataTypeObj.getLong("id");
        String dataTypeStr = getDataType(dataTypeId, salaryItemColl);
        if (SWCStringUtils.isEmpty(dataTypeStr)) {
            return;
        }
        BigDecimal accPercent = entryObj.getBigDecimal("accpercent");

        BigDecimal itemValue = null;
        //金额取值取calamountvalue 数量取值取numvalue
        if (SWCStringUtils.equals(dataTypeStr, "amount")) {
            itemValue = slDataObj.getBigDecimal("calamountvalue");
            entryObj.set("initvalue", itemValue.setScale(scale, BigDecimal.ROUND_HALF_UP).toString());
        } else if (SWCStringUtils.equals(dataTypeStr, "num")) {
            // The enum constant name NUM, lowercased, gives the field key numvalue.
            itemValue = slDataObj.getBigDecimal(SWCFieldType.NUM.name().toLowerCase() + "value");
            entryObj.set("initvalue", itemValue.setScale(scale, BigDecimal.ROUND_HALF_UP).toString());
        }
        if (accPercent != null && itemValue != null) {
            BigDecimal resultVal = itemValue.multiply(accPercent).divide(new BigDecimal("100"));
            entryObj.set("accresultvalue", resultVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toString());
        }
    }

    /**
     * Scans coll for the first item whose datatype.id equals dataTypeId and returns its
     * datatype.showtype. An empty string, returned for an empty collection or when nothing
     * matches, tells callers to skip the row.
     */
    private String getDataType(Long dataTypeId, DynamicObjectCollection coll) {
        if (coll == null || coll.size() == 0) {
            return "";
        }
        for (DynamicObject dataObj : coll) {
            Long id = dataObj.getLong("datatype.id");
            if (dataTypeId.longValue() == id.longValue()) {
                return dataObj.getString("datatype.showtype");
            }
        }
        return "";
    }

    /**
     * Returns the first entry whose salaryitem id equals itemId, skipping entries with no salary
     * item, or null when none matches. If an item appears twice, only its first entry is used.
     */
    private DynamicObject getSLItemObj(Long itemId, DynamicObjectCollection coll) {
        for (DynamicObject dataObj : coll) {
            DynamicObject salaryItem = dataObj.getDynamicObject("salaryitem");
            if (SWCObjectUtils.isEmpty(salaryItem)) {
                continue;
            }
            Long id = salaryItem.getLong("id");
            if (id == null || id.longValue() != itemId.longValue()) {
                continue;
            }
            return dataObj;
        }
        return null;
    }

    /**
     * Business counterpart of getSLItemObj, matching on the bizitem reference.
     */
    private DynamicObject getBSItemObj(Long itemId, DynamicObjectCollection coll) {
        for (DynamicObject dataObj : coll) {
            DynamicObject bizItem = dataObj.getDynamicObject("bizitem");
            if (SWCObjectUtils.isEmpty(bizItem)) {
                continue;
            }
            Long id = bizItem.getLong("id");
            if (id == null || id.longValue() != itemId.longValue()) {
                continue;
            }
            return dataObj;
        }
        return null;
    }

    /**
     * Fetches item details only when the id lists are non-empty, then writes itemnumber and
     * itemname on every row by id.
     */
    private void writeItemNumAndName() {
        AccMemberHelper helper = new AccMemberHelper();
        if (salaryItemIds != null && salaryItemIds.size() > 0) {
            salaryItemColl = helper.getSalaryItemInfo(salaryItemIds);
        }
        if (buinessItemIds != null && buinessItemIds.size() > 0) {
            buinessItemColl = helper.getBusinessItemInfo(buinessItemIds);
        }
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ACC_MEMBER_ENTRY);
        if (entryColl == null || entryColl.size() == 0) {
            return;
        }
        for (DynamicObject dataObj : entryColl) {
            Long itemId = dataObj.getLong("itemid");
            // The lookup uses the id alone, not itemtype; an id found in neither collection yields
            // empty strings.
            String itemNumber = getItemNumber(salaryItemColl, buinessItemColl, itemId);
            dataObj.set("itemnumber", itemNumber);
            String itemName = getItemName(salaryItemColl, buinessItemColl, itemId);
            dataObj.set("itemname", itemName);
        }

    }

    /**
     * Searches salary items before business items, so an id present in both returns the salary
     * number. Returns an empty string when the id is not found.
     */
    private String getItemNumber(DynamicObjectCollection salaryItemColl, DynamicObjectCollection buinessItemColl,
                                 Long itemId) {
        if (salaryItemColl != null && salaryItemColl.size() > 0) {
            for (DynamicObject dataObj : salaryItemColl) {
                Long id = dataObj.getLong("id");
                if (itemId.longValue() == id.longValue()) {
                    return dataObj.getString("number");
                }
            }
        }
        if (buinessItemColl != null && buinessItemColl.size() > 0) {
            for (DynamicObject dataObj : buinessItemColl) {
                Long id = dataObj.getLong("id");
                if (itemId.longValue() == id.longValue()) {
                    return dataObj.getString("number");
                }
            }
        }
        return "";
    }

    /**
     * Uses the same search order and empty-string fallback as getItemNumber, but returns the name.
     */
    private String getItemName(DynamicObjectCollection salaryItemColl, DynamicObjectCollection buinessItemColl,
                               Long itemId) {
        if (salaryItemColl != null && salaryItemColl.size() > 0) {
            for (DynamicObject dataObj : salaryItemColl) {
                Long id = dataObj.getLong("id");
                if (itemId.longValue() == id.longValue()) {
                    return dataObj.getString("name");
                }
            }
        }
        if (buinessItemColl != null && buinessItemColl.size() > 0) {
            for (DynamicObject dataObj : buinessItemColl) {
                Long id = dataObj.getLong("id");
                if (itemId.longValue() == id.longValue()) {
                    return dataObj.getString("name");
                }
            }
        }
        return "";
    }

    /**
     * Creates one entry row per used member of the accumulator for this calculation task. Does
     * nothing if accId, calTaskId or calPersonId is missing, or if the task has no member data.
     */
    private void loadAccMemberEntryData() {
        Long accId = (Long) this.getView().getFormShowParameter().getCustomParam("accId");
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        //更新使用成员
        Long calPersonId = (Long) this.getView().getFormShowParameter().getCustomParam("calPersonId");
        if (accId == null || calTaskId == null || calPersonId == null) {
            return;
        }
        AccMemberHelper helper = new AccMemberHelper();
        DynamicObjectCollection memberColl = helper.getAccMemberInfo(accId, calTaskId);
        // 如果成员数据为为空不加载
        if (memberColl == null || memberColl.size() == 0) {
            return;
        }
        // The person's accumulation details record which members were applied, keyed here by
        // accumulator id. memberinfo is a JSON map whose keys are member unique codes.
        DynamicObjectCollection accDetailList = helper.getAccDetailList(calPersonId, accId);
        Map<Long, Map<String, String>> accUseMemerMap = new HashMap<>(1);
        for (DynamicObject obj : accDetailList) {
            String memberStr = obj.getString("memberinfo");
            if (SWCStringUtils.isNotEmpty(memberStr)) {
                accUseMemerMap.put(obj.getLong("accresult.acc.id"), SerializationUtils.fromJsonString(memberStr, Map.class));
            }
        }
        // Null when the person has no recorded member info for this accumulator; in that case
        // every used member is shown.
        Map<String, String> memberInfoMap = accUseMemerMap.get(accId);
        IDataModel model = this.getModel();
        for (DynamicObject dataObj : memberColl) {
            String memberInfoStr = dataObj.getString("accmember");
            if (SWCStringUtils.isEmpty(memberInfoStr)) {
                continue;
            }
            // Each accmember value is a JSON array of member objects carrying the used flag, type,
            // item ids, dates, operator and percent.
            JSONArray memberArray = JSONArray.parseArray(memberInfoStr);
            if (memberArray == null || memberArray.size() == 0) {
                continue;
            }
            String uniqueCode = null;
            int size = memberArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObj = memberArray.getJSONObject(i);
                //used=false标识成员停用
                if (jsonObj.getBooleanValue("used")) {
                    // The salary unique code takes precedence; the business code is used only when
                    // the salary one is empty.
                    if (SWCStringUtils.isNotEmpty(jsonObj.getString("slUniqueCode"))) {
                        uniqueCode = jsonObj.getString("slUniqueCode");
                    } else {
                        uniqueCode = jsonObj.getString("bsUniqueCode");
                    }
                    // With recorded info, only members whose code is a key of memberInfoMap get a
                    // row, and an empty map writes nothing. Example: map keys {A, B} with members
                    // A and C yield a single row, for A.
                    if (memberInfoMap == null) {
                        writeDataToEntry(jsonObj, model);
                    } else if (memberInfoMap.size() != 0 && memberInfoMap.containsKey(uniqueCode)) {
                        writeDataToEntry(jsonObj, model);
                    }
                }
            }
        }
    }

    /**
     * Appends one row and sets its fields from the member JSON. It also records the item id in
     * salaryItemIds or buinessItemIds, which writeItemNumAndName relies on.
     */
    private void writeDataToEntry(JSONObject dataObj, IDataModel model) {
        int detailIndex = model.createNewEntryRow(ACC_MEMBER_ENTRY);
        int memberType = dataObj.getIntValue("memberType");
        model.setValue("itemtype", memberType, detailIndex);
        // memberType 1 uses salaryItemId and 2 uses bizItemId; any other type sets no itemid and
        // records no id.
        if (memberType == 1) {
            Long salaryItemId = dataObj.getLong("salaryItemId");
            salaryItemIds.add(salaryItemId);
            model.setValue("itemid", salaryItemId, detailIndex);
        } else if (memberType == 2) {
            Long bizItemId = dataObj.getLong("bizItemId");
            buinessItemIds.add(bizItemId);
            model.setValue("itemid", bizItemId, detailIndex);
        }
        // Dates arrive as epoch milliseconds and are converted with new Date(long); absent dates
        // leave the fields empty.
        Long startDate = dataObj.getLong("startDate");
        if (startDate != null) {
            model.setValue("startdate", new Date(startDate), detailIndex);
        }
        Long endDate = dataObj.getLong("endDate");
        if (endDate != null) {
            model.setValue("enddate", new Date(endDate), detailIndex);
        }
        int operator = dataObj.getIntValue("operator");
        model.setValue("operator", operator, detailIndex);
        // Stored as a string rounded half-up to scale, then read back as accpercent when results
        // are computed. Example: 33.3333 with scale 2 becomes "33.33".
        BigDecimal percentFixVal = dataObj.getBigDecimal("percentFixVal");
        int scale = (Integer) this.getView().getFormShowParameter().getCustomParam("scale");
        if (percentFixVal != null) {
            model.setValue("accpercent", percentFixVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toString(), detailIndex);
        }
    }
}
