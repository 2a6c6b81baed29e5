package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;

/**
 * Filters and select fields of the purchase apply tracking report (PurApplyRptQuery). Every bill is read per entry
 * row, and each link of the chain joins an entry to the entry it was pushed from (billentry.srcbillentryid), so a
 * line only meets its own downstream lines. poid is the purchase order line a downstream line belongs to.
 */
public class PurApplyRptHelper {
	/** Filters of the apply bills from the filter form: org, business dates (whole days), department, material, project. */
	public static List<QFilter> getFilters(FilterInfo filter) {
		List<QFilter> filters = new ArrayList<>();
		addEq(filters, "org", filter.getDynamicObject("orgfield"));
		addEq(filters, "dept", filter.getDynamicObject("reqdeptfield"));
		addEq(filters, "billentry.material.masterid", filter.getDynamicObject("materialfield"));
		addEq(filters, "billentry.project", filter.getDynamicObject("projectfield"));
		PurRptHelper.addBizTimeRange(filters, filter.getDate("startdatefield"), filter.getDate("enddatefield"));
		return filters;
	}

	private static void addEq(List<QFilter> filters, String field, DynamicObject value) {
		if (value != null) {
			filters.add(new QFilter(field, "=", value.getPkValue()));
		}
	}

	/** pm_purapplybill. */
	public static String getPurApplyFields() {
		return "id, billentry.id as purapplyid, org, billno, billtype, biztime, dept, bizuser, billentry.auxpty as auxpty,"
				+ " billentry.material.masterid as materialmasterid, billentry.unit as unit,"
				+ " billentry.applyqty as applyqty, billentry.qty as qty, billentry.project as project";
	}

	/** conm_purcontract, pushed from apply lines. */
	public static String getSelectField2Conm() {
		return "billentry.id as conmid, billentry.srcbillentryid as srcbillid, billno as conmbillno,"
				+ " biztime as conmbiztime, billentry.qty as conmqty, billentry.unit as conmunit";
	}

	/** pm_purorderbill, pushed from apply or contract lines. */
	public static String getSelectField2orderbill() {
		return "billentry.id as poid, billentry.srcbillentryid as srcbillid, billno as pobillno, billentry.qty as poqty,"
				+ " billentry.unit as pounit, biztime as pobiztime, supplier as posupplier";
	}

	/** pm_receiptnotice, pushed from order lines. */
	public static String getSelectField2PurReceiveNotice() {
		return "billentry.id as purrnid, billno as purrecnocbillno, billentry.qty as purrecnocqty,"
				+ " billentry.unit as purrecnocunit, billentry.srcbillentryid as poid";
	}

	/** im_purreceivebill, pushed from notice or order lines (poid counts only for the latter). */
	public static String getSelectField2PurReceivebill() {
		return "billentry.srcbillentryid as srcbillid, billentry.id as purreceiveid, billno as purreceivebillno,"
				+ " billentry.qty as purreceiveqty, billentry.unit as purreceiveunit, billentry.srcbillentryid as poid";
	}

	/** im_purinbill, pushed from receipt lines. */
	public static String getSelectField2inorderbill() {
		return "billentry.srcbillentryid as pojoinpurrecid, billentry.id as purinid, billno as purinbillno,"
				+ " billentry.qty as purinqty, billentry.unit as purinunit";
	}

	/** im_purinbill, pushed from order lines. */
	public static String getSelectField2returnBill() {
		return "billentry.id as purinid, billno as purinbillno, billentry.qty as purinqty, billentry.unit as purinunit,"
				+ " billentry.srcbillentryid as poid";
	}

	/** im_purinbill returns, pushed from inbound or return application lines. */
	public static String getSelectField2returnorderbill() {
		return "billentry.srcbillentryid as srcbillid, billno as returnbillno, billentry.qty as returnqty,"
				+ " billentry.unit as returnunit";
	}

	/** pm_purrefundapplybill, pushed from order lines. */
	public static String getSelectField2ReFundApply() {
		return "billentry.id as refunid, billno as refundapplyno, billentry.qty as refundapplyqty,"
				+ " billentry.unit as refundapplyunit, billentry.srcbillentryid as poid";
	}
}
