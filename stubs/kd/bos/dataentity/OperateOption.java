// Stand-in for the host platform's class of this name: the named variables handed to an operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        String value = variables.get(name);
        return value == null ? defaultValue : value;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public <T> boolean tryGetVariableValue(String name, RefObject<T> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue((T) variables.get(name));
        return true;
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
