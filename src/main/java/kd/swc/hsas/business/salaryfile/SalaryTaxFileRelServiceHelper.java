/*
 * Maintains links between salary files and personal tax files in hsas_salarytaxfilerel and reports
 * outcomes as BaseResult values. relateSalaryWithTaxFile checks that the tax file exists and is
 * not already linked to the salary file, then repoints an existing link or creates a new one.
 * deleteSalaryTaxFileRel removes links by id.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryTaxFileRelServiceHelper {

    private static final String REL_ENTITY = "hsas_salarytaxfilerel";

    private static final String TAX_FILE_ENTITY = "itc_taxfile";

    /**
     * 关联薪资档案与个税档案；oldRelId不为空时替换该关联的个税档案
     */
    public static BaseResult<Object> relateSalaryWithTaxFile(Long taxFileId, Long salaryFileId, Long oldRelId) {
        if (!new SWCDataServiceHelper(TAX_FILE_ENTITY).isExists(taxFileId)) {
            return BaseResult.fail(ResManager.loadKDString("所选个税档案不存在。", "SalaryTaxFileRelServiceHelper_0", "swc-hsas-business"));
        }
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper(REL_ENTITY);
        QFilter sameLink = new QFilter("salaryfile.id", "=", salaryFileId).and(new QFilter("taxfile.id", "=", taxFileId))
            .and(new QFilter("status", "=", "C"));
        // A link with status C for the same pair stops the call before anything is written.
        if (relHelper.isExists(sameLink)) {
            return BaseResult.fail(ResManager.loadKDString("该薪资档案已关联所选个税档案。", "SalaryTaxFileRelServiceHelper_1", "swc-hsas-business"));
        }
        // If oldRelId is null or names no stored link, a fresh link is built instead of failing.
        DynamicObject rel = oldRelId == null ? null : relHelper.queryOne(oldRelId);
        if (rel == null) {
            rel = relHelper.generateEmptyDynamicObject();
            rel.set("salaryfile", new SWCDataServiceHelper("hsas_salaryfile").queryOne(salaryFileId));
            rel.set("status", "C");
            rel.set("createtime", new Date());
        }
        // The tax file is set on both paths, so an existing link changes only its tax file and
        // keeps its salary file and status.
        rel.set("taxfile", new SWCDataServiceHelper(TAX_FILE_ENTITY).queryOne(taxFileId));
        // The value saveOne returns becomes the result data; saveTaxFile passes it to queryOne to
        // reload the link.
        return BaseResult.success(relHelper.saveOne(rel));
    }

    /**
     * 删除关联关系
     */
    public static BaseResult<Object> deleteSalaryTaxFileRel(List<Long> relIds) {
        // Returns the requested ids as given, not a count of deleted rows.
        new SWCDataServiceHelper(REL_ENTITY).delete(relIds.toArray());
        return BaseResult.success(relIds);
    }
}
