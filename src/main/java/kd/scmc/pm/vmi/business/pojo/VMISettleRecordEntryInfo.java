package kd.scmc.pm.vmi.business.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One entry of a settle record, by the field names of pm_vmisettlerecord.billentry: the transfer bill line
 * (srcbillform = the transfer bill's source entity, srcbillid, srcbillnumber, srcbillentryid) and the two virtual
 * bills made from it, each under its prefix "purinbill" or "invbill" (entity, id, number, status, entryid,
 * entryseq).
 */
public class VMISettleRecordEntryInfo {
    public static final String PURINBILL = "purinbill";
    public static final String INVBILL = "invbill";
    /** The prefixes of the two virtual bills. */
    public static final List<String> VIRTUAL_BILLS = List.of(PURINBILL, INVBILL);
    private static final String[] BILL_FIELDS = {"entity", "id", "number", "status", "entryid", "entryseq"};
    /** Every field of a record entry. */
    public static final List<String> FIELDS = new ArrayList<>(Arrays.asList("srcbillform", "srcbillid", "srcbillnumber",
        "srcbillentryid"));

    static {
        for (String prefix : VIRTUAL_BILLS) {
            Arrays.stream(BILL_FIELDS).forEach(field -> FIELDS.add(prefix + field));
        }
    }

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String field) {
        return values.get(field);
    }

    public void set(String field, Object value) {
        values.put(field, value);
    }

    public String getSrcBillForm() {
        return (String)values.get("srcbillform");
    }

    public String getSrcBillNumber() {
        return (String)values.get("srcbillnumber");
    }

    public Long getPurInBillId() {
        return (Long)values.get(PURINBILL + "id");
    }

    public Long getInvBillId() {
        return (Long)values.get(INVBILL + "id");
    }

    /** Both virtual bills of this line are audited (status "C"). */
    public boolean isAudited() {
        return "C".equals(get(PURINBILL + "status")) && "C".equals(get(INVBILL + "status"));
    }

    /** Names the virtual bill (and its entry row) made from this line. */
    public void setVirtualBill(String prefix, String entity, DynamicObject bill, DynamicObject row) {
        Object[] values = {entity, bill.getPkValue(), bill.getString("billno"), bill.getString("billstatus"),
            row.getPkValue(), row.getInt("seq")};
        for (int i = 0; i < BILL_FIELDS.length; i++) {
            set(prefix + BILL_FIELDS[i], values[i]);
        }
    }

    /** Forgets the virtual bill, which no longer exists. */
    public void clearVirtualBill(String prefix) {
        for (String field : BILL_FIELDS) {
            values.remove(prefix + field);
        }
    }
}
