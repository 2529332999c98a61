// Stand-in for the host platform's class of this name: the settings of one import run, its options by key
// (importtype, KeyFields) as the import start page gave them.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {
    private final Map<String, Object> option = new HashMap<>();

    public Map<String, Object> getOption() {
        return option;
    }
}
