/*
 * Result of parsing a formula: the original text, a form using unique item keys, and an executable
 * form. It also holds eight sets of unique codes, one per dependency type. The sets are final and
 * have no setters; callers fill them through the getters or through getUniqueCodeSet by type
 * prefix, and read them back the same way.
 */
package kd.swc.hsas.common.formula.vo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 公式解析结果：原始表达式、唯一编码表达式、执行表达式及各类依赖项的唯一编码
 */
public class FormulaInfo {
    /**
     * The three code strings are independent fields, set separately and null until set.
     */
    private String originalCode;
    private String uniqueKeyCode;
    private String executeCode;
    /**
     * LinkedHashSet keeps first-insertion order and drops repeated codes, so a dependency
     * referenced twice is listed once.
     */
    private final Set<String> fcUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> slUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> bsUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> spUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> dmUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> acUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> ftUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> bspUniqueCodeSet = new LinkedHashSet<>(16);

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    public Set<String> getSlUniqueCodeSet() {
        return slUniqueCodeSet;
    }

    public Set<String> getBsUniqueCodeSet() {
        return bsUniqueCodeSet;
    }

    public Set<String> getSpUniqueCodeSet() {
        return spUniqueCodeSet;
    }

    public Set<String> getDmUniqueCodeSet() {
        return dmUniqueCodeSet;
    }

    public Set<String> getAcUniqueCodeSet() {
        return acUniqueCodeSet;
    }

    public Set<String> getFtUniqueCodeSet() {
        return ftUniqueCodeSet;
    }

    public Set<String> getBspUniqueCodeSet() {
        return bspUniqueCodeSet;
    }

    /** 按类型前缀（FC、SL、BS、SP、DM、AC、FT、BSP）取依赖集合 */
    public Set<String> getUniqueCodeSet(String type) {
        switch (type) {
            case "FC": return fcUniqueCodeSet;
            case "SL": return slUniqueCodeSet;
            case "BS": return bsUniqueCodeSet;
            case "SP": return spUniqueCodeSet;
            case "DM": return dmUniqueCodeSet;
            case "AC": return acUniqueCodeSet;
            case "FT": return ftUniqueCodeSet;
            default: return bspUniqueCodeSet;
        }
    }
}
