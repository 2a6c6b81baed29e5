/*
 * Checks each bill's entry lines in two passes. The first pass walks the entries and reloads each
 * line's master material. It reports a line whose master material lacks the farmproducts flag when
 * the bill type is one of five fixed ids, or lacks enablevmi when the business type counts as VMI.
 * For a submitted or audited bill with ischecksourcectrl set to true, it also gathers the ids and
 * category ids of materials flagged isapprovedsupplier. The second pass queries audited, enabled
 * pm_sourcelist rows for the bill's org and supplier that cover its business date, and reports
 * each flagged line whose material and category both miss those rows.
 */
package kd.scmc.pm.validation.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.pm.business.helper.BizCategoryHelper;

/**
 * Errors are added per bill with ErrorLevel.Error, so one bill can collect several messages across
 * lines and passes.
 */
public class MaterialValidator extends AbstractValidator {
    /**
     * Key looked up in the validation's customparameter string; only a value equal to "true",
     * ignoring case, turns on the source control steps.
     */
    public static String PARA_ISCHECKSOURCECTRL="ischecksourcectrl";

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys=super.preparePropertys();
        preparePropertys.add("billstatus");
        preparePropertys.add("billtype");
        preparePropertys.add("biztype");
        preparePropertys.add("material");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // Read once for the whole run, then parsed again by MethodParameterUtil for each line and
        // once more per bill.
        String customparameter=(String) this.getValidation().get("customparameter");
        for(ExtendedDataEntity data:this.dataEntities){
            DynamicObject bill=data.getDataEntity();
            String billStatus=bill.getString("billstatus");
            DynamicObject org=bill.getDynamicObject("org");      //采购组织
            Date bizTime=bill.getDate("biztime");      //业务日期
            DynamicObject billType=bill.getDynamicObject("billtype");     //单据类型
            // A bill with no billtype gets no checks at all, source control included.
            if(billType!=null){
                //单据类型为农产品采购订单
                Boolean isFarm=Boolean.FALSE;
                // The pk is cast to long, so each test compares by value; any bill type outside
                // these five leaves isFarm false. For example, a bill whose type id equals the
                // second literal gets the farmproducts check on every line that has a master
                // material.
                if(1436815416587466752L==(long)billType.getPkValue()
                    || 1436821757829877760L==(long)billType.getPkValue()
                    || 1436826169843421184L==(long)billType.getPkValue()
                    || 1436822188291274752L==(long)billType.getPkValue()
                    || 1436823955376715776L==(long)billType.getPkValue()){
                    isFarm=Boolean.TRUE;
                }

                //是否VMI
                Boolean isVmi=Boolean.FALSE;
                DynamicObject bizType=bill.getDynamicObject("biztype");     //业务类型
                if(bizType!=null){
                    // VMI is decided from the business type id alone; without a biztype the
                    // enablevmi check is skipped.
                    isVmi=BizCategoryHelper.isVMI((Long)bizType.getPkValue());
                }


                DynamicObjectCollection entrys=bill.getDynamicObjectCollection("billentry");
                if(entrys!=null){
                    //参数是否检查货源控制
                    List<Long> sourceCtrlmaterialIds=new ArrayList<Long>(entrys.size());
                    // Each line adds at most one id to each of these lists, so the entry count
                    // bounds their size; a material repeated on two lines is added twice.
                    List<Long> sourceCtrlmaterialGroupIds=new ArrayList<Long>(entrys.size());

                    // i is zero-based; every message reports i + 1 as the line number.
                    for(int i=0;i<entrys.size();i++){
                        DynamicObject entry=entrys.get(i);
                        DynamicObject material=entry.getDynamicObject("material");       //物料
                        if(material!=null){
                            DynamicObject masterMaterial=material.getDynamicObject("masterid"); //主物料
                            // A line whose material has no master adds nothing here, yet the
                            // second pass, if it runs, still judges it by its material id.
                            if(masterMaterial!=null){
                                //单据类型为农产品采购订单或业务类型为VMI时，校验主物料的农产品、可VMI属性
                                if(isFarm || isVmi){
                                    QFilter idFilter=new QFilter("id","=",masterMaterial.getPkValue());
                                    // Reloads the master material by id with its number and the flag fields
                                    // and replaces the entry's reference for the checks below.
                                    masterMaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id,number,farmproducts,enablevmi", new QFilter[] {idFilter });
                                    // The two flag checks are independent, so one line can get
                                    // both messages.
                                    if(isFarm){
                                        if(!masterMaterial.getBoolean("farmproducts")){
                                            this.addMessage(data,
                                                    String.format(ResManager.loadKDString(
                                                            "物料明细第%1$s行，“单据类型”为“农产品采购订单”，物料编码“%2$s”的农产品不为是。", "MaterialValidator_0",
                                                            "scmc-pm-opplugin"), (i + 1), masterMaterial.getString("number")),
                                                    ErrorLevel.Error);
                                        }
                                    }
                                    if(isVmi) {
                                        if (!masterMaterial.getBoolean("enablevmi")) {
                                            this.addMessage(data,
                                                    String.format(ResManager.loadKDString(
                                                            "物料明细第%1$s行，“业务类型”领域为VMI，物料编码“%2$s”的可VMI不为是。", "MaterialValidator_1",
                                                            "scmc-pm-opplugin"), (i + 1), masterMaterial.getString("number")),
                                                    ErrorLevel.Error);
                                        }
                                    }
                                }

                                // Ids are gathered only for submitted or audited bills; any other
                                // status leaves both lists empty and so skips the second pass.
                                if(StatusEnum.AUDIT.getValue().equals(billStatus)
                                        || StatusEnum.SUBMIT.getValue().equals(billStatus)){
                                    if("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter,
                                            PARA_ISCHECKSOURCECTRL))){
                                        //当物料勾选货源控制，采购订单进行货源控制校验
                                        if(material!=null){
                                            // Only materials flagged isapprovedsupplier take part
                                            // in source control. The category comes from the
                                            // line's own master reference, not from the reloaded
                                            // masterMaterial above.
                                            if(material.getBoolean("isapprovedsupplier")){
                                                //货源控制
                                                sourceCtrlmaterialIds.add((long)material.getPkValue());
                                                DynamicObject master =material.getDynamicObject("masterid");      //主物料
                                                if(master!=null){
                                                    DynamicObject group = master.getDynamicObject("group");
                                                    if(group!=null){
                                                        // A material without a category adds its id only, so
                                                        // it can pass solely through a type A row.
                                                        sourceCtrlmaterialGroupIds.add((long)group.getPkValue());
                                                    }
                                                }
                                            }

                                        }

                                    }

                                }
                            }

                        }
                    }

                    // Repeats the first pass's status and parameter conditions; when they fail,
                    // the lists are empty anyway.
                    if(StatusEnum.AUDIT.getValue().equals(billStatus)
                            || StatusEnum.SUBMIT.getValue().equals(billStatus)){
                        //只有开了货源控制开关检查货源控制
                        if("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter,
                                PARA_ISCHECKSOURCECTRL))){
                            //存在供应商字段才进行校验货源控制
                            if(MetadataUtils.checkProperty(bill, "supplier")){
                                DynamicObject supplier=bill.getDynamicObject("supplier");       //供应商
                                // A missing org, supplier or business date, or no flagged
                                // material, skips the second pass entirely, so no source control
                                // error is raised.
                                if(org!=null && supplier!=null && bizTime!=null && entrys!=null && !entrys.isEmpty()
                                        && !sourceCtrlmaterialIds.isEmpty()){
                                    QFilter statusFilter=new QFilter("status", "=", StatusEnum.AUDIT.getValue());// 状态：审核
                                    QFilter enableFilter=new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());// 启用状态：启用
                                    QFilter orgFilter=new QFilter("org", "=", org.getPkValue());// 采购组织
                                    QFilter supplierFilter=new QFilter("supplier", "=", supplier.getPkValue());// 供应商
                                    // Together with the next filter, this keeps only entries whose
                                    // validity window contains the business date, both ends
                                    // inclusive; an entry with effectdate equal to biztime
                                    // matches.
                                    QFilter effectDateFilter=new QFilter("entryentity.effectdate", "<=", bizTime);// 生效日期
                                    QFilter expiryDateFilter=new QFilter("entryentity.expirydate", ">=", bizTime);// 失效日期
                                    QFilter materialFilter=null;

                                    //类型 = 物料
                                    QFilter materialTypeFilter=new QFilter("entryentity.type", "=", "A");
                                    QFilter materialIdFilter=new QFilter("entryentity.material", "in", sourceCtrlmaterialIds);
                                    // With no category ids, the query asks only for type A rows
                                    // that name a flagged material.
                                    if(sourceCtrlmaterialGroupIds.isEmpty()){
                                        //物料分类为空
                                       materialFilter=materialTypeFilter.and(materialIdFilter);
                                    }else{
                                        //类型 = 物料分类，且采购订单物料关联的物料分类,在货源清单中有维护
                                        QFilter groupTypeFilter=new QFilter("entryentity.type", "=", "B");
                                        QFilter groupIdFilter=new QFilter("entryentity.materialsort", "in", sourceCtrlmaterialGroupIds);
                                        // Reads as (type A and material listed) or (type B and
                                        // category listed). The array passed to the query ANDs
                                        // this with the filters above.
                                        materialFilter=materialTypeFilter.and(materialIdFilter).or(groupTypeFilter.and(groupIdFilter));
                                    }
                                    // Each returned row is one source list entry, with its entry
                                    // fields aliased to type, material and materialsort for the
                                    // reads below.
                                    DynamicObjectCollection query = QueryServiceHelper.query("pm_sourcelist", "id,org,supplier,status,enable,entryentity.type type,entryentity.material material,entryentity.materialsort materialsort,entryentity.effectdate,entryentity.expirydate", new QFilter[] { statusFilter,enableFilter,orgFilter,supplierFilter,effectDateFilter,expiryDateFilter,materialFilter });
                                    List<Object> materials=null;
                                    List<Object> materialsorts=null;
                                    // With no rows, both lists stay null, which the loop below
                                    // treats as nothing approved, so every flagged line is
                                    // reported.
                                    if (query != null && !query.isEmpty()) {
                                        int size=query.size();
                                        materials=new ArrayList<Object>(size);
                                        materialsorts=new ArrayList<Object>(size);
                                        Iterator<DynamicObject> iterator = query.iterator();
                                        while (iterator.hasNext()) {
                                            DynamicObject dyn=iterator.next();
                                            String type=dyn.getString("type");
                                            // Type A rows feed material ids and type B rows feed
                                            // category ids; rows of any other type are ignored.
                                            if("A".equals(type)){
                                                Long id=dyn.getLong("material");
                                                if(id!=null){
                                                    materials.add(id);
                                                }
                                            }else if("B".equals(type)) {
                                                Long id=dyn.getLong("materialsort");
                                                if(id!=null){
                                                    materialsorts.add(id);
                                                }
                                            }
                                        }
                                    }
                                    // Walks every line again, not only those gathered in the first
                                    // pass, and compares each line's material pk with the
                                    // collected ids.
                                    for(int i=0;i<entrys.size();i++){
                                        DynamicObject entry=entrys.get(i);
                                        DynamicObject material=entry.getDynamicObject("material");       //物料
                                        if(material!=null){
                                            if(material.getBoolean("isapprovedsupplier")){
                                                //物料满足货源控制
                                                Object pkValue = material.getPkValue();
                                                // A line passes if its material id is in a type A
                                                // row, or failing that if its master's category is
                                                // in a type B row. For example, material 7 in
                                                // category 3 passes with a type B row for 3 even
                                                // when no type A row names 7.
                                                if(materials==null || (!materials.contains(pkValue))){
                                                    //物料不在类型 是物料在货源清单数据中
                                                    boolean isMaterialValid=false;
                                                    DynamicObject master =material.getDynamicObject("masterid");      //主物料
                                                    if(master!=null){
                                                        DynamicObject group = master.getDynamicObject("group");
                                                        if(group!=null){
                                                            //物料分类放到货源清单类型的物料分类中
                                                            Object pkValueGroup = group.getPkValue();
                                                            if(materialsorts!=null && materialsorts.contains(pkValueGroup)){
                                                                isMaterialValid=true;
                                                            }
                                                        }
                                                    }
                                                    // The message gives only the line number, not the
                                                    // material.
                                                    if(!isMaterialValid){
                                                        //物料不在类型 是物料分类在货源清单数据中
                                                        this.addMessage(data, String.format(ResManager.loadKDString("第%1$s行物料明细不满足货源控制。", "MaterialValidator_2", "scmc-pm-opplugin"),(i+1)),ErrorLevel.Error);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
