// Stand-in for the host platform's class of this name: the area type ("1" global, "2" one country)
// and country fields of a form, and the answers to the confirms that guard their changes.
package kd.swc.hsbp.business.area;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;

public class AreaHelper {
    private static final String AREATYPE = "areatype";
    private static final String COUNTRY = "country";

    /** Country is hidden for a global area type, and shown and required for one country. */
    public static void initAreaTypeAndcountryStatus(IDataModel model, IFormView view) {
        boolean global = "1".equals(model.getValue(AREATYPE));
        view.setVisible(!global, COUNTRY);
        FieldEdit country = view.getControl(COUNTRY);
        country.setMustInput(!global);
    }

    /** Yes clears the guarded fields and applies the new area type; otherwise the old one comes back. */
    public static void confirmAfterModifyAraeType(MessageBoxClosedEvent event, IDataModel model, IFormView view,
        String[] changeKeys, String[] changeEntryKeys) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            clear(model, view, changeKeys, changeEntryKeys);
            if ("1".equals(model.getValue(AREATYPE))) {
                model.beginInit();
                model.setValue(COUNTRY, null);
                model.endInit();
            }
            initAreaTypeAndcountryStatus(model, view);
        } else {
            model.beginInit();
            model.setValue(AREATYPE, event.getCustomVaule());
            model.endInit();
            view.updateView(AREATYPE);
        }
    }

    /** Yes clears the guarded fields; otherwise the old country (id "0" for none) comes back. */
    public static void confirmAfterModifyCountry(MessageBoxClosedEvent event, IDataModel model, IFormView view,
        String[] changeKeys, String[] changeEntryKeys) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            clear(model, view, changeKeys, changeEntryKeys);
        } else {
            long oldId = Long.parseLong(event.getCustomVaule());
            model.beginInit();
            model.setValue(COUNTRY, oldId == 0L ? null : oldId);
            model.endInit();
            view.updateView(COUNTRY);
        }
    }

    private static void clear(IDataModel model, IFormView view, String[] changeKeys, String[] changeEntryKeys) {
        model.beginInit();
        for (String key : changeKeys) {
            model.setValue(key, null);
        }
        model.endInit();
        for (String entry : changeEntryKeys) {
            model.deleteEntryData(entry);
        }
        for (String key : changeKeys) {
            view.updateView(key);
        }
    }


    /** Rows of the given country or of the global area type. */
    public static QFilter addCountryFilter(long countryId) {
        return new QFilter("country.id", "=", countryId).or(new QFilter("areatype", "=", "1"));
    }

    /** Global rows only for a global area type, else rows of the country or global ones. */
    public static QFilter addAreaFilter(long countryId, String areaType) {
        return "1".equals(areaType) ? new QFilter("areatype", "=", "1") : addCountryFilter(countryId);
    }

    /** A one-country area type needs its country. */
    public static boolean checkArea(DynamicObject data) {
        return !"2".equals(data.getString(AREATYPE)) || data.getDynamicObject(COUNTRY) != null;
    }

    /** As initAreaTypeAndcountryStatus. */
    public static void setAreaTypeAndcountryStatus(IDataModel model, IFormView view) {
        initAreaTypeAndcountryStatus(model, view);
    }
}
