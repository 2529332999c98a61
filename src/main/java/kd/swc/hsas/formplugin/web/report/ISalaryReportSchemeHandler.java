package kd.swc.hsas.formplugin.web.report;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

/**
 * 薪酬报表显示方案处理器：项目树、默认列、添加与保存校验、删除与回调后的处理
 */
public interface ISalaryReportSchemeHandler {

    /** 左侧项目树 */
    List<RptDisplayColumnEntity> getLeftTreeDataList();

    /** 保存前校验，false 不保存 */
    boolean beforeDoSaveOperation();

    /** 新方案默认显示的列 */
    List<RptDisplayColumnEntity> getDefaultColumns();

    /** 添加为列时写入分录行的扩展字段值 */
    Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData);

    /** 添加列前校验，false 不添加 */
    boolean beforeAddColumns(List<RptDisplayColumnEntity> entities);

    /** 方案所属报表的表单id */
    String getReportFormId();

    /** 删除方案后 */
    void afterDeleteDisplaySchema(String schemaId);

    /** 子页面关闭回调 */
    default void afterClosedCallBack(ClosedCallBackEvent evt) {
    }
}
