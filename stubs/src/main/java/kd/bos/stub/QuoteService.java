// Stand-in for the quote service of another application (scmc.plat.QuoteService, registered in services/stubs.json):
// prices the entries of stored bills from the stored purchase prices, the audited pmp_purprice bills of the
// purchase org (header org; entry priceentryentity: material = material master, supplier, price, priceandtax,
// taxrate). An entry is priced by the first price line of its material master and supplier.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class QuoteService {
    private static final String[] FIELDS = {"price", "priceandtax", "taxrate"};

    /** "success", and per priced entry "billId$$entryId$$field" for price, priceandtax and taxrate. */
    public Map<String, Object> quoteByIDs(Long purOrgId, Long[] billIds, String entity, Boolean compensate) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        QFilter audited = new QFilter("billstatus", "=", "C").and(new QFilter("org", "=", purOrgId));
        DynamicObjectCollection prices = QueryServiceHelper.query("pmp_purprice", "priceentryentity.material as material,"
                + "priceentryentity.supplier as supplier,priceentryentity.price as price,"
                + "priceentryentity.priceandtax as priceandtax,priceentryentity.taxrate as taxrate", new QFilter[] {audited});
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id,billentry.material,billentry.supplier",
                new QFilter[] {new QFilter("id", "in", billIds)})) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                for (DynamicObject price : prices) {
                    if (Values.eq(price.get("material"), entry.get("material.masterid"))
                            && Values.eq(price.get("supplier"), entry.get("supplier"))) {
                        for (String field : FIELDS) {
                            result.put(bill.getPkValue() + "$$" + entry.getPkValue() + "$$" + field, price.get(field));
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }
}
