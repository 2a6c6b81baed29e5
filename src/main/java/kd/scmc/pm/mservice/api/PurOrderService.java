package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Micro-service of purchase orders (service name PurOrderService), called by other applications.
 */
public interface PurOrderService {
	/** Fills the default values of new purchase orders and gives them back. */
	List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills);

	/** Sets the promise date of order entries; the result is an InvokeResult as JSON. */
	String changeOrderBillPromiseDate(Map<String, Object> parameter) throws Exception;

	/** Adds (type A) or deletes (type B) supplier attachments of an order; the result is an InvokeResult as JSON. */
	String changeOrderBillAttachment(String parameter) throws Exception;

	/** Master material, base unit and receipt-cap quantity of each order entry, by entry id. */
	Map<Long, Map<String, Object>> queryPOQty(List<Long> poBillentryIds);

	/** Over-payment flag, prepaid sum and entry amounts of each order; an empty entry id set means all entries. */
	List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> poidAndEntryIdMap);
}
