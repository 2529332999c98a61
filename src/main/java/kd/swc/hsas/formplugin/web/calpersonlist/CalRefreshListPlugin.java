/*
 * Drives a dialog that lists salary-file records to add to, update in, or delete from a payroll
 * calculation task, each in its own list, and lets the user confirm or export the selection. The
 * task id and the three id sets come in as form custom parameters; setFilter turns them into list
 * filters, joined with quick-filter conditions that the search handler caches in the page cache
 * under "fileFilters". Selection changes keep the "total / selected" labels current, and the
 * left-hand containers act as tabs whose highlight is set by changeLeftStyle. Confirming calls a
 * remote service, opens a progress form in the parent view, and closes this one; closing without
 * confirming releases the task in pageRelease.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 更新核算名单插件类
 *
 */
public class CalRefreshListPlugin extends AbstractListPlugin implements SetFilterListener, SelectRowsEventListener {

  private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
  /**
   * Localized sheet names for the export workbook, one for each of the three lists.
   */
  private final String addPerson =
      ResManager.loadKDString("添加人员", "CalRefreshListPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
  private final String updatePerson =
      ResManager.loadKDString("更新人员", "CalRefreshListPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
  private final String delPerson =
      ResManager.loadKDString("删除人员", "CalRefreshListPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]);

  /**
   * Keys of the left-hand clickable containers; click() switches on these values, so they must
   * match the form's control keys.
   */
  private final String TO_ADD_AP = "toaddap";
  private final String TO_UPDATE_AP = "toupdateap";
  private final String TO_DEL_AP = "todelap";
  /**
   * Label keys inside each left-hand container; changeLeftStyle bolds the one for the chosen list.
   */
  private final String TO_ADD_LABEL = "toaddlabel";
  private final String TO_UPDATE_LABEL = "toupdatelabel";
  private final String TO_DEL_LABEL = "todellabel";
  /**
   * Labels showing "total / selected" counts, written by changeNumLabelText and afterBindData.
   */
  private final String TO_ADD_NUM = "toaddnum";
  private final String TO_UPDATE_NUM = "toupdatenum";
  private final String TO_DEL_NUM = "todelnum";
  /**
   * Tip label whose text click() swaps to describe the active list, and the tab control with the
   * three pages that changeLeftStyle activates.
   */
  private final String TIP_LABEL = "tiplabelap";
  private final String TAB = "tabap";
  private final String TAB_ADD = "tabaddap";
  private final String TAB_UPDATE = "tabupdateap";
  private final String TAB_DEL = "tabdelap";
  /**
   * Grid views of the three lists; writerHeader reads export column captions from the add grid
   * only.
   */
  private final String ADD_LIST_GRID_VIEW_AP = "addlistgridviewap";
  private final String UPDATE_LIST_GRID_VIEW_AP = "updatelistgridviewap";
  private final String DEL_LIST_GRID_VIEW_AP = "dellistgridviewap";

  private static final String EXCEL_SUFFIX = ".xlsx";
  /** 导出的档案字段 */
  private static final List<String> salaryFileColumnFields = new ArrayList<String>(10);
  private static final Log logger = LogFactory.getLog(CalRefreshListPlugin.class);

  static {
    salaryFileColumnFields.add("hisversion");
    salaryFileColumnFields.add("number");
    salaryFileColumnFields.add("employee.person.name");
    salaryFileColumnFields.add("employee.empnumber");
    salaryFileColumnFields.add("status");
    salaryFileColumnFields.add("paystatus");
    salaryFileColumnFields.add("salarycalcstyle.name");
    salaryFileColumnFields.add("org.name");
    salaryFileColumnFields.add("payrollregion.name");
    salaryFileColumnFields.add("payrollgroup.name");
    salaryFileColumnFields.add("depcytype.name");
    salaryFileColumnFields.add("adminorg.name");
    salaryFileColumnFields.add("empgroup.name");
    salaryFileColumnFields.add("startpaydate");
    salaryFileColumnFields.add("managingscope.managingscope.name");
    salaryFileColumnFields.add("creator.name");
    salaryFileColumnFields.add("createtime");
    salaryFileColumnFields.add("datastatus");
    salaryFileColumnFields.add("bsed");
    salaryFileColumnFields.add("bsled");
    salaryFileColumnFields.add("modifier.name");
    salaryFileColumnFields.add("modifytime");
  }

  /**
   * 自定义插件初始化
   *
   */
  @Override
  public void initialize() {
    // Wires the same handlers to all three lists, so every select-all, clear-selection and row
    // click ends in changeNumLabelText for the list that raised it.
    super.initialize();

    BillList addBill = (BillList) this.getControl("addbill");
    BillList updateBill = (BillList) this.getControl("updatebill");
    BillList delBill = (BillList) this.getControl("delbill");

    Container addContainer = (Container) this.getControl(TO_ADD_AP);
    Container updateContainer = (Container) this.getControl(TO_UPDATE_AP);
    Container delContainer = (Container) this.getControl(TO_DEL_AP);

    // Clicks on the left-hand containers reach click(), which switches tabs by container key.
    addContainer.addClickListener(this);
    updateContainer.addClickListener(this);
    delContainer.addClickListener(this);

    // Makes each list call setFilter before it queries, which is where its id restriction is
    // applied.
    addBill.addSetFilterListener(this);
    updateBill.addSetFilterListener(this);
    delBill.addSetFilterListener(this);

    addBill.addListRowClickListener(this);
    updateBill.addListRowClickListener(this);
    delBill.addListRowClickListener(this);

    // The event source is the list itself, so its key tells changeNumLabelText which count label
    // to rewrite.
    addBill.addListRowSelectAllListeners(evt -> {
      BillList billList = (BillList) evt.getSource();
      String billKey = billList.getKey();
      changeNumLabelText(billKey);
    });
    updateBill.addListRowSelectAllListeners(evt -> {
      BillList billList = (BillList) evt.getSource();
      String billKey = billList.getKey();
      changeNumLabelText(billKey);
    });
    delBill.addListRowSelectAllListeners(evt -> {
      BillList billList = (BillList) evt.getSource();
      String billKey = billList.getKey();
      changeNumLabelText(billKey);
    });
    addBill.addClearSelectionListener(evt -> {
      BillList billList = (BillList) evt.getSource();
      String billKey = billList.getKey();
      changeNumLabelText(billKey);
    });
    updateBill.addClearSelectionListener(evt -> {
      BillList billList = (BillList) evt.getSource();
      String billKey = billList.getKey();
      changeNumLabelText(billKey);
    });
    delBill.addClearSelectionListener(evt -> {
      BillList billList = (BillList) evt.getSource();
      String billKey = billList.getKey();
      changeNumLabelText(billKey);
    });

  }

  /**
   * 监听事件
   *
   * @param e
   */
  @Override
  public void registerListener(EventObject e) {
    // Buttons go to click(); the search handler below rebuilds the cached quick filters and
    // refreshes the tab so the lists query again.
    super.registerListener(e);
    // 注册按钮事件监听器
    this.addClickListeners("btncancel", "btnok", "btnexport");

    FilterContainer filterContainer = this.getControl("filtercontainerap");
    // 查询按钮事件
    filterContainer.addSearchClickListener(searchClickEvent -> {
      // 快速过滤
      QFilter addFilters = getQueryFilters(Boolean.TRUE);
      // The add variant rewrites field names to salary-file paths; the other ANDs the raw
      // conditions with the current task id.
      QFilter updateFilters = getQueryFilters(Boolean.FALSE);

      // A null result means no quick-filter conditions, so the cached entry is removed and
      // setFilter adds no extra condition.
      if (addFilters == null) {
        this.getView().getPageCache().remove("fileFilters");
      } else {
        this.getView().getPageCache().put("fileFilters", addFilters.toString());
      }
      if (updateFilters == null) {
        this.getView().getPageCache().remove("personFilters");
      } else {
        this.getView().getPageCache().put("personFilters", updateFilters.toString());
      }
      // 刷新列表
      this.getView().updateView(TAB);
    });
  }

  /**
   * 绑定数据前设置列表展现方式
   *
   * @param e
   */
  @Override
  public void beforeBindData(EventObject e) {
    // Runs before the lists load: each list gets index mode, a visible pager and query type "0",
    // set the same way for all three.
    super.beforeBindData(e);
    BillList addBill = (BillList) this.getControl("addbill");
    BillList updateBill = (BillList) this.getControl("updatebill");
    BillList delBill = (BillList) this.getControl("delbill");
    // 设置单据列表的展现模式
    addBill.setIndexMode(true);
    updateBill.setIndexMode(true);
    delBill.setIndexMode(true);
    ListGridView addGridView = this.getControl(ADD_LIST_GRID_VIEW_AP);
    ListGridView updateGridView = this.getControl(UPDATE_LIST_GRID_VIEW_AP);
    ListGridView delGridView = this.getControl(DEL_LIST_GRID_VIEW_AP);
    // 显示分页组件
    addGridView.setPaginationHide(false);
    updateGridView.setPaginationHide(false);
    delGridView.setPaginationHide(false);
    addBill.setQueryType("0");
    updateBill.setQueryType("0");
    delBill.setQueryType("0");
  }

  /**
   * 绑定数据后全选各列表，并按数据条数控制左侧页签的显示
   *
   * @param e
   */
  @Override
  public void afterBindData(EventObject e) {
    // Selects every row in each list, first by explicit row indexes and then through the list's
    // own select-all call.
    super.afterBindData(e);
    BillList addBill = (BillList) this.getControl("addbill");
    BillList updateBill = (BillList) this.getControl("updatebill");
    BillList delBill = (BillList) this.getControl("delbill");
    this.selectAllRows("addbill");
    this.selectAllRows("updatebill");
    this.selectAllRows("delbill");

    // 列表选中全部行
    updateBill.selectAllRows();
    delBill.selectAllRows();
    addBill.selectAllRows();

    // 判断添加 更新 删除列表 list数据条数
    int addCount = addBill.queryBillDataCount();
    int updataCount = updateBill.queryBillDataCount();
    int delCount = delBill.queryBillDataCount();
    // A container stays visible only when its list has rows, so empty categories disappear from
    // the left-hand side.
    if (addCount == 0) {
      this.getView().setVisible(Boolean.FALSE, new String[] {TO_ADD_AP});
    } else {
      this.getView().setVisible(Boolean.TRUE, new String[] {TO_ADD_AP});
    }
    if (updataCount == 0) {
      this.getView().setVisible(Boolean.FALSE, new String[] {TO_UPDATE_AP});
    } else {
      this.getView().setVisible(Boolean.TRUE, new String[] {TO_UPDATE_AP});
    }
    if (delCount == 0) {
      this.getView().setVisible(Boolean.FALSE, new String[] {TO_DEL_AP});
    } else {
      this.getView().setVisible(Boolean.TRUE, new String[] {TO_DEL_AP});
    }

    // When the add list is empty, the first non-empty list is opened by clicking its container,
    // update before delete; with all three empty nothing is clicked.
    if (addCount <= 0) {
      if (updataCount > 0) {
        Container updateAp = (Container) this.getControl(TO_UPDATE_AP);
        updateAp.click();
      } else if (delCount > 0) {
        Container delAp = (Container) this.getControl(TO_DEL_AP);
        delAp.click();
      }
    }

    ((Label) this.getControl(TO_ADD_NUM)).setText(numLabelText(addCount, addCount));
    ((Label) this.getControl(TO_UPDATE_NUM)).setText(numLabelText(updataCount, updataCount));
    ((Label) this.getControl(TO_DEL_NUM)).setText(numLabelText(delCount, delCount));
  }

  @Override
  public void setFilter(SetFilterEvent e) {
    // Adds the id restriction for whichever list is about to query, plus the cached quick filter
    // when one exists.
    BillList billList = (BillList) e.getSource();
    String billKey = billList.getKey();
    // 获取核算任务id
    Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");

    switch (billKey) {
      case "addbill":
        // The add and update lists are limited to the ids passed in by the opener, parsed from
        // JSON arrays of longs.
        JSONArray addJsonArray =
            (JSONArray) this.getView().getFormShowParameter().getCustomParam("addFileHisIds");
        List<Long> addFileHisIds =
            JSONObject.parseArray(addJsonArray.toJSONString(), Long.class);
        QFilter fileIdFilter = new QFilter("id", "in", addFileHisIds);
        String addFilter = this.getView().getPageCache().get("fileFilters");
        if (addFilter != null) {
          QFilter qFilter = QFilter.of(addFilter);
          e.getQFilters().add(qFilter);
        }
        e.getQFilters().add(fileIdFilter);
        break;
      case "updatebill":
        JSONArray updateJsonArray =
            (JSONArray) this.getView().getFormShowParameter().getCustomParam("updateFileIds");
        List<Long> updateFileIds =
            JSONObject.parseArray(updateJsonArray.toJSONString(), Long.class);
        String updateFilters = this.getView().getPageCache().get("fileFilters");
        if (updateFilters != null) {
          QFilter qFilter = QFilter.of(updateFilters);
          e.getQFilters().add(qFilter);
        }
        QFilter updateFilter = new QFilter("id", "in", updateFileIds);
        e.getQFilters().add(updateFilter);
        break;
      case "delbill":
        JSONArray delJsonArray =
            (JSONArray) this.getView().getFormShowParameter().getCustomParam("delFileIds");
        List<Long> delFileIds = JSONObject.parseArray(delJsonArray.toJSONString(), Long.class);
        // For deletion the passed ids are salary-file ids, so they are mapped to the salary-file
        // version ids saved on this task's calculation-person rows, and the list is filtered by
        // those version ids.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter taskIdFilter = new QFilter("caltask.id", "=", calTaskId);
        QFilter boIdFilter = new QFilter("salaryfile.id", "in", delFileIds);
        DynamicObject[] calPersons =
            calPersonHelper.query("salaryfilev.id", new QFilter[] {boIdFilter, taskIdFilter});

        List<Long> delFileHisIds = Arrays.stream(calPersons)
            .map(o -> o.getLong("salaryfilev.id")).collect(Collectors.toList());
        QFilter delFilter = new QFilter("id", "in", delFileHisIds);
        String delFilters = this.getView().getPageCache().get("fileFilters");
        if (delFilters != null) {
          QFilter qFilter = QFilter.of(delFilters);
          e.getQFilters().add(qFilter);
        }
        e.getQFilters().add(delFilter);
        break;
      default:
        break;
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    // Sources other than a Button or Container keep "0", which matches no case and does nothing
    // beyond the base handling.
    String apKey = "0";
    if (evt.getSource() instanceof Button) {
      Button button = (Button) evt.getSource();
      apKey = button.getKey();
    } else if (evt.getSource() instanceof Container) {
      Container container = (Container) evt.getSource();
      apKey = container.getKey();
    }
    BillList addBill = (BillList) this.getControl("addbill");
    BillList updateBill = (BillList) this.getControl("updatebill");
    BillList delBill = (BillList) this.getControl("delbill");
    // 判断添加 更新 删除列表 list选中数据条数
    int addSelectRowSize = addBill.getSelectedRows().size();
    int updateSelectRowSize = updateBill.getSelectedRows().size();
    int delSelectRowSize = delBill.getSelectedRows().size();

    switch (apKey) {
      // 添加人员
      case TO_ADD_AP:
        // Switching lists restyles the left-hand side, activates the matching tab page and updates
        // the tip text.
        changeLeftStyle(apKey, TO_ADD_LABEL, TAB_ADD);
        ((Label) this.getControl(TIP_LABEL)).setText(ResManager
            .loadKDString("以下人员档案符合核算范围，需新增，请确认人员。", "CalRefreshListPlugin_11", SWC_HSAS_FORMPLUGIN));

        break;
      // 更新人员
      case TO_UPDATE_AP:
        changeLeftStyle(apKey, TO_UPDATE_LABEL, TAB_UPDATE);
        ((Label) this.getControl(TIP_LABEL)).setText(ResManager.loadKDString(
            "以下人员档案信息有调整，需更新并储存版本，请确认人员。", "CalRefreshListPlugin_12", SWC_HSAS_FORMPLUGIN));

        break;
      // 删除人员
      case TO_DEL_AP:
        changeLeftStyle(apKey, TO_DEL_LABEL, TAB_DEL);
        ((Label) this.getControl(TIP_LABEL)).setText(ResManager
            .loadKDString("以下人员档案不符合核算范围，需删除，请确认人员。", "CalRefreshListPlugin_13", SWC_HSAS_FORMPLUGIN));

        break;
      // 导出
      case "btnexport":
        // Export needs at least one selected row across the lists; otherwise only a tip is shown.
        if (addSelectRowSize + updateSelectRowSize + delSelectRowSize == 0) {
          this.getView().showTipNotification(ResManager.loadKDString("请勾选需要导出的数据。",
              "CalRefreshListPlugin_3", SWC_HSAS_FORMPLUGIN));
        } else {
          doExport(addSelectRowSize, updateSelectRowSize, delSelectRowSize, addBill, updateBill,
              delBill);
        }
        break;
      // 点击确定
      case "btnok":
        // Confirm first checks the current user's permission on the calculation-person entity and
        // stops with an error notification when it is missing.
        if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
            "hsas_calperson", "2B+P9JO85L/T")) {
          this.getView().showErrorNotification(
              SWCPermissionServiceHelper.getNoPermTips(ResManager
                  .loadKDString("核算名单", "CalRefreshListPlugin_19", SWC_HSAS_FORMPLUGIN),
                  ResManager.loadKDString("更新核算人员", "CalRefreshListPlugin_16",
                      SWC_HSAS_FORMPLUGIN)));
          return;
        }
        // With permission but no selected rows, a tip is shown and nothing is sent.
        if (addSelectRowSize + updateSelectRowSize + delSelectRowSize == 0) {
          this.getView().showTipNotification(ResManager.loadKDString("请勾选需要更新的数据。",
              "CalRefreshListPlugin_4", SWC_HSAS_FORMPLUGIN));
        } else {
          this.doRefresh();
        }
        break;
      default:
        break;
    }
  }

  /**
   * 关闭窗口时清除进度缓存并释放核算任务
   *
   * @param e
   */
  @Override
  public void pageRelease(final EventObject e) {
    // Runs as the page closes: the cached refresh-list progress for this task is always removed.
    IFormView view = this.getView();
    Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("calTaskId");
    ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
    appCache.remove(
        String.format(Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId));
    // The task is released for the refresh operation only while "release" is unset; doRefresh sets
    // it before closing, so a confirmed refresh skips this release.
    if (SWCStringUtils.isEmpty(view.getPageCache().get("release"))) {
      PayrollTaskHelper.release("hsas_calpayrolltask",
          String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());
    }
    super.pageRelease(e);
  }

  /**
   * Keeps the count label in step after a row click changes the selection.
   */
  public void listRowClick(final ListRowClickEvent evt) {
    BillList billList = (BillList) evt.getSource();
    String billKey = billList.getKey();
    changeNumLabelText(billKey);
  }

  /**
   * 改变人员数量Label
   *
   * @param billKey
   */
  private void changeNumLabelText(String billKey) {
    // Total comes from a fresh count query and the selected number from the list's current
    // selection, so the label follows both filtering and selection.
    BillList billList = (BillList) this.getControl(billKey);
    switch (billKey) {
      case "addbill":
        ((Label) this.getControl(TO_ADD_NUM))
            .setText(numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
        // The label is pushed to the client on its own so the rest of the view is not refreshed.
        this.getView().updateView(TO_ADD_NUM);
        break;
      case "updatebill":
        ((Label) this.getControl(TO_UPDATE_NUM))
            .setText(numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
        this.getView().updateView(TO_UPDATE_NUM);
        break;
      case "delbill":
        ((Label) this.getControl(TO_DEL_NUM))
            .setText(numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
        this.getView().updateView(TO_DEL_NUM);
        break;
      default:
        break;
    }
  }

  /**
   * 返回label文字
   *
   * @param total
   * @param select
   * @return
   */
  private String numLabelText(int total, int select) {
    // Fills the localized pattern with the total and selected numbers, e.g. total 30 and select 5
    // give "共30人，已选5人".
    return MessageFormat.format(ResManager.loadKDString("共{0}人，已选{1}人",
        "CalRefreshListPlugin_14", SWC_HSAS_FORMPLUGIN), total, select);
  }

  /**
   * 更新核算人员
   *
   */
  private void doRefresh() {
    // Builds the progress form first, then sends the selected ids to the remote update, and opens
    // the progress form only when the update returns no error code.
    CalPersonListHelper listHelper = new CalPersonListHelper();

    BillList addBill = (BillList) this.getControl("addbill");
    BillList updateBill = (BillList) this.getControl("updatebill");
    BillList delBill = (BillList) this.getControl("delbill");

    Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
    // When the progress form closes, its callback goes to doRefreshBack in the list view plugin.
    CloseCallBack closeCallBack = new CloseCallBack(
        "kd.swc.hsas.formplugin.web.calpersonlist.CalPersonListViewPlugin", "doRefreshBack");
    Map<String, Object> jobFormInfo = new HashMap<>(16);
    jobFormInfo.put("calTaskId", calTaskId);
    String calTaskName = (String) this.getView().getFormShowParameter().getCustomParam("calTaskName");
    String taskName = String.format(Locale.ROOT,
        ResManager.loadKDString("更新核算人员_%s", "CalRefreshListPlugin_5", SWC_HSAS_FORMPLUGIN), calTaskName);
    jobFormInfo.put("taskName", taskName);
    FormShowParameter formShowParameter = listHelper.getProgressView(jobFormInfo,
        "hsas_caldorefreshprog", closeCallBack);

    // 更新核算人员
    List<Long> addSalaryFileHisIds = CalPersonListHelper.getSelectedPkid(addBill);
    List<Long> updateSalaryFileHisIds = CalPersonListHelper.getSelectedPkid(updateBill);
    List<Long> delCalPersonIds = CalPersonListHelper.getSelectedPkid(delBill);
    formShowParameter.setCaption(ResManager.loadKDString("更新核算人员", "CalRefreshListPlugin_16",
        SWC_HSAS_FORMPLUGIN));
    formShowParameter.setCustomParam("calTaskId", calTaskId);
    // The total handed to the progress form is the sum of the three selections, e.g. 3 added, 2
    // updated and 1 deleted give 6.
    formShowParameter.setCustomParam("refreshTotalNum",
        addSalaryFileHisIds.size() + updateSalaryFileHisIds.size() + delCalPersonIds.size());
    String errorCode = (String) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService",
        "updateCalPerson", new Object[] {calTaskId, addSalaryFileHisIds, delCalPersonIds,
            updateSalaryFileHisIds});
    // 更新错误
    if (SWCStringUtils.isNotEmpty(errorCode)) {
      this.getView().showErrorNotification(CalPersonLockEnum.getDesc(errorCode));
      return;
    }
    // The progress form is opened in the parent, and the parent's actions are sent so the client
    // shows it after this view closes.
    this.getView().getParentView().showForm(formShowParameter);
    this.getView().sendFormAction(this.getView().getParentView());
    // Any non-empty value here stops pageRelease from releasing the task when the close below
    // triggers it.
    this.getView().getPageCache().put("release", "false");
    this.getView().close();
  }

  private Map<String, Object> inActiveCustomMap(final String key) {
    // An empty style value clears custom styling, marking a container or label as not active.
    Map<String, Object> ctl = new HashMap<>(16);
    ctl.put("id", key);
    ctl.put("cstyles", "");
    return ctl;
  }

  private Map<String, Object> activeCustomMap(final String key) {
    // Style for an active update or delete container; the add container uses its own active style
    // below.
    Map<String, Object> ctl = new HashMap<>(16);
    ctl.put("id", key);
    ctl.put("cstyles",
        "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICAgIGJvcmRlci1sZWZ0OjNweCBzb2xpZCAndGhlbWVDb2xvcicgIWltcG9ydGFudDtcbiAgICAgIGJhY2tncm91bmQtY29sb3I6IHdoaXRlICFpbXBvcnRhbnQ7XG4gICAgICBib3JkZXItcmlnaHQ6MHB4ICFpbXBvcnRhbnQ7XG4gICAgICBib3JkZXItYm90dG9tOjFweCBzb2xpZCAjZDlkOWQ5ICFpbXBvcnRhbnQ7XG4gICAgICBib3JkZXItdG9wOjFweCBzb2xpZCAjZDlkOWQ5ICFpbXBvcnRhbnQ7XG59In0=");
    return ctl;
  }

  private Map<String, Object> bolderCustomMap(String key) {
    // Style applied to the label of the chosen list in changeLeftStyle.
    Map<String, Object> ctl = new HashMap<String, Object>(16);
    ctl.put("id", key);
    ctl.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgZm9udC13ZWlnaHQ6ODAwO1xufSJ9");
    return ctl;
  }

  private Map<String, Object> addLabelActiveCustomMap(final String key) {
    // Active style used only for the add container.
    Map<String, Object> ctl = new HashMap<>(16);
    ctl.put("id", key);
    ctl.put("cstyles",
        "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgXHRib3JkZXItbGVmdDozcHggc29saWQgJ3RoZW1lQ29sb3InICFpbXBvcnRhbnQ7XG5cdGJhY2tncm91bmQtY29sb3I6IHdoaXRlICFpbXBvcnRhbnQ7XG4gIFx0Ym9yZGVyLXJpZ2h0OjBweCAhaW1wb3J0YW50O1xuICAgIGJvcmRlci1ib3R0b206MXB4IHNvbGlkICNkOWQ5ZDkgIWltcG9ydGFudDtcbn0ifQ==");
    return ctl;
  }

  private void selectAllRows(String billKey) {
    // Selects rows 0 to count-1 by index; a count of 0 builds an empty array, and the count is
    // logged with the list key.
    BillList billList = (BillList) this.getControl(billKey);
    int rowCount = billList.queryBillDataCount();
    int[] indexs = new int[rowCount];
    for (int i = 0; i < rowCount; i++) {
      indexs[i] = i;
    }
    billList.selectRows(indexs);
    logger.info("{} datacount {}", billKey, rowCount);
  }

  private QFilter getQueryFilters(Boolean isAdd) {
    // Parses the cached quick-filter values of the filter container and returns them as one
    // QFilter, or null when the parser yields null.
    HSASCalListFilterParser parser = new HSASCalListFilterParser();
    Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
    FilterContainer filterContainer = this.getControl("filtercontainerap");
    Map<String, List<Map<String, List<Object>>>> filterValues =
        filterContainer.getCachedFilterValues().createMapFilterValues();

    List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>(10);
    // With no quick-filter entry an empty list goes to the parser instead of null.
    if (filterValues.get("fastfilter") != null) {
      fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");
    }
    QFilter[] fFilter = parser.parseFastFilterUseAnd(fastFilter);
    if (fFilter != null) {
      // 如果是添加人员列表
      if (isAdd) {
        QFilter[] addFilters = new QFilter[0];
        // Each parsed condition is turned into text, its field names rewritten, rebuilt, and ANDed
        // into the single filter kept in addFilters, e.g. a condition on filenumber becomes one on
        // number.
        for (QFilter qf : fFilter) {
          // 将过滤字段替换为档案上的字段
          String qfString = qf.toString().replaceAll("filenumber", "number")
              .replaceAll("name", "employee.person.name").replaceAll("empnumber", "employee.empnumber");
          QFilter qFilter = QFilter.of(qfString);
          qFilter = margeFilter(qFilter, addFilters);
          addFilters = new QFilter[] {qFilter};
        }
        return addFilters[0];
      } else { // 如果是更新及删除人员列表 单独处理
        // Update and delete conditions are ANDed after a filter on the current task id.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter = margeFilter(filter, fFilter);
        QFilter[] filters = {filter};
        return filters[0];
      }
    }
    return null;
  }

  /**
   * @Description : 合并Filter
   * @param filter
   * @param filters
   * @return
   */
  private QFilter margeFilter(QFilter filter, QFilter[] filters) {
    // ANDs each filter in the array into the first argument, starting from the first element when
    // that argument is null; e.g. null with [a, b] gives a AND b, and a null array returns the
    // argument unchanged.
    if (filters != null) {
      for (QFilter qFilter : filters) {
        if (filter == null) {
          filter = qFilter;
        } else {
          filter = filter.and(qFilter);
        }
      }
    }
    return filter;
  }

  private void doExport(final int addSelectRowSize, final int updateSelectRowSize,
      final int delSelectRowSize, final BillList addBill, final BillList updateBill,
      final BillList delBill) {
    /* 使用SXSSFWorkbook操作excel */
    SXSSFWorkbook wb = new SXSSFWorkbook();
    // All three sheets query salary-file data by the selected primary keys of their list.
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
    // 添加人员所有行
    if (addSelectRowSize > 0) {
      SXSSFSheet sheet = wb.createSheet(addPerson);
      writerHeader(sheet, wb);
      List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(addBill);
      QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
      // Cell order follows salaryFileColumnFields, not the order of this property list.
      String selectPropertyStr =
          "org.name,payrollgroup.name,modifytime,modifier.name,bsled,datastatus,createtime,creator.name,managingscope.managingscope.name,startpaydate,empgroup.name,adminorg.name,depcytype.name,payrollregion.name,paystatus,hisversion,number,employee.person.name,employee.empnumber,status,bsed,salarycalcstyle.name";
      DynamicObject[] dynamicObjects =
          helper.query(selectPropertyStr, new QFilter[] {idFilter});
      writerContent(sheet, wb.createCellStyle(), dynamicObjects);
    }

    // 更新人员所有行
    if (updateSelectRowSize > 0) {
      SXSSFSheet sheet = wb.createSheet(updatePerson);
      writerHeader(sheet, wb);
      List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(updateBill);
      QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
      String selectPropertyStr =
          "org.name,payrollgroup.name,modifytime,modifier.name,bsled,datastatus,createtime,creator.name,managingscope.managingscope.name,startpaydate,empgroup.name,adminorg.name,depcytype.name,payrollregion.name,paystatus,hisversion,number,employee.person.name,employee.empnumber,status,bsed,salarycalcstyle.name";
      DynamicObject[] dynamicObjects =
          helper.query(selectPropertyStr, new QFilter[] {idFilter});
      writerContent(sheet, wb.createCellStyle(), dynamicObjects);
    }

    // 删除人员所有行
    if (delSelectRowSize > 0) {
      SXSSFSheet sheet = wb.createSheet(delPerson);
      writerHeader(sheet, wb);
      List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(delBill);
      QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
      String selectPropertyStr =
          "org.name,payrollgroup.name,modifytime,modifier.name,bsled,datastatus,createtime,creator.name,managingscope.managingscope.name,startpaydate,empgroup.name,adminorg.name,depcytype.name,payrollregion.name,paystatus,hisversion,number,employee.person.name,employee.empnumber,status,bsed,salarycalcstyle.name";
      DynamicObject[] dynamicObjects =
          helper.query(selectPropertyStr, new QFilter[] {idFilter});
      writerContent(sheet, wb.createCellStyle(), dynamicObjects);
    }

    // 导出文件
    String exportUrl = null;
    try {
      exportUrl = writeFile(wb);
    } catch (IOException ex) {
      logger.error("calperson refreshlist export error", ex);
    } finally {
      try {
        wb.close();
      } catch (IOException e) {
        logger.error("calperson refreshlist export wb close error", e);
      }
    }
    // The download goes through the client proxy, and a successful export is written to the
    // operation log.
    IClientViewProxy clientViewProxy =
        (IClientViewProxy) this.getView().getService(IClientViewProxy.class);

    if (exportUrl != null) {
      clientViewProxy.addAction("download", exportUrl);
      // 增加操作日志
      MultiLangEnumBridge opbridge =
          new MultiLangEnumBridge("导出", "CalRefreshListPlugin_17", SWC_HSAS_FORMPLUGIN);
      MultiLangEnumBridge bridge =
          new MultiLangEnumBridge("导出更新内容成功。", "CalRefreshListPlugin_18", SWC_HSAS_FORMPLUGIN);
      SWCOpLogServiceHelper.addOpLog("hsas",
          "hsas_calperson", "export", opbridge, "", bridge, new String[0]);
    }
  }

  private void writerHeader(SXSSFSheet sheet, SXSSFWorkbook wb) {
    // Header captions come from the add grid's columns, skipping the fseq column, written into row
    // 0 with the bordered header style.
    final ListGridView listGridView = this.getControl(ADD_LIST_GRID_VIEW_AP);
    final List<Control> items = listGridView.getItems();
    CellStyle cellStyle = getHeadColumnStyle(wb);
    final SXSSFRow headRow = getRow(sheet, 0);
    int i = 0;
    for (Control control : items) {
      final ListColumn listColumn = (ListColumn) control;
      if (!SWCStringUtils.equals(listColumn.getListFieldKey(), "fseq")) {
        createCell(headRow, i, cellStyle).setCellValue(listColumn.getCaption().getLocaleValue());
        // Each written column is widened to four times its current width.
        sheet.setColumnWidth(i, sheet.getColumnWidth(i) * 4);
        i++;
      }
    }
  }

  private void writerContent(SXSSFSheet sheet, CellStyle style, DynamicObject[] dynamicObjects) {
    // 设置单元格不自动换行
    style.setWrapText(false);
    for (int i = 0; i < dynamicObjects.length; i++) {
      DynamicObject dy = dynamicObjects[i];
      // 从第1行开始写数据(第0行是表头)
      final SXSSFRow contentRow = getRow(sheet, i + 1);
      List<String> columnFields = CalRefreshListPlugin.salaryFileColumnFields;
      for (int j = 0; j < columnFields.size(); j++) {
        String fieldKey = columnFields.get(j);
        String content = "";
        DynamicObjectType calTask =
            EntityMetadataCache.getDataEntityType("hsas_salaryfile");
        // Combo fields are written as the localized name of the item whose value matches the
        // stored value; with no match the cell is left empty. The paystatus entry matches here
        // through the case-insensitive check.
        if (SWCStringUtils.equals(fieldKey, "status")// 状态
            || SWCStringUtils.equals(fieldKey, "datastatus")// 数据状态
            || SWCStringUtils.equalsIgnoreCase(fieldKey, "payStatus")) {// 支付状态
          // combox先获取itemKey再获取itemValue
          ComboProp taskTypeCombo = (ComboProp) calTask.getProperties().get(fieldKey);
          List<ValueMapItem> comboItems = taskTypeCombo.getComboItems();
          for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(dy.getString(fieldKey))) {
              content = item.getName().getLocaleValue();
            }
          }
        } else if (SWCStringUtils.equals(fieldKey, "bsed") || SWCStringUtils.equals(fieldKey, "bsled")) {
          final Date date = dy.getDate(fieldKey);
          if (date != null) {
            content = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
          }
        } else if (SWCStringUtils.equals(fieldKey, "startpaydate")) {
          final Date date = dy.getDate(fieldKey);
          if (date != null) {
            content = SWCDateTimeUtils.format(date, "yyyy-MM");
          }
        } else {
          // Any other field is written as its string value, field paths included.
          content = dy.getString(fieldKey);
        }
        createCell(contentRow, j, style).setCellValue(content);
      }
    }
  }

  private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
    // Creates the cell at the given column and applies the style before returning it.
    SXSSFCell cell = row.createCell(column);
    cell.setCellStyle(style);
    return cell;
  }

  private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
    // Returns the existing row at that index or creates it, so header and content writes can share
    // rows.
    SXSSFRow row = sheet.getRow(rowIndex);
    if (row == null) {
      row = sheet.createRow(rowIndex);
    }
    return row;
  }

  private void makeSheet(SXSSFWorkbook wb, final CellStyle style, final BillList billList,
      final String sheetName) {
    // Builds one sheet from calculation-person rows with the given ids, using the same header and
    // content writers as doExport.
    SXSSFSheet sheet = wb.createSheet(sheetName);
    this.writerHeader(sheet, wb);
    List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(billList);
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
    QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
    String selectPropertyStr =
        "filenumber,name,empnumber,salaryfilev.bsed,salaryfilev.salarycalcstyle.name";
    DynamicObject[] dynamicObjects =
        helper.query(selectPropertyStr, new QFilter[] {idFilter});
    this.writerContent(sheet, style, dynamicObjects);
  }

  private String writeFile(SXSSFWorkbook wb) throws IOException {

    // Writes the workbook to memory and stores the bytes in the temp file cache, returning the
    // download URL; both streams are closed in finally.
    ByteArrayOutputStream outStream = null;
    ByteArrayInputStream inStream = null;
    try {
      outStream = new ByteArrayOutputStream();
      wb.write(outStream);
      outStream.flush();

      inStream = new ByteArrayInputStream(outStream.toByteArray());
      // The task name comes from the parent view's page cache, not from this form's parameters.
      String calTaskName =
          this.getView().getParentView().getPageCache().get("calTaskName");
      // Month and day are zero-padded, e.g. March 5 gives "0305", forming the MMDD part of the
      // file name.
      LocalDate now = LocalDate.now();
      String date = String.format(Locale.ROOT, "%02d", now.getMonthValue())
          + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
      // 核算名单更新内容导出_核算任务名称_MMDD.xlsx
      String fileName =
          MessageFormat.format(
              ResManager.loadKDString("核算名单更新内容导出_{0}_{1}",
                  "CalRefreshListPlugin_10", SWC_HSAS_FORMPLUGIN),
              calTaskName, date) + EXCEL_SUFFIX;
      // The file is saved in the common temp-file cache with a timeout of 10000, and the returned
      // URL is what the client downloads.
      return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream,
          10000);
    } finally {
      if (null != outStream) {
        outStream.close();
      }
      if (null != inStream) {
        inStream.close();
      }
    }
  }

  private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
    // Header cells get thin borders, a solid 25% grey fill, centered text and no wrapping.
    CellStyle headColumnStyle = wb.createCellStyle();
    headColumnStyle.setWrapText(false);
    headColumnStyle.setBorderBottom(BorderStyle.THIN);
    headColumnStyle.setBorderBottom(BorderStyle.THIN);
    headColumnStyle.setBorderTop(BorderStyle.THIN);
    headColumnStyle.setBorderLeft(BorderStyle.THIN);
    headColumnStyle.setBorderRight(BorderStyle.THIN);
    headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
    headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
    headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    headColumnStyle.setHidden(false);
    return headColumnStyle;
  }

  private void changeLeftStyle(final String apKey, final String labelKey, final String tabKey) {
    // All three containers are reset to the inactive style before the chosen one is highlighted,
    // so only one appears active.
    this.getView().updateControlMetadata(TO_ADD_AP, this.inActiveCustomMap(TO_ADD_AP));
    this.getView().updateControlMetadata(TO_UPDATE_AP, this.inActiveCustomMap(TO_UPDATE_AP));
    this.getView().updateControlMetadata(TO_DEL_AP, this.inActiveCustomMap(TO_DEL_AP));
    if (SWCStringUtils.equals(apKey, TO_ADD_AP)) {
      this.getView().updateControlMetadata(apKey, this.addLabelActiveCustomMap(apKey));
    } else {
      this.getView().updateControlMetadata(apKey, this.activeCustomMap(apKey));
    }
    // All labels are reset the same way, then only the chosen list's label is made bold.
    this.getView().updateControlMetadata(TO_ADD_LABEL, this.inActiveCustomMap(TO_ADD_LABEL));
    this.getView().updateControlMetadata(TO_UPDATE_LABEL, this.inActiveCustomMap(TO_UPDATE_LABEL));
    this.getView().updateControlMetadata(TO_DEL_LABEL, this.inActiveCustomMap(TO_DEL_LABEL));

    this.getView().updateControlMetadata(labelKey, this.bolderCustomMap(labelKey));
    // Activates the tab page that shows the chosen list.
    final Tab tab = this.getControl(TAB);
    tab.activeTab(tabKey);
  }
}
