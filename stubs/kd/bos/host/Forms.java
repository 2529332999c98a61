// Stand-in for the host platform's page manager: the forms that are open, the top one first
// for the runner, the last confirm shown and the entry rows a user selected.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Forms {
    private static final List<FormView> OPEN = new ArrayList<>();
    private static final Map<String, int[]> ENTRY_SELECTION = new HashMap<>();
    private static FormView lastConfirm;

    private Forms() {
    }

    /** Opens a form as the child of parent (or at the top level); null when a plugin cancelled it. */
    public static synchronized FormView open(FormShowParameter parameter, IFormView parent) {
        JSONObject meta = Metadata.form(parameter.getFormId());
        JSONObject billList = parameter instanceof kd.bos.list.ListShowParameter && ((kd.bos.list.ListShowParameter) parameter).getBillFormId() != null
            ? Metadata.form(((kd.bos.list.ListShowParameter) parameter).getBillFormId() + "_list") : null;
        boolean generic = meta == null || "bos_list".equals(parameter.getFormId()) || "bos_listf7".equals(parameter.getFormId());
        if (billList != null && (billList.getJSONArray("templates") != null
            ? meta != null && meta.getString("entity") == null && billList.getJSONArray("templates").contains(parameter.getFormId())
            : generic)) {
            // a list template (bos_list, bos_listf7) of a bill form opens that bill's list, <billFormId>_list, with its
            // plugins; where the list's metadata names templates ("templates"), only those
            parameter.setFormId(((kd.bos.list.ListShowParameter) parameter).getBillFormId() + "_list");
            meta = Metadata.form(parameter.getFormId());
        }
        String kind = meta == null ? "form" : meta.getString("kind");
        FormView view;
        if ("list".equals(kind)) {
            view = new ListView(parameter, parent);
        } else if ("basedata".equals(kind)) {
            view = new BaseView(parameter, parent);
        } else if ("bill".equals(kind)) {
            view = new BillView(parameter, parent);
        } else if ("report".equals(kind)) {
            view = new kd.bos.mvc.report.ReportView(parameter, parent);
        } else {
            view = new FormView(parameter, parent);
        }
        OPEN.add(view);
        if (!view.open()) {
            OPEN.remove(view);
            return null;
        }
        return view;
    }

    public static synchronized FormView top() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    public static synchronized FormView find(String pageId) {
        for (FormView view : OPEN) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    public static synchronized boolean isOpen(FormView view) {
        return OPEN.contains(view);
    }

    public static synchronized void remove(FormView view) {
        OPEN.remove(view);
    }

    public static synchronized void setLastConfirm(FormView view) {
        lastConfirm = view;
    }

    public static synchronized FormView getLastConfirm() {
        return lastConfirm;
    }

    public static synchronized void selectEntryRows(String entry, int[] rows) {
        ENTRY_SELECTION.put(entry, rows);
    }

    public static synchronized int[] peekEntryRows(String entry) {
        int[] rows = ENTRY_SELECTION.get(entry);
        return rows == null ? new int[0] : rows;
    }

    public static synchronized int[] selectedEntryRows(String entry) {
        int[] rows = ENTRY_SELECTION.remove(entry);
        return rows == null ? new int[0] : rows;
    }

    static synchronized void clear() {
        OPEN.clear();
        ENTRY_SELECTION.clear();
        lastConfirm = null;
    }

    /** The open form a service (such as its client proxy) belongs to. */
    public static synchronized FormView ownerOf(Object service) {
        for (FormView view : OPEN) {
            if (view.getService(kd.bos.form.IClientViewProxy.class) == service) {
                return view;
            }
        }
        return null;
    }

    /** Brings an open form to the top, where the runner's next lines act. */
    public static synchronized void toTop(FormView view) {
        if (OPEN.remove(view)) {
            OPEN.add(view);
        }
    }

    public static synchronized List<FormView> openViews() {
        return new ArrayList<>(OPEN);
    }

    /** The open form of this id opened last, or null. */
    public static synchronized FormView findForm(String formId) {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            if (OPEN.get(i).getFormId().equals(formId)) {
                return OPEN.get(i);
            }
        }
        return null;
    }

    /** Brings the last open form with this id to the top; false when none is open. */
    public static synchronized boolean focus(String formId) {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            if (OPEN.get(i).getFormId().equals(formId)) {
                OPEN.add(OPEN.remove(i));
                return true;
            }
        }
        return false;
    }

    /** The last opened form of this id, or null. */
    public static synchronized FormView lastOf(String formId) {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            if (OPEN.get(i).getFormId().equals(formId)) {
                return OPEN.get(i);
            }
        }
        return null;
    }

    /** The open forms shown inside a container (open style target) of a parent form. */
    public static synchronized List<FormView> shownIn(IFormView parent, String targetKey) {
        List<FormView> shown = new ArrayList<>();
        for (FormView view : OPEN) {
            if (view.getParentView() == parent && targetKey.equals(view.getFormShowParameter().getOpenStyle().getTargetKey())) {
                shown.add(view);
            }
        }
        return shown;
    }
}
