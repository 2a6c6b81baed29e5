/*
 * Finds an organization's base currency and exchange-rate table, and looks up rates between
 * currencies. getCurrencyAndExRateTable maps the org to its accounting company through
 * OrgUnitServiceHelper. It then gets that company's accounting info from BaseDataServiceHelper as
 * a map of IDs. getCurrency and getExRateTable each take one ID from that map and load the
 * matching bd_currency or bd_exratetable record. A failed lookup step yields null. The rate
 * methods return one for equal currencies and otherwise ask the platform for the rate on a date.
 */
package kd.scmc.pmp.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 币别、汇率表取值
 * 使用平台方法根据组织ID获取核算主体对应的本位币
 */
public class CurrencyHelper {
	private static final Log LOGGER = LogFactory.getLog(CurrencyHelper.class);

	private static String CURRENCY_DT = "bd_currency";

	private static String EXRATETABLE_DT = "bd_exratetable";

	/**
	 * Key for the base currency ID in the map from getBaseAccountingInfo; EXRATETABLE below is the
	 * key for the rate-table ID.
	 */
	private static String BASECURRENCY = "baseCurrencyID";

	private static String EXRATETABLE = "exchangeRateTableID";

	/**
	 * 获取本位币（无计算依据）
	 * 
	 * @return
	 */
	@Deprecated
	public static DynamicObject getCurrency() {
		// 直接按ID 1加载币别
		return BusinessDataServiceHelper.loadSingle(1, CURRENCY_DT);
	}

	/**
	 * 根据需求组织获取本位币
	 * 
	 * @param orgId
	 *            需求组织
	 * @return
	 */
	public static DynamicObject getCurrency(Long orgId) {
		// A null or zero org ID returns null without any lookup.
		if (orgId != null && orgId != 0) {
			Map<String, Long> map = getCurrencyAndExRateTable(orgId);
			if (map != null) {
				Long currencyId = map.get(BASECURRENCY);
				// A missing or zero currency ID in the map also ends in null rather than a load.
				if (currencyId != null && currencyId != 0) {
					return BusinessDataServiceHelper.loadSingle(currencyId, CURRENCY_DT);
				}
			}
		}
		return null;
	}


	/**
	 * 根据需求组织获取汇率表
	 * 
	 * @param orgId
	 * @return
	 */
	public static DynamicObject getExRateTable(Long orgId) {
		if (orgId != null) {
			Map<String, Long> map = getCurrencyAndExRateTable(orgId);
			if (map != null) {
				return BusinessDataServiceHelper.loadSingle(map.get(EXRATETABLE), EXRATETABLE_DT);
			}
		}
		return null;
	}

	/**
	 * 获取币别和汇率表ID 
	 * 
	 * @param orgId
	 * @return
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		if (orgId != null) {
			// The returned map's id entry is the accounting company ID passed to
			// getBaseAccountingInfo below.
			Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
			if (mapOrg != null && mapOrg.get("id") != null) {
				LOGGER.info(ResManager.loadKDString("通过接口获取需求组织的核算主体：", "CurrencyHelper_0", "scmc-pm-business",
						new Object[0]) + mapOrg);
				Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
				// An empty map is treated like no result, so callers get either null or a
				// non-empty map.
				if (map != null && map.size() != 0) {
					LOGGER.info(ResManager.loadKDString("通过接口获取核算主体的本位币和汇率表：", "CurrencyHelper_1", "scmc-pm-business",
							new Object[0]) + map);
					return map;
				}
			}
		}
		return null;
	}
	/**
	 * 根据源币别和目标币别（本位币）获取汇率 使用当前日期的汇率
	 * 
	 * @param srcCurId
	 *            源币别
	 * @param targCurId
	 *            目标币别
	 * @param exRateTableId
	 *            汇率表
	 * @return
	 */
	@Deprecated
	public static BigDecimal getExChangeRate(Long srcCurId, Long targCurId, Long exRateTableId) {
		BigDecimal exChangeRate = BigDecimal.ZERO;
		// srcCurId must not be null, because equals is called on it; matching IDs give a rate of
		// one with no table query.
		if (srcCurId.equals(targCurId)) {
			exChangeRate = BigDecimal.ONE;
		} else {
			exChangeRate = getExChangeRate(srcCurId, targCurId, exRateTableId, new Date());
		}
		return exChangeRate;
	}

	/**
	 * 根据源币别和目标币别（本位币）获取汇率
	 * 
	 * @param srcCurId
	 *            源币别
	 * @param targCurId
	 *            目标币别
	 * @param exRateTableId
	 *            汇率表
	 * @param date
	 *            获取日期
	 * @return
	 */
	public static BigDecimal getExChangeRate(Long srcCurId, Long targCurId, Long exRateTableId, Date date) {
		BigDecimal exChangeRate = BigDecimal.ZERO;
		if (srcCurId.equals(targCurId)) {
			exChangeRate = BigDecimal.ONE;
		} else {
			exChangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targCurId, date);
		}
		return exChangeRate;

	}
}
