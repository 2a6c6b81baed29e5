// Part of the stand-in platform: convert rules and the push (BOTP). Rules come from every file of the folder botp/
// on the class path (each part ships its own, e.g. botp/pm.json), a JSON array of rules:
// { "id": "...", "name": "...", "source": "<entity>", "target": "<entity>", "default": true, "enabled": true,
//   "visible": true, "sourceentry": "billentry", "targetentry": "billentry",
//   "headgroup": "<source fields, comma separated; '@all' puts all rows into one bill; empty: one bill per source bill>",
//   "entrygroup": "<source fields; empty: one target row per source row>", "filter": "<expression on source rows>",
//   "plugins": ["<convert plug-in class>", ...],
//   "fieldmaps": [ { "target": "<target field>", "source": "<source path, or a constant text in single quotes>",
//                    "sum": "None|Sum|Max|Min" } ],
//   "writebacks": [ { "target": "<target entry field>", "source": "<source entry field the value is added to>",
//                     "status": "<source entry field>", "full": "<value>", "part": "<value>" } ] }
// A target field belongs to the target entry when the target's metadata declares it there (or, undeclared, when
// its source path runs through the source entry). Every target entry row gets the link fields srcbillentity,
// srcbillid, srcbillentryid and srcbillnumber of one source row (the one whose entry id a field map put into
// srcbillentryid, else the first); findTargetBills reads them back from the stored target bills. Each target
// entry row also keeps link rows, one per source row merged into it, in the collection "<target entry>_lk"
// (ruleid, sbillid, sid and what each write-back wrote, under its source field).
// Write-backs: when a pushed target bill is first stored, each write-back adds the target row's value to its
// source rows in row order, each up to what it has left (its own field of the target field's name less the
// written field), the last one taking the rest; deleting the target bill takes back what it wrote. With "status",
// that source field becomes "full" once the written field reaches the row's own quantity, "part" while it lies
// between, and its value before the first write-back when nothing is written.
// The rules are also the rows of entity botp_crlist (id, name, source, target, enabled).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

public final class Botp {
    private static final String LINKS = "_lk";
    private static List<ConvertRuleElement> rules;

    private Botp() {
    }

    public static synchronized List<ConvertRuleElement> rules() {
        if (rules == null) {
            List<ConvertRuleElement> all = new ArrayList<>();
            for (String file : Resources.jsonFiles("botp")) {
                JSONArray array = JSON.parseArray(file);
                for (int i = 0; i < array.size(); i++) {
                    all.add(rule(array.getJSONObject(i)));
                }
            }
            rules = all;
        }
        return rules;
    }

    private static ConvertRuleElement rule(JSONObject json) {
        ConvertRuleElement r = new ConvertRuleElement();
        r.id = json.getString("id");
        r.name = json.getString("name");
        r.source = json.getString("source");
        r.target = json.getString("target");
        r.defaultRule = json.getBooleanValue("default");
        r.enabled = !Boolean.FALSE.equals(json.getBoolean("enabled"));
        r.visible = !Boolean.FALSE.equals(json.getBoolean("visible"));
        r.sourceEntry = json.getString("sourceentry");
        r.targetEntry = json.getString("targetentry");
        r.headGroup = json.getString("headgroup");
        r.entryGroup = json.getString("entrygroup");
        r.filter = json.getString("filter");
        if (json.getJSONArray("plugins") != null) {
            r.plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        JSONArray maps = json.getJSONArray("fieldmaps");
        for (int i = 0; maps != null && i < maps.size(); i++) {
            JSONObject m = maps.getJSONObject(i);
            String sum = m.getString("sum");
            r.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem(m.getString("target"), m.getString("source"),
                    sum == null ? FieldSumType.None : FieldSumType.valueOf(sum)));
        }
        JSONArray writeBacks = json.getJSONArray("writebacks");
        for (int i = 0; writeBacks != null && i < writeBacks.size(); i++) {
            Map<String, String> w = new LinkedHashMap<>();
            writeBacks.getJSONObject(i).forEach((k, v) -> w.put(k, String.valueOf(v)));
            r.writeBacks.add(w);
        }
        return r;
    }

    /** The rows of botp_crlist, made from the rules. */
    static List<DynamicObject> ruleRows() {
        List<DynamicObject> rows = new ArrayList<>();
        for (ConvertRuleElement r : rules()) {
            DynamicObject row = new DynamicObject(Meta.type("botp_crlist"));
            row.set("id", r.id);
            row.set("name", r.name);
            row.set("source", r.source);
            row.set("target", r.target);
            row.set("enabled", r.enabled);
            rows.add(row);
        }
        return rows;
    }

    public static List<ConvertRuleElement> rules(String source, String target) {
        List<ConvertRuleElement> out = new ArrayList<>();
        for (ConvertRuleElement r : rules()) {
            if (r.source.equals(source) && r.target.equals(target)) {
                out.add(r);
            }
        }
        return out;
    }

    private static ConvertRuleElement pick(PushArgs args) {
        ConvertRuleElement first = null;
        for (ConvertRuleElement r : rules(args.getSourceEntityNumber(), args.getTargetEntityNumber())) {
            String id = args.getRuleId();
            if (id != null && !id.isEmpty() ? r.id.equals(id) : r.enabled && r.defaultRule) {
                return r;
            }
            first = first == null && r.enabled && (id == null || id.isEmpty()) ? r : first;
        }
        return first;
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertRuleElement rule = pick(args);
        if (rule == null || !rule.enabled) {
            return new ConvertOperationResult(false, "没有可用的转换规则。", Collections.emptyList());
        }
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        MainEntityType tgtType = Meta.type(rule.target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String cls : rule.plugins) {
            AbstractConvertPlugIn p = Resources.newInstance(cls, "convert plug-in " + cls);
            p.setContext(rule, option, tgtType);
            plugins.add(p);
        }
        BeforeBuildRowConditionEventArgs rowArgs = new BeforeBuildRowConditionEventArgs(args.getSelectedRows());
        plugins.forEach(p -> p.beforeBuildRowCondition(rowArgs));

        List<QFilter> filters = new ArrayList<>();
        filters.add(selection(rule, args.getSelectedRows()));
        if (rule.filter != null) {
            filters.add(QFilter.of(rule.filter));
        }
        filters.addAll(rowArgs.getCustQFilters());
        if (rowArgs.getCustFilterExpression() != null && !rowArgs.getCustFilterExpression().trim().isEmpty()) {
            filters.add(QFilter.of(rowArgs.getCustFilterExpression()));
        }
        List<String> paths = rule.sourceEntry == null ? new ArrayList<>() : List.of(rule.sourceEntry + ".id");
        List<Query.Ctx> rows = Query.rows(rule.source, paths, filters.toArray(new QFilter[0]));
        if (rows.isEmpty()) {
            String why = rowArgs.getCustFilterDesc();
            return new ConvertOperationResult(false, why != null ? why : "没有符合转换规则条件的源单数据。", Collections.emptyList());
        }

        BeforeBuildGroupModeEventArgs groupArgs = new BeforeBuildGroupModeEventArgs(rule.headGroup, rule.entryGroup);
        plugins.forEach(p -> p.beforeBuildGroupMode(groupArgs));
        List<String> headPaths = groupPaths(rule, groupArgs.getHeadGroupKey());
        List<String> entryPaths = groupPaths(rule, groupArgs.getEntryGroupKey());
        List<FieldMapItem> headMaps = new ArrayList<>();
        List<FieldMapItem> entryMaps = new ArrayList<>();
        for (FieldMapItem m : rule.getFieldMapPolicy().getFieldMaps()) {
            (onEntry(rule, tgtType, m) ? entryMaps : headMaps).add(m);
        }
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (List<Query.Ctx> head : group(rows, headPaths, true).values()) {
            DynamicObject bill = new DynamicObject(tgtType);
            for (FieldMapItem m : headMaps) {
                bill.set(m.getTargetFieldKey(), merge(head, m));
            }
            if (rule.targetEntry != null) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(rule.targetEntry);
                for (List<Query.Ctx> line : group(head, entryPaths, false).values()) {
                    DynamicObject row = entries.addNew();
                    for (FieldMapItem m : entryMaps) {
                        row.set(m.getTargetFieldKey(), merge(line, m));
                    }
                    link(rule, row, line);
                }
            }
            set.add(rule.target, new ExtendedDataEntity(bill));
            targets.add(bill);
        }
        AfterConvertEventArgs afterArgs = new AfterConvertEventArgs(set);
        plugins.forEach(p -> p.afterConvert(afterArgs));
        return new ConvertOperationResult(true, null, targets);
    }

    /** The link fields of a target entry row, from the source row of its srcbillentryid, and its link rows. */
    private static void link(ConvertRuleElement rule, DynamicObject row, List<Query.Ctx> line) {
        String entryId = rule.sourceEntry + ".id";
        Query.Ctx first = line.get(0);
        for (Query.Ctx ctx : line) {
            if (rule.sourceEntry != null && Values.eq(ctx.value(entryId), row.get("srcbillentryid"))) {
                first = ctx;
            }
        }
        row.set("srcbillentity", rule.source);
        row.set("srcbillid", first.header.getPkValue());
        row.set("srcbillnumber", first.header.get("billno"));
        if (rule.sourceEntry == null) {
            return;
        }
        row.set("srcbillentryid", first.value(entryId));
        DynamicObjectCollection links = row.getDynamicObjectCollection(rule.targetEntry + LINKS);
        for (Query.Ctx ctx : line) {
            DynamicObject link = links.addNew();
            link.set("ruleid", rule.id);
            link.set("sbillid", ctx.header.getPkValue());
            link.set("sid", ctx.value(entryId));
        }
    }

    /**
     * Adds (on a target bill's first store) or takes back (on its delete) what the bill's link rows write to their
     * source rows, by the write-backs of their rule, and stores the source bills.
     */
    static void writeBack(DynamicObject bill, boolean add) {
        Map<Object, DynamicObject> sources = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : bill.getValueMap().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                Object links = row.getValueMap().get(e.getKey() + LINKS);
                if (links instanceof DynamicObjectCollection && !((DynamicObjectCollection) links).isEmpty()) {
                    writeBack(row, (DynamicObjectCollection) links, sources, add);
                }
            }
        }
        Store.save(sources.values().toArray(new DynamicObject[0]));
    }

    private static void writeBack(DynamicObject row, List<DynamicObject> links, Map<Object, DynamicObject> sources,
            boolean add) {
        ConvertRuleElement rule = rules().stream().filter(r -> r.id.equals(links.get(0).getString("ruleid")))
                .findFirst().orElse(null);
        for (Map<String, String> w : rule == null ? List.<Map<String, String>>of() : rule.writeBacks) {
            String field = w.get("source");
            BigDecimal rest = row.getBigDecimal(w.get("target"));
            for (int i = 0; i < links.size(); i++) {
                DynamicObject link = links.get(i);
                DynamicObject src = sourceRow(rule, link, sources);
                if (src == null) {
                    continue;
                }
                BigDecimal amount = link.getBigDecimal(field).negate();
                if (add) {
                    BigDecimal left = src.getBigDecimal(w.get("target")).subtract(src.getBigDecimal(field));
                    amount = i == links.size() - 1 ? rest : rest.min(left.max(BigDecimal.ZERO));
                    rest = rest.subtract(amount);
                    link.set(field, amount);
                }
                src.set(field, src.getBigDecimal(field).add(amount));
                String status = w.get("status");
                if (status != null) {
                    // The status before the first write-back is kept on the row, to go back to.
                    String first = status + LINKS + "first";
                    if (!src.getValueMap().containsKey(first)) {
                        src.getValueMap().put(first, src.get(status));
                    }
                    BigDecimal done = src.getBigDecimal(field);
                    src.set(status, done.signum() <= 0 ? src.getValueMap().get(first)
                            : done.compareTo(src.getBigDecimal(w.get("target"))) >= 0 ? w.get("full") : w.get("part"));
                }
            }
        }
    }

    /** The source entry row of a link row, in a copy of its bill that the write-back stores afterwards. */
    private static DynamicObject sourceRow(ConvertRuleElement rule, DynamicObject link, Map<Object, DynamicObject> sources) {
        Object billId = Store.key(link.get("sbillid"));
        DynamicObject bill = sources.computeIfAbsent(billId, id -> Store.get(rule.source, id));
        if (bill == null) {
            sources.remove(billId);
            return null;
        }
        for (DynamicObject src : bill.getDynamicObjectCollection(rule.sourceEntry)) {
            if (Store.key(src.getPkValue()).equals(Store.key(link.get("sid")))) {
                return src;
            }
        }
        return null;
    }

    private static QFilter selection(ConvertRuleElement rule, List<ListSelectedRow> selected) {
        List<Object> bills = new ArrayList<>();
        List<Object> entries = new ArrayList<>();
        for (ListSelectedRow r : selected) {
            if (r.getEntryPrimaryKeyValue() != null && rule.sourceEntry != null) {
                entries.add(r.getEntryPrimaryKeyValue());
            } else {
                bills.add(r.getPrimaryKeyValue());
            }
        }
        QFilter f = new QFilter("id", "in", bills);
        return entries.isEmpty() ? f : f.or(new QFilter(rule.sourceEntry + ".id", "in", entries));
    }

    /**
     * The source paths of a list of group keys: null when it is empty (one group per source bill, or per row),
     * none for '@all' (one group), else one path per key.
     */
    private static List<String> groupPaths(ConvertRuleElement rule, String keys) {
        if (keys == null || keys.trim().isEmpty()) {
            return null;
        }
        List<String> paths = new ArrayList<>();
        if (!"@all".equals(keys)) {
            for (String k : keys.split(",")) {
                paths.add(sourcePath(rule, k.trim()));
            }
        }
        return paths;
    }

    private static Map<String, List<Query.Ctx>> group(List<Query.Ctx> rows, List<String> paths, boolean head) {
        Map<String, List<Query.Ctx>> groups = new LinkedHashMap<>();
        for (Query.Ctx ctx : rows) {
            StringBuilder key = new StringBuilder();
            if (paths == null) {
                key.append(head ? ctx.header.getPkValue() : String.valueOf(groups.size()));
            } else {
                for (String path : paths) {
                    key.append(Values.plain(ctx.value(path))).append('|');
                }
            }
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(ctx);
        }
        return groups;
    }

    /** A group key names a field of the source entry, or else of the source header. */
    private static String sourcePath(ConvertRuleElement rule, String key) {
        if (rule.sourceEntry != null && !key.contains(".")) {
            DynamicProperty p = Meta.type(rule.source).getProperty(rule.sourceEntry);
            DynamicObjectType rowType = p == null ? null : p.getItemType();
            if (rowType != null && rowType.getProperty(key) != null) {
                return rule.sourceEntry + "." + key;
            }
        }
        return key;
    }

    private static boolean onEntry(ConvertRuleElement rule, MainEntityType tgt, FieldMapItem m) {
        if (rule.targetEntry == null) {
            return false;
        }
        DynamicProperty entry = tgt.getProperty(rule.targetEntry);
        if (entry != null && entry.getItemType().getProperty(m.getTargetFieldKey()) != null) {
            return true;
        }
        return tgt.getProperty(m.getTargetFieldKey()) == null && rule.sourceEntry != null
                && m.getSourceFieldKey().startsWith(rule.sourceEntry + ".");
    }

    private static Object merge(List<Query.Ctx> rows, FieldMapItem m) {
        Object out = null;
        for (Query.Ctx ctx : rows) {
            String src = m.getSourceFieldKey();
            Object v = src.startsWith("'") ? src.substring(1, src.length() - 1) : ctx.value(src);
            if (out == null && (rows.size() == 1 || m.getFieldSumType() == FieldSumType.None)) {
                out = v;
                break;
            }
            out = Values.accumulate(m.getFieldSumType().name().toLowerCase(), out, v);
        }
        return target(out);
    }

    /** A value of a stored source row as a target field takes it: references by id, the rest copied. */
    private static Object target(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            return new Ref(ref.getDynamicObjectType().getName(), ref.getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection copy = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), null);
            for (DynamicObject row : (DynamicObjectCollection) v) {
                copy.add(Store.copy(row, false));
            }
            return copy;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** The stored bills whose entry rows link to the given source bills, by target entity. */
    public static Map<String, java.util.HashSet<Long>> targets(String source, Long[] ids) {
        Map<String, java.util.HashSet<Long>> out = new LinkedHashMap<>();
        List<Object> keys = new ArrayList<>();
        for (Long id : ids) {
            keys.add(Store.key(id));
        }
        for (String entity : Store.entities()) {
            for (DynamicObject bill : Store.stored(entity)) {
                for (Object v : bill.getValueMap().values()) {
                    if (!(v instanceof DynamicObjectCollection)) {
                        continue;
                    }
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        Map<String, Object> m = row.getValueMap();
                        if (source.equals(m.get("srcbillentity")) && keys.contains(Store.key(m.get("srcbillid")))) {
                            out.computeIfAbsent(entity, k -> new java.util.HashSet<>()).add((Long) bill.getPkValue());
                        }
                    }
                }
            }
        }
        return out;
    }
}
