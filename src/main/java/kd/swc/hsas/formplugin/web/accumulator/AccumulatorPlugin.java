/*
 * Checks the accumulator edit form before its operations run, using confirm boxes whose answers
 * come back through confirmCallBack. Save, disable and entry-row deletes follow a two-pass
 * pattern: beforeDoOperation cancels the operation and shows a confirm box, and on Yes the
 * callback either deletes the selected rows itself or invokes the operation again with a marker
 * option that the next pass detects. Save and submit first require a filled item name on every row
 * of both entries. Audit and save also check the member entry's row count. New dimension rows are
 * refused once the entry reaches a set limit.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import java.text.MessageFormat;
import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.common.constants.AccumulatorConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 累加器维护<br>
 */
public class AccumulatorPlugin extends SWCDataBaseEdit {

	private static final String DELETE_ACCDIM_ENTRY = "deleteAccDimEntry";

	private static final String DELETE_ACCMEM_ENTRY = "deleteAccMemEntry";

	/**
	 * Used as both a callback id and a save option variable whose presence skips the empty-member
	 * check on the second save pass.
	 */
	public static final String SAVE_ACC_MEM_ENTRY = "saveAccMemEntry";

	private static final String SAVE_OPKEY = "save";

	/**
	 * Used as both a callback id and a disable option variable that marks the disable as
	 * confirmed.
	 */
	private static final String DISABLE_ACC = "disable_acc";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 执行某一个具体操作前，执行此事件。可根据不同操作分别进行不同的校验和提示操作
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();

		switch (operateKey) {
			case "newentry_accdimension":
				checkAccDimensonCount(args);
				break;
			case "deleteentry_accdimension":
				accDimDelEntryConfirm();
				// The platform's own row delete is always cancelled, even when no rows are
				// selected and no box appears. The rows are removed only by confirmCallBack.
				args.setCancel(true);
				break;
			case "deleteentry_accmember":
				accMumberDelEntryConfirm();
				args.setCancel(true);
				break;
			case SAVE_OPKEY:
				// The || short-circuits, so when a dimension row fails, the member rows are not
				// checked and only dimension messages appear.
				if (!checkAccDimEntry() || !checkAccMemEntry()) {
					args.setCancel(true);
				} else {
					saveAccumulatorConfirm(operate, args);
				}
				break;
			case "submit":
				// Submit runs the same row checks as save but has no empty-member confirm step.
				if (checkAccDimEntry() && checkAccMemEntry()) {
					return;
				}
				args.setCancel(true);
				break;
			case "audit":
				auditAccumulatorConfirm(args);
				break;
			case "disable":
				disableConfirm(operate, args);
				break;
			case "delete":
				// Same delete option as the list plugin: hsas_cumulaterecord under
				// ignorerefentityids.
				operate.getOption().setVariableValue("ignorerefentityids",
						"hsas_cumulaterecord");
				break;
			default:
		}
	}

	// 校验累加成员，涉及到保存和提交操作
	private boolean checkAccMemEntry() {
		DynamicObjectCollection dynamicObjects = this.getView().getModel().getEntryEntity
				("accmemberentry");
		boolean flag = true;
		// An empty entry passes. Otherwise every row is checked without stopping at the first
		// failure, so each empty row gets its own notification.
		if (dynamicObjects.isEmpty()) {
			return flag;
		}
		for (int i = 0; i < dynamicObjects.size(); i++) {
			String memItem = (dynamicObjects.get(i)).getString("accmemberitem");
			if (SWCStringUtils.isEmpty(memItem)) {
				String msg = ResManager.loadKDString( "第{0}行，累加成员项目名称不能为空。",
						"AccumulatorPlugin_5", "swc-hsas-formplugin", new Object[] {});
				// The index is zero-based but the message is one-based, so a blank item at index 0
				// is reported as row 1.
				msg = MessageFormat.format(msg, i + 1);
				this.getView().showTipNotification(msg);
				flag = false;
			}
		}
		return flag;
	}

	private boolean checkAccDimEntry() {
		// 校验累加子维度，涉及到保存和提交操作
		DynamicObjectCollection accdimitementry = this.getView().getModel().getEntryEntity
				("accdimitementry");
		boolean flag = true;
		if (accdimitementry.isEmpty()) {
			return flag;
		}
		for (int i = 0; i < accdimitementry.size(); i++) {
			String dimItem = (accdimitementry.get(i)).getString("dimitem");
			if (SWCStringUtils.isEmpty(dimItem)) {
				// 子维度行分录为空
				this.getView()
						.showTipNotification(
								MessageFormat.format(
										ResManager.loadKDString("第{0}行，累加子维度项目名称不能为空。",
												"AccumulatorPlugin_6", "swc-hsas-formplugin",
												new Object[] {}), i + 1));
				flag = false;
			}
		}
		return flag;
	}

	private void auditAccumulatorConfirm(BeforeDoOperationEventArgs args) {
		DynamicObjectCollection accMemberEntry = (DynamicObjectCollection) this.getModel()
				.getEntryEntity("accmemberentry");
		// Audit has no draft exception: a member entry at or below this count always cancels the
		// audit.
		if (accMemberEntry.size() <= AccumulatorConstants.ACCMEMCOUNT_0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("非暂存状态下，累加成员分录不能为空。",
							"AccumulatorPlugin_4", "swc-hsas-formplugin", new Object[] {}));
			args.setCancel(true);
		}
	}

	private void disableConfirm(FormOperate operate, BeforeDoOperationEventArgs args) {
		RefObject<String> afterConfirm = new RefObject<>();

		// Only the option's presence matters. On the re-invoked disable it is set, so no box is
		// shown and the operation runs.
		if (!operate.getOption().tryGetVariableValue(DISABLE_ACC, afterConfirm)) {
			args.setCancel(true);
			String msg = ResManager.loadKDString("禁用后，将导致累加器不可用。是否继续？","AccumulatorPlugin_3",
					"swc-hsas-formplugin", new Object[] {});
			this.getView().showConfirm(MessageFormat.format(msg, Integer.valueOf(1)),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DISABLE_ACC));
		}
	}

	private void saveAccumulatorConfirm(FormOperate operate, BeforeDoOperationEventArgs args) {
		RefObject<String> afterConfirm = new RefObject<>();

		// If the option is set, this save was re-invoked after the user confirmed, so the
		// member-count check is skipped entirely.
		if (!operate.getOption().tryGetVariableValue(SAVE_ACC_MEM_ENTRY, afterConfirm)) {
			DynamicObjectCollection accMemberEntry = (DynamicObjectCollection) this.getModel()
					.getEntryEntity("accmemberentry");
			DynamicObject dataEntity = this.getModel().getDataEntity();
			String status = dataEntity.getString("status");
			if (accMemberEntry.size() <= AccumulatorConstants.ACCMEMCOUNT_0) {
				// 非暂存状态直接提示，暂存状态下询问用户是否继续保存
				args.setCancel(true);
				// Only status A may save without members, after confirmation. Any other status
				// just cancels and shows a tip.
				if (!SWCStringUtils.equals("A", status)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("非暂存状态下，累加成员分录不能为空。",
									"AccumulatorPlugin_4", "swc-hsas-formplugin", new Object[] {}));
					return;
				}
				String msg = ResManager.loadKDString("您未维护累加成员。是否继续？","AccumulatorPlugin_2",
						"swc-hsas-formplugin", new Object[] {});
				this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(SAVE_ACC_MEM_ENTRY));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();

		switch (callBackId) {
			case DELETE_ACCDIM_ENTRY:
				if (MessageBoxResult.Yes.equals(result)) {
					EntryGrid entryGrid = this.getControl("accdimitementry");
					// Selected rows are read again when the box closes rather than kept from when
					// it opened, so the grid's current selection is what gets deleted.
					int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
					getModel().deleteEntryRows("accdimitementry", selectedRows);
				}
				break;
			case DELETE_ACCMEM_ENTRY:
				if (MessageBoxResult.Yes.equals(result)) {
					EntryGrid entryGrid = this.getControl("accmemberentry");
					int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
					getModel().deleteEntryRows("accmemberentry", selectedRows);
				}
				break;
			case SAVE_ACC_MEM_ENTRY:
				if (MessageBoxResult.Yes.equals(result)) {
					DynamicObject obj = this.getModel().getDataEntity();
					String status = obj.getString("status");
					OperateOption operateOption = OperateOption.create();
					// The re-invoked save carries this marker, so saveAccumulatorConfirm skips its
					// check. It also carries the current status. The row checks in
					// beforeDoOperation still run again.
					operateOption.setVariableValue(SAVE_ACC_MEM_ENTRY, "true");
					operateOption.setVariableValue("status", status);
					this.getView().invokeOperation(SAVE_OPKEY, operateOption);
				}
				break;
			case DISABLE_ACC:
				if (MessageBoxResult.Yes.equals(result)) {
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue(DISABLE_ACC, "true");
					this.getView().invokeOperation("disable", operateOption);
				}
				break;
			default:
				break;
		}
	}

	// 删除累加成员分录
	private void accMumberDelEntryConfirm() {
		EntryGrid entryGrid = this.getControl("accmemberentry");
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		// With no rows selected no box is shown, and since the caller already cancelled, the
		// action does nothing.
		if (selectedRows.length > 0) {
			String msg = ResManager.loadKDString("你已选择%s条记录，删除后无法恢复，是否继续？",
					"AccumulatorPlugin_1", "swc-hsas-formplugin", new Object[] {});
			// %s gets the selection size, so two selected rows give "2" in the message.
			msg = String.format(Locale.ROOT, msg, selectedRows.length);
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(DELETE_ACCMEM_ENTRY));
		}
	}

	// 删除累加器维度明细分录
	private void accDimDelEntryConfirm() {
		EntryGrid entryGrid = this.getControl("accdimitementry");
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		if (selectedRows.length > 0) {
			String msg = ResManager.loadKDString("你已选择%s条记录，删除后无法恢复，是否继续？",
					"AccumulatorPlugin_1", "swc-hsas-formplugin", new Object[] {});
			msg = String.format(Locale.ROOT, msg, selectedRows.length);
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(DELETE_ACCDIM_ENTRY));
		}
	}

	private void checkAccDimensonCount(BeforeDoOperationEventArgs args) {
		// 涉及到点击新增按钮
		DynamicObjectCollection collection = this.getModel()
				.getEntryEntity("accdimitementry");
		// Adding is refused once the dimension row count reaches ACCDIMCOUNT_5; the row count is
		// taken before the new row is added.
		if (collection.size() >= AccumulatorConstants.ACCDIMCOUNT_5) {
			args.setCancel(true);
			this.getView().showTipNotification(
					ResManager.loadKDString("已有5个累加维度，不允许再添加新累加维度。",
							"AccumulatorPlugin_0", "swc-hsas-formplugin", new Object[] {}));
		}
	}
}
