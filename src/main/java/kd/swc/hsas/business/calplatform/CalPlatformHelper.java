/*
 * Utilities for the payroll workbench. They restrict the scene selector to one payroll group, add
 * org permission filters, build the placeholder page shown in a container when there is no data,
 * seed chart settings rows, and stamp creator and modifier fields. Each method changes an object
 * the caller hands in (event, filter list, data model or record) in place. The exception is
 * getEmptyPage, which returns a new show parameter.
 */
package kd.swc.hsas.business.calplatform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.common.enums.SalaryChartEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 核算平台（薪资工作台）帮助类
 */
public class CalPlatformHelper {

    /** 查询权限项 */
    private static final String PERM_VIEW = "47150e89000000ac";

    /**
     * 薪资核算场景F7：只列出所选核算组下的场景
     */
    public static ListShowParameter beforeCalRuleSelect(BeforeF7SelectEvent evt, DynamicObject payrollgroup,
        IFormView view) {
        // Reloads the group by key to read its scene entries. If the group is not found or has no
        // scenes, the in filter is built from an empty id list.
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(payrollgroup.getPkValue());
        List<Long> sceneIds = new ArrayList<>(10);
        if (group != null) {
            for (DynamicObject entry : group.getDynamicObjectCollection("payrollsceneentry")) {
                DynamicObject scene = entry.getDynamicObject("payrollscene");
                if (scene != null) {
                    sceneIds.add(scene.getLong("id"));
                }
            }
        }
        evt.addCustomQFilter(new QFilter("id", "in", sceneIds));
        // Returns the event's own show parameter, cast to a list parameter, so changes to it apply
        // to the same selector page.
        return (ListShowParameter) evt.getFormShowParameter();
    }

    /**
     * 核算组、核算场景的权限过滤：薪资日程页签（1）按薪资日程的查询权限，其余页签按核算任务的查询权限，限于有权组织
     */
    public static void addGroupOrSceneAuthFilter(List<QFilter> filters, String tabType, boolean isGroup) {
        // A null tab type is treated like tab 1.
        String entity = "1".equals(tabType) || tabType == null ? "hsas_payschedule" : "hsas_calpayrolltask";
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", entity, PERM_VIEW);
        // With permission for all orgs, no filter is added; otherwise rows are limited to the org
        // ids in the permission result.
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * 无数据时嵌入容器的提示页
     */
    public static FormShowParameter getEmptyPage(String msg, String targetKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_calplatformempty");
        parameter.setCustomParam("msg", msg);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        return parameter;
    }

    /**
     * 薪酬统计图的默认设置：全部数据项显示，合计用柱状、人均用折线
     */
    public static void setInitChartConfig(IDataModel model, String entryKey) {
        for (SalaryChartEnum item : SalaryChartEnum.values()) {
            // Adds one row per chart enum value, in enum order; a sum type is drawn as bar and
            // every other type as line. Rows are appended, so calling this on a model that already
            // has rows adds a second set.
            int row = model.createNewEntryRow(entryKey);
            model.setValue("itemname", item.getCode(), row);
            model.setValue("itemshowname", item.getName(), row);
            model.setValue("isshow", Boolean.TRUE, row);
            model.setValue("charttype", "sum".equals(item.getType()) ? "bar" : "line", row);
        }
    }

    /**
     * 系统字段：新增时写创建人、创建时间，新增和修改都写修改人、修改时间
     */
    public static void setSystemFieldValue(DynamicObject dy, boolean isUpdate) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // Example: on a new record (isUpdate=false) all four fields get the same user and instant.
        // With isUpdate=true, creator and createtime keep their old values.
        if (!isUpdate) {
            dy.set("creator", userId);
            dy.set("createtime", now);
        }
        dy.set("modifier", userId);
        dy.set("modifytime", now);
    }
}
