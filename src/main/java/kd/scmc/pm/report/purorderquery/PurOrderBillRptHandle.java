/*
 * Customizes a report built from blocks whose source entity is pm_purorderbill, with each hook
 * working on the shared ReportDataCtx. Filters derived from the report parameters are ANDed into
 * the data filter of each such block. That block maps extra report columns to source fields, and
 * rowseq is forced into the grouping keys. After union and after the sum rows are added,
 * PurOrderBillRptTransform is queued, and the summed data is then sorted by bill number descending
 * and row sequence ascending.
 */
package kd.scmc.pm.report.purorderquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.scmc.pm.report.helper.PurOrderRptHelper;
import kd.scmc.pm.report.helper.transform.OrderByTransform;

/**
 *@description 采购订单跟踪查询报表报表定制数据处理
 */
public class PurOrderBillRptHandle implements IReportDataHandle{

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		Map<String, Object> params = ctx.getParams();
		// One filter list is built from the request parameters and shared by every matching block.
		List<QFilter> filters = PurOrderRptHelper.getFilters(params);

		for (SrcBlockConf srcBlockConf : blockCollector) {
			String srcEntity = srcBlockConf.getSrcEntity();
			if ("pm_purorderbill".equalsIgnoreCase(srcEntity)) {
				QFilter dataFs = srcBlockConf.getDataFs();
				// A block with no data filter gets a 1=1 base filter, so the parameter filters
				// have something to be ANDed onto.
				if (dataFs == null) {
					dataFs = QFilter.of("1=1");
				}
				for (QFilter filter : filters) {
					dataFs.and(filter);
				}
				srcBlockConf.setDataFs(dataFs);

			}

		}

	}

	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Several names here match the columns mapped in handleBlockDataSelectCols, which ties the
		// two hooks together.
		repoColFilter.add("rowseq");// 行顺序
		repoColFilter.add("entrycomment");
		repoColFilter.add("id");
		repoColFilter.add("auxpty");
		repoColFilter.add("rowclosestatus");// 行关闭状态列
		repoColFilter.add("rowterminatestatus");// 行终止状态列
		repoColFilter.add("materialtype");// 物料类型
		repoColFilter.add("summarytype");// 汇总类型
	}

	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new PurOrderBillRptTransform());
	}

	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		String srcEntity = blockConf.getSrcEntity();
		if ("pm_purorderbill".equals(srcEntity)) {
			Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
			// putIfAbsent only fills missing mappings, so a source path already set for a column
			// is kept.
			repoColFullSrcColMap.putIfAbsent("rowclosestatus", "billentry.rowclosestatus");// 行关闭状态列
			repoColFullSrcColMap.putIfAbsent("rowterminatestatus", "billentry.rowterminatestatus");// 行终止状态列
			repoColFullSrcColMap.putIfAbsent("materialtype", "billentry.material.masterid.materialtype");// 物料类型
			repoColFullSrcColMap.putIfAbsent("rowseq", "billentry.seq");// 行顺序;
			repoColFullSrcColMap.putIfAbsent("id", "id");// id
		}
	}

	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		GroupPlan groupPlan = ctx.getGroupPlan();
		Collection<String> keyCols = groupPlan.getKeyCols();
		// Grouping on rowseq keeps separate order lines in separate groups and leaves the value
		// available for the later sort.
		if (!keyCols.contains("rowseq")) {// 分组中添加行顺序
			keyCols.add("rowseq");
		}
	}

	@Override
	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		List<String> orderByFieldList = new ArrayList<String>();
		transCollector.add(new PurOrderBillRptTransform());
		// Produces "billno desc", followed by "rowseq asc", so lines are ordered within each bill.
		orderByFieldList.add(this.getOrderByField("billno", "desc"));
		orderByFieldList.add(this.getOrderByField("rowseq", "asc"));
		// 先根据源单排序,然后根据行顺序排序
		Set<String> sumKeyCols = ctx.getSumKeyCols();
		transCollector.add(new OrderByTransform(orderByFieldList,sumKeyCols));

	}

	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		String fieldKey;
		ReportColumn reportCol = null;
		for (AbstractReportColumn col : cols) {
			// Only ReportColumn instances are changed, and the same list is returned.
			if (col instanceof ReportColumn) {
				reportCol = (ReportColumn)col;
				// 超链接
				fieldKey = reportCol.getFieldKey();
				if("billno".equals(fieldKey)){
					reportCol.setHyperlink(true);// 设置源单编号的超链接
				}
				if("summarytype".equals(fieldKey)){
					reportCol.setZeroShow(true);// 汇总类型不隐藏0
				}
			}
		}
		return cols;
	}

	/**
	 *@description //获取排序字段
	 * @param orderByField
	 * @param ascOrDesc
	 * @return java.lang.String
	 **/
	private String getOrderByField(String orderByField, String ascOrDesc) {
		// If either argument is null, the field comes back unchanged, for example ("rowseq", null)
		// gives "rowseq".
		if (orderByField == null || ascOrDesc == null) {
			return orderByField;
		}
		return orderByField + " " + ascOrDesc;
	}

}
