/*
 * Builds the report rows from approved purchase order lines that have a nonzero tax-inclusive
 * price. For each material it computes the highest, lowest and quantity-weighted average
 * tax-inclusive price per base unit. It then labels each line with a compare code from A to E
 * against those figures. The data flows from one purchase order query, through a derived
 * per-base-unit price set and three per-material grouped sets left-joined onto it, into
 * PurHistoricalPriceInfo objects. Those objects are rebuilt as an in-memory DataSet and
 * left-joined back onto the queried lines, which are then sorted.
 */
package kd.scmc.pmp.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pmp.report.helper.PurHistoricalPriceRptHelper;
import kd.scmc.pmp.report.pojo.PurHistoricalPriceInfo;

/**
 * 采购历史价格报表查询插件
 *
 */
public class PurHistoricalPriceRptQuery extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObject) throws Throwable {
        // 过滤条件
        // 单据状态：已审核状态
        // 明细：含税单价≠0
        // 变更状态≠B
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        QFilter priceAndTax = new QFilter("billentry.priceandtax", "!=", BigDecimal.ZERO);
        QFilter changeStatus = new QFilter("changestatus", "!=", "B");

        FilterInfo filter = reportQueryParam.getFilter();
        // The filters built from the report's filter panel come first; the fixed conditions are
        // appended to the same list, so all of them are ANDed in one query.
        List<QFilter> allFilters = PurHistoricalPriceRptHelper.getFilters(filter);
        allFilters.add(billStatus);
        allFilters.add(priceAndTax);
        allFilters.add(changeStatus);

        // Virtual bills are excluded unless the virtual checkbox is ticked.
        boolean isvirtual = filter.getBoolean("virtualfield");
        if (!isvirtual) {
            allFilters.add(new QFilter("isvirtualbill", "=", Boolean.FALSE));
        }

        String selectField = PurHistoricalPriceRptHelper.getSelectField();
        // This single query feeds every later step; price is copied before hisPrice is derived
        // because it is used again in the final join.
        DataSet price = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
                selectField, allFilters.toArray(new QFilter[allFilters.size()]), "billentry.material desc, biztime desc");

        // Dropping zero quantities and zero amounts keeps the divisions below away from division
        // by zero, and keeps zero prices out of the comparisons.
        price = price.where("baseqty != 0").where("curamountandtax != 0");

        // curhistoryprice is the tax-inclusive amount per base quantity, so lines in different
        // units of one material can be compared; an amount of 1200 over a base quantity of 120
        // gives 10.
        DataSet hisPrice = price.copy().select(new String[]{"amountandtax/qty as historyprice",
                "curamountandtax/baseqty as curhistoryprice", "material", "entryid", "auxpty", "id", "curamountandtax", "baseqty"});

        hisPrice = hisPrice.where("curhistoryprice != 0");

        // 多单位处理：按基本数量计算含税单价后再比较最高、最低含税单价
        // 最终数据根据这些加工后的数据定位数据，生成辅助字段“历史价格比较”
        // 找最高含税单价
        DataSet recordHighPrice = hisPrice.copy().groupBy(new String[]{"material"}).max("curhistoryprice").finish();
        recordHighPrice = recordHighPrice.select(new String[]{"material", "curhistoryprice as recordhighprice"});

        // 找最低含税单价
        DataSet recordLowPrice = hisPrice.copy().groupBy(new String[]{"material"}).min("curhistoryprice").finish();
        recordLowPrice = recordLowPrice.select(new String[]{"material", "curhistoryprice as recordlowprice"});

        // 找平均含税单价（总含税金额 / 总基本数量）
        DataSet recordAvgPrice = hisPrice.copy().groupBy(new String[]{"material"}).sum("curamountandtax").sum("baseqty").finish();
        recordAvgPrice = recordAvgPrice.select(new String[]{"material", "curamountandtax/baseqty as recordavgprice"});

        // Left joins on material attach the three per-material figures to each line; all three
        // grouped sets come from the same hisPrice rows, so every material finds a match.
        DataSet dataSet = hisPrice.join(recordHighPrice, JoinType.LEFT).on("material", "material").select(new String[]{
                "material", "entryid", "id", "curhistoryprice", "auxpty", "curamountandtax", "baseqty"}, new String[]{"recordhighprice"}).finish();

        dataSet = dataSet.join(recordLowPrice, JoinType.LEFT).on("material", "material").select(new String[]{
                "material", "entryid", "id", "curhistoryprice", "auxpty", "curamountandtax", "baseqty", "recordhighprice"}, new String[]{"recordlowprice"}).finish();
        DataSet allSet = dataSet.join(recordAvgPrice, JoinType.LEFT).on("material", "material").select(new String[]{
                "material", "entryid", "id", "curhistoryprice", "auxpty", "curamountandtax", "baseqty", "recordhighprice",
                "recordlowprice"}, new String[]{"recordavgprice"}).finish();

        allSet = allSet.where("curhistoryprice != 0");

        List<PurHistoricalPriceInfo> infos = new ArrayList<>(16);
        for (Row row : allSet) {
            PurHistoricalPriceInfo priceInfo = new PurHistoricalPriceInfo();
            priceInfo.setMaterial(row.getLong("material"));
            priceInfo.setEntryId(row.getLong("entryid"));
            priceInfo.setId(row.getLong("id"));
            BigDecimal historyprice = row.getBigDecimal("curhistoryprice");
            BigDecimal recordhighprice = row.getBigDecimal("recordhighprice");
            BigDecimal recordlowprice = row.getBigDecimal("recordlowprice");
            BigDecimal recordavgprice = row.getBigDecimal("recordavgprice");
            // 按与最高、最低、平均含税单价的比较结果设置历史价格比较
            if (historyprice.compareTo(recordhighprice) == 0 && historyprice.compareTo(recordlowprice) != 0 && historyprice.compareTo(recordavgprice) != 0) {
                priceInfo.setCompare("A");
            } else if (historyprice.compareTo(recordlowprice) == 0 && historyprice.compareTo(recordhighprice) != 0 && historyprice.compareTo(recordavgprice) != 0) {
                priceInfo.setCompare("B");
            } else if (historyprice.compareTo(recordavgprice) == 0 && historyprice.compareTo(recordhighprice) != 0 && historyprice.compareTo(recordlowprice) != 0) {
                priceInfo.setCompare("C");
            } else if (historyprice.compareTo(recordavgprice) > 0 && historyprice.compareTo(recordhighprice) < 0) {
                priceInfo.setCompare("D");
            } else if (historyprice.compareTo(recordlowprice) > 0 && historyprice.compareTo(recordavgprice) < 0) {
                priceInfo.setCompare("E");
            }
            // 最高价、最低价、平均价都相等
            else if (historyprice.compareTo(recordhighprice) == 0 && historyprice.compareTo(recordlowprice) == 0
                    && historyprice.compareTo(recordavgprice) == 0) {
                priceInfo.setCompare("C");
            }
            infos.add(priceInfo);
        }

        // The labelled rows become an in-memory DataSet with columns material, entryid, id and
        // compare, built by createRow and getRowMetaField in the same column order.
        DataSet buildSet = createDataSet(infos);

        // The join back on material, entry id and order id gives each queried line its compare
        // code; lines dropped earlier for a zero base-unit price keep a null code. historyprice
        // here is per transaction unit (amountandtax/qty), unlike the base-unit price used to
        // choose the code.
        DataSet finish = price.join(buildSet, JoinType.LEFT).on("material", "material").on("entryid", "entryid")
                .on("id", "id").select(new String[]{"material", "modelnum", "auxpty", "org", "supplier", "dept",
                        "operatorgroup", "operator", "biztime", "billno", "rowseq", "currency", "exchangerate",
                        "settlecurrency", "unit", "qty", "priceandtax", "discounttype", "discountrate",
                        "amountandtax/qty as historyprice"}, new String[]{"compare"}).finish();

        // Rows with a zero transaction-unit price are dropped; within each material, rows are
        // ordered newest business date first, then by bill number and row sequence.
        return finish.where("historyprice != 0").orderBy(new String[]{"material desc", "biztime desc", "billno desc", "rowseq asc"});
    }

    /**
     * 创建DataSet
     */
    private DataSet createDataSet(List<PurHistoricalPriceInfo> list) {
        List<Object[]> rows = createRow(list);
        Algo algo = Algo.create(this.getClass().getName() + ".query");
        DataSetBuilder builder = algo.createDataSetBuilder(getRowMeta());
        // createRow returns null for a null list; an empty builder still yields a DataSet with the
        // four columns, so the final join still has a right side.
        if (rows != null && rows.size() > 0) {
            for (Object[] values : rows) {
                builder.append(values);
            }
        }
        return builder.build();
    }

    /**
     * 创建行
     */
    private List<Object[]> createRow(List<PurHistoricalPriceInfo> list) {
        if (list == null) {
            return null;
        }
        List<Object[]> rows = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i++) {
            PurHistoricalPriceInfo info = list.get(i);
            // The array positions must match getRowMetaField: material, entryid, id, compare.
            Object[] row = new Object[4];
            row[0] = info.getMaterial();
            row[1] = info.getEntryId();
            row[2] = info.getId();
            row[3] = info.getCompare();
            rows.add(row);
        }
        return rows;
    }

    /**
     * 获取RowMeta
     */
    private RowMeta getRowMeta() {
        List<Field> fields = getRowMetaField();
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * 获取Field
     */
    private List<Field> getRowMetaField() {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("entryid", DataType.LongType));
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("compare", DataType.StringType));
        return fields;
    }
}
