// Stand-in for the host platform's class of this name: where and how a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    private StyleCss inlineStyleCss;

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public kd.bos.form.StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    private java.util.Map<String, String> custParam;

    public void setCustParam(java.util.Map<String, String> custParam) {
        this.custParam = custParam;
    }

    public java.util.Map<String, String> getCustParam() {
        return custParam;
    }
}
