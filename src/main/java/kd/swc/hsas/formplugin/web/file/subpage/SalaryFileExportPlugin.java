/*
 * Routes list operations after they have run. It opens the person import start page, and it
 * exports either the selected rows or, after a confirmation, all rows through an exporting page.
 * For tax file import it checks add permission and each payroll region's tax calculation status
 * before opening the tax file import page. Confirmation dialogs carry callback ids that
 * confirmCallBack uses to resume the chosen flow. The page cache links the steps: hastaxfileperm
 * is read for import, and selectIds and total are written before the export page opens.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class SalaryFileExportPlugin extends AbstractListPlugin {

    /**
     * Callback id for the prompt to export every row when nothing is selected.
     */
    private static final String EVENT_COMMFIREEXPORT = "commfireExport";
    /**
     * Callback id for the prompt to continue the tax file import even though some payroll regions
     * lack tax calculation.
     */
    private static final String CONTINUE_IMPORT_TAXFILE = "continueImportTaxFile";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operKey = args.getOperateKey();
        // Keys not listed here do nothing after their operation completes.
        switch (operKey) {
            case "donothing_import":
                importData();
                break;
            case "export_template":
                exportByImportTemplate();
                break;
            case "import_taxfile":
                // When permission is missing, a tip is shown and the flow stops here.
                if (hasTaxFileAddPerm()) {
                    checkEnableCal();
                }
                break;
            case "importdetail_taxfile":
                if (hasTaxFileAddPerm()) {
                    openImportDetail();
                }
            default:
                break;
        }
    }

    /**
     * Shows a tip and returns false when the current user lacks tax file add permission, so
     * callers only need to skip their action.
     */
    private boolean hasTaxFileAddPerm() {
        if (!SalaryTaxFileRelViewHelper.hasTaxFileAddPerm()) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有“人员个税档案”的“新增”权限。", "SalaryFileTaxAddNewPlugin_34", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    private void openImportDetail() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("bos_importlog");
        showParameter.setCaption(ResManager.loadKDString("人员个税档案导入结果", "SalaryFileExportPlugin_1", "swc-hsas-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The filter keeps import log rows whose name is the display name of hsas_taxfiletmp and
        // whose bill number starts with IMPORT_hsas_taxfiletmp_, so only tax file import results
        // are listed.
        String mainEntityName = EntityMetadataCache.getDataEntityType("hsas_taxfiletmp").getDisplayName().toString();
        QFilter filter = new QFilter("name", "=", mainEntityName);
        filter.and("billno", "like", "IMPORT_hsas_taxfiletmp_%");
        ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(filter), null);
        showParameter.setListFilterParameter(filterParameter);
        this.getView().showForm(showParameter);
    }

    private void importData() {
        FormShowParameter importShowParameter = new FormShowParameter();
        // Uses the list's own bill form as the entity id, so the start page imports into the
        // entity being listed.
        importShowParameter.setCustomParam("entityid", ((IListView) this.getView()).getBillFormId());
        // Page cache values are strings, and Boolean.valueOf turns an absent entry into false.
        importShowParameter.setCustomParam("hastaxfileperm", Boolean.valueOf(this.getPageCache().get("hastaxfileperm")));
        importShowParameter.setFormId("hsas_person_importstart");
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        importShowParameter.setCaption(ResManager.loadKDString("人员薪资档案导入起始页", "SalaryFileList_0", "swc-hsas-formplugin"));
        this.getView().showForm(importShowParameter);
    }

    /**
     * Unlike importData, fixes the entity to hsas_taxfiletmp and reads the permission flag through
     * SWCPageCache as a boolean.
     */
    private void onlyImportTaxfile() {
        FormShowParameter importShowParameter = new FormShowParameter();
        importShowParameter.setCustomParam("entityid", "hsas_taxfiletmp");
        importShowParameter.setCustomParam("hastaxfileperm", new SWCPageCache(this.getView()).get("hastaxfileperm", boolean.class));
        importShowParameter.setFormId("hsas_person_importstart");
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        importShowParameter.setCaption(ResManager.loadKDString("人员个税档案导入起始页", "SalaryFileExportPlugin_0", "swc-hsas-formplugin"));
        this.getView().showForm(importShowParameter);
    }

    private void exportByImportTemplate() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> selectIds = new ArrayList<>(selectedRows.size());
        selectedRows.forEach(obj -> selectIds.add((Long) obj.getPrimaryKeyValue()));
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Counts every record the list would show; it is used only when no row is selected.
        int count = billList.queryBillDataCount();
        // With nothing selected, the user must confirm exporting all rows. For example, 250 rows
        // with none selected prompts for 250 bills, caches total=250, and on Yes opens the export
        // page with true.
        if (selectIds.size() == 0) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("当前操作将导出%d张单据，是否导出？", "PersonStartImportPlugin_3",
                "swc-hsas-formplugin"), count);
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(EVENT_COMMFIREEXPORT, this));
            // total is cached before the user answers so it is already there if they confirm.
            this.getPageCache().put("total", String.valueOf(count));
            return;
        }
        // With a selection, the ids go to the cache as JSON and total is their count, e.g. 3
        // selected rows give total=3. The first argument is false here and true on the confirmed
        // export-all path.
        this.getPageCache().put("selectIds", SerializationUtils.toJsonString(selectIds));
        this.getPageCache().put("total", String.valueOf(selectIds.size()));
        PersonImportHelper.openExportingPage(false, this.getView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes result acts; the callback id decides whether the export or the tax file
        // import resumes.
        if (e.getResult() == MessageBoxResult.Yes) {
            if (EVENT_COMMFIREEXPORT.equals(e.getCallBackId())) {
                PersonImportHelper.openExportingPage(true, this.getView());
            }
            if (CONTINUE_IMPORT_TAXFILE.equals(e.getCallBackId())) {
                onlyImportTaxfile();
            }
        }
    }

    /**
     * With no selected rows, the tax file import opens at once. Otherwise it loads each selected
     * file's payroll region id and name and collects the names of regions whose tax calculation is
     * not enabled. Any such name triggers an OK/Cancel warning that resumes through
     * CONTINUE_IMPORT_TAXFILE; if there are none, the import opens directly.
     */
    private void checkEnableCal() {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if(!CollectionUtils.isEmpty(selectedRows)) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
            QFilter filter = new QFilter("id", "in", primaryKeyValues);
            DynamicObject[] dys = helper.query("payrollregion.id, payrollregion.name", new QFilter[]{filter});
            if(!ArrayUtils.isEmpty(dys))    {
                // Holds only disabled region names, so a region already found disabled skips the
                // service call, while an enabled region is queried again for each row that carries
                // it.
                Set<String> payrollregionNames = Sets.newHashSetWithExpectedSize(dys.length);
                for (DynamicObject dy : dys) {
                    if(!payrollregionNames.contains(dy.getString("payrollregion.name"))) {
                        Boolean calEnable = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(dy.getLong("payrollregion.id"));
                        if(!calEnable) {
                            payrollregionNames.add(dy.getString("payrollregion.name"));
                        }
                    }
                }
                if(!CollectionUtils.isEmpty(payrollregionNames)) {
                    // Names are joined with a full-width comma in no fixed order, e.g. regions A
                    // and B appear as A，B or B，A.
                    String errorPayrollregionNames = String.join("，", payrollregionNames);
                    String format = MessageFormat.format(ResManager.loadKDString("国家/地区“{0}”没有启用个税云服务，无法新增该国家/地区的人员个税档案，是否继续?", "SalaryFileExportPlugin_2", "swc-hsas-formplugin"), errorPayrollregionNames);
                    this.getView().showConfirm(format, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONTINUE_IMPORT_TAXFILE));
                } else {
                    onlyImportTaxfile();
                }
            }
        } else {
            onlyImportTaxfile();
        }
    }


}
