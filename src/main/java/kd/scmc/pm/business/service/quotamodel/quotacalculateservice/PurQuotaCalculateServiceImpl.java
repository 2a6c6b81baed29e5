package kd.scmc.pm.business.service.quotamodel.quotacalculateservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateResultDTO;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.utils.DateUtil;

/**
 * 采购配额计算: splits each purchase apply line (pm_purapplybill billentry: material, unit, qty, baseunit, auxunit,
 * auxqty) across the suppliers of the purchase quotas (pm_purquota) of the org.
 * <ul>
 * <li>A quota row (material master, supplier, quotarate in percent, supplyrank) counts when its effective and expiry
 * dates (either may be empty) hold the order date, today when there is none. A supplier counts once, by its first
 * rank (then highest rate); a rate of zero takes no part.</li>
 * <li>A supplier's limits come from its source list (pm_sourcelist) of the org: the valid material row ("A") of the
 * line's material with minbillqty, maxbillqty and packagebatchqty in its purchase unit, converted into the line's
 * unit. Zero, or no such row, is no limit.</li>
 * <li>Its share (allotqty) is the line quantity times its rate over the sum of the rates. In rank order, each
 * supplier gets its share rounded up to whole packages, but no more than what is left of the line nor than its max
 * (both in whole packages), and nothing when that is below its min.</li>
 * <li>What is left then goes to the suppliers in rank order, each taking what its max and packages allow when it so
 * reaches its min. What no supplier may take stays unsplit.</li>
 * </ul>
 * Each supplier with a quantity gives one row, with base quantity by unit conversion and the line's auxiliary
 * quantity in proportion.
 */
public class PurQuotaCalculateServiceImpl implements QuotaCalculateService {
    private static final int SCALE = 10;
    private static final Comparator<Part> RANK = Comparator.comparingInt((Part p) -> p.rank)
            .thenComparing(p -> p.rate, Comparator.reverseOrder());

    /** One supplier of a line's quotas: its quota row, limits, share and quantity. */
    private static final class Part {
        String number;
        long supplier;
        BigDecimal rate;
        int rank;
        BigDecimal min = BigDecimal.ZERO;
        BigDecimal max = BigDecimal.ZERO;
        BigDecimal pack = BigDecimal.ZERO;
        BigDecimal allot;
        BigDecimal qty;
    }

    @Override
    public QuotaCalculateDTO queryQuotaCalculateRawdata(List<Long> applyEntryIds, Object orgId, Date bizTime, IFormView view) {
        QuotaCalculateDTO raw = new QuotaCalculateDTO();
        Set<Long> entryIds = new HashSet<>();
        for (Object id : applyEntryIds) {
            entryIds.add(Long.valueOf(String.valueOf(id)));
        }
        raw.setApplyEntryIds(entryIds);
        raw.setApplyBills(BusinessDataServiceHelper.load("pm_purapplybill", "billentry",
                new QFilter("billentry.id", "in", entryIds).toArray()));
        Set<Object> masters = new HashSet<>();
        Set<Object> materials = new HashSet<>();
        for (DynamicObject line : lines(raw)) {
            materials.add(line.get("material_id"));
            masters.add(line.get("material.masterid_id"));
        }
        raw.setQuotaDate(DateUtil.getStartOfDay(bizTime == null ? new Date() : bizTime));
        raw.setQuotas(BusinessDataServiceHelper.load("pm_purquota", "number, entryentity", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("entryentity.material", "in", masters)}));
        raw.setSourceLists(BusinessDataServiceHelper.load("pm_sourcelist", "supplier, entryentity", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("entryentity.material", "in", materials)}));
        return raw;
    }

    @Override
    public QuotaCalculateDTO quotaCalculateService(QuotaCalculateDTO raw) {
        Set<Object> bills = new HashSet<>();
        List<DynamicObject> lines = lines(raw);
        for (DynamicObject line : lines) {
            bills.add(line.getParent().getPkValue());
            split(raw, line);
        }
        raw.setBillNum(bills.size());
        raw.setBillEntryNum(lines.size());
        raw.setBillLineNum(raw.getCalculateResult().size());
        raw.setSuccess(true);
        return raw;
    }

    /** The apply lines to split, in bill and line order. */
    private static List<DynamicObject> lines(QuotaCalculateDTO raw) {
        List<DynamicObject> lines = new ArrayList<>();
        for (DynamicObject bill : raw.getApplyBills()) {
            for (DynamicObject line : bill.getDynamicObjectCollection("billentry")) {
                if (raw.getApplyEntryIds().contains((Long) line.getPkValue())) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    private static void split(QuotaCalculateDTO raw, DynamicObject line) {
        DynamicObject material = line.getDynamicObject("material");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        BigDecimal qty = line.getBigDecimal("qty");
        if (master == null || qty.signum() <= 0) {
            return;
        }
        DynamicObject unit = line.getDynamicObject("unit");
        List<Part> parts = parts(raw, master, material, unit);
        BigDecimal rates = parts.stream().map(p -> p.rate).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal left = qty;
        for (Part p : parts) {
            p.allot = qty.multiply(p.rate).divide(rates, SCALE, RoundingMode.DOWN);
            BigDecimal q = packs(p.allot, p.pack, RoundingMode.CEILING);
            q = q.compareTo(left) > 0 ? packs(left, p.pack, RoundingMode.FLOOR) : q;
            q = p.max.signum() > 0 && q.compareTo(p.max) > 0 ? packs(p.max, p.pack, RoundingMode.FLOOR) : q;
            p.qty = q.compareTo(p.min) < 0 ? BigDecimal.ZERO : q;
            left = left.subtract(p.qty);
        }
        for (Part p : parts) {
            BigDecimal room = p.max.signum() > 0 ? left.min(p.max.subtract(p.qty)) : left;
            BigDecimal add = packs(room, p.pack, RoundingMode.FLOOR);
            if (add.signum() > 0 && p.qty.add(add).compareTo(p.min) >= 0) {
                p.qty = p.qty.add(add);
                left = left.subtract(add);
            }
        }
        for (Part p : parts) {
            if (p.qty.signum() > 0) {
                raw.getCalculateResult().add(row(line, master, unit, qty, p));
            }
        }
    }

    /** The suppliers of the material's valid quota rows, in rank order, with their limits. */
    private static List<Part> parts(QuotaCalculateDTO raw, DynamicObject master, DynamicObject material, DynamicObject unit) {
        Map<Long, Part> bySupplier = new LinkedHashMap<>();
        for (DynamicObject quota : raw.getQuotas()) {
            for (DynamicObject row : quota.getDynamicObjectCollection("entryentity")) {
                Part p = new Part();
                p.number = quota.getString("number");
                p.supplier = row.getLong("supplier_id");
                p.rate = row.getBigDecimal("quotarate");
                p.rank = row.getInt("supplyrank");
                Part had = bySupplier.get(p.supplier);
                if (master.getPkValue().equals(row.get("material_id")) && p.supplier != 0L && p.rate.signum() > 0
                        && valid(row, raw.getQuotaDate()) && (had == null || RANK.compare(p, had) < 0)) {
                    bySupplier.put(p.supplier, p);
                }
            }
        }
        List<Part> parts = new ArrayList<>(bySupplier.values());
        parts.sort(RANK);
        for (Part p : parts) {
            limits(raw, p, (Long) master.getPkValue(), material.getPkValue(), unit);
        }
        return parts;
    }

    private static void limits(QuotaCalculateDTO raw, Part p, Long masterId, Object materialId, DynamicObject unit) {
        for (DynamicObject list : raw.getSourceLists()) {
            if (list.getLong("supplier_id") != p.supplier) {
                continue;
            }
            for (DynamicObject row : list.getDynamicObjectCollection("entryentity")) {
                if (SourceListTypeEnum.MATERIAL.getValue().equals(row.getString("type"))
                        && materialId.equals(row.get("material_id")) && valid(row, raw.getQuotaDate())) {
                    DynamicObject from = row.getDynamicObject("purchaseunit");
                    p.min = BillQtyAndUnitHelper.getDesQtyConv(masterId, from, row.getBigDecimal("minbillqty"), unit);
                    p.max = BillQtyAndUnitHelper.getDesQtyConv(masterId, from, row.getBigDecimal("maxbillqty"), unit);
                    p.pack = BillQtyAndUnitHelper.getDesQtyConv(masterId, from, row.getBigDecimal("packagebatchqty"), unit);
                    return;
                }
            }
        }
    }

    private static boolean valid(DynamicObject row, Date day) {
        Date from = row.getDate("effectdate");
        Date to = row.getDate("expirydate");
        return (from == null || !from.after(day)) && (to == null || !to.before(day));
    }

    /** The quantity in whole packages, rounded as given; as it is without a package quantity. */
    private static BigDecimal packs(BigDecimal qty, BigDecimal pack, RoundingMode mode) {
        return pack.signum() > 0 ? qty.divide(pack, 0, mode).multiply(pack) : qty;
    }

    private static QuotaCalculateResultDTO row(DynamicObject line, DynamicObject master, DynamicObject unit, BigDecimal qty, Part p) {
        QuotaCalculateResultDTO r = new QuotaCalculateResultDTO();
        DynamicObject baseUnit = line.getDynamicObject("baseunit");
        DynamicObject auxUnit = line.getDynamicObject("auxunit");
        r.setMaterial(line.get("material_id"));
        r.setSupplier(p.supplier);
        r.setQuotaqty(plain(p.qty));
        r.setResultunit(unit == null ? null : unit.getPkValue());
        r.setBaseunit(baseUnit == null ? null : baseUnit.getPkValue());
        r.setBaseqty(plain(BillQtyAndUnitHelper.getDesQtyConv((Long) master.getPkValue(), unit, p.qty, baseUnit)));
        r.setAuxunit(auxUnit == null ? null : auxUnit.getPkValue());
        r.setAuxqty(auxUnit == null ? BigDecimal.ZERO
                : plain(line.getBigDecimal("auxqty").multiply(p.qty).divide(qty, SCALE, RoundingMode.HALF_UP)));
        r.setQuotasrcbillno(p.number);
        r.setQuotarate(p.rate);
        r.setSupplyrank(p.rank);
        r.setAllotqty(plain(p.allot));
        r.setSrcbillid((Long) line.getParent().getPkValue());
        r.setSrcbillentryid((Long) line.getPkValue());
        r.setMaxbillqty(plain(p.max));
        r.setMinbillqty(plain(p.min));
        r.setPackagebatchqty(plain(p.pack));
        return r;
    }

    private static BigDecimal plain(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }
}
