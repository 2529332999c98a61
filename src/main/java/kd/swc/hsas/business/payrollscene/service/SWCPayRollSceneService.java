/*
 * Form-side helpers for payroll scene pages: registering F7 listeners, locking org and country on
 * saved bills, building base data filters, and opening modal forms. They also read the
 * post-calculation scheme and business data setting reached from a calculation task or scene
 * version. Those lookups follow references one hop at a time, from task to scene version to scheme
 * or setting, and return null as soon as a link is missing. Instances hold no state, and
 * createInstance just returns a new one.
 */
package kd.swc.hsas.business.payrollscene.service;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.bos.form.ShowType;

public class SWCPayRollSceneService {

    /** 内置核算后薪酬方案编码 */
    private static final String DEFAULT_SCHEME_NUMBER = "1010_S";

    /** 核算后薪酬方案 */
    private static final String SCHEME_AFTER_CAL = "hsas_schemeaftercal";

    public static SWCPayRollSceneService createInstance() {
        return new SWCPayRollSceneService();
    }

    /**
     * 为多个基础资料字段注册F7选择监听
     */
    public void multiSetBeforeF7SelectListener(AbstractFormPlugin plugin, String[] keys) {
        for (String key : keys) {
            // The plugin is cast to BeforeF7SelectListener, so it must implement that interface,
            // and each key must name a base data field control.
            BasedataEdit edit = plugin.getView().getControl(key);
            edit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
        }
    }

    /**
     * 已保存的数据，业务单元与国家/地区不可修改
     */
    public void lockCommonFields(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        // Only a bill opened with a primary key counts as saved; a new bill has a null pk and
        // stays editable.
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            view.setEnable(Boolean.FALSE, "org", "country");
        }
    }

    /**
     * 按组织（及国家/地区）取可用的、已审核的基础资料
     *
     * @param data 当前数据
     * @param orgKey 组织字段
     * @param countryKey 国家/地区字段，为空不按国家过滤
     * @param field 取数的字段
     * @return 过滤条件
     */
    public QFilter getCommonQFilter(DynamicObject data, String orgKey, String countryKey, String field) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        // A null orgKey skips the org rule; otherwise the org id read at orgKey.id decides which
        // base data of field are visible.
        if (orgKey != null) {
            filter.and(BaseDataServiceHelper.getBaseDataFilter(field, data.getLong(orgKey + ".id")));
        }
        // A country rule is added only for a non-null countryKey, using the id read at
        // countryKey.id.
        if (countryKey != null) {
            filter.and(AreaHelper.addCountryFilter(data.getLong(countryKey + ".id")));
        }
        return filter;
    }

    /**
     * 默认核算后薪酬方案（内置方案1010_S），没有时为0
     */
    public Long getDefaultSchemeAfterCal() {
        DynamicObject scheme = new SWCDataServiceHelper(SCHEME_AFTER_CAL).queryOne("id",
            new QFilter[] {new QFilter("number", "=", DEFAULT_SCHEME_NUMBER)});
        // Returns 0 rather than null when the built-in scheme is absent, so callers test against
        // 0.
        return scheme == null ? 0L : scheme.getLong("id");
    }

    public DynamicObject getSchemeAfterCalObjById(Long id) {
        return new SWCDataServiceHelper(SCHEME_AFTER_CAL).queryOne("id,number,genbizdata", id);
    }

    /**
     * 核算任务的薪资核算场景版本所用的核算后处理方案
     */
    public DynamicObject getAfterCalObjByTask(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        // Returns null if the task is missing or has no scene version; the version is reloaded to
        // reach its scheme reference, and the scheme is loaded in full.
        if (task == null || task.getDynamicObject("payrollscenev") == null) {
            return null;
        }
        DynamicObject sceneV = new SWCDataServiceHelper("hsas_payrollscenev").queryOne(task.getDynamicObject("payrollscenev").getPkValue());
        DynamicObject scheme = sceneV == null ? null : sceneV.getDynamicObject("schemeaftercal");
        return scheme == null ? null : new SWCDataServiceHelper("hsas_schemeaftercal").queryOne(scheme.getPkValue());
    }

    /**
     * 以弹窗打开表单，关闭时回调打开它的插件
     */
    public void openPopupOfF7Name(String formId, AbstractFormPlugin plugin, String caption, boolean hasRight) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback action id is the form id, so the plugin's close handler can tell which
        // popup closed.
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(plugin, formId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 薪资核算场景版本所用的核算后处理方案
     */
    public DynamicObject getSceneSchemeAfterCalObj(Long sceneVid) {
        // A null version id, a missing version or a missing scheme each yield null; the scheme
        // query loads only the listed fields.
        DynamicObject sceneV = sceneVid == null ? null : new SWCDataServiceHelper("hsas_payrollscenev").queryOne(sceneVid);
        DynamicObject scheme = sceneV == null ? null : sceneV.getDynamicObject("schemeaftercal");
        return scheme == null ? null : new SWCDataServiceHelper(SCHEME_AFTER_CAL).queryOne(
                "id,number,calapprove,costallot,genbizdata", scheme.getPkValue());
    }

    /**
     * 核算任务的核算区间与支付日期（startdate、enddate、paydate）
     */
    public DynamicObject getTaskDateInfo(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,startdate,enddate,paydate", calTaskId);
    }

    /**
     * 核算任务所用核算场景上的业务数据推送配置（生成业务数据设置）
     */
    public DynamicObject getGenBizDataConfByTaskId(Long calTaskId) {
        // Each hop loads only what it needs: the task's scene version, that version's genbizdata,
        // then the setting's automation and date fields; any null link returns null.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,payrollscenev", calTaskId);
        DynamicObject scene = task == null ? null : task.getDynamicObject("payrollscenev");
        scene = scene == null ? null : new SWCDataServiceHelper("hsas_payrollscenev").queryOne("id,genbizdata", scene.getPkValue());
        DynamicObject conf = scene == null ? null : scene.getDynamicObject("genbizdata");
        return conf == null ? null : new SWCDataServiceHelper("hsas_genbizdata").queryOne("id,isautogenbsed,basedatetype,month,datetype",
            conf.getPkValue());
    }
}
