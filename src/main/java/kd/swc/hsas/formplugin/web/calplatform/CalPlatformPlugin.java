/*
 * Runs a three-tab payroll calculation page whose custom buttons act as tab switches and whose
 * payroll group, payroll scene and calculation period fields are prefilled from a per-user,
 * per-tab scheme stored in hsas_calplatformscheme. The active tab is kept in the page cache under
 * "tabtype" as 1, 2 or 3, and F7 filters, field-change handling and button clicks all read it
 * back. Opening the form or switching tabs goes through setUserData, which loads the scheme,
 * clears values the user lacks permission for and, on tab 1, embeds the salary calendar form.
 * Changing a field clears the fields that depend on it.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬核算平台表单插件
 */
public class CalPlatformPlugin extends GridContainerPlugin implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Keys of the form's fields and buttons; the three btn_ keys are the tab buttons, mapped in
     * order to tab types 1, 2 and 3 and to the tab pages tabpageap, tabpageap1 and tabpageap2.
     */
    private static final String KEY_PAYROLLGROUP = "payrollgroup";
    private static final String KEY_PAYROLLSCENE = "payrollscene";
    private static final String KEY_CALPERIOD = "calperiod";
    private static final String KEY_CALPERIODTYPE = "calperiodtype";
    private static final String KEY_TABTYPE = "tabtype";
    private static final String KEY_DEFAULTCONFIG = "defaultconfig";
    private static final String KEY_BTNOK = "btn_ok";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_BTNSALARYCALENDAR = "btn_salarycalendar";
    private static final String KEY_BTNSTATUSTRACK = "btn_statustrack";
    private static final String KEY_BTNRESULTANALYSIS = "btn_resultanalysis";
    private static final String KEY_CALENDAR_FLEX = "calendarflex";

    private static final Log logger = LogFactory.getLog(CalPlatformPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        Tab tab = this.getView().getControl("tabap");
        String currentTab = this.getView().getPageCache().get(KEY_TABTYPE);
        // If the page cache already holds a tab type, that tab is restored through setUserData and
        // no scheme lookup or button styling happens here; cache value "1" maps to tabpageap, "2"
        // to tabpageap1 and anything else to tabpageap2.
        if (!StringUtils.isEmpty(currentTab)) {
            this.setUserData("1".equals(currentTab) ? "tabpageap" : "2".equals(currentTab) ? "tabpageap1" : "tabpageap2");
            return;
        }
        // 查询用户方案，默认展示未被隐藏的第一个页签
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calplatformscheme");
        // All scheme rows created by the current user are read at once; each carries its tab type
        // and its isshow flag, which is all that is needed to work out the hidden tabs.
        QFilter userFilter = new QFilter("creator.id", "=", RequestContext.get().getCurrUserId());
        DynamicObject[] schemes =
            helper.query("payrollgroup.id,isshow,tabtype,payrollscene.id,calperiodscheme,creator.id,calperiodtype.id",
                new QFilter[] {userFilter});
        // schemes 为空，代表用户没有进行过自定义，按默认处理
        if (schemes == null || schemes.length == 0) {
            dealPageButton(tab, KEY_BTNSALARYCALENDAR);
            return;
        }
        // 有用户方案，隐藏方案中设为不显示的页签按钮
        Set<Integer> tabTypes =
            Arrays.stream(schemes).filter(scheme -> !scheme.getBoolean("isshow")).map(dy -> dy.getInt("tabtype"))
                .collect(Collectors.toSet());
        // Tab type 1 hides the first button and 2 the second; any other value hides the third.
        for (Integer tabType : tabTypes) {
            int btnNum = tabType - 1;
            if (btnNum == 0) {
                this.getView().setVisible(Boolean.FALSE, new String[] {KEY_BTNSALARYCALENDAR});
            } else if (btnNum == 1) {
                this.getView().setVisible(Boolean.FALSE, new String[] {KEY_BTNSTATUSTRACK});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {KEY_BTNRESULTANALYSIS});
            }
        }
        // 获取没有被隐藏的页签
        int activePage = 0;
        // Picks the lowest tab type that is not hidden, as a zero-based index; for example hidden
        // types {1} give index 1, the second button. If all three are hidden the loop never
        // matches and index 0, the first tab, is used.
        for (int i = 0; i < 3; i++) {
            if (!tabTypes.contains(i + 1)) {
                activePage = i;
                break;
            }
        }
        // 默认选中这个页签
        if (activePage == 0) {
            dealPageButton(tab, KEY_BTNSALARYCALENDAR);
        } else if (activePage == 1) {
            dealPageButton(tab, KEY_BTNSTATUSTRACK);
        } else {
            dealPageButton(tab, KEY_BTNRESULTANALYSIS);
        }

    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // The selected tab key is converted to a tab type, and everything for that tab is reloaded
        // in setUserData.
        super.tabSelected(event);
        String tabKey = event.getTabKey();
        this.setUserData(tabKey);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners for the scheme setup button, OK, refresh and the three tab buttons; all
        // of them are handled in click.
        this.addClickListeners(new String[] {KEY_DEFAULTCONFIG, KEY_BTNOK, KEY_REFRESH, KEY_BTNSALARYCALENDAR,
            KEY_BTNSTATUSTRACK, KEY_BTNRESULTANALYSIS});
        // The three lookup fields get their F7 lists filtered in beforeF7Select.
        BasedataEdit payrollgroup = this.getControl(KEY_PAYROLLGROUP);
        BasedataEdit payrollscene = this.getControl(KEY_PAYROLLSCENE);
        BasedataEdit calperiod = this.getControl(KEY_CALPERIOD);
        payrollgroup.addBeforeF7SelectListener(this);
        payrollscene.addBeforeF7SelectListener(this);
        calperiod.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case KEY_PAYROLLGROUP:
                // Group list: permission filters for the current tab type, then status "C" and
                // enable "1" filters; the combined filters are logged.
                this.addGroupOrSceneF7Filter(beforeF7SelectEvent, true);
                QFilter statusFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                // 只选已审核且可用的薪资核算组
                beforeF7SelectEvent.addCustomQFilter(statusFilter);
                beforeF7SelectEvent.addCustomQFilter(enableFilter);
                logger.info("payrollgrp_f7filter:{}", beforeF7SelectEvent.getCustomQFilters().toString());
                break;
            case KEY_PAYROLLSCENE:
                DynamicObject payrollgroup = this.getModel().getDataEntity().getDynamicObject(KEY_PAYROLLGROUP);
                // A scene can only be picked after a group is chosen; without one the F7 is
                // cancelled and a tip is shown.
                if (payrollgroup == null) {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护“薪资核算组”的值。",
                        "CalPlatformHelper_3", "swc-hsas-business", new Object[0]));
                    return;
                }
                IFormView view = this.getView();
                String method = beforeF7SelectEvent.getSourceMethod();
                // Values typed by number or set by id from the client skip the custom list dialog.
                // Only an interactive F7 opens the helper's list, whose close
                // callback returns here under "hsas_payrollscene".
                if (!"setItemByNumber".equals(method) && !"setItemByIdFromClient".equals(method)) {
                    // The helper builds list parameters from the chosen group; when it returns
                    // some, the close callback is attached so closedCallBack receives the selected
                    // row.
                    ListShowParameter param = CalPlatformHelper.beforeCalRuleSelect(beforeF7SelectEvent, payrollgroup, view);

                    if (param != null) {
                        param.setCloseCallBack(new CloseCallBack(this, "hsas_payrollscene"));
                    }
                }
                // Permission filters for scenes are added whichever way the value is entered.
                this.addGroupOrSceneF7Filter(beforeF7SelectEvent, false);
                logger.info("payrollscene_f7filter:{}", beforeF7SelectEvent.getCustomQFilters().toString());
                break;
            case KEY_CALPERIOD:
                // The period list depends on the chosen scene.
                this.beforeCalPeriodSelect(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Gets the permission filters for groups (isGroup true) or scenes (false) for the tab type in
     * the page cache and adds each one to the F7 list.
     */
    private void addGroupOrSceneF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, boolean isGroup) {
        List<QFilter> qFilters = new ArrayList<>(10);
        String tabStr = this.getView().getPageCache().get(KEY_TABTYPE);
        CalPlatformHelper.addGroupOrSceneAuthFilter(qFilters, tabStr, isGroup);
        for (QFilter qFilter : qFilters) {
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

    /**
     * Maps the tab key to a tab type, "tabpageap" to 1, "tabpageap1" to 2 and anything else to 3,
     * caches it, then prefills the fields from the user's scheme for that tab. The cache must be
     * written first, because propertyChanged, which the setValue calls in loadUserScheme can
     * trigger, reads the tab type from it.
     */
    private void setUserData(String tabKey) {

        int tabType = 3;
        if ("tabpageap".equals(tabKey)) {
            tabType = 1;
        } else if ("tabpageap1".equals(tabKey)) {
            tabType = 2;
        }
        this.getView().getPageCache().put(KEY_TABTYPE, String.valueOf(tabType));
        // 查询用户方案，设置控件信息
        loadUserScheme(tabType);
        // 权限处理
        String errMsg = this.checkViewAuth(tabType);
        // Without view permission for this tab the method stops silently: the fields are already
        // loaded, but the calendar is not embedded and the view is not refreshed; the message
        // itself is only shown when OK or refresh is clicked.
        if (StringUtils.isNotBlank(errMsg)) {
            return;
        }
        // 展示薪资日程
        if (tabType == 1) {
            // Only tab 1 embeds the salary calendar form here.
            this.showCalendarPage();
        }
        this.getView().updateView();
    }

    private void loadUserScheme(int tabType) {
        // 查询用户方案
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calplatformscheme");
        // queryOne fetches a single scheme of this user for this tab, or null when there is none.
        QFilter userFilter = new QFilter("creator.id", "=", RequestContext.get().getCurrUserId());
        QFilter tabFilter = new QFilter(KEY_TABTYPE, "=", String.valueOf(tabType));
        // 将需要带出的字段查出来
        DynamicObject scheme =
            helper.queryOne("payrollgroup.id,payrollscene.id,calperiodscheme,creator.id,calperiodtype.id",
                new QFilter[] {userFilter, tabFilter});

        // 当前打开的页签存在方案
        if (scheme != null) {
            // 方案中核算组或场景为空时，用默认值设置
            if (scheme.getLong("payrollgroup.id") == 0 || scheme.getLong("payrollscene.id") == 0) {
                // A zero id means the scheme stores no group or no scene; either case falls back
                // to the values already on the form.
                this.setDefaultGroupAndSceneValue(tabType);
            } else {
                this.setGroupAndSceneValue(scheme.getLong("payrollgroup.id"), scheme.getLong("payrollscene.id"),
                    scheme.getLong("calperiodtype.id"), tabType, scheme.getString("calperiodscheme"));
            }
        } else {
            // 当前页签不存在方案
            this.setDefaultGroupAndSceneValue(tabType);
        }
    }

    // 用方案设置核算组和场景控件值
    private void setGroupAndSceneValue(Long payrollGroupId, Long payrollSceneId, Long periodTypeId, int tabType,
        String periodScheme) {
        // 核算场景 有权限保存，无权限清空
        if (payrollSceneId != null) {
            // A null scene id skips this block. The scene is kept only if it is among the scenes
            // the permission filter returns for this tab; otherwise scene and period type are
            // cleared.
            if (!this.checkCurrentPayrollSceneAuth(payrollSceneId, tabType)) {
                this.getModel().setValue(KEY_PAYROLLSCENE, null);
                this.getModel().setValue(KEY_CALPERIODTYPE, null);
            } else {
                this.getModel().setValue(KEY_PAYROLLSCENE, payrollSceneId);
                // 核算期间按用户设置的规则设置值
                if (SWCStringUtils.isNotEmpty(periodScheme)) {
                    // With a period rule ("pre", "now" or "next") the period type and period are
                    // derived from today's date; with no rule the period is cleared.
                    this.setSchemeValue(periodTypeId, periodScheme);
                } else {
                    this.getModel().setValue(KEY_CALPERIOD, null);
                }
            }
        }
        // 核算组 有权限保存，无权限清空
        if (payrollGroupId != null) {
            // The group check comes after the scene has been written. If the group is not
            // permitted, group and scene are both cleared even when the scene passed its own
            // check.
            if (!this.checkCurrentPayrollGroupAuth(payrollGroupId, tabType)) {
                this.getModel().setValue(KEY_PAYROLLGROUP, null);
                this.getModel().setValue(KEY_PAYROLLSCENE, null);
            } else {
                this.getModel().setValue(KEY_PAYROLLGROUP, payrollGroupId);
                // The scene is written again after the group because a group change runs
                // propertyChanged, which clears scene and period; writing the scene then triggers
                // the scene branch of propertyChanged, which refills the period from the scheme.
                // When payrollSceneId is null this leaves the scene empty.
                this.getModel().setValue(KEY_PAYROLLSCENE, payrollSceneId);
            }
        }
    }

    // 用默认值设置核算组和场景控件值
    private void setDefaultGroupAndSceneValue(int tabType) {
        // 默认控件值
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The defaults are the group and scene currently on the form, both read before anything is
        // written.
        DynamicObject payrollGroup = dataEntity.getDynamicObject(KEY_PAYROLLGROUP);
        DynamicObject payrollScene = dataEntity.getDynamicObject(KEY_PAYROLLSCENE);
        // 用默认值设置核算组
        if (payrollGroup != null) {
            // Only the group is checked here; the scene argument is null, so if the group is kept
            // the scene is written as null.
            this.setGroupAndSceneValue(payrollGroup.getLong("id"), null, null, tabType, null);
        } else {
            // With no group on the form, group and scene are cleared in init mode, between
            // beginInit and endInit.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_PAYROLLGROUP, null);
            this.getModel().setValue(KEY_PAYROLLSCENE, null);
            this.getModel().endInit();
        }
        // 用默认值设置核算场景
        if (payrollScene != null) {
            // The scene read earlier is checked on its own with its period type but no period
            // rule, so if it is kept the period is cleared.
            this.setGroupAndSceneValue(null, payrollScene.getLong("id"), payrollScene.getLong("periodtype.id"), tabType,
                null);
        } else {
            this.getModel().beginInit();
            this.getModel().setValue(KEY_PAYROLLSCENE, null);
            this.getModel().endInit();
        }
    }

    /**
     * Loads the id of every group the permission filter returns for this tab and tests membership;
     * for example, permitted ids {11, 12} with groupId 12 give true, and an empty result always
     * gives false.
     */
    private boolean checkCurrentPayrollGroupAuth(long groupId, int tabType) {
        List<QFilter> groupFilter = new ArrayList<>(10);
        // 添加核算组的权限过滤
        CalPlatformHelper.addGroupOrSceneAuthFilter(groupFilter, String.valueOf(tabType), true);
        SWCDataServiceHelper groupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObjectCollection groupObjs =
            groupHelper.queryOriginalCollection("id", groupFilter.toArray(new QFilter[groupFilter.size()]));
        if (SWCListUtils.isEmpty(groupObjs)) {
            return false;
        } else {
            List<Long> groupIdList =
                groupObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            return groupIdList.contains(groupId);
        }
    }

    /**
     * Same membership test as for groups, run against the scenes permitted for this tab.
     */
    private boolean checkCurrentPayrollSceneAuth(long sceneId, int tabType) {
        List<QFilter> sceneFilter = new ArrayList<>(10);
        // 添加核算场景的权限过滤
        CalPlatformHelper.addGroupOrSceneAuthFilter(sceneFilter, String.valueOf(tabType), false);
        SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
        DynamicObjectCollection sceneObjs =
            sceneHelper.queryOriginalCollection("id", sceneFilter.toArray(new QFilter[sceneFilter.size()]));
        if (SWCListUtils.isEmpty(sceneObjs)) {
            return false;
        } else {
            List<Long> groupIdList =
                sceneObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            return groupIdList.contains(sceneId);
        }
    }

    private void beforeCalPeriodSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 核算期间的过滤条件，由已选择的核算场景确定
        DynamicObject payrollScene = this.getModel().getDataEntity().getDynamicObject(KEY_PAYROLLSCENE);
        // Periods need a scene; without one the F7 is cancelled with a tip.
        if (payrollScene == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先维护“薪资核算组”和“薪资核算场景”的值。", "CalPlatformPlugin_1",
                    "swc-hsas-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Only periods whose period type is the scene's period type are listed, and the period
        // type name is stored in the page cache under "periodtypename".
        long periodTypeId = payrollScene.getLong("periodtype.id");
        String payrollSceneName = payrollScene.getString("periodtype.name");
        beforeF7SelectEvent.addCustomQFilter(new QFilter("periodtypeid", "in", periodTypeId));
        this.getView().getPageCache().put("periodtypename", payrollSceneName);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 读取当前操作的页签类型
        String tabStr = this.getView().getPageCache().get(KEY_TABTYPE);
        // An empty cache entry is treated as tab 1.
        int tabType = StringUtils.isEmpty(tabStr) ? 1 : Integer.parseInt(tabStr);
        switch (key) {
            case KEY_PAYROLLGROUP:
                // Changing the group invalidates scene and period. They are cleared in init mode,
                // and each field is then refreshed on the client with updateView.
                this.getModel().beginInit();
                // 清空场景和核算期间的值
                this.getModel().setValue(KEY_PAYROLLSCENE, null);
                this.getModel().setValue(KEY_CALPERIOD, null);
                this.getModel().endInit();
                this.getView().updateView(KEY_PAYROLLSCENE);
                this.getView().updateView(KEY_CALPERIOD);
                break;
            case KEY_PAYROLLSCENE:
                DynamicObject scene = dataEntity.getDynamicObject(KEY_PAYROLLSCENE);
                if (scene != null) {
                    // 查询出最新的值
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
                    // The scene is re-read by id to get its current period type, and the user's
                    // scheme for this tab supplies the period rule.
                    DynamicObject sceneObj = helper.queryOne("id,periodtype.id", scene.get("id"));
                    // 查询用户方案
                    helper = new SWCDataServiceHelper("hsas_calplatformscheme");
                    QFilter userFilter = new QFilter("creator.id", "=", RequestContext.get().getCurrUserId());
                    QFilter tabFilter = new QFilter(KEY_TABTYPE, "=", String.valueOf(tabType));
                    DynamicObject scheme =
                        helper.queryOne("payrollgroup.id,payrollscene.id,calperiodscheme,creator.id,calperiodtype.id",
                            new QFilter[] {userFilter, tabFilter});
                    // 按用户方案处理
                    if (!SWCObjectUtils.isEmpty(sceneObj) && scheme != null) {
                        // Only when both the scene row and a scheme exist is the scene re-applied,
                        // which rechecks scene permission and fills period type and period from
                        // the rule; otherwise the period is cleared.
                        this.setGroupAndSceneValue(null, sceneObj.getLong("id"), sceneObj.getLong("periodtype.id"),
                            tabType, scheme.getString("calperiodscheme"));
                    } else {
                        // 不存在则置空
                        this.getModel().beginInit();
                        this.getModel().setValue(KEY_CALPERIOD, null);
                        this.getModel().endInit();
                        this.getView().updateView(KEY_CALPERIOD);
                    }
                } else {
                    // 清空核算期间
                    this.getModel().beginInit();
                    this.getModel().setValue(KEY_CALPERIOD, null);
                    this.getModel().endInit();
                    this.getView().updateView(KEY_CALPERIOD);
                }
                break;
            case KEY_CALPERIOD:
                // 值改变，清空缓存
                this.getView().getPageCache().remove("personGroup");
                this.getView().getPageCache().remove("isContainTempTask");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Tab tab = this.getView().getControl("tabap");
        String key = ((Control)evt.getSource()).getKey();
        String tabStr = this.getView().getPageCache().get(KEY_TABTYPE);
        // Same defaulting as in propertyChanged: no cached tab type means tab 1.
        int tabType = StringUtils.isEmpty(tabStr) ? 1 : Integer.parseInt(tabStr);
        switch (key) {
            case KEY_DEFAULTCONFIG:
                // 打开核算平台方案设置界面
                BaseShowParameter showParameter = new BaseShowParameter();
                // The scheme setup form opens as a modal dialog under callback id
                // "hsas_calplatformscheme".
                showParameter.setFormId("hsas_calplatformscheme");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calplatformscheme"));
                this.getView().showForm(showParameter);
                break;
            case KEY_BTNOK:
            case KEY_REFRESH:
                DynamicObject payrollgroup = this.getModel().getDataEntity().getDynamicObject(KEY_PAYROLLGROUP);
                DynamicObject payRollScene = this.getModel().getDataEntity().getDynamicObject(KEY_PAYROLLSCENE);
                DynamicObject calperiod = this.getModel().getDataEntity().getDynamicObject(KEY_CALPERIOD);
                //权限校验
                String errMsg = this.checkViewAuth(tabType);
                if (StringUtils.isNotBlank(errMsg)) {
                    this.getView().showErrorNotification(errMsg);
                    return;
                }
                // 非薪资日程页签需填写三个条件，且都存在值
                if (tabType != 1) {
                    // Tabs 2 and 3 need group, scene and period; tab 1 needs only group and scene.
                    if (payrollgroup == null || payRollScene == null || calperiod == null) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请确保三个筛选条件都已输入值。", "CalPlatformPlugin_0",
                                "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                } else if (payrollgroup == null || payRollScene == null) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请确认“薪资核算组”和“薪资核算场景”均已填写。", "CalPlatformPlugin_3",
                            "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // 刷新视图
                this.getView().updateView();
                // 手动加载嵌入页面
                this.showCalendarPage();
                break;
            case KEY_BTNSALARYCALENDAR:
                // Each tab button activates its tab page and restyles all three buttons.
                this.dealPageButton(tab, KEY_BTNSALARYCALENDAR);
                break;
            case KEY_BTNSTATUSTRACK:
                this.dealPageButton(tab, KEY_BTNSTATUSTRACK);
                break;
            case KEY_BTNRESULTANALYSIS:
                this.dealPageButton(tab, KEY_BTNRESULTANALYSIS);
                break;
            default:
                break;
        }
    }

    /**
     * Returns an empty string when the user may view the tab's data, else a localized message. Tab
     * 1 checks permission on hsas_payschedule, tabs 2 and 3 on hsas_calpayrolltask, both with the
     * same permission item id.
     */
    private String checkViewAuth(int tabType) {
        // 参数初始化
        String errMsg = "";
        Long currUserId = RequestContext.get().getCurrUserId();
        String viewId = "47150e89000000ac";
        if (tabType == 1) {
            boolean flag =
                SWCPermissionServiceHelper.hasPerm(currUserId.longValue(), "hsas_payschedule", viewId);
            if (!flag) {
                errMsg = ResManager.loadKDString("您没有“薪资日程”的“查询”权限。", "CalPlatformPlugin_4",
                    "swc-hsas-formplugin", new Object[0]);
            }
        } else {
            //校验查看核算任务权限
            boolean flag =
                SWCPermissionServiceHelper.hasPerm(currUserId.longValue(), "hsas_calpayrolltask", viewId);
            if (!flag) {
                errMsg = ResManager.loadKDString("您没有“薪资核算任务”的“查询”权限。", "CalPlatformPlugin_5",
                    "swc-hsas-formplugin", new Object[0]);
            }
        }
        return errMsg;
    }

    private void dealPageButton(Tab tab, String btnName) {
        // Activates the matching tab page and gives the pressed button the highlight colours and
        // the other two the plain ones; an unknown name changes nothing.
        switch (btnName) {
            case KEY_BTNSALARYCALENDAR:
                tab.activeTab("tabpageap");
                this.setLabelColor(KEY_BTNSALARYCALENDAR, "#5582F3", "#FFFFFF");
                this.setLabelColor(KEY_BTNSTATUSTRACK, "#FFFFFF", "#666666");
                this.setLabelColor(KEY_BTNRESULTANALYSIS, "#FFFFFF", "#666666");
                break;
            case KEY_BTNSTATUSTRACK:
                tab.activeTab("tabpageap1");
                this.setLabelColor(KEY_BTNSALARYCALENDAR, "#FFFFFF", "#666666");
                this.setLabelColor(KEY_BTNSTATUSTRACK, "#5582F3", "#FFFFFF");
                this.setLabelColor(KEY_BTNRESULTANALYSIS, "#FFFFFF", "#666666");
                break;
            case KEY_BTNRESULTANALYSIS:
                tab.activeTab("tabpageap2");
                this.setLabelColor(KEY_BTNSALARYCALENDAR, "#FFFFFF", "#666666");
                this.setLabelColor(KEY_BTNSTATUSTRACK, "#FFFFFF", "#666666");
                this.setLabelColor(KEY_BTNRESULTANALYSIS, "#5582F3", "#FFFFFF");
                break;
            default:
                break;
        }
    }

    /**
     * Pushes the background ("bc") and foreground ("fc") colours into the control's client
     * metadata.
     */
    private void setLabelColor(String label, String backColor, String foreColor) {
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("bc", backColor);
        ctrl.put("fc", foreColor);
        this.getView().updateControlMetadata(label, ctrl);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the scene list opened from beforeF7Select; any return data that is not a row
        // collection is ignored.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_payrollscene":
                Object returnData1 = closedCallBackEvent.getReturnData();
                if (!(returnData1 instanceof ListSelectedRowCollection)) {
                    break;
                }
                ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData1;
                // Only the first selected row is used; the scene is re-read by its key so that
                // both the scene and its period type can be set.
                ListSelectedRow listSelectedRow = rows.get(0);
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
                DynamicObject calRuleHelperDy =
                    helper.queryOne("id,calrule.id,periodtype.id", listSelectedRow.getPrimaryKeyValue());
                this.getModel().setValue(KEY_PAYROLLSCENE, calRuleHelperDy.get("id"));
                this.getModel().setValue(KEY_CALPERIODTYPE, calRuleHelperDy.get("periodtype.id"));
                break;
            default:
                break;
        }
    }

    /**
     * Finds the period for a rule relative to today among periods of the given type. With periods
     * A ending before today, B covering today and C starting after it, "pre" yields A (latest end
     * before today), "now" yields B (earliest start among periods covering today) and "next"
     * yields C (earliest start after today).
     */
    private void setSchemeValue(long periodTypeId, String calperiodscheme) {
        QFilter dateFilter = null;
        String orderBy = null;
        Date now = SWCDateTimeUtils.getTodayDateWithoutTime();
        switch (calperiodscheme) {
            case "pre":
                // 查询上一期的数据，时间早于当前日期的，按结束时间倒序取第一条
                dateFilter = new QFilter("enddate", "<", now);
                orderBy = "enddate desc";
                break;
            case "now":
                // 查询当前的核算期间，按开始时间排序取第一条
                dateFilter = new QFilter("startdate", "<=", now).and(new QFilter("enddate", ">=", now));
                orderBy = "startdate asc";
                break;
            case "next":
                // 查询下一期的数据，按开始时间最小
                dateFilter = new QFilter("startdate", ">", now);
                orderBy = "startdate asc";
                break;
            default:
                break;
        }
        // 设置了规则，则查询对应的核算期间
        if (!SWCStringUtils.isEmpty(calperiodscheme)) {
            // 设置期间类型
            this.getModel().setValue(KEY_CALPERIODTYPE, periodTypeId);
            // The period type is set before the lookup; when no period matches the rule the period
            // is cleared.
            SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
            DynamicObject period = periodHelper.queryOne("id",
                new QFilter[] {new QFilter("periodtypeid", "=", periodTypeId), dateFilter}, orderBy);

            if (period != null) {
                this.getModel().setValue(KEY_CALPERIOD, period.getLong("id"));
            } else {
                this.getModel().setValue(KEY_CALPERIOD, null);
            }
        }
    }

    private void showCalendarPage() {
        // Embeds hsas_salarycalendar into the calendarflex container with custom parameter
        // isCalPlatform set to true.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_CALENDAR_FLEX);
        showParameter.setFormId("hsas_salarycalendar");
        showParameter.setCustomParam("isCalPlatform", Boolean.TRUE);
        this.getView().showForm(showParameter);
    }
}
