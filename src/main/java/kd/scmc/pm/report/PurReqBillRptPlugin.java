/*
 * Form plugin for the requisition report's filter panel. registerListener hooks this class to the
 * F7 pickers of the organization, department, material and project fields, and beforeBindData
 * fills defaults. propertyChanged clears the dependent fields when the organization changes, and
 * beforeF7Select limits or blocks the pickers. verifyQuery refuses to run without an organization
 * and both dates, so an organization has to be chosen before department, material or project can
 * be picked.
 */
package kd.scmc.pm.report;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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

public class PurReqBillRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		IReportView view = getView();

		// A control may be absent from the form, so the null checks skip registration instead of
		// failing.
		BasedataEdit org = view.getControl("orgfield");
		if (org != null) {
			org.addBeforeF7SelectListener(this);
		}

		BasedataEdit reqDept = view.getControl("reqdeptfield");
		if (reqDept != null) {
			reqDept.addBeforeF7SelectListener(this);
		}

		BasedataEdit material = view.getControl("materialfield");
		if (material != null) {
			material.addBeforeF7SelectListener(this);
		}

		BasedataEdit project = view.getControl("projectfield");
		if (project != null) {
			project.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		IDataModel model = this.getModel();
		// 设置当前默认业务组织
		DynamicObject org = (DynamicObject) model.getValue("orgfield");
		// Fills an organization only when none is set. PurRptHelper picks the default from the
		// organizations the user is permitted on this form and the current request's org id; the
		// field stays empty if it returns null.
		if (org == null) {
			long orgId = RequestContext.get().getOrgId();
			List<Long> hasPermissionOrgList = OrgHelper.getHasPermissionOrg(getView().getFormShowParameter().getFormId(),
					OrgViewTypeEnum.IS_ORGUNIT.getViewType());
			Long defaultOrg = PurRptHelper.getDefaultOrg(hasPermissionOrgList, orgId);
			if (defaultOrg != null) {
				getModel().setValue("orgfield", defaultOrg);
			}
		}

		// The default range runs from the start of today to the current moment; a date that is
		// already set is kept.
		Date now = new Date();
		// 开始日期
		if (model.getValue("startdatefield") == null) {
			model.setValue("startdatefield", DateUtil.getStartOfDay(now));
		}

		// 结束日期
		if (model.getValue("enddatefield") == null) {
			model.setValue("enddatefield", now);
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String field = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();

		switch (field) {

		// 组织变更
		case "orgfield":
			// Reselecting the same organization does nothing. Any other change, including clearing
			// it, empties department, material and project, so selections made under the previous
			// organization do not carry over.
			if (newValue != null && newValue.equals(oldValue)) {
				return;
			}
			else {
				if (model.getValue("reqdeptfield") != null) {
					model.setValue("reqdeptfield", null);
				}

				if (model.getValue("materialfield") != null) {
					model.setValue("materialfield", null);
				}

				if (model.getValue("projectfield") != null) {
					model.setValue("projectfield", null);
				}

			}
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		DynamicObject org = (DynamicObject) this.getModel().getValue("orgfield");

		switch (fieldKey) {
		// 组织过滤逻辑
		case "orgfield":

			List<Long> orgList = OrgHelper.getHasPermissionOrg(getView().getFormShowParameter().getFormId(),
					OrgViewTypeEnum.IS_ORGUNIT.getViewType());

			// The organization picker lists only the organizations this form grants the user
			// permission on.
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));

			break;
		case "reqdeptfield":
			// The department, material and project pickers are cancelled with a tip while no
			// organization is selected.
			if (org == null) {
				showOrgTipNotification(beforeF7SelectEvent);
				return;
			}
			break;
		case "materialfield":
		case "projectfield":
			if (org == null) {
				showOrgTipNotification(beforeF7SelectEvent);
				return;
			}
			// Only the material and project pickers get setShowApproved(false); the department
			// picker is left unchanged.
			showParameter.setShowApproved(false);
			break;
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();

		// 需求组织
		DynamicObject org = filter.getDynamicObject("orgfield");
		// Returning false stops the query, so the report never runs without an organization and
		// both dates.
		if (org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需求组织。", "PurReqBillRptPlugin_0",
					"scmc-pm-report"));
			return false;
		}

		// 日期过滤
		Date startDate = filter.getDate("startdatefield"); // 业务日期开始时间
		Date endDate = filter.getDate("enddatefield"); // 业务日期结束时间
		if (startDate == null || endDate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择日期。",
					"PurReqBillRptPlugin_1", "scmc-pm-report"));
			return false;
		}

		return true;
	}

	private void showOrgTipNotification(BeforeF7SelectEvent beforeF7SelectEvent) {
		this.getView().showTipNotification(ResManager.loadKDString("请选择需求组织。", "PurReqBillRptPlugin_0",
				"scmc-pm-report"));
		// Cancelling the event keeps the picker from opening after the tip is shown.
		beforeF7SelectEvent.setCancel(true);
	}
}
