// Stand-in for the host platform's class of this name: the text in several languages that a
// data entity's multi-language field holds.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String value) {
        super(value);
    }

    /** An empty text, in no language. */
    public OrmLocaleValue() {
    }
}
