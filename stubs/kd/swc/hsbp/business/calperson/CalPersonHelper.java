// Stand-in for the host platform's class of this name: shows the progress of adding calc persons.
package kd.swc.hsbp.business.calperson;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class CalPersonHelper {
    public static void showAddPersonProgress(Long calTaskId, String calTaskName, IFormView view, boolean isAuto, boolean isModal) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addpersonprogress");
        parameter.setCaption(calTaskName);
        parameter.setCustomParam("calTaskId", calTaskId);
        parameter.setCustomParam("isAuto", isAuto);
        parameter.getOpenStyle().setShowType(isModal ? ShowType.Modal : ShowType.NonModal);
        view.showForm(parameter);
    }
}
