/*
 * Reads the pay person id handed to a form through its show parameter.
 */
package kd.swc.hsas.business.person;

import kd.bos.form.IFormView;

/**
 * 计薪人员帮助类
 */
public class PersonHelper {

    /**
     * 页面参数 personid 中的计薪人员id，没有时为null
     */
    public static Long getPersonId(IFormView view) {
        Object personId = view.getFormShowParameter().getCustomParam("personid");
        // Going through String.valueOf accepts both numeric and text parameters; non-numeric text
        // makes Long.valueOf throw NumberFormatException.
        return personId == null ? null : Long.valueOf(String.valueOf(personId));
    }
}
