/*
 * Backs the on-hold (stop or defer pay) bill pages. It queries payroll persons, salary files,
 * calculation records and existing on-hold records, and it keeps a per-page JSON cache keyed by
 * person ID text. In that cache, caltableList and salaryfileList run parallel to their ID lists
 * and to the entry grid rows. saveCalPersonData and saveSalaryDataToCache fill the cache, and
 * updateEditStatus and openSalaryfileListF7 read it. saveOrSubmitOnHoldInfo turns the checked rows
 * into hsas_onholdbill records, writes the new IDs and statuses back, and stores the cache again
 * under the page ID. The confirm helpers open Yes/No dialogs whose callback IDs name the follow-up
 * action, and result messages go through OnHoldDetailHelper.
 */
package kd.swc.hsas.business.onhold.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 禁发单帮助类
 */
public class OnHoldBillHelper {

    /**
     * 禁付状态单元格样式：停发红色、缓发橙色、已废弃灰色，其他状态无底色
     *
     * @param onHoldStatus 禁付状态编码
     * @return 单元格样式，bc为底色
     */
    public static Map<String, Object> getOnHoldStatusStyle(String onHoldStatus) {
        // Any code not matched below still gets a bc entry with an empty value, so callers always
        // receive a map holding exactly one key.
        Map<String, Object> style = new HashMap<>(4);
        // The enum code's text is compared against the argument, so a null status falls through to
        // the empty style instead of throwing.
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            style.put("bc", "#fb2323");
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)) {
            style.put("bc", "#ff991c");
        } else if (String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onHoldStatus)) {
            style.put("bc", "#b2b2b2");
        } else {
            style.put("bc", "");
        }
        return style;
    }

    /**
     * Resource project name passed to ResManager for every localized message in this class.
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    /**
     * Entity form ID of the on-hold records used by the queries, saves and deletes below.
     */
    private static final String ONHOLD_BILL = "hsas_onholdbill";
    /**
     * App cache that holds each page's on-hold JSON, keyed by the page ID.
     */
    private static final String APP_CACHE = "personinfo_appcache";

    public static DynamicObject queryOnHoldByPkId(Long pkId) {
        // Unlike queryOnHoldById, this passes a null key straight to the data service.
        return new SWCDataServiceHelper(ONHOLD_BILL).queryOne(pkId);
    }

    public static DynamicObject queryOnHoldById(Object onHoldId) {
        // A null ID returns null without running a query.
        return onHoldId == null ? null : new SWCDataServiceHelper(ONHOLD_BILL).queryOne(onHoldId);
    }

    /**
     * 所选计薪人员
     *
     * @return 人员ID文本 -> 计薪人员；一个也没有时为null
     */
    public static Map<String, DynamicObject> queryPersonListByIds(Object[] primaryKeyValues) {
        // Only id, empnumber and person are loaded, so callers should read no other fields from
        // these objects.
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_employee").query("id,empnumber,person",
            new QFilter("id", "in", primaryKeyValues).toArray());
        // Callers get null rather than an empty map when none of the keys match.
        if (persons.length == 0) {
            return null;
        }
        // The LinkedHashMap keeps the query's result order.
        Map<String, DynamicObject> personMap = new LinkedHashMap<>(persons.length);
        for (DynamicObject person : persons) {
            personMap.put(person.getString("id"), person);
        }
        return personMap;
    }

    /**
     * 人员的薪资档案，无档案的人员不在结果中
     *
     * @return 人员ID文本 -> 薪资档案
     */
    public static Map<String, List<DynamicObject>> queryPersonRefSalaryListAssembleData(java.util.Set<Long> personIds) {
        // Files are grouped under the employee ID text; a person with no file gets no key, so the
        // map can hold fewer entries than personIds.
        Map<String, List<DynamicObject>> salaryFileMap = new LinkedHashMap<>(personIds.size());
        for (DynamicObject salaryFile : new SWCDataServiceHelper("hsas_salaryfile").query("",
            new QFilter("employee.id", "in", personIds).toArray(), "number")) {
            // computeIfAbsent creates the list on an employee's first file and appends each later
            // one.
            salaryFileMap.computeIfAbsent(salaryFile.getString("employee.id"), key -> new ArrayList<>()).add(salaryFile);
        }
        return salaryFileMap;
    }

    public static DynamicObject[] queryCalPersonArrByIds(Object[] primaryKeyValues) {
        return new SWCDataServiceHelper("hsas_calperson").query("", new QFilter("id", "in", primaryKeyValues).toArray());
    }

    public static DynamicObject[] querySalaryFileArrByIds(Object[] primaryKeyValues) {
        return new SWCDataServiceHelper("hsas_salaryfile").query("", new QFilter("id", "in", primaryKeyValues).toArray());
    }

    /**
     * 人员仍在停缓发中（未解除、未废弃）的核算记录ID
     */
    public static List<Long> queryOnHoldCalPersonIdListByPersonId(Long personId) {
        // caltableid > 0 keeps only records tied to a calculation record; salary-file-level
        // records store 0 there (see saveOrSubmitOnHoldInfo).
        QFilter filter = new QFilter("person.id", "=", personId).and("caltableid", ">", 0L)
            .and("status", "not in", new Integer[] {OnHoldStatusEnum.STATUS_RELEASE.getCode(), OnHoldStatusEnum.ABANDON.getCode()});
        List<Long> ids = new ArrayList<>();
        // One ID is added per matching record, so the list can repeat an ID if several records
        // point at the same calculation record.
        for (DynamicObject onHold : new SWCDataServiceHelper(ONHOLD_BILL).query("caltableid", filter.toArray())) {
            ids.add(onHold.getLong("caltableid"));
        }
        return ids;
    }

    /**
     * 核算记录已有的（未废弃的）停缓发记录
     *
     * @return 核算记录ID文本 -> 停缓发记录
     */
    public static Map<String, DynamicObject> queryOnHoldedCalPersonMap(List<Long> calPersonIds) {
        Map<String, DynamicObject> onHoldMap = new HashMap<>(calPersonIds.size());
        // Abandoned records are skipped, but released ones are kept, unlike in
        // queryOnHoldCalPersonIdListByPersonId.
        QFilter filter = new QFilter("caltableid", "in", calPersonIds).and("status", "!=", OnHoldStatusEnum.ABANDON.getCode());
        for (DynamicObject onHold : new SWCDataServiceHelper(ONHOLD_BILL).query("", filter.toArray())) {
            // If several records share one calculation record, the last one returned by the query
            // wins.
            onHoldMap.put(onHold.getString("caltableid"), onHold);
        }
        return onHoldMap;
    }

    /**
     * 核算记录写入人员的停缓发缓存（caltableList 及平行的 caltableIdList），默认停缓发
     */
    public static void saveCalPersonData(String personId, JSONObject onHoldInfo, List<DynamicObject> calPersons) {
        // Makes sure the person entry and all four arrays exist before anything is appended.
        JSONObject personInfo = getPersonInfo(onHoldInfo, personId);
        for (DynamicObject calPerson : calPersons) {
            LinkedHashMap<String, Object> item = new LinkedHashMap<>(32);
            item.put("caltable", calPerson.getString("id"));
            // New rows start checked and with status to-pay; saveOrSubmitOnHoldInfo replaces the
            // status once the row is saved.
            item.put("caltableonholdstatus", Boolean.TRUE);
            // A zero payout item or currency ID is stored as an empty string. For the payout item,
            // getCalTableAmount then finds no precision entry and falls back to scale 2.
            item.put("payoutitem", calPerson.getLong("payoutitem.id") == 0L ? "" : calPerson.getString("payoutitem.id"));
            item.put("caltablePayrollDate", format(calPerson.getDate("caltask.payrolldate")));
            item.put("caltableorgname", calPerson.getString("org.name"));
            item.put("caltableStartdate", format(calPerson.getDate("caltask.startdate")));
            item.put("caltableEnddate", format(calPerson.getDate("caltask.enddate")));
            item.put("caltableCalCount", calPerson.getInt("caltask.calcount"));
            // The reason starts as null, and saveOrSubmitOnHoldInfo rejects the row until one is
            // filled in.
            item.put("caltableonholdreason", null);
            item.put("caltask", calPerson.getString("caltask.id"));
            item.put("salaryfile", calPerson.getString("salaryfile.id"));
            item.put("caltablecalcurrency", calPerson.getLong("calcurrency.id") == 0L ? "" : calPerson.getString("calcurrency.id"));
            item.put("caltablecurrencysign", calPerson.getString("calcurrency.sign"));
            BigDecimal amount = calPerson.getBigDecimal("calamount");
            // The amount is kept as plain text (1E+3 becomes 1000) so that getCalTableAmount can
            // parse it back without exponent notation.
            item.put("caltablecalamount", amount == null ? "" : amount.toPlainString());
            item.put("caltableStatus", String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()));
            item.put("caltableSalaryfileNumber", calPerson.getString("salaryfile.number"));
            item.put("caltableCaltaskNumber", calPerson.getString("caltask.number"));
            // Both arrays receive one element per record in the same order, so index i in
            // caltableList matches index i in caltableIdList.
            personInfo.getJSONArray("caltableList").add(item);
            personInfo.getJSONArray("caltableIdList").add(calPerson.getString("id"));
        }
    }

    /**
     * 薪资档案写入人员的停缓发缓存（salaryfileList 及平行的 salaryfileIdList）
     */
    public static void saveSalaryDataToCache(JSONObject onHoldInfo, String personId, List<DynamicObject> salaryFiles) {
        JSONObject personInfo = getPersonInfo(onHoldInfo, personId);
        // The array reference is taken once, and appending through it changes the cached person
        // object in place.
        JSONArray salaryList = personInfo.getJSONArray("salaryfileList");
        for (DynamicObject salaryFile : salaryFiles) {
            LinkedHashMap<String, Object> item = new LinkedHashMap<>(16);
            item.put("salaryfile", salaryFile.getString("id"));
            item.put("salaryNumber", salaryFile.getString("number"));
            item.put("salaryFirstBred", format(salaryFile.getDate("firstbsed")));
            item.put("salaryBred", format(salaryFile.getDate("bsed")));
            item.put("salaryBrled", format(salaryFile.getDate("bsled")));
            item.put("salaryonholdstartdate", null);
            item.put("salaryreleasedate", null);
            // Calculation is disallowed ("0") by default, and an empty status marks the file as
            // not yet saved, which keeps it editable and selectable for saving.
            item.put("salaryisallowcal", "0");
            item.put("salaryonholdreason", null);
            item.put("salaryfileStatus", "");
            // salaryIndex is 1-based and continues after the entries already listed: with two
            // files present, the next one gets 3.
            item.put("salaryIndex", salaryList.size() + 1);
            salaryList.add(item);
            personInfo.getJSONArray("salaryfileIdList").add(salaryFile.getString("id"));
        }
    }

    /**
     * 新加入的人员建立停缓发缓存，列出其全部薪资档案（页面上已有的人员不变）
     */
    public static void saveSalaryCache(JSONObject onHoldInfo, Map<String, List<DynamicObject>> personSalaryFiles) {
        for (Map.Entry<String, List<DynamicObject>> entry : personSalaryFiles.entrySet()) {
            // Persons already in the cache are skipped entirely, so their salary file list is not
            // refreshed or duplicated.
            if (!onHoldInfo.containsKey(entry.getKey())) {
                saveSalaryDataToCache(onHoldInfo, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Creates the person entry and any missing array on demand and changes onHoldInfo in place;
     * repeated calls keep the existing items.
     */
    private static JSONObject getPersonInfo(JSONObject onHoldInfo, String personId) {
        JSONObject personInfo = onHoldInfo.getJSONObject(personId);
        if (personInfo == null) {
            personInfo = new JSONObject();
            onHoldInfo.put(personId, personInfo);
        }
        for (String list : new String[] {"caltableList", "caltableIdList", "salaryfileList", "salaryfileIdList"}) {
            if (personInfo.getJSONArray(list) == null) {
                personInfo.put(list, new JSONArray());
            }
        }
        return personInfo;
    }

    private static String format(Date date) {
        // Dates become yyyy-MM-dd text, and a null date stays null.
        return date == null ? null : SWCDateTimeUtils.format(date, "yyyy-MM-dd");
    }

    /**
     * 核算记录分录行的值（默认停缓发）
     */
    public static TableValueSetter getSetter(DynamicObject[] calPersons) {
        TableValueSetter setter = new TableValueSetter();
        // The field order here must match the argument order of addRow below.
        for (String field : new String[] {"caltableinfo", "caltableonholdstatus", "orgname", "calpayoutitem", "caltableamount",
            "caltablecalamount", "caltablecalcurrency", "caltableonholdreason", "payrolldate", "caltablestartdate",
            "caltableenddate", "calcount", "caltaskent", "salaryfileent"}) {
            setter.addField(field);
        }
        JSONObject infos = new JSONObject();
        // Cache items are built under the key "0" in a local object only, so that the formatted
        // amount column can reuse their amount text, currency sign and payout item.
        saveCalPersonData("0", infos, java.util.Arrays.asList(calPersons));
        List<Long> itemIds = new ArrayList<>();
        for (DynamicObject calPerson : calPersons) {
            // Only non-zero payout items go into the precision lookup.
            if (calPerson.getLong("payoutitem.id") != 0L) {
                itemIds.add(calPerson.getLong("payoutitem.id"));
            }
        }
        Map<String, DynamicObject> precisionMap = OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(itemIds);
        // items.get(i) lines up with calPersons[i] because saveCalPersonData appended to an empty
        // list in array order.
        JSONArray items = infos.getJSONObject("0").getJSONArray("caltableList");
        for (int i = 0; i < calPersons.length; i++) {
            DynamicObject calPerson = calPersons[i];
            // Each row starts checked with no reason; the formatted amount text goes to
            // caltableamount and the raw BigDecimal goes to caltablecalamount.
            setter.addRow(calPerson.getLong("id"), Boolean.TRUE, calPerson.getString("org.name"),
                calPerson.getString("payoutitem.id"), OnHoldDetailHelper.getCalTableAmount(precisionMap, (Map) items.get(i)),
                calPerson.getBigDecimal("calamount"), calPerson.getLong("calcurrency.id"), null,
                calPerson.getDate("caltask.payrolldate"), calPerson.getDate("caltask.startdate"),
                calPerson.getDate("caltask.enddate"), calPerson.getInt("caltask.calcount"), calPerson.getString("caltask.id"),
                calPerson.getString("salaryfile.id"));
        }
        return setter;
    }

    /**
     * 附件集合序列化为Base64文本（附件ID）
     */
    public static String serialize(DynamicObjectCollection attachments) {
        // Only the attachment base data IDs are kept, as an ArrayList of Long.
        ArrayList<Long> ids = new ArrayList<>(attachments.size());
        for (DynamicObject attachment : attachments) {
            ids.add(attachment.getLong("fbasedataid_id"));
        }
        // The list is written with Java serialization and then Base64-encoded; an I/O failure is
        // rethrown as an unchecked exception.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(ids);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 由 serialize 的字节还原附件集合
     */
    @SuppressWarnings("unchecked")
    public static Object deserialize(byte[] bytes) {
        DynamicObjectCollection attachments = new DynamicObjectCollection();
        // The bytes must be the raw serialized stream, so Base64 text from serialize has to be
        // decoded before it is passed in.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_attachment");
            for (Long id : (List<Long>) in.readObject()) {
                DynamicObject attachment = helper.queryOne(id);
                // IDs whose attachment no longer exists are dropped silently.
                if (attachment != null) {
                    attachments.addNew().set("fbasedataid", attachment);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return attachments;
    }

    /** 按错误类型排序 */
    public static Map<String, List<String>> getKeySortedMap(LinkedHashMap<String, List<String>> errorMsgMap) {
        // The TreeMap orders keys by natural String order, and the copy loses the input's
        // insertion order.
        return new TreeMap<>(errorMsgMap);
    }

    public static List<String> mergeMapValues(Map<String, List<String>> map) {
        List<String> values = new ArrayList<>();
        // Lists are joined in the map's iteration order, and duplicates are kept.
        map.values().forEach(values::addAll);
        return values;
    }

    /**
     * 保存/提交前确认，回调 save_confirm_callback / submit_confirm_callback
     */
    public static void confirmOperate(IFormView view, Boolean isSave, List<String> personIds) {
        String message = isSave
            ? ResManager.loadKDString("确认保存所选%s位人员的停缓发信息？", "OnHoldBillHelper_0", SWC_HSAS_BUSINESS)
            : ResManager.loadKDString("提交后停缓发立即生效，确认提交所选%s位人员的停缓发信息？", "OnHoldBillHelper_1", SWC_HSAS_BUSINESS);
        // The number of selected persons fills %s, and the callback ID tells the form's confirm
        // handler whether save or submit was accepted.
        view.showConfirm(String.format(message, personIds.size()), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(isSave ? "save_confirm_callback" : "submit_confirm_callback"));
    }

    /**
     * 按缓存保存（待发放）或提交（缓发，核算记录同时标为缓发）所选人员的停缓发记录；停缓发原因必填，
     * 已生效的记录不再处理，页面上删除的记录一并删除
     */
    @SuppressWarnings("rawtypes")
    public static void saveOrSubmitOnHoldInfo(IFormView view, List<String> personIds, boolean isSave) {
        ISWCAppCache appCache = SWCAppCache.get(APP_CACHE);
        JSONObject onHoldInfo = appCache.get(view.getPageId(), JSONObject.class);
        // With no cache for the page there is nothing to save, and no message is shown.
        if (onHoldInfo == null) {
            return;
        }
        // Save writes records as to-pay; submit writes them as on-hold.
        int status = isSave ? OnHoldStatusEnum.STATUS_TOPAY.getCode() : OnHoldStatusEnum.STATUS_ONHOLD.getCode();
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper(ONHOLD_BILL);
        // total counts every row attempted, rejected ones included, and it drives the choice of
        // result message.
        int total = 0;
        List<String> errorMsgList = new ArrayList<>();
        for (String personId : personIds) {
            JSONObject personInfo = onHoldInfo.getJSONObject(personId);
            DynamicObject person = new SWCDataServiceHelper("hsas_employee").queryOne(personId);
            // A person missing from either the cache or the database is skipped and adds nothing
            // to total or to the errors.
            if (personInfo == null || person == null) {
                continue;
            }
            String personText = person.getString("person.name") + "（" + person.getString("empnumber") + "）";
            JSONArray calList = personInfo.getJSONArray("caltableList");
            for (int i = 0; calList != null && i < calList.size(); i++) {
                Map item = (Map) calList.get(i);
                int itemStatus = Integer.parseInt(String.valueOf(item.get("caltableStatus")));
                // Unchecked rows and rows at or past released status are skipped, so released or
                // later records are never rewritten from here.
                if (!Boolean.TRUE.equals(item.get("caltableonholdstatus")) || itemStatus >= OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                    continue;
                }
                total++;
                Object reason = item.get("caltableonholdreason");
                // A row with no reason is counted as a failure, and nothing is saved for it.
                if (reason == null || String.valueOf(reason).isEmpty()) {
                    errorMsgList.add(String.format(ResManager.loadKDString("%1$s：核算任务%2$s未填写停缓发原因。", "OnHoldBillHelper_2",
                        SWC_HSAS_BUSINESS), personText, item.get("caltableCaltaskNumber")));
                    continue;
                }
                // The calculation record is reloaded so that the on-hold record copies the current
                // task, file, org, item, amount and currency.
                DynamicObject calPerson = new SWCDataServiceHelper("hsas_calperson").queryOne(item.get("caltable"));
                // The record ID stored by an earlier save is reused if that record still exists;
                // otherwise a new record is created.
                DynamicObject onHold = getOrNewOnHold(onHoldHelper, item.get("caltableOnHoldId"), person, personInfo, status);
                // caltable is held as text in the cache, so it is converted to Long here.
                onHold.set("caltableid", Long.valueOf(String.valueOf(item.get("caltable"))));
                onHold.set("caltask", calPerson.get("caltask"));
                onHold.set("salaryfile", calPerson.get("salaryfile"));
                onHold.set("org", calPerson.get("org"));
                onHold.set("payoutitem", calPerson.get("payoutitem"));
                onHold.set("calamount", calPerson.get("calamount"));
                onHold.set("calcurrency", calPerson.get("calcurrency"));
                // The reason value is used as the key of an hsbs_onholdcause record.
                onHold.set("cause", new SWCDataServiceHelper("hsbs_onholdcause").queryOne(reason));
                onHold.set("startdate", calPerson.getDate("caltask.startdate"));
                onHold.set("enddate", calPerson.getDate("caltask.enddate"));
                // Writing the saved key back makes the next save update this same record instead
                // of creating another.
                item.put("caltableOnHoldId", String.valueOf(onHoldHelper.saveOne(onHold)));
                item.put("caltableStatus", String.valueOf(status));
                // Only submit also marks the calculation record itself; save leaves it unchanged.
                if (!isSave) {
                    calPerson.set("onholdstatus", String.valueOf(status));
                    new SWCDataServiceHelper("hsas_calperson").saveOne(calPerson);
                }
            }
            JSONArray salaryList = personInfo.getJSONArray("salaryfileList");
            for (int i = 0; salaryList != null && i < salaryList.size(); i++) {
                Map item = (Map) salaryList.get(i);
                String itemStatus = (String) item.get("salaryfileStatus");
                // Salary rows are skipped only above released, so released rows can still be
                // saved, unlike calculation rows. An empty status means the row has not been saved
                // yet.
                if (itemStatus != null && !itemStatus.isEmpty() && Integer.parseInt(itemStatus) > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                    continue;
                }
                total++;
                Object reason = item.get("salaryonholdreason");
                // Here the text "0" also counts as a missing reason, which the calculation-row
                // check does not do.
                if (reason == null || String.valueOf(reason).isEmpty() || "0".equals(String.valueOf(reason))) {
                    errorMsgList.add(String.format(ResManager.loadKDString("%1$s：薪资档案%2$s未填写停缓发原因。", "OnHoldBillHelper_3",
                        SWC_HSAS_BUSINESS), personText, item.get("salaryNumber")));
                    continue;
                }
                DynamicObject salaryFile = new SWCDataServiceHelper("hsas_salaryfile").queryOne(item.get("salaryfile"));
                DynamicObject onHold = getOrNewOnHold(onHoldHelper, item.get("salaryfileOnHoldId"), person, personInfo, status);
                // caltableid 0 marks a salary-file-level record, which the calculation queries
                // exclude with caltableid > 0.
                onHold.set("caltableid", 0L);
                onHold.set("salaryfile", salaryFile);
                onHold.set("org", salaryFile.get("org"));
                onHold.set("cause", new SWCDataServiceHelper("hsbs_onholdcause").queryOne(reason));
                // Both dates come from cache text through parse, so unparsable text becomes null.
                onHold.set("startdate", parse(item.get("salaryonholdstartdate")));
                onHold.set("enddate", parse(item.get("salaryreleasedate")));
                onHold.set("isallowcal", item.get("salaryisallowcal"));
                item.put("salaryfileOnHoldId", String.valueOf(onHoldHelper.saveOne(onHold)));
                item.put("salaryfileStatus", String.valueOf(status));
            }
        }
        // delOnholdIdList holds IDs removed on the page; only records below released status are
        // deleted. The list is then removed so the deletes are not repeated.
        JSONArray delIds = onHoldInfo.getJSONArray("delOnholdIdList");
        if (delIds != null) {
            for (Object delId : delIds) {
                DynamicObject onHold = onHoldHelper.queryOne(delId);
                if (onHold != null && onHold.getInt("status") < OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                    kd.bos.host.Store.delete(ONHOLD_BILL, onHold.getPkValue());
                }
            }
            onHoldInfo.remove("delOnholdIdList");
        }
        // The cache is written back so the new IDs and statuses carry over to the next action on
        // the page.
        appCache.put(view.getPageId(), onHoldInfo);
        // The opKey chooses the operation name used in the success or result message.
        OnHoldDetailHelper.showDetailResultMsg(total, errorMsgList, isSave ? "donothing_save" : "donothing_formsubmit", view);
    }

    private static DynamicObject getOrNewOnHold(SWCDataServiceHelper onHoldHelper, Object onHoldId, DynamicObject person,
        JSONObject personInfo, int status) {
        // A null ID and a record that no longer exists both lead to a new record with creator and
        // create time set; an existing record keeps its own.
        DynamicObject onHold = onHoldId == null ? null : onHoldHelper.queryOne(onHoldId);
        if (onHold == null) {
            onHold = onHoldHelper.generateEmptyDynamicObject();
            onHold.set("creator", RequestContext.get().getCurrUserId());
            onHold.set("createtime", new Date());
        }
        // Person-level values (release date, remark, attachments) from the cache are copied onto
        // every record of that person.
        onHold.set("person", person);
        onHold.set("status", status);
        onHold.set("releasedate", parse(personInfo.get("releasedate")));
        onHold.set("remark", personInfo.get("remark"));
        JSONArray attachmentIds = personInfo.getJSONArray("attachment");
        DynamicObjectCollection attachments = onHold.getDynamicObjectCollection("attachment");
        // Attachments are replaced, not merged: the collection is cleared and rebuilt from the
        // cached IDs, skipping IDs with no stored attachment.
        attachments.clear();
        for (int i = 0; attachmentIds != null && i < attachmentIds.size(); i++) {
            DynamicObject attachment = new SWCDataServiceHelper("bd_attachment").queryOne(attachmentIds.get(i));
            if (attachment != null) {
                attachments.addNew().set("fbasedataid", attachment);
            }
        }
        return onHold;
    }

    private static Date parse(Object value) {
        // Date values pass through unchanged; null or empty text gives null, and text not in
        // yyyy-MM-dd form gives null instead of an exception.
        if (value instanceof Date) {
            return (Date) value;
        }
        try {
            return value == null || String.valueOf(value).isEmpty() ? null : SWCDateTimeUtils.parseDate(String.valueOf(value), "yyyy-MM-dd");
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * 分录行的可编辑状态：已解除及以后的核算记录、已生效的薪资档案锁定；停缓发原因仅在停缓发时可填
     */
    @SuppressWarnings("rawtypes")
    public static void updateEditStatus(IDataModel model, IFormView view, Long personId) {
        JSONObject onHoldInfo = SWCAppCache.get(APP_CACHE).get(view.getPageId(), JSONObject.class);
        JSONObject personInfo = onHoldInfo == null || personId == null ? null : onHoldInfo.getJSONObject(String.valueOf(personId));
        // Returns quietly when the page has no cache, no person is given, or the person has no
        // entry.
        if (personInfo == null) {
            return;
        }
        JSONArray calList = personInfo.getJSONArray("caltableList");
        // Index i doubles as the grid row, so the loop stops at whichever is shorter, the cached
        // list or the caltableentry rows.
        for (int i = 0; calList != null && i < calList.size() && i < model.getEntryRowCount("caltableentry"); i++) {
            Map item = (Map) calList.get(i);
            boolean locked = Integer.parseInt(String.valueOf(item.get("caltableStatus"))) >= OnHoldStatusEnum.STATUS_RELEASE.getCode();
            view.setEnable(!locked, i, "caltableonholdstatus");
            // The reason cell is editable only when the row is unlocked and its checkbox is set in
            // the cache.
            view.setEnable(!locked && Boolean.TRUE.equals(item.get("caltableonholdstatus")), i, "caltableonholdreason");
        }
        JSONArray salaryList = personInfo.getJSONArray("salaryfileList");
        for (int i = 0; salaryList != null && i < salaryList.size() && i < model.getEntryRowCount("salaryentry"); i++) {
            String status = (String) ((Map) salaryList.get(i)).get("salaryfileStatus");
            // Salary rows lock only above released, the same rule saveOrSubmitOnHoldInfo uses to
            // skip them; an empty status leaves the row editable.
            boolean locked = status != null && !status.isEmpty() && Integer.parseInt(status) > OnHoldStatusEnum.STATUS_RELEASE.getCode();
            view.setEnable(!locked, i, "salaryonholdreason", "salaryonholdrange", "salaryisallowcal");
        }
    }

    /**
     * 打开人员的薪资档案F7，排除页面上已有的和停缓发中的档案
     */
    public static void openSalaryfileListF7(IFormView view, String pluginName, Long personId) {
        // Exclusions come from three sources: cached file IDs, rows already on the salary grid,
        // and files held at salary-file level with on-hold or stop-pay status.
        List<Object> excluded = new ArrayList<>();
        JSONObject onHoldInfo = SWCAppCache.get(APP_CACHE).get(view.getPageId(), JSONObject.class);
        JSONObject personInfo = onHoldInfo == null ? null : onHoldInfo.getJSONObject(String.valueOf(personId));
        if (personInfo != null && personInfo.getJSONArray("salaryfileIdList") != null) {
            // Cached IDs are text, so they are turned into Long to match the other entries.
            personInfo.getJSONArray("salaryfileIdList").forEach(id -> excluded.add(Long.valueOf(String.valueOf(id))));
        }
        for (DynamicObject salaryRow : view.getModel().getEntryEntity("salaryentry")) {
            excluded.add(salaryRow.getLong("salaryfileinfo.id"));
        }
        QFilter held = new QFilter("person.id", "=", personId).and("caltableid", "=", 0L)
            .and("status", "in", new Integer[] {OnHoldStatusEnum.STATUS_ONHOLD.getCode(), OnHoldStatusEnum.STATUS_STOPPAY.getCode()});
        for (DynamicObject onHold : new SWCDataServiceHelper(ONHOLD_BILL).query("salaryfile", held.toArray())) {
            excluded.add(onHold.getLong("salaryfile.id"));
        }
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdsalaryfilef7", true);
        showParam.getListFilterParameter().setFilter(new QFilter("employee.id", "=", personId).and("id", "not in", excluded));
        // On close, the callback goes to the named plugin with action ID hsas_onholdsalaryfilef7
        // so that it can read the chosen files.
        showParam.setCloseCallBack(new CloseCallBack(pluginName, "hsas_onholdsalaryfilef7"));
        view.showForm(showParam);
    }

    /**
     * 在人员卡片区展示人员的停缓发预览
     */
    public static void showOnholdPreviewPage(Long personId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_onholdpersonpreview");
        // The form opens inside the previewflex container of the current view, not as a separate
        // window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("previewflex");
        parameter.setCustomParam("personid", personId);
        view.showForm(parameter);
    }

    /** 解薪前确认，回调 donothing_release */
    public static void confirmRelPerson(IFormView view, List<Long> onHoldIds) {
        // The count of selected records fills %s in the message.
        confirm(view, onHoldIds, "donothing_release",
            ResManager.loadKDString("解薪后将按原计划发放所选%s条停缓发记录的薪资，确认解薪？", "OnHoldBillHelper_4", SWC_HSAS_BUSINESS));
    }

    /** 终止发放前确认，回调 donothing_stoppay */
    public static void confirmStopPerson(IFormView view, List<Long> onHoldIds) {
        confirm(view, onHoldIds, "donothing_stoppay",
            ResManager.loadKDString("终止发放后所选%s条停缓发记录的薪资将不再发放，确认终止发放？", "OnHoldBillHelper_5", SWC_HSAS_BUSINESS));
    }

    private static void confirm(IFormView view, List<Long> onHoldIds, String callBackId, String message) {
        // An empty selection shows an error and opens no dialog.
        if (onHoldIds.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "OnHoldBillHelper_6", SWC_HSAS_BUSINESS));
            return;
        }
        view.showConfirm(String.format(message, onHoldIds.size()), MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId));
    }
}
