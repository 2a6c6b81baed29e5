/*
 * Checks CurrencyHelper against a store rebuilt before each test with two currencies, one
 * exchange-rate table, a company org that holds the base currency and the table, a purchase org
 * that points at that company, and two dated USD-to-CNY rates. The lookup test gets the currency
 * and the table from the purchase org, which holds neither itself, so it passes only if they are
 * read through its company. The rate test uses dates that fall between and after the two effect
 * dates.
 */
package kd.scmc.pmp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import testkit.Data;

class CurrencyHelperTest {
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject table;
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // Emptying the store first keeps objects saved by one test out of the next test's lookups.
        Store.clear();
        cny = Data.save("bd_currency", "number", "CNY");
        usd = Data.save("bd_currency", "number", "USD");
        table = Data.save("bd_exratetable", "number", "ERT-01");
        DynamicObject company = Data.save("bos_org", "number", "C1", "basecurrency", cny, "exratetable", table);
        // P1 has no currency or rate table of its own, only the company link to C1.
        org = Data.save("bos_org", "number", "P1", "company", company);
        // The same currency pair gets two rates, 7.1 from 2024-01-01 and 7.2 from 2024-06-01, so
        // the chosen rate depends on the query date.
        Data.save("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "effectdate", Data.day("2024-01-01"),
                "excval", new BigDecimal("7.1"));
        Data.save("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "effectdate", Data.day("2024-06-01"),
                "excval", new BigDecimal("7.2"));
    }

    @Test
    void currencyAndRateTableComeFromTheOrgsCompany() {
        assertEquals("CNY", CurrencyHelper.getCurrency(Data.id(org)).getString("number"));
        assertEquals("ERT-01", CurrencyHelper.getExRateTable(Data.id(org)).getString("number"));
        Map<String, Long> ids = CurrencyHelper.getCurrencyAndExRateTable(Data.id(org));
        assertEquals(Data.id(cny), ids.get("baseCurrencyID"));
        assertEquals(Data.id(table), ids.get("exchangeRateTableID"));
        // An org id of 0 gives a null currency, and an org with no company gives a null map rather
        // than a map of nulls.
        assertNull(CurrencyHelper.getCurrency(0L));
        DynamicObject lonely = Data.save("bos_org", "number", "P2");
        assertNull(CurrencyHelper.getCurrencyAndExRateTable(Data.id(lonely)));
    }

    @Test
    void exchangeRateIsTheStoredRateOfThePairAtThatDate() {
        // 2024-03-01 falls after the first effect date but before the second, so 7.1 is expected;
        // 2024-07-01 follows both, so 7.2 is expected.
        assertEquals(new BigDecimal("7.1"), CurrencyHelper.getExChangeRate(Data.id(usd), Data.id(cny), Data.id(table), Data.day("2024-03-01")));
        assertEquals(new BigDecimal("7.2"), CurrencyHelper.getExChangeRate(Data.id(usd), Data.id(cny), Data.id(table), Data.day("2024-07-01")));
        // A pair made of one currency is expected to give exactly BigDecimal.ONE even with a null
        // table; equals also compares scale, so 1.0 would fail.
        assertEquals(BigDecimal.ONE, CurrencyHelper.getExChangeRate(Data.id(usd), Data.id(usd), null, Data.day("2024-07-01")));
    }
}
