/*
 * Drives a settings form for the quota allocation pattern and a one-off rebuild of purchase
 * quotas. When the form opens, it fills "quotapattern" from QuotaHelper. The save button replaces
 * the rows of t_pm_quotapattern with raw SQL on the "scm" route. The sync button runs only while
 * pm_purquota is empty, and only after the user confirms. The sync path runs beforeClick, then
 * confirmCallBack, then datasync, which calls delPurQuota and then passes quota-grouped batches to
 * updatePurQuotaByAssign. The only state the class shares is the logger and batch constant; the
 * field maps are built per sync and passed as parameters.
 */
package kd.scmc.pm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.business.helper.QuotaHelper;

public class QuotaPatternPlugin extends AbstractFormPlugin {


    /**
     * Batch limit for grouping quotas during sync. delPurQuota also uses it, but flushes only once
     * its id set exceeds it, so at the 1001st id.
     */
    private static final int     batchSizeNum    = 1000; //批量处理的size
    private static final Log     log                    = LogFactory.getLog(QuotaPatternPlugin.class);



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The sync button is handled in beforeClick so the click can be cancelled while the
        // confirm box is open; the save button is handled in click.
        this.addClickListeners(new String[] { "btndatasync", "btnsave" });
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model =this.getModel();
        // A failure to read the parameter is only logged, and the field keeps whatever default the
        // model gave it.
        try {
            String param= QuotaHelper.queryQuotaParam();
            model.setValue("quotapattern", param);
        } catch (Exception ex) {
            log.error(Arrays.toString(ex.getStackTrace()));
        }
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        // 同步数据
        if ("btndatasync".equalsIgnoreCase(key)){
            //校验采购配额单据是否有数据，有就不同步数据
            DynamicObject[] purquotaDOs =BusinessDataServiceHelper.load("pm_purquota", "id", null);
            // Every pm_purquota record is loaded with no filter; a single existing record blocks
            // the sync and shows the error instead of the confirm box.
            if(purquotaDOs.length==0){
                // The listener id is the lower-cased button key, and the user's answer comes back
                // through confirmCallBack.
                this.getView().showConfirm(this.syncConfirmMessage(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                evt.setCancel(true);
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("采购配额中已有数据，请处理。只有采购配额中无数据时，才能执行配额分配模式基础数据的同步。", "QuotaPatternPlugin_4", "scmc-pm-formplugin", new Object[0]));
            }

        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        // 保存
        if ("btnsave".equalsIgnoreCase(key)){
            //获取保存的数据
            String quotapattern  = this.getModel().getValue("quotapattern").toString();
            //配额模式为空时不能保存，否则先删除后插入数据。
            if(quotapattern.equals("")){
                // An empty pattern is rejected before any SQL runs, so the stored row is left
                // untouched.
                this.getView().showErrorNotification(ResManager.loadKDString("配额模式为空，不能保存。", "QuotaPatternPlugin_0", "scmc-pm-formplugin", new Object[0]));
            }else{
                //获取当前用户
                long currentUserId =UserServiceHelper.getCurrentUserId();
                // 获取当前时间
                Date date =new Date(System.currentTimeMillis());
                // The values match the insert's four placeholders in order: a fixed id, the
                // pattern, the current user and the current time.
                Object[] param={1673226188031524864L,quotapattern,currentUserId,date};
                try {
                    //保存前先删除所有数据
                    String delSql = "delete  from t_pm_quotapattern";
                    // The delete's result is not checked; if it throws, the insert is skipped and
                    // the catch below shows the failure notice.
                    executeSql(delSql,null);
                    String savSql = "insert into t_pm_quotapattern(fid,fquotapattern,fcreatorid,fcreatetime) values(?,?,?,?) ";
                    // A false result from DB.execute shows the failure notice without any
                    // exception being thrown.
                    Boolean issuccess=executeSql(savSql,param);
                    if(issuccess){
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "QuotaPatternPlugin_1", "scmc-pm-formplugin", new Object[0]));
                    }else{
                        this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "QuotaPatternPlugin_2", "scmc-pm-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    // A failed delete or insert is logged and shown as the failure notice.
                    log.error(Arrays.toString(e.getStackTrace()));
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "QuotaPatternPlugin_2", "scmc-pm-formplugin", new Object[0]));
                }
            }

        }
    }
    //弹出确定提示框
    private String syncConfirmMessage() {
        return ResManager.loadKDString("1.【配额方案】如有二开扩展，同步数据前请处理完【采购配额】元数据的处理；2.同步数据前会先清空【采购配额】中的数据。","QuotaPatternPlugin_3", "scmc-pm-formplugin",new Object[0]);
    }
    //弹出确定提示框回调函数
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // The callback id is not checked; this plugin opens no other confirm box, and only a Yes
        // answer starts the sync.
        if (e.getResult() != MessageBoxResult.Yes) {
            return;
        } else {
            this.datasync();
        }
    }

    /**
     * 数据同步
     */
    private void datasync(){
        // Starts as empty, so a failed parameter read is treated like an unset pattern and the
        // sync goes ahead.
        String quotaPattern = "";
        try {
            quotaPattern = QuotaHelper.queryQuotaParam();
        } catch (Exception e) {
            log.error(Arrays.toString(e.getStackTrace()));
        }
        if(!quotaPattern.equals("")){
            // Only the value "B" stops the sync, and it does so before anything is deleted; every
            // other value, including empty, continues.
            if(quotaPattern.equals("B")){
                this.getView().showErrorNotification(ResManager.loadKDString("当前为【采购配额模式】，不允许同步数据。", "QuotaPatternPlugin_7", "scmc-pm-formplugin", new Object[0]));
                return;
            }
        }
        //1.先清空采购配额的数据
        delPurQuota();
        //2.然后将【配额分配】的数据分录插入到【采购配额】的分录中
        //用循环处理大数据
        //查询出所有的配额分配
        DynamicObject[] quotaAssigns = BusinessDataServiceHelper.load("pm_quotaassign", "quota,material", null, "quota");
        // The assignments are sorted by quota, so rows of the same quota are adjacent, which the
        // batch flush below depends on. When none exist, the purchase quotas have still already
        // been deleted.
        if(quotaAssigns.length==0){
            //没有需要同步的数据，直接退出
            this.getView().showSuccessNotification(ResManager.loadKDString("没有需要同步的数据。", "QuotaPatternPlugin_6", "scmc-pm-formplugin", new Object[0]));
            return;
        }
        // The pm_purquota fields are split by their parent: fields on the main entity become head
        // keys and fields on an entry type become entry keys. Fields under any other parent are
        // ignored. Only the map keys are used later.
        final MainEntityType meta =MetadataServiceHelper.getDataEntityType("pm_purquota");
        final Map<String, IDataEntityProperty> allFields =meta.getAllFields();
        final Map<String,String> headMap=new HashMap<>(16);
        final Map<String,String> entryMap=new HashMap<>(16);
        for (Map.Entry<String, IDataEntityProperty> entry:allFields.entrySet()) {
            if(allFields.get(entry.getKey()).getParent() instanceof  MainEntityType){
                headMap.put(entry.getKey(),entry.getKey());
            }else   if(allFields.get(entry.getKey()).getParent() instanceof  EntryType){
                entryMap.put(entry.getKey(),entry.getKey());
            }
        }
        //合同主键和配额主键都是一样的，同时主表的主键与分录的fid一样，目的是建立分录与主表多对一的关系
        headMap.put("masterid","masterid");
        // These keys are added so id and seq are always copied or set, whether or not the loop
        // above collected them; a put on a key already present changes nothing.
        headMap.put("id","id");
        entryMap.put("seq","seq");
        //配额的DynamicObjectType
        final DynamicObjectType objType = MetadataServiceHelper.getDataEntityType("pm_quota");
        //定义一个Map,key:为合同配额id；value:key合同里的物料key，用来批量查配额
        final  Map<Long,List<Long>> quotaMaterialMap=new HashMap<>(16);
        // Groups material ids per quota id. For example, (Q1,M1), (Q1,M2), (Q2,M1) gives
        // {Q1:[M1,M2], Q2:[M1]}. A material assigned twice to one quota appears twice and yields
        // duplicate rows.
        for(int j=0;j<quotaAssigns.length;j++){
            //获取配额对象
            final DynamicObject  quota=(DynamicObject)quotaAssigns[j].get("quota");
            //获取物料对象
            final DynamicObject  material=(DynamicObject)quotaAssigns[j].get("material");
            // Assignments missing a quota or a material are skipped and add nothing to the map.
            if(quota==null||material==null){
                continue;
            }
            if(quotaMaterialMap.get(quota.getPkValue())==null){
                List<Long> materialLst=new ArrayList<>(16);
                materialLst.add((Long)material.getPkValue());
                quotaMaterialMap.put((Long) quota.getPkValue(),materialLst);
            }else{
                quotaMaterialMap.get(quota.getPkValue()).add((Long)material.getPkValue());
            }
            // The assignments come sorted by quota. The map is flushed once it holds 1000 quotas and
            // the next assignment starts another quota, so no quota is saved twice; the rest is saved
            // after the loop.
            if(quotaMaterialMap.size()>=QuotaPatternPlugin.batchSizeNum
                    && (j+1==quotaAssigns.length || !quota.getPkValue().equals(quotaAssigns[j+1].get("quota_id")))){
                //调用构造合同配额的方法
                updatePurQuotaByAssign(quotaMaterialMap,objType,headMap,entryMap);
                //map清空
                quotaMaterialMap.clear();
            }
        }
        //如果还有剩余的数据，直接解析
        if(quotaMaterialMap.size()>0){
            // Saves the last partial batch, which holds fewer than the batch limit of quotas or
            // whatever was left after the final flush.
            updatePurQuotaByAssign(quotaMaterialMap,objType,headMap,entryMap);
        }
        // Shown even when every assignment was skipped and nothing was saved.
        this.getView().showSuccessNotification(ResManager.loadKDString("数据同步完成。", "QuotaPatternPlugin_5", "scmc-pm-formplugin", new Object[0]));
    }
    //删除所有的采购配额
    private void delPurQuota(){
        // Deletes purchase quotas whose id equals a pm_quota id, relying on the id reuse in
        // updatePurQuotaByAssign, in batches of up to 1001 ids.
        DynamicObject[] quotaIds =BusinessDataServiceHelper.load("pm_quota", "id", null);
        //配额的ids
        final Set<Long> quotaIdsSet=new HashSet<>(16);
        //定义一个删除的Filter
        QFilter delQFilter=new QFilter("id","in",quotaIdsSet);
        for(int i=0;i<quotaIds.length;i++){
            quotaIdsSet.add((Long) quotaIds[i].get("id"));
            if(quotaIdsSet.size()>QuotaPatternPlugin.batchSizeNum){
                DeleteServiceHelper.delete("pm_purquota",new QFilter[]{delQFilter});
                //清空ids
                quotaIdsSet.clear();
            }
        }
        //执行剩余的数据
        if(quotaIdsSet.size()>0){
            DeleteServiceHelper.delete("pm_purquota",new QFilter[]{delQFilter});
        }
    }

    /**
     *  参入合同配额的map,查询配额,构造采购配额
     * @param quotaMaterialMap ；key配额id,value:存储的物料id
     * @param objType 配额的实体类型
     * @param headMap 采购配额主表字段
     * @param entryMap 采购配额分录字段
     */
    private void updatePurQuotaByAssign(Map<Long, List<Long>> quotaMaterialMap, DynamicObjectType objType, final Map<String,String> headMap, final Map<String,String> entryMap) {
        EntityType purquotaET =MetadataServiceHelper.getDataEntityType("pm_purquota");
        // The entry type of pm_purquota's "entryentity", used to create the new entry rows.
        EntityType purquotaEntryET =(EntityType)((MainEntityType) purquotaET).getAllEntities().get("entryentity");
        //查询本批次的配额
        final DynamicObject[] quotaObjs=BusinessDataServiceHelper.load(quotaMaterialMap.keySet().toArray(), objType);
        //定义一个merge的集合，这是个新的，最终保存的
        DynamicObject[] newPurQuotaObjs=new DynamicObject[quotaObjs.length];
        for(int m=0;m<quotaObjs.length;m++){
            DynamicObject oldQuota=quotaObjs[m];
            final DynamicObject newPurQuota =new DynamicObject(purquotaET);
            //设置主表的值
            for(String headKey:headMap.keySet()){
                // The quota category is set to a fixed value. The id is taken from the source
                // quota so the two records share a primary key. Every other head field is copied
                // from the field of the same name.
                if(headKey.equals("quotacategory")){
                    //从配额分配中同步数据，设置成配额方式是：配额准入
                    newPurQuota.set(headKey, 1655002785558592512L);
                }else  if(headKey.equals("id")){
                    //因为老的配额的ID和新的采购配额的配额ID关联了，所以id得用老的
                    newPurQuota.set("id", quotaObjs[m].getPkValue());
                }else{
                    newPurQuota.set(headKey,quotaObjs[m].get(headKey));
                }
            }

            //新的采购配额的分录
            DynamicObjectCollection newPurQuotaEntryCol =newPurQuota.getDynamicObjectCollection("entryentity");
            //老的配额的分录
            DynamicObjectCollection oldQuotaEntryCol=oldQuota.getDynamicObjectCollection("entryentity");
            // Numbers every generated row of one purchase quota, starting from 0.
            int seq=0;
            // Rows come from each source entry times each assigned material times each subentry.
            // For example, 2 entries, materials [M1,M2] and 3 subentries each give 2*2*3=12 rows
            // with seq 0 to 11.
            for(DynamicObject oldEntry:oldQuotaEntryCol){
                for(Long mat:quotaMaterialMap.get(oldQuota.getPkValue())){
                    //获取多行子分录
                    DynamicObjectCollection oldSubEntryCol=oldEntry.getDynamicObjectCollection("subentryentity");
                    for(DynamicObject oldSubEntry:oldSubEntryCol){
                        // 初始子entry
                        final DynamicObject newPurQuotaEntry =new DynamicObject(purquotaEntryET);
                        for(String entryKey:entryMap.keySet()){
                            if(entryKey.equals("material")){
                                // The material comes from the assignment, not from the source row.
                                newPurQuotaEntry.set(entryKey,mat);
                            }else if(entryKey.equals("effectdate")||entryKey.equals("expirydate")||entryKey.equals("entrymodifier")||
                                    entryKey.equals("entrymodifytime")||entryKey.equals("entrycreator")||entryKey.equals("entrycreatetime")){
                                // Dates and audit fields come from the source entry row,
                                // description comes from its "comment", procedure stays unset, and
                                // all other fields come from the subentry row by the same name.
                                newPurQuotaEntry.set(entryKey,oldEntry.get(entryKey));
                            } else if(entryKey.equals("description")){
                                //老的是comment
                                newPurQuotaEntry.set(entryKey,oldEntry.get("comment"));
                            } else if(entryKey.equals("seq")){
                                //手动设置顺序号
                                newPurQuotaEntry.set("seq",seq);
                            }else if(entryKey.equals("procedure")){
                                //老的没有，不设置
                                continue;
                            }else{
                                newPurQuotaEntry.set(entryKey,oldSubEntry.get(entryKey));
                            }
                        }
                        //序号递增
                        seq++;
                        // The new row is added whatever fields were set, so rows keep seq order
                        // within the quota.
                        newPurQuotaEntryCol.add(newPurQuotaEntry);
                    }

                }

            }
            //将构造好的采购配额加入数组
            newPurQuotaObjs[m]=newPurQuota;
        }

        //最后保存
        SaveServiceHelper.save(newPurQuotaObjs);
    }

    /**
     * 执行sql
     * @param sql 保存sql
     * @param param 要保存的参数
     * @return 执行结果
     * @throws Exception 抛出异常
     */
    private Boolean executeSql(String sql,Object[] param )  throws Exception{
        // Any exception from DB.execute is wrapped and rethrown, so callers get false only when
        // the execute call itself returns false.
        Boolean success=true;
        try{
            final DBRoute scmcRoute = new DBRoute("scm");
            success =DB.execute(scmcRoute, sql,param);
        } catch (Exception ex) {
            throw new Exception(ex);
        }
        return success;
    }
}
