/*
 * Checks and reshapes each row of a sourcing-list import or API call before the platform saves it,
 * then fills in defaults afterwards. initImportData marks the creation type in the page cache and
 * loads the permitted organisations once into tempCache. beforeImportData reads both of these. It
 * cancels a row whose name and organisation pair already exists on a new import, whose
 * organisation is outside the permitted set, or whose organisation is not enabled. It also
 * rewrites each entry's material category to a single matching group. For import or API creation,
 * afterImportData sets a default creation type and completes the bill.
 */
package kd.scmc.pm.formplugin.basedata;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.SourceListHelper;

public class SourceListImportPlugin extends AbstractFormPlugin {
    /**
     * Holds the permitted organisation id list under "hasPermissionOrg". It is also read under
     * keys of the form propName + "_" + value before any database lookup.
     */
    private Map<String, Object> tempCache = new HashMap<>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // An empty batch returns before the creation-type flag is set, so beforeImportData then
        // sees whatever "billcretype" the page cache already held.
        if(sourceDataList.isEmpty()) {
            return;
        }
        // 设置单据创建类型标记
        IPageCache pageCache = this.getPageCache();
        BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);

        // 获取含权限的组织
        IDataModel model = (IDataModel)e.getSource();
        // The organisation list is loaded only on the first non-empty batch; later batches reuse
        // the stored list.
        List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get("hasPermissionOrg");
        if(hasPermissionOrg == null) {
            hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "02");
            this.tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        String billcretype = this.getPageCache().get("billcretype");
        // 非导入、非api创建则不需要自定处理导入数据格式
        if(!BillImportHelper.isImport(billcretype) && !BillImportHelper.isAPI(billcretype)) {
            return;
        }
        Map<String, Object> data = e.getSourceData();
        if(data == null) {
            return;
        }
        // Resolves the row's organisation by the property the import names under "importprop". A
        // null result ends the checks without cancelling the row.
        DynamicObject org = getBaseDataFromCache(data, "org", "bos_org",null, null);
        if(org == null) {
            // 组织不允许为空
            return;
        }
        Map<String, Object> option = e.getOption();
        // 导入方式为新增时名称与组织组合重复则提示错误
        if(!CommonUtils.isNull(option)) {
            Object importtype = option.get("importtype");
            // Only the "new" import type runs the duplicate check; other import types skip it.
            if("new".equals(importtype)) {
                Map<?, ?> nameMap = BillImportHelper.format4ImportAndApi(data.get("name"));
                if(nameMap != null) {
                    String number = (String)data.get("number");
                    // The explicit filters replace the default lookup, so this matches the zh_CN
                    // name within the same organisation in pm_sourcelist.
                    DynamicObject nameDyn = getBaseDataFromCache(data, "name", "pm_sourcelist", null,
                            new QFilter[] {
                            new QFilter("name", "=", nameMap.get("zh_CN"))
                                    .and(new QFilter("org", "=", org.getPkValue()))
                    });
                    if(nameDyn != null) {
                        e.setCancel(true);
                        e.setCancelMessage(String.format(ResManager.loadKDString(
                                "编码【%1$s】：“名称”、“采购组织” 的组合值重复，请至少修改一项。",
                                "SourceListImportPlugin_0", "scmc-pm-formplugin", new Object[0])
                                , number));
                        // Together with setCancel, this keeps afterImportData from running for the
                        // rejected row.
                        e.setFireAfterImportData(false);
                        return;
                    }
                }
            }

        }
        // 采购组织是否有权限
        List<Long> hasPermissionOrg = (List<Long>)this.tempCache.get("hasPermissionOrg");
        // A missing list is treated as no permission. The row is cancelled only when the org data
        // can be formatted, and the message shows the value under the named importprop, for
        // example the organisation number when importprop is "number".
        if(hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
            Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(data.get("org"));
            if(propMap != null) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString(
                        "采购组织【%1$s】不在用户权限范围内",
                        "SourceListImportPlugin_1", "scmc-pm-formplugin", new Object[0])
                        , propMap.get(propMap.get("importprop"))));
                e.setFireAfterImportData(false);
                return;
            }
        }
        // This is a second lookup restricted to enable = "1" and the id already found, so a
        // disabled organisation yields null here.
        DynamicObject onOrg = getBaseDataFromCache(data, "org", "bos_org", null, new QFilter[] {
                new QFilter("enable", "=", "1").and(new QFilter("id", "=", org.getPkValue()))
        });
        if(onOrg == null) {
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString(
                    "编码【%1$s】不是可用状态的采购组织",
                    "SourceListImportPlugin_2", "scmc-pm-formplugin", new Object[0])
                    , org.getString("number")));
            e.setFireAfterImportData(false);
            return;
        }

        // 物料分类更新为当前组织下唯一匹配分组的id和编号
        Map<?, ?> entryentityMap = BillImportHelper.format4ImportAndApi(data.get("entryentity"));
        if(entryentityMap != null) {
            // "sourceData" holds the entry rows. Each row's "materialsort" is a map whose
            // "importprop" names the key that carries the value.
            List<Map<String,Map>> billentry = (List<Map<String,Map>>)entryentityMap.get("sourceData");
            JSONArray billEntryArray = new JSONArray();
            for(Map<String,Map> entry : billentry) {
                Map<String, String> entryMap = entry.get("materialsort");
                DynamicObject materialsort = null;
                // A lookup happens only when the entry supplies a material-sort value under its
                // importprop.
                if(entryMap != null && entryMap.get(entryMap.get("importprop")) != null) {
                    materialsort = (DynamicObject)tempCache.get("materialsort_" + entryMap.get(entryMap.get("importprop")));
                    if(materialsort == null) {
                        // Finds the group created by this organisation whose importprop field
                        // equals the imported value.
                        materialsort = BusinessDataServiceHelper.loadSingleFromCache(
                                "bd_materialgroup", "id,standard,number", new QFilter[] {
                                        new QFilter(entryMap.get("importprop"), "=", entryMap.get(entryMap.get("importprop"))),
                                        new QFilter("createorg", "=", org.getPkValue())
                                }
                        );
                    }
                }
                if(materialsort != null) {
                    DynamicObject standard = materialsort.getDynamicObject("standard");
                    if(standard != null) {
                        // Loads every group with the same standard, organisation and value. The
                        // entry is rewritten only if exactly one matches. For example, two groups
                        // with the same number under one standard leave the entry as imported.
                        Map<Object, DynamicObject> materialGroup = BusinessDataServiceHelper.loadFromCache(
                                "bd_materialgroup", "id,standard,number", new QFilter[] {
                                        new QFilter("standard", "=", standard.getPkValue()),
                                        new QFilter("createorg", "=", org.getPkValue()),
                                        new QFilter(entryMap.get("importprop"), "=", entryMap.get(entryMap.get("importprop")))
                                }
                        );
                        if(materialGroup != null && materialGroup.size() == 1) {
                            HashMap<Object, Object> materialSortMap = new HashMap<>();
                            materialSortMap.put("id", materialGroup.values().stream().findFirst().get().getPkValue());
                            // The rewritten map carries the id and number of the matched group and
                            // tells the platform to resolve it by "number".
                            materialSortMap.put("importprop", "number");
                            materialSortMap.put("number", materialsort.getString("number"));
                            entry.put("materialsort", materialSortMap);
                        }
                    }
                }
                // Every entry, changed or not, is added in its original order.
                billEntryArray.add(entry);
            }
            // Replaces the row's entryentity with the rebuilt array, so the platform reads the
            // rewritten categories.
            e.getSourceData().put("entryentity", billEntryArray);
        }

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        String billCreType = this.getPageCache().get("billcretype");
        // Uses the same creation-type test as beforeImportData.
        if(BillImportHelper.isAPI(billCreType) || BillImportHelper.isImport(billCreType)) {
            DynamicObject bill = model.getDataEntity(true);
            String billcretype = bill.getString("billcretype");
            if(CommonUtils.isNull(billcretype)) {
                // A blank creation type is set to "1" before the bill is completed.
                bill.set("billcretype", "1");
            }
            // completeBillInfo receives a one-element list holding the model's current data
            // entity.
            SourceListHelper.completeBillInfo(Collections.singletonList(bill));
        }
    }

    /**
     * Returns null when the source data or the property cannot be formatted. Otherwise it
     * defaults to selecting "id" and filtering on importProp = value, "id" as well as "number".
     */
    private DynamicObject getBaseDataFromCache(Map<String,Object> sourceData, String propName, String propEntityName, String select, QFilter[] qFilters) {
        if(sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
        if(propMap != null) {
            String importProp = (String)propMap.get("importprop");
            // The cache key joins the property name and the imported value, for example "org" and
            // "1001" give "org_1001".
            DynamicObject value = (DynamicObject)(tempCache.get((propName + "_") + propMap.get(importProp)));
            if(value == null) {
                if(select == null) {
                    select = "id";
                }
                // Filters supplied by a caller replace this default completely, so the importprop
                // match applies only when none are given.
                if(qFilters == null) {
                    qFilters = new QFilter[] {
                            new QFilter(importProp, "=", propMap.get(importProp))
                    };
                }
                // The loaded object is returned directly, and tempCache is left unchanged.
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
            return value;
        }
        return null;
    }
}
