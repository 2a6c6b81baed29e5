/*
 * Configures the purchase history price report over purchase orders. It turns the filter panel's
 * parameters into query filters on the pm_purorderbill block and maps the entry-level columns the
 * price calculation needs. It registers PurHistPriceTransform to run after the source blocks are
 * united. It also chooses which columns to show and at what precision. getFilters and
 * getStartOrEndDate are public static helpers; modifyBlocks uses getFilters to build its filters.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * 
 * 采购历史价格
 *
 */
public class PurHistoricalPriceReportHandle implements IReportDataHandle {

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		List<QFilter> filters = getFilters(ctx.getParams());
		for (SrcBlockConf srcBlockConf : blockCollector) {
			String srcEntity = srcBlockConf.getSrcEntity();
			// Only purchase-order blocks receive the filters. The entity name is compared ignoring
			// case here, but exactly in handleBlockDataSelectCols.
			if ("pm_purorderbill".equalsIgnoreCase(srcEntity)) {
				QFilter dataFs = srcBlockConf.getDataFs();
				if(dataFs == null) {
					// A block with no filter starts from the always-true 1=1, so the panel filters
					// can be ANDed onto it.
					dataFs = QFilter.of("1=1");
				}
				for(QFilter filter : filters) {
					dataFs.and(filter);
				}
				srcBlockConf.setDataFs(dataFs);
			}
		}
	}

	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Registers the columns that PurHistPriceTransform reads or joins on. For example, id and
		// entryid are needed to match each computed status back to its order entry.
		repoColFilter.add("id");
		repoColFilter.add("entryid");
		repoColFilter.add("amountandtax"); //分录含税金额
		repoColFilter.add("curamountandtax"); //表头原币含税总额
		repoColFilter.add("baseqty");  //基本数量
		repoColFilter.add("currency");  //币种
		repoColFilter.add("unit");  //单位
		repoColFilter.add("curhistoryprice"); //原币历史采购价格
	}

	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		String srcEntity = blockConf.getSrcEntity();
		if ("pm_purorderbill".equals(srcEntity)) {//采购订单
			Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
			// putIfAbsent leaves any mapping the block already defines in place. entryid and
			// rowseq come from billentry, so each report row corresponds to one order entry line.
			repoColFullSrcColMap.putIfAbsent("id", "id");
			repoColFullSrcColMap.putIfAbsent("entryid", "billentry.id");
			repoColFullSrcColMap.putIfAbsent("rowseq", "billentry.seq");
			repoColFullSrcColMap.putIfAbsent("unit", "billentry.unit");
			repoColFullSrcColMap.putIfAbsent("currency", "currency");
			repoColFullSrcColMap.putIfAbsent("amountandtax", "billentry.amountandtax");
			repoColFullSrcColMap.putIfAbsent("baseqty", "billentry.baseqty");
		}
	}
	
	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		//计算历史采购价格，每个物料的最大采购价，最小采购价，平均采购价，比较
		transCollector.add(new PurHistPriceTransform());
	}

	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		List<AbstractReportColumn> showCols = new LinkedList<>();
		AbstractReportColumn styledCol = null;
		// Each column is cast to ReportColumn, so every column passed in must be one.
		for (AbstractReportColumn col : cols) {
			ReportColumn column = ((ReportColumn) col);
			String fieldKey = column.getFieldKey();
			if ("exchangerate".equalsIgnoreCase(fieldKey)) {  //汇率
				// The five numeric columns get a fixed scale: 10 for the exchange rate, 4 for
				// quantity and 2 for the rest. They are added whatever the context's show lists
				// say.
				styledCol = buildColumnStyle("exchangerate",10,col);
				showCols.add(styledCol);
			}else if("priceandtax".equalsIgnoreCase(fieldKey)) {  //含税单价
				styledCol = buildColumnStyle("priceandtax",2,col);
				showCols.add(styledCol);
			}else if ("qty".equalsIgnoreCase(fieldKey)) {  //数量
				styledCol = buildColumnStyle("qty",4,col);
				showCols.add(styledCol);
			}else if ("historyprice".equalsIgnoreCase(fieldKey)) {  //本位币历史采购价格
				styledCol = buildColumnStyle("historyprice",2,col);
				showCols.add(styledCol);
			}else if ("discountrate".equalsIgnoreCase(fieldKey)) {  //折扣
				styledCol = buildColumnStyle("discountrate",2,col);
				showCols.add(styledCol);
			} else if("material_ref_name".equals(fieldKey)) {  //物料名称
				// The material name column gets a localized caption loaded by its resource key.
				column.setCaption(new LocaleString(ResManager.loadKDString("物料名称", "PurHistoricalPriceReportHandle_0", "scmc-pm-report")));
				showCols.add(column);
			}else {
				// Any other column is shown only if the context lists it among its key or quantity
				// columns.
				Set<String> showAllCols = new HashSet<>(32);
				showAllCols.addAll(ctx.getShowKeyCols());
				showAllCols.addAll(ctx.getShowQtyCols());
				if (showAllCols.contains(fieldKey)) {
					showCols.add(col);
				}
			}
		}
		// Columns keep their input order; columns that match no rule are left out.
		return showCols;
	}
	

	/**
	 * 构建数量字段的样式 key字段名 scale 精度 column 报表模型中的column
	 */
	private AbstractReportColumn buildColumnStyle(String key, Integer scale, AbstractReportColumn column) {
		// 显示精度
		((ReportColumn)column).setNoDisplayScaleZero(false);
		((ReportColumn)column).setScale(scale);
		// Changes the given column in place and returns that same object.
		return column;
	}

	/**
	 * 过滤条件
	 */
	public static List<QFilter> getFilters(Map<String, Object> filterInfo) {
		// Each filter narrows the query. For most fields, a null or empty selection adds nothing;
		// material, the two dates and the virtual-bill flag behave differently.
		List<QFilter> filters = new ArrayList<>();
		//1.组织
		DynamicObjectCollection orgList = (DynamicObjectCollection) filterInfo.get("orgfield");
		if (orgList != null && orgList.size() > 0) {
			// getBaseDataPkIds is reached only after the size check, so it never returns null
			// here.
			Object[] orgIds = getBaseDataPkIds(orgList);
			filters.add(new QFilter("org", "in", orgIds));
		}

		//2.时间 
		Date startDate = (Date) filterInfo.get("startdate");
		// Both date bounds are always added, so startdate and enddate must be present:
		// getStartOrEndDate hands the date to Calendar.setTime, which fails on null. Moving the
		// bounds to the start and end of their days makes both end days count in full.
		filters.add(new QFilter("biztime", ">=", getStartOrEndDate(startDate, false)));
		Date endDate = (Date) filterInfo.get("enddate");
		filters.add(new QFilter("biztime", "<=", getStartOrEndDate(endDate, true)));
		
		//3.物料
		DynamicObjectCollection materials = (DynamicObjectCollection) filterInfo.get("materialfield");
		if (materials != null && materials.size() > 0) {
			Object[] materialIds = getBaseDataPkIds(materials);
			filters.add(new QFilter("billentry.material.masterid", "in", materialIds));
		}else {
			// With no material chosen, entries without a material are still excluded.
			filters.add(QFilter.isNotNull("billentry.material.masterid"));
		}
		
		//4.部门
		DynamicObjectCollection bizdepts = (DynamicObjectCollection) filterInfo.get("deptfield");
		if (bizdepts != null && bizdepts.size() > 0) {
			Object[] bizdeptsIds = getBaseDataPkIds(bizdepts);
			filters.add(new QFilter("dept", "in", bizdeptsIds));
		}
		//5.采购组
		DynamicObjectCollection operatorgroups = (DynamicObjectCollection) filterInfo.get("operatorgroupfield");
		if (operatorgroups != null && operatorgroups.size() > 0) {
			Object[] bizoperatorgroupIds = getBaseDataPkIds(operatorgroups);
			filters.add(new QFilter("operatorgroup", "in", bizoperatorgroupIds));
		}
		//6.采购员
		DynamicObjectCollection operators = (DynamicObjectCollection) filterInfo.get("operatorfield");
		if (operators != null && operators.size() > 0) {
			Object[] operatorIds = getBaseDataPkIds(operators);
			filters.add(new QFilter("operator", "in", operatorIds));
		}
		//7.业务类型
		DynamicObjectCollection biztypeColl = (DynamicObjectCollection) filterInfo.get("biztypefield");
		if (biztypeColl != null && biztypeColl.size() > 0) {
			Object[] biztypes = getBaseDataPkIds(biztypeColl);
			filters.add(new QFilter("biztype", "in", biztypes));
		}
		//8.供应商
		DynamicObjectCollection supplierColl = (DynamicObjectCollection) filterInfo.get("supplierfield");
		if (supplierColl != null && supplierColl.size() > 0) {
			Object[] suppliers = getBaseDataPkIds(supplierColl);
			filters.add(new QFilter("supplier", "in", suppliers));
		}
		//9.是否包含虚拟单
		boolean isvirtual = (Boolean) filterInfo.get("virtualfield");
		// virtualfield is unboxed from Boolean just above, so it must be present. Virtual bills
		// are excluded unless it is true.
		if(!isvirtual) {
			filters.add(new QFilter("isvirtualbill", "=", Boolean.FALSE));
		}
		return filters;
	}
	
	/**
	 * 获取开始日期或者结束日期
	 */
	public static Date getStartOrEndDate(Date date,boolean isEnd) {
		// Uses the default time zone. Only hour, minute and second are set, so milliseconds stay
		// as given: 14:30:15.250 becomes 00:00:00.250 or 23:59:59.250 of the same day.
		Calendar cal = Calendar.getInstance();
        cal.setTime(date);
		if(isEnd) {
			cal.set(Calendar.HOUR_OF_DAY, 23); //24小时制
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
		}else {			
			cal.set(Calendar.HOUR_OF_DAY, 0); //24小时制
	        cal.set(Calendar.MINUTE, 0);
	        cal.set(Calendar.SECOND, 0);
		}
        return cal.getTime();
	}
	
	/**
	 * 获取pkIds数组
	 */
	private static Object[] getBaseDataPkIds(DynamicObjectCollection col) {
		// Returns null for null or empty input. getFilters checks the size first, so it only
		// passes non-empty collections.
		if (col == null || col.size() < 1) {
			return null;
		}
		Object[] pkIds = new Object[col.size()];
		for (int i = 0; i < col.size(); i++) {
			DynamicObject baseData = col.get(i);
			// Keeps each selected base-data object's primary key, in list order, for use in an
			// "in" filter.
			pkIds[i] = baseData.getPkValue();
		}
		return pkIds;
	}
}
