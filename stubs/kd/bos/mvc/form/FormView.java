// Stand-in for the host platform's class of this name: an open form. It creates the form's
// controls and plugins from its metadata, fires their events, runs operations on the store, and
// prints what the user sees through kd.bos.host.Host.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class FormView extends kd.bos.form.AbstractFormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.report.", "kd.bos.form.control.grid."};

    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private AbstractFormDataModel model;
    private IFormView parent;
    private OperationStatus status;
    private Object returnData;
    private ConfirmCallBackListener lastConfirm;
    private final kd.bos.host.ClientViewProxy clientProxy = new ClientViewProxy();
    private String lastConfirmValue;

    public FormView(FormShowParameter parameter, IFormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        JSONObject form = Metadata.form(parameter.getFormId());
        this.meta = form == null ? new JSONObject() : form;
        this.status = parameter.getStatus();
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        JSONObject defaults = meta.getJSONObject("defaults");
        this.model = new AbstractFormDataModel(type, defaults == null ? null : new LinkedHashMap<>(defaults)) {
            @Override
            protected void firePropertyChanged(PropertyChangedArgs args) {
                for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                    plugin.propertyChanged(args);
                }
            }
        };
        JSONArray pluginNames = meta.getJSONArray("plugins");
        if (pluginNames != null) {
            for (Object name : pluginNames) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                    plugin.setView(this);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plugin " + name, e);
                }
            }
        }
    }

    /** Fires the opening events in the host's order; false when a plugin cancelled the open. */
    public boolean open() {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(event);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            Host.print("open", parameter.getFormId() + " cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return false;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        // ADDNEW with a pk: new data copied from that row (the host's copy), so saving it makes a new row
        boolean copy = pk != null && status == OperationStatus.ADDNEW;
        if (pk == null && meta.getString("pkParam") != null) {
            // a page of the HR history template loads the row whose id its opener passes in this custom parameter
            pk = parameter.getCustomParam(meta.getString("pkParam"));
        }
        DynamicObject row = pk == null ? null : Store.get(getEntityId(), pk);
        if (row != null && copy) {
            copied = kd.bos.host.HostRunner.asCopy(row);
            row = null;
        }
        // a plugin may give its form an entity type of its own (a clone of it with properties added at run time)
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
            new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(model.getDataEntityType());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null && row == null
            && typeArgs.getNewEntityType().getName().equals(model.getDataEntityType().getName())) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        model.beginInit();
        if (row != null) {
            model.load(row);
            if (status == OperationStatus.ADDNEW) {
                status = OperationStatus.EDIT;
            }
        } else {
            model.createNewData();
            kd.bos.entity.datamodel.events.BizDataEventArgs biz = new kd.bos.entity.datamodel.events.BizDataEventArgs(this);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.createNewData(biz);
            }
            if (biz.getDataEntity() instanceof DynamicObject) {
                model.createNewData((DynamicObject) biz.getDataEntity());
            }
            if (copied != null) {
                model.createNewData(copied);
                copied = null;
            }
        }
        model.endInit();
        Host.print("open", parameter.getFormId() + " (" + status + (row == null ? "" : ", id " + pk) + ")");
        binding = true;
        bindData(row != null);
        binding = false;
        // what the browser reports once it shows the bound page (a tab activated while binding is selected)
        for (Runnable shown : new ArrayList<>(afterBinding)) {
            shown.run();
        }
        afterBinding.clear();
        // pages embedded while binding load once the binding is done, as the browser asks for them then
        for (FormShowParameter embedded : new ArrayList<>(deferred)) {
            Forms.open(embedded, this);
        }
        deferred.clear();
        return true;
    }

    protected void bindData(boolean loaded) {
        EventObject event = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            if (loaded) {
                plugin.afterLoadData(event);
            } else {
                plugin.afterCreateNewData(event);
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(event);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(event);
        }
        showPages();
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public JSONObject getMeta() {
        return meta;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getEntityId() {
        String entity = meta.getString("entity");
        return entity == null ? parameter.getFormId() : entity;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        Control control = pluginControl(key);
        if (control != null) {
            return control;
        }
        JSONObject declared = meta.getJSONObject("controls");
        String className = declared == null ? null : declared.getString(key);
        if (className != null) {
            control = newControl(className);
        } else {
            IDataEntityProperty property = model.getProperty(key);
            String kind = property instanceof DynamicProperty ? ((DynamicProperty) property).getKind() : null;
            boolean field = model.getDataEntityType().getProperty(key) != null
                || property instanceof DynamicProperty && ((DynamicProperty) property).getParent() != null;
            if ("ref".equals(kind) || "mulref".equals(kind)) {
                control = new BasedataEdit();
            } else if ("entry".equals(kind)) {
                control = newControl("EntryGrid");
            } else if (field) {
                control = new FieldEdit();
            } else {
                control = new Control();
                Control supplied = onGetControl(key);
                if (supplied != null) {
                    return supplied;
                }
            }
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    private static Control newControl(String className) {
        List<String> names = new ArrayList<>();
        if (className.contains(".")) {
            names.add(className);
        } else {
            for (String pkg : CONTROL_PACKAGES) {
                names.add(pkg + className);
            }
        }
        for (String name : names) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        return new Control();
    }

    @Override
    public IFormView getView(String pageId) {
        FormView view = Forms.find(pageId);
        if (view != null) {
            // another page's plugin calls the page: a request reaches it
            view.enterRequest();
        }
        return view;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    @Override
    public void showMessage(String message) {
        Host.print("message", message);
    }

    @Override
    public void showTipNotification(String message) {
        Host.print("tip", message);
    }

    /**
     * The duration argument is ignored in this stub, which prints the tip at once; in the platform
     * the tip stays on screen for that time.
     */
    @Override
    public void showTipNotification(String message, int duration) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.print("success", message);
    }

    /**
     * The duration is ignored here as well: the message is printed like the plain success
     * notification, while the platform keeps it shown for that time.
     */
    @Override
    public void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print("error", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> buttonNames) {
        showConfirm(message, null, options, type, listener, buttonNames, null);
    }

    /**
     * The detail text and the confirm type are not printed in this stub; only the listener's
     * callback id, the message and any button names are. In the platform the dialog shows the
     * detail and uses the type to choose its look.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        lastConfirm = listener;
        lastConfirmValue = customValue;
        Forms.setLastConfirm(this);
        Host.print("confirm", (listener == null ? "" : listener.getCallBackId() + ": ") + message
            + (buttonNames == null || buttonNames.isEmpty() ? "" : " " + buttonNames.values()));
    }

    /** Answers the last confirm this view showed. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = lastConfirm;
        lastConfirm = null;
        if (listener == null) {
            return;
        }
        enterRequest();
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, lastConfirmValue);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (samePlugin(listener.getPlugin(), plugin)) {
                plugin.confirmCallBack(event);
            }
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Host.print(result.isSuccess() ? "success" : "error", result.getMessage() == null ? "" : result.getMessage());
    }

    @Override
    public void showForm(FormShowParameter shown) {
        shown.setCustomParams(transported(shown.getCustomParams()));
        shown.setParentPageId(getPageId());
        shown.setParentFormId(getFormId());
        Host.print("show", shown.getFormId() + " (" + shown.getOpenStyle().getShowType() + ") " + shown.getCustomParams()
            + (shown instanceof BillShowParameter && ((BillShowParameter) shown).getPkId() != null
                ? " pk " + ((BillShowParameter) shown).getPkId() : ""));
        if (binding && shown.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            deferred.add(shown);
            return;
        }
        JSONObject shownMeta = kd.bos.host.Metadata.form(shown.getFormId());
        if (shown.getCaption() == null && shownMeta != null && shownMeta.getString("caption") != null) {
            // shown without a caption, a form takes its metadata's
            shown.setCaption(shownMeta.getString("caption"));
        }
        if (operationDepth > 0 && shownMeta != null && shownMeta.getBooleanValue("opensAfterRequest")) {
            afterRequest.add(shown);
            return;
        }
        FormView again = Forms.find(shown.getPageId());
        if (again != null) {
            // a page of this id is open: the host shows it again instead of opening a second one
            Forms.toTop(again);
            Host.print("open", shown.getFormId() + " shown again");
            return;
        }
        Forms.open(shown, this);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            if (!value.equals(visible.put(key, value))) {
                Host.print("visible", key + " = " + value);
            }
        }
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        setEnable(value, -1, keys);
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            String cell = row < 0 ? key : key + "[" + row + "]";
            if (!value.equals(enabled.put(cell, value))) {
                Host.print("enable", cell + " = " + value);
            }
        }
    }

    @Override
    public void setStatus(OperationStatus value) {
        if (status != value) {
            Host.print("status", getFormId() + " " + value);
        }
        status = value;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    /**
     * Empty in this stub, unlike the platform, where updateView sends the model's current values
     * to the browser so changed fields appear; here nothing is shown until a value is printed some
     * other way.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub; the platform refreshes the named control from the model.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty in this stub; the platform refreshes that field in the given entry row.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Empty in this stub; the platform refreshes that field in a row of a child entry, found by
     * both row indexes.
     */
    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = operationType(operateKey);
        FormOperate operate = "save".equals(type) ? new kd.bos.entity.operate.Save(operateKey, option, this)
            : "submit".equals(type) ? new kd.bos.entity.operate.Submit(operateKey, option, this)
            : new FormOperate(operateKey, type, option, this);
        ListSelectedRowCollection selected = selectedRows();
        operate.setListSelectedData(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        operationDepth++;
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        operationDepth--;
        openAfterRequest();
        if (before.isCancel()) {
            Host.print("operation", operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return null;
        }
        OperationResult result = kd.bos.host.OpPlugins.run(meta, operateKey, option, getEntityId(), selected,
            selected.isEmpty() && model != null ? model.getDataEntity() : null, () -> doOperation(type, operateKey, option));
        Host.print("operation", operateKey + (result.isSuccess() ? " done" : " failed: " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The operation type of a key: from the metadata's "operations", else the key itself. */
    protected String operationType(String operateKey) {
        JSONObject operations = meta.getJSONObject("operations");
        if (operations != null && operations.getString(operateKey) != null) {
            return operations.getString(operateKey);
        }
        return operateKey.startsWith("donothing") ? "donothing" : operateKey;
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The standard work of an operation on the form's data. */
    protected OperationResult doOperation(String type, String operateKey, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "save":
                saveData(data, null);
                break;
            case "submit":
                saveData(data, "B");
                break;
            case "audit":
                saveData(data, "C");
                break;
            case "unaudit":
                saveData(data, "A");
                break;
            case "enable":
            case "disable":
                data.set("enable", "enable".equals(type) ? "1" : "0");
                saveData(data, null);
                break;
            case "delete":
                Store.delete(getEntityId(), data.getPkValue());
                break;
            case "newentry":
                model.createNewEntryRow(entryOf(operateKey));
                break;
            case "deleteentry":
                String entry = entryOf(operateKey);
                int[] rows = Forms.selectedEntryRows(entry);
                if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
                    rows = new int[] {model.getEntryCurrentRowIndex(entry)};
                }
                kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs beforeDelete = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(entry, rows);
                for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                    plugin.beforeDeleteRow(beforeDelete);
                }
                if (beforeDelete.isCancel()) {
                    break;
                }
                model.deleteEntryRows(entry, rows);
                break;
            case "moveentryup":
            case "moveentrydown":
                String moved = entryOf(operateKey);
                int[] movedRows = Forms.selectedEntryRows(moved);
                if (movedRows.length == 0 && model.getEntryCurrentRowIndex(moved) >= 0) {
                    movedRows = new int[] {model.getEntryCurrentRowIndex(moved)};
                }
                if ("moveentryup".equals(type)) {
                    model.moveEntryRowsUp(moved, movedRows);
                } else {
                    model.moveEntryRowsDown(moved, movedRows);
                }
                break;
            case "close":
                close();
                break;
            case "reload":
                reload();
                break;
            default:
                break;
        }
        if (data.getPkValue() != null) {
            result.getSuccessPkIds().add(data.getPkValue());
        }
        return result;
    }

    private void saveData(DynamicObject data, String newStatus) {
        if (newStatus != null) {
            // bills keep their status in the field the metadata names ("statusField"), else "status"
            data.set(meta.getString("statusField") == null ? "status" : meta.getString("statusField"), newStatus);
        }
        Store.save(getEntityId(), data);
        model.setDataChanged(false);
    }

    /** The entry an entry operation acts on: from the metadata's "operationEntries", else the first entry. */
    private String entryOf(String operateKey) {
        JSONObject entries = meta.getJSONObject("operationEntries");
        if (entries != null && entries.getString(operateKey) != null) {
            return entries.getString(operateKey);
        }
        JSONObject declared = meta.getJSONObject("entries");
        return declared == null || declared.isEmpty() ? "entryentity" : declared.keySet().iterator().next();
    }

    @Override
    public void sendFormAction(IFormView view) {
        // what the plugin did to that view reaches the user's screen
        Host.print("sent", view.getFormShowParameter().getFormId());
    }

    @Override
    public void close() {
        if (!Forms.isOpen(this)) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            Host.print("close", getFormId() + " cancelled");
            return;
        }
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.pageRelease(new EventObject(this));
        }
        Forms.remove(this);
        Host.print("close", getFormId() + (returnData == null ? "" : " returns " + returnData));
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent instanceof FormView) {
            ((FormView) parent).closedCallBack(callBack, returnData);
        }
    }

    private void closedCallBack(CloseCallBack callBack, Object data) {
        enterRequest();
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (samePlugin(callBack.getPlugin(), plugin)) {
                plugin.closedCallBack(event);
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) clientProxy;
        }
        if (type == kd.bos.entity.datamodel.IDataModel.class) {
            return (T) model;
        }
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T) new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        }
        return (T) model.getService(type);
    }

    /**
     * Empty in this stub; in the platform this stores the show parameter in the page cache, so
     * custom parameters a plugin changed are still there on later requests.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public String toString() {
        return getFormId() + "@" + getPageId();
    }

    /** The page cache: text values by key. */
    static class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void put(Map<String, String> all) {
            values.putAll(all);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return values;
        }
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    /** A control built at runtime is sent to the browser: printed as its description. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> control) {
        Host.print("control", key + " " + com.alibaba.fastjson.JSON.toJSONString(control));
    }

    @Override
    public void showFieldTip(kd.bos.form.FieldTip tip) {
        Host.print("fieldtip", tip.getFieldKey() + ": " + tip.getTip());
    }

    /** Custom parameters travel to the browser and back as JSON: sets come back as lists, map keys as texts. */
    @SuppressWarnings("unchecked")
    private static <T> T transported(T value) {
        if (value instanceof Map) {
            // a map arrives as a JSON object (printed as a map)
            Map<String, Object> map = new com.alibaba.fastjson.JSONObject(new LinkedHashMap<>()) {
                private static final long serialVersionUID = 1L;

                @Override
                public String toString() {
                    return getInnerMap().toString();
                }
            };
            for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(item.getKey()), transported(item.getValue()));
            }
            return (T) map;
        }
        if (value instanceof java.util.Collection && !(value instanceof List)) {
            return (T) new com.alibaba.fastjson.JSONArray(new ArrayList<>((java.util.Collection<?>) value));
        }
        if (value instanceof java.util.Date) {
            // a date arrives as its text
            return (T) new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
        }
        return value;
    }

    /** A control the metadata does not hold: a plugin may supply it (onGetControl). */
    private Control onGetControl(String key) {
        kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.onGetControl(args);
        }
        return args.getControl();
    }
    /** The form's root panel: a container holding the controls created so far. */
    @Override
    public Control getRootControl() {
        kd.bos.form.container.Container root = new kd.bos.form.container.FormRoot();
        root.setKey("rootcontrol");
        root.setView(this);
        // the panels the metadata declares are on the page from the start
        JSONObject declaredPanels = meta.getJSONObject("controls");
        if (declaredPanels != null) {
            for (String key : declaredPanels.keySet()) {
                if (!controls.containsKey(key) && "Container".equals(declaredPanels.getString(key))) {
                    Control panel = newControl("Container");
                    panel.setKey(key);
                    panel.setView(this);
                    controls.put(key, panel);
                }
            }
        }
        root.getItems().addAll(controls.values());
        return root;
    }

    private kd.bos.form.container.Container rootControl;

    /** A control a plugin supplies for a key (onGetControl), else null. */
    protected Control pluginControl(String key) {
        kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
        // the plugins get the control the metadata declares for the key, and may replace it
        JSONObject declared = meta.getJSONObject("controls");
        if (declared != null && declared.getString(key) != null) {
            Control designed = newControl(declared.getString(key));
            designed.setKey(key);
            designed.setView(this);
            args.setControl(designed);
        }
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.onGetControl(args);
        }
        return args.getControl();
    }

    /** The browser downloads a file: the runner prints its address. */
    @Override
    public void download(String url) {
        Host.print("download", url);
    }

    @Override
    public void createControlIndex(List<Control> added) {
        for (Control control : added) {
            control.setView(this);
            controls.put(control.getKey(), control);
        }
    }

    private boolean binding;
    private final List<Runnable> afterBinding = new ArrayList<>();

    /** Whether the form is binding its data while it opens. */
    public boolean isBinding() {
        return binding;
    }

    /** Runs once the opening form has bound its data (at once when it is not binding). */
    public void runAfterBinding(Runnable action) {
        if (binding) {
            afterBinding.add(action);
        } else {
            action.run();
        }
    }
    private final List<FormShowParameter> deferred = new ArrayList<>();

    /** The host shows the first page of the split-page grids. */
    protected void showPages() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) control).showPage(1);
            }
        }
    }

    @Override
    public void openUrl(String url) {
        Host.print("openurl", String.valueOf(url));
    }

    @Override
    public kd.bos.form.IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    /** The browser calls back at once: the plugins' clientCallBack. */
    @Override
    public void addClientCallBack(String name) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.clientCallBack(new kd.bos.form.events.ClientCallBackEvent(this, name));
        }
    }
    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
        Host.print("loading", text == null ? "" : text.getLocaleValue());
    }

    @Override
    public void hideLoading() {
        Host.print("loading", "hidden");
    }

    /** The data the next form opened as new data starts with: the host's copy operation (the runner's copy verb). */
    private static DynamicObject copied;

    public static void openAsCopy(DynamicObject data) {
        copied = data;
    }

    /**
     * Operation type "reload" (a form's refresh that the metadata maps to it): the row is read again and the
     * data bound again (afterLoadData or afterCreateNewData, beforeBindData, afterBindData), pages embedded
     * meanwhile opening afterwards.
     */
    private void reload() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject row = pk == null ? null : Store.get(getEntityId(), pk);
        if (row != null) {
            model.beginInit();
            model.load(row);
            model.endInit();
        }
        binding = true;
        bindData(row != null);
        binding = false;
        for (FormShowParameter embedded : new ArrayList<>(deferred)) {
            Forms.open(embedded, this);
        }
        deferred.clear();
    }

    private int operationDepth;
    private final List<FormShowParameter> afterRequest = new ArrayList<>();

    /** A form whose metadata says "opensAfterRequest", shown while an operation's request runs, opens when the request is done (as the browser opens it). */
    private void openAfterRequest() {
        if (operationDepth > 0) {
            return;
        }
        List<FormShowParameter> shown = new ArrayList<>(afterRequest);
        afterRequest.clear();
        for (FormShowParameter parameter : shown) {
            Forms.open(parameter, this);
        }
    }

    /** A request reaches the page (a runner line acts on it, a callback comes back to it): a form keeps its plugins. */
    public void enterRequest() {
    }

    /** Whether a callback registered by a plugin goes to this one: that plugin or a new instance of its class, as the host makes them per request. */
    private static boolean samePlugin(Object registered, AbstractFormPlugin plugin) {
        return registered == null || registered == plugin || registered.getClass() == plugin.getClass();
    }

    /** The controls created so far. */
    protected java.util.Collection<Control> createdControls() {
        return controls.values();
    }
}
