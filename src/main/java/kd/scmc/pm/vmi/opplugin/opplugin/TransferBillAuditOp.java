/*
 * Runs during the audit transaction of transfer bills and fills in each entry's settlement
 * organization and, when enabled, its quoted prices. beginOperationTransaction first groups bills
 * by purchase organization and builds one rule parameter per entry from purchase organization,
 * requirement organization and material master id. setEntrySettleOrg then writes settlement
 * organizations looked up from those parameters. After that, quoteAndCalAmount calls the quote
 * service once per purchase organization and collects every successful reply into one shared
 * result map. calRowAmountInfo copies the quoted fields onto matching entries and recomputes the
 * tax-inclusive amount.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.pm.vmi.business.helper.VMIFocusSettleRuleHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.pojo.VMIFocusSettleRuleInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;

public class TransferBillAuditOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(TransferBillAuditOp.class);

	/**
	 * Property keys read from the settlement currency to get amount and price decimal places.
	 */
	private final String CUR_AMTPRECISION = "amtprecision";
	private final String CUR_PRICEPRECISION = "priceprecision";
	private final BigDecimal ZERO = BigDecimal.ZERO;
	private static final BigDecimal HUNDRED = new BigDecimal(100);
	/**
	 * Separator inside quote result keys, which take the form billId$$entryId$$fieldName.
	 */
	private static final String QUOTSIGN = "$$";
	/**
	 * Escaped form of the separator, because String.split takes a regular expression and $ is
	 * special there.
	 */
	private static final String QUOTSIGN_SPLIT = "\\$\\$";
	/**
	 * Joins purchase organization, requirement organization and material into the settlement rule
	 * lookup key.
	 */
	private final static String SETTLESIGN = "&";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// FieldKeys设置
		e.getFieldKeys().add("purorg");// 采购组织
		e.getFieldKeys().add("settlecurrency");// 结算币
		e.getFieldKeys().add("srcbillform");// 来源单据表单
		e.getFieldKeys().add("billentry");// 分录
		e.getFieldKeys().add("seq");// 分录行号
		e.getFieldKeys().add("qty");// 数量
		e.getFieldKeys().add("amountandtax");// 含税金额
		e.getFieldKeys().add("material");// 物料
		e.getFieldKeys().add("entryreqorg");// 需求组织
		e.getFieldKeys().add("entrysettleorg");// 结算组织
		// Also loads the price and tax fields listed in fields, so calRowAmountInfo can read them
		// after quoting.
		for (String field : fields) {
			e.getFieldKeys().add(field);
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 增加链路跟踪
		try (TraceSpan tracer = Tracer.create("TransferBillAuditOp.audit", "audit")) {
			DynamicObject[] bills = e.getDataEntities();
			// With no bills there is nothing to group or quote.
			if (bills == null || bills.length < 1) {
				return;
			}
			int length = bills.length;
			// 除了采购组织之外，其他字段放在行上面
			Map<Long, List<DynamicObject>> paramMap = new HashMap<>(length);
			List<VMIFocusSettleRuleInfo> paramList = new ArrayList<VMIFocusSettleRuleInfo>(length);
			// 需保证整个单据只处理一个结算模式
			String srcBillNumber = bills[0].getString("srcbillform.number");
			VMISettleModelInfo modelInfo = VMISettleModelHelper.getVMISettleModelInfo(srcBillNumber);
			for (DynamicObject bill : bills) {
				Long purOrgID = bill.get("purorg") instanceof DynamicObject
						? (Long) bill.getDynamicObject("purorg").getPkValue() : null;
				List<DynamicObject> list = paramMap.get(purOrgID);
				if (list == null) {
					list = new ArrayList<DynamicObject>();
					list.add(bill);
					paramMap.put(purOrgID, list);
				} else {
					list.add(bill);
				}
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
					// 需求组织
					Long entryReqOrgID = entry.get("entryreqorg") instanceof DynamicObject
							? (Long) entry.getDynamicObject("entryreqorg").getPkValue() : null;
					// 物料
					Long materialID = entry.get("material") instanceof DynamicObject
							? Long.valueOf(entry.getDynamicObject("material").getLong("masterid.id")) : null;
					// One parameter per entry; identical combinations are added again, not merged.
					VMIFocusSettleRuleInfo ruleInfo = new VMIFocusSettleRuleInfo();
					ruleInfo.setMaterial(materialID);
					ruleInfo.setPurOrg(purOrgID);
					ruleInfo.setReqOrg(entryReqOrgID);
					paramList.add(ruleInfo);
				}
			}
			// 设置结算组织
			setEntrySettleOrg(bills, paramList);
			// 报价并重新计算金额
			quoteAndCalAmount(paramMap, modelInfo);
		}
		
	}

	/**
	 * 设置结算组织
	 *
	 * @param paramList:根据采购组织+需求组织+物料构建参数列表
	 */
	private void setEntrySettleOrg(DynamicObject[] bills, List<VMIFocusSettleRuleInfo> paramList) {
		if (bills == null || paramList == null) {
			return;
		}
		// The returned map is keyed by the same purOrg&reqOrg&material string that is built below
		// for each entry.
		Map<String, Long> settleOrgIds = VMIFocusSettleRuleHelper.getSettleOrgMap(paramList);
		log.info("获取的结算组织信息为：" + settleOrgIds);
		if (settleOrgIds == null || settleOrgIds.isEmpty()) {
			return;
		}
		for (DynamicObject bill : bills) {
			if (bill == null) {
				continue;
			}
			// 采购组织
			Long purOrgID = bill.get("purorg") instanceof DynamicObject
					? (Long) bill.getDynamicObject("purorg").getPkValue() : null;
			// 物料信息、需求组织
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				if (entry == null) {
					continue;
				}
				// 需求组织
				Long entryReqOrgID = entry.get("entryreqorg") instanceof DynamicObject
						? (Long) entry.getDynamicObject("entryreqorg").getPkValue() : null;
				// 物料
				Long materialID = entry.get("material") instanceof DynamicObject
						? Long.valueOf(entry.getDynamicObject("material").getLong("masterid.id")) : null;
				if (purOrgID == null || entryReqOrgID == null || materialID == null) {
					continue;
				}
				String key = purOrgID + SETTLESIGN + entryReqOrgID + SETTLESIGN + materialID;
				Long value = settleOrgIds.get(key);
				// A missing or zero result leaves the entry's current settlement organization
				// unchanged.
				if (value == null || value == 0) {
					continue;
				}
				entry.set("entrysettleorg", value);
			}
		}
	}

	/**
	 * 基于报价服务构建参数，获取报价返回价格，并重新计算金额
	 *
	 * @param map
	 * @param modelInfo
	 */
	private void quoteAndCalAmount(Map<Long, List<DynamicObject>> map, VMISettleModelInfo modelInfo) {
		// Quoting is skipped entirely unless the settlement model enables it.
		if (map == null || modelInfo == null || map.isEmpty() || !modelInfo.getIsQuotePrice()) {
			return;
		}
		// 报价结果
		Map<String, Object> resultMap = new HashMap<>();
		//对每一个采购组织都调用报价服务
		for(Entry<Long,List<DynamicObject>> entrySet : map.entrySet() ) {
			Long purOrgId = entrySet.getKey();
			List<DynamicObject> values = entrySet.getValue();
			//单据id集合
			List<Long> ids = new ArrayList<Long>();
			values.forEach(value ->ids.add((Long)value.getPkValue()));
			//请求参数
			Object [] param = new Object[4];
			param[0] =purOrgId;
			// All bill primary keys of this purchase organization are sent in one request.
			param[1] =ids.toArray(new Long[] {});
			//结算场景(入库单、发票、转储)
			param[2] ="pm_transferbill";
			//是否补偿结算引入
			param[3] =false;
			// 调用报价服务
			quoteByIDs(param, resultMap);
		}
		// An empty map means no quote call succeeded, so no amounts are recalculated.
		if (resultMap == null || resultMap.isEmpty()) {
			return;
		}
		for (List<DynamicObject> values : map.values()) {
			for (DynamicObject bill : values) {
				if (bill == null) {
					// A null bill ends the loop for the rest of this purchase organization's
					// bills.
					break;
				}
				Long id = (Long) bill.getPkValue();
				// 结算币精度
				DynamicObject settlecurrency = bill.getDynamicObject("settlecurrency");
				// Without a settlement currency, 10 decimal places are used for both amounts and
				// prices.
				int amtPrecision = settlecurrency == null ? 10 : settlecurrency.getInt(CUR_AMTPRECISION);
				int pricePrecision = settlecurrency == null ? 10 : settlecurrency.getInt(CUR_PRICEPRECISION);
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
					calRowAmountInfo(id, entry, resultMap, amtPrecision, pricePrecision);
				}
			}
		}
	}

	/**
	 * 调用报价服务计算单据上需要报价返回的字段
	 *
	 * @param param:报价服务请求参数
	 * @param resultMap:存放报价服务成功返回的字段信息
	 **/
	private void quoteByIDs(Object[] param, Map<String, Object> resultMap) {
		log.info("scmc-plat : QuoteService.quoteByIDs param -->{}" + Arrays.toString(param));
		Map<String, Object> result = null;
		try {
			// Any exception is logged and leaves result null, so this purchase organization
			// contributes nothing.
			result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "plat", "QuoteService",
					"quoteByIDs", param);
		} catch (Exception e) {
			log.error("scmc-plat : QuoteService.quoteByIDs exception --> ", e);
		}
		log.info("scmc-plat : QuoteService.quoteByIDs result --> " + result);
		// Only a reply whose success value is Boolean true is merged, and then the whole reply map
		// is merged.
		if (result == null || result.isEmpty() || !(result.get("success") instanceof Boolean)
				|| !(Boolean) result.get("success")) {
			return;
		}
		resultMap.putAll(result);
	}

	/**
	 * 计算每行的含税金额、价格字段
	 *
	 * @param id
	 * @param entry
	 * @param resultMap
	 * @param amtPrecision
	 * @param pricePrecision
	 */
	private void calRowAmountInfo(Long id, DynamicObject entry, Map<String, Object> resultMap, int amtPrecision, int pricePrecision) {
		if (id == null || entry == null || resultMap == null || entry.getPkValue() == null) {
			return;
		}
		Long entryId = (Long) entry.getPkValue();
		BigDecimal amountAndTax = ZERO;
		//单据+单据分录行+报价字段
		for (Entry<String, Object> entrySet : resultMap.entrySet()) {
			String key = entrySet.getKey();
			Object value = entrySet.getValue();
			//单据id+分录id前缀
			StringBuilder keyStr = new StringBuilder();
			// For bill 101 and entry 7 the prefix is "101$$7$$", so the key "101$$7$$price"
			// matches and writes its value to the price field.
			keyStr.append(id).append(QUOTSIGN).append(entryId).append(QUOTSIGN);
			// Keys without the prefix, such as the merged success flag, are skipped here.
			if (key == null || !key.contains(keyStr.toString())) {
				continue;
			}
			String[] split = key.split(QUOTSIGN_SPLIT);
			if (split == null || split.length <= 0) {
				continue;
			}
			// The last segment after the separator is taken as the entry field name.
			String field = split[split.length - 1];
			// The iscover segment is not written to the entry.
			if (StringUtils.isNotBlank(field) && !"iscover".equals(field)) {
				//设置报价的值到字段上
				entry.set(field, value);
			}
		}
		BigDecimal qty = entry.getBigDecimal("qty");
		BigDecimal price = entry.getBigDecimal("price");
		Boolean istax = entry.getBoolean("istax");
		BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
		BigDecimal taxRate = entry.getBigDecimal("taxrate");
		// Without the tax flag or tax rate the method returns before amountandtax is written.
		if (istax == null || taxRate == null) {
			return;
		}
		if (istax && priceAndTax != null) {
			// Tax-inclusive pricing: quantity 3 at 10.555 with 2 decimal places gives 31.665,
			// which rounds half up to 31.67.
			amountAndTax = qty.multiply(priceAndTax).setScale(amtPrecision, RoundingMode.HALF_UP);
		} else if (!istax && price != null) {
			BigDecimal amount = qty.multiply(price).setScale(amtPrecision, RoundingMode.HALF_UP);
			// Tax-exclusive pricing: quantity 2 at 50 with rate 13 gives an amount of 100.00, tax
			// 13.00 and a total of 113.00.
			BigDecimal taxAmount = amount.multiply(taxRate.divide(HUNDRED)).setScale(amtPrecision, RoundingMode.HALF_UP);
			amountAndTax = amount.add(taxAmount).setScale(amtPrecision, RoundingMode.HALF_UP);
		}
		// If neither branch applied because the needed price was null, the amount is set to zero.
		entry.set("amountandtax", amountAndTax);
	}

	/**
	 * Extra entry fields added to the loaded properties in onPreparePropertys.
	 */
	private static String[] fields = {
			"istax"
			, "taxrate"
			, "taxrateid"
			, "price"
			, "priceandtax"
	};
}
