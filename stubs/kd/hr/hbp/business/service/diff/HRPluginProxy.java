// Stand-in for the host platform's class of this name: calls an extension point. No extension is
// registered in this host, so the default plugin answers.
package kd.hr.hbp.business.service.diff;

import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultPlugin;

    HRPluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public <R> R callReplaceIfPresent(Function<T, R> call) {
        return call.apply(defaultPlugin);
    }
}
