// Stand-in for the host side of the scmc report framework (kd.bplat.scmc.report): runs a report configuration with
// the report's data handle and gives the rows and the shown columns.
//
// A report is metadata/<report>.json (kd.bos.stub.Meta): "fields" are its filter fields in Meta's kinds, and the
// section "scmcreport" is its configuration:
// {
//   "handle": "<class>",       the report's IReportDataHandle (optional)
//   "blocks": [ {              source blocks, unioned
//       "entity": "<source entity>",
//       "filter": ["<QFilter.of expression with ?>", param, ...],      the base filter (optional)
//       "cols": { "<report column>": "<full source field path>", ... } } ],
//   "keycols": [...],          shown key columns (ctx.getShowKeyCols()), the group keys unless "groupkeys" is given
//   "qtycols": [...],          shown quantity columns (ctx.getShowQtyCols()), summed by the grouping and the sum rows
//   "groupkeys": [...],        the group keys (ctx.getGroupPlan().getKeyCols())
//   "sumkeys": [...]           a sum row for each value of these columns (ctx.getSumKeyCols()); none when absent
// }
// A run, in the order of the handle's hooks:
//  1. params = the filter values, then the custom params the filter form's beforeQuery put (ctx.getParams());
//  2. new block confs from the configuration -> modifyBlocks;
//  3. the big table's columns: group keys, key and quantity columns -> handleBigtableCols;
//  4. per block handleBlockDataSelectCols, then the block's query: "path as column" for each big-table column its
//     map names, null for the others; the blocks are unioned;
//  5. transFormAfterUnion -> each transform's doTransform over the data (DataSetX), in list order;
//  6. beforeGroupData -> one row per value of the group keys, quantity columns summed, other columns dropped;
//  7. sum rows: every row gets column "issumrow" (false); with sum keys, one sum row per value of the sum keys
//     (issumrow true, the sum keys, the summed quantity columns, the rest null), and the rows are sorted by the sum
//     keys with each sum row after the rows of its group;
//  8. transFormAfterAddSumRow -> each doTransform;
//  9. buildShowColumn over a ReportColumn per key column, then per quantity column -> the shown columns.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Resources;
import kd.bos.stub.Values;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

public final class ReportRunner {
    /** The rows of a run and its shown columns. */
    public record Result(DataSet rows, List<AbstractReportColumn> columns) {
    }

    private ReportRunner() {
    }

    /** Runs a report with plain filter values (ids for base data), as its filter form would hand them on. */
    public static Result run(String report, Map<String, Object> filterValues) {
        return run(Meta.raw(report), queryParam(report, filterValues));
    }

    /**
     * The query param of a report's filter: each filter field's value as the form gives it, a multi-select base data
     * field the collection of the chosen objects, a base data field the object (an object is kept, an id loaded), a
     * boolean false when unset.
     */
    public static ReportQueryParam queryParam(String report, Map<String, Object> values) {
        ReportQueryParam param = new ReportQueryParam();
        for (DynamicProperty p : Meta.type(report).getProperties()) {
            Object v = values.get(p.getName());
            String ref = p.getRefEntity();
            if ("mulbasedata".equals(p.getKind())) {
                DynamicObjectCollection objs = new DynamicObjectCollection(Meta.type(ref), null);
                for (Object id : v == null ? List.of() : (Collection<?>) v) {
                    objs.add(load(id, ref));
                }
                v = objs;
            } else if ("basedata".equals(p.getKind())) {
                v = load(v, ref);
            } else if ("boolean".equals(p.getKind())) {
                v = v != null && Values.toBoolean(v);
            }
            param.getFilter().setValue(p.getName(), v);
        }
        return param;
    }

    /** Runs a report's metadata (its "scmcreport" section) with the query param of its filter form. */
    public static Result run(JSONObject report, ReportQueryParam param) {
        JSONObject conf = report.getJSONObject("scmcreport");
        String handleClass = conf.getString("handle");
        IReportDataHandle handle = conf.containsKey("handle")
                ? Resources.newInstance(handleClass, "report handle " + handleClass)
                : new IReportDataHandle() {
                };
        Map<String, Object> params = new HashMap<>(param.getFilter().getValues());
        params.putAll(param.getCustomParam());
        List<String> keyCols = list(conf, "keycols");
        List<String> qtyCols = list(conf, "qtycols");
        GroupPlan plan = new GroupPlan(conf.containsKey("groupkeys") ? list(conf, "groupkeys") : keyCols);
        ReportDataCtx ctx = new ReportDataCtx(params, plan, new LinkedHashSet<>(list(conf, "sumkeys")), keyCols, qtyCols);

        List<SrcBlockConf> blocks = new ArrayList<>();
        for (Object o : conf.getJSONArray("blocks")) {
            JSONObject b = (JSONObject) o;
            JSONArray f = b.getJSONArray("filter");
            QFilter dataFs = f == null ? null : QFilter.of(f.getString(0), f.subList(1, f.size()).toArray());
            Map<String, String> cols = new LinkedHashMap<>();
            b.getJSONObject("cols").forEach((k, v) -> cols.put(k, (String) v));
            blocks.add(new SrcBlockConf(b.getString("entity"), dataFs, cols));
        }
        handle.modifyBlocks(blocks, ctx);
        Set<String> bigCols = new LinkedHashSet<>(plan.getKeyCols());
        bigCols.addAll(keyCols);
        bigCols.addAll(qtyCols);
        handle.handleBigtableCols(bigCols, ctx);
        DataSet data = null;
        for (SrcBlockConf block : blocks) {
            handle.handleBlockDataSelectCols(bigCols, block, ctx);
            List<String> select = new ArrayList<>();
            List<String> unmapped = new ArrayList<>();
            for (String col : bigCols) {
                String path = block.getRepoColFullSrcColMap().get(col);
                if (path == null) {
                    unmapped.add(col);
                } else {
                    select.add(path + " as " + col);
                }
            }
            QFilter[] filters = block.getDataFs() == null ? null : block.getDataFs().toArray();
            DataSet rows = QueryServiceHelper.queryDataSet(ReportRunner.class.getName(), block.getSrcEntity(),
                    String.join(", ", select), filters, null).addNullField(unmapped.toArray(new String[0]))
                    .select(bigCols.toArray(new String[0]));
            data = data == null ? rows : data.union(rows);
        }
        List<IDataXTransform> transforms = new ArrayList<>();
        handle.transFormAfterUnion(transforms, ctx);
        data = transform(data, transforms);

        handle.beforeGroupData(ctx);
        DataSet grouped = sum(data.groupBy(plan.getKeyCols().toArray(new String[0])), qtyCols);
        List<String> names = Arrays.asList(grouped.getRowMeta().getFieldNames());
        data = grouped.select(with(names, "false as issumrow"));
        if (!ctx.getSumKeyCols().isEmpty()) {
            String[] sumKeys = ctx.getSumKeyCols().toArray(new String[0]);
            DataSet sums = sum(grouped.groupBy(sumKeys), qtyCols);
            List<String> rest = new ArrayList<>(names);
            rest.removeAll(Arrays.asList(sums.getRowMeta().getFieldNames()));
            sums = sums.addNullField(rest.toArray(new String[0])).select(with(names, "true as issumrow"));
            data = data.union(sums).orderBy(with(Arrays.asList(sumKeys), "issumrow"));
        }
        transforms.clear();
        handle.transFormAfterAddSumRow(transforms, ctx);
        data = transform(data, transforms);

        List<AbstractReportColumn> cols = new ArrayList<>();
        for (String key : with(keyCols, qtyCols.toArray(new String[0]))) {
            ReportColumn col = new ReportColumn();
            col.setFieldKey(key);
            cols.add(col);
        }
        return new Result(data, handle.buildShowColumn(cols, ctx));
    }

    /** A base data value as an object: kept when it is one already, else loaded by its id. */
    private static DynamicObject load(Object v, String entity) {
        return v instanceof DynamicObject ? (DynamicObject) v : BusinessDataServiceHelper.loadSingle(Values.plain(v), entity);
    }

    private static List<String> list(JSONObject conf, String key) {
        return conf.containsKey(key) ? conf.getJSONArray(key).toJavaList(String.class) : new ArrayList<>();
    }

    private static String[] with(List<String> names, String... more) {
        List<String> all = new ArrayList<>(names);
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    private static DataSet sum(GroupbyDataSet group, List<String> qtyCols) {
        for (String col : qtyCols) {
            group.sum(col);
        }
        return group.finish();
    }

    private static DataSet transform(DataSet data, List<IDataXTransform> transforms) {
        DataSetX x = DataSetX.fromDataSet(data);
        for (IDataXTransform t : transforms) {
            x = t.doTransform(x);
        }
        return x.toDataSet();
    }
}
