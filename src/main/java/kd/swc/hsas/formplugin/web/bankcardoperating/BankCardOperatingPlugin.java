/*
 * Intercepts three no-op operations on the salary-file list and turns each into a page. The import
 * operation opens a modal import start page, passing the import plugin class, the list name, the
 * permission entity, the app ids and the permission item as custom parameters. The import-details
 * operation opens the import log list, filtered to the transfer entity's logs. The view operation
 * checks the query permission, maps the selected salary files to their employees and confirms
 * those employees have current-version bank cards. Only then does it open the bank card list in a
 * new tab, logging each outcome as an operation log. Only the view branch cancels the operation
 * here.
 */
package kd.swc.hsas.formplugin.web.bankcardoperating;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪酬管理-银行卡操作页面标识
 */
public class BankCardOperatingPlugin extends SWCDataBaseList {

    private static final String KEY_ID = "id";
    private static final String KEY_BILL_FORM_ID = "BillFormId";
    private static final String KEY_OP_VIEWBANKCARD = "donothing_viewbankcard";
    private static final String KEY_OP_IMPORTBANKCARD = "donothing_importbankcard";
    private static final String KEY_OP_BANKCARDIMPORTDETAILS = "donothing_bankcardimportdetails";
    private static final String KEY_OP_OPERATE_KEY = "OperateKey";
    private static final String KEY_EMPLOYEE_ID = "employee.id";
    private static final String KEY_BOS_LIST = "bos_list";
    private static final String KEY_BOS_IMPORTLOG = "bos_importlog";
    private static final String KEY_NAME = "name";
    private static final String KEY_BILLNO = "billno";
    private static final String KEY_SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String KEY_HRPI_PERBANKCARD = "hrpi_perbankcard";
    // 银行卡导入起始页面
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_0 = "BankCardOperatingPlugin_0";
    // 银行卡
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_1 = "BankCardOperatingPlugin_1";
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_2 = "BankCardOperatingPlugin_2";
    // 您没有“银行卡”的“查询”权限。
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_3 = "BankCardOperatingPlugin_3";
    // 选中档案所属的计薪人员未维护银行卡，无对应可查询数据。
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_4 = "BankCardOperatingPlugin_4";
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_5 = "BankCardOperatingPlugin_5";
    // 查看银行卡成功。
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_6 = "BankCardOperatingPlugin_6";
    // 导入银行卡
    private static final String KEY_BANK_CARD_OPERATING_PLUGIN_7 = "BankCardOperatingPlugin_7";

    private static final String KEY_IMPORT_PLUGIN = "ImportPlugin";
    /**
     * Fully qualified class name, handed to the import start page as the ImportPlugin custom
     * parameter rather than referenced as a type.
     */
    private static final String KEY_PLUGIN_ADDRESS = "kd.swc.hsas.formplugin.web.salaryfile.PersonBankCardImportPlugin";
    private static final String KEY_LIST_NAME = "ListName";
    private static final String KEY_BANK_CARD_IMPORT_PERM_ID = "2=R54LBNB728";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent handler runs first, so anything it does to args happens before the routing
        // below.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey){
            case KEY_OP_IMPORTBANKCARD:
                importBankCard();
                break;
            case KEY_OP_BANKCARDIMPORTDETAILS:
                bankCardImportDetails();
                break;
            case KEY_OP_VIEWBANKCARD:
                viewBankCard();
                // Cancelling stops the no-op from continuing once viewBankCard has shown its own
                // page or message. The import branches let the operation go on after opening their
                // forms.
                args.setCancel(true);
                break;
            default:
        }
    }

    // 导入银行卡
    private void importBankCard() {
        // 使用通用方式打开导入起始页面
        FormShowParameter importFormShowParameter = new FormShowParameter();
        importFormShowParameter.setCustomParam(KEY_BILL_FORM_ID, "hsas_perbankcardtransfer");
        importFormShowParameter.setFormId("hsas_importbankcard");
        importFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the operation key on, so the import page can tell which operation opened it.
        importFormShowParameter.setCustomParam(KEY_OP_OPERATE_KEY, KEY_OP_IMPORTBANKCARD);
        importFormShowParameter.setCaption(ResManager.loadKDString("银行卡导入起始页面", KEY_BANK_CARD_OPERATING_PLUGIN_0, KEY_SWC_HSAS_FORMPLUGIN, new Object[0]));
        importFormShowParameter.setCustomParam(KEY_IMPORT_PLUGIN, KEY_PLUGIN_ADDRESS);
        importFormShowParameter.setCustomParam(KEY_LIST_NAME, ResManager.loadKDString("银行卡", KEY_BANK_CARD_OPERATING_PLUGIN_1, KEY_SWC_HSAS_FORMPLUGIN, new Object[0]));
        importFormShowParameter.setCustomParam("RealPermissionEntityId", "hsas_salaryfile");
        importFormShowParameter.setCustomParam("ServiceAppId", "hsas");
        importFormShowParameter.setCustomParam("CheckRightAppId", "hsas");
        importFormShowParameter.setCustomParam("PermissionItemId", KEY_BANK_CARD_IMPORT_PERM_ID);
        importFormShowParameter.setCustomParam("OperateName", ResManager.loadKDString("导入银行卡", KEY_BANK_CARD_OPERATING_PLUGIN_7, KEY_SWC_HSAS_FORMPLUGIN, new Object[0]));

        this.getView().showForm(importFormShowParameter);
    }

    // 银行卡导入结果
    private void bankCardImportDetails() {
        ListShowParameter importDetailsShowParameter = new ListShowParameter();
        importDetailsShowParameter.setBillFormId(KEY_BOS_IMPORTLOG);
        importDetailsShowParameter.setFormId(KEY_BOS_LIST);
        importDetailsShowParameter.setCaption(ResManager.loadKDString("银行卡导入结果", KEY_BANK_CARD_OPERATING_PLUGIN_2, KEY_SWC_HSAS_FORMPLUGIN, new Object[0]));
        importDetailsShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The import log's name column is matched against the transfer entity's display name, in
        // the current language, so only logs of bank card imports are listed.
        String mainEntityName = EntityMetadataCache.getDataEntityType("hsas_perbankcardtransfer").getDisplayName().toString();
        QFilter filter = new QFilter(KEY_NAME, "=", mainEntityName);
        // MessageFormat fills the localized template with the two fixed parts. With the default
        // text "{0}银行卡{1}" the pattern becomes "IMPORT-银行卡-%", and the like filter then matches
        // any bill number starting with "IMPORT-银行卡-".
        String msg = MessageFormat.format(ResManager.loadKDString("{0}银行卡{1}", "BankCardOperatingPlugin_8", KEY_SWC_HSAS_FORMPLUGIN, new Object[0]), "IMPORT-", "-%");
        filter.and(KEY_BILLNO, "like", msg);
        // The list filter carries this single combined filter, with null for the second
        // constructor argument.
        ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(filter), null);
        importDetailsShowParameter.setListFilterParameter(filterParameter);
        this.getView().showForm(importDetailsShowParameter);

    }

    private void viewBankCard(){
        // 员工银行卡档案查看
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId(KEY_BOS_LIST);
        listShowParameter.setBillFormId("hsas_perbankcardinsf");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 先判断是否有银行卡的查询权限
        Long currUserId = RequestContext.get().getCurrUserId();
        // Permission item id passed to hasPerm for the bank card entity, used as given.
        String viewId = "47150e89000000ac";
        boolean viewPermission = SWCPermissionServiceHelper.hasPerm(currUserId, "hsas_perbankcardinsf", viewId);
        if (!viewPermission){
            String errorMsg = ResManager.loadKDString("您没有“银行卡”的“查询”权限。", KEY_BANK_CARD_OPERATING_PLUGIN_3, KEY_SWC_HSAS_FORMPLUGIN, new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("您没有“银行卡”的“查询”权限。", KEY_BANK_CARD_OPERATING_PLUGIN_3, KEY_SWC_HSAS_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_OP_VIEWBANKCARD, "", enumBridge);
            return;
        }
        List<Long> salaryIdlist = new ArrayList<>(16);
        // A set, so salary files that share an employee add that employee once; for example, two
        // selected files both belonging to employee 7 yield {7}.
        Set<Long> employeeSet = new HashSet<>(16);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows){
            // The cast requires the list's primary keys to be Long values.
            Long salaryId = (Long) selectedRow.getPrimaryKeyValue();
            salaryIdlist.add(salaryId);
        }

        SWCDataServiceHelper salaryHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFilter = new QFilter("id", "in", salaryIdlist);
        // Only employee.id is loaded from the salary files, which is all the later bank card
        // filter needs.
        DynamicObject[] salaryFileResults = salaryHelper.query(KEY_EMPLOYEE_ID, new QFilter[]{salaryFilter});
        for (DynamicObject salaryFileResult : salaryFileResults){
            Long employeeId = salaryFileResult.getLong(KEY_EMPLOYEE_ID);
            employeeSet.add(employeeId);
        }

        // The bank card entity is filtered by its own employee.id field against the collected set,
        // joining the salary files to the cards through the employee.
        QFilter personFilter = new QFilter(KEY_EMPLOYEE_ID, "in", employeeSet);
        // 过滤条件为选中档案员工的当前版本银行卡
        personFilter.and(new QFilter("iscurrentversion", "=", "1"));
        // The same filter object drives both the opened list and the existence check below, so the
        // check and the shown rows agree.
        listShowParameter.getListFilterParameter().setFilter(personFilter);
        SWCDataServiceHelper nullBankCardHelper = new SWCDataServiceHelper(KEY_HRPI_PERBANKCARD);
        // Any returned row is enough to proceed. An empty result means none of the selected
        // employees has a current card, which produces a tip notification and a log entry instead
        // of the list.
        DynamicObject[] nullQuery = nullBankCardHelper.query(new QFilter[]{personFilter});
        if (nullQuery.length == 0) {
            String nullBankCardError = ResManager.loadKDString("选中档案所属的计薪人员未维护银行卡，无对应可查询数据。", KEY_BANK_CARD_OPERATING_PLUGIN_4, KEY_SWC_HSAS_FORMPLUGIN, new Object[0]);
            this.getView().showTipNotification(nullBankCardError);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("选中档案所属的计薪人员未维护银行卡，无对应可查询数据。", KEY_BANK_CARD_OPERATING_PLUGIN_4, KEY_SWC_HSAS_FORMPLUGIN);
            SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_OP_VIEWBANKCARD, "", enumBridge);
            return;
        }
        // The list is shown before the success entry is logged; both failure paths log and return
        // without showing it.
        getView().showForm(listShowParameter);
        MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("查看银行卡成功。", KEY_BANK_CARD_OPERATING_PLUGIN_6, KEY_SWC_HSAS_FORMPLUGIN);
        SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_OP_VIEWBANKCARD, "", enumBridge);

    }
}
