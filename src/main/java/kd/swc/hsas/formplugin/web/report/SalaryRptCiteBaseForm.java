/*
 * Checks the custom parameters a report page gets when another page opens it, and turns them into
 * the report's query filter. citeVerifyQuery reads these parameters from the show parameter: the
 * display scheme, the show-total flag, the accounting currency, an optional subtotal type and a
 * JSON QFilter. It stops at the first missing one, shows a message and returns false; otherwise it
 * fills a FilterInfo on the query param. addCustomParamBeforeQuery and afterQuery both act only
 * when the "openway" parameter is "2". In that case the first maps the two _inh form ids to their
 * base ids, and the second hides the toolbar after the query.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;

/**
 * 被引用报表的基类：校验引用参数并组装查询条件
 */
public abstract class SalaryRptCiteBaseForm extends SalarySchemeRptBaseForm {
    private static Log LOGGER = LogFactory.getLog(SalaryRptCiteBaseForm.class);
    /**
     * Form ids whose cited view must carry a subtotal type; only for these does citeVerifyQuery
     * require "sumtypesign" and put it into the filter.
     */
    private static Set<String> hasSubCountRptCodes = Sets.newHashSet("hsas_salarydetailrpt","hsas_salarydetailrpt_inh");

    @Override
    protected void addCustomParamBeforeQuery(Map<String,Object> customParam) {
        FormShowParameter showParam = getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        // With openway "2", the _inh variants query under their base form id; for example,
        // hsas_salarydetailrpt_inh puts formid hsas_salarydetailrpt, and any other form id adds
        // nothing.
        if(openWay.equals("2")){
            String formId = this.getView().getFormShowParameter().getFormId();
            switch (formId) {
                case "hsas_salarydetailrpt_inh":
                    customParam.put("formid", "hsas_salarydetailrpt");
                    break;
                case "hsas_salarysumrpt_inh":
                    customParam.put("formid", "hsas_salarysumrpt");
                    break;
            }
        }
    }
    
    /**
     * 校验查询条件 
     */
    @Override
    protected boolean citeVerifyQuery(ReportQueryParam queryParam,FormShowParameter showParam) {
        // Filled step by step during the checks, but attached to queryParam only after every check
        // has passed, so a rejected call leaves the query param unchanged.
        FilterInfo filterInfo = new FilterInfo();

        // 获取显示方案
        Long displaySchemeId = (Long) showParam.getCustomParam("displayscheme");
        if (displaySchemeId == null) {
            getView().showMessage(ResManager.loadKDString("请填写显示方案。", "SalarySumFormRpt_22", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // Having an id is not enough: the scheme must still exist, so a scheme that has been
        // deleted is rejected here.
        DynamicObject displayScheme = SalaryRptService.queryRptDisplaySchemeObj(displaySchemeId);
        if (displayScheme == null) {
            getView().showMessage(ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySumFormRpt_6", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        // 是否显示总计
        Boolean isShowTotal = (Boolean) showParam.getCustomParam("isshowtotal");
        if (isShowTotal == null) {
            getView().showMessage(ResManager.loadKDString("是否显示总计不能为空。", "SalarySumFormRpt_23", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        // 核算币种
        Object currencyParam = showParam.getCustomParam("calcurrency");
        if(null == currencyParam) {
            getView().showMessage(ResManager.loadKDString("核算币种不能为空。", "SalarySumFormRpt_57", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // The currency arrives as a Base64-serialized DynamicObject string, and the deserialized
        // object itself goes into the filter.
        DynamicObject calCurrency = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) currencyParam);
        if(hasSubCountRptCodes.contains(getView().getFormShowParameter().getFormId())) {
            // 小计类型，引用的工资明细表（含非货币）报表使用
            String sumTypeSign = (String) showParam.getCustomParam("sumtypesign");
            if(StringUtils.isEmpty(sumTypeSign)) {
                getView().showMessage(ResManager.loadKDString("小计类型不能为空。", "SalaryDetailFormRpt_4", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
            filterInfo.addFilterItem("sumtypesign", sumTypeSign);
        }

        // 查询条件
        QFilter filter = SerializationUtils.fromJsonString((String) showParam.getCustomParam("filter"), QFilter.class);
        if (filter == null) {
            getView().showMessage(ResManager.loadKDString("查询条件不能为空。", "SalarySumFormRpt_25", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        // openway is copied without a check, while the other items were validated above.
        filterInfo.addFilterItem("openway", showParam.getCustomParam("openway"));// 打开方式
        filterInfo.addFilterItem("displayscheme", displaySchemeId);
        filterInfo.addFilterItem("isshowtotal", isShowTotal);
        filterInfo.addFilterItem("calcurrency", calCurrency);
        // The caller's QFilter becomes the only QFilter of the report filter.
        filterInfo.setQFilters(Lists.newArrayList(filter));// 原始条件
        // queryItemIds is forwarded from the show parameter unchecked.
        queryParam.getCustomParam().put("queryItemIds", showParam.getCustomParam("queryItemIds"));
        queryParam.setFilter(filterInfo);
        LOGGER.info(filterInfo.toString());
        return true;
    }
    
    public void afterQuery(ReportQueryParam queryParam) {
        FormShowParameter showParam = getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        // When the page was opened with openway "2", it hides its toolbar once the query has run.
        if(openWay.equals("2")){
            getView().setVisible(Boolean.FALSE, "toolbarap");
        }
    }
     
}
