/*
 * Immutable fragment of original formula text. It holds a type, which is one of four constants,
 * and its text, and reports whether it is a line or block comment.
 */
package kd.swc.hsas.common.formula.vo;

/**
 * 原始公式片段：代码、字符串或注释
 */
public class OriginalNode {
    /**
     * Values for type. The constructor does not check that a given type is one of them.
     */
    public static final String CODE = "code";
    public static final String STRING = "string";
    public static final String LINE_COMMENT = "linecomment";
    public static final String BLOCK_COMMENT = "blockcomment";

    private final String type;
    private final String text;

    public OriginalNode(String type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * The constant is on the left of equals, so a null type simply gives false. Code and string
     * fragments also give false.
     */
    public boolean isComment() {
        return LINE_COMMENT.equals(type) || BLOCK_COMMENT.equals(type);
    }
}
