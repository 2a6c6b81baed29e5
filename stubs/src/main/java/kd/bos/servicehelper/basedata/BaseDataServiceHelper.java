// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper, answered from stored data:
// a company (bos_org) names its base currency in "basecurrency" and its rate table in "exratetable"; a rate is a
// bd_exrate row (exratetable, orgcur = source currency, cur = target currency, effectdate, excval). An org's
// base-data scope is the rows it created ("createorg") or is assigned to ("useorg", a multi-select of bos_org).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        DynamicObject company = companyId == null ? null : Store.get("bos_org", companyId);
        Map<String, Long> map = new HashMap<>();
        if (company != null) {
            if (company.getDynamicObject("basecurrency") != null) {
                map.put("baseCurrencyID", (Long) company.getDynamicObject("basecurrency").getPkValue());
            }
            if (company.getDynamicObject("exratetable") != null) {
                map.put("exchangeRateTableID", (Long) company.getDynamicObject("exratetable").getPkValue());
            }
        }
        return map;
    }

    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and(new QFilter("orgcur", "=", srcCurrencyId))
                .and(new QFilter("cur", "=", tgtCurrencyId)).and(new QFilter("effectdate", "<=", date));
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg.fbasedataid", "=", orgId));
    }
}
