// Stand-in for the host platform's class of this name: returns the given text, with {0}-style
// arguments filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%s") && !text.contains("{0}")) {
            return String.format(text, args);
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    /**
     * Fixed here; the platform gives the user's current language.
     */
    public static String getLanguage() {
        return "zh_CN";
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String project) {
        return new kd.bos.dataentity.entity.LocaleString(loadKDString(text, resourceId, project));
    }
}
