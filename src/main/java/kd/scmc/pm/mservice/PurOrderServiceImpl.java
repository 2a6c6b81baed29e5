/*
 * Serves purchase order microservice calls: it fills default values by delegating to a helper, and
 * it updates entry promise dates from a batch request. It also binds or deletes supplier
 * attachments inside a new transaction, and it runs two read-only queries over order entries. The
 * two update methods first run a private check method, return every outcome as a JSON-serialized
 * InvokeResult, and bracket the work with the shared track log. For the over-payment query,
 * queryOverPayParamAndAmount splits its input into orders with and without entry ids and builds
 * one DataSet per group through queryPoDataSet. It then unions the two, and addPoInfo folds the
 * rows into one map per order.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.helper.AttachmentHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.mservice.api.PurOrderService;

/**
 * 描述: 采购订单,微服务接口 <br>
 * 
 */
public class PurOrderServiceImpl implements PurOrderService {
	private static final Log LOGGER = LogFactory.getLog(PurOrderServiceImpl.class);
	/**
	 * Shared by all calls and tagged "pm"; the update methods write the incoming parameter with
	 * startInfo and the result or error text with endInfo.
	 */
	private static final TrackLogService trackLog = new TrackLogService(PurOrderServiceImpl.class, "pm");

	/** 为采购订单单据对象批量填充默认值 <br>
	 * 
	 * @param bills 需要填充默认值的采购订单单据对象的集合
	 * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
	 * 
	 */
	@Override
	public List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills) {
		// Pure delegation; the list returned is whatever the helper returns.
		return PurOrderBillHelper.batchSetPurOrderDefValue(bills);
	}

	/**
	 * Expects "batchBills" as a list of maps, each with a Long "orderBillId" and a "billEntry"
	 * list of maps holding a Long "entryId" and a "promiseDate" string in yyyy-MM-dd form.
	 */
	@Override
	public String changeOrderBillPromiseDate(Map<String, Object> parameter) throws Exception {
		trackLog.startInfo(SerializationUtils.toJsonString(parameter));
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("pur order promise date service in parameter-->{}", parameter);
		}
		try {
			// Validation problems come back as a serialized failure rather than an exception.
			InvokeResult checkResult = checkPromiseParameter(parameter);
			if (!checkResult.isSuccess()) {
				return SerializationUtils.toJsonString(checkResult);
			}
		} catch (Exception e) {
			// Exceptions thrown while checking, such as a ClassCastException when an id is not a
			// Long or a NullPointerException when "batchBills" is missing, become a failure
			// carrying the stack trace text.
			String expMsg = String.format(ResManager.loadKDString("采购订单改变承诺日期的微服务请求参数中，存在如下异常:%s", "PurOrderServiceImpl_0", "scmc-pm-mservice", new Object[0]), Arrays.toString(e.getStackTrace()));
			LOGGER.error(expMsg);
			trackLog.endInfo(expMsg);
			return SerializationUtils.toJsonString(InvokeResult.failure(expMsg));
		}
		// The check above has already iterated this list, so it is non-null here.
		List<Map<String, Object>> batchBills = (List<Map<String, Object>>) parameter.get("batchBills");
		// The set collapses an order listed more than once into one id for the load.
		Set<Long> billIds = new HashSet<>(16);
		batchBills.forEach(entity -> {
			billIds.add((Long) entity.get("orderBillId"));
		});
		String selectProperties = "id,billentry.id,billentry.promisedate";
		// Loads only the header id and each entry's id and promise date, which is all the matching
		// and update need.
		DynamicObject[] orderArray = BusinessDataServiceHelper.load("pm_purorderbill", selectProperties, new QFilter("id", "in", billIds).toArray());
		billIds.clear();
		// Ids that match no order are ignored as long as at least one order loads; only a fully
		// empty load is reported.
		if (orderArray.length <= 0) {
			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("根据参数未查询出相关的单据，请检查传递订单的ID参数。", "PurOrderServiceImpl_1", "scmc-pm-mservice", new Object[0])));
		}
		SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Each loaded bill is matched against every request bill, then each entry row against
		// every request entry. For example, bill 7 with rows 70 and 71 and a request entry for 71
		// changes only row 71. Request entries with no matching row are ignored, and if an order
		// appears twice in the request, the later entry wins.
		for (DynamicObject bill : orderArray) {
			Long id = (Long) bill.getPkValue();
			for (Map<String, Object> requestBill : batchBills) {
				Long parameterId = (Long) requestBill.get("orderBillId");
				List<Map<String, Object>> requestEntries = (List<Map<String, Object>>) requestBill.get("billEntry");
				if (id.equals(parameterId)) {
					DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
					for (DynamicObject row : rows) {
						Long entryId = (Long) row.getPkValue();
						for (Map<String, Object> requestEntry : requestEntries) {
							Long parameterEntryId = (Long) requestEntry.get("entryId");
							if (entryId.equals(parameterEntryId)) {
								row.set("promisedate", shortFormat.parse(requestEntry.get("promiseDate").toString()));
							}
						}
					}
				}
			}
		}
		// Saves every loaded bill, including those where no row matched.
		SaveServiceHelper.update(orderArray);
		String successResult = SerializationUtils.toJsonString(InvokeResult.success());
		trackLog.endInfo(successResult);
		return successResult;
	}

	/**
	 * The parameter is a JSON string with a Long "orderBillId", a "type" of "A" (bind each listed
	 * file) or "B" (delete by uid), and an "attachmentList" of maps.
	 */
	@Override
	public String changeOrderBillAttachment(String parameter) throws Exception {
		trackLog.startInfo(parameter);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("pur order attachment  service in parameter-->{}", parameter);
		}
		try {
			// Parse errors and bad casts inside the check are caught below and returned as a
			// failure.
			InvokeResult checkResult = checkAttachmentParameter(parameter);
			if (!checkResult.isSuccess()) {
				return SerializationUtils.toJsonString(checkResult);
			}
		} catch (Exception e) {
			String expMsg = String.format(ResManager.loadKDString("采购订单附件的请求参数中，存在如下异常:%s", "PurOrderServiceImpl_2", "scmc-pm-mservice", new Object[0]), Arrays.toString(e.getStackTrace()));
			LOGGER.error(expMsg);
			trackLog.endInfo(expMsg);
			return SerializationUtils.toJsonString(InvokeResult.failure(expMsg));
		}
		// Parsed a second time with the same casts as in the check, so type mismatches were
		// already turned into a failure there.
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(parameter, Map.class);
		Long orderBillId = (Long) map.get("orderBillId");
		List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) map.get("attachmentList");
		String type = (String) map.get("type");
		// 使用独立事务，出错时回滚
		try (TXHandle tx = TX.requiresNew(PurOrderServiceImpl.class.getName())) {
			// The inner try lets the failure be handled while the transaction is still open; the
			// try-with-resources closes it afterwards.
			try {
				if ("A".equals(type)) {
					for (Map<String, Object> attachment : attachmentList) {
						String uid = (String) attachment.get("uid");
						String name = (String) attachment.get("name");
						Integer size = (Integer) attachment.get("size");
						String url = (String) attachment.get("url");
						// Each file is bound to the "supplierattachmentpanel" panel of the order.
						AttachmentHelper.bindAttachmentFile("pm_purorderbill", "supplierattachmentpanel", orderBillId, uid, name, size, url);
					}
				} else if ("B".equals(type)) {
					// Deletion needs only the uids, so the other attachment fields are dropped.
					List<Object> uidList = attachmentList.stream().map((row) -> {
						return row.get("uid");
					}).collect(Collectors.toList());
					AttachmentHelper.deleteAttachmentFile("pm_purorderbill", orderBillId, uidList);
				}
			} catch (Exception ex) {
				// Marks the new transaction for rollback, so database work done in it by earlier
				// loop iterations is not committed when it closes.
				tx.markRollback();
				String expMsg = String.format(ResManager.loadKDString("附件变更时，出现异常:%s", "PurOrderServiceImpl_3", "scmc-pm-mservice", new Object[0]), Arrays.toString(ex.getStackTrace()));
				trackLog.endInfo(expMsg);
				LOGGER.error(expMsg);
				return SerializationUtils.toJsonString(InvokeResult.failure(expMsg));
			}
		}

		// Reached only when the transaction closed without taking the failure path.
		String successResult = SerializationUtils.toJsonString(InvokeResult.success());
		trackLog.endInfo(successResult);
		return successResult;
	}

	/**
	 * 校验订单附件的数据有效性
	 * 
	 * @param parameter
	 * @return
	 */
	private InvokeResult checkAttachmentParameter(String parameter) {
		// A null or empty string fails before any JSON parsing.
		if (parameter == null || "".equals(parameter))
			return InvokeResult.failure(ResManager.loadKDString("订单同步供应商附件，参数不能为空，请您按照接口规范的请求参数调用微服务。", "PurOrderServiceImpl_4", "scmc-pm-mservice", new Object[0]));
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(parameter, Map.class);
		Long orderBillId = (Long) map.get("orderBillId");
		if (orderBillId == null)
			return InvokeResult.failure(ResManager.loadKDString("采购订单ID参数必填，不能为空。", "PurOrderServiceImpl_5", "scmc-pm-mservice", new Object[0]));
		List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) map.get("attachmentList");
		String type = (String) map.get("type");
		if ("A".equals(type)) {
			// A missing "attachmentList" makes this loop throw, which the caller converts to a
			// failure; an empty list passes.
			for (Map<String, Object> attachment : attachmentList) {
				String uid = (String) attachment.get("uid");
				// Fields are checked in the order uid, name, size, url, and the first missing one
				// decides the message.
				if (uid == null || "".equals(uid))
					return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表uid参数不能为空。", "PurOrderServiceImpl_6", "scmc-pm-mservice", new Object[0]));
				String name = (String) attachment.get("name");
				if (name == null || "".equals(name))
					return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表name参数不能为空。", "PurOrderServiceImpl_7", "scmc-pm-mservice", new Object[0]));
				// Size must deserialize as an Integer; other number types fail the cast in the
				// caller's catch.
				Integer size = (Integer) attachment.get("size");
				if (size == null)
					return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表size参数不能为空。", "PurOrderServiceImpl_8", "scmc-pm-mservice", new Object[0]));
				String url = (String) attachment.get("url");
				if (url == null || "".equals(url))
					return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表url参数不能为空。", "PurOrderServiceImpl_9", "scmc-pm-mservice", new Object[0]));
			}
		} else if ("B".equals(type)) {
			for (Map<String, Object> attachment : attachmentList) {
				String uid = (String) attachment.get("uid");
				if (uid == null || "".equals(uid))
					return InvokeResult.failure(ResManager.loadKDString("附件删除，附件列表uid参数不能为空。", "PurOrderServiceImpl_10", "scmc-pm-mservice", new Object[0]));
			}
		} else {
			// Any other type, null included, is rejected.
			return InvokeResult.failure(ResManager.loadKDString("附件不在新增和删除类型中，请检测tpye的枚举范围。", "PurOrderServiceImpl_16", "scmc-pm-mservice", new Object[0]));
		}
		return InvokeResult.success();
	}

	/**
	 * 校验参数有效性
	 * 
	 * @param parameter
	 * @return
	 */
	private InvokeResult checkPromiseParameter(Map<String, Object> parameter) {
		SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (parameter == null) {
			return InvokeResult.failure(ResManager.loadKDString("订单承若日期的改变，参数不能为空，请您按照接口规范的请求参数调用微服务。", "PurOrderServiceImpl_11", "scmc-pm-mservice", new Object[0]));
		}
		// A missing list throws here and is converted to a failure by the caller; an empty list
		// passes.
		List<Map<String, Object>> parameterList = (List<Map<String, Object>>) parameter.get("batchBills");
		for (Map<String, Object> orderBill : parameterList) {
			Long orderBillId = (Long) orderBill.get("orderBillId");
			if (orderBillId == null)
				return InvokeResult.failure(ResManager.loadKDString("采购订单ID参数必填，不能为空。", "PurOrderServiceImpl_5", "scmc-pm-mservice", new Object[0]));
			List<Map<String, Object>> billEntry = (List<Map<String, Object>>) orderBill.get("billEntry");
			// Each order must carry at least one entry.
			if (billEntry == null || billEntry.size() == 0)
				return InvokeResult.failure(ResManager.loadKDString("key值：billEntry的参数时必填项，不能为空，请您按照接口规范请求参数。", "PurOrderServiceImpl_12", "scmc-pm-mservice", new Object[0]));
			for (Map<String, Object> orderBillEntry : billEntry) {
				// 承诺日期
				String promiseDate = (String) orderBillEntry.get("promiseDate");
				// The date must be present and a String; parse below only confirms it starts with
				// a yyyy-MM-dd date.
				if (promiseDate == null) {
					return InvokeResult.failure(ResManager.loadKDString("承诺日期参数必填，不能为空。", "PurOrderServiceImpl_13", "scmc-pm-mservice", new Object[0]));
				}
				try {
					shortFormat.parse(promiseDate);
				} catch (ParseException e) {
					return InvokeResult.failure(ResManager.loadKDString("承诺日期参数不符合规范，请按照如下格式：yyyy-MM-dd。", "PurOrderServiceImpl_14", "scmc-pm-mservice", new Object[0]));
				}
				// 分录ID
				Long entryId = (Long) orderBillEntry.get("entryId");
				// Entry id is checked after the date, so a bad date is reported first.
				if (entryId == null)
					return InvokeResult.failure(ResManager.loadKDString("采购订单分录ID参数必填，不能为空。", "PurOrderServiceImpl_15", "scmc-pm-mservice", new Object[0]));
			}
		}
		return InvokeResult.success();
	}

	/**
	 * 采购订单基本单位剩余入库数量/主物料
	 *
	 * @param poBillentryIds 采购订单分录id
	 * @return 分录id对应的主物料、基本单位、剩余入库数量
	 */
	@Override
	public Map<Long, Map<String, Object>> queryPOQty(List<Long> poBillentryIds) {
		// Returns a map keyed by entry id; ids that match no order entry are simply absent.
		Map<Long, Map<String, Object>> result = new HashMap<>(10);
		if (CommonUtils.isNull(poBillentryIds)) {
			return result;
		}
		// 基本单位剩余入库数量为0或者为空取基本数量
		Set<Long> entryIdSet = new HashSet<>(poBillentryIds);
		QFilter poEntryPkFilter = new QFilter("billentry.id","in",entryIdSet);
		// Selecting entry fields from the bill yields one row per matching entry, carrying the
		// master material and base unit.
		DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", "billentry.material.masterid as materialmasterid,billentry.baseunit as baseunitid,"
				+ "billentry.baseqty as baseqty,billentry.receivebaseqtyup as receivebaseqtyup,id,billentry.id as entryid", new QFilter[] {poEntryPkFilter}, null);
		for (Row row : rows) {
			Long materialId =row.getLong("materialmasterid");
			Long baseunitId =  row.getLong("baseunitid");
			BigDecimal receivebaseqtyup = row.getBigDecimal("receivebaseqtyup");
			Long entryid = row.getLong("entryid");
			// For example, a remaining quantity of 0 with a base quantity of 10 reports 10 as
			// "receivebaseqtyup".
			if (receivebaseqtyup == null || receivebaseqtyup.compareTo(BigDecimal.ZERO) == 0) {
				receivebaseqtyup = row.getBigDecimal("baseqty");
			}
			Map<String, Object> map = new HashMap<>(5);
			map.put("materialmasterid", materialId);
			map.put("baseunitid", baseunitId);
			map.put("receivebaseqtyup", receivebaseqtyup);
			result.put(entryid, map);
		}
		// The DataSet is closed after the loop.
		rows.close();
		return result;
	}

	/**
	 * The input maps order id to entry ids. A null or zero key is skipped, and a null or empty set
	 * means all entries of that order. For example, {1:{}, 2:{21,22}, 0:{5}} sends 1 to the
	 * all-entries group, keeps 2 with its two entries, and drops 0.
	 */
	@Override
	public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> poidAndEntryIdMap) {
		List<Map<String, Object>> result = new ArrayList<>(10);
		LOGGER.info("查询采购订单超额付款参数 入参为：" + poidAndEntryIdMap);
		if (CommonUtils.isNull(poidAndEntryIdMap)) {
			return result;
		}
		List<Long> hasNoEntryIdPoIds = new ArrayList<>(10);
		Map<Long, Set<Long>> hasEntryIdAndPoIdMap = new HashMap<>(10);
		for (Map.Entry<Long, Set<Long>> entry : poidAndEntryIdMap.entrySet()) {
			Long poId = entry.getKey();
			if (poId == null || poId.compareTo(Long.valueOf(0L)) ==0) {
				continue ;
			}
			Set<Long> poEntryIds = entry.getValue();
			if (poEntryIds == null || poEntryIds.isEmpty()) {
				hasNoEntryIdPoIds.add(poId);
				continue;
			}
			hasEntryIdAndPoIdMap.put(poId, poEntryIds);
		}
		// Only clears the local reference; the caller's map is untouched.
		poidAndEntryIdMap = null;
		LOGGER.info("查询采购订单超额付款参数 无分录id为：" + hasNoEntryIdPoIds);
		LOGGER.info("查询采购订单超额付款参数 有分录id为：" + hasEntryIdAndPoIdMap);
		// Returns an empty list when every key was skipped.
		if ((hasNoEntryIdPoIds == null || hasNoEntryIdPoIds.isEmpty())
				&& (hasEntryIdAndPoIdMap == null || hasEntryIdAndPoIdMap.isEmpty())) {
			return result;
		}
		DataSet dataSet = null;
		// 查询 根据id 过滤的 无分录id 的信息
		if (hasNoEntryIdPoIds != null && !hasNoEntryIdPoIds.isEmpty()) {
			QFilter poidFilter = new QFilter("id", "in", hasNoEntryIdPoIds);
			// Queries every entry of the orders given without entry ids.
			dataSet = queryPoDataSet(poidFilter, null);
		}
		// 查询 根据id、分录id 过滤的信息
		if (hasEntryIdAndPoIdMap != null && !hasEntryIdAndPoIdMap.isEmpty()) {
			QFilter poidFilter = new QFilter("id", "in", hasEntryIdAndPoIdMap.keySet());
			// The entry filter is one set built from all listed entry ids. It is combined with the
			// id set, so entries are filtered collectively rather than per order.
			DataSet hasEntryIdDataSet = queryPoDataSet(poidFilter, getHasEntryIdFilter(hasEntryIdAndPoIdMap));
			if (dataSet != null) {
				// When both groups exist, their rows are combined and re-sorted by order id.
				dataSet = dataSet.union(hasEntryIdDataSet).orderBy(new String[] {"id"});
			} else {
				dataSet = hasEntryIdDataSet;
			}
		}
		result = addPoInfo(result, dataSet);
		return result;
	}

	/**
	 * 获取分录id的where 条件
	 *
	 * @param hasEntryIdAndPoIdMap
	 * @return
	 */
	private QFilter getHasEntryIdFilter(Map<Long, Set<Long>> hasEntryIdAndPoIdMap) {
		// Returns null for an empty map, which makes queryPoDataSet skip the entry filter.
		QFilter filter = null;
		if (hasEntryIdAndPoIdMap != null && !hasEntryIdAndPoIdMap.isEmpty()) {
			Set<Long> entryIds = new HashSet<>(10);
			for (Map.Entry<Long, Set<Long>> entry : hasEntryIdAndPoIdMap.entrySet()) {
				if (entry == null) {
					continue;
				}
				Set<Long> value = entry.getValue();
				if (value == null || value.isEmpty()) {
					continue;
				}
				entryIds.addAll(value);
			}
			filter = new QFilter("billentry.id", "in", entryIds);
		}
		return filter;
	}

	/**
	 * 查询单据信息 拼装dto对象
	 *
	 * @param result
	 * @param dataSet
	 * @return
	 */
	private List<Map<String, Object>> addPoInfo(List<Map<String, Object>> result, DataSet dataSet) {
		// Header fields repeat on every entry row. The first row for an id creates the bill map,
		// and later rows only append to its "entryinfo" list.
		Map<Long, Map<String, Object>> billInfos = new HashMap<>(10);
		for (Row row : dataSet) {
			Long id = row.getLong("id");
			// Orders with no over-payment flag are treated as allowing over-payment.
			Boolean isAllowOverPay = row.getBoolean("isallowoverpay") == null?Boolean.TRUE:row.getBoolean("isallowoverpay");
			Long settleCurrency = row.getLong("settlecurrency");
			Long supplier = row.getLong("supplier");
			String billno = row.getString("billno");
			// 预付款已付金额
			BigDecimal sumPrePayAmount = (row.getBigDecimal("sumprepayamount") == null ? BigDecimal.ZERO
					: row.getBigDecimal("sumprepayamount"));
			Map<String, Object> billInfo = billInfos.get(id);
			if (billInfo == null) {
				billInfo = new HashMap<>(10);
				billInfo.put("billid", id);
				billInfo.put("isallowoverpay", isAllowOverPay);
				billInfo.put("settlecurrency", settleCurrency);
				billInfo.put("supplier", supplier);
				billInfo.put("sumprepayamount", sumPrePayAmount);
				billInfo.put("billno", billno);
				billInfo.put("entryinfo", new ArrayList<>(10));
			}
			Long poEntryId = row.getLong("entryid");
			// A row without an entry id is skipped before the put below, so an order appears in
			// the result only once it has at least one real entry.
			if (poEntryId == null || poEntryId.compareTo(Long.valueOf(0L)) == 0) {
				continue;
			}
			List<Map<String, Object>> entryinfoList=(List<Map<String, Object>>) billInfo.get("entryinfo");
			Map<String, Object> rowInfoMap = new HashMap<>(10);
			BigDecimal entryAmount = row.getBigDecimal("amount");
			rowInfoMap.put("entryid", poEntryId);
			rowInfoMap.put("settleorg", row.getLong("settleorg"));
			rowInfoMap.put("amount", entryAmount);
			rowInfoMap.put("amountandtax", row.getBigDecimal("amountandtax"));
			rowInfoMap.put("receivebaseqtyup", row.getBigDecimal("receivebaseqtyup"));
			rowInfoMap.put("baseqty", row.getBigDecimal("baseqty"));
			rowInfoMap.put("seq", row.getInteger("seq"));
			entryinfoList.add(rowInfoMap);
			// Puts the same map again on each entry; this is harmless because the map is shared.
			billInfos.put(id, billInfo);

		}
		// The DataSet is closed here, so callers must not reuse it.
		dataSet.close();
		if (billInfos == null || billInfos.isEmpty()) {
			return result;
		}
		// Order of bills follows HashMap iteration, not the id sort of the DataSet.
		result.addAll(billInfos.values());
		return result;
	}

	/**
	 * 查询采购订单 dataset
	 *
	 * @param poidFilter       id过滤
	 * @param poEntryIdFilter 分录id过滤
	 * @return
	 */
	private DataSet queryPoDataSet(QFilter poidFilter, QFilter poEntryIdFilter) {
		// The entry filter applies only to the entry query; header and payment-plan queries use
		// the order id filter alone.
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(poidFilter);
		if (poEntryIdFilter != null) {
			filters.add(poEntryIdFilter);
		}
		// 1.基本信息
		DataSet poHeadDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
				"id,isallowoverpay," + "supplier,settlecurrency,billno", new QFilter[] { poidFilter }, null);
		// 2.付款计划 预付款
		QFilter isPrePayFilter = new QFilter("purbillentry_pay.isprepay", "=", Boolean.TRUE);
		// Restricted to payment-plan rows flagged as prepayment.
		DataSet poPayPlanDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
				"id,purbillentry_pay." + "payamount as prepayamount", new QFilter[] { poidFilter, isPrePayFilter },
				null);
		// 按订单id汇总付款计划信息
		poPayPlanDataSet = poPayPlanDataSet.groupBy(new String[] { "id" }).sum("prepayamount").finish()
				.select(new String[] { "id", "prepayamount as sumprepayamount" });
		// 3.头表和付款计划数据关联
		DataSet headAndPrePayAmountDataSet = poHeadDataSet.leftJoin(poPayPlanDataSet).on("id", "id")
				.select(new String[] { "id", "isallowoverpay", "supplier", "settlecurrency", "billno" },
						new String[] { "sumprepayamount" })
				.finish();
		// 4.分录信息

		DataSet billEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
				"id"+",billentry.entrysettleorg as settleorg,billentry.amount as amount,"
						+ "billentry.amountandtax as amountandtax,billentry.baseqty as baseqty,billentry.receivebaseqtyup as receivebaseqtyup,"
						+ "billentry.id as entryid,billentry.seq as seq",
				filters.toArray(new QFilter[0]), "id");
		// 分录信息关联头表及预付款汇总
		DataSet dataSet = headAndPrePayAmountDataSet.rightJoin(billEntryDataSet).on("id", "id")
				.select(new String[] { "id", "sumprepayamount", "isallowoverpay","supplier",
							"settlecurrency","billno" }, new String[] {"entryid","receivebaseqtyup","baseqty","amountandtax","amount","settleorg","seq"})
				.finish();

		// Sorting by id groups each order's rows together for addPoInfo.
		dataSet = dataSet.orderBy(new String[] { "id" });
		return dataSet;
	}

}
