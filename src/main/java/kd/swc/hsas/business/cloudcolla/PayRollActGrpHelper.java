/*
 * Static helpers for the payroll collaboration rule design form, which builds rule-engine policies
 * for collaboration activities. Generated numbers, condition and result display text, the field
 * rule tree held in the page cache, and a cached node-to-page map feed the assembly of HRPolicyDTO
 * objects from policy pages, saved sub-entries or cached rules. batchInsertOrUpdateHrPolicy saves
 * those DTOs to the brm_policy entity and returns number-to-id pairs, which writeBackPolicyId and
 * writeBackExePreRulePolicyId put back onto the DTOs and the form. The remaining helpers read
 * activity, trigger event, scene and subscription data.
 */
package kd.swc.hsas.business.cloudcolla;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.constants.PayRollActGrpConstants;
import kd.swc.hsas.common.dto.HRPolicyDTO;
import kd.swc.hsas.common.dto.HRRuleDTO;
import kd.swc.hsas.common.dto.HRUsableRangeDTO;
import kd.swc.hsas.common.dto.ResponseDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬协作规则帮助类：策略编码、规则条件与结果的显示文本、统一异常
 */
public class PayRollActGrpHelper {

    /**
     * One counter is shared by policy and rule numbers and is advanced atomically, so calls on
     * different threads in the same second get different suffixes until the counter passes another
     * multiple of 10000.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** 规则引擎的策略实体 */
    private static final String POLICY_ENTITY = "brm_policy";

    /**
     * All members are static, so no instances are created.
     */
    private PayRollActGrpHelper() {
    }

    /**
     * 新策略编码：PL + 日期时间 + 序号
     */
    public static String newPolicyNumber() {
        // Example: if the counter moves to 10003, the suffix is 10003 % 10000 = 3, padded to
        // "0003", giving PL, then the fourteen date-time digits, then 0003.
        return "PL" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }

    /**
     * 规则条件（{"conditionList":[{"param","operator","value"}]}）的显示文本，条件间以“且”连接
     */
    public static String formatRuleConditionInfo(String condition) {
        // Null or empty input gives empty text without parsing.
        if (SWCStringUtils.isEmpty(condition)) {
            return "";
        }
        // A missing conditionList makes list null, and the loop guard then yields empty text.
        JSONArray list = JSON.parseObject(condition).getJSONArray("conditionList");
        List<String> texts = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            // Each condition becomes "param operator value", so two conditions join as "a = 1 且 b
            // > 2".
            texts.add(item.getString("param") + " " + item.getString("operator") + " " + item.getString("value"));
        }
        return String.join(" 且 ", texts);
    }

    /**
     * 规则结果（RuleResultInfo）的显示文本：参数 = 值，以分号分隔
     */
    public static String formatRuleResultInfo(String result) {
        if (SWCStringUtils.isEmpty(result)) {
            return "";
        }
        // Parses the JSON into the rule engine's result type; a null result list gives empty text.
        RuleResultInfo info = JSON.parseObject(result, RuleResultInfo.class);
        List<String> texts = new ArrayList<>();
        if (info.getResultList() != null) {
            for (ResultInfo item : info.getResultList()) {
                // Each result becomes "param = value", joined with "; ", for example "x = 1; y =
                // 2".
                texts.add(item.getParam() + " = " + item.getValue());
            }
        }
        return String.join("; ", texts);
    }

    /**
     * 统一的业务异常
     */
    public static KDBizException getDefaultException(Exception ex) {
        // Keeps the original exception as the cause and uses the default code, but replaces the
        // localized default message with the exception's own message.
        return new KDBizException(ex, new ErrorCode(getDefaultErrorCode().getCode(), ex.getMessage()));
    }

    public static ErrorCode getDefaultErrorCode() {
        // Code and localized message used for rule design errors.
        return new ErrorCode("hsas.payrollactg.error", ResManager.loadKDString("操作出现错误，请联系系统管理员。",
                "PayRollActGrpHelper_0", "swc-hsas-business"));
    }

    public static String[] newPolicyNumbers(int count) {
        // A count of zero gives an empty array, and a negative count fails when the array is
        // created; each element takes its own counter step.
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = newPolicyNumber();
        }
        return numbers;
    }

    /**
     * 新规则编码：RL + 日期时间 + 序号
     */
    public static String newRuleNumber() {
        // Same layout as policy numbers but with the RL prefix, drawing from the same counter.
        return "RL" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }

    public static String[] newRuleNumbers(int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = newRuleNumber();
        }
        return numbers;
    }

    // ---------- 树 ----------

    /**
     * 各节点的全部直接子节点
     */
    public static List<TreeNode> getAllChildrenTreeNodeList(List<TreeNode> nodes) {
        // Goes only one level down: for nodes A (children A1, A2) and B (no children) the result
        // is [A1, A2]. Null children are skipped.
        List<TreeNode> children = new ArrayList<>();
        if (nodes != null) {
            for (TreeNode node : nodes) {
                if (node.getChildren() != null) {
                    children.addAll(node.getChildren());
                }
            }
        }
        return children;
    }

    /**
     * 字段规则树的三级（字段）节点
     */
    public static List<TreeNode> getThirdLevelTreeNodeList(IFormView view) throws IOException {
        // The tree is stored as JSON in the page cache; if nothing is cached, the result is an
        // empty list.
        String tree = view.getPageCache().get("FIELD_RULE_TREE_DATA");
        if (SWCStringUtils.isEmpty(tree)) {
            return new ArrayList<>();
        }
        List<TreeNode> first = SWCJSONUtils.cast(tree, List.class, TreeNode.class);
        // Applying the one-level step twice from the roots gives the grandchildren, which form the
        // third level.
        return getAllChildrenTreeNodeList(getAllChildrenTreeNodeList(first));
    }

    /**
     * 树的全部节点，深度优先
     */
    public static List<TreeNode> getAllTreeNodes(List<TreeNode> nodes) {
        // Pre-order: each node is added before its descendants, so root A with child A1 and
        // grandchild A1a gives [A, A1, A1a].
        List<TreeNode> all = new ArrayList<>();
        if (nodes != null) {
            for (TreeNode node : nodes) {
                all.add(node);
                all.addAll(getAllTreeNodes(node.getChildren()));
            }
        }
        return all;
    }

    public static List<TreeNode> getChildPathNodesByNodeId(IFormView view, String nodeId) {
        // Reads the same cached tree used by getThirdLevelTreeNodeList.
        return getChildPathNodesByNodeId(view, nodeId, view.getPageCache().get("FIELD_RULE_TREE_DATA"));
    }

    /**
     * 从根到该节点的路径（一级、二级、三级节点）；找不到时为空
     */
    public static List<TreeNode> getChildPathNodesByNodeId(IFormView view, String nodeId, String tree) {
        List<TreeNode> path = new ArrayList<>(3);
        // A missing tree or id returns the empty path.
        if (SWCStringUtils.isEmpty(tree) || SWCStringUtils.isEmpty(nodeId)) {
            return path;
        }
        // The tree is parsed from its JSON on each call, and findPath fills path in place.
        findPath(JSON.parseArray(tree, TreeNode.class), nodeId, path);
        return path;
    }

    private static boolean findPath(List<TreeNode> nodes, String nodeId, List<TreeNode> path) {
        // A leaf's null children end that branch.
        if (nodes == null) {
            return false;
        }
        for (TreeNode node : nodes) {
            // The node is pushed before the check so that a match deeper down leaves the whole
            // chain in path.
            path.add(node);
            // Returns as soon as the node itself or any descendant matches; searching for A1a
            // under A and A1 leaves [A, A1, A1a].
            if (nodeId.equals(node.getId()) || findPath(node.getChildren(), nodeId, path)) {
                return true;
            }
            // Backtracks: a subtree without the id removes its node, so a search that finds
            // nothing ends with an empty path.
            path.remove(path.size() - 1);
        }
        return false;
    }

    // ---------- 策略 ----------

    /**
     * 策略页面上的策略：编码、名称、默认值及规则列表
     */
    public static HRPolicyDTO getFullHrPolicyFromView(IFormView view, String pageId) {
        // The policy is read from a child page found by pageId, not from view itself.
        IFormView page = view.getView(pageId);
        IDataModel model = page.getModel();
        HRPolicyDTO policy = new HRPolicyDTO();
        policy.setNumber((String) model.getValue("number"));
        policy.setName((String) model.getValue("name"));
        // Only an explicit TRUE counts. A null or false value means no default result, and results
        // are then left unset.
        policy.setIsDefaultResult(Boolean.TRUE.equals(model.getValue("retrundefault")));
        if (policy.getIsDefaultResult()) {
            // Default results come from the page's default-result control rather than from a model
            // field.
            policy.setResults(((DefaultResult) page.getControl("defaultresultap")).getValue());
        }
        List<HRRuleDTO> rules = new ArrayList<>();
        DynamicObjectCollection rows = model.getEntryEntity("entryrulelist");
        for (int i = 0; i < rows.size(); i++) {
            // The rule starts from the row's data; number and name are then set from the row's own
            // columns.
            HRRuleDTO rule = HRRuleDTO.fromDynamicObject(rows.get(i));
            rule.setRuleNumber(rows.get(i).getString("rulenumber"));
            rule.setRuleName(rows.get(i).getString("rulename"));
            // Order is one-based and follows the row order on the page.
            rule.setRuleOrder(i + 1);
            // The id is cleared, so the DTO carries no rule id.
            rule.setId(null);
            rules.add(rule);
        }
        policy.setEntryRuleList(rules);
        return policy;
    }

    /**
     * 已保存的字段规则（分录行的 frpolicy）
     */
    public static HRPolicyDTO getHrPolicyFromSubEntity(IFormView view, String nodeId) {
        // The node id must split into at least five parts: part 1 is the activity id, part 2 the
        // trigger event id and part 4 the field key. Fewer parts give null.
        String[] ids = nodeId.split(PayRollActGrpConstants.RULE_DESIGN_NODE_ID_SEPARATOR_CHAR);
        if (ids.length < 5) {
            return null;
        }
        // If no entry row exists for the activity, the result is also null.
        Integer row = getRowIndexByPayRollActId(view, ids[1]);
        if (row == null) {
            return null;
        }
        DynamicObjectCollection rules = view.getModel().getEntryRowEntity("entryentity", row)
                .getDynamicObjectCollection("fieldrulesubentryentity");
        for (DynamicObject rule : rules) {
            // The first sub-entry that matches both event and field and has a saved policy is
            // converted; rows without a policy are passed over.
            if (ids[2].equals(rule.getString("frtriggercolla.id")) && ids[4].equals(rule.getString("frfieldkey"))
                    && rule.getDynamicObject("frpolicy") != null) {
                return convertBrmPolicyDynamicToHrPolicy(rule.getDynamicObject("frpolicy"));
            }
        }
        return null;
    }

    /**
     * 规则引擎的策略数据转为策略
     */
    public static HRPolicyDTO convertBrmPolicyDynamicToHrPolicy(DynamicObject policy) {
        HRPolicyDTO dto = new HRPolicyDTO();
        // Header fields are copied directly, while each rule is built by
        // HRRuleDTO.fromDynamicObject.
        dto.setId(policy.getLong("id"));
        dto.setNumber(policy.getString("number"));
        dto.setName(policy.getString("name"));
        dto.setIsDefaultResult(policy.getBoolean("isdefaultresult"));
        dto.setResults(policy.getString("results"));
        List<HRRuleDTO> rules = new ArrayList<>();
        DynamicObjectCollection rows = policy.getDynamicObjectCollection("entryrulelist");
        // A null rule collection leaves an empty rule list, never null.
        if (rows != null) {
            for (DynamicObject row : rows) {
                rules.add(HRRuleDTO.fromDynamicObject(row));
            }
        }
        dto.setEntryRuleList(rules);
        return dto;
    }

    /**
     * 默认值须填写完整：返回默认值时每个结果都要有值
     */
    public static boolean validPolicyResults(HRPolicyDTO policy) {
        // A null policy, or one without a default result, passes.
        if (policy == null || !Boolean.TRUE.equals(policy.getIsDefaultResult())) {
            return true;
        }
        // When a default result is set, it fails on empty results text, a missing or empty result
        // list, or any empty value; for [x=1, y=""] the answer is false.
        if (SWCStringUtils.isEmpty(policy.getResults())) {
            return false;
        }
        RuleResultInfo info = JSON.parseObject(policy.getResults(), RuleResultInfo.class);
        if (info.getResultList() == null || info.getResultList().isEmpty()) {
            return false;
        }
        for (ResultInfo result : info.getResultList()) {
            if (SWCStringUtils.isEmpty(result.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 策略的默认适用范围：规则的创建组织
     */
    public static List<HRUsableRangeDTO> getDefaultEntryBuList(IFormView view) {
        HRUsableRangeDTO range = new HRUsableRangeDTO();
        // A single range whose business unit is the creating org of the form's data.
        range.setBu(view.getModel().getDataEntity().getLong("createorg.id"));
        List<HRUsableRangeDTO> list = new ArrayList<>(1);
        list.add(range);
        return list;
    }

    /**
     * 执行前提条件的策略：缓存中各活动的规则
     */
    public static HRPolicyDTO getExePreRulePolicyFromCache(IFormView view) {
        // The cache maps activity keys to rule JSON; if it has no entries, no policy is built.
        Map<String, String> cache = new SWCPageCache(view).get("CACHE_RULE_DESIGN_DATA", Map.class);
        if (cache == null || cache.isEmpty()) {
            return null;
        }
        HRPolicyDTO policy = new HRPolicyDTO();
        DynamicObject saved = view.getModel().getDataEntity().getDynamicObject("policy");
        // A policy already linked on the form keeps its id and number, so saving updates it;
        // otherwise the id stays null and a new number is generated.
        policy.setId(saved == null ? null : saved.getLong("id"));
        policy.setNumber(saved == null ? newPolicyNumber() : saved.getString("number"));
        // The name simply repeats the number.
        policy.setName(policy.getNumber());
        // AllMatch is the mode passed to the rule engine for this precondition policy.
        policy.setPolicyMode("AllMatch");
        List<HRRuleDTO> rules = new ArrayList<>();
        // Empty rule strings are skipped, and rule order follows the cache map's value iteration.
        for (String rule : cache.values()) {
            if (!SWCStringUtils.isEmpty(rule)) {
                rules.add(JSON.parseObject(rule, HRRuleDTO.class));
            }
        }
        policy.setEntryRuleList(rules);
        policy.setEntryBuList(getDefaultEntryBuList(view));
        return policy;
    }

    /**
     * 批量保存策略（含规则）到规则引擎，按编码返回id
     */
    public static ResponseDTO<Map<String, Long>> batchInsertOrUpdateHrPolicy(List<HRPolicyDTO> policies) {
        SWCDataServiceHelper policyHelper = new SWCDataServiceHelper(POLICY_ENTITY);
        Map<String, Long> ids = new HashMap<>(policies.size());
        for (HRPolicyDTO policy : policies) {
            // A policy with an id is loaded; if there is no id, or the id is not found, a new
            // empty record is started.
            DynamicObject row = policy.getId() == null ? null : policyHelper.queryOne(policy.getId());
            if (row == null) {
                row = policyHelper.generateEmptyDynamicObject();
            }
            row.set("number", policy.getNumber());
            row.set("name", policy.getName());
            row.set("policymode", policy.getPolicyMode());
            row.set("isdefaultresult", policy.getIsDefaultResult());
            row.set("results", policy.getResults());
            DynamicObjectCollection rules = row.getDynamicObjectCollection("entryrulelist");
            // Existing rule rows are cleared and rebuilt from the DTO, so rules removed from the
            // DTO are dropped on save.
            rules.clear();
            if (policy.getEntryRuleList() != null) {
                for (HRRuleDTO rule : policy.getEntryRuleList()) {
                    DynamicObject ruleRow = rules.addNew();
                    ruleRow.set("number", rule.getRuleNumber());
                    ruleRow.set("name", rule.getRuleName());
                    ruleRow.set("filtercondition", rule.getFilterCondition());
                    ruleRow.set("filterresult", rule.getFilterResult());
                    // The rule order becomes the entry sequence.
                    ruleRow.set("seq", rule.getRuleOrder());
                }
            }
            row.set("entryrulelist", rules);
            // The map is keyed by number, so if two policies share a number, only the id saved
            // last is kept.
            ids.put(policy.getNumber(), (Long) policyHelper.saveOne(row));
        }
        // The response reports success whenever the loop completes; an exception from saving
        // propagates instead.
        return new ResponseDTO<>(true, ids, null);
    }

    public static void writeBackPolicyId(List<HRPolicyDTO> policies, Map<String, Long> numberIdMap) {
        for (HRPolicyDTO policy : policies) {
            // A number missing from the map sets the id to null.
            policy.setId(numberIdMap.get(policy.getNumber()));
        }
    }

    public static void writeBackExePreRulePolicyId(IFormView view, HRPolicyDTO policy) {
        if (policy != null) {
            // Writes the saved id into the form's policy field; a null policy does nothing.
            view.getModel().setValue("policy", policy.getId());
        }
    }

    /**
     * 该活动行的字段规则中同一事件、字段的行号，不存在时为 -1
     */
    public static Integer isPolicyDataExist(IFormView view, String payRollActId, String triggerCollaId, String fieldKey,
            String policyNumber, int row) {
        // Searches only the sub-entries of the given activity row.
        DynamicObjectCollection rules = view.getModel().getEntryRowEntity("entryentity", row)
                .getDynamicObjectCollection("fieldrulesubentryentity");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            DynamicObject rule = rules.get(i);
            // Activity, event and field must all match. The result is the index within the
            // sub-entries, or -1 when nothing matches, including when the collection is null.
            if (payRollActId.equals(rule.getString("frpayrollact.id")) && triggerCollaId.equals(rule.getString("frtriggercolla.id"))
                    && fieldKey.equals(rule.getString("frfieldkey"))) {
                return i;
            }
        }
        return -1;
    }

    // ---------- 页面与分录 ----------

    public static Long getCurrentSceneId(IFormView view) {
        // If no scene is selected, the result is null.
        DynamicObject scene = view.getModel().getDataEntity().getDynamicObject("scene");
        return scene == null ? null : scene.getLong("id");
    }

    public static boolean isValueNull(IFormView view, String key) {
        Object value = view.getModel().getValue(key);
        // Null and an empty collection both count as empty; any other value, even an empty string,
        // does not.
        return value == null || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty();
    }

    public static Integer getRowIndexByPayRollActId(IFormView view, String payRollActId) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            // Compares as strings against each row's activity id; the first match wins, and no
            // match gives null.
            if (String.valueOf(payRollActId).equals(rows.get(i).getString("payrollact.id"))) {
                return i;
            }
        }
        return null;
    }

    public static String getPageIdByNodeIdFromCache(IFormView view, String nodeId) {
        // The node-id-to-page-id map kept in the page cache; the result is null when the map was
        // never written.
        Map<String, String> pages = new SWCPageCache(view).get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        return pages == null ? null : pages.get(nodeId);
    }

    public static void putPolicyPageMapCache(IFormView view, String nodeId, String pageId) {
        SWCPageCache cache = new SWCPageCache(view);
        // Reads the current map or starts a new one, adds the pair, and writes the whole map back
        // so later lookups see it.
        Map<String, String> pages = cache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        if (pages == null) {
            pages = new HashMap<>(16);
        }
        pages.put(nodeId, pageId);
        cache.put("CACHE_NODE_PAGE_ID_MAP", pages);
    }

    // ---------- 数据 ----------

    public static DynamicObject getPayRollActGrpTplById(long id) {
        // Loads a collaboration activity group template by id.
        return new SWCDataServiceHelper("hsas_payrollactgtpl").queryOne(id);
    }

    /**
     * 协作活动的属性（是否系统预置），按活动id
     */
    public static Table<String, String, Boolean> getPayRollActProps(DynamicObjectCollection tplEntries) {
        Table<String, String, Boolean> props = HashBasedTable.create();
        for (DynamicObject entry : tplEntries) {
            // Runs one query per entry; entries whose activity no longer loads are left out of the
            // table.
            DynamicObject act = new SWCDataServiceHelper("hsas_payrollact").queryOne(entry.getLong("payrollact.id"));
            if (act != null) {
                // The row key is the activity id as text, and the column is "issyspreset".
                props.put(act.getString("id"), "issyspreset", act.getBoolean("issyspreset"));
            }
        }
        return props;
    }

    /**
     * 模板中按执行顺序排列的协作活动
     */
    public static List<DynamicObject> findPayRollActSettingEntry(IFormView view, List<Long> payRollActIds) {
        DynamicObject tpl = view.getModel().getDataEntity().getDynamicObject("payrollactgtpl");
        // The template is reloaded by id so that its saved activity entries are returned, copied
        // into a new list; with no template the list is empty.
        DynamicObject saved = tpl == null ? null : getPayRollActGrpTplById(tpl.getLong("id"));
        return saved == null ? new ArrayList<>() : new ArrayList<>(saved.getDynamicObjectCollection("entryentity"));
    }

    /**
     * 各协作活动的触发协作事件是否须字段映射：活动id -> 事件id -> {isMust}
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getAllTriggerCollaIsFiledMaps(DynamicObjectCollection entries) {
        Map<Long, Map<Long, Map<String, Object>>> result = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            // Entries without an activity, or whose activity has no trigger events, are left out
            // of the result.
            DynamicObject act = entry.getDynamicObject("payrollact");
            if (act == null) {
                continue;
            }
            DynamicObject saved = new SWCDataServiceHelper("hsas_payrollact").queryOne(act.getLong("id"));
            DynamicObjectCollection triggers = saved == null ? null : saved.getDynamicObjectCollection("entryentity");
            if (triggers == null || triggers.isEmpty()) {
                continue;
            }
            Map<Long, Map<String, Object>> map = new HashMap<>(triggers.size());
            for (DynamicObject trigger : triggers) {
                DynamicObject colla = new SWCDataServiceHelper("hsas_triggercolla").queryOne(trigger.getLong("triggercolla.id"));
                Map<String, Object> flags = new HashMap<>(2);
                // isMust is true only when the event loads and its flag equals "1"; a missing
                // event gives false.
                flags.put("isMust", colla != null && "1".equals(colla.getString("ismustfieldmapping")));
                map.put(trigger.getLong("triggercolla.id"), flags);
            }
            result.put(act.getLong("id"), map);
        }
        return result;
    }

    public static DynamicObject[] getTriggerListByIds(List<Long> ids) {
        // Loads all trigger events whose id is in the list.
        return new SWCDataServiceHelper("hsas_triggercolla").query("*", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 字段映射方案的适用实体对象：当前协作活动各事件的实体对象
     */
    public static List<QFilter> getFiledMapObjctFilter(IFormView view, int row) {
        // Works from the focused activity row; a negative index means no row is focused.
        int actRow = view.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject act = actRow < 0 ? null : view.getModel().getEntryRowEntity("entryentity", actRow).getDynamicObject("payrollact");
        List<Object> objects = new ArrayList<>();
        DynamicObject saved = act == null ? null : new SWCDataServiceHelper("hsas_payrollact").queryOne(act.getLong("id"));
        if (saved != null && saved.getDynamicObjectCollection("entryentity") != null) {
            for (DynamicObject trigger : saved.getDynamicObjectCollection("entryentity")) {
                DynamicObject colla = new SWCDataServiceHelper("hsas_triggercolla").queryOne(trigger.getLong("triggercolla.id"));
                if (colla != null) {
                    // Collects the entity object id of each trigger event of that activity.
                    objects.add(colla.getString("entityobject.id"));
                }
            }
        }
        List<QFilter> filters = new ArrayList<>(1);
        // With no activity or no events the list is empty, and the filter then matches ids in an
        // empty set.
        filters.add(new QFilter("id", "in", objects));
        return filters;
    }

    /**
     * 已订阅业务事件关联的场景
     */
    public static DynamicObject querySceneByMsgSubscriberId(Long msgSubscriberId) {
        // Finds one scene by its message subscriber.
        return new SWCDataServiceHelper("hsas_msgscene").queryOne(new QFilter[] {new QFilter("msgsubscriber", "=", msgSubscriberId)});
    }

    /**
     * 已订阅业务事件的接口id
     */
    public static Set<Long> getApiIds(String msgSubNo) {
        Set<Long> ids = new HashSet<>(16);
        // Every subscriber with this subscription number contributes, and the set removes repeated
        // interface ids.
        for (DynamicObject subscriber : new SWCDataServiceHelper("hrcs_msgsubscriber").query("*",
                new QFilter[] {new QFilter("msgsubno", "=", msgSubNo)})) {
            DynamicObjectCollection apis = subscriber.getDynamicObjectCollection("entryentity");
            for (int i = 0; apis != null && i < apis.size(); i++) {
                ids.add(apis.get(i).getLong("apideploy.id"));
            }
        }
        return ids;
    }
}
