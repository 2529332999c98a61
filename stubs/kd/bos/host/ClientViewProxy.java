// Stand-in for the host platform: the browser side of a form; each action is printed.
package kd.bos.host;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;

/**
 * Each call only prints its action, never sending anything to a browser, which the platform's
 * client proxy does.
 */
public class ClientViewProxy implements IClientViewProxy {
    @Override
    public void addAction(String action, Object param) {
        Host.print(action, String.valueOf(param));
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        Host.print("client", key + "." + method + Arrays.toString(args));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        Host.print("client", key + "." + property + " = " + value);
    }

    @Override
    public kd.bos.form.control.EntryState getEntryState(String entryKey) {
        return new kd.bos.form.control.EntryState(Forms.ownerOf(this), entryKey);
    }

    @Override
    public void appendRow(String entryKey, java.util.List<Object> rowValues) {
        Host.print("client", entryKey + ".appendRow" + rowValues);
    }

    @Override
    public void setLockState(String entryKey, java.util.Map<String, Object> lockState) {
        Host.print("client", entryKey + ".setLockState " + lockState.get("k") + " row " + lockState.get("r")
            + (Boolean.TRUE.equals(lockState.get("l")) ? " locked" : " unlocked"));
    }
}
