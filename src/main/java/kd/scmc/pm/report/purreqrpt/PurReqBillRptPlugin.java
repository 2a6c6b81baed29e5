/*
 * Drives the purchase requisition report's filter panel: it fills defaults, scopes and guards the
 * lookup lists, validates input, and hands the chosen values on to the query. When the form opens,
 * beforeBindData defaults the organization and the date range. registerListener routes lookups on
 * four fields to beforeF7Select, which limits each list according to the chosen organizations.
 * Changing the organization in propertyChanged clears the fields whose lists depend on it. Before
 * a query runs, verifyQuery demands an organization and both dates, and then beforeQuery copies
 * seven filter values into the custom parameters that PurReqBillRptHandle.getFilters reads.
 */
package kd.scmc.pm.report.purreqrpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.report.helper.PurRptHelper;
import kd.scmc.pm.utils.DateUtil;

public class PurReqBillRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{


	public void registerListener(EventObject e) {
		super.registerListener(e);
		IReportView view = this.getView();
		// Each control is looked up by key and may be absent from the form, hence the null checks.
		// applymanfield gets no listener, so its lookup list is not scoped here.
		BasedataEdit org = view.getControl("orgfield");
		if (org != null) {
			org.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit reqDept = view.getControl("reqdeptfield");
		if(reqDept != null) {
			reqDept.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit material = view.getControl("materialfield");
		if(material != null) {
			material.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit project = view.getControl("projectfield");
		if(project != null) {
			project.addBeforeF7SelectListener(this);
		}
	}
	
	
	public void beforeBindData(EventObject e) {
		IDataModel model = getModel();
        // Defaults are filled only while a field is still empty, so values already on the model
        // are kept.
        DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("orgfield");
        if (org == null || org.size() == 0) {
            // 请购组织为主业务组织，设置主组织缺省值
            long orgId = RequestContext.get().getOrgId();
            // The default organization is chosen from the organizations the user may see for this
            // report form, together with the current request's organization id. If no default
            // results, the field stays empty and verifyQuery will block the query.
            List<Long> hasPermissionOrgList = OrgHelper.getHasPermissionOrg(getView().getFormShowParameter().getFormId(), OrgViewTypeEnum.IS_ORGUNIT.getViewType());
            Long defaultOrg = PurRptHelper.getDefaultOrg(hasPermissionOrgList, orgId);
            if (defaultOrg != null) {
                getModel().setValue("orgfield", new Object[]{defaultOrg});
            }
        }
        //请购日期范围，默认为当天零点至当前时间
        Date now = new Date();
        // For example, opening the report at 14:30 gives a range from the start of today to
        // exactly 14:30, not to the end of the day.
        if(model.getValue("startdatefield") == null) {
        	model.setValue("startdatefield", DateUtil.getStartOfDay(now));
        }
        if(model.getValue("enddatefield") == null) {
        	model.setValue("enddatefield", now);
        }
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = getModel();
		String field = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is inspected.
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		switch(field) {
		case "orgfield":
			// Picking the same non-null organization again leaves the dependent fields alone. Any
			// other change, including clearing the organization, falls through and resets them.
			if (newValue != null && newValue.equals(oldValue)) {
				return;
			}
			// 请购部门
			if (model.getValue("reqdeptfield") != null) {
				// Department, material and project lookups are scoped by the chosen organizations
				// in beforeF7Select, so values picked under the old organization are cleared
				// rather than kept outside the new scope.
				model.setValue("reqdeptfield", null);
			}
			
			// 物料 
			if (model.getValue("materialfield") != null) {
				model.setValue("materialfield", null);
			}
			
			// 项目
			if (model.getValue("projectfield") != null) {
				model.setValue("projectfield", null);
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * 重写F7事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		
		// 控制录入界面基础资料查找域范围  
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		//请购组织
		DynamicObjectCollection org = (DynamicObjectCollection) getModel().getValue("orgfield");
		// Organization ids are gathered before the switch. With no organization selected the list
		// is empty, but the three dependent cases return before using it in that situation.
		List<Long> listOrgId = null;
		if (org != null) {
			listOrgId = PurRptHelper.getAllOrg(org, false);
		} else {
			listOrgId = new ArrayList<>();
		}
		
		switch (fieldKey) {
		case "orgfield":
			List<Long> orgList = OrgHelper.getHasPermissionOrg(getView().getFormShowParameter().getFormId(), OrgViewTypeEnum.IS_ORGUNIT.getViewType());
			// The organization list itself is restricted to the organizations the user has
			// permission to see for this report form.
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
			break;
		case "reqdeptfield":
			if (org == null || org.size() == 0) { // 请购组织为空时，给出提示
				showOrgTipNotification(beforeF7SelectEvent);
				return;
			}
			QFilter deptFilter = PurRptHelper.getBaseDataFilter("bos_adminorg", listOrgId);
            showParameter.setShowApproved(false);
			if (deptFilter != null) {
                // The department filter is appended to the list's existing QFilters, whereas
                // material and project below replace the list filter through setFilter.
                showParameter.getListFilterParameter().getQFilters().add(deptFilter);
            }
			break;
		case "materialfield":
			if (org == null || org.size() == 0) { // 请购组织为空时，给出提示
				showOrgTipNotification(beforeF7SelectEvent);
				return;
			}
			QFilter materialFilter = PurRptHelper.getBaseDataFilter("bd_material", listOrgId);
			if (materialFilter != null) {
				showParameter.getListFilterParameter().setFilter(materialFilter);
            }
            showParameter.setShowApproved(false);
			break;
		case "projectfield":
			if (org == null || org.size() == 0) { // 请购组织为空时，给出提示
				showOrgTipNotification(beforeF7SelectEvent);
				return;
			}
			QFilter projectFilter = PurRptHelper.getBaseDataFilter("bd_project", listOrgId);
			if (projectFilter != null) {
				showParameter.getListFilterParameter().setFilter(projectFilter);
            }
             showParameter.setShowApproved(false);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		// Returning false stops the query and leaves the tip showing.
		DynamicObjectCollection org = filter.getDynamicObjectCollection("orgfield");
		if (org == null || org.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需求组织。", "PurReqBillRptPlugin_0", "scmc-pm-report"));
			return false;
		}

		Date startDate = filter.getDate("startdatefield");
		Date endDate = filter.getDate("enddatefield");
		if (startDate == null || endDate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择日期。", "PurReqBillRptPlugin_1", "scmc-pm-report"));
			return false;
		}
		return true;
	}
	
	
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		FilterInfo  filterInfo = queryParam.getFilter();
		// These keys must match the ones read in PurReqBillRptHandle.getFilters. An empty or
		// missing value makes the handle skip that condition.
		queryParam.getCustomParam().put("orgfield", filterInfo.getValue("orgfield"));  //请购组织
		queryParam.getCustomParam().put("applymanfield", filterInfo.getValue("applymanfield"));//请购人
		queryParam.getCustomParam().put("reqdeptfield", filterInfo.getValue("reqdeptfield"));  //请购部门
		queryParam.getCustomParam().put("materialfield", filterInfo.getValue("materialfield"));  //物料
		queryParam.getCustomParam().put("startdatefield", filterInfo.getValue("startdatefield"));	//请购开始日期
		queryParam.getCustomParam().put("enddatefield", filterInfo.getValue("enddatefield"));	//请购结束日期
		queryParam.getCustomParam().put("projectfield", filterInfo.getValue("projectfield"));	//项目
	}

    /**
     * Cancelling the event after the tip keeps the selection list from opening while no
     * organization is chosen.
     */
    private void showOrgTipNotification(BeforeF7SelectEvent beforeF7SelectEvent) {
        getView().showTipNotification(ResManager.loadKDString("请选择需求组织。", "PurReqBillRptPlugin_0", "scmc-pm-report"));
        beforeF7SelectEvent.setCancel(true);
    }
    
}
