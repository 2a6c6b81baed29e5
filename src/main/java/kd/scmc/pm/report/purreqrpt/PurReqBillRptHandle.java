/*
 * Narrows the purchase requisition report's source data to the user's filter choices and relabels
 * two display columns. modifyBlocks turns the query parameters into a list of QFilter conditions
 * through getFilters. It ANDs those conditions onto each source block whose main entity is
 * pm_requirapplybill and leaves other blocks untouched. getFilters reads the same keys that
 * PurReqBillRptPlugin.beforeQuery copies into the custom parameters, so a key renamed on one side
 * must be renamed on the other. buildShowColumn changes only captions and returns the list it was
 * given.
 */
package kd.scmc.pm.report.purreqrpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.pm.report.helper.PurRptHelper;
import kd.scmc.pm.utils.DateUtil;

public class PurReqBillRptHandle implements IReportDataHandle {

	 private static  final String ENTITY= "billentry";
	
	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		Map<String, Object> postParams = ctx.getParams();
		 /*******基表过滤********/
        List<QFilter> filters = this.getFilters(postParams);
        
		// Blocks for any other source entity keep their own filters, and the entity match ignores
		// case.
		for(SrcBlockConf srcBlockConf : blockCollector) {
			String  srcEntity = srcBlockConf.getSrcEntity(); // 获取当前配置基表主实体
	            if("pm_requirapplybill".equalsIgnoreCase(srcEntity)) { /*******基表过滤********实体标识一致************/
	               QFilter dataFs = srcBlockConf.getDataFs();
	            // A block with no filter yet gets the always-true "1=1" condition, so the
	            // parameter filters have something to be ANDed onto. With an empty filter list the
	            // block ends up with just that condition.
	            if (dataFs == null) {
	                dataFs = QFilter.of("1=1");
	            }
	            for (QFilter filter : filters) {
	                dataFs.and(filter);
	            } 
	             // Stores the combined filter back on the block so this block's data fetch uses
	             // it.
	             srcBlockConf.setDataFs(dataFs);				
			}
		}
	}

	@Override
	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		
	}
	
	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		 ReportColumn reportCol = null;
	        // Columns that are not ReportColumn instances pass through unchanged, as do field keys
	        // other than the two below.
	        for (AbstractReportColumn abstractReportColumn : cols) {
	            if (abstractReportColumn instanceof ReportColumn) {
	                reportCol = (ReportColumn) abstractReportColumn;
	                String fieldKey = reportCol.getFieldKey();
	                if ("material_ref_auxpty.name".equals(fieldKey)) {  //获取物料基本的辅助属性
	                	 reportCol.setCaption(new LocaleString(ResManager.loadKDString("辅助属性","PurReqBillRptHandle_0", "scmc-pm-report")));
	                }
	                
	                if ("material_ref_name".equals(fieldKey)) {  //物料名称列
	                    reportCol.setCaption(new LocaleString(ResManager.loadKDString("物料名称", "MaterialABCRptHandle_0", "scmc-pm-report")));
	               }
	            }
	        }

	        return cols;
	}
	
	/**
     * 返回排序字段和方向
     */
    private String getOrderByField(String orderByField, String ascOrDesc) {
        if (orderByField == null || ascOrDesc == null) {
            return orderByField;
        }
        return orderByField + " " + ascOrDesc;
    }
	
	
	/*******设置过滤条件*******/
	protected List<QFilter> getFilters(Map<String, Object> postParams) { 
        if (postParams == null || postParams.size() == 0) return null;
        // Each parameter below adds a condition only when it is present and non-empty, so an unset
        // field widens the report instead of matching nothing.
        List<QFilter> filters = new ArrayList<>();
        DynamicObjectCollection org  = (DynamicObjectCollection) postParams.get("orgfield");
        if (org != null && org.size() != 0) {
            filters.add(new QFilter("org", "in", PurRptHelper.dynamicObjectCollectionToIdArray(org)));
        }
        //请购部门
        DynamicObjectCollection dept  = (DynamicObjectCollection) postParams.get("reqdeptfield");
        if (dept != null && dept.size() > 0) {
        	filters.add(new QFilter("dept", "in", PurRptHelper.dynamicObjectCollectionToIdArray(dept)));
        }
        //请购人
        DynamicObjectCollection applyMan  = (DynamicObjectCollection) postParams.get("applymanfield");
        if (applyMan != null && applyMan.size() > 0) {
        	filters.add(new QFilter("bizuser", "in", PurRptHelper.dynamicObjectCollectionToIdArray(applyMan)));
        }
        //物料
        DynamicObjectCollection material  = (DynamicObjectCollection) postParams.get("materialfield");
        if (material != null && material.size() > 0) {
        	// Material and project are matched through the billentry path. The other conditions
        	// use fields named directly on the source entity.
        	filters.add(new QFilter("billentry.materialmasterid", "in", PurRptHelper.dynamicObjectCollectionToIdArray(material)));
        }
        
        //请购开始时间
        Date startDate = (Date) postParams.get("startdatefield");
        if(startDate != null) {
        	// The date range is inclusive at both ends against biztime. The start bound goes
        	// through DateUtil.getStartOrEndDate with flag false and the end bound with flag true
        	// before the comparison.
        	filters.add(new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(startDate, false)));
        }
        //请购结束时间
        Date endDate = (Date) postParams.get("enddatefield");
        if(endDate != null) {
        	filters.add(new QFilter("biztime", "<=", DateUtil.getStartOrEndDate(endDate, true)));
        }
        
        //项目
        DynamicObject project = (DynamicObject) postParams.get("projectfield");
        if(project != null) {
        	// The project field holds a single record, so it is compared by primary key with "="
        	// rather than "in".
        	filters.add(new QFilter("billentry.project", "=", project.getPkValue()));
        }
        
        return filters;
    }

}
