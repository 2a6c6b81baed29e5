/*
 * Tests the check that decides whether an org is the top of a requirement-gathering path for a
 * given kind and material. setUp saves four path settings. Each names a summing org, a request
 * kind and an enable flag, lists the orgs it sums under reqorg, and may add kind/material or
 * kind/material-group entries. queryReqGatherPath takes a JSON array of items and
 * singleQueryReqGatherPath takes one item. Both answer with a success flag plus uniqueKey/value
 * pairs, or with a failure message.
 */
package kd.scmc.pm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import testkit.Data;
import testkit.Ops;

class ReqGatherPathServiceTest {
    private long top;
    private long mid;
    private long low;
    private long m1;
    private long m2;
    private long m3;

    /** Top sums mid (kind A and B, material m1); mid sums low (kind A, every material); a group path sums low's B. */
    @BeforeEach
    void setUp() {
        Store.clear();
        top = Data.id(Data.save("bos_org"));
        mid = Data.id(Data.save("bos_org"));
        low = Data.id(Data.save("bos_org"));
        m1 = Data.id(Data.save("bd_material"));
        m2 = Data.id(Data.save("bd_material"));
        DynamicObject material3 = Data.save("bd_material");
        m3 = Data.id(material3);
        // Only the enable flag "1" lets a path count; the disabled "0" path below is what keeps
        // low from covering top.
        DynamicObject path = Data.make("pm_reqpathsettings", "org", top, "reqkind", "C", "enable", "1");
        Data.row(path, "reqorg", "fbasedataid", mid);
        Data.row(path, "entry", "kind", "A", "material", m1);
        DynamicObject midPath = Data.make("pm_reqpathsettings", "org", mid, "reqkind", "A", "enable", "1");
        Data.row(midPath, "reqorg", "fbasedataid", low);
        DynamicObject groupPath = Data.make("pm_reqpathsettings", "org", Data.save("bos_org"), "reqkind", "B", "enable", "1");
        Data.row(groupPath, "reqorg", "fbasedataid", low);
        // The path names group 01 while material3 sits in group 01.02, so matching must treat
        // 01.02 as lying under 01 by long number.
        DynamicObject group = Data.save("bd_materialgroup", "longnumber", "01");
        Data.row(groupPath, "entry", "kind", "B", "materialgroup", group);
        Data.save("bd_materialgroupdetail", "group", Data.save("bd_materialgroup", "longnumber", "01.02"), "material",
                material3);
        DynamicObject off = Data.make("pm_reqpathsettings", "org", low, "reqkind", "A", "enable", "0");
        Data.row(off, "reqorg", "fbasedataid", top);
        Data.save(path);
        Data.save(midPath);
        Data.save(groupPath);
        Data.save(off);
    }

    private static String call(String method, String json) {
        return Ops.service("ReqGatherPathService", method, json);
    }

    private static String item(long org, String kind, long material, String key) {
        return "{\"org\":" + org + ",\"kind\":\"" + kind + "\",\"material\":" + material + ",\"uniqueKey\":\"" + key + "\"}";
    }

    @Test
    void anOrgThatAnotherEnabledCoveringPathSumsIsNotTop() {
        // k1 has no enabled path over top; k2 is covered by top's m1 entry; k3 is covered by mid's
        // all-material path; k4 is covered by the group path, since m3 sits under 01; k5's m2 lies
        // outside that group.
        String json = "[" + item(top, "A", m1, "k1") + "," + item(mid, "A", m1, "k2") + "," + item(low, "A", m2, "k3")
                + "," + item(low, "B", m3, "k4") + "," + item(low, "B", m2, "k5") + "]";
        JSONObject result = JSON.parseObject(call("queryReqGatherPath", json));
        assertTrue(result.getBooleanValue("success"));
        // Answers keep the input order and carry the value as the text true or false.
        assertEquals("[{\"uniqueKey\":\"k1\",\"value\":\"true\"},{\"uniqueKey\":\"k2\",\"value\":\"false\"},"
                + "{\"uniqueKey\":\"k3\",\"value\":\"false\"},{\"uniqueKey\":\"k4\",\"value\":\"false\"},"
                + "{\"uniqueKey\":\"k5\",\"value\":\"true\"}]", result.getJSONArray("data").toJSONString());
        JSONObject single = JSON.parseObject(call("singleQueryReqGatherPath", item(mid, "B", m2, "s")));
        // m2 is not in top's material entry, so nothing covers mid for it and mid counts as top.
        assertEquals("true", single.getJSONArray("data").getJSONObject(0).getString("value"));
    }

    /** A refused request answers a failure result, as a JSON-reading caller takes it. */
    @Test
    void anItemWithoutKindGetsTheParameterMessage() {
        String noKind = "{\"org\":" + top + ",\"material\":" + m1 + ",\"uniqueKey\":\"k\"}";
        // A missing kind is refused with the same message by both the batch call and the single
        // call.
        assertFailure("传递的请求参数的JSON数据，不符接口要求", call("queryReqGatherPath", "[" + noKind + "]"));
        assertFailure("传递的请求参数的JSON数据，不符接口要求", call("singleQueryReqGatherPath", noKind));
        // 100001 copies of an otherwise valid item are refused with a separate message, so the
        // count is checked on the batch as a whole.
        String tooMany = "[" + String.join(",", Collections.nCopies(100001, item(top, "A", m1, "k"))) + "]";
        assertFailure("接口请求批量最大不能超过10万", call("queryReqGatherPath", tooMany));
    }

    private static void assertFailure(String message, String answer) {
        JSONObject result = JSON.parseObject(answer);
        assertFalse(result.getBooleanValue("success"));
        // startsWith lets the service append detail after the fixed message text.
        assertTrue(result.getString("message").startsWith(message));
    }
}
