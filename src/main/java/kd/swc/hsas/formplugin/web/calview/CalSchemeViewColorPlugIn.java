/*
 * Colour picker dialog whose choices come from hsas_calcolor records that are enabled and have
 * status "C". When controls load, it builds a flex panel with one radio field per colour record.
 * Each radio takes the record's number as its fore colour, gets spacing scaled to the record
 * count, and is tagged with one shared group key. getEntityType separately adds a text property
 * per colour name to a clone of the form's entity. On OK the value at property index 0 of the data
 * entity is returned as colorId, and beforeClosed forwards it to the parent page.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 算薪视图颜色选择：按颜色数据动态生成单选项
 */
public class CalSchemeViewColorPlugIn extends AbstractFormPlugin {
    private static final String PANEL_KEY = "flexpanelap";
    private static final String RADIOGOUP_KEY = "radiogroupfield";
    private static final String BTN_OK = "btnok";
    private static final Log logger = LogFactory.getLog(CalSchemeViewColorPlugIn.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Opening is cancelled without a show parameter or parent page id, because the chosen
        // colour is only ever returned to a parent.
        if (formShowParameter == null) {
            e.setCancel(Boolean.TRUE);
            return;
        }
        String parentPageId = formShowParameter.getParentPageId();
        if (parentPageId == null) {
            e.setCancel(Boolean.TRUE);
        }

    }

    /**
     * 加载页面时，在这时注册元数据属性
     *
     * @param e 事件参数
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Records are queried here and again in getEntityType; each call reads the table anew.
        DynamicObject[] dynamicObjects = getOrgTypeDys();
        // 创建元数据对象
        FlexPanelAp panel = createPanel(dynamicObjects);

        Map<String, Object> mapHead = new HashMap<>(1);
        mapHead.put("id", PANEL_KEY);

        // createControl turns the panel into a map whose "items" list holds one entry per radio,
        // each wrapping its own control map under "item".
        Map<String, Object> flexMap = panel.createControl();

        List<Map<String, Object>> items = (List<Map<String, Object>>) flexMap.get("items");

        for (Map<String, Object> item : items) {
            Map<String, Object> subItem = (Map<String, Object>) item.get("item");
            String type = (String) subItem.get("type");

            // Only entries of type "radio" get the shared group key, which links the separate
            // radio fields under radiogroupfield; the list is then registered under the panel's
            // id.
            if (SWCStringUtils.equals(type, "radio")) {
                subItem.put("group", RADIOGOUP_KEY);
            }

        }

        // 将创建出来的平铺容器下的元数据对象进行包装
        mapHead.put("items", items);
        // 最终添加到元数据列表中
        e.getItems().add(mapHead);
    }

    /**
     * 创建平铺容器
     */
    private FlexPanelAp createPanel(DynamicObject[] dynamicObjects) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setId(PANEL_KEY);
        panel.setKey(PANEL_KEY);

        // An empty query result yields a panel with no radios.
        for (DynamicObject dy : dynamicObjects) {
            FieldAp radioField = getRadioField(dy.getString("id"),
                    dy.getLocaleString("name").getLocaleValue(), dy.getString("number"));
            // The radio's key is the record id, so control keys follow the data rather than fixed
            // names.
            panel.getItems().add(modifyStyle(radioField, dynamicObjects.length, dy.getString("number")));
        }
        return panel;
    }

    private FieldAp modifyStyle(FieldAp radioField, int length, String number) {
        Style style = new Style();

        Margin margin = new Margin();

        margin.setLeft("100px");
        // Vertical margins shrink as records are added, and integer division truncates: 2 records
        // give 100/2-15 = 35px, 5 give 5px, 10 give -5px. The length is at least 1 here because
        // this method runs only inside the per-record loop.
        margin.setTop(100 / length - 15 + "px");
        margin.setBottom(100 / length - 15 + "px");

        radioField.setWidth(new LocaleString("220px"));

        style.setMargin(margin);

        // The record's number is passed unchanged as the field's fore colour.
        radioField.setFieldForeColor(number);
        radioField.setStyle(style);
        return radioField;
    }

    /**
     * 获取每一行的单选显示项
     *
     * @param id     id
     * @param name   名称
     * @param number 编码
     * @return FieldAp
     */
    private FieldAp getRadioField(String id, String name, String number) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(id);
        fieldAp.setKey(id);
        // The label joins a square glyph, the colour name and its number with runs of spaces
        // between them, while the inner radio field's name is the plain name.
        StringBuilder stringBuffer = new StringBuilder("■").append("           ").append(name).append("           ").append(number);
        String appendName = stringBuffer.toString();
        fieldAp.setName(new LocaleString(appendName));
        fieldAp.setFieldFontSize(12);

        RadioField rf = new RadioField();
        rf.setId(id);
        rf.setKey(id);
        rf.setName(new LocaleString(name));
        // The record id also serves as the radio's item value.
        rf.setItems(id);

        fieldAp.setField(rf);
        return fieldAp;
    }

    /**
     * 动态增加实体属性,并且在列表中输出
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        // If cloning fails, the error is logged, no properties are registered, and null is set as
        // the new entity type.
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            logger.error(exp.getMessage());
        }
        DynamicObject[] orgTypes = getOrgTypeDys();
        for (DynamicObject dy : orgTypes) {
            String txtHidden = dy.getString("name");
            TextProp textProp = new TextProp();
            // Each added text property is named after a colour's name, so two records with the
            // same name register the same property name twice.
            textProp.setName(txtHidden);
            if (newMainType != null) {
                newMainType.registerSimpleProperty(textProp);
            }
        }
        e.setNewEntityType(newMainType);
    }


    /**
     * 获取业务对象 hsas_calcolor的数据
     * @return 业务对象 hsas_calcolor的数据
     */
    private DynamicObject[] getOrgTypeDys() {
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter filter2 = new QFilter("status", "=", "C");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calcolor");
        return serviceHelper.query(new QFilter[]{filter, filter2});
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        final String clkKey = control.getKey();
        Map<String, Object> returnData = new HashMap<>();
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // Index 0 is the first property of the data entity, so the returned colorId depends on the
        // property order of the entity type.
        String colorId = dataEntity.getString(0);
        if (BTN_OK.equals(clkKey)) {
            returnData.put("clickStatus", "ok");
            returnData.put("colorId", colorId);
            getView().setReturnData(returnData);
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = getView().getReturnData();
        if (returnData != null) {
            getView().returnDataToParent(returnData);
        }
    }

}
