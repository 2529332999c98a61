/*
 * Static helpers for pay node records: finding another enabled all-items record of the same
 * creating org, base filters for usable records, copying objects through Java serialization, and
 * listing the periods a bill may maintain. getPeriods reads the period type linked from the parent
 * model's paynodegrphis. On a history page it filters that type's period entries by the bill's
 * bsed date.
 */
package kd.swc.hsas.business.paynode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 时间窗口（业务数据模板的时间约束）
 */
public class PayNodeHelper {

    /**
     * Another enabled record of the same creating org that applies to all business items, or null.
     */
    public static DynamicObject getSameCons(DynamicObject dataEntity) {
        QFilter filter = new QFilter("bizallcfg", "=", Boolean.TRUE);
        filter.and("enable", "=", "1");
        // Excludes the record itself by id so an already saved record does not match itself; only
        // id and name are loaded.
        filter.and("id", "!=", dataEntity.getPkValue());
        filter.and("createorg", "=", dataEntity.getLong("createorg.id"));
        return new SWCDataServiceHelper("hsas_paynode").queryOne("id,name", new QFilter[] {filter});
    }

    /**
     * 有效的时间窗口：已审核且可用（可继续追加条件）
     */
    public static List<QFilter> getAvailableFilters() {
        // The list is mutable so callers can add more conditions; enable '1' and status 'C' are
        // the stored codes for enabled and audited.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        return filters;
    }

    /**
     * 序列化为字节（用于复制分录数据）
     */
    public static Object serialize(Object object) {
        // Uses Java object serialization, so the object and everything it refers to must be
        // Serializable; the result is a byte array returned as Object.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Checked IO errors are rethrown as the platform's business exception, keeping only
            // the message.
            throw new KDBizException(e.getMessage());
        }
    }

    public static Object deserialize(byte[] bytes) {
        // Reverses serialize; a class that cannot be found is also rethrown as KDBizException.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 时间窗口单据可维护的期间：模板版本期间类型下的期间（periodnumber、periodname、startdate、enddate）；
     * 历史页面只取截止日期晚于等于生效日期的期间
     */
    public static List<DynamicObject> getPeriods(IFormView view, IDataModel parentModel, boolean isHis) {
        DynamicObject dataEntity = parentModel.getDataEntity();
        Date bsed = dataEntity.getDate("bsed");
        List<DynamicObject> periods = new ArrayList<>(16);
        long periodTypeId = dataEntity.getLong("paynodegrphis.calperiodtype.id");
        DynamicObject periodType = new SWCDataServiceHelper("hsbs_calperiodtype").queryOne("entryentity", periodTypeId);
        // A missing period type gives an empty list.
        if (periodType == null) {
            return periods;
        }
        for (DynamicObject period : periodType.getDynamicObjectCollection("entryentity")) {
            Date endDate = period.getDate("enddate");
            // Non-history pages keep every period, and so does a history page without bsed;
            // otherwise a period is kept only if its end date is set and not before bsed, so an
            // end date equal to bsed is kept while one a day earlier, or a null one, is dropped.
            if (!isHis || bsed == null || endDate != null && !endDate.before(bsed)) {
                periods.add(period);
            }
        }
        return periods;
    }
}
