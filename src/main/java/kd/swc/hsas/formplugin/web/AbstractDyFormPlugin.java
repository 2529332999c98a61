package kd.swc.hsas.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 动态表单插件基类
 */
public abstract class AbstractDyFormPlugin extends AbstractFormPlugin {
}
