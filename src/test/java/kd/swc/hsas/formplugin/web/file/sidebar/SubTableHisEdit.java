package kd.swc.hsas.formplugin.web.file.sidebar;

/**
 * A sub-table history edit as the application's sub-tables declare one: the base class alone.
 */
public class SubTableHisEdit extends AbstractSalaryFileSubTableHisEdit {
}
