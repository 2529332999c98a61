// Stand-in for the host platform's class of this name: the language of the request (zh_CN).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }

    public String getLangTag() {
        return name();
    }

    public java.util.Locale getLocale() {
        return java.util.Locale.SIMPLIFIED_CHINESE;
    }
}
