// Stand-in for the host platform: the runner. It reads a script, one action a line, does what the
// host does for it (open forms, fire their plugins' events, run operations and background tasks)
// and prints after each line what a user would see. The verbs are listed in README.md.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class HostRunner {
    private static final String[] TASK_PACKAGES = {"", "kd.swc.hsas.formplugin.task."};
    private final Map<String, Map<String, Object>> taskParams = new LinkedHashMap<>();
    private String lastTask;

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: HostRunner <script>");
            System.exit(2);
        }
        String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        boolean ok = new HostRunner().run(new StringReader(script));
        System.exit(ok ? 0 : 1);
    }

    /** Runs a script; false when a line failed. */
    public boolean run(Reader script) throws IOException {
        boolean ok = true;
        BufferedReader reader = new BufferedReader(script);
        String line;
        while ((line = reader.readLine()) != null) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            System.out.println("> " + text);
            try {
                exec(text);
            } catch (Exception e) {
                ok = false;
                Throwable cause = e;
                while (cause.getCause() != null && (cause instanceof java.lang.reflect.InvocationTargetException
                    || cause instanceof IllegalStateException && cause.getCause() != null)) {
                    cause = cause.getCause();
                }
                Host.print("failed", cause.toString());
            }
        }
        return ok;
    }

    /** Runs one line of a script. */
    public void exec(String line) throws Exception {
        Mutexes.nextRequest();
        RequestContext.nextRequest();
        if (Forms.top() != null) {
            // the line is a request to the top page (a list makes its plugins anew)
            Forms.top().enterRequest();
        }
        String[] words = line.split("\\s+", 2);
        String verb = words[0];
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (verb) {
            case "put":
                put(rest);
                break;
            case "cache":
                String[] cache = rest.split("\\s+", 3);
                SWCAppCache.get(cache[0]).put(cache[1], literal(cache[2]));
                break;
            case "grant":
                String[] grant = rest.split("\\s+");
                Grants.grant(RequestContext.get().getCurrUserId(), grant[0], grant[1],
                    "all".equals(grant[2]) ? 0L : Long.parseLong(grant[2]));
                break;
            case "lock":
                String[] lock = rest.split("\\s+");
                Mutexes.lock(lock[0] + "/" + lock[1] + "/" + lock[2], "runner");
                break;
            case "open":
                open(rest);
                break;
            case "copy":
                copy(rest);
                break;
            case "set":
                set(rest);
                break;
            case "get":
                String[] get = rest.split("\\s+");
                Object value = get.length > 1 ? top().getModel().getValue(get[0], Integer.parseInt(get[1]))
                    : top().getModel().getValue(get[0]);
                Host.print("value", get[0] + " = " + AbstractFormDataModel.show(value));
                break;
            case "focus":
                Forms.toTop(Forms.findForm(rest.trim()));
                Host.print("focus", rest.trim());
                break;
            case "pagecache":
                pageCache(rest);
                break;
            case "row":
                String[] row = rest.split("\\s+");
                top().getModel().setEntryCurrentRowIndex(row[0], Integer.parseInt(row[1]));
                break;
            case "click":
                click(rest);
                break;
            case "billimport":
                String[] billImported = rest.split("\\s+", 3);
                BillImport.importRows(billImported[0], (kd.bos.form.plugin.impt.BatchImportPlugin) newInstance(billImported[1]),
                    JSON.parseArray(billImported[2]));
                break;
            case "cacheshow":
                cacheShow(rest);
                break;
            case "tab":
                tab(rest.split("\\s+"));
                break;
            case "filtergrid":
                filterGrid(rest.split("\\s+", 2));
                break;
            case "item":
                item(rest.split("\\s+"));
                break;
            case "do":
                top().invokeOperation(rest);
                break;
            case "select":
                List<Object> pks = new ArrayList<>();
                for (String pk : rest.split("[,\\s]+")) {
                    if (!pk.isEmpty()) {
                        pks.add(Long.valueOf(pk));
                    }
                }
                ((AbstractListView) top()).select(pks);
                break;
            case "selectrows":
                String[] sel = rest.split("\\s+", 2);
                Forms.selectEntryRows(sel[0], Arrays.stream(sel[1].split("[,\\s]+")).mapToInt(Integer::parseInt).toArray());
                break;
            case "f7":
                f7(rest.split("\\s+"));
                break;
            case "filterf7":
                filterF7(rest.split("\\s+"));
                break;
            case "viewdetail":
                viewDetail(rest);
                break;
            case "dblnode":
                dblnode(rest.split("\\s+", 2));
                break;
            case "query":
                ((kd.bos.mvc.report.ReportView) top()).query();
                break;
            case "rptexport":
                ((kd.bos.mvc.report.ReportView) top()).export();
                break;
            case "cite":
                cite(rest);
                break;
            case "custom":
                custom(rest.split("\\s+", 3));
                break;
            case "grid":
                ((kd.bos.list.BillList) top().getControl(rest.trim())).reloadGrid();
                break;
            case "gridselect":
                gridSelect(rest.trim().split("\\s+"));
                break;
            case "rowclick":
                String[] rowClick = rest.split("\\s+");
                ((kd.bos.form.control.EntryGrid) top().getControl(rowClick[0])).rowClick(Integer.parseInt(rowClick[1]));
                break;
            case "node":
                String[] node = rest.split("\\s+", 2);
                kd.bos.form.control.TreeView tree = top().getControl(node[0]);
                for (kd.bos.form.control.events.TreeNodeClickListener listener : new ArrayList<>(tree.getTreeNodeClickListeners())) {
                    listener.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(tree, node[1]));
                }
                break;
            case "upload":
                // upload [[CELL,..],..]: a sheet into the open import window; upload IMAGEKEY FILE: a file through an
                // image control; upload TOOLBAR NAME[,NAME]: files through a toolbar
                if (rest.trim().startsWith("[")) {
                    EntryImports.upload(rest);
                } else if (top().getControl(rest.trim().split("\\s+")[0]) instanceof kd.bos.form.control.Image) {
                    uploadImage(rest.trim().split("\\s+", 2));
                } else {
                    upload(rest.trim().split("\\s+"));
                }
                break;
            case "find":
                String[] find = rest.split("\\s+", 2);
                kd.bos.form.control.Search box = top().getControl(find[0]);
                for (kd.bos.form.control.events.SearchEnterListener listener : new ArrayList<>(box.getEnterListeners())) {
                    listener.search(new kd.bos.form.control.events.SearchEnterEvent(box, find.length > 1 ? find[1] : ""));
                }
                break;
            case "check":
                check(rest.split("\\s+", 2));
                break;
            case "filters":
                String[] columns = rest.split("\\s+");
                DataPort.filterInit(top(), Arrays.asList(columns[0].split(",")),
                    columns.length > 1 ? Arrays.asList(columns[1].split(",")) : new ArrayList<>());
                break;
            case "search":
                String[] search = rest.split("\\s+", 2);
                if (top().getControl(search[0]) instanceof kd.bos.form.control.Search) {
                    ((kd.bos.form.control.Search) top().getControl(search[0])).enter(search.length > 1 ? search[1] : "");
                    break;
                }
                DataPort.search((AbstractListView) top(), search[0], search.length > 1
                    ? new ArrayList<>(Arrays.asList((Object[]) search[1].split(","))) : new ArrayList<>());
                break;
            case "import":
                String[] imported = rest.split("\\s+", 3);
                DataPort.importRows(imported[0], (kd.hr.impt.common.plugin.HRImportPlugin) newInstance(imported[1]),
                    JSON.parseArray(imported[2]));
                break;
            case "export":
                String[] exported = rest.split("\\s+");
                DataPort.export(exported[0], (kd.hr.expt.common.plugin.HRExportPlugin) newInstance(exported[1]),
                    Arrays.asList(exported[2].split(",")));
                break;
            case "link":
                link(rest.split("\\s+"));
                break;
            case "answer":
                FormView confirmed = Forms.getLastConfirm();
                if (confirmed == null) {
                    throw new IllegalStateException("no confirm to answer");
                }
                confirmed.answerConfirm(MessageBoxResult.valueOf("OK".equals(rest) ? "Yes" : rest));
                break;
            case "close":
                FormView view = top();
                if (!rest.isEmpty()) {
                    view.returnDataToParent(lookupReturn(view, literal(rest)));
                }
                view.close();
                break;
            case "task":
                startTask(rest);
                break;
            case "wait":
                String taskId = lastTask;
                long seconds = 60L;
                for (String word : rest.isEmpty() ? new String[0] : rest.split("\\s+")) {
                    if (word.matches("\\d+")) {
                        seconds = Long.parseLong(word);
                    } else {
                        taskId = word;
                    }
                }
                if (!Tasks.await(taskId, seconds)) {
                    Host.print("task", taskId + " still running after " + seconds + " s");
                }
                break;
            case "sleep":
                Thread.sleep((long) (Double.parseDouble(rest) * 1000));
                break;
            case "taskclick":
                taskClick(rest, false);
                break;
            case "taskrelease":
                taskClick(rest, true);
                break;
            case "pick":
                pick(rest);
                break;
            case "cachepage":
                cachePage(rest.split("\\s+", 3));
                break;
            case "listbox":
                String[] listbox = rest.split("\\s+");
                ((kd.bos.ext.form.control.Listbox) top().getControl(listbox[0])).click(listbox[1]);
                break;
            case "noselect":
                ((kd.bos.form.control.EntryGrid) top().getControl(rest.trim())).selectRows(new int[0]);
                break;
            case "colla":
                colla(rest);
                break;
            case "switch":
                FormView target = Forms.lastOf(rest);
                if (target == null) {
                    throw new IllegalStateException(rest + " is not open");
                }
                Forms.toTop(target);
                break;
            case "pagecacheshow":
                pageCacheShow(rest.trim());
                break;
            default:
                throw new IllegalArgumentException("unknown verb " + verb);
        }
    }

    private static FormView top() {
        FormView view = Forms.top();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    /** put ENTITY {json} or [{json}, ...]: rows into the store. */
    private void put(String rest) {
        String[] words = rest.split("\\s+", 2);
        Object json = JSON.parse(words[1], Feature.OrderedField);
        List<Object> rows = json instanceof JSONArray ? (JSONArray) json : Arrays.asList(json);
        for (Object item : rows) {
            DynamicObject row = toRow(EntityMetadataCache.getDataEntityType(words[0]), (JSONObject) item);
            Store.save(words[0], row);
        }
    }

    /** A JSON object as a row: objects are references, arrays of objects are entries. */
    static DynamicObject toRow(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> value : json.entrySet()) {
            IDataEntityProperty property = type.getProperty(value.getKey());
            String kind = property instanceof DynamicProperty ? ((DynamicProperty) property).getKind() : null;
            Object v = value.getValue();
            if (v instanceof JSONObject) {
                String ref = property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
                row.set(value.getKey(), toRow(EntityMetadataCache.getDataEntityType(ref == null ? value.getKey() : ref), (JSONObject) v));
            } else if (v instanceof JSONArray && "mulref".equals(kind)) {
                DynamicObjectCollection items = new DynamicObjectCollection(new DynamicObjectType(value.getKey()), row);
                for (Object item : (JSONArray) v) {
                    DynamicObject base = item instanceof JSONObject
                        ? toRow(EntityMetadataCache.getDataEntityType(((DynamicProperty) property).getRefEntity()), (JSONObject) item)
                        : Store.get(((DynamicProperty) property).getRefEntity(), item);
                    DynamicObject baseRow = items.addNew();
                    baseRow.set("fbasedataid", base);
                    baseRow.set("fbasedataid_id", base == null ? Long.valueOf(0L) : base.getPkValue());
                }
                row.set(value.getKey(), items);
            } else if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectType rowType = property instanceof DynamicProperty && ((DynamicProperty) property).getItemType() != null
                    ? ((DynamicProperty) property).getItemType() : new DynamicObjectType(value.getKey());
                DynamicObjectCollection entry = new DynamicObjectCollection(rowType, row);
                for (Object item : (JSONArray) v) {
                    entry.add(toRow(rowType, (JSONObject) item));
                }
                row.set(value.getKey(), entry);
            } else {
                row.set(value.getKey(), storeValue(v, kind));
            }
        }
        return row;
    }

    private static Object storeValue(Object v, String kind) {
        if ("multilang".equals(kind) && v instanceof String) {
            return new kd.bos.dataentity.entity.OrmLocaleValue((String) v);
        }
        if (v instanceof Integer || v instanceof Long) {
            return "integer".equals(kind) ? (Object) ((Number) v).intValue() : (Object) ((Number) v).longValue();
        }
        if (v instanceof String) {
            Object converted = text((String) v);
            if (("text".equals(kind) || "combo".equals(kind)) && !(converted instanceof Long)) {
                return v;
            }
            return converted;
        }
        return v;
    }

    /** A text value: "123L" is a Long, yyyy-MM-dd[ HH:mm:ss] a date, "@now" this moment, anything else stays text. */
    private static Object text(String v) {
        if ("@now".equals(v)) {
            return new java.util.Date();
        }
        if (v.matches("-?\\d+L")) {
            return Long.valueOf(v.substring(0, v.length() - 1));
        }
        try {
            if (v.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(v);
            }
            if (v.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(v, e);
        }
        return v;
    }

    /** A script value: JSON (objects become maps), with "123L" texts as Longs and dates as Dates. */
    static Object literal(String text) {
        String trimmed = text.trim();
        if ("null".equals(trimmed)) {
            return null;
        }
        if (trimmed.matches("-?\\d+L")) {
            return Long.valueOf(trimmed.substring(0, trimmed.length() - 1));
        }
        Object json;
        try {
            json = JSON.parse(trimmed, Feature.OrderedField);
        } catch (RuntimeException e) {
            return text(trimmed);
        }
        return plain(json);
    }

    private static Object plain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> value : ((JSONObject) json).entrySet()) {
                map.put(value.getKey(), plain(value.getValue()));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) json) {
                list.add(plain(item));
            }
            return list;
        }
        if (json instanceof String) {
            return text((String) json);
        }
        return json;
    }

    /** key=value pairs; values as in literal(). */
    private static Map<String, Object> params(String[] words, int from) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq > 0) {
                params.put(words[i].substring(0, eq), literal(words[i].substring(eq + 1)));
            }
        }
        return params;
    }

    /** open FORMID [pk=ID|last] [status=VIEW] [key=value ...] */
    private void open(String rest) {
        String[] words = rest.split("\\s+");
        Map<String, Object> params = params(words, 1);
        Object pk = "last".equals(params.get("pk")) ? (Object) Store.lastSaved() : params.get("pk");
        params.remove("pk");
        Object status = params.remove("status");
        JSONObject meta = Metadata.form(words[0]);
        FormShowParameter parameter;
        if (meta != null && "list".equals(meta.getString("kind"))) {
            parameter = new ListShowParameter();
        } else {
            BaseShowParameter bill = new BaseShowParameter();
            bill.setPkId(pk);
            parameter = bill;
        }
        parameter.setFormId(words[0]);
        if (meta != null && meta.getString("caption") != null) {
            parameter.setCaption(meta.getString("caption"));
        }
        parameter.setCustomParams(params);
        if (Forms.top() != null) {
            parameter.setParentPageId(Forms.top().getPageId());
        }
        if (status != null) {
            parameter.setStatus(OperationStatus.valueOf(status.toString()));
        } else if (pk != null) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        if (Forms.top() != null) {
            parameter.setParentPageId(Forms.top().getPageId());
            parameter.setParentFormId(Forms.top().getFormId());
        }
        Forms.open(parameter, Forms.top());
    }

    /** copy FORMID ID [k=v ..]: the host's copy operation: the form opens as new data copied from row ID
     * (no ids, status A, references to disabled base data cleared), custom parameter iscopy=true. */
    private void copy(String rest) {
        String[] words = rest.split("\\s+", 3);
        String entity = Metadata.form(words[0]).getString("entity");
        FormView.openAsCopy(asCopy(Store.get(entity, literal(words[1]))));
        open(words[0] + " status=ADDNEW iscopy=true" + (words.length > 2 ? " " + words[2] : ""));
    }

    /** The host's copy of a row (the copy verb; a form opened ADDNEW with a pk): no ids, status A, references to
     * disabled base data cleared. */
    public static DynamicObject asCopy(DynamicObject data) {
        data.setPkValue(0L);
        data.set("status", "A");
        clearForCopy(data);
        for (Object value : data.getValueMap().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    row.setPkValue(0L);
                    clearForCopy(row);
                }
            }
        }
        return data;
    }

    private static void clearForCopy(DynamicObject row) {
        for (Map.Entry<String, Object> value : row.getValueMap().entrySet()) {
            if (value.getValue() instanceof DynamicObject && "0".equals(((DynamicObject) value.getValue()).get("enable"))) {
                value.setValue(null);
            }
        }
    }

    /** set FIELD VALUE [ROW] */
    private void set(String rest) {
        String[] words = rest.split("\\s+", 2);
        String value = words.length > 1 ? words[1] : "null";
        int row = -1;
        int space = value.lastIndexOf(' ');
        if (space > 0 && value.substring(space + 1).matches("\\d+") && !value.startsWith("\"")) {
            row = Integer.parseInt(value.substring(space + 1));
            value = value.substring(0, space);
        }
        Object v = literal(value);
        FormView view = top();
        // a page shown in a container is on screen with the page around it: a field only that page has is set there
        if (view.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer
            && view.getParentView() instanceof FormView && !hasField(view, words[0]) && hasField((FormView) view.getParentView(), words[0])) {
            view = (FormView) view.getParentView();
        }
        if (row >= 0) {
            view.getModel().setValue(words[0], v, row);
        } else {
            view.getModel().setValue(words[0], v);
        }
    }

    private static boolean hasField(FormView view, String key) {
        JSONObject meta = Metadata.form(view.getFormId());
        return meta != null && meta.getJSONObject("fields") != null && meta.getJSONObject("fields").containsKey(key);
    }

    private void click(String key) {
        Control control = top().getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            Host.print("click", key + " cancelled");
            return;
        }
        if (control.getClickListeners().isEmpty()) {
            Host.print("click", key + ": no listener");
        }
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
    }

    /** cachepage REGION SUFFIX VALUE: puts a value into the app cache under the top form's page id and the suffix. */
    private void cachePage(String[] words) {
        SWCAppCache.get(words[0]).put(top().getPageId() + words[1], literal(words[2]));
    }

    /** item TOOLBAR ITEMKEY [OPERATIONKEY] */
    private void item(String[] words) {
        FormView view = top();
        Control toolbar = view.getControl(words[0]);
        String itemKey = words[1];
        String operationKey = words.length > 2 ? words[2] : "";
        List<ItemClickListener> listeners = new ArrayList<>(toolbar.getItemClickListeners());
        if (view instanceof AbstractListView || "tbmain".equals(words[0])) {
            // a list's plugins, and the bill plugins of a form's main toolbar, hear its items unasked
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (!listeners.contains(plugin) && (view instanceof AbstractListView || plugin instanceof kd.bos.bill.AbstractBillPlugIn)) {
                    listeners.add(plugin);
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Host.print("item", itemKey + " cancelled");
            return;
        }
        for (ItemClickListener listener : listeners) {
            listener.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey));
        }
        if (!operationKey.isEmpty()) {
            view.invokeOperation(operationKey);
        }
    }

    /** f7 FIELD [ROW]: opens the field's picker and prints its filters and the rows they let through. */
    private void f7(String[] words) {
        FormView view = top();
        String key = words[0];
        int row = words.length > 1 ? Integer.parseInt(words[1]) : -1;
        if (row >= 0) {
            String entry = Metadata.entryOf(view.getModel().getDataEntityType(), key);
            view.getModel().setEntryCurrentRowIndex(entry, row);
        }
        IDataEntityProperty property = view.getModel().getProperty(key);
        String ref = property instanceof DynamicProperty ? ((DynamicProperty) property).getRefEntity() : null;
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(ref);
        picker.setLookUp(true);
        BasedataEdit control = view.getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, row, picker);
        for (BeforeF7SelectListener listener : new ArrayList<>(control.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            Host.print("f7", key + " cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        for (List<QFilter> part : Arrays.asList(picker.getListFilterParameter().getQFilters(), event.getCustomQFilters(),
            control.getQFilters())) {
            for (QFilter filter : part) {
                if (filters.stream().noneMatch(known -> known == filter)) {
                    filters.add(filter);
                }
            }
        }
        printPicker(key, ref, filters);
    }

    /** filterf7 FIELDNAME: a list filter's picker (filterContainerBeforeF7Select), then its column filter. */
    private void filterF7(String[] words) {
        FormView view = top();
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, words[0]);
        SetFilterEvent column = new SetFilterEvent(view, new ArrayList<>(), null, words[0]);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
                ((AbstractListPlugin) plugin).filterColumnSetFilter(column);
            } else if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                // a report's filter grid picker
                ((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).beforeF7Select(event);
            }
        }
        Host.print("f7", words[0] + " filters " + event.getQfilters() + ", column filters " + column.getQFilters()
            + (event.getCustomQFilters().isEmpty() ? "" : ", custom filters " + event.getCustomQFilters()));
    }

    private static void printPicker(String key, String ref, List<QFilter> filters) {
        Host.print("f7", key + (ref == null ? "" : " on " + ref) + " filters " + filters);
        if (ref != null) {
            for (DynamicObject row : Store.query(ref, filters.toArray(new QFilter[0]), null)) {
                Host.print("f7 row", AbstractFormDataModel.show(row));
            }
        }
    }

    /** viewdetail FIELD: the user opens the detail of the field's reference. */
    private void viewDetail(String key) {
        FormView view = top();
        BasedataEdit control = view.getControl(key);
        Object value = view.getModel().getValue(key);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(control, pk);
        for (java.util.function.Consumer<BeforeF7ViewDetailEvent> listener : new ArrayList<>(control.getBeforeF7ViewDetailListeners())) {
            listener.accept(event);
        }
        if (!event.isCancel()) {
            Host.print("show", "detail of " + key + " " + pk);
        }
    }

    /** task CLASS [key=value ...]: starts a background task. */
    private void startTask(String rest) throws ReflectiveOperationException {
        String[] words = rest.split("\\s+");
        AbstractTask task = (AbstractTask) newInstance(words[0]);
        Map<String, Object> params = params(words, 1);
        lastTask = Tasks.start(task, params);
        taskParams.put(lastTask, params);
    }

    /** taskclick CLASS [TASKID] [key=value ...]: the user clicks the progress ball (or releases it). */
    private void taskClick(String rest, boolean release) throws ReflectiveOperationException {
        String[] words = rest.split("\\s+");
        AbstractTaskClick click = (AbstractTaskClick) newInstance(words[0]);
        String taskId = words.length > 1 && !words[1].contains("=") ? words[1] : lastTask;
        Map<String, Object> params = new LinkedHashMap<>();
        if (taskParams.containsKey(taskId)) {
            params.putAll(taskParams.get(taskId));
        }
        params.putAll(params(words, 1));
        JobInfo jobInfo = new JobInfo();
        jobInfo.setTaskClassname(words[0]);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        FormView main = Forms.top();
        if (main == null) {
            FormShowParameter desktop = new FormShowParameter();
            desktop.setFormId("bos_portal");
            main = Forms.open(desktop, null);
        }
        jobFormInfo.setParentPageId(main.getPageId());
        if (taskParams.containsKey(taskId) || kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(taskId) == null) {
            // the task centre knows the job of a task started here (task) too
            kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.getInstance().putJobFormInfo(taskId, jobFormInfo);
        }
        click.initialize(taskId, jobFormInfo, main);
        if (release) {
            Host.print("task", taskId + " release " + (click.release() ? "allowed" : "refused"));
        } else {
            click.click(new ClickEventArgs(click));
        }
    }

    private static Object newInstance(String name) throws ReflectiveOperationException {
        for (String pkg : TASK_PACKAGES) {
            try {
                return Class.forName(pkg + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }


    /** pick ID,ID: the user picks rows in the top picker list, which closes returning them. */
    private void pick(String rest) {
        FormView view = top();
        String entity = view.getFormShowParameter() instanceof ListShowParameter
            ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : view.getEntityId();
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (String pk : rest.split("[,\\s]+")) {
            if (!pk.isEmpty()) {
                if (!(view instanceof AbstractListView) || ((AbstractListView) view).getRows().stream().noneMatch(listed -> pk.equals(String.valueOf(listed.getPkValue())))) {
                    // a user picks only rows the list shows
                    Host.print("pick", "refused: " + view.getFormId() + " does not list row " + pk + "; nothing picked");
                    return;
                }
                kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(Long.valueOf(pk));
                DynamicObject data = entity == null ? null : Store.get(entity, Long.valueOf(pk));
                if (data != null) {
                    row.setName(data.getString("name"));
                    row.setNumber(data.getString("number"));
                }
                rows.add(row);
            }
        }
        if (view instanceof AbstractListView) {
            // the user checks the rows before OK: the list's own plugins see them selected as it closes
            ((AbstractListView) view).select(new ArrayList<>(java.util.Arrays.asList(rows.getPrimaryKeyValues())));
        }
        view.returnDataToParent(rows);
        view.close();
    }

    /** focus FORMID: the user turns to an open form (the last opened of that id), e.g. a form that embeds another. */
    private void focus(String formId) {
        FormView found = null;
        for (FormView open : Forms.openViews()) {
            if (open.getFormId().equals(formId)) {
                found = open;
            }
        }
        if (found == null) {
            throw new IllegalStateException("no open form " + formId);
        }
        Forms.toTop(found);
    }
    /**
     * link ENTRY FIELD ROW: clicks the hyperlink cell of a field in an entry row (the row becomes current);
     * link FIELD: clicks a hyperlink cell of a list's selected row (billListHyperLinkClick).
     */
    private void link(String[] words) {
        if (words.length == 2) {
            ((kd.bos.mvc.list.ListView) top()).clickLink(words[0], Long.valueOf(words[1]));
            return;
        }
        if (words.length == 1) {
            FormView view = top();
            kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
                new kd.bos.form.events.HyperLinkClickEvent(view.getControl("billlistap"), words[0], 0));
            for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
                }
            }
            if (!args.isCancel()) {
                Host.print("link", words[0] + ": default action");
            }
            return;
        }
        top().getModel().setEntryCurrentRowIndex(words[0], Integer.parseInt(words[2]));
        ((kd.bos.form.control.EntryGrid) top().getControl(words[0])).hyperLinkClick(words[1], Integer.parseInt(words[2]));
    }

    /** check TREE ID,ID: the user checks tree nodes (treeNodeCheck for each). */
    /** check TREE [ID,ID]: the tree's checked (and selected) nodes become these, none unchecks all. */
    private void check(String[] words) {
        kd.bos.form.control.TreeView tree = top().getControl(words[0]);
        tree.getTreeState().getCheckedNodeIds().clear();
        tree.getTreeState().getSelectedNodes().clear();
        if (words.length < 2 || words[1].trim().isEmpty()) {
            return;
        }
        List<kd.bos.entity.tree.TreeNode> nodes = new ArrayList<>();
        for (String id : words[1].trim().split(",")) {
            kd.bos.entity.tree.TreeNode node = tree.findNode(id);
            nodes.add(node == null ? new kd.bos.entity.tree.TreeNode(null, id, id) : node);
        }
        tree.checkNodes(nodes);
        for (kd.bos.entity.tree.TreeNode node : nodes) {
            for (kd.bos.form.control.events.TreeNodeCheckListener listener : new ArrayList<>(tree.getTreeNodeCheckListeners())) {
                listener.treeNodeCheck(new kd.bos.form.control.events.TreeNodeCheckEvent(tree, node.getId(), true));
            }
        }
    }
    /** upload KEY FILE: the user uploads a file through a control; its listeners get the file's address. */
    private void uploadImage(String[] words) {
        kd.bos.form.control.Image image = top().getControl(words[0]);
        kd.bos.form.control.events.UploadEvent event = new kd.bos.form.control.events.UploadEvent(image, new Object[] {words[1]});
        for (kd.bos.form.control.events.UploadListener listener : new ArrayList<>(image.getUploadListeners())) {
            listener.upload(event);
        }
    }
    /** A lookup list closed with [id,..] returns the rows picked, as the host's picker does. */
    private static Object lookupReturn(FormView view, Object data) {
        if (!(data instanceof List) || !(view.getFormShowParameter() instanceof ListShowParameter)
            || !((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
            return data;
        }
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Object pk : (List<?>) data) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk instanceof Number ? ((Number) pk).longValue() : pk));
        }
        return rows;
    }

    /** pagecache KEY VALUE: the top form's page cache holds VALUE (JSON text kept as it is) under KEY. */
    private void pageCache(String rest) {
        String[] words = rest.split("\\s+", 2);
        top().getPageCache().put(words[0], words.length > 1 ? words[1] : null);
        Host.print("pagecache", words[0] + " = " + (words.length > 1 ? words[1] : null));
    }

    /** tab TABCONTROL TABKEY: the user selects a tab (tabSelected). */
    private void tab(String[] words) {
        ((kd.bos.form.container.Tab) top().getControl(words[0])).selectTab(words[1]);
    }

    /** cacheshow REGION: prints what the app cache region holds (progress a task fed back, say), by key. */
    private void cacheShow(String region) {
        for (Map.Entry<String, Object> entry : new java.util.TreeMap<>(Caches.region(region)).entrySet()) {
            Host.print("cache", region + " " + entry.getKey() + " = " + entry.getValue());
        }
    }

    /** upload TOOLBAR NAME,NAME: files of these names, written to temporary files, are uploaded through the toolbar. */
    private void upload(String[] words) throws java.io.IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        for (String name : words[1].split(",")) {
            java.io.File file = java.io.File.createTempFile("upload", "-" + name);
            file.deleteOnExit();
            Map<String, Object> info = new java.util.HashMap<>();
            info.put("name", name);
            info.put("url", file.toURI().toString());
            files.add(info);
        }
        ((kd.bos.form.control.Toolbar) top().getControl(words[0])).upload(files);
    }

    /** dblnode TREE NODEID: double-clicks a tree node (treeNodeDoubleClick). */
    private void dblnode(String[] words) {
        kd.bos.form.control.TreeView tree = top().getControl(words[0]);
        for (kd.bos.form.control.events.TreeNodeClickListener listener : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            listener.treeNodeDoubleClick(new kd.bos.form.control.events.TreeNodeEvent(tree, words[1]));
        }
    }

    /** custom KEY EVENT [ARGS]: a custom control sends an event (customEvent) with its text argument. */
    private void custom(String[] words) {
        FormView view = top();
        Object args = words.length > 2 ? literal(words[2]) : null;
        // a JSON object or array goes to the plugin as its JSON text, as the browser sends it
        String text = args instanceof Map || args instanceof List ? words[2].trim() : args == null ? null : String.valueOf(args);
        kd.bos.form.events.CustomEventArgs event = new kd.bos.form.events.CustomEventArgs(view.getControl(words[0]), words[0],
            words[1], text);
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.customEvent(event);
        }
    }

    /**
     * colla CLASS {json}: the collaboration flow runs one of its execute plugins for a task, as the
     * host does: afterAssembleData, then execute on the assembled data of the trigger object, then
     * afterCommit; a step's errors stop the flow. The JSON gives the trigger object ("trigger"), the
     * field-map, field-rule and assembled data ("fieldMap", "fieldRule", "saveData": entity ->
     * rows), the rule-engine results ("ruleEngine"), the flow's parameters ("flowType",
     * "effectTime", "flowOutData") and the task's context ("taskCenterId", "taskCenterClass",
     * "apiData", "preExeResult", "batchTaskCenterData").
     */
    @SuppressWarnings("unchecked")
    private void colla(String rest) throws ReflectiveOperationException {
        String[] words = rest.split("\\s+", 2);
        kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin plugin =
            (kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin) Class.forName(words[0]).getDeclaredConstructor().newInstance();
        JSONObject json = JSON.parseObject(words.length > 1 ? words[1] : "{}", Feature.OrderedField);
        kd.swc.hsbp.common.vo.CollaRuleExecuteContext context = new kd.swc.hsbp.common.vo.CollaRuleExecuteContext();
        context.setTaskCenterId(json.getLong("taskCenterId"));
        context.setTaskCenterClass(json.getString("taskCenterClass"));
        context.setFlowType(json.getString("flowType"));
        Map<String, List<Object>> api = new LinkedHashMap<>();
        collaRows(json.getJSONObject("apiData")).forEach((k, v) -> api.put(k, new ArrayList<>(v)));
        context.setConvertedApiDatas(api);
        if (json.containsKey("preExeResult")) {
            List<Map<String, Object>> pre = new ArrayList<>();
            for (Object item : json.getJSONArray("preExeResult")) {
                Map<String, Object> map = new LinkedHashMap<>();
                collaRows((JSONObject) item).forEach(map::put);
                pre.add(map);
            }
            context.setPreExeResult(pre);
        }
        if (json.containsKey("batchTaskCenterData")) {
            context.setBatchTaskCenterData((Map<String, List<Map<String, Object>>>) plain(json.getJSONObject("batchTaskCenterData")));
        }
        Map<String, Object> common = new LinkedHashMap<>();
        common.put("executeInfo", context);
        common.put("flowType", json.getString("flowType"));
        common.put("effectTime", json.containsKey("effectTime") ? text(json.getString("effectTime")) : null);
        if (json.containsKey("flowOutData")) {
            common.put("flowOutData", plain(json.getJSONObject("flowOutData")));
        }
        String trigger = json.getString("trigger");
        Map<String, List<DynamicObject>> fieldMap = collaRows(json.getJSONObject("fieldMap"));
        Map<String, Object> fieldRule = new LinkedHashMap<>(collaRows(json.getJSONObject("fieldRule")));
        Map<String, List<DynamicObject>> saveData = collaRows(json.getJSONObject("saveData"));
        Map<String, Object> ruleEngine = json.containsKey("ruleEngine")
            ? (Map<String, Object>) plain(json.getJSONObject("ruleEngine")) : new LinkedHashMap<>();
        try {
            List<String> errors = plugin.afterAssembleData(fieldMap, fieldRule, saveData, common, ruleEngine, trigger);
            List<DynamicObject> data = saveData.containsKey(trigger) ? saveData.get(trigger) : (List<DynamicObject>) fieldRule.get(trigger);
            if (errors.isEmpty()) {
                errors = plugin.execute(data == null ? new ArrayList<>() : data, ruleEngine);
            }
            if (errors.isEmpty()) {
                plugin.afterCommit(data, ruleEngine);
            }
            for (String error : errors) {
                Host.print("colla error", error);
            }
            Host.print("colla", (errors.isEmpty() ? "done" : "failed") + ", result " + context.getResult()
                + (context.getExeResult().isEmpty() ? "" : ", saved " + context.getExeResult().keySet()));
        } catch (kd.bos.exception.KDException e) {
            Host.print("colla", "failed: " + e.getMessage());
        }
        for (String warning : context.getWarnMsgs()) {
            Host.print("colla warning", warning);
        }
    }

    private static Map<String, List<DynamicObject>> collaRows(JSONObject json) {
        Map<String, List<DynamicObject>> rows = new LinkedHashMap<>();
        if (json != null) {
            for (String entity : json.keySet()) {
                List<DynamicObject> list = new ArrayList<>();
                for (Object item : json.getJSONArray(entity)) {
                    list.add(toRow(EntityMetadataCache.getDataEntityType(entity), (JSONObject) item));
                }
                rows.put(entity, list);
            }
        }
        return rows;
    }

    /** gridselect GRID [ID,ID]: the user selects these rows of a list grid on a form (none: clears the selection). */
    private void gridSelect(String[] words) {
        List<Object> pks = new ArrayList<>();
        for (String pk : words.length > 1 ? words[1].split(",") : new String[0]) {
            pks.add(Long.valueOf(pk));
        }
        ((kd.bos.list.BillList) top().getControl(words[0])).userSelect(pks);
    }

    /** pagecacheshow KEY: prints what the top form's page cache holds under KEY (the data its embedded cards read). */
    private void pageCacheShow(String key) {
        Host.print("pagecache", key + " = " + top().getPageCache().get(key));
    }

    /** cite FORMID [k=v ..]: a page citing a report opens it (openway 2) with the parameters it hands over: a row as
     * ENTITY/ID is handed serialized (Base64), filter={json} as a QFilter's JSON, numbers as Longs. */
    private void cite(String rest) {
        String[] words = rest.split("\\s+");
        Map<String, Object> params = params(words, 1);
        params.putIfAbsent("openway", "2");
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            if (value instanceof String && ((String) value).matches("[a-z]+_[a-z0-9_]+/\\d+")) {
                String[] ref = ((String) value).split("/");
                param.setValue(kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(Store.get(ref[0], Long.valueOf(ref[1]))));
            } else if (value instanceof Map) {
                param.setValue(JSON.toJSONString(value));
            } else if (value instanceof Integer) {
                param.setValue(((Integer) value).longValue());
            }
        }
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(words[0]);
        parameter.setCustomParams(params);
        if (Forms.top() != null) {
            parameter.setParentPageId(Forms.top().getPageId());
            parameter.setParentFormId(Forms.top().getFormId());
        }
        Forms.open(parameter, Forms.top());
    }

    /** filtergrid KEY {json}: the user builds this condition (filterRow: fieldName, compareType, value, logic) in a filter grid. */
    private void filterGrid(String[] words) {
        kd.bos.entity.filter.FilterCondition condition = JSON.parseObject(words[1], kd.bos.entity.filter.FilterCondition.class);
        ((kd.bos.form.control.FilterGrid) top().getControl(words[0])).getFilterGridState().setState(condition);
        Host.print("filter", words[0] + " = " + JSON.toJSONString(condition));
    }
}
