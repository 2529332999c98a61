/*
 * Form plugin for editing an output file template: file name, header rows, detail columns,
 * separators and per-file size limits. It keeps the visibility, enabling and values of header
 * fields and of the detailent and exceltitleent entries in step with combo choices, and builds
 * file-name and text-header templates from {label} placeholders. beforeBindData runs init, which
 * applies the same show/hide rules that propertyChanged reruns for the changed field, and loads
 * display names into the headcontent and fieldvalue cells. Clicks and operations open modal forms,
 * and closedCallBack routes each returned value by action id back into the current row. Save-like
 * operations run validateBeforeSave and, only when it passes, rewrite txthead and filename through
 * BankOfferHelper.extractMessage; afterDoOperation rewrites them back for display, so the text
 * header lives in the codeeditap editor while editing and in txthead once saved.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang.StringUtils;

/**
 * 银行报盘模板单据插件
 */
public class BankOfferTplEdit extends SWCDataBaseEdit implements TreeNodeClickListener {

    // 文件名和表头内容：可选的参数
    private static final String[] OPTIONAL_PARAMETER_ARRAY = {"filetotalnum", "filepaycurrency", "filecountry", "filepayrolldate",
            "filebankcgsettingid", "filebankcgsettingnum", "fileexportdate", "fileagentpayaccount", "fileagentpaybank",
            "headtotalnum", "headpaycurrency", "headtotalamount", "headpaysubjecthis", "headpaysubjecthisnum", "headpayrolldate",
            "headbankcgsettingid", "headbankcgsettingnum", "headexportdate", "headagentpayaccount", "headagentpaybank"};

    /**
     * Placeholder delimiters: every label appended to the file name or text header is wrapped as
     * {name}, and validateBeforeSave counts these two characters to detect unbalanced
     * placeholders.
     */
    private static final String LEFT_SEPERATE = "{";
    private static final String RIGHT_SEPERATE = "}";
    /**
     * Character class matching any one of backslash, slash, colon, asterisk, question mark, double
     * quote, angle brackets, pipe, equals, plus, percent, ampersand or hash; a single match
     * anywhere in the file name is a fatal save error.
     */
    private static final String FILENAME_REGULAR = "[\\\\/:\\*\\?\\\"<>\\|=\\+%&#]";
    /**
     * A fix content of exactly one space is rejected by validateBeforeSave even though its length
     * is one.
     */
    private static final String BLANK_STRING = " ";

    /**
     * Column positions quoted in validation messages: headcontent in the Excel title entry and
     * fixcontent in the detail entry.
     */
    private static final int COL_HEASCONTENT = 3;
    private static final int COL_FIXCONTENT = 6;
    /**
     * Operation keys after which the thousandth-separator enabling of all detail rows is
     * recomputed.
     */
    private static final String DELETEDETAILENTRY = "deletedetailentry";
    private static final String ADDDETAILENTRY = "adddetailentry";

    public static final String MODIFYAFTERAUDIT = "donothing_modifyafteraudit";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        init();
        getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // BaseDataHisHelper decides whether this view is a history page; there the number field
        // stays read-only.
        if (BaseDataHisHelper.isHisPage(getView())) {
            getView().setEnable(Boolean.FALSE, "number");
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        String formId = getView().getFormShowParameter().getFormId();
        // Any form id containing "his" skips default rows; setDetailEntDefaultData adds its own
        // ADDNEW and current-page checks on top of this.
        if (formId.contains("his")) {// 历史记录页面
            return;
        }
        setDetailEntDefaultData();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners(OPTIONAL_PARAMETER_ARRAY);

        addClickListeners(new String[]{"headcontent",
                "fieldvalue"});
        Label texPreviewLabel = this.getView().getControl("txtpreview");
        texPreviewLabel.addClickListener(this);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        ChangeData[] changeData = args.getChangeSet();
        // 币别变更，刷新金额字段标题
        currencyChange(fieldKey);
        // 付款国家变更，变更付款国家的必录和显示
        countryTypeChange(fieldKey, changeData);
        // 银行类别变更
        bankTypeChange(fieldKey, changeData);
        // 文件类型变更
        fileTypeChange(fieldKey, changeData);
        // 输出内容变更，展示不同的文本框
        limitContentChange(fieldKey, changeData);
        // 分隔方式变更，设置分隔符文本框的内容，若外部设定值，则显示自定义
        separateWaysChange(fieldKey, changeData);
        // 表头内容是否为空行变更
        headRowIsEmptyChange(fieldKey, changeData);
        // 表头内容变更
        headContentChange(fieldKey, changeData);
        // 字段来源变更
        headSourceChange(fieldKey, changeData);
        // 字段取值变更
        fieldValueChange(fieldKey, changeData);
        // 是否展示表头变更
        showHeadChange(fieldKey, changeData);
        // 字段长度不足时，补齐字符方式变更
        fixWayChange(fieldKey, changeData);
        // 字段长度不足时，补齐字符内容变更
        fixContentChange(fieldKey, changeData);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        switch (sControl.getKey()) {
            case "txtpreview":
                txtPreview();
                break;
            case "headcontent":
                editHeadContent();
                break;
            case "fieldvalue":
                editFieldValue();
                break;
            case "filetotalnum":
            case "filepaycurrency":
            case "filecountry":
            case "filepayrolldate":
            case "filebankcgsettingid":
            case "filebankcgsettingnum":
            case "fileexportdate":
            case "fileagentpayaccount":
            case "fileagentpaybank":
                // The full key is passed on; setArgToFileName strips the leading "file" to find
                // the label name.
                setArgToFileName(sControl.getKey());
                break;
            case "headtotalnum":
            case "headpaycurrency":
            case "headtotalamount":
            case "headpaysubjecthis":
            case "headpaysubjecthisnum":
            case "headpayrolldate":
            case "headbankcgsettingid":
            case "headbankcgsettingnum":
            case "headexportdate":
            case "headagentpayaccount":
            case "headagentpaybank":
                // The full key is passed on; setArgToHeadContent strips the leading "head" to find
                // the label name.
                setArgToHeadContent(sControl.getKey());
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // excel模板预览
            case "excelpreview":
                excelPreview();
                break;
            case "save":
            case "submit":
            case "audit":
            case "changesave":
                // validateBeforeSave already cancels the operation and shows all errors when it
                // fails; placeholder text is rewritten into stored form only when every rule
                // passed.
                boolean isSaveAllRight = validateBeforeSave(args);
                if (isSaveAllRight) {
                    changeNameToField();
                }
                break;
            case "auditconfirmchange":
                // Change after audit goes through the same validation and rewrite, wrapped in
                // confirmChangeBeforeDo.
                confirmChangeBeforeDo(args, formOperate);
                break;
            case "refresh":
                // A refresh raised by invokeRefreshOperation carries option flags; refreshValue
                // cancels such a refresh and clears a single cell instead.
                refreshValue(args, formOperate);
                break;
            case "viewheadcontent":
                // Same dialog as clicking a headcontent cell.
                editHeadContent();
                break;
            case "viewdemo":
                viewDemo();
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs args) {
        int[] rowIndexs = args.getRowIndexs();
        String name = args.getEntryProp().getName();
        if (StringUtils.equals(name, "exceltitleent")) {
            DynamicObjectCollection excelEntry = this.getModel().getEntryEntity("exceltitleent");
            if (excelEntry.size() <= rowIndexs.length) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少保留一行表头信息。", "BankOfferTplTips_10", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // 更新表头行的显示顺序
        updateSeq(key);
        switch (key) {
            case "save":
            case "submit":
            case "audit":
            case "changesave":
                // The save path stored txthead and filename in converted form; these calls convert
                // them back for display, and setDataChanged(false) keeps that rewrite from marking
                // the record as modified.
                setTxtTitle();
                setFileName();
                this.getModel().setDataChanged(false);
                break;
            case "auditconfirmchange":
                // 审核后变更
                if (args.getOperationResult().isSuccess()) {
                    setTxtTitle();
                    setFileName();
                    this.getModel().setDataChanged(false);
                }
                break;
            case DELETEDETAILENTRY:
            case ADDDETAILENTRY:
                // Adding or removing a detail row leaves new rows without a thousandth-relevant
                // value, so enabling is recomputed for all rows.
                setIsShowThousandthEnable();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "headcontent":
                setHeadContent(event);
                break;
            case "hsas_bankofferdselectcon":
                setSelectBySelectField(event);
                break;
            case "hsas_bankofferdtextcon":
                setSelectByInputText(event);
                break;
            case "hsas_bankoffertplseparate":
                setSeparateToText(event);
                break;
            case "hsas_bankofferdcustomcon":
                setSelectByCustom(event);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the show/hide rules first (fileTypeInit reads separateways to select the separator
     * combo), then mandatory marks, then display values for both entries and the file name; the
     * closing setDataChanged(false) keeps these init-time writes from counting as user edits.
     */
    private void init() {
        countryTypeInit();
        bankTypeInit();
        fileTypeInit();
        limitContentInit();
        isShowHeadInit();
        setSeparateWaysStyle();
        setTxtTitle();
        setExcelTitleDefaultHeadContent();
        setDetailEntDefaultFieldValue();
        initFileName();
        setIsShowThousandthEnable();
        fixContentEnable();
        setLabValue();
        getModel().setDataChanged(false);
    }

    /**
     * Rebuilds each Excel title row's headcontent cell from its headcontententity subrows:
     * headtype "1" contributes the display name of its selectfield, any other type its
     * subheadcontent text, joined with a full-width comma; e.g. subrows (1, field X) and (2,
     * "Total") give "<name of X>，Total".
     */
    private void setExcelTitleDefaultHeadContent() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection excelTitleEntries = dataEntity.getDynamicObjectCollection("exceltitleent");
        Map<String, String> contentFieldToNameMap = BankOfferHelper.getContentFieldToNameMap();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int i = 0; i < excelTitleEntries.size(); i++) {
            DynamicObject excelTitleEntry = (DynamicObject) excelTitleEntries.get(i);
            DynamicObjectCollection headContentEntries = excelTitleEntry.getDynamicObjectCollection("headcontententity");
            StringJoiner headContent = new StringJoiner("，");
            for (DynamicObject headContentEntry : headContentEntries) {
                String headtype = headContentEntry.getString("headtype");
                if (SWCStringUtils.equals(headtype, "1")) {
                    // 系统字段
                    String selectField = headContentEntry.getString("selectfield");
                    String headContentName = contentFieldToNameMap.get(selectField);
                    headContent.add(headContentName);
                } else {
                    // 固定值
                    String headContentText = headContentEntry.getString("subheadcontent");
                    headContent.add(headContentText);
                }
            }
            // Written by row index, so row i of the collection and row i of the model entry must
            // line up.
            this.getModel().setValue("headcontent", headContent.toString(), i);
        }
        model.endInit();
    }

    /**
     * Fills each detail row's fieldvalue with a display name: source "2" looks up the system field
     * name by fieldselect, source "4" looks up the custom field name, and any other source keeps
     * the stored fieldvalue.
     */
    private void setDetailEntDefaultFieldValue() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection detailEntries = dataEntity.getDynamicObjectCollection("detailent");
        Map<String, String> detailFieldToNameMap = BankOfferHelper.getPayDetailFieldMap();

        // 获取所有自定义字段
        List<Long> ids = detailEntries.stream()
                .filter(data -> "4".equals(data.getString("fieldsource")))
                .map(data -> data.getLong("fieldselect"))
                .collect(Collectors.toList());
        // 根据自定义字段id列表获取自定字段信息
        Map<String, String> customPatchMap = BankOfferHelper.getCustomNameMap(ids);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int i = 0; i < detailEntries.size(); i++) {
            DynamicObject detailEntry = (DynamicObject) detailEntries.get(i);
            String fieldSource = detailEntry.getString("fieldsource");
            String fieldValueName = detailEntry.getString("fieldvalue");
            if (SWCStringUtils.equals(fieldSource, "2")) {
                // 系统字段则类型就是字段标识
                String fieldSelect = detailEntry.getString("fieldselect");
                fieldValueName = detailFieldToNameMap.get(fieldSelect);
            }
            // 自定义字段取值
            if ("4".equals(fieldSource)) {
                String fieldSelect = detailEntry.getString("fieldselect");
                fieldValueName = customPatchMap.get(fieldSelect);
            }
            this.getModel().setValue("fieldvalue", fieldValueName, i);
        }
        model.endInit();
        this.getView().updateView("detailent");
    }

    /**
     * 新增时报盘明细默认值
     */
    private void setDetailEntDefaultData() {
        // Default detail rows are created only for a brand-new record shown on the current
        // (non-history) page; editing or viewing an existing record keeps its own rows.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status) && BaseDataHisHelper.isCurrPage(this.getView())) {
            // 设置默认值
            // 1. 定义tableValueSetter，并设定表格实体下的字段；
            TableValueSetter setter = new TableValueSetter();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // 2. 为tableValueSetter 单独addField
            createTableSetter(setter);
            // 3. 为tableValueSetter 单独addRow
            model.beginInit();
            // Rows come from BankOfferHelper.getBankOfferTplDetailEntData and are applied in one
            // batch; setDataChanged(false) afterwards keeps an untouched new template from
            // counting as edited.
            setTableSetterData(setter);
            // 4. batchCreateNewEntryRow
            model.batchCreateNewEntryRow("detailent", setter);
            model.endInit();
            this.getView().updateView("detailent");
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Field order here is the column order of every row array added in setTableSetterData, so the
     * helper's arrays must follow exactly these ten fields in this order.
     */
    private void createTableSetter(TableValueSetter setter) {
        setter.addField("fieldname", new Object[0]);
        setter.addField("fieldsource", new Object[0]);
        setter.addField("fieldvalue", new Object[0]);
        setter.addField("fieldselect", new Object[0]);
        setter.addField("fieldquerytable", new Object[0]);
        setter.addField("fieldlength", new Object[0]);
        setter.addField("fixway", new Object[0]);
        setter.addField("fixcontent", new Object[0]);
        setter.addField("isshowthousandth", new Object[0]);
        setter.addField("isnull", new Object[0]);
    }


    /**
     * Each Object[] is added as-is; a row with fewer or reordered values would land in the wrong
     * fields.
     */
    private void setTableSetterData(TableValueSetter setter) {
        List<Object[]> bankOfferTplDetailEntData = BankOfferHelper.getBankOfferTplDetailEntData();
        for (Object[] ent : bankOfferTplDetailEntData) {
            setter.addRow(ent);
        }
    }

    /**
     * Disables fixcontent on every detail row whose fixway is "3" or "4"; rows with other ways are
     * left as they are, since this method never re-enables a cell.
     */
    private void fixContentEnable() {
        DynamicObjectCollection detailEntry = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("detailent");
        int index = 0;
        for (DynamicObject detailDy : detailEntry) {
            String fixWay = detailDy.getString("fixway");
            if ("3".equals(fixWay) ||
                    "4".equals(fixWay)) {
                this.getView().setEnable(Boolean.FALSE, index, "fixcontent");
            }
            index++;
        }
    }

    /**
     * 设置相应的label的值
     */
    private void setLabValue() {
        for (String labKey : OPTIONAL_PARAMETER_ARRAY) {
            Control control = this.getView().getControl(labKey);
            if (control instanceof Label) {
                String name = "";
                if (labKey.startsWith("file")) {
                    // startsWith has just confirmed the prefix, so replaceFirst removes exactly
                    // that leading prefix.
                    labKey = labKey.replaceFirst("file", "");
                    name = LEFT_SEPERATE + BankOfferHelper.getFileFieldToNameMap().get(labKey) + RIGHT_SEPERATE;
                } else if (labKey.startsWith("head")) {
                    labKey = labKey.replaceFirst("head", "");
                    name = LEFT_SEPERATE + BankOfferHelper.getContentFieldToNameMap().get(labKey) + RIGHT_SEPERATE;
                }
                ((Label) control).setText(name);
            }
        }
    }

    /**
     * 单文件最大上限信息
     */
    private void limitContentInit() {
        // Mode "1" limits by line count and "3" by amount, where the amount caption also shows the
        // currency; any other value hides both inputs, and hideLimitContent writes 1 into them.
        String limitContent = this.getModel().getDataEntity().getString("limitcontent");
        if ("1".equals(limitContent)) {
            // 最大行数（需输入）
            showLimitContent("limitline");
            hideLimitContent("limitamount");
        } else if ("3".equals(limitContent)) {
            // 最大金额（需输入）
            showLimitContent("limitamount");
            hideLimitContent("limitline");
            setLimitAmountTitle();
        } else {
            // 2/无限制
            hideLimitContent("limitline", "limitamount");
        }
    }

    /**
     * 是否展示表头
     */
    private void isShowHeadInit() {
        // Header panel visibility follows the stored isshowhead flag.
        boolean isShowHead = this.getModel().getDataEntity().getBoolean("isshowhead");
        if (isShowHead) {
            this.getView().setVisible(Boolean.TRUE, "headcontentap");
        } else {
            this.getView().setVisible(Boolean.FALSE, "headcontentap");
        }
    }

    /**
     * 文件类型
     * 1. 选Excel，需要解析表头信息到表格中，此时不需要分隔方式；
     * 2. 选txt格式，需要展示分隔方式，需要将表头信息传入到文本框中;
     */
    private void fileTypeInit() {
        // Value "1" hides the text-only separator and header panels; any other value goes through
        // showTxtHead, which also restores the separator combo selection.
        String fileType = this.getModel().getDataEntity().getString("filetype");
        if ("1".equals(fileType)) {
            hideTxtHead();
        } else {
            showTxtHead();
        }
    }

    /**
     * 银行类别
     */
    private void bankTypeInit() {
        // Value "1" hides bankcgsettingid and clears its value; any other value shows it.
        String bankType = this.getModel().getDataEntity().getString("banktype");
        if ("1".equals(bankType)) {
            hideBank();
        } else {
            showBank();
        }
    }


    /**
     * 付款国家
     */
    private void countryTypeInit() {
        // Value "1" hides countryid and clears its value; any other value shows it.
        String countryType = this.getModel().getDataEntity().getString("countrytype");
        if ("1".equals(countryType)) {
            hideCountry();
        } else {
            showCountry();
        }
    }

    /**
     * 保存校验项
     *
     * @param args
     * @return Boolean
     */
    private boolean validateBeforeSave(BeforeDoOperationEventArgs args) {
        // Checks every rule and collects all failures into one OperationResult instead of stopping
        // at the first; this record's id is registered as the result's single bill so the message
        // dialog shows them together.
        boolean isAllRight = true;

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String limitContent = dataEntity.getString("limitcontent");
        String fileName = dataEntity.getString("filename");
        String txtHead = dataEntity.getString("txthead");
        OperationResult operationResult = new OperationResult();
        Map<Object, String> map = new HashMap<>(16);
        map.put(dataEntity.getLong("id"), "");
        operationResult.setBillNos(map);
        operationResult.setBillCount(1);
        // 文件名：拼写中，检测括号完整性
        if (StringUtils.isNotBlank(fileName)) {
            // Only the two counts are compared: "{A}{B" (two opening, one closing) warns, while
            // "}A{" passes because the counts match.
            int leftCount = getCount(fileName, LEFT_SEPERATE);
            int rightCount = getCount(fileName, RIGHT_SEPERATE);
            if (leftCount != rightCount) {
                addErrorInfo(operationResult, ResManager.loadKDString("文件名：检测到括号不完整，可能导致参数识别失败。", "BankOfferTplTips_12", "swc-hsas-formplugin", new Object[0]), ErrorLevel.Warning);
                isAllRight = false;
            }

            // One forbidden character anywhere in the name is enough to fail.
            Pattern pattern = Pattern.compile(FILENAME_REGULAR);
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.find()) {
                addErrorInfo(operationResult, ResManager.loadKDString("文件名不能包含下列字符: “/”、“:”、“*”、“?”、“\"”、“<”、“>”、“|”、“=”、“+”、“%”、“&”、“#”，请调整。", "BankOfferTplTips_26", "swc-hsas-formplugin", new Object[0]), ErrorLevel.FatalError);
                isAllRight = false;
            }
        }

        // 单个文件行数上限不能为空：1-1000000
        if (SWCStringUtils.equals(limitContent, "1")) {
            // Only enforced when limiting by lines; the accepted range is 1 to 1000000 inclusive.
            int limitLine = dataEntity.getInt("limitline");
            if (limitLine <= 0 || limitLine > 1000000) {
                addErrorInfo(operationResult, ResManager.loadKDString("单个文件行数上限应在1-1000000之间。", "BankOfferTplTips_11", "swc-hsas-formplugin", new Object[0]), ErrorLevel.Warning);
                isAllRight = false;
            }
        }
        // 文本文件的表头内容：包含括号（校验括号的完整性）
        if (StringUtils.isNotBlank(txtHead)) {
            int leftCount = getCount(txtHead, LEFT_SEPERATE);
            int rightCount = getCount(txtHead, RIGHT_SEPERATE);
            if (leftCount != rightCount) {
                addErrorInfo(operationResult, ResManager.loadKDString("表头内容设置：检测到括号不完整，可能导致参数识别失败。", "BankOfferTplTips_13", "swc-hsas-formplugin", new Object[0]), ErrorLevel.Warning);
                isAllRight = false;
            }
        }
        // 校验excel表头：非空白行时，表头内容必须输入
        DynamicObjectCollection excelTitleEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("exceltitleent");
        // index is incremented before the checks, so messages report 1-based row numbers.
        int index = 0;
        for (DynamicObject excelTitleDy : excelTitleEntry) {
            index++;
            boolean isEmpty = excelTitleDy.getBoolean("isempty");
            if (!isEmpty) {
                // 表头内容必填
                String headContent = excelTitleDy.getString("headcontent");
                if (StringUtils.isEmpty(headContent)) {
                    addErrorInfo(operationResult, MessageFormat.format(ResManager.loadKDString("请填写“表头内容”（第{0}行，第{1}列）。", "BankOfferTplTips_15", "swc-hsas-formplugin", new Object[0]), index, COL_HEASCONTENT), ErrorLevel.FatalError);
                    isAllRight = false;
                }
            }
        }

        // 校验报盘明细字段设置
        DynamicObjectCollection detailCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("detailent");

        // Reused for the detail entry and counting from 0, so messages below add 1.
        index = 0;
        boolean isHavePayAmount = false;

        // Enabled custom fields are fetched once for every custom-source row's id; a custom row
        // whose id is missing from this set is flagged below.
        Set<Long> customEnableSet = BankOfferHelper.getCustomEnableSet(detailCollection.stream()
                .filter(data -> "4".equals(data.getString("fieldsource")))
                .map(data -> data.getLong("fieldselect"))
                .collect(Collectors.toList()));

        for (DynamicObject detailDy : detailCollection) {
            String fixContent = detailDy.getString("fixcontent");
            String fieldSelect = detailDy.getString("fieldselect");
            // Remembered for the amount-limit rule after the loop, which requires some detail row
            // to output payamount.
            if ("payamount".equals(fieldSelect)) {
                isHavePayAmount = true;
            }
            if (null != fixContent) {
                /*
                 * 1. 字符超过1个字符的需要提示，不能保存
                 * 2. 补齐内容为一个空格时，需不能保存
                 */
                int length = BankOfferHelper.length(fixContent);
                // BankOfferHelper.length decides what counts as one character; an over-long or
                // single-space value is cleared in the model right away, so it is gone even though
                // the save is cancelled.
                if (length > 1 || (BLANK_STRING.equals(fixContent))) {
                    this.getModel().setValue("fixcontent", null, index);
                    addErrorInfo(operationResult, MessageFormat.format(ResManager.loadKDString("报盘明细字段设置第{0}行第{1}列：补齐内容仅允许输入1个英文、数字、或英文符号，请调整。", "BankOfferTplTips_16", "swc-hsas-formplugin", new Object[0]), (index + 1), COL_FIXCONTENT), ErrorLevel.FatalError);
                    isAllRight = false;
                }
            }
            //若未录入字段长度，补齐方式和补齐内容不能有值
            String fixWay = detailDy.getString("fixway");
            int fixLength = detailDy.getInt("fieldlength");
            // A fieldlength of 0 means no length was entered, and then neither a fix way nor fix
            // content may be set.
            if (fixLength == 0 && (StringUtils.isNotBlank(fixWay) || StringUtils.isNotBlank(fixContent))) {
                addErrorInfo(operationResult, MessageFormat.format(ResManager.loadKDString("请先输入第{0}行字段的长度。", "BankOfferTplTips_23", "swc-hsas-formplugin", new Object[0]), (index + 1)), ErrorLevel.Warning);
                isAllRight = false;
            }

            if (StringUtils.isBlank(fixWay) && StringUtils.isNotBlank(fixContent)) {
                addErrorInfo(operationResult, MessageFormat.format(ResManager.loadKDString("请先输入字段长度不足补齐方式（第{0}行）。", "BankOfferTplTips_24", "swc-hsas-formplugin", new Object[0]), (index + 1)), ErrorLevel.Warning);
                isAllRight = false;
            }

            // 若不足补齐方式选择左补齐和右补齐右侧补齐内容必输
            List<String> fixWays = Arrays.asList("1", "2");
            // Ways "1" and "2" pad with a character, so they need fix content; ways "3" and "4"
            // have their content cleared and locked elsewhere.
            if (fixWays.contains(fixWay) && SWCStringUtils.isEmpty(fixContent)) {
                addErrorInfo(operationResult, MessageFormat.format(ResManager.loadKDString("“报盘明细”第{0}行：请填写“补齐内容”。", "BankOfferTplTips_30", "swc-hsas-formplugin", new Object[0]), (index + 1)), ErrorLevel.Warning);
                isAllRight = false;
            }


            // 字段名称长度不应大于设置的字段长度
            String fieldName = detailDy.getString("fieldname");
            // With a length of 4, a 6-character field name fails fatally; a length of 0 skips the
            // check.
            if (fixLength != 0 && (fieldName.length() > fixLength)) {
                addErrorInfo(operationResult, MessageFormat.format(ResManager.loadKDString("报盘明细字段设置第{0}行：字段名称长度大于设置的字段长度，将导致银行报盘导出失败，请调整。", "BankOfferTplTips_27", "swc-hsas-formplugin", new Object[0]), (index + 1)), ErrorLevel.FatalError);
                isAllRight = false;
            }

            // 若字段来源选择固定值、系统字段和自定义字段，字段取值必输
            String fieldSource = detailDy.getString("fieldsource");
            String fieldValue = detailDy.getString("fieldvalue");
            List<String> needValueList = Arrays.asList("1", "2", "4");
            // Sources "1", "2" and "4" need a value; the availability check for custom fields runs
            // only when a value is present, so an empty custom row gets one message, not two.
            if (needValueList.contains(fieldSource) && SWCStringUtils.isEmpty(fieldValue)) {
                addErrorInfo(operationResult, MessageFormat.format(ResManager.loadKDString("“报盘明细”第{0}行：请填写“字段取值”。", "BankOfferTplTips_28", "swc-hsas-formplugin", new Object[0]), (index + 1)), ErrorLevel.Warning);
                isAllRight = false;
            } else if ("4".equals(fieldSource) && !customEnableSet.contains(detailDy.getLong("fieldselect"))) {
                addErrorInfo(operationResult, MessageFormat.format(ResManager.loadKDString("“报盘明细”第{0}行：字段取值“{1}”不可用。", "BankOfferTplTips_29", "swc-hsas-formplugin", new Object[0]), (index + 1), fieldValue), ErrorLevel.Warning);
                isAllRight = false;
            }

            index++;
        }
        if (SWCStringUtils.equals(limitContent, "3")) {
            BigDecimal limitAmount = dataEntity.getBigDecimal("limitamount");
            // Also true for a zero or empty amount (limitamount is set to null when the mode changes).
            if (limitAmount == null || BigDecimal.ZERO.compareTo(limitAmount) >= 0) {
                addErrorInfo(operationResult, ResManager.loadKDString("单个金额上限应在1-9999999999999.9999999999之间。", "BankOfferTpl_22", "swc-hsas-formplugin", new Object[0]), ErrorLevel.Warning);
                isAllRight = false;
            }
            if (!isHavePayAmount) {
                addErrorInfo(operationResult, ResManager.loadKDString("当前文件大小限制方式为金额，请在报盘明细字段中添加收款金额。", "BankOfferTpl_23", "swc-hsas-formplugin", new Object[0]), ErrorLevel.FatalError);
                isAllRight = false;
            }
        }
        // Warnings and fatal errors alike set isAllRight false, so any single message blocks the
        // operation here.
        if (!isAllRight) {
            FormOperate formOperate = (FormOperate) args.getSource();
            this.getView().showOperationResult(operationResult, formOperate.getOperateName().getLocaleValue());
            args.setCancel(true);
        }
        return isAllRight;
    }

    /**
     * Wraps one message and its level into an error entry on the shared result.
     */
    private void addErrorInfo(OperationResult result, String msg, ErrorLevel level) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(level);
        errorInfo.setMessage(msg);
        result.addErrorInfo(errorInfo);
    }

    /**
     * Counts non-overlapping occurrences by jumping past each match; e.g. "{a}{b}" with "{" gives
     * 2, and null or whitespace-only input gives 0.
     */
    private int getCount(String str, String key) {
        if (null == str || null == key || "".equals(str.trim()) || "".equals(key.trim())) {
            return 0;
        }
        int count = 0;
        int index = 0;
        while ((index = str.indexOf(key, index)) != -1) {
            index = index + key.length();
            count++;
        }
        return count;
    }

    /**
     * Marks seven controls as must-input on every bind, whether or not each is currently visible.
     */
    private void setSeparateWaysStyle() {
        TextEdit separator = this.getView().getControl("separator");
        TextEdit fixLength = this.getView().getControl("fixlength");
        BasedataEdit countryid = this.getView().getControl("countryid");
        BasedataEdit bankcgsettingid = this.getView().getControl("bankcgsettingid");
        TextEdit limitline = this.getView().getControl("limitline");
        DecimalEdit limitamount = this.getView().getControl("limitamount");
        ComboEdit separateDropDown = this.getView().getControl("separatedropdown");

        separator.setMustInput(Boolean.TRUE);
        fixLength.setMustInput(Boolean.TRUE);
        countryid.setMustInput(Boolean.TRUE);
        bankcgsettingid.setMustInput(Boolean.TRUE);
        limitline.setMustInput(Boolean.TRUE);
        limitamount.setMustInput(Boolean.TRUE);
        separateDropDown.setMustInput(Boolean.TRUE);
    }


    private void headContentChange(String fieldKey, ChangeData[] changeData) {
        // Clearing the headcontent cell also removes all header parts of the current title row, so
        // the cell text and its subrows cannot disagree.
        if (StringUtils.equals("headcontent", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            if (StringUtils.isBlank(newValue)) {
                int entryIndex = this.getModel().getEntryCurrentRowIndex("exceltitleent");
                IEntryOperate entryOperate = this.getModel();
                // Setting the current title row first makes deleteEntryData act on that row's
                // headcontententity subrows.
                entryOperate.setEntryCurrentRowIndex("exceltitleent", entryIndex);
                // 清空值
                entryOperate.deleteEntryData("headcontententity");
            }
        }
    }

    private void headSourceChange(String fieldKey, ChangeData[] changeData) {
        // Any change of source resets every value-related cell of the current detail row, because
        // a value picked for one source does not apply to another.
        if (StringUtils.equals("fieldsource", fieldKey)) {
            int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");
            this.getModel().setValue("fieldvalue", null, entryIndex);
            this.getModel().setValue("fieldselect", null, entryIndex);
            this.getModel().setValue("fieldlength", 0, entryIndex);
            this.getModel().setValue("fixway", null, entryIndex);
            this.getModel().setValue("fixcontent", null, entryIndex);
            this.getModel().setValue("isshowthousandth", null, entryIndex);
            this.getModel().setValue("fieldquerytable", null, entryIndex);
            setIsShowThousandthEnable();
            String newValue = (String) changeData[0].getNewValue();
            // Source "3" forces isnull off and source "5" forces it on; other sources leave isnull
            // as it is.
            if ("3".equals(newValue)) {
                this.getModel().setValue("isnull", false);
            }
            if ("5".equals(newValue)) {
                this.getModel().setValue("isnull", true);
            }
        }
    }

    private void fieldValueChange(String fieldKey, ChangeData[] changeData) {
        // A blank value clears the selection and locks the thousandth option; otherwise the option
        // is enabled and set on only when the value appears in the amount type map.
        if (StringUtils.equals("fieldvalue", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");
            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue("fieldselect", null, entryIndex);
                this.getModel().setValue("fieldquerytable", null, entryIndex);
                this.getModel().setValue("isshowthousandth", Boolean.FALSE, entryIndex);
                this.getView().setEnable(Boolean.FALSE, entryIndex, "isshowthousandth");
                return;
            }
            String amountFiled = BankOfferHelper.getAmountTypeMap().get(newValue);
            if (StringUtils.isNotBlank(amountFiled)) {
                this.getModel().setValue("isshowthousandth", Boolean.TRUE);
                this.getView().setEnable(Boolean.TRUE, entryIndex, "isshowthousandth");
            } else {
                this.getModel().setValue("isshowthousandth", Boolean.FALSE, entryIndex);
                this.getView().setEnable(Boolean.FALSE, entryIndex, "isshowthousandth");
            }
            // Then all rows are rechecked, so rows without an amount value stay locked, and fix
            // content locking is reapplied for fix ways "3" and "4".
            setIsShowThousandthEnable();
            fixContentEnable();
        }
    }

    private void showHeadChange(String fieldKey, ChangeData[] changeData) {
        // A null new value is ignored; true shows the header panel and resets header content,
        // false clears the header and hides the panel.
        if (!StringUtils.equals("isshowhead", fieldKey)) {
            return;
        }
        Boolean newValue = (Boolean) changeData[0].getNewValue();
        if (null == newValue) {
            return;
        }
        if (Boolean.TRUE.equals(newValue)) {
            this.getView().setVisible(Boolean.TRUE, "headcontentap");
            String fileType = this.getModel().getDataEntity().getString("filetype");
            // For Excel files all title rows are deleted and newentry adds one fresh row, keeping
            // the rule that at least one title row exists; txthead and the editor are cleared as
            // well.
            if ("1".equals(fileType)) {
                this.getView().setVisible(Boolean.TRUE, "excelheadcontentap");
                // 清空头信息
                this.getModel().deleteEntryData("exceltitleent");
                this.getView().invokeOperation("newentry");
                this.getModel().setValue("txthead", null);
                CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
                codeTextEditor.setText("");
                this.getView().updateView("codeeditap");
                this.getView().updateView("txthead");
            } else {
                this.getModel().setValue("txthead", null);
                CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
                codeTextEditor.setText("");
                this.getView().updateView("codeeditap");
                this.getView().updateView("txthead");
                this.getView().setVisible(Boolean.TRUE, "textheadcontentap");
            }
        } else {
            // 隐藏表头内容
            this.getModel().deleteEntryData("exceltitleent");
            this.getModel().setValue("txthead", null);
            CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
            codeTextEditor.setText("");
            this.getView().updateView("codeeditap");
            this.getView().updateView("txthead");
            this.getView().setVisible(Boolean.FALSE, "headcontentap");

        }
    }

    /**
     * Choosing a fix way on a row whose fieldlength is 0 triggers a property refresh that clears
     * fixway on that row and shows a tip; ways "3" and "4" then clear and lock fixcontent, and any
     * other way unlocks it.
     */
    private void fixWayChange(String fieldKey, ChangeData[] changeData) {
        if (!StringUtils.equals("fixway", fieldKey)) {
            return;
        }
        int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");
        String newValue = (String) changeData[0].getNewValue();

        DynamicObjectCollection detailEntry = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("detailent");
        int fieldLength = ((DynamicObject) detailEntry.get(entryIndex)).getInt("fieldlength");
        if (StringUtils.isNotBlank(newValue) && (fieldLength == 0)) {
            invokeRefreshOperation("fixway");
            this.getView().setEnable(Boolean.TRUE, entryIndex, "fixcontent");
            this.getView().updateView("fixcontent", entryIndex);
            this.getView().showTipNotification(ResManager.loadKDString("请先输入字段长度。", "BankOfferTplTips_21", "swc-hsas-formplugin", new Object[0]));
        }
        // newValue still holds the chosen way even after the refresh above, so this branch reacts
        // to that choice.
        if ("3".equals(newValue) || "4".equals(newValue)) {
            this.getModel().setValue("fixcontent", null, entryIndex);
            this.getView().setEnable(Boolean.FALSE, entryIndex, "fixcontent");
            this.getView().updateView("fixcontent", entryIndex);
        } else {
            this.getView().setEnable(Boolean.TRUE, entryIndex, "fixcontent");
            this.getView().updateView("fixcontent", entryIndex);
        }
    }

    private void fixContentChange(String fieldKey, ChangeData[] changeData) {
        // Entering fix content while the row has no length or no fix way triggers a property
        // refresh that clears fixcontent again, plus a tip.
        if (!StringUtils.equals("fixcontent", fieldKey)) {
            return;
        }
        int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");
        String newValue = (String) changeData[0].getNewValue();

        DynamicObjectCollection detailEntry = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("detailent");
        int fieldLength = ((DynamicObject) detailEntry.get(entryIndex)).getInt("fieldlength");
        String fixWay = ((DynamicObject) detailEntry.get(entryIndex)).getString("fixway");
        if ((null != newValue) && ((fieldLength == 0) || StringUtils.isBlank(fixWay))) {
            invokeRefreshOperation("fixcontent");
            this.getView().showTipNotification(ResManager.loadKDString("请先输入字段长度和字段长度不足补齐方式。", "BankOfferTplTips_22", "swc-hsas-formplugin", new Object[0]));
        }
    }

    private void headRowIsEmptyChange(String fieldKey, ChangeData[] changeData) {
        // Marking a title row empty clears and locks its headcontent, and unmarking unlocks it;
        // the loop then relocks headcontent on every row flagged empty, so the lock holds across
        // all rows after the update.
        if (StringUtils.equals("isempty", fieldKey)) {
            Boolean newValue = (Boolean) changeData[0].getNewValue();
            int entryIndex = this.getModel().getEntryCurrentRowIndex("exceltitleent");
            if (Boolean.TRUE.equals(newValue)) {
                this.getModel().setValue("headcontent", null);
                this.getView().setEnable(Boolean.FALSE, entryIndex, "headcontent");
            } else {
                this.getView().setEnable(Boolean.TRUE, entryIndex, "headcontent");
            }

            DynamicObjectCollection excelEntry = this.getView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("exceltitleent");
            int index = 0;
            for (DynamicObject excelDy : excelEntry) {
                boolean isEmpty = excelDy.getBoolean("isempty");
                if (isEmpty) {
                    this.getView().setEnable(Boolean.FALSE, index, "headcontent");
                }
                index++;
            }
            this.getView().updateView("headcontententity");
            this.getView().updateView("exceltitleent");
        }
    }

    /**
     * 监听分隔方式变更，设置分隔符文本框内容：
     * <p>
     * "4"：固定长度，显示长度输入框
     * "5"：弹窗自定义分隔符
     * 其他：按下拉项取对应的分隔符
     */
    private void separateWaysChange(String fieldKey, final ChangeData[] changeData) {
        if (StringUtils.equals("separatedropdown", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            // Fixed length clears the separator and shows an empty fixlength input for the user to
            // fill.
            if ("4".equals(newValue)) {
                this.getModel().setValue("separator", null);
                showFixLengthType(Boolean.TRUE);
                this.getModel().setValue("fixlength", null);
            } else if ("5".equals(newValue)) {
                // 弹窗自定义分隔符号
                FormShowParameter para = new FormShowParameter();
                para.setFormId("hsas_bankoffertplseparate");
                para.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_bankoffertplseparate");
                this.getModel().setValue("fixlength", 1);
                para.setCloseCallBack(closeCallBack);
                this.getView().showForm(para);
                showFixLengthType(Boolean.FALSE);
            } else {
                showFixLengthType(Boolean.FALSE);
                this.getModel().setValue("fixlength", 1);
                // Preset separators take their character from BankOfferHelper's map and use a
                // fixlength of 1.
                this.getModel().setValue("separator", BankOfferHelper.getSeparateDropDownMap().get(newValue));
            }
            // separateways mirrors the chosen option; for custom ("5") it stays "5" even after the
            // dropdown is switched to a generated item, which showTxtHead relies on to rebuild
            // that item.
            this.getModel().setValue("separateways", newValue);
        }
    }

    private void fileTypeChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("filetype", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            // isshowhead is cleared on every file type change, so the header choice must be made
            // again for the new type.
            this.getModel().setValue("isshowhead", null);
            // Excel ("1") drops all text-only settings (separator, dropdown, separateways,
            // txthead) and resets fixlength to 1; text types delete all Excel title rows instead.
            if ("1".equals(newValue)) {
                this.getModel().setValue("separator", null);
                this.getModel().setValue("fixlength", 1);
                this.getModel().setValue("separatedropdown", null);
                this.getModel().setValue("separateways", null);
                this.getModel().setValue("txthead", null);
                hideTxtHead();
            } else {
                this.getModel().deleteEntryData("exceltitleent");
                showTxtHead();
            }
        }
    }

    private void limitContentChange(String fieldKey, ChangeData[] changeData) {
        // Switching mode clears the newly shown limit so the user enters a new one; the amount
        // caption is refreshed before the amount input is shown.
        if (StringUtils.equals("limitcontent", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            if ("1".equals(newValue)) {
                // 最大行数（需输入）
                showLimitContent("limitline");
                hideLimitContent("limitamount");
                this.getModel().setValue("limitline", null);
            } else if ("3".equals(newValue)) {
                // 最大金额（需输入）
                setLimitAmountTitle();
                showLimitContent("limitamount");
                hideLimitContent("limitline");
                this.getModel().setValue("limitamount", null);
            } else {
                // 无限制
                hideLimitContent("limitline", "limitamount");
            }
        }
    }

    private void bankTypeChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("banktype", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            if ("1".equals(newValue)) {
                hideBank();
            } else {
                showBank();
            }
        }
    }

    private void countryTypeChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("countrytype", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            if ("1".equals(newValue)) {
                hideCountry();
            } else {
                showCountry();
            }
        }
    }

    /**
     * The amount limit caption includes the currency name, so a new currency refreshes it.
     */
    private void currencyChange(String fieldKey) {
        if (StringUtils.equals("currencyid", fieldKey)) {
            setLimitAmountTitle();
        }
    }


    /**
     * Reads the editor text, not txthead: when headers are on and the editor has text, the value
     * from extractMessage with the first flag true becomes txthead; when headers are off, txthead
     * and all Excel title rows are cleared.
     */
    private void changeNameToField() {
        Boolean isShowHead = this.getModel().getDataEntity().getBoolean("isshowhead");
        CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
        String text = codeTextEditor.getText();
        if (isShowHead && StringUtils.isNotBlank(text)) {
            this.getModel().setValue("txthead", BankOfferHelper.extractMessage(text, true, false));
        }
        if (!isShowHead) {
            // 需清空文本框内容
            this.getModel().setValue("txthead", null);
            this.getModel().deleteEntryData("exceltitleent");
        }

        String fileName = this.getModel().getDataEntity().getString("filename");
        if (StringUtils.isNotBlank(fileName)) {
            // The file name goes through the same helper with both flags true; setFileName applies
            // the first flag false after save.
            this.getModel().setValue("filename", BankOfferHelper.extractMessage(fileName, true, true));
        }
    }


    private void showCountry() {
        this.getView().setVisible(Boolean.TRUE, "countryid");
    }

    /**
     * Hiding also clears the value, so a hidden country is not kept on the record.
     */
    private void hideCountry() {
        this.getView().setVisible(Boolean.FALSE, "countryid");
        this.getModel().setValue("countryid", null);
        this.getView().updateView("countryid");
    }

    private void showBank() {
        this.getView().setVisible(Boolean.TRUE, "bankcgsettingid");
    }

    /**
     * Hiding also clears the value, so a hidden bank setting is not kept on the record.
     */
    private void hideBank() {
        this.getView().setVisible(Boolean.FALSE, "bankcgsettingid");
        this.getModel().setValue("bankcgsettingid", null);
        this.getView().updateView("bankcgsettingid");
    }

    private void showLimitContent(String key) {
        this.getView().setVisible(Boolean.TRUE, key);
        this.getView().updateView(key);
    }

    /**
     * Hidden limit inputs get the value 1 rather than null; validateBeforeSave only checks
     * limitline or limitamount when its mode is selected.
     */
    private void hideLimitContent(String... keys) {
        this.getView().setVisible(Boolean.FALSE, keys);
        for (String key : keys) {
            this.getModel().setValue(key, 1);
            this.getView().updateView(key);
        }
    }

    private void setLimitAmountTitle() {
        // Only a currency with a name changes the caption; with no currency the previous caption
        // stays.
        String currencyName = this.getModel().getDataEntity().getString("currencyid.name");
        if (SWCStringUtils.isNotEmpty(currencyName)) {
            String title = String.format(Locale.ROOT, ResManager.loadKDString("单个文件金额上限为(%s)。", "BankOfferTpl_18", "swc-hsas-formplugin", new Object[0]), currencyName);
            DecimalEdit decimalEdit = this.getView().getControl("limitamount");
            decimalEdit.setCaption(new LocaleString(title));
            this.getView().updateView("limitamount");
        }
    }

    /**
     * Shows the text-file controls and restores the separator combo from stored data; fixlength is
     * visible only for fixed-length mode ("4"), and the text header panel follows isshowhead.
     */
    private void showTxtHead() {
        Boolean isShowHead = this.getModel().getDataEntity().getBoolean("isshowhead");

        this.getView().setVisible(Boolean.FALSE, "excelheadcontentap");
        this.getView().setVisible(Boolean.FALSE, "separator");
        this.getView().setVisible(Boolean.TRUE, "separatewayap");
        // 为适当的分隔方式赋值
        String separateWays = this.getModel().getDataEntity().getString("separateways");
        // A custom separator has no fixed combo value, so a hidden item with a fresh UUID as value
        // and the stored separator as caption is added and selected, making the combo display that
        // separator.
        if ("5".equals(separateWays)) {
            String separate = this.getModel().getDataEntity().getString("separator");
            this.getModel().beginInit();
            ComboEdit comboEdit = this.getView().getControl("separatedropdown");
            String separateId = UUID.randomUUID().toString();
            comboEdit.setComboItems(getSeparateComboItem(separate, separateId));
            this.getModel().setValue("separatedropdown", separateId);
            this.getModel().endInit();
            this.getView().updateView("separatedropdown");
        } else {
            this.getModel().beginInit();
            this.getModel().setValue("separatedropdown", separateWays);
            this.getModel().endInit();
            this.getView().updateView("separatedropdown");
        }

        if ("4".equals(separateWays)) {
            showFixLengthType(Boolean.TRUE);
        } else {
            showFixLengthType(Boolean.FALSE);
        }
        if (Boolean.FALSE.equals(isShowHead)) {
            this.getView().setVisible(Boolean.FALSE, "textheadcontentap");
        } else {
            this.getView().setVisible(Boolean.TRUE, "textheadcontentap");
        }
    }

    private void hideTxtHead() {
        // Excel title panel appears only when headers are switched on.
        this.getView().setVisible(Boolean.FALSE, "separatewayap", "textheadcontentap");
        Boolean isShowHead = this.getModel().getDataEntity().getBoolean("isshowhead");
        if (Boolean.TRUE.equals(isShowHead)) {
            this.getView().setVisible(Boolean.TRUE, "excelheadcontentap");
        }
    }

    private void showFixLengthType(Boolean isVisible) {
        this.getView().setVisible(isVisible, "fixlength");
    }


    private void setTxtTitle() {
        // A blank txthead leaves the editor untouched; otherwise the editor shows txthead
        // converted with the first flag false.
        String txtContent = this.getModel().getDataEntity().getString("txthead");
        if (StringUtils.isNotBlank(txtContent)) {
            CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
            codeTextEditor.setText(BankOfferHelper.extractMessage(txtContent, false, false));
            this.getView().updateView("codeeditap");
        }
    }

    private void setFileName() {
        String fileName = this.getModel().getDataEntity().getString("filename");
        // Applies extractMessage with the first flag false to the stored name, the counterpart of
        // the conversion in changeNameToField.
        if (StringUtils.isNotBlank(fileName)) {
            this.getModel().setValue("filename", BankOfferHelper.extractMessage(fileName, false, true));
            this.getView().updateView("filename");
        }
    }

    private void initFileName() {
        // A new or blank template gets a localized default name containing two placeholders; an
        // existing name is converted for display.
        String fileName = this.getModel().getDataEntity().getString("filename");
        if (StringUtils.isBlank(fileName)) {
            this.getModel().setValue("filename", ResManager.loadKDString("{付款银行.银行类别.名称}薪资报盘表{导出报盘日期}", "BankOfferTpl_14", "swc-hsas-formplugin", new Object[0]));
            this.getView().updateView("filename");
        } else {
            setFileName();
        }
    }

    /**
     * 文件参数选中后，追加到文件名后面
     *
     * @param key
     */
    private void setArgToFileName(String key) {
        // Splitting on "file" yields an empty first element and the label key second, e.g.
        // "filetotalnum" gives ["", "totalnum"].
        String[] textValueArr = key.split("file");
        key = textValueArr[1];
        // 参数标签
        String labelArg = LEFT_SEPERATE + BankOfferHelper.getLabelValue(key, true) + RIGHT_SEPERATE;
        String oldFileNameValue = this.getModel().getDataEntity().getString("filename");
        if (StringUtils.isNotEmpty(oldFileNameValue)) {
            // The existing name is trimmed before the placeholder is appended, and focus goes back
            // to the file name input afterwards.
            oldFileNameValue = oldFileNameValue.trim() + labelArg;
            this.getModel().setValue("filename", oldFileNameValue);
        } else {
            this.getModel().setValue("filename", labelArg);
        }
        TextEdit textEdit = (TextEdit) this.getControl("filename");
        textEdit.setFocus(true);
    }

    /**
     * 文本文件表头内容追加
     *
     * @param key
     */
    private void setArgToHeadContent(String key) {
        // Splitting on "head" yields an empty first element and the label key second, e.g.
        // "headtotalamount" gives ["", "totalamount"].
        String[] textValueArr = key.split("head");
        key = textValueArr[1];
        // 参数标签
        String labelArg = LEFT_SEPERATE + BankOfferHelper.getLabelValue(key, false) + RIGHT_SEPERATE;
        CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
        String oldHeadContentValue = codeTextEditor.getText();
        if (StringUtils.isNotEmpty(oldHeadContentValue)) {
            oldHeadContentValue = oldHeadContentValue + labelArg;
            codeTextEditor.setText(oldHeadContentValue);
        } else {
            // When the editor is empty the saved header is converted and used as the starting
            // text, so appending a placeholder keeps the existing header.
            String txtHead = this.getModel().getDataEntity().getString("txthead");
            if (StringUtils.isNotEmpty(txtHead)) {
                labelArg = BankOfferHelper.extractMessage(txtHead, false, false) + labelArg;
            }
            codeTextEditor.setText(labelArg);
        }
        this.getView().updateView("codeeditap");
    }

    private void editHeadContent() {
        // A title row flagged empty has no content to edit; otherwise the dialog gets the 1-based
        // row number, and its result comes back to setHeadContent under action id "headcontent".
        int entryIndex = this.getModel().getEntryCurrentRowIndex("exceltitleent");
        DynamicObject excelTitleDy = this.getModel().getEntryRowEntity("exceltitleent", entryIndex);
        boolean isEmpty = excelTitleDy.getBoolean("isempty");
        if (isEmpty) {
            this.getView().showTipNotification(ResManager.loadKDString("表头内容为空。", "BankOfferTplTips_25", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bankofferheadcontent");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "headcontent"));
        parameter.setCustomParam("headContentRow", entryIndex + 1);
        this.getView().showForm(parameter);
    }


    /**
     * 文本预览
     */
    private void txtPreview() {
        // 获取文本内容
        CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
        String txtContent = codeTextEditor.getText();
        // An empty editor falls back to the saved header converted for display, so the preview
        // still shows content after a reload.
        if (StringUtils.isBlank(txtContent)) {
            String txtHead = this.getModel().getDataEntity().getString("txthead");
            txtContent = BankOfferHelper.extractMessage(txtHead, false, false);
        }
        // 跳转页面
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bankoffertxtpre");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("textcontent", txtContent);
        this.getView().showForm(parameter);
    }

    /**
     * excel模板预览
     */
    private void excelPreview() {
        // The preview form receives the widest used column as a 1-based number in string form.
        String maxCol = getMaxCol();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bankofferexcelpre");
        parameter.setCustomParam("maxCol", maxCol);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 查看示例
     */
    private void viewDemo() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bankofferviewdemo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Takes the largest collocation among all header parts (longer wins, equal lengths compare
     * case-insensitively) and converts the letters to a 1-based column number; e.g. "Z" gives 26
     * and "AB" gives 1*26+2 = 28, and with no parts the default "A" gives 1.
     */
    private String getMaxCol() {
        DynamicObjectCollection excelCollection = this.getModel().getEntryEntity("exceltitleent");
        String maxLetter = "A";
        for (DynamicObject excelDy : excelCollection) {
            DynamicObjectCollection headContentCollection = excelDy.getDynamicObjectCollection("headcontententity");
            for (DynamicObject headContentDy : headContentCollection) {
                String col = headContentDy.getString("collocation");
                if (col.length() > maxLetter.length()) {
                    maxLetter = col;
                } else if (col.length() == maxLetter.length() && col.compareToIgnoreCase(maxLetter) > 0) {
                    maxLetter = col;
                }
            }
        }
        maxLetter = maxLetter.toUpperCase();
        char[] arr = maxLetter.toCharArray();
        int colMax = 0;
        for (int i = 0; i < arr.length; i++) {
            int temp = arr[i] - 'A';
            colMax = colMax * 26 + temp + 1;
        }
        return String.valueOf(colMax);
    }

    /**
     * 字段取值设置
     */
    private void editFieldValue() {
        int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");
        DynamicObjectCollection headContentCollection = this.getModel().getEntryEntity("detailent");
        DynamicObject detailDy = (DynamicObject) headContentCollection.get(entryIndex);
        String fieldSource = detailDy.getString("fieldsource");
        String fieldValue = detailDy.getString("fieldvalue");
        FormShowParameter parameter = new FormShowParameter();
        if ("2".equals(fieldSource)) {
            //系统字段则显示选择处理的弹窗
            parameter.setFormId("hsas_bankofferdselectcon");
            parameter.setCloseCallBack(new CloseCallBack(this, "hsas_bankofferdselectcon"));
        } else if ("1".equals(fieldSource)) {
            // 固定值则显示输入处理的弹窗
            parameter.setFormId("hsas_bankofferdtextcon");
            parameter.setCloseCallBack(new CloseCallBack(this, "hsas_bankofferdtextcon"));
        } else if ("4".equals(fieldSource)) {
            //自定义字段则显示选择处理的弹窗
            parameter.setFormId("hsas_bankofferdcustomcon");
            parameter.setCustomParam("fieldselect", detailDy.getString("fieldselect"));
            parameter.setCloseCallBack(new CloseCallBack(this, "hsas_bankofferdcustomcon"));
        }
        parameter.setCustomParam("fieldvalue", fieldValue);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }


    private void setHeadContent(ClosedCallBackEvent event) {
        // An empty or missing result leaves the row unchanged.
        Map<String, Object> data = (Map<String, Object>) event.getReturnData();
        if (data == null || data.isEmpty()) {
            return;
        }
        // 选中行
        int entryIndex = this.getModel().getEntryCurrentRowIndex("exceltitleent");
        DynamicObjectCollection headContentCollection = (DynamicObjectCollection) data.get("headcontententity");
        // The cell text joins each part's subheadcontent with a full-width comma; init builds the
        // same cell from system field names instead.
        StringJoiner headContent = new StringJoiner("，");
        for (DynamicObject headContentDy : headContentCollection) {
            headContent.add(headContentDy.getString("subheadcontent"));
        }
        IDataModel model = this.getModel();
        // 设置单元格内容和表头行
        model.beginInit();
        this.getModel().setValue("headcontent", headContent.toString());
        IEntryOperate entryOperate = model;
        entryOperate.setEntryCurrentRowIndex("exceltitleent", entryIndex);
        // 删除表头内容实体数据
        entryOperate.deleteEntryData("headcontententity");
        // 添加新的表头实体数据
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) model;
        // Values follow the helper's setter column order: headtype, subheadcontent, selectfield,
        // fieldshowtype, alignment, collocation.
        TableValueSetter headContentSetter = BankOfferHelper.createHeadContentTableSetter();
        for (DynamicObject headContentDy : headContentCollection) {
            headContentSetter.addRow(new Object[]{headContentDy.getString("headtype"), headContentDy.getString("subheadcontent"),
                    headContentDy.getString("selectfield"), headContentDy.getString("fieldshowtype"),
                    headContentDy.getString("alignment"), headContentDy.getString("collocation")});
        }
        abstractFormDataModel.batchCreateNewEntryRow("headcontententity", headContentSetter);
        model.endInit();
        this.getView().updateView("exceltitleent");
        this.getView().updateView("headcontententity");
    }


    private void setSelectBySelectField(ClosedCallBackEvent event) {
        // fieldselect is written inside the init bracket, while fieldquerytable and fieldvalue are
        // written outside it, fieldvalue last as the field fieldValueChange watches.
        @SuppressWarnings("unchecked")
        Map<String, String> fieldMap = (Map<String, String>) event.getReturnData();
        if (fieldMap == null || fieldMap.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        // 设置选择的系统字段
        model.beginInit();
        this.getModel().setValue("fieldselect", fieldMap.get("fieldselect"));
        model.endInit();
        this.getModel().setValue("fieldquerytable", fieldMap.get("fieldquerytable"));
        this.getModel().setValue("fieldvalue", fieldMap.get("fieldvalue"));
        this.getView().updateView("detailent");
    }


    private void setSeparateToText(ClosedCallBackEvent event) {
        // On confirm, a hidden combo item with a new UUID value carries the custom separator as
        // caption and is selected, and the separator field gets the character; cancelling clears
        // the dropdown.
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (returnData != null && (boolean) returnData.get("isOk")) {
            String separate = (String) returnData.get("separate");

            this.getModel().beginInit();
            ComboEdit comboEdit = this.getView().getControl("separatedropdown");
            String separateId = UUID.randomUUID().toString();
            comboEdit.setComboItems(getSeparateComboItem(separate, separateId));
            this.getModel().setValue("separatedropdown", separateId);
            this.getModel().setValue("separator", separate);
            this.getModel().endInit();

            this.getView().updateView("separatedropdown");
        } else {
            // 将分隔方式设置为空
            this.getModel().beginInit();
            this.getModel().setValue("separatedropdown", null);
            this.getModel().endInit();
            this.getView().updateView("separatedropdown");
        }
    }

    /**
     * 获取分隔方式下拉项信息 0：|；1：逗号；2：分号；3：Tab；4：空格；5：自定义
     *
     * @param separate
     * @param separateId
     * @return List<ComboItem>
     */
    private List<ComboItem> getSeparateComboItem(String separate, String separateId) {
        // Visible items get values "0" to "5" from their list position; a hidden seventh item
        // carries the custom separator under the given id, hence the initial capacity of 7.
        List<String> comboItemValues = Lists.newArrayList("|", ",", ";",
                ResManager.loadKDString("Tab(制表符)", "BankOfferTpl_19", "swc-hsas-formplugin", new Object[0]),
                ResManager.loadKDString("空格", "BankOfferTpl_20", "swc-hsas-formplugin", new Object[0]),
                ResManager.loadKDString("自定义", "BankOfferTpl_21", "swc-hsas-formplugin", new Object[0]));
        List<ComboItem> comboItems = new ArrayList<>(7);
        for (int index = 0; index < comboItemValues.size(); index++) {
            comboItems.add(getComboItem(comboItemValues.get(index), String.valueOf(index), Boolean.TRUE));
        }
        // 添加自定义分隔符项：值为separateId，不可见
        comboItems.add(getComboItem(separate, separateId, Boolean.FALSE));
        return comboItems;
    }

    /**
     * 获取下拉框项信息
     *
     * @param caption
     * @param value
     * @param isVisible
     * @return ComboItem
     */
    private ComboItem getComboItem(String caption, String value, boolean isVisible) {
        // Builds one combo item with a localized caption, a value and a visibility flag.
        ComboItem comboItem = new ComboItem(new LocaleString(caption), value);
        comboItem.setItemVisible(isVisible);
        return comboItem;
    }

    /**
     * 自定义文本后处理
     *
     * @param event
     */
    private void setSelectByInputText(ClosedCallBackEvent event) {
        // A null result means the dialog returned no text, and the row is left as is.
        String fieldValue = (String) event.getReturnData();
        if (null == fieldValue) {
            return;
        }
        this.getModel().setValue("fieldvalue", fieldValue);
        this.getView().updateView("detailent");
    }

    /**
     * 自定义字段选择弹窗后处理
     * @param event
     */
    private void setSelectByCustom(ClosedCallBackEvent event) {
        // The dialog's id goes into fieldselect inside the init bracket and its name into
        // fieldvalue, then the detail grid is redrawn.
        Map<String, Object> map = (Map<String, Object>) event.getReturnData();
        if (null == map) {
            return;
        }
        IDataModel model = this.getModel();
        // 设置选择的自定义字段
        model.beginInit();
        this.getModel().setValue("fieldselect", map.get("id"));
        model.endInit();
        this.getModel().setValue("fieldvalue", map.get("name"));
        this.getView().updateView("detailent");
    }

    /**
     * 更新表头行的显示顺序
     */
    private void updateSeq(String key) {
        // After adding, deleting or moving title rows, each row's headrow is set to its seq so the
        // shown row number follows its position, and every headrow cell is redrawn.
        if (StringUtils.equals("newentry", key) || StringUtils.equals("deleteentry", key) || StringUtils.equals("moveexceltitleentryup", key) || StringUtils.equals("moveexceltitleentrydown", key)) {
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("exceltitleent");
            for (DynamicObject dynamicObject : entryEntity) {
                int seq = dynamicObject.getInt("seq");
                dynamicObject.set("headrow", seq);
            }
            entryEntity.size();
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getView().updateView("headrow", i);
            }
        }
    }

    /**
     * Locks the thousandth option on every detail row whose value is not in the amount type map;
     * it never unlocks, which is left to fieldValueChange.
     */
    private void setIsShowThousandthEnable() {
        DynamicObjectCollection detailEntry = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("detailent");
        int index = 0;
        for (DynamicObject detailDy : detailEntry) {
            String filedValue = detailDy.getString("fieldvalue");
            String filedAmount = BankOfferHelper.getAmountTypeMap().get(filedValue);
            if (StringUtils.isEmpty(filedAmount)) {
                this.getView().setEnable(Boolean.FALSE, index, "isshowthousandth");
            }
            index++;
        }
        this.getView().updateView("detailent");

    }

    private void confirmChangeBeforeDo(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // validateBeforeSave already cancels on failure; the rewrite into stored form runs only
        // when validation passed.
        boolean isRight = validateBeforeSave(args);
        if (!isRight) {
            args.setCancel(true);
        } else {
            changeNameToField();
        }
    }

    /**
     * Raises a refresh carrying two option flags; refreshValue reads them in beforeDoOperation to
     * clear only the named field.
     */
    protected void invokeRefreshOperation(String opKey) {
        final OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ispropertyrefresh", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        operateOption.setVariableValue("refreshfield", opKey); //$NON-NLS-1$ //$NON-NLS-2$
        this.getView().invokeOperation("refresh", operateOption); //$NON-NLS-1$
    }


    /**
     * A refresh without the ispropertyrefresh flag proceeds normally; with it, the refresh is
     * cancelled and only the named field of the current detail row is set to null and redrawn.
     */
    private void refreshValue(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // 先置空对应的字段
        final boolean isPropertyRefresh = Boolean.parseBoolean(formOperate.getOption()
                .getVariableValue("ispropertyrefresh", String.valueOf(false))); //$NON-NLS-1$ //$NON-NLS-2$
        if (isPropertyRefresh) {
            args.setCancel(true);
            int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");
            DynamicObject detailEntry = (DynamicObject) this.getModel().getEntryEntity("detailent")
                    .get(entryIndex);
            // the field that you want to refresh
            final String refreshField = formOperate.getOption().getVariableValue("refreshfield"); //$NON-NLS-1$
            // Set directly on the row's data object rather than through the model's setValue.
            detailEntry.set(refreshField, null);
            if ("fixway".equals(refreshField)) {
                // A cleared fix way also leaves a page-cache flag for other code to read.
                this.getView().getPageCache().put("isFixWayRefresh", "true");
            }
            this.getView().updateView(refreshField, entryIndex);
        }

    }

}
