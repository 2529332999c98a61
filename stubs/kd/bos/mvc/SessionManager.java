// Stand-in for the host platform's class of this name: the user's session; it finds the show parameter of an open page by its page id.
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The show parameter of the open page with this id, or null. */
    public FormShowParameter getFormShowParameter(String pageId) {
        kd.bos.mvc.form.FormView view = pageId == null ? null : kd.bos.host.Forms.find(pageId);
        return view == null ? null : view.getFormShowParameter();
    }
}
