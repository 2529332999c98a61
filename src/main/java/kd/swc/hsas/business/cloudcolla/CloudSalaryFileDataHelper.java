/*
 * Reads assembled cloud-collaboration salary file data and writes salary files through one data
 * helper bound to the hsas_salaryfile entity. The insert, change and pay-date methods each walk
 * their input list, save or update one record at a time, and return the touched ids in input
 * order. confirmChangeSalaryData relies on getSalaryFileByDepEmp to find the record being
 * replaced. Because the instance is shared, all callers use the same helper field.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 云协作薪资档案数据：读取组装数据，新增、变更档案及更新发薪起止日期
 */
public class CloudSalaryFileDataHelper {

    /**
     * Single shared instance returned by getInstance; apart from the data helper, the class keeps
     * no state between calls.
     */
    private static final CloudSalaryFileDataHelper INSTANCE = new CloudSalaryFileDataHelper();

    /**
     * Every read and write in this class goes through this helper, so all of them target the
     * salary file entity.
     */
    private final SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");

    public static CloudSalaryFileDataHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 组装数据中实体的当前版本（无版本标识时取第一条）
     */
    public Optional<DynamicObject> getCurrentEntity(Map<String, List<DynamicObject>> data, String entity) {
        // A null map and a missing key both yield an empty result rather than an exception.
        List<DynamicObject> rows = data == null ? null : data.get(entity);
        if (rows == null || rows.isEmpty()) {
            return Optional.empty();
        }
        // The first row flagged as current wins. With rows [A(false), B(true), C(true)] the result
        // is B, and with no flag set it falls back to A.
        for (DynamicObject row : rows) {
            if (row.getBoolean("iscurrentversion")) {
                return Optional.of(row);
            }
        }
        return Optional.of(rows.get(0));
    }

    /**
     * 新增档案：已审核的当前版本
     */
    public Set<Long> insertSalaryData(List<DynamicObject> salaryFiles, List<String> msgs) {
        // A linked set keeps the ids in save order and drops repeats.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject file : salaryFiles) {
            // A zero id means the file has no employment record; the file is reported through msgs
            // and skipped, so the returned set can be smaller than the input.
            if (file.getLong("depemp.id") == 0L) {
                msgs.add(ResManager.loadKDString("薪资档案“{0}”缺少任职经历，无法新增。", "CloudSalaryFileDataHelper_0",
                        "swc-hsas-business", file.getString("number")));
                continue;
            }
            // New files are stored as audited ("C") and current, which matches the audited filter
            // in getSalaryFileByDepEmp.
            file.set("status", "C");
            file.set("iscurrentversion", Boolean.TRUE);
            ids.add((Long) fileHelper.saveOne(file));
        }
        return ids;
    }

    /**
     * 确认变更：组装的档案替换同一任职经历下的当前档案
     */
    public Set<Long> confirmChangeSalaryData(List<DynamicObject> salaryFiles, List<String> msgs) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject file : salaryFiles) {
            // Looks up the current file for the same employment record regardless of audit status;
            // files with no match are skipped without a message.
            List<DynamicObject> exists = getSalaryFileByDepEmp(file.getLong("depemp.id"), false);
            if (exists.isEmpty()) {
                continue;
            }
            // With several matches, the one with the lowest number wins because the query sorts by
            // number.
            DynamicObject exist = exists.get(0);
            // Copying the id, boid, number, status and version flag from the stored file makes
            // updateOne overwrite that record instead of adding a new one, while every other field
            // comes from the assembled file.
            for (String field : Arrays.asList("id", "boid", "number", "status", "iscurrentversion")) {
                file.set(field, exist.get(field));
            }
            fileHelper.updateOne(file);
            // The id comes from the stored record, which after the copy equals the assembled
            // file's id.
            ids.add(exist.getLong("id"));
        }
        return ids;
    }

    /**
     * 只更新已有档案的发薪起止日期
     */
    public Set<Long> updatePayDateSalaryData(List<CollaSalaryFileDataEntity> entities, List<String> msgs) {
        Set<Long> ids = new LinkedHashSet<>();
        for (CollaSalaryFileDataEntity entity : entities) {
            // The existing file must already be set on the entity; the assembled file only
            // supplies the dates.
            DynamicObject exist = entity.getExistSalaryFile();
            for (String field : Arrays.asList("paystartdate", "payenddate")) {
                // Only non-null dates overwrite, so an assembled file with a start date but no end
                // date keeps the stored end date.
                if (entity.getSalaryFile().getDate(field) != null) {
                    exist.set(field, entity.getSalaryFile().getDate(field));
                }
            }
            fileHelper.updateOne(exist);
            ids.add(exist.getLong("id"));
        }
        return ids;
    }

    /**
     * 任职经历的当前版本档案，可只取已审核的
     */
    public List<DynamicObject> getSalaryFileByDepEmp(Long depEmpId, boolean onlyAudited) {
        // Two filters always apply; the audited status filter is the optional third.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("depemp.id", "=", depEmpId));
        filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        if (onlyAudited) {
            filters.add(new QFilter("status", "=", "C"));
        }
        // Results are ordered by number and wrapped in a new list so callers may modify it.
        return new ArrayList<>(Arrays.asList(fileHelper.query("*", filters.toArray(new QFilter[0]), "number")));
    }
}
