/*
 * Builds a spreadsheet-like preview grid with A, B, C… columns whose count comes from the "maxCol"
 * show parameter, raised to at least COL_SEVEN. Several hooks must agree on that column set.
 * loadCustomControlMetas sends the column layout to the client. getEntityType registers matching
 * "excel"+letter text properties on a cloned entity type. beforeBindData attaches runtime field
 * controls to the grid. afterBindData unlocks each column. createNewData turns the parent view's
 * "exceltitleent" entries into rows and pads them to ROW_TEN rows.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.cal.helper.CreateDynamicEntryHelper;
import kd.swc.hsas.common.constants.BankOfferConstants;

/**
 * <p>工资银行发放文件，生成Excel预览页面
 *
 */
public class BankOfferExcelPreviewPlugin extends AbstractFormPlugin {

    private static final String EMPTY = "";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        String maxCol = (String)formShowParameter.getCustomParam("maxCol");
        if (StringUtils.isBlank(maxCol)) {
            return;
        }
        // 将生成子列写入表格控件
        EntryAp entryAp = createEntryAp(Integer.valueOf(maxCol));
        Map<String, Object> mapEntry = new HashMap<String, Object>();
        mapEntry.put("id", "entryentity");
        // Only the "columns" part of the built control is used, sent under the grid id
        // "entryentity".
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        String maxCol = (String)this.getView().getFormShowParameter().getCustomParam("maxCol");
        if (StringUtils.isBlank(maxCol)) {
            return;
        }
        MainEntityType oldMainType = (MainEntityType) args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Properties are registered on a copy of the entity type, and the copy is handed back
            // through setNewEntityType for this view.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp){
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0] );
        }
        EntryType entryType = (EntryType)newMainType.getAllEntities().get("entryentity");
        Integer cols = Integer.valueOf(maxCol);
        // 至少7列
        if (cols < BankOfferConstants.COL_SEVEN) {
            cols = BankOfferConstants.COL_SEVEN;
        }
        // 生成子实体
        for (Integer i = 1; i <= cols; i++) {
            String colName = convertToColName(i);
            //textProp
            TextProp textProp = new TextProp();
            textProp.setDisplayName(new LocaleString(colName));
            // The property name keeps the upper-case letters, e.g. "excelA";
            // createExcelRowsOverView writes to these names by upper-casing the parent's column
            // letter.
            textProp.setName("excel" + colName);
            // The column exists only in the form's data entity and is not mapped to a database
            // field.
            textProp.setDbIgnore(true);
            textProp.setAlias(EMPTY);
            entryType.registerSimpleProperty(textProp);
        }
        args.setNewEntityType(newMainType);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String maxCol = (String)this.getView().getFormShowParameter().getCustomParam("maxCol");
        if (StringUtils.isBlank(maxCol)) {
            return;
        }
        EntryAp entryAp = createEntryAp(Integer.valueOf(maxCol));
        this.buildRuntimeControl(entryAp);
    }


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

    }

    @Override
    public void createNewData(BizDataEventArgs args) {
        this.createExcelRowsOverView(args);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> fieldMap = new HashMap(16);
        String maxCol = (String)this.getView().getFormShowParameter().getCustomParam("maxCol");
        if(StringUtils.isBlank(maxCol)){
            return;
        }
        Integer cols = Integer.valueOf(maxCol);
        // 至少7列
        if (cols < BankOfferConstants.COL_SEVEN) {
            cols = BankOfferConstants.COL_SEVEN;
        }
        // One map is reused across iterations: each pass overwrites "k" with the lower-cased name,
        // e.g. "excela", before calling setLockState.
        for (int i = 1; i <= cols; i++) {
            String colName = convertToColName(i);
            fieldMap.put("o", EMPTY);
            fieldMap.put("k", "excel" + colName.toLowerCase());
            fieldMap.put("r", -1);
            // 不锁定
            fieldMap.put("l", Boolean.FALSE);
            proxy.setLockState("entryentity", fieldMap);
        }
    }

    private void buildRuntimeControl(EntryAp entryAp) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        // Flattens nested containers: their children are added to the grid one by one, each given
        // this view.
        List<Control> fieldEdits = ((Container)entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                List<Control> items = ((Container) fieldEdit).getItems();
                items.forEach(item -> {
                    item.setView(getView());
                    entryGrid.getItems().add(item);
                });
            } else {
                ((Control)fieldEdit).setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }
        }
    }

    /**
     * 生成分录控件Ap
     * @param cols
     * @return
     */
    private EntryAp createEntryAp(Integer cols){
        // 创建分录实体
        EntryAp entryAp = CreateDynamicEntryHelper.createEntryAp("entryentity");
        List<ControlAp<?>> entryApItems = entryAp.getItems();
        // 至少7列
        if (cols < BankOfferConstants.COL_SEVEN) {
            cols = BankOfferConstants.COL_SEVEN;
        }
        for (int i = 1; i <= cols; i++) {
            String colName = convertToColName(i);
            EntryFieldAp textFieldAp = CreateDynamicEntryHelper.createTextFieldAp(new LocaleString(colName), "excel" + colName);
            textFieldAp.setWidth(new LocaleString("100px"));
            // 不锁定
            textFieldAp.setLock(EMPTY);
            entryApItems.add(textFieldAp);
        }
        return entryAp;
    }

     /** 数字转字母
      *  例：
      * 1 ==》 A
      * 2 ==》 B
      * 25 ==》Y
      * 26 ==》 Z
      * 27 ==》 AA
      * 28 ==》 AB
      * @param colIndex 列的索引
      * @return 转换结果
      */
     public static String convertToColName(int colIndex) {

        // Converts a column number to spreadsheet letters using base 26 with no zero digit. For
        // 27: 27%26=1 gives 'A' and leaves 1, which gives another 'A', so the result is "AA". For
        // 52: the remainder 0 gives 'Z' and the quotient drops from 2 to 1, which gives 'A', so
        // the result is "AZ".
        StringBuilder strRtn = new StringBuilder();

        // Zero or negative indexes map to an empty name.
        if (colIndex <= 0) {
            return EMPTY;
        }

        int numTemp = colIndex;
        while (numTemp > 0) {
            int numMod = numTemp % 26;

            numTemp = numTemp / 26;

            char ch;
            // A remainder of 0 stands for 'Z'. Decrementing the quotient borrows the 26 that the
            // 'Z' consumed.
            if(numMod == 0){
                ch = 'Z';
                numTemp--;
            } else {
                ch = (char)('A' + numMod - 1);
            }

            strRtn.insert(0, ch);
        }
         return strRtn.toString();
     }


    /**
     * <p>根据父页面的表头配置生成excel预览页面行数据</p>
     *
     */
    private void createExcelRowsOverView(BizDataEventArgs eventArgs) {

        // Built from the model's entity type, so the row type includes the dynamic "excel" columns
        // registered in getEntityType.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        // 得到父界面excleTitleEntity的数据，与列标题行数一致
        DynamicObjectCollection excelCollection = this.getView().getParentView().getModel()
                .getEntryEntity("exceltitleent");
        for (DynamicObject excelDy : excelCollection) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            DynamicObjectCollection headContentCollection = excelDy
                    .getDynamicObjectCollection("headcontententity");
            Boolean isEmpty = excelDy.getBoolean("isempty");
            // 非空行才进行赋值
            if (Boolean.FALSE.equals(isEmpty)) {
                for (DynamicObject headContentDy : headContentCollection) {
                    String subContent = headContentDy.getString("subheadcontent");
                    String selectField = headContentDy.getString("selectfield");
                    String filedShowType = headContentDy.getString("fieldshowtype");
                    String showValue = EMPTY;
                    String headType = headContentDy.getString("headtype");
                    // For head type "1", the cell shows a sample value looked up by the selected
                    // field. Show type "2" shows the sample alone. Other show types prefix it with
                    // the text before the first "." of subContent and a full-width colon, e.g.
                    // "Name.x" gives "Name：" followed by the sample. Every other head type shows
                    // subContent as is.
                    if ("1".equals(headType)) {
                        if ("2".equals(filedShowType)) {
                            showValue = BankOfferHelper.getFieldToDemoMap().get(selectField);
                        } else {
                            String name = subContent.split("\\.")[0];
                            showValue = name + "：" + BankOfferHelper.getFieldToDemoMap().get(selectField);
                        }
                    } else {
                        showValue = subContent;
                    }

                    // Upper-casing the column letter matches the property names, so "b" writes to
                    // "excelB".
                    newRow.set("excel" + headContentDy
                            .getString("collocation").toUpperCase(), showValue);
                }
            }
            rows.add(newRow);
        }
        // Pads the preview to ROW_TEN rows. When the parent already has that many entries or more,
        // the result is zero or negative and no rows are added.
        int needAddRows = BankOfferConstants.ROW_TEN - excelCollection.size();
        for (int i = 0; i < needAddRows; i++) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            rows.add(newRow);
        }
        eventArgs.setDataEntity(dataEntity);
    }
}
