// Stand-in for the host platform's operation service part that runs an entity's operation plugins:
// the metadata's "opPlugins" (operation key -> plugin classes) name them. The rows (the list's
// selected rows from the store, else the form's data) go through the plugins' validators; the rows
// that pass are handed to beginOperationTransaction, then the operation's standard work runs.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class OpPlugins {
    private OpPlugins() {
    }

    public static OperationResult run(JSONObject meta, String operateKey, OperateOption option, String entity,
        ListSelectedRowCollection selected, DynamicObject data, Supplier<OperationResult> work) {
        JSONObject registered = meta.getJSONObject("opPlugins");
        JSONArray names = registered == null ? null : registered.getJSONArray(operateKey);
        if (names == null) {
            return work.get();
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            DynamicObject stored = Store.get(entity, row.getPrimaryKeyValue());
            if (stored != null) {
                rows.add(stored);
            }
        }
        if (selected.isEmpty() && data != null) {
            rows.add(data);
        }
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (Object name : names) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name.toString())
                    .getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                plugin.setOperationResult(result);
                plugin.onAddValidators(validators);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plugin " + name, e);
            }
        }
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setDataEntities(rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            validator.validate();
            for (OperateErrorInfo error : validator.getErrorInfos()) {
                result.getAllErrorOrValidateInfo().add(error);
                rows.removeIf(row -> String.valueOf(row.getPkValue()).equals(String.valueOf(error.getPkValue())));
            }
        }
        DynamicObject[] valid = rows.toArray(new DynamicObject[0]);
        if (valid.length > 0) {
            // Of the operation plugin events, only onAddValidators and beginOperationTransaction
            // are fired in this stub. The platform's operation service also raises others, such as
            // onPreparePropertys, beforeExecuteOperationTransaction, endOperationTransaction and
            // afterExecuteOperationTransaction, so plugin code in those handlers never runs here.
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, valid));
            }
        }
        OperationResult standard = work.get();
        result.getAllErrorOrValidateInfo().addAll(standard.getAllErrorOrValidateInfo());
        for (DynamicObject row : valid) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        List<String> messages = new ArrayList<>();
        for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
            messages.add(error.getMessage());
        }
        result.setSuccess(messages.isEmpty());
        result.setMessage(messages.isEmpty() ? null : String.join(" ", messages));
        result.setBillCount(selected.isEmpty() ? 1 : selected.size());
        return result;
    }
}
