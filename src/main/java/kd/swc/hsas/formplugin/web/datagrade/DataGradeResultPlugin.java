/*
 * Backs a dialog where the user defines one result (name, value type and a typed default value)
 * and sends it back to the form that opened it. When the dialog opens, beforeBindData reads the
 * "params" custom parameter and shows only the value fields that suit the given type. While the
 * user edits, the type lookup list is narrowed by the parent's "matchmethod" value. Changing the
 * type swaps which fields are shown and clears the old values. A name edit is checked for special
 * characters and against the parent's result rows, and gets an id. On OK the inputs are validated
 * in a fixed order, packed into a map, returned to the parent view, and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.datagrade;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Acts as the dialog's form plugin and also as the lookup listener for the value-type field, so
 * beforeF7Select receives that field's selection events.
 */
public class    DataGradeResultPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Key of the confirm button; click validates and returns data when it is pressed.
     */
    private static final String BTN_OK="btnok";
    private static final String BTN_CANCLE="btncancel";

    /**
     * For each value type, the *_FIELD_YES array lists fields to show, *_FIELD_NO lists fields to
     * hide, and *_NULL_FIELD lists fields to clear; changeFieldByValType passes one triple of
     * arrays to setFieldVisiableAndSetNull. In the decimal null list, "resultaccuracy" is left
     * out, so the default of 2 set just before it survives the clearing.
     */
    private static final String[] DECIMAL_FIELD_YES = new String[]{"decimalvalue", "resultaccuracy"};

    private static final String[] DECIMAL_FIELD_NO = new String[]{ "resultlength", "textvalue", "integervalue",
            "datevalue", "amountvalue", "resultcurrency"};

    private static final String[] DECIMAL_NULL_FIELD = new String[]{ "decimalvalue",  "resultlength", "textvalue",
            "integervalue", "datevalue", "amountvalue", "resultcurrency"};



    /**
     * "resultlength" is not in TEXT_NULL_FIELD, so the 200 written by changeFieldByValType stays
     * after the other fields are cleared.
     */
    private static final String[] TEXT_FIELD_YES = new String[]{ "textvalue", "resultlength"};

    private static final String[] TEXT_FIELD_NO = new String[]{"resultaccuracy", "decimalvalue", "integervalue",
            "datevalue", "amountvalue", "resultcurrency"};

    private static final String[] TEXT_NULL_FIELD = new String[]{"decimalvalue", "resultaccuracy",
            "textvalue", "integervalue", "datevalue", "amountvalue", "resultcurrency"};



    /**
     * AMOUNT_NULL_FIELD leaves out "resultcurrency", so a currency already picked is kept when the
     * type switches to amount.
     */
    private static final String[] AMOUNT_FIELD_YES = new String[]{ "amountvalue", "resultcurrency"};

    private static final String[] AMOUNT_FIELD_NO = new String[]{"resultaccuracy", "resultlength",
            "integervalue", "datevalue", "decimalvalue", "textvalue"};

    private static final String[] AMOUNT_NULL_FIELD = new String[]{"decimalvalue", "resultaccuracy",
            "textvalue", "integervalue", "datevalue", "amountvalue"};



    /**
     * The integer and date triples show a single value field. Their null lists clear
     * "resultaccuracy" and "resultcurrency" but not "resultlength".
     */
    private static final String[] INTEGER_FIELD_YES = new String[]{"integervalue"};

    private static final String[] INTEGER_FIELD_NO = new String[]{"resultaccuracy", "resultlength",
            "amountvalue", "datevalue", "decimalvalue", "textvalue", "resultcurrency"};

    private static final String[] INTEGER_NULL_FIELD = new String[]{"decimalvalue", "resultaccuracy",
            "textvalue", "integervalue", "datevalue", "amountvalue", "resultcurrency"};



    private static final String[] DATE_FIELD_YES = new String[]{"datevalue"};

    private static final String[] DATE_FIELD_NO = new String[]{ "resultaccuracy", "resultlength",
            "amountvalue", "integervalue", "decimalvalue", "textvalue", "resultcurrency"};

    private static final String[] DATE_NULL_FIELD = new String[]{"decimalvalue", "resultaccuracy",
            "textvalue", "integervalue", "datevalue", "amountvalue", "resultcurrency"};



    /**
     * Fields that are locked when the dialog runs inside a history page: the name, the type and
     * its accuracy, length and currency settings. The value fields are not in this list, so they
     * stay editable there.
     */
    private static final String[] UNENABLE_EDIT_FIELD = new String[]{"resultitemname", "resultvaltype",
            "resultaccuracy", "resultlength", "resultcurrency"};

    private static final String RESULT_VAL_TYPE="resultvaltype";

    private static final String RESULT_ITEM_NAME = "resultitemname";

    /**
     * Model key of the text default value. It is read twice in click: once for the length check
     * and once for the returned map.
     */
    private static final String TEXT_DFT_VAL = "textvalue";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{ BTN_OK,BTN_CANCLE});
        BasedataEdit resultValType = this.getView().getControl(RESULT_VAL_TYPE);
        resultValType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {

        // Asks whether the parent view is a history page; the answer only decides the field
        // locking below.
        boolean isHisPage = BaseDataHisHelper.isHisPage(this.getView().getParentView());
        /**
         * 历史版本页面控制 字段不可编辑
         */
        if(isHisPage) {
            this.getView().setEnable(Boolean.FALSE, UNENABLE_EDIT_FIELD);
        }

        // The "params" object is supplied by the opener when an existing result is edited. Its
        // keys are resultitemname, resultvaltype, resultId, valueType, index, and defVal plus
        // accuracy, currency or length depending on the type.
        JSONObject editObj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("params");
        // With no params or an empty object, every value and setting field stays hidden. They
        // reappear only through propertyChanged once the user picks a type.
        if(SWCObjectUtils.isEmpty(editObj) || editObj.size() == 0){
            /**
             *  无编辑参数时 隐藏所有值字段
             */
            this.getView().setVisible(Boolean.FALSE, new String[]{"integervalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"decimalvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"amountvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"textvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"datevalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultaccuracy"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultlength"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultcurrency"});
            return;
        }
        /**
         *  结果名称
         */
        String fieldName = editObj.getString("resultitemname");
        // Writing the name and the type id into the model seeds the form with the row being
        // edited. The id then keeps its identity when the OK handler reads "resultid" back.
        this.getModel().setValue("resultitemname", fieldName);

        /**
         *  数据类型
         */
        String id = editObj.getString("resultvaltype");
        this.getModel().setValue("resultvaltype", id);

        /**
         *  结果Id
         */
        String resultId = editObj.getString("resultId");
        this.getModel().setValue("resultid", resultId);

        /**
         * 根据数据类型判断 显示字段
         */
        String valType = editObj.getString("valueType");

        /**
         *  数值
         */
        if(SWCStringUtils.equals(DataGradeValueTypeEnum.DECIMAL.getDesc(),valType)){

            // Each branch sets all eight fields explicitly, shown or hidden, so the result does
            // not depend on the form's design-time visibility.
            this.getView().setVisible(Boolean.FALSE, new String[]{"integervalue"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"decimalvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"amountvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"textvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"datevalue"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"resultaccuracy"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultlength"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultcurrency"});

            //精度
            String accuracy = editObj.getString("accuracy");
            // Accuracy and the default value are written only when they are non-empty. Otherwise
            // the model keeps its own initial values.
            if(SWCStringUtils.isNotEmpty(accuracy)){
                this.getModel().setValue("resultaccuracy", accuracy);
            }

            //默认值
            String defVal = editObj.getString("defVal");
            if(SWCStringUtils.isNotEmpty(defVal)){
                this.getModel().setValue("decimalvalue", defVal);
            }

        } else if(SWCStringUtils.equals(DataGradeValueTypeEnum.INTEGER.getDesc(),valType)){
            /**
             *  整数
             */
            this.getView().setVisible(Boolean.TRUE, new String[]{"integervalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"decimalvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"amountvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"textvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"datevalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultaccuracy"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultlength"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultcurrency"});
            //默认值
            String defVal = editObj.getString("defVal");
            if(SWCStringUtils.isNotEmpty(defVal)){
                this.getModel().setValue("integervalue", defVal);
            }

        } else if(SWCStringUtils.equals(DataGradeValueTypeEnum.AMOUNT.getDesc(),valType)){
            /**
             *  金额
             */
            this.getView().setVisible(Boolean.FALSE, new String[]{"integervalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"decimalvalue"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"amountvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"textvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"datevalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultaccuracy"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultlength"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"resultcurrency"});

            // Currency arrives as a string and is assigned to the currency field as is.
            String currency = editObj.getString("currency");
            if(SWCStringUtils.isNotEmpty(currency)){
                this.getModel().setValue("resultcurrency", currency);
            }

            //默认值
            String defVal = editObj.getString("defVal");
            if(SWCStringUtils.isNotEmpty(defVal)){
                this.getModel().setValue("amountvalue", defVal);
            }


        } else if(SWCStringUtils.equals(DataGradeValueTypeEnum.TEXT.getDesc(),valType)){
            /**
             *  文本
             */
            this.getView().setVisible(Boolean.FALSE, new String[]{"integervalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"decimalvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"amountvalue"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"textvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"datevalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultaccuracy"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"resultlength"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultcurrency"});
            // Length is read with getInteger, so a missing key yields null and the field is left
            // alone. This differs from the string keys, which are checked with isNotEmpty.
            Integer length = editObj.getInteger("length");
            if(length != null){
                this.getModel().setValue("resultlength", length);
            }
            //默认值
            String defVal = editObj.getString("defVal");
            if(SWCStringUtils.isNotEmpty(defVal)){
                this.getModel().setValue("textvalue", defVal);
            }

        } else if(SWCStringUtils.equals(DataGradeValueTypeEnum.DATE.getDesc(),valType)){
            /**
             *  日期
             */
            this.getView().setVisible(Boolean.FALSE, new String[]{"integervalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"decimalvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"amountvalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"textvalue"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"datevalue"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultaccuracy"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultlength"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"resultcurrency"});
            //默认值
            String defVal = editObj.getString("defVal");
            if(SWCStringUtils.isNotEmpty(defVal)){
                this.getModel().setValue("datevalue", defVal);
            }

        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the value-type field has a special rule; any other lookup passes through unchanged.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey){
            case RESULT_VAL_TYPE:
                conditionValTypeF7Click(event);
                break;
            default:
                break;
        }
    }

    /**
     * 数据类型卡片F7界面 根据父页面匹配方式过滤可选数据类型
     * @param event
     */
    private void conditionValTypeF7Click(BeforeF7SelectEvent event){
        // The cast assumes the lookup opens a list. Single selection holds the field to exactly
        // one type.
        ListShowParameter formShowParameter =(ListShowParameter)event.getFormShowParameter();
        formShowParameter.setMultiSelect(false);
        // The parent's match method decides which types are allowed. The type numbers are joined
        // with OR into one filter that is added to the list's existing filters.
        String matchMethod = (String) this.getView().getParentView().getModel().getValue("matchmethod");
        // Match method "2" allows decimal, amount and integer only. For example, a parent set to
        // "2" never offers text or date.
        if(SWCStringUtils.equals(matchMethod, "2")){
            QFilter filter = new QFilter("number", "=", DataGradeValueTypeEnum.DECIMAL.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.AMOUNT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.INTEGER.getCode());
           formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if(SWCStringUtils.equals(matchMethod, "5")){
            QFilter filter = new QFilter("number", "=", DataGradeValueTypeEnum.DECIMAL.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.AMOUNT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.INTEGER.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.DATE.getCode());
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if(SWCStringUtils.equals(matchMethod, "1")){
            QFilter filter = new QFilter("number", "=", DataGradeValueTypeEnum.DECIMAL.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.AMOUNT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.TEXT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.INTEGER.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.DATE.getCode());
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if(SWCStringUtils.equals(matchMethod, "4") || SWCStringUtils.equals(matchMethod, "3")){
            QFilter filter = new QFilter("number", "=", DataGradeValueTypeEnum.DECIMAL.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.AMOUNT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.TEXT.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.INTEGER.getCode());
            filter.or("number", "=", DataGradeValueTypeEnum.DATE.getCode());
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        }

    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to the fields the user edits directly. Type changes re-lay the form, and name
        // changes go through the two name checks in order.
        String optKey = e.getProperty().getName();
        switch (optKey){
            case RESULT_VAL_TYPE:
                changeFieldByValType();
                break;
            case RESULT_ITEM_NAME:
                // The return inside checkSpecialChar only leaves that method.
                // checkResultNameAndSetId is still called and stops at its empty-name check if the
                // cleared name reads as empty.
                checkSpecialChar(e);
                checkResultNameAndSetId();
                break;
            default:
                break;
        }
    }

    /**
     * 校验结果名称是否包含特殊字符
     * @param e
     */
    private void checkSpecialChar(PropertyChangedArgs e) {
        // Reads the text for the current locale, so only that locale is checked for special
        // characters.
        OrmLocaleValue nameObj = (OrmLocaleValue) this.getModel().getValue(RESULT_ITEM_NAME);
        String fieldName = nameObj.getLocaleValue();
        //字符不能包含特殊字符
        if(StringCheckUtils.checkIsContainSpecialChar(fieldName)){
            this.getView().showTipNotification(ResManager.loadKDString("结果名称存在特殊字符，请重新输入。",
                    "DataGradeResultPlugin_4", "swc-hsas-formplugin", new Object[0]));
            // Clearing the id together with the name means a rejected name cannot leave an id
            // behind; a new id is made after the next valid name.
            this.getModel().setValue(RESULT_ITEM_NAME, null);
            this.getModel().setValue("resultid", null);
            return;
        }
    }


    /**
     * 判断是否同名 不同名时生成结果Id
     */
    private void checkResultNameAndSetId() {
        // Reads the parent's result rows directly from the parent view's model, so the check sees
        // that form's current, unsaved rows.
        DynamicObjectCollection datas = (DynamicObjectCollection) this.getView().getParentView().getModel().getEntryEntity("resultentryidentify");
        OrmLocaleValue nameObj = (OrmLocaleValue) this.getModel().getValue(RESULT_ITEM_NAME);
        String fieldName = nameObj.getLocaleValue();
        if(SWCStringUtils.isEmpty(fieldName)){
            return;
        }
        // Compares the new name with every other result row in the parent form, so any name already
        // used there is rejected and both the name and the id are cleared.
        JSONObject editObj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("params");
        // When editing, "index" is the position of this result's own row. Skipping it lets an
        // existing result keep its name without matching itself; for a new result the index is
        // null and every row is compared.
        Integer editIndex = editObj == null ? null : editObj.getInteger("index");
        for(int i=0; i<datas.size(); i++){
            if(editIndex != null && editIndex.intValue() == i){
                continue;
            }
            DynamicObject obj = (DynamicObject)datas.get(i);
            String conditionName = obj.getString("resultitemname");
            if(SWCStringUtils.equals(fieldName,conditionName)){
                this.getView().showTipNotification(ResManager.loadKDString("该名称已存在，不能与已有结果名称同名。",
                        "DataGradeResultPlugin_3","swc-hsas-formplugin",new Object[0]));
                this.getModel().setValue(RESULT_ITEM_NAME, null);
                this.getModel().setValue("resultid", null);
                return;
            }
        }

        // An id is created only when none exists. Renaming an existing result, whose id came from
        // params, keeps that id. A new result gets the current millisecond count as a string, for
        // example "1234567890123".
        String resultId = (String) this.getModel().getValue("resultid");
        if(SWCStringUtils.isEmpty(resultId)){
            Long currentTimes = System.currentTimeMillis();
            this.getModel().setValue("resultid", String.valueOf(currentTimes));
        }
    }

    /**
     * 根据选择的数据类型 动态改变字段可见性 以及字段赋值
     */
    private void changeFieldByValType() {
        // An empty selection, such as a cleared lookup, changes no visibility and keeps all
        // values.
        DynamicObject valTypeObj = (DynamicObject) this.getModel().getValue("resultvaltype");
        if(SWCObjectUtils.isEmpty(valTypeObj)){
            return;
        }
        String number = valTypeObj.getString("number");
        // 数值
        if(SWCStringUtils.equals(number,DataGradeValueTypeEnum.DECIMAL.getCode())){
             //默认精度定位2位
            this.getModel().setValue("resultaccuracy", "2");

            setFieldVisiableAndSetNull(DECIMAL_FIELD_YES,DECIMAL_FIELD_NO,DECIMAL_NULL_FIELD);

        //  文本
        } else if(SWCStringUtils.equals(number,DataGradeValueTypeEnum.TEXT.getCode())){
             //默认 数据长度200
            this.getModel().setValue( "resultlength", 200);
            setFieldVisiableAndSetNull(TEXT_FIELD_YES,TEXT_FIELD_NO,TEXT_NULL_FIELD);
        // 金额
        } else if(SWCStringUtils.equals(number,DataGradeValueTypeEnum.AMOUNT.getCode())){

            setFieldVisiableAndSetNull(AMOUNT_FIELD_YES,AMOUNT_FIELD_NO,AMOUNT_NULL_FIELD);

        //  整数
        } else if(SWCStringUtils.equals(number,DataGradeValueTypeEnum.INTEGER.getCode())){

            setFieldVisiableAndSetNull(INTEGER_FIELD_YES,INTEGER_FIELD_NO,INTEGER_NULL_FIELD);

        //  日期
        } else if(SWCStringUtils.equals(number,DataGradeValueTypeEnum.DATE.getCode())){

            setFieldVisiableAndSetNull(DATE_FIELD_YES,DATE_FIELD_NO,DATE_NULL_FIELD);
        }
    }

    /**
     * 设置字段可见性
     * @param fieldYes
     * @param fieldNo
     * @param nullField
     */
    private void setFieldVisiableAndSetNull(String[]fieldYes,String[]fieldNo,String []nullField){
        // The order is show, hide, then clear. Every value field named in a null list is emptied,
        // so a default entered under the old type never carries over to the new one.
        for (String key: fieldYes) {
            this.getView().setVisible(Boolean.TRUE, new String[]{key});
        }
        for (String key:fieldNo) {
            this.getView().setVisible(Boolean.FALSE, new String[]{key});
        }
        for(String key:nullField){
            this.getModel().setValue(key,null);
        }
    }


    /**
     * 控件点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Each button key needs its own case; keys not listed fall through to the default case and
        // do nothing.
        super.click(evt);
        Control source = (Control)evt.getSource();
        String clickedKey = source.getKey();
        switch (clickedKey){
            case BTN_OK:
                // An OrmLocaleValue with size 0 holds no text for any locale, so it counts as a
                // missing name even though the object exists.
                OrmLocaleValue nameObj = (OrmLocaleValue) this.getModel().getValue(RESULT_ITEM_NAME);
                if(SWCObjectUtils.isEmpty(nameObj) || nameObj.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("结果名称不能为空。",
                            "DataGradeResultPlugin_0", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                /**
                 * 数据类型判断
                 */
                DynamicObject valTypeObj = (DynamicObject) this.getModel().getValue("resultvaltype");
                if (SWCObjectUtils.isEmpty(valTypeObj)) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据类型不能为空。",
                            "DataGradeResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                /**
                 * 数据类型为小数时
                 */
                String valTypeNum = valTypeObj.getString("number");
                if ( SWCStringUtils.equals(valTypeNum, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                    String accuracy = (String) this.getModel().getValue("resultaccuracy");
                    if (SWCStringUtils.isEmpty(accuracy)) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据精度不能为空。",
                                "DataGradeResultPlugin_2", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                }

                /**
                 *  数据类型为金额时 校验币种并取金额精度
                 */
                Integer amtPrecision = 2;
                if ( SWCStringUtils.equals(valTypeNum, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                    DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("resultcurrency");
                    if (SWCObjectUtils.isEmpty(currencyObj)) {
                        this.getView().showTipNotification(ResManager.loadKDString("币种不能为空。",
                                "DataGradeResultPlugin_8", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    amtPrecision = currencyObj.getInt("amtprecision");
                }


                /**
                 * 数据类型为文本时
                 */
                if (SWCStringUtils.equals(valTypeNum, DataGradeValueTypeEnum.TEXT.getCode())) {
                    Integer length = (Integer) this.getModel().getValue("resultlength");
                    // Text needs a length because the default value is measured against it just
                    // below.
                    if (SWCObjectUtils.isEmpty(length)) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据长度不能为空。",
                                "DataGradeResultPlugin_5", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    String textDefVal = (String) this.getModel().getValue(TEXT_DFT_VAL);
                    // The default's character count is compared with the length limit. With length
                    // 5, "abcdef" (6 characters) fails and the message shows 5 as {0}; "abcde"
                    // passes.
                    if(SWCStringUtils.isNotEmpty(textDefVal) && textDefVal.length() > length){
                        String msg = MessageFormat.format(ResManager.loadKDString("已超过当前数据长度限制：{0}，请检查数据后重新输入默认值。",
                                "DataGradeResultPlugin_7", "swc-hsas-formplugin", new Object[0]), length);
                        this.getView().showTipNotification(msg);
                        return;
                    }

                }

                // The map always carries resultName, valueTypeId and resultId. Depending on the
                // type it also carries accuracy, length, currencyId, defaultValue and index.
                Map<String, Object> returnMap = new HashMap<>(16);
                returnMap.put("resultName", nameObj.getLocaleValue());
                returnMap.put("valueTypeId", valTypeObj.getString("id"));
                /**
                 * 数据类型 小数时，需要将精度和默认值返回
                 */
                if ( SWCStringUtils.equals(valTypeNum, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                    String accuracy = (String) this.getModel().getValue("resultaccuracy");
                    returnMap.put("accuracy", accuracy);
                    BigDecimal decimal = (BigDecimal) this.getModel().getValue("decimalvalue");
                    if(decimal != null){
                        // The default is rounded to the chosen accuracy, and toPlainString avoids
                        // exponent form. With accuracy "2", 3.14159 becomes "3.14" and 2.005
                        // becomes "2.01".
                        decimal = decimal.setScale(Integer.parseInt(accuracy), BigDecimal.ROUND_HALF_UP);
                        returnMap.put("defaultValue", decimal.toPlainString());
                    }

                    /**
                     * 数据类型  文本时  需要将长度和默认值返回
                     */
                } else if(SWCStringUtils.equals(valTypeNum,DataGradeValueTypeEnum.TEXT.getCode())){
                    Integer length = (Integer) this.getModel().getValue("resultlength");
                    // Length is returned even if no default text was entered; defaultValue may
                    // then be null.
                    returnMap.put("length",length);

                    String text  = (String) this.getModel().getValue(TEXT_DFT_VAL);
                    returnMap.put("defaultValue", text);


                    /**
                     * 数据类型  金额时  需要将默认值和币别Id返回
                     */
                } else if(SWCStringUtils.equals(valTypeNum,DataGradeValueTypeEnum.AMOUNT.getCode())){

                    // The currency cannot be empty here, because the same click already returned
                    // at the currency check if it was.
                    DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("resultcurrency");
                    String currencyId = currencyObj.getString("id");

                    BigDecimal amount = (BigDecimal) this.getModel().getValue("amountvalue");
                    if(amount != null){
                        // Rounds to the currency's precision found during validation. With
                        // precision 0, 12.5 becomes "13"; with the fallback of 2, 12.345 becomes
                        // "12.35".
                        returnMap.put("defaultValue", amount.setScale(amtPrecision,RoundingMode.HALF_UP).toString());
                    }
                    returnMap.put("currencyId",currencyId);
                    /**
                     * 数据类型  整数时  需要将默认值返回
                     */
                } else if(SWCStringUtils.equals(valTypeNum,DataGradeValueTypeEnum.INTEGER.getCode())){

                     Integer defaultVal = (Integer) this.getModel().getValue("integervalue");
                     if(defaultVal != null){
                         // Integer and date defaults are sent as strings, like the other types, so
                         // every defaultValue in the map is text.
                         returnMap.put("defaultValue", String.valueOf(defaultVal));
                     }
                    /**
                     * 数据类型  日期时  需要将默认值返回
                    */
                } else if(SWCStringUtils.equals(valTypeNum,DataGradeValueTypeEnum.DATE.getCode())){
                    Date date = (Date) this.getModel().getValue("datevalue");
                    if(date != null){
                        //格式化日期
                        returnMap.put("defaultValue", SWCDateTimeUtils.format(date,"yyyy-MM-dd"));
                    }
                }


                // The index is sent back only when params were given, which lets the parent tell
                // an edit of row "index" from a new result.
                JSONObject editObj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("params");
                if(editObj != null && editObj.size() > 0){
                    Integer index = editObj.getInteger("index");
                    returnMap.put("index", index);

                }

                // The id is taken from the model: either the one passed in params or the one made
                // after a valid name entry. It may be null if the name was never changed on a new
                // result.
                String resultId = (String) this.getModel().getValue("resultid");
                returnMap.put("resultId", resultId);

                // The data is returned before the dialog closes, so the parent gets the map as
                // part of this same OK action.
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
                break;
            case BTN_CANCLE:
                // Cancel closes the dialog without returning anything, so the parent's rows stay
                // as they were.
                this.getView().close();
                break;
            default:
                break;
        }
    }



}
