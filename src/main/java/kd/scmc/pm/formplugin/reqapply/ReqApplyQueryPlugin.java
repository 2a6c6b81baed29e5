/*
 * Lists requirement application bills (pm_requirapplybill) that can still be summarized and starts
 * the summarization of the rows the user selects. The form's filter fields (summary org, summary
 * path, requirement source, using org, material, dept, dates, bill type, requester, project) are
 * kept consistent by propertyChanged and setSumPath. The same fields narrow the F7 pickers in
 * beforeF7Select and are turned into one QFilter by getViewQFilter, which both refreshList and
 * beforeBindData apply to the bill list. The "sum" operation checks the selection, the summary
 * scheme, the conversion rule and the summary org's material permissions, then opens
 * pm_reqsumresult modally. When that form closes, closedCallBack refreshes the list and opens any
 * returned ids as a pm_sumreqapplybill list; the "org" page-cache entry written by refreshList is
 * what showResultView passes on.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.ReqSumSchemeHelper;
import kd.scmc.pm.consts.PmReqforsumofneedsConst;
import kd.scmc.pm.utils.DateUtil;
import kd.scmc.pm.utils.PmFormUtil;

/**
 * One plugin object serves as the form plugin and as the F7, list-binding and hyperlink listener;
 * registerListener wires each of these roles to its control.
 */
public class ReqApplyQueryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
		BeforeBindDataListener,HyperLinkClickListener {

	/**
	 * Key of the bill list control; refreshList looks the same control up by the literal key
	 * instead.
	 */
	private static final String BILLLISTAP = "billlistap";
	
	@Override
	public void registerListener(EventObject e) {
		// Routes F7 events for every field in AllF7FIELDS to beforeF7Select, whose switch
		// restricts only org, reqpathsum, requireorg and querymaterial.
		PmFormUtil.addF7Listener(this, PmReqforsumofneedsConst.AllF7FIELDS); 
		
		Toolbar entryToolbar = this.getView().getControl("toolbarap");
		// The null checks let the plugin load on a layout that lacks the toolbar or the list.
		if(entryToolbar != null){
			entryToolbar.addItemClickListener(this);
		}
		
        BillList billList = getControl(BILLLISTAP);
        if(billList != null){
        	// Each list bind then passes through beforeBindData, and link clicks in the list reach
        	// hyperLinkClick.
        	billList.addBeforeBindDataListener(this);
        	billList.addHyperClickListener(this);
        }
	}
	
	@Override
	public void initialize() {
		BillList billList = getControl(BILLLISTAP);
		if(billList != null) {
			// Turns off row merging in the list display, so each entry row appears as its own line
			// in the grid.
			billList.getListUserOption().setMergeRow(false);
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model=this.getModel();
		//默认申请日期：近一个月
		LocalDateTime rangeStart = LocalDateTime.of(LocalDate.now().minusMonths(1),
				LocalTime.MIN);
		LocalDateTime rangeEnd=LocalDateTime.of(LocalDate.now(),
				LocalTime.MIN);
		model.setValue("applydate_startdate", rangeStart);
		model.setValue("applydate_enddate", rangeEnd);
		
		//当前组织有权限时默认为汇总组织；仅有一条需求汇总路径时默认带出路径和需求来源
		Long defaultOrg = RequestContext.get().getOrgId();
		String formId = this.getView().getEntityId();
		// Permitted orgs for this form's entity under the org-unit view type; beforeF7Select uses
		// the same call to limit the org picker.
		List<Long> hasPermissionOrg = OrgHelper.getHasPermissionOrg(formId,OrgViewTypeEnum.IS_ORGUNIT.getViewType());
		if(hasPermissionOrg != null && hasPermissionOrg.contains(defaultOrg)){
			model.setValue("org", defaultOrg);
		}
		setSumPath(defaultOrg);
		
		//默认一开始列表不显示数据
		QFilter qFilter=new QFilter("id", "=", 0L);
		FilterParameter filterParameter = new FilterParameter();
		filterParameter.setFilter(qFilter);
		BillList billList = getControl(BILLLISTAP);
		billList.setFilterParameter(filterParameter);
		billList.refresh();
	}
	
	/**
	 * Fills the path from the org's summary paths only when there is exactly one; for zero or
	 * several paths, the path and requirement source are cleared. Example: with three paths, all
	 * four fields are emptied and the user picks one of those three through the reqpathsum F7.
	 * Using org and material are cleared in both branches because their allowed ranges depend on
	 * the path.
	 */
	private void setSumPath(Long sumOrgId) {
		List<Long> reqSumOrgList = ReqSumSchemeHelper.getReqSumPathList(sumOrgId);
		IDataModel model=this.getModel();
		if(reqSumOrgList.size() == 1){
			Long sumPathId = reqSumOrgList.get(0);
			model.setValue("reqpathsum", sumPathId);
			// The path is loaded from cache by id because only its id came from the helper, and
			// its reqkind is needed.
			DynamicObject sumPath = BusinessDataServiceHelper.loadSingleFromCache(sumPathId,"pm_reqpathsettings");
			model.setValue("reqkind", sumPath.getString("reqkind"));
			//只有一条有效的需求汇总路径，清空“使用组织”、“商品”
			model.setValue("requireorg", null);
			model.setValue("querymaterial", null);
					
		}else{  
			model.setValue("reqpathsum", null);
			model.setValue("reqkind", null);
			model.setValue("requireorg", null);
			model.setValue("querymaterial", null);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The org case sets this flag before its own setValue calls, so the changes those calls
		// cause return here at once instead of re-running the reqpathsum case; the flag is removed
		// when the org case ends.
		String stopChange = this.getPageCache().get("stopChange");
		if("true".equals(stopChange)){
			return;
		}
		
		IDataModel model = this.getModel();
		String propKey  = e.getProperty().getName();
		// Only the first change set is read, so a batch change of several rows is handled by its
		// first entry.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propKey) {
		case "org":
			//默认值变化会触发propertyChanged方法
			this.getPageCache().put("stopChange","true");
			
			// Clearing the org empties the path, using org and requirement source; the material
			// field is left unchanged in this branch.
			if(newValue==null) {
				//汇总组织为空时清空需求汇总路径、使用组织、需求来源
				model.setValue("reqpathsum", null);
				model.setValue("requireorg", null);
				model.setValue("reqkind", null);
			}else {
				//汇总组织改变
				//旧值为null，或者新旧值不等，那么就是值改变了，下面逻辑就执行
				if(oldValue == null || !oldValue.equals(newValue)){
					DynamicObject newOrg = (DynamicObject)newValue;
					setSumPath((Long)newOrg.getPkValue());
				}
			}
			
			this.getPageCache().remove("stopChange");
			break;
		case "reqpathsum":
			//需求汇总路径有值时带出需求来源并清空商品；为空时清空需求来源、使用组织、商品
			if(newValue != null) {
				DynamicObject reqPath=(DynamicObject)newValue;
				model.setValue("reqkind", reqPath.getString("reqkind"));
				
				model.setValue("querymaterial", null);
			}else{
				model.setValue("reqkind", null);
				model.setValue("requireorg", null);
				model.setValue("querymaterial", null);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {  
		String fieldKey = event.getProperty().getName();
		// The picker is opened as a list, so each case replaces that list's filter with its own id
		// range.
		ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
		switch (fieldKey) {
		case "org":
			String formId = this.getView().getEntityId();
			List<Long> hasPermissionOrg = OrgHelper.getHasPermissionOrg(formId,OrgViewTypeEnum.IS_ORGUNIT.getViewType());
			// The org picker shows only the orgs permitted for this form.
			QFilter filterOrg = new QFilter("id", "in", hasPermissionOrg);
			showParameter.getListFilterParameter().setFilter(filterOrg);
			break;
		case "reqpathsum":
			//需求汇总路径必须要选择汇总组织
			DynamicObject org=(DynamicObject)this.getModel().getValue("org");
			// A path can only be picked after an org is chosen; the picker is cancelled with a tip
			// otherwise.
			if(org == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择汇总组织。", "ReqApplyQueryPlugin_1", "scmc-pm-formplugin", new Object[] {}));
				event.setCancel(true);
   				return;
			}
			// Uses the same path lookup as setSumPath, so the picker offers the same paths that
			// the defaulting logic considers.
			List<Long> reqSumOrgList = ReqSumSchemeHelper.getReqSumPathList((Long)org.getPkValue());
			QFilter sumOrgFilter = new QFilter("id", "in", reqSumOrgList);
			showParameter.getListFilterParameter().setFilter(sumOrgFilter);
			break;
		case "requireorg":
			//使用组织须先选择需求汇总路径，按路径的汇总组织确定可选范围
			DynamicObject reqPathSum=(DynamicObject)this.getModel().getValue("reqpathsum");
			if(reqPathSum == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需求汇总路径。", "ReqApplyQueryPlugin_7", "scmc-pm-formplugin", new Object[] {}));
				event.setCancel(true);
   				return;
			}
			// The allowed using orgs come from the path's own org and the path id; getViewQFilter
			// uses the same set when no using org is chosen.
			DynamicObject sumOrg=reqPathSum.getDynamicObject("org");
			Set<Long> reqSumOrgSet = ReqSumSchemeHelper.getReqSumOrgSet((Long)sumOrg.getPkValue(),(Long)reqPathSum.getPkValue());
			QFilter reqSumOrgSetFilter = new QFilter("id", "in", reqSumOrgSet);
			showParameter.getListFilterParameter().setFilter(reqSumOrgSetFilter);
			break;
		case "querymaterial":
			//汇总路径范围内物料（当前物料）及范围内子级物料组中的物料
			DynamicObject reqPath=(DynamicObject)this.getModel().getValue("reqpathsum");
			// The material picker is narrowed only when a path is set and its scope yields at
			// least one material; an empty scope leaves the picker unfiltered.
			if(reqPath != null){
				Set<Long> usefulMaterial=getUsefulMaterial(reqPath);
				if(usefulMaterial.size()>0) {
					QFilter filter=new QFilter("id", "in", usefulMaterial);
					showParameter.getListFilterParameter().setFilter(filter);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the material scope of a path: kind "A" entry rows add their material id directly, and
	 * kind "B" rows add their group's longnumber. Each longnumber becomes a prefix "like" match,
	 * so the group and groups whose longnumber starts with it are found, and
	 * bd_materialgroupdetail then yields their materials. Example: an A row for material 101 plus
	 * a B row whose prefix matches two groups listing materials 205 and 206 gives {101, 205, 206}.
	 * Ids repeated across rows collapse in the set, and a path without entries gives an empty set.
	 */
	private Set<Long> getUsefulMaterial( DynamicObject reqPath) {
		// 汇总路径范围内物料添加（当前物料）包含范围内子级物料组中的物料
		Set<Long> materialSet=new HashSet<>(16);
		Set<String> materialGroupSet=new HashSet<>(16);
		//获取汇总路径范围内的物料、物料组
		DynamicObjectCollection rowList = reqPath.getDynamicObjectCollection("entry");
		for(DynamicObject row:rowList){
			String kind=row.getString("kind");
			if("A".equals(kind)){
				DynamicObject material = row.getDynamicObject("material");
				if(material != null) {
					materialSet.add((Long)material.getPkValue());
				}
				
			}else if("B".equals(kind)){
				DynamicObject materialGroup = row.getDynamicObject("materialgroup");
				if(materialGroup != null){
					materialGroupSet.add(materialGroup.getString("longnumber"));
				}
			}
		}
		
		if(materialGroupSet.size()>0){
			QFilter materialGroupFilter=null;
			// The prefix conditions are OR-ed into one filter, so a single cache load returns
			// every matching group.
			for (String longNumber : materialGroupSet) {
				if(materialGroupFilter == null) {
					materialGroupFilter = new QFilter("longnumber", "like", longNumber.concat("%"));
				}else {
					materialGroupFilter.or(new QFilter("longnumber", "like", longNumber.concat("%")));
				}
			}
			
			if(materialGroupFilter != null) {
				Map<Object, DynamicObject> materialGroup = BusinessDataServiceHelper.loadFromCache("bd_materialgroup", "id",materialGroupFilter.toArray());
				// Only the group primary keys are needed for the detail lookup, so the loaded
				// objects are reduced to their ids.
				Set<Object> materialGroupIdSet=materialGroup.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
				QFilter filter=new QFilter("group", "in", materialGroupIdSet);
				// Detail rows link a group to a material; rows without a material are skipped.
				Map<Object, DynamicObject> materialGroupDetail = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail", "material",filter.toArray());
				Collection<DynamicObject> values = materialGroupDetail.values();
				for(DynamicObject row:values){
					DynamicObject material = row.getDynamicObject("material");
					if(material != null) {
						Long materialId = material.getLong("id");
						materialSet.add(materialId);
					}
						
				}
			}
		}
		return materialSet;
	}

	/**
	 * 刷新单据列表
	 */
	private void refreshList() {
		// The summary org id is stored as a string for showResultView; when the org is empty, a
		// value stored earlier stays in the cache.
		DynamicObject org=(DynamicObject)this.getModel().getValue("org");
		if(org!=null){
			String orgId=String.valueOf(org.getPkValue());
			this.getView().getPageCache().put("org",orgId);
		}
		// Applies a freshly built filter, reloads the list and clears the selection, so rows
		// chosen under the old filter cannot feed a later "sum".
		FilterParameter filterParameter = new FilterParameter();
		QFilter qFilter = getViewQFilter();
		filterParameter.setFilter(qFilter);

		BillList billList = this.getControl("billlistap");
		billList.setFilterParameter(filterParameter);
		billList.refresh();
		billList.clearSelection();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		String operateKey = event.getOperateKey();
		IFormView view = this.getView();
		BillList billList = this.getControl(BILLLISTAP);
		switch (operateKey) 
		{
			case "query":
				DynamicObject reqPath=(DynamicObject)this.getModel().getValue("reqpathsum");
				// A query with a disabled path stops with a tip and leaves the list as it was;
				// without a path no check is made.
				if(reqPath != null){
					Boolean enable=reqPath.getBoolean("enable");
					if(enable == Boolean.FALSE){
						this.getView().showTipNotification(ResManager.loadKDString("需求汇总路径不是可用状态，请修改。", "ReqApplyQueryPlugin_8", "scmc-pm-formplugin", new Object[] {}));
						return;
					}
				}
				refreshList();
				break;
			case "sum":
				ListSelectedRowCollection selectedRow = billList.getSelectedRows();
				// Summarizing needs at least one selected row.
				if(selectedRow.size()<=0)
				{
					view.showTipNotification(ResManager.loadKDString("请选择需要进行汇总的数据行" , "RequireApplyQueryPlugin_3" , "scmc-pm-formplugin" , new Object[]{}));
					return;
				}
				//判断生成规则是否存在
				Long defaultReqSumScheme = ReqSumSchemeHelper.getDefaultRequireSumScheme();
				boolean existBotpRule =ReqSumSchemeHelper.judgeReqToReqBotpRule();
				if(!existBotpRule && (defaultReqSumScheme == null || defaultReqSumScheme == 0)){
					this.getView().showTipNotification(ResManager.loadKDString("请维护需求汇总方案、转换规则。", "ReqApplyQueryPlugin_3", "scmc-pm-formplugin", new Object[] {}));
					return;
				}else if(!existBotpRule){
					this.getView().showTipNotification(ResManager.loadKDString("请维护需求申请单生成需求申请单的转换规则。", "ReqApplyQueryPlugin_4", "scmc-pm-formplugin", new Object[] {}));
					return;
				}else if(defaultReqSumScheme == null || defaultReqSumScheme == 0){
					this.getView().showTipNotification(ResManager.loadKDString("请维护需求汇总方案。", "ReqApplyQueryPlugin_5", "scmc-pm-formplugin", new Object[] {}));
					return;
				}
				
				// Bills are de-duplicated in a set, while each entry maps to its bill. Example:
				// rows (bill 1, entry 11) and (bill 1, entry 12) give bills {1}, entries [11, 12]
				// and map {11→1, 12→1}.
				Set<Long> primaryIdList = new HashSet<>(selectedRow.size());
				List<Long> entryPrimaryIdList = new ArrayList<>(selectedRow.size());
				Map<Long, Long> pushParameter = new HashMap<>(16);//需求申请单分录和id对应关系
				for(ListSelectedRow listSelectedRow:selectedRow)
				{
					Long primaryId = (Long)listSelectedRow.getPrimaryKeyValue();//主键id
					primaryIdList.add(primaryId);
					Long entryPrimaryId = (Long)listSelectedRow.getEntryPrimaryKeyValue();//分录主键id
					if(entryPrimaryId!=null)
					{
						entryPrimaryIdList.add(entryPrimaryId);
						pushParameter.put(entryPrimaryId, primaryId);
					}
				}
				//分录为空返回所有分录
				if(entryPrimaryIdList.size()<=0)
				{
					getPurReqEntryIdId(primaryIdList, pushParameter);
					Set<Long> entryIdSet = pushParameter.keySet();
					entryPrimaryIdList.addAll(entryIdSet);
				}
				//检查汇总组织是否有分录物料的使用权限
				QFilter filter = new QFilter("billentry.id", "in", entryPrimaryIdList);
				Set<Long> materialIdSet = new HashSet<>(16);//存放物料
				Map<Long,String> materialIdName = new HashMap<>(16);//存放物料name，错误提示用
	            // Collects the material master id and name of each chosen entry; the names are
	            // used only in the error message.
	            try (DataSet rowList = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill", "id,billentry.materialmasterid.id,billentry.materialmasterid.name", filter.toArray(), null)) {
					for (Row row : rowList) {
						//分录物料id
						Long id = row.getLong("billentry.materialmasterid.id");
						String name = row.getString("billentry.materialmasterid.name");
						materialIdSet.add(id);
						materialIdName.put(id,name);
	                }
	            }
				QFilter masterIdqFilter = new QFilter("id", "in", materialIdSet);
				DynamicObject sumOrg = (DynamicObject)this.getModel().getValue("org");
				Long sumOrgId = (Long)sumOrg.getPkValue();
				// The base-data filter limits bd_material to materials the summary org may use, so
				// each id this query returns is removed and only ids without permission remain.
				// Example: materials {101, 102} with only 101 returned leave {102}, and
				// summarization stops with 102's name.
				QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",sumOrgId);
				QFilter endqFilter = masterIdqFilter.and(baseDataFilter);
				try (DataSet rowList = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id", endqFilter.toArray(), null)) {
					for (Row row : rowList) {
						Long id = row.getLong("id");
	                    materialIdSet.remove(id);
	                }
	            }
				
				if(materialIdSet.size()>0)
				{
					// The names of the unpermitted materials are comma-joined into the %s of the
					// message.
					StringJoiner tipMsg = new StringJoiner(",");
					for(Long id: materialIdSet)
					{
						String tip =  materialIdName.get(id);
						tipMsg.add(tip);
					}
					String formatTipMsg = String.format(ResManager.loadKDString("汇总组织没有物料【%s】的权限，无法汇总。","ReqApplyQueryPlugin_6","scmc-pm-formplugin",new Object[0]),tipMsg);
					this.getView().showTipNotification(formatTipMsg);
					return;
				}else
				{
					showResultView(primaryIdList, entryPrimaryIdList, pushParameter);
				}
				break;
			default:
				break;
		}
	}
	//需求申请单分录和id对应关系
	private void getPurReqEntryIdId(Set<Long> reqIdList,Map<Long,Long> purReqEntryIdId)
	{
		QFilter filter = new QFilter("id", "in", reqIdList);
		filter.and(new QFilter("billentry.rowclosestatus", "=", "A"));
		filter.and(new QFilter("billentry.rowterminatestatus", "=", "A"));
		// The true flag makes the right side a field, so each row compares its base qty with its
		// own summed base qty rather than with a literal string.
		filter.and(new QFilter("billentry.baseqty", ">", "billentry.unionsumbaseqty",true));
		filter.and(new QFilter("billentry.applybaseqty", "=", BigDecimal.ZERO));
		filter.and(new QFilter("billentry.balancestatus", "=", "C"));
		try (DataSet bizList = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill",
				"id,billentry.id", filter.toArray(), null)) {
			for (Row row : bizList) {
				Long entryId = row.getLong("billentry.id");//需求申请单分录id
				Long id = row.getLong("id");//主键id
				if(entryId!=null && id!=null)//非空判断
				{
					purReqEntryIdId.put(entryId, id);
				}
			}
		}
	}
	//打开数据详情界面
	private void showResultView(Set<Long> primaryIdList,List<Long> entryPrimaryIdList, Map<Long, Long> pushParameter)
	{
		// Opens the summary result form modally, with the selected bill ids, the entry ids and the
		// entry-to-bill map as custom parameters.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pm_reqsumresult");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		showParameter.setCustomParam("selectline", primaryIdList);//主键id
		showParameter.setCustomParam("selectentryline", entryPrimaryIdList);//需求申请单分录id
		showParameter.setCustomParam("selectentryidid", pushParameter);//需求申请单分录id和主键id对应关系
		//展示需求汇总详情界面
		DynamicObject reqPath=(DynamicObject)this.getModel().getValue("reqpathsum");
		if(reqPath != null){
			DynamicObject sumScheme = reqPath.getDynamicObject("sumscheme");
			if(sumScheme != null){
				// The scheme is reloaded by id to read its current enable flag; sumSchemeId is
				// passed only for an enabled scheme, and is absent when there is no path, no
				// scheme or a disabled one.
				sumScheme = BusinessDataServiceHelper.loadSingleFromCache(sumScheme.getPkValue(),"pm_reqsumscheme");
				//需求汇总方案有效才传值
				if(sumScheme.getBoolean("enable")){
					Long sumSchemeId = (Long)sumScheme.getPkValue();
					showParameter.setCustomParam("sumSchemeId",sumSchemeId);
				}
			}
		}
		
		// Takes the org id that refreshList cached, as a string, or null if none was stored.
		String orgId=this.getView().getPageCache().get("org");
		showParameter.setCustomParam("org",orgId);
		
		// The action id "creation" is what closedCallBack matches when this form closes.
		showParameter.setCloseCallBack(new CloseCallBack(this, "creation"));
		this.getView().showForm(showParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// After the result form closes, the list is re-queried with the current filter; a List
		// return value is then shown as a list of the bills it names.
		if (actionId.equals("creation"))
		{
			//关闭界面操作
			refreshList();
			//使用callback
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData instanceof List)
			{
				List<Object> reqIdList = (List<Object>)returnData;
				//显示列表
				showReqListView(reqIdList);
			}
		}
	}
	
	//显示需求申请单列表界面
	private void showReqListView(List<Object> reqIdList)
	{
		//需求申请单列表
		ListShowParameter showParameter = new ListShowParameter();
		// Opens the pm_sumreqapplybill list in a new main tab, limited to the ids the result form
		// returned.
		showParameter.setBillFormId("pm_sumreqapplybill");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ListFilterParameter filterParameter = new ListFilterParameter();
		
		filterParameter.setFilter(new QFilter("id", "in", reqIdList));
		showParameter.setListFilterParameter(filterParameter);
		this.getView().showForm(showParameter);
	}

	//筛选条件过滤
	private QFilter getViewQFilter(){
		IDataModel model = this.getModel();
		//筛选条件过滤
		//使用组织
		QFilter qFilter=QFilter.of("1=1");
		List<Object> reqOrgList= getMulBaseDataIdList(this.getModel(), "requireorg");
		// Explicitly chosen using orgs win. Otherwise the path's org set is used, and with
		// neither, the summary org alone. Example: no using org and no path but org 7 gives org =
		// 7.
		if(reqOrgList.size()>0){
			qFilter.and(new QFilter("org", "in", reqOrgList));
		}
		else {
			DynamicObject sumOrg=(DynamicObject)model.getValue("org");
			
			DynamicObject reqPath=(DynamicObject)model.getValue("reqpathsum");
			if(reqPath != null){
				Set<Long> reqSumOrgSet = ReqSumSchemeHelper.getReqSumOrgSet((Long)sumOrg.getPkValue(),(Long)reqPath.getPkValue());
				qFilter.and(new QFilter("org", "in", reqSumOrgSet));
			}else{  
				if(sumOrg != null){
					qFilter.and(new QFilter("org", "=", sumOrg.getPkValue())); 
				}
			}
		}
		//申请部门
		List<Object> deptList= getMulBaseDataIdList(this.getModel(), "querydept");
		if(deptList.size()>0){
			qFilter.and(new QFilter("dept", "in", deptList));
		}
		//申请日期
		Date startdate=(Date)model.getValue("applydate_startdate");
		if(startdate!=null){
			qFilter.and(new QFilter("biztime",">=",startdate));
		}
		Date enddate=(Date)model.getValue("applydate_enddate");
		if(enddate!=null){
			Date endOfDay = DateUtil.getEndOfDay(enddate);
			qFilter.and(new QFilter("biztime","<=",endOfDay));
		}
		//单据类型
		DynamicObject billtype=(DynamicObject)model.getValue("billtype");
		// A chosen bill type gives an equality test; with none chosen, the condition is built with
		// a null value.
		if(billtype!=null){
			qFilter.and(new QFilter("billtype","=",billtype.getPkValue()));
		}else{
			qFilter.and(new QFilter("billtype", "in", null));
		}
		//请求方
		DynamicObject bizuser = (DynamicObject)model.getValue("querybizuser");
		if(bizuser!=null)
			qFilter.and(new QFilter("bizuser", "in", bizuser.getPkValue()));
		//商品
		List<Object> querymaterialIds= getMulBaseDataIdList(this.getModel(), "querymaterial");
		// Chosen materials win; otherwise the path's material scope applies, and an empty scope
		// adds no material condition.
		if(querymaterialIds.size()>0){
			qFilter.and(new QFilter("billentry.materialmasterid", "in", querymaterialIds));
		}else{
			DynamicObject reqPath=(DynamicObject)model.getValue("reqpathsum");
			if(reqPath != null){
				Set<Long> usefulMaterial = this.getUsefulMaterial(reqPath);
				if(usefulMaterial.size()>0){
					qFilter.and(new QFilter("billentry.materialmasterid", "in", usefulMaterial));
				}
			}
		}
		//项目
		List<Object> projectItemIds= getMulBaseDataIdList(this.getModel(), "projectitem");
		if(projectItemIds.size()>0){
			qFilter.and(new QFilter("billentry.project", "in", projectItemIds));
		}
		//需求来源
		String reqKind=(String)model.getValue("reqkind");
		if(StringUtils.isNotBlank(reqKind)) {
			// Source "C" matches entries whose reqkind is A or B; any other non-blank value must
			// match exactly.
			if("C".equals(reqKind)) {
				//需求来源为混合时，单据类型的需求类型为A或B即满足需求来源为混合的条件
				List<String> reqKindList= new ArrayList<String>(16);
				reqKindList.add("A");
				reqKindList.add("B");
				qFilter.and(new QFilter("billentry.reqkind", "in", reqKindList));
			}else {
				qFilter.and(new QFilter("billentry.reqkind", "=", reqKind));
			}
		}
		//单据状态为“C”、关闭状态为“A”、行关闭状态和行终止状态为“A”过滤
		qFilter.and(new QFilter("billstatus", "=", "C"));
		qFilter.and( new QFilter("closestatus", "=", "A"));
		qFilter.and(new QFilter("billentry.rowclosestatus", "=", "A"));
		qFilter.and(new QFilter("billentry.rowterminatestatus", "=", "A"));
		//基本单位数量大于已汇总基本数量、申请基本数量为0、balancestatus为“C”过滤
		qFilter.and(new QFilter("billentry.baseqty", ">", "billentry.unionsumbaseqty",true));
		qFilter.and(new QFilter("billentry.applybaseqty", "=", BigDecimal.ZERO));
		qFilter.and(new QFilter("billentry.balancestatus", "=", "C"));
		return qFilter;
	}

	/**
	 * 查詢前添加列表過濾條件
	 */
	@Override
	public void beforeBindData(BeforeBindDataEvent e) {
		// The filter is rebuilt from the form's current fields on every bind, so paging and
		// refreshes reflect the latest filter values.
		FilterParameter filterParameter = new FilterParameter();
		QFilter qFilter = getViewQFilter();
		filterParameter.setFilter(qFilter);
		BillList billList = (BillList) e.getSource();
		billList.setFilterParameter(filterParameter);
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		BillList billList = (BillList) hyperLinkClickEvent.getSource();
		// The focused row's bill opens in edit status in a new main tab; a click with no focused
		// row does nothing.
		Object focusRowPkId = billList.getFocusRowPkId();
		if (focusRowPkId != null) {
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("pm_requirapplybill");// 需求申请单标识
			fsp.setStatus(OperationStatus.EDIT);
			fsp.setPkId(focusRowPkId);
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(fsp);
		}
	}

    /**
     * Reads a multi-select base-data field: each row holds its referenced object under
     * "fbasedataid", and the primary keys of the non-null ones are collected. Callers treat an
     * empty list as "no condition for this field".
     */
    private List<Object> getMulBaseDataIdList(IDataModel model,String fieldKey){
        DynamicObjectCollection baseDataCol=(DynamicObjectCollection)model.getValue(fieldKey);
        List<Object> idList=new ArrayList<>(16);
        for(DynamicObject row:baseDataCol) {
            DynamicObject baseData = row.getDynamicObject("fbasedataid");
            if(baseData!=null) {
            	idList.add(baseData.getPkValue());
            }
        }
        return idList;
    }
	
}
