/*
 * Fills a read-only preview of one person: photo, name, employee number, labor relation type and
 * status, position type and status, company, administrative organization, position or job, and
 * workplace. beforeBindData first hides the optional labels and their icons, then loads the
 * employee by the id from PersonHelper and passes it to setFieldValue. setFieldValue runs one
 * query per related entity, keyed by the person id or the employee id. Each label is made visible
 * only when its value is non-empty, so fields with no data stay hidden.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员信息预览界面插件
 *
 */
public class OnHoldPersonPreviewPlugin extends AbstractFormPlugin {

    /**
     * Fields read from hsas_employee. person.id keys the labor relation and managing-scope
     * queries, and the employee id keys the position query.
     */
    private static final String SELECT_PERSON_PROPS = "person.headsculpture, empnumber, person.name, person.id";
    private static final String SELECT_SALARY_FILE_PROPS =
            "status, payrollgroup, paystatus, empgroup, empposinfo,org,payrollregion,payrollgroup,salarycalcstyle";
    private static final String SELECT_EMP_PROPS = "adminorg, position, job, company, startdate,postype,posstatus";
    private static final String SELECT_EMPENTREL_PROPS = "laborreltype,laborrelstatus";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //表单初始化，并隐藏相关fk控件
        Long employeeId = PersonHelper.getPersonId(this.getView());
        // Hiding these before any data loads is what keeps empty fields hidden, since
        // setLabelValue and setLabelValueGroup only ever show controls.
        this.getView().setVisible(Boolean.FALSE, new String[] {"laborreltype", "laborrelstatus","postype","posstatus","salarycalcstyle"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"vectorap1", "company","vectorap2", "adminorg","vectorap3","positionlabelap","vectorap4","workplacelabelap"});
        // These three labels are hidden and nothing in this class shows them again.
        this.getView().setVisible(Boolean.FALSE, new String[] {"labeltxt1", "labeltxt2","labeltxt3"});
        //设置相关字段的值
        if (null != employeeId) {
            DynamicObject employee = getEmployee(employeeId);
            setFieldValue(employee);
        }

    }

    // 获取人员信息
    private DynamicObject getEmployee(Object employeeId) {

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_employee");
        DynamicObject employee = serviceHelper.queryOne(SELECT_PERSON_PROPS, employeeId);

        return employee;

    }

    // 若得到人员信息，则设置字段值
    private void setFieldValue(DynamicObject employeeDyobj) {

        // A null employee leaves the form as beforeBindData set it up.
        if (null != employeeDyobj) {
            IFormView formView = this.getView();
            QFilter personFilter = new QFilter("person", "=", employeeDyobj.getLong("person.id"));

            SWCDataServiceHelper empentrelHelper = new SWCDataServiceHelper("hsas_empentrel");
            DynamicObject empentrelObj = empentrelHelper.queryOne(SELECT_EMPENTREL_PROPS, new QFilter[] {personFilter});
            if (null != empentrelObj) {
                setLabelValue("laborreltype", empentrelObj.getString("laborreltype.name"), formView);
                setLabelValue("laborrelstatus", empentrelObj.getString("laborrelstatus.name"), formView);
            }

            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsas_empposorgrelhr");
            QFilter empIdFilter = new QFilter("employee.id", "=", employeeDyobj.getLong("id"));
            // When several position records match, the descending sysenddate order decides which
            // one queryOne returns.
            DynamicObject empObj = empHelper.queryOne(SELECT_EMP_PROPS, new QFilter[] {empIdFilter}, "sysenddate desc");
            if (null != empObj) {
                setLabelValue( "postype", empObj.getString("postype.name"), formView);
                setLabelValue( "posstatus", empObj.getString("posstatus.name"), formView);
                setLabelValueGroup("vectorap1", "company", empObj.getString("company.name"), formView);
                setLabelValueGroup("vectorap2", "adminorg", empObj.getString("adminorg.name"), formView);
                String positionInfo=  empObj.getString("position.name");
                String jobInfo=  empObj.getString("job.name");
                // The position name wins over the job name, and an empty string results when both
                // are empty. For example, an empty position and a job of "Engineer" give
                // "Engineer"; an empty result leaves the group hidden.
                String jobLabel = SWCStringUtils.isEmpty(positionInfo) ? (SWCStringUtils.isEmpty(jobInfo) ? "" : jobInfo):positionInfo;
                setLabelValueGroup("vectorap3", "positionlabelap",jobLabel, formView);
            }

            SWCDataServiceHelper managingScopeHelper = new SWCDataServiceHelper("hsas_managingscope");
            DynamicObject managingScopeObj = managingScopeHelper.queryOne("workplace", new QFilter[] {personFilter});
            if (null != managingScopeObj) {
                setLabelValueGroup("vectorap4", "workplacelabelap", managingScopeObj.getString("workplace.name"), formView);
            }

            // Photo, name and number come only from the main employee record, so they are set even
            // when the related queries find nothing.
            setPortrait(employeeDyobj.getString("person.headsculpture"));
            setLabelValue("name", employeeDyobj.getString("person.name"), formView);
            setLabelValue("empnumber", employeeDyobj.getString("empnumber"), formView);
            
        }

    }

    // 设置人员头像
    private void setPortrait(String portraitUrl) {
        Image portrait = (Image)this.getControl("headsculpture");
        // Only null falls back to the default image; an empty string still goes through
        // getImageFullUrl.
        if (null != portraitUrl) {
            portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(portraitUrl));
        } else {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        }

    }
    
    // 设置fk文本控件显示值
    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        Label label = (Label) this.getControl(fieldKey);
        // An empty value leaves both the text and the hidden state unchanged.
        if (!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, new String[] {fieldKey});
        }
    }

    /**
     * 设置fk文本控件显示值 带一个Image
     */
    private void setLabelValueGroup(String icon, String fieldKey, String value, IFormView formView) {
        Label label = (Label) this.getControl(fieldKey);
        if (!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
            // The icon is shown together with the label, so the pair appears or stays hidden as
            // one.
            formView.setVisible(Boolean.TRUE, new String[] {icon, fieldKey});
        }
    }

}
