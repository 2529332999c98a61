/*
 * Lists payroll calculation scenes, filtered to the payroll group version in effect on the date
 * chosen in the "effectdate" field. Clicking the effect-date control, or changing that field to a
 * non-null value, refreshes the view and runs setFilter again. setFilter takes the payroll group
 * id from the show parameters and resolves its version for the date. It then rewrites an existing
 * group-version filter or adds one, and adds an enabled-scene filter. When a permission id is
 * passed, it also restricts scenes to the ids allowed by the current user's data rule.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SceneInfoListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(SceneInfoListPlugin.class);

    private static final String PAYROLL_GROUPV = "payrollgroupv";

    private static final String BTN_EFFECT_DATE = "effectdate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTN_EFFECT_DATE});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        if (BTN_EFFECT_DATE.equals(clkKey)) {
            getView().updateView();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object payRollGrpIdObj = null;
        // 生效日期
        Date effectDate = (Date)getModel().getValue("effectdate");
        List<QFilter> qFilterList = e.getQFilters();
        // Returns early with the filters unchanged when the date or group id is missing or no
        // filters exist yet. The group id is read only after the date passes, so a null date logs
        // a null group id.
        if (effectDate == null
            || (payRollGrpIdObj = getView().getFormShowParameter().getCustomParam("payRollGrpId")) == null
            || SWCListUtils.isEmpty(qFilterList)) {
            logger.info("SceneInfoListPlugin.setFilter: effectDate = {}, payRollGrpId = {}", effectDate,
                payRollGrpIdObj);
            return;
        }
        // The group id may arrive as Integer or Long; any other type throws ClassCastException.
        long payRollGrpId =
            payRollGrpIdObj instanceof Integer ? ((Integer)payRollGrpIdObj).longValue() : ((Long)payRollGrpIdObj).longValue();
        // 生效日期对应的薪资组别版本
        Long payRollGrpVid = PayRollTaskHelper.queryCurrentTimePayRollGrpVId(payRollGrpId, effectDate);
        boolean payrollgroupvFilterNotExists = true;
        // 当前界面存在薪资组别版本过滤条件，则修改该过滤条件
        for (QFilter filter : qFilterList) {
            // This is a substring match, so a property such as "payrollgroupv.id" also counts.
            // Only the first matching filter gets the new version id because of the break.
            if (filter.getProperty().contains(PAYROLL_GROUPV)) {
                filter.__setValue(payRollGrpVid);
                payrollgroupvFilterNotExists = false;
                break;
            }
        }
        // 否则新增过滤条件
        List<QFilter> qFilters = e.getQFilters();
        if (payrollgroupvFilterNotExists) {
            QFilter payRollGrpVidFilter = new QFilter(PAYROLL_GROUPV, "=", payRollGrpVid);
            qFilters.add(payRollGrpVidFilter);
        }
        // 过滤掉停用的薪资核算场景
        qFilters.add(new QFilter("payrollscene.enable", "=", "1"));

        // 添加数据权限过滤
        String permissionId = (String)getView().getFormShowParameter().getCustomParam("permissionId");
        // An empty or absent permission id skips the data-permission restriction entirely.
        if (SWCStringUtils.isNotEmpty(permissionId)) {
            QFilter dataRuleForBdPropFilter =
                SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                    "/UHMBBGZQ65X", "hsas_calpayrolltask", "payrollscene", permissionId);
            // A null rule adds no restriction, so all scenes that pass the earlier filters remain
            // listed.
            if (dataRuleForBdPropFilter != null) {
                List<Long> pkIds = PayRollTaskHelper.queryPkIdsByAuthorizedFilter("hsas_payrollscene",
                    dataRuleForBdPropFilter);// 权限内的薪资核算场景id
                    
                logger.info("SceneInfoListPlugin.setFilter: dataRuleForBdPropFilter = {}, pkIds = {}",
                    dataRuleForBdPropFilter.toString(), pkIds.toString());
                qFilters.add(new QFilter("payrollscene", "in", pkIds));
            }
        }
        logger.info("SceneInfoListPlugin.setFilter: qFilters = {}, payRollGrpId = {}, permissionId = {}",
            qFilters != null ? qFilters.toString() : null, payRollGrpIdObj, permissionId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change entry is checked, and clearing the date to null does not trigger a
        // refresh.
        if ("effectdate".equals(propertyName) && !SWCArrayUtils.isEmpty(e.getChangeSet())
            && e.getChangeSet()[0].getNewValue() != null) {
            getView().updateView();
        }
    }
}
