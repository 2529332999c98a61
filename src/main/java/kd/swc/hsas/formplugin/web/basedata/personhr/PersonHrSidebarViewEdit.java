/*
 * Builds the person profile side page when data is bound. A column of white flex panels is
 * generated and pushed into the content container, and then each panel is filled with an embedded
 * form or list for one subject. Panels 0, 1, 3 and 7 get a single record form, found by person or
 * by employee. Panels 2, 4, 5, 6, 8 and 9 get a plain list, and the bank card list goes into the
 * panelkey10 container, with its child page id kept in the page cache. Person and employee ids
 * come from custom parameters, or from an employee record looked up through the parent view when
 * no person is passed. Adding a card, closing the add form or changing isdelete refreshes that
 * cached bank card list.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonPermissionHelper;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;
import kd.swc.hsas.formplugin.web.bankcardoperating.BankCardOpUpdateSettingPlugin;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.MultiLangEnumBridge;

/**
 * @Description 员工档案-个人信息编辑页
 */
public class PersonHrSidebarViewEdit extends BankCardOpUpdateSettingPlugin {

    private static final Log LOGGER = LogFactory.getLog(PersonHrSidebarViewEdit.class);

    /**
     * 主容器panel
     */
    private static final String CONENT_PANEL = "conentpanel";
    /**
     * Container that afterBindData hides when the user lacks view permission on the bank card
     * entity.
     */
    private static final String CONENT_PANEL1 = "flexpanelap1";
    /**
     * 子容器panel（加到主容器panel中）
     */
    private static final String PANEL_KEY = "panelkey";

    private static final String TITLE_PANEL_KEY = "titlepanelkey";

    private static final String MARGIN_10 = "10px";
    private static final String MARGIN_40 = "40px";
    private static final String DIRECTION_COLUMN = "column";
    private static final String DIRECTION_ROW = "row";
    private static final String ALIGN_ITEMS_STRETCH = "stretch";
    private static final String ALIGN_ITEMS_CENTER = "center";

    private static final String PANEL_TITLE = "paneltitle";
    private static final String BACK_COLOR_FFFFFF = "#FFFFFF";
    private static final int FONTSIZE_18 = 18;
    /**
     * Used for both grow and shrink, so each generated sub panel keeps its content size instead of
     * stretching or squeezing inside the column.
     */
    private static final int GROW = 0;

    // 页签数量
    private static final int PAGE_NUM = 10;
    private static final int EMP_PAGE_NUM = 0;
    /**
     * Maps each container key to the form or entity id shown in it, and the same id is used for
     * the page permission check. The loops cover panelkey0 to panelkey9, while panelkey10 is used
     * only by the bank card methods and in the cache key.
     */
    private static Map<String, String> formIdMap = new HashMap<>();

    static {
        formIdMap.put("panelkey0", "hsas_pernontsprop");
        formIdMap.put("panelkey1", "hsas_pertsprop");
        formIdMap.put("panelkey2", "hsas_empentrel");
        formIdMap.put("panelkey3", "hsas_trialperiod");
        formIdMap.put("panelkey4", "hsas_empjobrel");
        formIdMap.put("panelkey5", "hsas_managingscope");
        formIdMap.put("panelkey6", "hsas_empposorgrelhr");
        formIdMap.put("panelkey7", "hsas_perserlen");
        formIdMap.put("panelkey8", "hsas_pereduexp");
        formIdMap.put("panelkey9", "hsas_perprotitlehr");
        formIdMap.put("panelkey10", "hsas_perbankcardext");
    }


    /**
     * Builds a new map on every call, from panel index to localized title. It holds indexes 2, 4,
     * 5, 6, 8, 9 and 10, and createFlexpanel looks up only 2, 4, 5, 6, 8 and 9, so each of its
     * lookups finds an entry.
     */
    private Map<Integer, MultiLangEnumBridge> getNameMap() {
        Map<Integer, MultiLangEnumBridge> nameMap = new HashMap<>();
        nameMap.put(2, new MultiLangEnumBridge("职业信息", "SyncPersonFailLogList_10", "swc-hsas-formplugin"));
        nameMap.put(4, new MultiLangEnumBridge("职级职等", "SyncPersonFailLogList_12", "swc-hsas-formplugin"));
        nameMap.put(5, new MultiLangEnumBridge("管理范围记录", "SyncPersonFailLogList_18", "swc-hsas-formplugin"));
        nameMap.put(6, new MultiLangEnumBridge("任职经历", "SyncPersonFailLogList_16", "swc-hsas-formplugin"));
        nameMap.put(8, new MultiLangEnumBridge("教育经历", "SyncPersonFailLogList_28", "swc-hsas-formplugin"));
        nameMap.put(9, new MultiLangEnumBridge("职称信息", "SyncPersonFailLogList_20", "swc-hsas-formplugin"));
        nameMap.put(10, new MultiLangEnumBridge("银行卡", "PersonSidebarViewEdit_3", "swc-hsas-formplugin"));
        return nameMap;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Only the bank card panel is hidden here. The bank card list further down is embedded
        // only when the user has view permission.
        boolean isHaveViewPerm = SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hrpi_perbankcard");
        if (!isHaveViewPerm) {
            this.getView().setVisible(Boolean.FALSE, CONENT_PANEL1);
        }

        // The person and employee ids resolved below are shared by every embedded page and by the
        // bank card list.
        IFormView formView = this.getView();
        // 人员id
        Long personId = (Long) this.getView().getFormShowParameter().getCustomParam("person");
        // 员工id
        Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParam("employee");

        // Style 0 gives the generated panels side and top margins in createFlexpanel. Style 1,
        // used when the ids come from the parent view, leaves them without margins.
        String styleType = "0"; // 0:基于普通人员页面重构，1：基于员工页面重构
        // When no person id is passed, both ids are replaced by values from getEmpObj, so any
        // employee id that was passed is discarded.
        if (personId == null) {
            styleType = "1";
            // 未传入人员时，从父页面取员工信息
            DynamicObject empObj = this.getEmpObj();

            employeeId = empObj.getLong("id");
            personId = empObj.getLong("person.id");
        }

        // 生成表单panel布局
        FlexPanelAp flexPanelAp = this.createFlexpanel(styleType);

        //将主容器panel及其子容器更新到页面conentpanel中
        this.getView().updateControlMetadata(CONENT_PANEL, flexPanelAp.createControl());


        // The containers panelkey0 to panelkey9 exist only after the metadata update above, so
        // this loop must follow it. Each index is checked against the permission on its mapped
        // page id, and a denied panel is hidden and gets no embedded content.
        for (int i = 0; i < PAGE_NUM; i++) {
            String panelkey = PANEL_KEY + i;
            String pageId = formIdMap.get(panelkey);
            // 页面级权限过滤
            if (!HSASPermissionServiceHelper.hasPerm(pageId, "47150e89000000ac")) {
                this.getView().setVisible(Boolean.FALSE, panelkey);
                continue;
            }
            // Indexes 0, 1, 3 and 7 open a single record form and the other six open a list. For
            // example, i = 5 goes to embedListInPersonAddPage.
            if (i == EMP_PAGE_NUM || i == 1 || i == 3 || i == 7) {
                // 人员类页面
                embedFormPersonPage(formView, personId, employeeId, panelkey, i);
            } else {
                // 员工类页面
                embedListInPersonAddPage(formView, personId, employeeId, panelkey);
            }
        }

        // 内嵌银行卡列表
        embedPerBankCardList(formView, personId, employeeId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only donothing_add is handled; any other operation key leaves the page unchanged.
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "donothing_add":
                // 打开银行卡新增页
                embedPerBankCardNewPage();
                // 刷新页面
                this.getView().sendFormAction(this.getView());
                break;
        }
    }

    /**
     * 嵌入银行卡新增页
     */
    private void embedPerBankCardNewPage() {
        // 人员id
        Long personId = (Long) this.getView().getFormShowParameter().getCustomParam("person");
        // 员工id
        Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParam("employee");
        // Resolves the ids the same way afterBindData does before handing them to openNewPage.
        if (personId == null) {
            // 未传入人员时，从父页面取员工信息
            DynamicObject empObj = this.getEmpObj();

            employeeId = empObj.getLong("id");
            personId = empObj.getLong("person.id");
        }

        this.openNewPage(personId, employeeId);
    }

    /**
     * Reads the parent view's person value and uses its primary key as the id to match in
     * hsas_employee, loading the person field. Callers then read id and person.id from the
     * returned row.
     */
    private DynamicObject getEmpObj() {
        DynamicObject personObj = (DynamicObject) this.getView().getParentView().getModel().getValue("person");
        Long employeeId = (Long) personObj.getPkValue();
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsas_employee");
        return empHelper.queryOne("person", new QFilter[]{new QFilter("id", "=", employeeId)});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the confirmaddform action reloads the bank card list; other callbacks get just the
        // parent handling.
        switch (e.getActionId()) {
            case "confirmaddform":
                this.reEmbedPerBankCardList();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            // Only a refresh of the cached child list runs here. The filter list set in
            // embedPerBankCardList is not rebuilt; the list's setFilter reads isdelete from this
            // page.
            case "isdelete":
                // 重新加载银行卡列表页
                reEmbedPerBankCardList();
                break;
        }
    }

    /**
     * 重新加载银行卡列表页
     */
    private void reEmbedPerBankCardList() {
        // The key is this page id plus the bank card form id, which matches the key stored in
        // embedPerBankCardList, so each side page finds its own child list.
        String cacheKey = getView().getPageId() + formIdMap.get("panelkey10");
        String childPageId = this.getView().getPageCache().get(cacheKey);
        // Without the view permission the list is not embedded.
        if (childPageId == null) {
            return;
        }
        // Runs the child list's refresh operation, then sends that child view's form actions so
        // the refreshed rows reach the client.
        this.getView().getView(childPageId).invokeOperation("refresh");

        this.getView().sendFormAction(this.getView().getView(childPageId));
    }

    /**
     * Builds a label with key titlepanelkey, the given text and font size 18.
     */
    private LabelAp createTitleLabel(String labelName) {
        LabelAp labelAp = new LabelAp();// 标签字段
        labelAp.setKey(TITLE_PANEL_KEY);
        labelAp.setName(new LocaleString(labelName));
        labelAp.setFontSize(FONTSIZE_18);
        return labelAp;
    }

    /**
     * Builds the outer column panel with children panelkey0 to panelkey9 in index order. Each
     * child is white, neither grows nor shrinks, and gets the same custom style string.
     */
    private FlexPanelAp createFlexpanel(String styleType) {
        String customStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cblxuJCA+IGRpdiA+IGRpdiA+IGRpdiB7bWFyZ2luOiAwcHggIWltcG9ydGFudDt9XG5cblxuIn0=";
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(PANEL_KEY);
        flexPanelAp.setDirection(DIRECTION_COLUMN);
        flexPanelAp.setOverflow("visible");
        // Only style 0 gets 10px left and right margins on the outer panel.
        if ("0".equals(styleType)) {
            Style styleMain = new Style();
            Margin marginMain = new Margin();
            marginMain.setLeft(MARGIN_10);
            marginMain.setRight(MARGIN_10);
            styleMain.setMargin(marginMain);
            flexPanelAp.setStyle(styleMain);
        }

        //纵向排列
        flexPanelAp.setAlignItems(ALIGN_ITEMS_STRETCH);
        flexPanelAp.setWrap(false);
        for (int i = 0; i < PAGE_NUM; i++) {
            FlexPanelAp flexPanel = new FlexPanelAp();
            flexPanel.setKey(PANEL_KEY + i);

            // From the second child on, style 0 adds a 10px top margin between stacked panels; the
            // first child has none.
            if (i >= 1 && "0".equals(styleType)) {
                // 样式调整
                Style style = new Style();
                Margin margin = new Margin();
                margin.setTop(MARGIN_10);
                style.setMargin(margin);
                flexPanel.setStyle(style);
            }

            // The condition reads as i == 2 || (i > 3 && i != 7), so panels 2, 4, 5, 6, 8 and 9
            // become collapsible and take a title from getNameMap. For example, i = 7 gives false
            // and that panel stays untitled.
            if (i == 2 || i > 3 && i != 7) {
                flexPanel.setCollapsible(true);
                flexPanel.setName(new LocaleString(getNameMap().get(i).loadKDString()));
            }

            flexPanel.setGrow(GROW);
            flexPanel.setShrink(GROW);
            flexPanel.setBackColor(BACK_COLOR_FFFFFF);
            flexPanel.setCustomeStyles(customStyle);

            flexPanelAp.getItems().add(flexPanel);

        }
        return flexPanelAp;
    }

    /**
     * 重构，人员维度页面的界面呈现
     *
     * @param formView
     * @param personId
     * @param employeeId
     */
    private void embedFormPersonPage(IFormView formView, Object personId, Long employeeId, String panelKey, int num) {
        StringBuilder logSb = new StringBuilder("embedFormPersonPage");
        logSb.append("personId=").append(personId).append(" employeeId=").append(employeeId)
                .append(" panelKey=").append(panelKey).append(" num=").append(num);
        LOGGER.info(logSb.toString());
        // The panel key chooses both the entity queried for the record and the form that is shown.
        String entityId = formIdMap.get(panelKey);

        SWCDataServiceHelper SerivceHelper = new SWCDataServiceHelper(entityId);

        QFilter qFilter = null;
        // Panels 0 and 1 match by person and the others (3 and 7 from afterBindData) match by
        // employee. For example, num = 3 builds employee = employeeId.
        if (num == 0 || num == 1) {
            qFilter = new QFilter("person", "=", personId);
        } else {
            qFilter = new QFilter("employee", "=", employeeId);
        }

        // For every key except panelkey10, the history helper's current-version condition and a
        // datastatus of 1 or 0 are added to the same filter.
        if (!"panelkey10".equals(panelKey)) {
            BaseDataHisHelper.addHisCurrFilter(qFilter);
            qFilter.and("datastatus", "in", new String[]{"1", "0"});
        }

        // Only the id is loaded, and at most one row is used.
        DynamicObject currentDy = SerivceHelper.queryOne("id", new QFilter[]{qFilter});

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);// 声明在某容器中打开页面
        showParameter.getOpenStyle().setTargetKey(panelKey);
        showParameter.setCustomParam("personid", String.valueOf(personId));
        showParameter.setFormId(entityId);
        showParameter.setStatus(OperationStatus.VIEW);

        // When no record matches, the form still opens in view status, but without a primary key.
        if (currentDy != null) {
            showParameter.setPkId(currentDy.getLong("id"));
        }
        showParameter.setCustomParam("employee", employeeId);
        formView.showForm(showParameter);
    }

    /**
     * Opens the record list for one panel inside its container, using the generic list form with
     * the panel's entity as the bill form.
     */
    private void embedListInPersonAddPage(IFormView formView, Object personId, Long employeeId, String panelKey) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);// 声明在容器中打开页面
        showParameter.getOpenStyle().setTargetKey(panelKey);
        showParameter.setFormId("hsbp_nosearch_list");
        showParameter.setBillFormId(formIdMap.get(panelKey));
        // 设置过滤条件
        ListFilterParameter listFilter = showParameter.getListFilterParameter();
        List<QFilter> filterList = new ArrayList<>();
        // 序号大于7的页签按人员过滤，其余按员工过滤
        int number = Integer.parseInt(panelKey.substring(panelKey.length() - 1));
        if (number > 7) {
            filterList.add(new QFilter("person.id", "=", personId));
        } else {
            filterList.add(new QFilter("employee.id", "=", employeeId));
        }
        listFilter.setQFilters(filterList);

        showParameter.setCustomParam("baraddnew", Boolean.FALSE);
        showParameter.setCustomParam("personid", String.valueOf(personId));
        showParameter.setCustomParam("employee", employeeId);
        LOGGER.info("hb--------side---personId:{}", personId);
        LOGGER.info("hb---------side--employeeId:{}", employeeId);
        formView.showForm(showParameter);
    }

    /**
     * Returns at once without view permission, so nothing is embedded and no cache entry is
     * written; reEmbedPerBankCardList checks for that missing entry.
     */
    private void embedPerBankCardList(IFormView formView, Object personId, Long employeeId) {
        if (!SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", "hrpi_perbankcard")) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);// 声明在容器中打开页面
        showParameter.getOpenStyle().setTargetKey("panelkey10");
        showParameter.setFormId("hsbp_noline_list");
        showParameter.setHasRight(true);
        showParameter.setBillFormId(formIdMap.get("panelkey10"));
        // 设置过滤条件
        ListFilterParameter listFilter = showParameter.getListFilterParameter();
        List<QFilter> filterList = new ArrayList<>();
        // 按人员过滤
        filterList.add(new QFilter("person.id", "=", personId));
        // When the isdelete field is false, only rows with isdelete 0 are listed; when it is true,
        // that condition is dropped. Either way only current versions are listed.
        Boolean isDelete = (Boolean) this.getModel().getValue("isdelete");
        if (!isDelete) {
            filterList.add(new QFilter("isdelete", "=", "0"));
        }
        filterList.add(new QFilter("iscurrentversion", "=", "1"));
        listFilter.setQFilters(filterList);

        showParameter.setCustomParam("baraddnew", Boolean.FALSE);
        showParameter.setCustomParam("personid", String.valueOf(personId));
        showParameter.setCustomParam("employee", employeeId);
        LOGGER.info("hb--------side---personId:{}", personId);
        LOGGER.info("hb---------side--employeeId:{}", employeeId);
        // The child page id is stored before showForm, under the key that reEmbedPerBankCardList
        // rebuilds, so later refreshes can reach this list.
        this.getPageCache().put(this.getView().getPageId() + formIdMap.get("panelkey10"), showParameter.getPageId());
        formView.showForm(showParameter);
    }


    /**
     * 权限校验，true 表示有权限
     */
    private boolean checkPermission(String opName) {
        // Checks one fixed permission item through the person permission helper. When it is
        // missing, the no-permission tip for opName is shown, and the caller gets the same boolean
        // either way.
        boolean hasPerm = PersonPermissionHelper.hasPersonPerm("47150e89000000ac");
        if (!hasPerm) {
            String errorTips = SWCPermissionServiceHelper.getNoPermTips(opName);
            this.getView().showMessage(errorTips);
        }
        return hasPerm;
    }

}
