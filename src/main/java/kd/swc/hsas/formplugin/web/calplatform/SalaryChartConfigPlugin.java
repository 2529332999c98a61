/*
 * Loads the chart configuration rows for the parent view's payroll group and payroll scene into
 * the chartconfigent entry grid, and saves them back to hsas_calplatformcfg when the OK button is
 * clicked. beforeBindData fills the grid from the enabled stored record, or from the helper's
 * initial rows when there is no record or it has no rows. click validates the grid rows, saves
 * them, refreshes the parent view and closes this form. saveChartConfig either builds a new record
 * with copies of the grid rows or updates stored rows matched by itemname, then writes an
 * operation log entry.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 计算平台 图表配置栏
 */
public class SalaryChartConfigPlugin extends AbstractFormPlugin {

	private static final String KEY_CHARTCONFIGENT = "chartconfigent";
	private static final String KEY_PAYROLLGROUP = "payrollgroup";
	private static final String KEY_PAYROLLSCENE = "payrollscene";
	private static final String KEY_BTNOK = "btnok";
	/**
	 * Used as the minimum number of distinct display names. Four rows with distinct names give a
	 * set size of 4 and pass. If two of four rows share a name, the size is 3 and the check fails.
	 * The check compares against 4, not against the row count.
	 */
	private static final int KEY_SETMAX = 4;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration click() never receives the OK button event.
		this.addClickListeners(KEY_BTNOK);
	}

	@Override
	public void beforeBindData(EventObject e) {
		// The parent view's data entity must carry payrollgroup and payrollscene, so this form
		// only works when opened from a parent with those fields.
		DynamicObject params = (DynamicObject) this.getView().getParentView().getModel().getDataEntity();
		Long payrollgroupId = params.getLong("payrollgroup.id");
		Long payrollSceneId = params.getLong("payrollscene.id");
		SWCDataServiceHelper calPlatformHelper = new SWCDataServiceHelper("hsas_calplatformcfg");
		// Only an enabled record (enable = "1") for this exact group and scene pair is read;
		// queryOne yields null when none matches.
		DynamicObject cfg = calPlatformHelper.queryOne(
				"chartconfigent.itemname,chartconfigent.itemshowname,chartconfigent.isshow,chartconfigent.charttype",
				new QFilter[] { new QFilter("payrollgroup.id", "=", payrollgroupId),
						new QFilter("payrollscene.id", "=", payrollSceneId), new QFilter("enable", "=", "1") });

		if (cfg == null) {// 没查到就赋初始值
			CalPlatformHelper.setInitChartConfig(this.getModel(), KEY_CHARTCONFIGENT);// 用作视图层展示
		} else {
			DynamicObjectCollection chartConfigent = cfg.getDynamicObjectCollection(KEY_CHARTCONFIGENT);
			if (chartConfigent == null || chartConfigent.size() == 0) {
				CalPlatformHelper.setInitChartConfig(this.getModel(), KEY_CHARTCONFIGENT);
			} else {
				for (DynamicObject chartConfig : chartConfigent) {
					// Each stored row is appended as a new grid row, keeping the stored order.
					int rowIndex = this.getModel().createNewEntryRow(KEY_CHARTCONFIGENT);

					this.getModel().setValue("itemname", chartConfig.getString("itemname"), rowIndex);
					this.getModel().setValue("itemshowname", chartConfig.getString("itemshowname"), rowIndex);
					this.getModel().setValue("isshow", chartConfig.getBoolean("isshow"), rowIndex);
					this.getModel().setValue("charttype", chartConfig.getString("charttype"), rowIndex);
				}
			}
		}
		// Clears the changed flag so that filling the grid in code does not count as unsaved user
		// edits.
		this.getView().getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case KEY_BTNOK:
			DynamicObjectCollection currentChartConfigs = this.getModel().getEntryEntity(KEY_CHARTCONFIGENT);
			// 保存按钮
			if (this.validatorChart(currentChartConfigs)) {
				// 校验通过才保存
				this.saveChartConfig(currentChartConfigs);
				// 刷新父界面视图
				this.getView().getParentView().updateView();
				// Sends the parent view's queued refresh actions along with this view's response
				// before the form closes.
				this.getView().sendFormAction(this.getView().getParentView());
				this.getView().close();
			}
			break;
		default:
			break;
		}
	}

	private void saveChartConfig(DynamicObjectCollection currentChartConfigs) {
		DynamicObject params = (DynamicObject) this.getView().getParentView().getModel().getDataEntity();
		DynamicObject payrollGroupDy = params.getDynamicObject(KEY_PAYROLLGROUP);
		DynamicObject payrollSceneDy = params.getDynamicObject(KEY_PAYROLLSCENE);
		// Returns without saving or logging if either reference is missing. click still closes the
		// form afterwards.
		if (SWCObjectUtils.isEmpty(payrollGroupDy) || SWCObjectUtils.isEmpty(payrollSceneDy)) {
			return;
		}
		SWCDataServiceHelper calPlatformHelper = new SWCDataServiceHelper("hsas_calplatformcfg");
		// Unlike the load query, this one has no enable filter, so an existing disabled record for
		// the same pair is updated rather than duplicated.
		DynamicObject cfg = calPlatformHelper.queryOne(
				"payrollgroup,payrollscene,chartconfigent.itemname,chartconfigent.itemshowname,chartconfigent.isshow,chartconfigent.charttype,creator,createtime,modifier,modifytime",
				new QFilter[] { new QFilter("payrollgroup.id", "=", payrollGroupDy.getLong("id")),
						new QFilter("payrollscene.id", "=", payrollSceneDy.getLong("id")) });
		if (cfg == null) {// 走初始化
			cfg = calPlatformHelper.generateEmptyDynamicObject();
			cfg.set(KEY_PAYROLLGROUP, payrollGroupDy);
			cfg.set(KEY_PAYROLLSCENE, payrollSceneDy);
			cfg.set("enable", "1");
			// Number and name concatenate the group and scene values; for example, numbers G01 and
			// S01 give G01S01.
			cfg.set("number", payrollGroupDy.getString("number") + payrollSceneDy.getString("number"));
			cfg.set("name", payrollGroupDy.getString("name") + payrollSceneDy.get("name"));
			cfg.set("status", "A");
			// Called with false for a new record; the update path below calls it with true.
			CalPlatformHelper.setSystemFieldValue(cfg, false);

			DynamicObjectCollection chartConfigs = cfg.getDynamicObjectCollection(KEY_CHARTCONFIGENT);
			if (chartConfigs != null && currentChartConfigs != null) {
				this.setNewEntryData(chartConfigs, currentChartConfigs);
			}
		} else {
			DynamicObjectCollection chartConfigs = cfg.getDynamicObjectCollection(KEY_CHARTCONFIGENT);
			if (chartConfigs == null || chartConfigs.size() == 0) {
				if (currentChartConfigs != null) {
					// chartConfigs may be null here, in which case setNewEntryData copies nothing.
					this.setNewEntryData(chartConfigs, currentChartConfigs);
				}
			} else {
				// Grid rows are matched to stored rows by itemname. A grid row with no stored
				// match is not added, and a stored row with no grid match keeps its old values.
				for (DynamicObject currentChartConfig : currentChartConfigs) {
					for (DynamicObject chartConfig : chartConfigs) {
						if (chartConfig.getString("itemname").equals(currentChartConfig.getString("itemname"))) {
							chartConfig.set("itemname", currentChartConfig.getString("itemname"));
							chartConfig.set("itemshowname", currentChartConfig.getString("itemshowname"));
							chartConfig.set("isshow", currentChartConfig.getBoolean("isshow"));
							chartConfig.set("charttype", currentChartConfig.getString("charttype"));
							break;
						}
					}
				}
			}
			CalPlatformHelper.setSystemFieldValue(cfg, true);
		}
		// Persists the record, then logs the save under the OK button key.
		calPlatformHelper.saveOne(cfg);
		MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("保存成功。", "SalaryChartConfigPlugin_4", "swc-hsas-formplugin");
		MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "SalaryChartConfigPlugin_3", "swc-hsas-formplugin");
		SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_BTNOK, opNameBridge, null, opDescBridge, null);
	}

	private void setNewEntryData(DynamicObjectCollection chartConfigs, DynamicObjectCollection currentChartConfigs) {
		for (DynamicObject currentChartConfig : currentChartConfigs) {
			// The null check sits inside the loop, so a null target collection silently drops
			// every grid row.
			if (chartConfigs != null) {
				DynamicObject newEntry = chartConfigs.addNew();
				newEntry.set("itemname", currentChartConfig.getString("itemname"));
				newEntry.set("itemshowname", currentChartConfig.getString("itemshowname"));
				newEntry.set("isshow", currentChartConfig.getBoolean("isshow"));
				newEntry.set("charttype", currentChartConfig.getString("charttype"));
			}
		}
	}

	/**
	 * 校验图表配置，通过时返回 true
	 */
	private boolean validatorChart(DynamicObjectCollection currentChartConfigs) {
		// Becomes true as soon as any row has isshow checked.
		boolean flag = false;
		boolean nameFlag = true;
		Set<String> nameSet = new HashSet<>();

		for (DynamicObject chartconfig : currentChartConfigs) {
			String showName = chartconfig.getString("itemshowname");
			// The first empty alias shows its error and returns immediately, so the duplicate and
			// visibility checks never run.
			if (StringUtils.isEmpty(showName)) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("请输入显示别名。", "SalaryChartConfigPlugin_0",
								"swc-hsas-formplugin", new Object[0]));
				return false;
			}
			nameSet.add(showName);
			// 判断是否有一项分析项显示
			if (chartconfig.getBoolean("isshow")) {
				flag = true;
			}
		}
		if (nameSet.size() < KEY_SETMAX) {
			nameFlag = false;
			this.getView().showErrorNotification(ResManager.loadKDString("显示别名存在相同的值，请重新输入。", "SalaryChartConfigPlugin_1", "swc-hsas-formplugin",
					new Object[0]));
		}
		// 薪资变化趋势的显示设置至少设置一个
		if (!flag) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("薪资变化趋势的显示设置至少设置一个。", "SalaryChartConfigPlugin_2",
							"swc-hsas-formplugin", new Object[0]));
		}
		// The duplicate-name and no-visible-row errors can both be shown before false is returned.
		return flag && nameFlag;
	}

}
