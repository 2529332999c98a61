/*
 * Controls the proration rule form, where a numerator formula and a denominator formula are picked
 * for an area type and a country. Changing the area type or country while either formula is filled
 * opens a confirm dialog carrying the old value; AreaHelper then handles the answer, and a Yes
 * result also resets precision and rounding. If neither formula is filled, the change goes through
 * at once: precision and rounding are reset, and an area type change shows or hides the country.
 * Both formula pickers share one filter builder, which needs an effective date and, for area type
 * 2, a country.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationrule;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class ProrationRuleEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * These field keys also serve as case labels in beforeF7Select, which requires compile-time
     * constants.
     */
    private static final String NUMERATORFORMULA = "numerator";
    private static final String DENOMINATORFORMULA = "denominator";
    private static final String SALARYITEM = "salaryitem";

    /**
     * Default values written to dataprecision and dataround whenever an area type or country
     * change goes through.
     */
    private static final long KEEPTWODECIMAL = 1110L;
    private static final long DATAROUND_COMMENG = 1010L;

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Both formula lookups route to beforeF7Select, which sends them to the shared filter
        // builder.
        BasedataEdit numeratorformula = this.getView().getControl("numerator");
        numeratorformula.addBeforeF7SelectListener(this);
        BasedataEdit denominatorformula = this.getView().getControl("denominator");
        denominatorformula.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Once data is bound, AreaHelper sets up the area type and country fields.
        AreaHelper.initAreaTypeAndcountryStatus(getModel(),getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        // Only the first change entry is read, and its old value becomes the dialog's custom
        // value.
        ChangeData changeData = event.getChangeSet()[0];
        Object customerValue = changeData.getOldValue();
        if (SWCStringUtils.equals(fieldKey, "areatype")) {
            // 改变适用地区类型 或者 国家地区，检查分子、分母公式是否要确认重选
            if (checkNeedConfirm()) {
                this.getView().showConfirm(ResManager.loadKDString("切换后，将清空\u201c分段折算规则\u201d。是否切换？",
                                                                   "ProrationRuleEdit_2", "swc-hsas-formplugin",
                                                                   new Object[0]),
                                           "",
                                           MessageBoxOptions.OKCancel, null,
                                           new ConfirmCallBackListener("changeAreaType"),
                                           null,
                                           String.valueOf(customerValue));
            } else {
                // No formula is filled, so nothing needs clearing: precision and rounding go back
                // to their defaults and the country field follows the new area type.
                this.getModel().setValue("dataprecision", KEEPTWODECIMAL);
                this.getModel().setValue("dataround", DATAROUND_COMMENG);
                //适用全球时清空国家地区
                if (SWCStringUtils.equals((String) this.getModel().getValue("areatype"),"1")){
                    // 初始化国家地区为隐藏不必录
                    this.getModel().beginInit();
                    this.getModel().setValue("country", null);
                    this.getView().setVisible(Boolean.FALSE, "country");
                    this.getModel().endInit();
                    this.getView().updateView("country");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "country");
                    BasedataEdit country = this.getView().getControl("country");
                    country.setMustInput(true);
                    this.getView().updateView("country");
                }
                return;
            }
        } else if (SWCStringUtils.equals(fieldKey, "country")) {
            if (checkNeedConfirm()) {
                // 改变适用地区类型 或者 国家地区，检查分子、分母公式是否要确认重选
                if (customerValue == null) {
                    customerValue = 0L;
                }
                else {
                    customerValue = ((DynamicObject) customerValue).getLong("id");
                }
                this.getView().showConfirm(ResManager.loadKDString("切换后，将清空\u201c分段折算规则\u201d。是否切换？",
                                                                   "ProrationRuleEdit_2", "swc-hsas-formplugin",
                                                                   new Object[0]),
                                           "",
                                           MessageBoxOptions.OKCancel, null,
                                           new ConfirmCallBackListener("changeCountry"),
                                           null,
                                           String.valueOf(customerValue));
            } else {
                this.getModel().setValue("dataprecision", KEEPTWODECIMAL);
                this.getModel().setValue("dataround", DATAROUND_COMMENG);
                return;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Both formula fields are passed to AreaHelper as the fields affected on confirm, and the
        // empty array means no entry fields are.
        String[] changeKeys = {NUMERATORFORMULA,
                DENOMINATORFORMULA
        };
        String[] changeEntryKeys = {};

        if (SWCStringUtils.equals(callBackId, "changeAreaType")) {
            AreaHelper.confirmAfterModifyAraeType(messageBoxClosedEvent,getModel(),getView(),changeKeys,changeEntryKeys);
            // Precision and rounding are reset only on a Yes result, and other results leave them
            // as they are.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().setValue("dataprecision", KEEPTWODECIMAL);
                this.getModel().setValue("dataround", DATAROUND_COMMENG);
            }
        } else if (SWCStringUtils.equals(callBackId, "changeCountry")) {
            AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent,getModel(),getView(),changeKeys,changeEntryKeys);
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().setValue("dataprecision", KEEPTWODECIMAL);
                this.getModel().setValue("dataround", DATAROUND_COMMENG);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // Only the two formula pickers get filters; any other lookup opens unchanged.
        switch (fieldKey) {
            case NUMERATORFORMULA:
            case DENOMINATORFORMULA:
                addQFilterAndParams(event);
                break;
            default:
                break;
        }
    }

    private void addQFilterAndParams(BeforeF7SelectEvent event) {
        String areaType =(String) getModel().getValue("areatype");
        DynamicObject country = (DynamicObject)getModel().getValue("country");
        // 国家地区过滤条件：（适用全球）or（国家等于选中的国家或地区）
        QFilter areaFilter = new QFilter("areatype","=","1");
        // Area type 2 requires a country and widens the filter to global or that country; any
        // other area type allows only global formulas (areatype 1).
        if (SWCStringUtils.equals(areaType,"2")) {

            if (country == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先维护国家/地区。", "ProrationRuleEdit_0",
                                                                     "swc-hsas-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            areaFilter.or(new QFilter("country", "=", country.getLong("id")));
        }
        // The effective date bounds firstbsed below, so the picker cannot open without it; with
        // bsed set, only formulas whose firstbsed is on or before that date pass.
        if(getModel().getValue("bsed") == null){
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先填写生效日期。", "ProrationRuleEdit_1",
                                                                 "swc-hsas-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        // Both checks run before the filter list is touched, so a cancelled pick adds no filters.
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        List<QFilter>  filterList = param.getListFilterParameter().getQFilters();
        // 国家地区过滤
        filterList.add(areaFilter);
        // 添加基础资料负责组织过滤
        MainEntityType billEntityType = getModel().getDataEntityType();
        String mainOrgProp = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject)getModel().getValue(mainOrgProp);
            if(mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                long orgID = (Long)mainOrgObj.getPkValue();
                IBaseDataService baseDataService = (IBaseDataService)getModel().getService(IBaseDataService.class);
                // Org scope is computed for the formula entity, and it is added only when the main
                // org has a primary key and the service returns a filter.
                QFilter qFilter = baseDataService.getBaseDataFilter("hsas_formula", orgID);
                if (qFilter != null) {
                    filterList.add(qFilter);
                }
            }
        }
        // Formulas must also have status C, enable 1 and usetype 1, alongside the area, org and
        // date filters.
        filterList.add(new QFilter("status","=","C"));
        filterList.add(new QFilter("enable","=","1"));
        filterList.add(new QFilter("usetype","=","1"));
        filterList.add(new QFilter("firstbsed","<=",getModel().getValue("bsed")));
    }

    /**
     * 改变适用地区类型或者国家地区时判断是否需要确认
     *
     * @return 分子或分母公式已填写时返回true
     */
    private boolean checkNeedConfirm() {
        DynamicObject numeratorFormula = (DynamicObject)this.getModel().getValue(NUMERATORFORMULA);
        DynamicObject denominatorFormula = (DynamicObject)this.getModel().getValue(DENOMINATORFORMULA);
        // Confirmation is needed when either formula is filled; only both being empty lets a
        // change go through silently.
        if (numeratorFormula == null && denominatorFormula == null) {
            return false;
        }
        return true;
    }

}
