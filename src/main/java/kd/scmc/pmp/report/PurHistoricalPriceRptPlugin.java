/*
 * Drives the filter panel of a purchase historical price report. It registers itself as the lookup
 * pre-select listener on seven base-data fields, and narrows each lookup list by the chosen
 * purchase organization, operator groups or price source document. beforeBindData fills in
 * defaults: a permitted organization and a one-month date range. It also enables the operator
 * field only when operator groups are set. propertyChanged clears dependent fields when the
 * organization, operator groups or price source change. verifyQuery stops the query until an
 * organization, at least one date and a price source are chosen and the date range passes the
 * helper's check.
 */
package kd.scmc.pmp.report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pmp.business.helper.AppParameterHelper;
import kd.scmc.pmp.business.helper.OperGrpHelper;
import kd.scmc.pmp.business.helper.OrgHelper;
import kd.scmc.pmp.report.helper.PurHistoricalPriceRptHelper;

/**
 * 采购历史价格报表过滤插件
 *
 */
public class PurHistoricalPriceRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these seven controls sends its lookup through beforeF7Select, which switches on
        // the property name; a field added here without a matching case opens with no filter from
        // this plugin.
        BasedataEdit org = this.getView().getControl("orgfield");
        org.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getView().getControl("supplierfield");
        supplier.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getView().getControl("materialfield");
        material.addBeforeF7SelectListener(this);
        BasedataEdit bizoperator = this.getView().getControl("operatorfield");
        bizoperator.addBeforeF7SelectListener(this);
        BasedataEdit bizoperatorgroup = this.getView().getControl("operatorgroupfield");
        bizoperatorgroup.addBeforeF7SelectListener(this);
        BasedataEdit bizdept = this.getView().getControl("deptfield");
        bizdept.addBeforeF7SelectListener(this);
        BasedataEdit biztype = this.getView().getControl("biztypefield");
        biztype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object org = getModel().getValue("orgfield");
        // The organization is filled only when empty, so an existing value is kept; when the user
        // has no permitted purchase organization the field stays empty and verifyQuery stops the
        // query later.
        if (org == null) {
            // 获取有查询权限的采购组织列表
            List<Long> orgList = OrgHelper.getHasPermissionOrg("pur_historicalpricerpt", OrgViewTypeEnum.IS_PURCHASE.getViewType());
            if (orgList != null && orgList.size() > 0) {
                // The current request's organization is preferred if it is in the permitted list;
                // otherwise the first entry in the helper's order is used.
                Long orgId = RequestContext.get().getOrgId();
                if (orgList.contains(orgId))
                    this.getModel().setValue("orgfield", orgId);
                else
                    this.getModel().setValue("orgfield", orgList.get(0));
            }
        }

        // 默认为近一个月
        Object startdate = getModel().getValue("startdate");
        Object enddate = getModel().getValue("enddate");
        // If either date is missing, both are overwritten: the start gets the same day one month
        // back (run on 15 March it gives 15 February) and the end gets today from the time
        // service.
        if (startdate == null || enddate == null) {
            Calendar startMonth = Calendar.getInstance();
            // 取得一个月前日期
            startMonth.add(Calendar.MONTH, -1);
            startMonth.set(Calendar.DATE, startMonth.get(Calendar.DATE));
            // 获取当前系统日期时间，默认为当前日
            getModel().setValue("startdate", startMonth.getTime());
            getModel().setValue("enddate", TimeServiceHelper.today());
        }

        // 只有当录入业务员组有值时，才可查询业务员
        DynamicObjectCollection operateGroup = (DynamicObjectCollection) this.getModel()
                .getValue("operatorgroupfield");
        // This mirrors changeOperatorGroup, so the operator field's enabled state matches any
        // group value already present before binding.
        if (operateGroup == null || operateGroup.size() == 0) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"operatorfield"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"operatorfield"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        // 取当前采购组织
        DynamicObject org = ((DynamicObject) this.getModel().getValue("orgfield"));

        switch (key) {
            case "orgfield":
                List<Long> orgList = OrgHelper.getHasPermissionOrg("pur_historicalpricerpt",
                        OrgViewTypeEnum.IS_PURCHASE.getViewType());
                // This replaces the list filter with the same permission list used for the default
                // organization in beforeBindData.
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                break;
            case "supplierfield":// 供应商
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择采购组织。",
                            "PurHistoricalPriceRptPlugin_0", "scmc-pm-report"));
                    e.setCancel(true);
                } else {
                    // The filter starts from an always-true condition and ANDs in the platform's
                    // base-data filter for suppliers available to the chosen organization.
                    QFilter supplierFilter = QFilter.of("1=1");
                    QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier",
                            (Long) org.getPkValue());
                    supplierFilter.and(filter);
                    formShowParameter.getListFilterParameter().setFilter(supplierFilter);
                    formShowParameter.setShowApproved(false);
                }
                break;
            case "materialfield":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择采购组织。",
                            "PurHistoricalPriceRptPlugin_0", "scmc-pm-report"));
                    e.setCancel(true);
                } else {
                    QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",
                            Long.valueOf(org.getPkValue().toString()));
                    // Unlike the supplier case, this appends to the list's existing filters rather
                    // than replacing them, and passes the organization id to the list as the
                    // useOrg custom parameter.
                    formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                    formShowParameter.setCustomParam("useOrg", org.getPkValue().toString());
                    formShowParameter.setShowApproved(false);
                }
                break;
            case "operatorgroupfield":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择采购组织。",
                            "PurHistoricalPriceRptPlugin_0", "scmc-pm-report"));
                    e.setCancel(true);
                } else {
                    long userId = UserServiceHelper.getCurrentUserId();
                    List<Long> orgGrpList = PurHistoricalPriceRptHelper.getOperatorGroupByOrg(Long.parseLong(org.getPkValue().toString()));
                    // The organization's application parameter sets the scope: when it is Boolean
                    // true, only groups containing the current user are offered; when it is false,
                    // null or not a Boolean, all groups of the organization are offered.
                    Object operatorGroupIsolate = AppParameterHelper.getPmAppParameter(Long.parseLong(org.getPkValue().toString()), "foperatorgroupisolate");
                    if (operatorGroupIsolate instanceof Boolean && (boolean) operatorGroupIsolate) {
                        Set<Long> user = new HashSet<>();
                        user.add(userId);
                        QFilter f = new QFilter("id", "in", OperGrpHelper.getOperatorGroupByUser((Long) org.getPkValue(), user));
                        formShowParameter.getListFilterParameter().setFilter(f);
                    } else {
                        QFilter f = new QFilter("id", "in", orgGrpList);
                        formShowParameter.getListFilterParameter().setFilter(f);
                    }
                }
                break;
            case "operatorfield":
                // Operators are offered only from the chosen groups, so the lookup is cancelled
                // with a tip while no group is selected.
                DynamicObjectCollection operateGroup = (DynamicObjectCollection) this.getModel().getValue("operatorgroupfield");
                if (operateGroup == null || operateGroup.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择采购组。",
                            "PurHistoricalPriceRptPlugin_2", "scmc-pm-report"));
                    e.setCancel(true);
                } else {
                    List<Long> groups = getBaseDataPkIds(operateGroup);
                    filterOperatorsByGroups(groups, formShowParameter);
                }
                break;
            case "deptfield":
                // The department lookup only requires an organization; no list filter is added.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择采购组织。",
                            "PurHistoricalPriceRptPlugin_0", "scmc-pm-report"));
                    e.setCancel(true);
                }
                break;
            case "biztypefield":
                // Business type needs a price source document first; propertyChanged clears it
                // when that source is emptied.
                Object value = getModel().getValue("pricesourceentityfield");
                if (value == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择价格来源单据。",
                            "PurHistoricalPriceRptPlugin_3", "scmc-pm-report"));
                    e.setCancel(true);
                } else {
                    formShowParameter.setShowApproved(false);
                }
                break;
        }
    }

    /**
     * 发生改变时的清楚相关联模块的数据
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so the event must carry at least one.
        Object newValue = changeData[0].getNewValue();

        switch (key) {
            // Every field whose lookup is narrowed by the organization is cleared, so no value
            // chosen under another organization stays behind.
            case "orgfield":
                // 当改变采购组织时，清除掉关联字段的值
                this.getModel().setValue("materialfield", null);
                this.getModel().setValue("supplierfield", null);
                this.getModel().setValue("operatorfield", null);
                this.getModel().setValue("operatorgroupfield", null);
                this.getModel().setValue("deptfield", null);
                break;
            case "operatorgroupfield":
                changeOperatorGroup((DynamicObjectCollection) newValue);
                break;
            case "pricesourceentityfield":
                // Only emptying the price source clears the business type; switching to a
                // different source keeps it.
                if (newValue == null) {
                    this.getModel().setValue("biztypefield", null);
                }
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The checks run in the order organization, dates, range, price source; the first one that
        // fails shows its tip and returns false.
        super.verifyQuery(queryParam);
        // 校验采购组织
        FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("orgfield");
        DynamicObject priceEntity = filter.getDynamicObject("pricesourceentityfield");

        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择采购组织。",
                    "PurHistoricalPriceRptPlugin_0", "scmc-pm-report"));
            return false;
        }

        // 判断最早确认日期和最晚确认日期不能超过12个月
        Date startdate = filter.getDate("startdate");
        Date enddate = filter.getDate("enddate");
        // Only the case where both dates are empty is rejected; with just one date set, the range
        // check below is skipped.
        if (startdate == null && enddate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择日期。",
                    "PurHistoricalPriceRptPlugin_5", "scmc-pm-report"));
            return false;
        }
        if (startdate != null && enddate != null) {
            // The helper decides from the two dates whether the span fits within the one-year
            // limit.
            boolean timeRange = PurHistoricalPriceRptHelper.getTimeRange(startdate, enddate);
            if (!timeRange) {
                this.getView().showTipNotification(ResManager.loadKDString("所选的日期范围超过一年，请重新选择。",
                        "PurHistoricalPriceRptPlugin_4", "scmc-pm-report"));
                return false;
            }
        }
        if (priceEntity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择价格来源单据。",
                    "PurHistoricalPriceRptPlugin_3", "scmc-pm-report"));
            return false;
        }
        return true;
    }

    /**
     * 业务员组变化时清空业务员字段；业务员组为空时设置业务员不可输入，否则可输入
     */
    private void changeOperatorGroup(DynamicObjectCollection operatorGroup) {
        // Both branches clear the operator because the groups it was picked from have changed;
        // only the enabled state differs.
        if (operatorGroup == null || operatorGroup.size() == 0) {
            this.getModel().setValue("operatorfield", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"operatorfield"});
        } else {
            this.getModel().setValue("operatorfield", null);
            this.getView().setEnable(Boolean.TRUE, new String[]{"operatorfield"});
        }
    }

    /**
     * 获取基础资料ids
     */
    private static List<Long> getBaseDataPkIds(DynamicObjectCollection col) {
        if (col == null || col.size() < 1) {
            // An empty collection yields null, not an empty list. filterOperatorsByGroups treats
            // null and empty the same way.
            return null;
        }
        List<Long> pkIds = new ArrayList<>(col.size());
        for (int i = 0; i < col.size(); i++) {
            DynamicObject baseData = col.get(i);
            // Each entry is a multi-select row whose fbasedataid_id holds the selected group's id,
            // cast here to Long.
            pkIds.add((Long) baseData.get("fbasedataid_id"));
        }
        return pkIds;
    }

    /**
     * 根据业务员组获取业务员
     */
    private static void filterOperatorsByGroups(List<Long> list, ListShowParameter showParameter) {
        // A null or empty group list gives the always-false filter 1!=1, so the list shows no
        // operators rather than all of them.
        if (list != null && list.size() > 0) {
            QFilter filter = new QFilter("operatorgrpid", "in", list);
            showParameter.getListFilterParameter().setFilter(filter);
        } else {
            QFilter filter = QFilter.of("1!=1");
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }
}
