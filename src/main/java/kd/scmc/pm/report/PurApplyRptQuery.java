/*
 * Builds the purchase-requisition tracking report by chaining bill queries through their
 * source-bill links. query first takes the requisitions that match the user's filters and
 * left-joins the contracts and purchase orders sourced from them. It then left-joins, on poid, a
 * union of four downstream chains: receipt notice, receipt, purchase-in and refund request, each
 * ending in purchase returns. Each chain pads the columns it lacks with null fields and selects
 * the same sixteen columns in the same order, so the union lines up. getShowField renames and
 * orders the final columns and flips the sign of return quantities.
 */
package kd.scmc.pm.report;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.report.helper.PurApplyRptHelper;

/**
 * @desc 采购申请单跟踪表取数类
 */
public class PurApplyRptQuery extends AbstractReportListDataPlugin {
	/**
	 * Shared by every downstream query, so only bills whose billstatus equals the audit value
	 * enter the report; the requisition query uses the helper's filters instead.
	 */
	private QFilter auditFilter = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
	/**
	 * Added to each return query: returns are read as purchase-in rows with a negative entry
	 * quantity, which getShowField later negates for display.
	 */
	private QFilter qtyLessThanZeroFilter = new QFilter("billentry.qty", "<", BigDecimal.ZERO);
	/**
	 * Added with the negative-quantity filter to each return query, keeping only rows where
	 * isvirtualbill is false.
	 */
	private QFilter isVirtualBillFilter = new QFilter("isvirtualbill", "=", Boolean.FALSE);

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object obj) {
		FilterInfo filterInfo = reportQueryParam.getFilter();

		// These conditions apply to the requisition query only; downstream queries use fixed
		// filters and are narrowed only through the joins.
		List<QFilter> filters = PurApplyRptHelper.getFilters(filterInfo);

		DataSet allPr2PoDataSet = getAllPr2PoDataSet(filters);

		// 合并所有的转退货数据集
		DataSet all2ReturnDataSet = getAll2ReturnDataSet();

		// The left join keeps requisition lines that have no order or no downstream bill, with the
		// return-side columns left null; a poid that matches several downstream rows repeats the
		// requisition line once per match.
		DataSet result = allPr2PoDataSet.leftJoin(all2ReturnDataSet).on("poid", "poid")
				.select(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit", "org", "billno", "billtype",
						"biztime", "dept", "bizuser", "auxpty", "materialmasterid", "unit", "applyqty", "qty",
						"project", "conmbillno", "conmunit", "conmqty", "conmbiztime", "pobillno", "pounit", "poqty",
						"pobiztime", "supplier", "purinbillno", "purinunit", "purinqty", "returnbillno", "returnunit",
						"returnqty", "refundapplyno", "refundapplyunit", "refundapplyqty", "purreceivebillno",
						"purreceiveunit", "purreceiveqty" })
				.finish();

		// Renames and orders the columns through getShowField, so the select above must expose
		// every source column that string names; for example, a return row read with returnqty -5
		// is shown as 5.
		result = result.select(getShowField());

		return result;
	}

	/**
	 * 获得所有跟退货关联的数据
	 */
	private DataSet getAll2ReturnDataSet() {
		DataSet purRNPurRec2PurReturn = getPurRNPurRec2PurReturn();

		DataSet purRec2PurReturn = getPurRec2PurReturn();

		DataSet purIn2PurReturn = getPurIn2PurReturn();

		DataSet purRefund2PurReturn = getPurRefund2PurReturn();

		// All four branches return the same sixteen columns in the same order, which union relies
		// on; a column added to one branch must be added to all four.
		return purRec2PurReturn.union(purIn2PurReturn).union(purRefund2PurReturn).union(purRNPurRec2PurReturn);
	}

	/**
	 * 采购入库单转采购退货单
	 */
	private DataSet getPurIn2PurReturn() {
		// Only purchase-in bills created directly from a purchase order; those sourced from
		// receipts are covered by the two receipt chains.
		QFilter po2PurInFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
		// 采购入库单
		DataSet po2PurIn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnBill(), new QFilter[] { auditFilter, po2PurInFilter }, null);

		QFilter purIn2PurReturnFilter = new QFilter("billentry.srcbillentity", "=", "im_purinbill");
		// 采购退货单
		DataSet purIn2PurReturn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnorderbill(),
				new QFilter[] { auditFilter, purIn2PurReturnFilter, qtyLessThanZeroFilter, isVirtualBillFilter }, null);

		// Matches a return's srcbillid to the purchase-in id; the left join keeps purchase-in rows
		// that have no return, with the return columns null.
		DataSet purIn2PurReturnDataSet = po2PurIn.leftJoin(purIn2PurReturn).on("purinid", "srcbillid")
				.select(new String[] { "returnbillno", "returnqty", "returnunit", "purinbillno", "purinqty",
						"purinunit", "poid" })
				.finish();

		// Null-pads the notice, refund and receipt columns that this chain never fills, so the
		// final select can produce the common sixteen-column layout.
		purIn2PurReturnDataSet = purIn2PurReturnDataSet
				.addNullField(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit" });
		purIn2PurReturnDataSet = purIn2PurReturnDataSet
				.addNullField(new String[] { "refundapplyno", "refundapplyqty", "refundapplyunit" });
		purIn2PurReturnDataSet = purIn2PurReturnDataSet
				.addNullField(new String[] { "purreceivebillno", "purreceiveqty", "purreceiveunit" });

		purIn2PurReturnDataSet = purIn2PurReturnDataSet.select(new String[] { "purrecnocbillno", "purrecnocqty",
				"purrecnocunit", "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty",
				"purreceiveunit", "returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty",
				"refundapplyunit" });
		return purIn2PurReturnDataSet;
	}

	/**
	 * 采购退货申请单转采购退货单
	 */
	private DataSet getPurRefund2PurReturn() {
		// 采购订单转采购退货申请单
		QFilter po2PurReFundFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
		DataSet refundApply4PurOrder = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"pm_purrefundapplybill", PurApplyRptHelper.getSelectField2ReFundApply(),
				new QFilter[] { auditFilter, po2PurReFundFilter }, null);

		// 采购退货申请单转采购退货单
		QFilter purRefund2PurReturnFilter = new QFilter("billentry.srcbillentity", "=", "pm_purrefundapplybill");
		// 采购退货单
		DataSet purRefund2PurReturn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnorderbill(),
				new QFilter[] { auditFilter, purRefund2PurReturnFilter, qtyLessThanZeroFilter, isVirtualBillFilter },
				null);

		// The left join on refunid = srcbillid keeps refund requests that have not yet become
		// returns; poid comes from the refund request, which is how this branch links back to the
		// order.
		DataSet refund2PurReturnDataSet = refundApply4PurOrder.leftJoin(purRefund2PurReturn)
				.on("refunid", "srcbillid")
				.select(new String[] { "refundapplyno", "refundapplyqty", "refundapplyunit", "returnbillno",
						"returnqty", "returnunit", "poid" })
				.finish();

		refund2PurReturnDataSet = refund2PurReturnDataSet
				.addNullField(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit" });
		refund2PurReturnDataSet = refund2PurReturnDataSet
				.addNullField(new String[] { "purinbillno", "purinqty", "purinunit" });
		refund2PurReturnDataSet = refund2PurReturnDataSet
				.addNullField(new String[] { "purreceivebillno", "purreceiveqty", "purreceiveunit" });
		refund2PurReturnDataSet = refund2PurReturnDataSet.select(new String[] { "purrecnocbillno", "purrecnocqty",
				"purrecnocunit", "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty",
				"purreceiveunit", "returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty",
				"refundapplyunit" });
		return refund2PurReturnDataSet;

	}

	/**
	 * 采购订单跟退货有关联的数据（存在采购收货通知单）
	 */
	private DataSet getPurRNPurRec2PurReturn() {
		// 采购收货通知单
		QFilter po2PurRNFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
		// Start of the longest chain: order, receipt notice, receipt, purchase-in, return. Each
		// step is a left join from the previous result, so a chain that stops early still yields a
		// row with the later columns null.
		DataSet po2PurRN = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_receiptnotice",
				PurApplyRptHelper.getSelectField2PurReceiveNotice(), new QFilter[] { auditFilter, po2PurRNFilter }, null);

		// 采购收货通知单转采购收货单
		QFilter purRN2PurRecFilter = new QFilter("billentry.srcbillentity", "=", "pm_receiptnotice");
		DataSet purRN2PurRec = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purreceivebill",
				PurApplyRptHelper.getSelectField2PurReceivebill(), new QFilter[] { auditFilter, purRN2PurRecFilter }, null);

		// 采购收货转采购入库单
		QFilter purRec2PurInFilter = new QFilter("billentry.srcbillentity", "=", "im_purreceivebill");
		DataSet purRec2PurIn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2inorderbill(), new QFilter[] { auditFilter, purRec2PurInFilter }, null);

		// 采购入库单转采购退货单
		QFilter purIn2PurReturnFilter = new QFilter("billentry.srcbillentity", "=", "im_purinbill");
		DataSet purIn2PurReturn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnorderbill(),
				new QFilter[] { auditFilter, purIn2PurReturnFilter, qtyLessThanZeroFilter, isVirtualBillFilter }, null);

		// 采购收货通知转采购收货
		DataSet purRecNocLeftJoinPurRecDataSet = po2PurRN.leftJoin(purRN2PurRec).on("purrnid", "srcbillid")
				.select(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit", "purreceivebillno",
						"purreceiveqty", "purreceiveunit", "purreceiveid", "poid" })
				.finish();

		// 采购收货转采购入库
		DataSet purRecLeftJoinPurInDataSet = purRecNocLeftJoinPurRecDataSet.leftJoin(purRec2PurIn)
				.on("purreceiveid", "pojoinpurrecid")
				.select(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno", "purinqty",
						"purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "purinid", "poid" })
				.finish();

		// 采购入库转采购退货
		DataSet purRec2PurReturnDataSet = purRecLeftJoinPurInDataSet.leftJoin(purIn2PurReturn)
				.on("purinid", "srcbillid")
				.select(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit", "purinbillno", "purinqty",
						"purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "returnbillno", "returnqty",
						"returnunit", "poid" })
				.finish();

		// Only the refund columns are padded, because this chain fills the notice, receipt,
		// purchase-in and return columns itself.
		purRec2PurReturnDataSet = purRec2PurReturnDataSet
				.addNullField(new String[] { "refundapplyno", "refundapplyqty", "refundapplyunit" });

		purRec2PurReturnDataSet = purRec2PurReturnDataSet.select(new String[] { "purrecnocbillno", "purrecnocqty",
				"purrecnocunit", "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty",
				"purreceiveunit", "returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty",
				"refundapplyunit" });

		return purRec2PurReturnDataSet;

	}

	/**
	 * 采购订单跟采购退货有关联的单据（无采购收货通知单）
	 */
	private DataSet getPurRec2PurReturn() {
		// 采购订单转采购收货
		QFilter po2PurRecFilter = new QFilter("billentry.srcbillentity", "=", "pm_purorderbill");
		// The same chain as the notice path without its first step: receipts created straight from
		// the order.
		DataSet po2PurRec = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purreceivebill",
				PurApplyRptHelper.getSelectField2PurReceivebill(), new QFilter[] { auditFilter, po2PurRecFilter }, null);

		// 采购收货单转采购入库单
		QFilter purRec2PurInFilter = new QFilter("billentry.srcbillentity", "=", "im_purreceivebill");
		DataSet purRec2PurIn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2inorderbill(), new QFilter[] { auditFilter, purRec2PurInFilter }, null);

		// 采购入库单转采购退货单
		QFilter purIn2PurReturnFilter = new QFilter("billentry.srcbillentity", "=", "im_purinbill");
		DataSet purIn2PurReturn = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				PurApplyRptHelper.getSelectField2returnorderbill(),
				new QFilter[] { auditFilter, purIn2PurReturnFilter, qtyLessThanZeroFilter, isVirtualBillFilter }, null);

		DataSet purRecLeftJoinPurInDataSet = po2PurRec.leftJoin(purRec2PurIn).on("purreceiveid", "pojoinpurrecid")
				.select(new String[] { "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty",
						"purreceiveunit", "purinid", "poid" })
				.finish();

		// Re-selects the same eight columns the join already produced; the column set and order
		// are unchanged.
		purRecLeftJoinPurInDataSet = purRecLeftJoinPurInDataSet.select(new String[] { "purinbillno", "purinqty",
				"purinunit", "purreceivebillno", "purreceiveqty", "purreceiveunit", "purinid", "poid" });

		DataSet purRec2PurReturnDataSet = purRecLeftJoinPurInDataSet.leftJoin(purIn2PurReturn)
				.on("purinid", "srcbillid")
				.select(new String[] { "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty",
						"purreceiveunit", "returnbillno", "returnqty", "returnunit", "poid" })
				.finish();

		// The notice and refund columns stay null in this chain.
		purRec2PurReturnDataSet = purRec2PurReturnDataSet
				.addNullField(new String[] { "purrecnocbillno", "purrecnocqty", "purrecnocunit" });

		purRec2PurReturnDataSet = purRec2PurReturnDataSet
				.addNullField(new String[] { "refundapplyno", "refundapplyqty", "refundapplyunit" });

		purRec2PurReturnDataSet = purRec2PurReturnDataSet.select(new String[] { "purrecnocbillno", "purrecnocqty",
				"purrecnocunit", "purinbillno", "purinqty", "purinunit", "purreceivebillno", "purreceiveqty",
				"purreceiveunit", "returnbillno", "returnqty", "returnunit", "poid", "refundapplyno", "refundapplyqty",
				"refundapplyunit" });

		return purRec2PurReturnDataSet;

	}

	/**
	 * 获得所有采购申请到采购合同，采购合同到采购订单的单据
	 */
	private DataSet getAllPr2PoDataSet(List<QFilter> filters) {
		// 获取采购申请单
		DataSet purApply = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purapplybill",
				PurApplyRptHelper.getPurApplyFields(), filters.toArray(new QFilter[filters.size()]), null);

		// Reused for two queries: contracts sourced from requisitions and, further down, orders
		// sourced directly from requisitions.
		QFilter fromPRFilter = new QFilter("billentry.srcbillentity", "=", "pm_purapplybill");
		// 采购合同
		DataSet pr2Conm = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract",
				PurApplyRptHelper.getSelectField2Conm(), new QFilter[] { auditFilter, fromPRFilter }, null);

		QFilter fromConmFilter = new QFilter("billentry.srcbillentity", "=", "conm_purcontract");
		// The order field list is fetched once and used for both the contract-sourced and the
		// requisition-sourced order queries, which keeps their columns identical.
		String selectField2orderbill = PurApplyRptHelper.getSelectField2orderbill();
		// 采购订单
		DataSet conm2PO = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
				selectField2orderbill, new QFilter[] { auditFilter, fromConmFilter }, null);

		// 采购申请关联合同（存在采购订单、部分采购订单）
		DataSet pr2Conm2Po = pr2Conm.join(conm2PO, JoinType.LEFT).on("conmid", "srcbillid")
				.select(new String[] { "pobillno", "poqty", "pounit", "pobiztime", "posupplier", "conmbillno",
						"conmbiztime", "conmqty", "conmunit", "srcbillid", "conmid", "poid" })
				.finish();

		// 采购申请直接关联采购订单（不经过合同）
		DataSet pr2PO = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
				selectField2orderbill, new QFilter[] { auditFilter, fromPRFilter }, null);
		// Direct orders have no contract, so the contract columns are added as nulls; the select
		// below puts them into the same twelve-column order as the contract path, so the union
		// matches.
		pr2PO = pr2PO.addNullField(new String[] { "conmbillno", "conmbiztime", "conmqty", "conmunit", "conmid" });
		pr2PO = pr2PO.select(new String[] { "pobillno", "poqty", "pounit", "pobiztime", "posupplier", "conmbillno",
				"conmbiztime", "conmqty", "conmunit", "srcbillid", "conmid", "poid" });

		// 可能分录关联合同，所以需要取出
		pr2Conm2Po = pr2Conm2Po.union(pr2PO);

		// The left join on purapplyid = srcbillid keeps requisitions that have no contract or
		// order. The first array picks requisition columns and the second picks order and contract
		// columns, with posupplier renamed to supplier as query expects.
		return purApply.join(pr2Conm2Po, JoinType.LEFT).on("purapplyid", "srcbillid").select(
				new String[] { "id", "org", "billno", "auxpty", "billtype", "biztime", "dept", "bizuser",
						"materialmasterid", "unit", "applyqty", "qty", "project" },
				new String[] { "pobillno", "poqty", "pounit", "pobiztime", "posupplier as supplier", "conmbillno",
						"conmbiztime", "conmqty", "conmunit", "poid" })
				.finish();
	}

	/**
	 * 显示字段字符串
	 */
	private String getShowField() {
		// 申请组织，申请单号，单据类型，申请时间，申请部门，申请人，申请物料，辅助属性，申请单位，申请数量，货源计划数量，
		// 项目，合同单号，合同单位，
		// 合同数量，合同下推时间，订单单号，订单单位，订单数量，订单业务日期，供应商，
		// 采购入库单号，采购入库单位，采购入库数量，采购退货单号，采购退货单位，采购退货数量，
		// 采购退货申请单号，采购退货申请单位，采购退货申请数量，
		// 采购收货单号，采购收货单位，采购收货数量，
		// 收货通知单号，收货通知数量，收货通知单位
		return "org, billno, billtype, biztime, dept, bizuser, materialmasterid,auxpty,unit, applyqty, qty, project,"
				+ " conmbillno as conmno, conmunit, conmqty,  conmbiztime, pobillno as purorderbillno,"
				+ " pounit as orderunit, poqty as purorderqty, pobiztime as purorderbizdate, supplier,"
				+ " purinbillno, purinunit, purinqty, returnbillno, returnunit, returnqty * -1 as returnqty, refundapplyno, refundapplyunit,"
				+ " refundapplyqty, purreceivebillno, purreceiveunit, purreceiveqty,purrecnocbillno,purrecnocqty,purrecnocunit";
	}
}
