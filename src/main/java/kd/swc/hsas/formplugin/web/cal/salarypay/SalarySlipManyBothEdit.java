/*
 * Release dialog for re-sending pay slips that were withdrawn or invalidated, letting the user
 * pick a different salary-slip view; it extends the ordinary release plugin with view display and
 * validation. The view comes preset from getSalarySlipView. Changes to the salaryview field are
 * applied through PaySalarySlipHelper and echoed in the newviewlab label. A successful
 * donothing_release returns the chosen view and the use-view choice to the parent before closing.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;

/**
 * 重新发布，可调整工资条方案
 */
public class SalarySlipManyBothEdit extends SalarySlipPayPlugin {

    /**
     * 事件监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("donothing_release");
    }

    /**
     * 绑定数据
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The view label starts hidden and is shown only when a preset view exists.
        getView().setVisible(Boolean.FALSE, "newviewlab");
        Label label = (Label)getControl("labelap");
        label.setText(ResManager.loadKDString("即将发布的数据中含有工资条已收回/已失效的数据，将进行重发。重发时：",
                "SalarySlipManyBothEdit_0", "swc-hsas-formplugin"));
        DynamicObject viewObject = getSalarySlipView();
        if (viewObject != null) {
            // Presets the view field with the id of the view returned by getSalarySlipView and
            // shows that view's name in the label.
            getModel().setValue("salaryview", viewObject.get("id"));
            //显示方案名称
            getView().setVisible(Boolean.TRUE, "newviewlab");
            getModel().setValue("newviewlab", String.format(Locale.ROOT,
                    ResManager.loadKDString("(显示方案：%s)",
                            "SalarySlipManyBothEdit_1", "swc-hsas-formplugin"), viewObject.getString("name")));
        }
    }

    /**
     * 属性值改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("salaryview".equals(name)) {
            DynamicObject salaryView = (DynamicObject)getModel().getValue(name);
            PaySalarySlipHelper.setSalaryViewValue(getView(), getModel(), salaryView);
            String salaryViewName = getModel().getDataEntity().getString("salaryview.name");
            // Clearing the field hides the label; its text is still rewritten using whatever
            // salaryview.name now reads.
            getView().setVisible(salaryView != null, "newviewlab");
            getModel().setValue("newviewlab", String.format(Locale.ROOT,
                    ResManager.loadKDString("(显示方案：%s)",
                            "SalarySlipManyBothEdit_1", "swc-hsas-formplugin"), salaryViewName));
        }
    }
    /**
     * 操作前事件监听
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("donothing_release".equals(operateKey)) {
            // When the helper's check fails, the release is cancelled and the operation does not
            // run.
            if (!PaySalarySlipHelper.checkValue(getModel(), getView())) {
                //发布检校验
                args.setCancel(true);
                return;
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        //发布工作后才展示工资条、回传选择的值
        if ("donothing_release".equals(operateKey)) {
            // Only a successful release closes the dialog; on failure it stays open so the user
            // can adjust and retry.
            if (e.getOperationResult().isSuccess()){
                Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
                DynamicObject dyObj = getModel().getDataEntity();
                returnData.put("isOk", Boolean.TRUE);
                returnData.put("calSalarySlipView", PaySalarySlipHelper.getCalSalarySlipViewDTO(dyObj));
                //获取选择的值
                String radioValue = getModel().getDataEntity().getString("radiogroupfield");
                // useview is true only when radiogroupfield holds 1; any other value, including
                // empty, sends false.
                returnData.put("useview", "1".equals(radioValue));
                getView().returnDataToParent(returnData);
                getView().close();
            }
        }
    }

}
