package kd.swc.hsas.business.paysalarysetting.paysetting;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 更新发放设置：打开进度条（由进度界面按人员更新发放设置），完成后展示发放设置结果列表。
 */
public class UpdatePaySettingService {

    /**
     * 打开“更新发放设置”进度界面，传入待更新的计薪人员和是否手工修改标识；关闭时回调 closeCallBack。
     */
    public void openProgressAndUpdatePaySetting(IFormView view, CloseCallBack closeCallBack, List<Long> personIds,
            Boolean isManuallyModify) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_paysettingupdateprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("personIds", personIds);
        showParameter.setCustomParam("ismanuallymodify", isManuallyModify);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * 进度界面返回 successIds（更新成功的发放设置）时，打开这些发放设置的列表；未返回则不打开。
     */
    public void openPaySettingList(IFormView view, Map<String, Object> errorData) {
        if (errorData == null || errorData.get("successIds") == null) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_paysetting");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("发放设置", "UpdatePaySettingService_0", "swc-hsas-business", new Object[0]));
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", (List<?>) errorData.get("successIds")));
        showParameter.setCustomParam("errorData", errorData);
        view.showForm(showParameter);
    }
}
