/*
 * Pushes VMI settlement source bills into transfer bills of entity pm_transferbill and carries
 * them through save, submit and audit, reverses that chain when the source bills are rolled back,
 * and settles transfer bills on a pool thread for purchase organizations set to real-time
 * settlement. The generate and delete services each come as a check method and an act method: the
 * check returns a map with "success" and, when it passes, a "checkparam" map that the act method
 * accepts. When the caller passes no checkparam, the act method runs the check itself first. Every
 * public method answers with a small HashMap keyed "success", "message" and sometimes "checkparam"
 * or "successlist", and logs its input and output through the shared trackLog.
 */
package kd.scmc.pm.vmi.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.business.helper.OperateExecuteHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;
import kd.scmc.pm.vmi.mservice.api.VMIService;

public class VMIServiceImpl implements VMIService {
    private static final Log log = LogFactory.getLog(VMIServiceImpl.class);
    /**
     * Shared by all calls; each public method writes startInfo with its serialized arguments and,
     * on most exits, endInfo with the serialized result map.
     */
    private static final TrackLogService trackLog = new TrackLogService(VMIServiceImpl.class, "vmi");
    /**
     * Target entity for every push, load and operation below, and the key looked up in the
     * bill-tracker results.
     */
    private static final String VMITransferBillEntity = "pm_transferbill";

    /**
     * Validates the arguments and finds the settlement model for the source entity. The ids are
     * only checked for emptiness, not loaded. On success the returned checkparam carries only the
     * conversion rule id under "ruleid", which generateTransferBill reads.
     */
    @Override
    public Map<String, Object> checkGenerateTransferBill(String VMISettleSrcBillEntity, List<Long> ids) {
        trackLog.startInfo(VMISettleSrcBillEntity + serialization(ids));
        Map<String, Object> map = new HashMap<>(4);
        // The null test on ids comes before isEmpty so a null list fails here instead of throwing;
        // a blank entity name fails the same way.
        if (ids == null || StringUtils.isBlank(VMISettleSrcBillEntity) || ids.isEmpty()) {
            log.info("微服务参数不能为空");
            map.put("success", Boolean.FALSE);
            map.put("message", ResManager.loadKDString("微服务参数不能为空", "VMIServiceImpl_7", "scmc-pm-vmi"));
            trackLog.endInfo(serialization(map));
            return map;
        }
        // A null model means no VMI settlement model exists for this source entity, which is
        // reported as a failure with the entity name in brackets.
        VMISettleModelInfo vmiSettleModelInfo = VMISettleModelHelper.getVMISettleModelInfo(VMISettleSrcBillEntity);
        if (vmiSettleModelInfo == null) {
            StringBuilder message = new StringBuilder();
            message.append(ResManager.loadKDString("VMI结算源单", "VMIServiceImpl_12", "scmc-pm-vmi"))
                    .append('[').append(VMISettleSrcBillEntity).append(']')
                    .append(ResManager.loadKDString("未配置VMI结算模型", "VMIServiceImpl_13", "scmc-pm-vmi"));
            String msg = message.toString();
            log.info(msg);
            map.put("success", Boolean.FALSE);
            map.put("message", msg);
            trackLog.endInfo(serialization(map));
            return map;
        }
        // The rule id may itself be null; it is still stored, and generateTransferBill then
        // reports the same "model not configured" message when it finds no usable "ruleid".
        String ruleID = vmiSettleModelInfo.getToTransferBillRuleID();
        Map<String, Object> checkParam = new HashMap<>(4);
        checkParam.put("ruleid", ruleID);
        map.put("success", Boolean.TRUE);
        map.put("checkparam", checkParam);
        trackLog.endInfo(serialization(map));
        return map;
    }

    /**
     * Pushes the selected source bills to transfer bills with the rule from checkparam, then
     * saves, submits and audits the pushed bills. On full success "successlist" holds the primary
     * keys that passed audit; on a failure at any stage "success" is FALSE and "message" wraps
     * that stage's message.
     */
    @Override
    public Map<String, Object> generateTransferBill(String VMISettleSrcBillEntity, List<Long> ids, Map<String, Object> checkParam) {
        trackLog.startInfo(VMISettleSrcBillEntity + serialization(ids) + serialization(checkParam));
        Map<String, Object> map = new HashMap<>(4);
        if (ids == null || StringUtils.isBlank(VMISettleSrcBillEntity) || ids.isEmpty()) {
            log.info("微服务参数不能为空");
            map.put("success", Boolean.FALSE);
            map.put("message", ResManager.loadKDString("微服务参数不能为空", "VMIServiceImpl_7", "scmc-pm-vmi"));
            trackLog.endInfo(serialization(map));
            return map;
        }
        // When no checkparam was passed, the check runs here. Its map is returned unchanged unless
        // it has a Boolean TRUE "success" and a Map "checkparam", so the caller sees the check's
        // own failure message.
        if ((checkParam == null) || checkParam.isEmpty()) {
            //如果前面没有执行校验服务，则进行校验
            Map<String, Object> checkGenerateTransferBill = this.checkGenerateTransferBill(VMISettleSrcBillEntity, ids);
            if ((checkGenerateTransferBill == null) || checkGenerateTransferBill.isEmpty()
                    || !(checkGenerateTransferBill.get("success") instanceof Boolean)
                    || !(boolean)checkGenerateTransferBill.get("success")
                    || !(checkGenerateTransferBill.get("checkparam") instanceof Map)) {
                return checkGenerateTransferBill;
            }
            checkParam = (Map<String, Object>) checkGenerateTransferBill.get("checkparam");
        }
        String ruleId;
        // A checkparam passed in by the caller may lack "ruleid"; that case gives the same failure
        // message as a missing settlement model.
        if ((checkParam != null) && (checkParam.get("ruleid") != null)) {
            ruleId = (String) checkParam.get("ruleid");
        } else {
            StringBuilder message = new StringBuilder();
            message.append(ResManager.loadKDString("VMI结算源单", "VMIServiceImpl_12", "scmc-pm-vmi"))
                    .append('[').append(VMISettleSrcBillEntity).append(']')
                    .append(ResManager.loadKDString("未配置VMI结算模型", "VMIServiceImpl_13", "scmc-pm-vmi"));
            map.put("success", Boolean.FALSE);
            map.put("message", message.toString());
            trackLog.endInfo(serialization(map));
            return map;
        }
        PushArgs pushArgs = getPushArgs(VMISettleSrcBillEntity, ruleId);
        int size = ids.size();
        List<DynamicObject> targetBills = new ArrayList<>(size);
        List<ListSelectedRow> sourceEntryRows = new ArrayList<>(size);
        // Each selected row carries only the source bill's primary key, with no entry key, so the
        // push covers the whole source bill.
        for (Long id : ids) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            sourceEntryRows.add(row);
        }
        pushArgs.setSelectedRows(sourceEntryRows);
        // With the conversion report requested in getPushArgs, a failed push yields a message that
        // is copied into the result below.
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        String message;
        if (result.isSuccess()) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(VMITransferBillEntity);
            // The provider fills referenced data on the converted objects so the pushed bills
            // carry their referenced fields when they reach the save operation.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dataType);
                }
            };
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            if ((targetData != null) && (targetData.size() > 0)) {
                targetBills.addAll(targetData);
            }
            log.info(new StringBuilder().append("源单单据(").append(VMISettleSrcBillEntity).append(")下推目标单据(")
                .append(VMITransferBillEntity).append(")成功").toString());
        } else {
            // On push failure targetBills stays empty, so the save, submit and audit chain below
            // is skipped and this failure message is what the caller gets.
            message = String.format(ResManager.loadKDString("源单单据(%1$s)下推目标单据(%2$s)失败：%3$s", "VMIServiceImpl_0", "scmc-pm-vmi"),VMISettleSrcBillEntity, VMITransferBillEntity, result.getMessage());
            map.put("success", Boolean.FALSE);
            map.put("message", message);
        }
        if ((targetBills != null) && (targetBills.size() > 0)) {
            log.info("目标单据(pm_transferbill)下推成功：");
            // Each stage receives only the primary keys in the previous stage's success list: if
            // three bills are pushed and two save, submit runs on those two, and audit runs on
            // whatever submit accepts. The true flag is passed to every stage of the rollback
            // helpers.
            ReturnResultInfo executeSave = OperateExecuteHelper.executeSave4Rollback(VMITransferBillEntity, targetBills.toArray(new DynamicObject[0]), null, true);
            if ((executeSave != null) && executeSave.isSuccess() && (executeSave.getSuccessList() != null)) {
                List<Object> saveSuccessPkIds = executeSave.getSuccessList();
                log.info("目标单据(pm_transferbill)保存成功：");
                ReturnResultInfo executeSubmit = OperateExecuteHelper.executeSubmit4Rollback(VMITransferBillEntity, saveSuccessPkIds.toArray(), null, true);
                if ((executeSubmit != null) && executeSubmit.isSuccess() && (executeSubmit.getSuccessList() != null)) {
                    List<Object> submitSuccessPkIds = executeSubmit.getSuccessList();
                    log.info("目标单据(pm_transferbill)提交成功：");
                    ReturnResultInfo executeAudit = OperateExecuteHelper.executeAudit4Rollback(VMITransferBillEntity, submitSuccessPkIds.toArray(), null, true);
                    if ((executeAudit != null) && executeAudit.isSuccess() && (executeAudit.getSuccessList() != null)) {
                        List<Object> auditSuccessPkIds = executeAudit.getSuccessList();
                        log.info("目标单据(pm_transferbill)审核成功：");
                        // The success list holds transfer-bill primary keys that passed audit, not
                        // source-bill ids.
                        map.put("success", Boolean.TRUE);
                        map.put("successlist", auditSuccessPkIds);
                    } else if (executeAudit != null) {
                        message = String.format(ResManager.loadKDString("自动生成下游单据物权转移单异常：%1$s", "VMIServiceImpl_17", "scmc-pm-vmi"), executeAudit.getMessage());
                        log.error("目标单据(pm_transferbill)审核异常：");
                        trackLog.info("audit failer:" + String.format(ResManager.loadKDString("目标单据(%1$s)审核异常：%2$s", "VMIServiceImpl_3", "scmc-pm-vmi"), VMITransferBillEntity, message));
                        map.put("success", Boolean.FALSE);
                        map.put("message", message);
                    }
                } else if (executeSubmit != null) {
                    message = String.format(ResManager.loadKDString("自动生成下游单据物权转移单异常：%1$s", "VMIServiceImpl_17", "scmc-pm-vmi"), executeSubmit.getMessage());
                    log.error("目标单据(pm_transferbill)提交异常：");
                    trackLog.info("submit failer:" + String.format(ResManager.loadKDString("目标单据(%1$s)提交异常：%2$s", "VMIServiceImpl_5", "scmc-pm-vmi"), VMITransferBillEntity, message));
                    map.put("success", Boolean.FALSE);
                    map.put("message", message);
                }
            } else if (executeSave != null) {
                message = String.format(ResManager.loadKDString("自动生成下游单据物权转移单异常：%1$s", "VMIServiceImpl_17", "scmc-pm-vmi"), executeSave.getMessage());
                log.error("目标单据(pm_transferbill)保存异常：");
                trackLog.info("save failer:" + String.format(ResManager.loadKDString("目标单据(%1$s)保存异常：%2$s", "VMIServiceImpl_18", "scmc-pm-vmi"), VMITransferBillEntity, message));
                map.put("success", Boolean.FALSE);
                map.put("message", message);
            }
        }
        trackLog.endInfo(serialization(map));
        return map;
    }

    /**
     * Decides whether the transfer bills pushed from the given source bills can be reversed, and
     * if so sorts them by status into the lists that deleteTransferBill runs its operations on.
     */
    @Override
    public Map<String, Object> checkDeleteTransferBill(String VMISettleSrcBillEntity, List<Long> ids) {
        trackLog.startInfo(VMISettleSrcBillEntity + serialization(ids));
        Map<String, Object> result = new HashMap<>(4);
        if ((ids == null) || ids.isEmpty() || StringUtils.isBlank(VMISettleSrcBillEntity)) {
            log.info("微服务参数不能为空");
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("微服务参数不能为空", "VMIServiceImpl_7", "scmc-pm-vmi"));
            trackLog.endInfo(serialization(result));
            return result;
        }
        // The tracker returns downstream bill ids grouped by target entity name; only the
        // pm_transferbill group is used here.
        Map<String,HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(VMISettleSrcBillEntity, ids.toArray(new Long[0]));
        Set<Long> targetIds = findTargetBills == null ? null : findTargetBills.get(VMITransferBillEntity);
        // No transfer bills linked to these sources means nothing has to be undone, so the check
        // passes without a checkparam.
        if (targetIds == null) {
            //表示车源单据还没下推物权转移单
            result.put("success", Boolean.TRUE);
            trackLog.endInfo(serialization(result));
            return result;
        }
        // A second tracker lookup, from the transfer bills outward: any downstream bill at all
        // makes the check fail with the message at the end of this method.
        findTargetBills = BFTrackerServiceHelper.findTargetBills(VMITransferBillEntity, targetIds.toArray(new Long[0]));
        if (findTargetBills == null || findTargetBills.isEmpty()) {
            Object[] transferBillIds = targetIds.toArray();
            QFilter q = new QFilter("id", "in", transferBillIds);
            // Loads only the header status, bill number and the entry fields read below: settle
            // status and source bill number.
            DynamicObject[] bills = BusinessDataServiceHelper.load(VMITransferBillEntity, "id,billno,billstatus,billentry.settlestatus,billentry.srcbillid,billentry.srcbillnumber", new QFilter[] { q });
            if ((bills != null) && (bills.length > 0)) {
                int length = bills.length;
                List<Object> unSettleAuditBills = new ArrayList<>(length);
                List<Object> unSettleSubmitBills = new ArrayList<>(length);
                List<Object> unSettleSaveBills = new ArrayList<>(length);
                boolean isSuccess = true;
                StringBuilder message = new StringBuilder();
                for (DynamicObject bill : bills) {
                    if ((bill == null) || (bill.get("billentry") == null)) {
                        continue;
                    }
                    boolean isSettle = false;
                    String srcBillNumber = "";
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                    // Scans the entries, keeping the first non-blank source bill number for the
                    // message. An entry with settle status "B" or "C" marks the whole bill settled
                    // and ends the scan.
                    for (DynamicObject entry : entrys) {
                        if (entry == null) {
                            continue;
                        }
                        if (StringUtils.isBlank(srcBillNumber)) {
                            srcBillNumber = entry.getString("srcbillnumber");
                        }
                        String settleStatus = entry.getString("settlestatus");
                        if ("B".equals(settleStatus) || "C".equals(settleStatus)) {
                            isSettle = true;
                            break;
                        }
                    }
                    // A settled bill adds one line to the message and goes into no list; the loop
                    // continues so every settled bill is reported in one message.
                    if (isSettle) {
                        isSuccess = false;
                        message.append(ResManager.loadKDString("单据", "VMIServiceImpl_8", "scmc-pm-vmi")).append('[').append(srcBillNumber).append(']')
                                .append(ResManager.loadKDString("下游单据物权转移单", "VMIServiceImpl_9", "scmc-pm-vmi")).append('[').append(bill.get("billno")).append(']')
                                .append(ResManager.loadKDString("已经发生VMI结算，", "VMIServiceImpl_10", "scmc-pm-vmi"))
                                .append(ResManager.loadKDString("不能反审核", "VMIServiceImpl_11", "scmc-pm-vmi")).append('\n');
                        continue;
                    }
                    String billStatus = bill.getString("billstatus");
                    Object pkValue = bill.getPkValue();
                    // Status "C" goes to the unaudit and delete lists, "B" to the unsubmit and
                    // delete lists, "A" to the delete list only; any other status lands in no
                    // list. The delete list therefore holds every bill placed in the other two.
                    if ("C".equals(billStatus)) {
                        unSettleAuditBills.add(pkValue);
                        unSettleSaveBills.add(pkValue);
                        continue;
                    }
                    if ("B".equals(billStatus)) {
                        unSettleSubmitBills.add(pkValue);
                        unSettleSaveBills.add(pkValue);
                        continue;
                    }
                    if ("A".equals(billStatus)) {
                        unSettleSaveBills.add(pkValue);
                    }
                }
                // One settled bill fails the whole check, even when the other bills could be
                // reversed.
                if (!isSuccess && StringUtils.isNotBlank(message)) {
                    result.put("success", Boolean.FALSE);
                    result.put("message", message.toString());
                    trackLog.endInfo(serialization(result));
                    return result;
                }
                // Keys read back by deleteTransferBill: "auditbillids", "submitbillids" and
                // "savebillids".
                Map<String, Object> checkParam = new HashMap<>(4);
                checkParam.put("auditbillids", unSettleAuditBills);
                checkParam.put("submitbillids", unSettleSubmitBills);
                checkParam.put("savebillids", unSettleSaveBills);
                result.put("checkparam", checkParam);
            }
            // When the load finds none of the tracked ids, success is TRUE with no checkparam.
            result.put("success", Boolean.TRUE);
            trackLog.endInfo(serialization(result));
            return result;
        }
        result.put("success", Boolean.FALSE);
        result.put("message", ResManager.loadKDString("当前单据存在已经发生业务的下游单据物权转移单，不能反审核", "VMIServiceImpl_15", "scmc-pm-vmi"));
        trackLog.endInfo(serialization(result));
        return result;
    }

    /**
     * Reverses the transfer bills of the given source bills: unaudit, then unsubmit, then delete,
     * using the lists from checkDeleteTransferBill's checkparam.
     */
    @Override
    public Map<String, Object> deleteTransferBill(String VMISettleSrcBillEntity, List<Long> ids, Map<String, Object> checkParam) {
        trackLog.startInfo(VMISettleSrcBillEntity + serialization(ids) + serialization(checkParam));
        Map<String, Object> result = new HashMap<>(4);
        if ((ids == null) || ids.isEmpty() || StringUtils.isBlank(VMISettleSrcBillEntity)) {
            log.info("微服务参数不能为空");
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("微服务参数不能为空", "VMIServiceImpl_7", "scmc-pm-vmi"));
            trackLog.endInfo(serialization(result));
            return result;
        }
        // The tracker is queried here as well, so sources with no transfer bills return success
        // before any check runs.
        Map<String,HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(VMISettleSrcBillEntity, ids.toArray(new Long[0]));
        Set<Long> targetIds = findTargetBills == null ? null : findTargetBills.get(VMITransferBillEntity);
        //表示车源单据还没下推物权转移单
        if (targetIds == null) {
            result.put("success", Boolean.TRUE);
            trackLog.endInfo(serialization(result));
            return result;
        }
        // Without a checkparam the check runs here, and its map is returned as is unless it passed
        // and carried a checkparam.
        if ((checkParam == null) || checkParam.isEmpty())
        {
            Map<String, Object> checkDeleteTransferBill = this.checkDeleteTransferBill(VMISettleSrcBillEntity, ids);
            if ((checkDeleteTransferBill == null) || checkDeleteTransferBill.isEmpty()
                    || !(checkDeleteTransferBill.get("success") instanceof Boolean)
                    || !(boolean)checkDeleteTransferBill.get("success")
                    || !(checkDeleteTransferBill.get("checkparam") instanceof Map)) {
                return checkDeleteTransferBill;
            }
            checkParam = (Map<String, Object>) checkDeleteTransferBill.get("checkparam");
        }
        if ((checkParam == null) || checkParam.isEmpty()) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        // A missing or non-list value becomes an empty list, so a partial checkparam from a caller
        // just skips that step.
        List<Object> unSettleAuditBills = checkParam.get("auditbillids") instanceof List ? (List<Object>)checkParam.get("auditbillids") : new ArrayList<Object>(6);
        List<Object> unSettleSubmitBills = checkParam.get("submitbillids") instanceof List ? (List<Object>)checkParam.get("submitbillids") : new ArrayList<Object>(6);
        List<Object> unSettleSaveBills = checkParam.get("savebillids") instanceof List ? (List<Object>)checkParam.get("savebillids") : new ArrayList<Object>(6);
        StringBuilder errorMsg = new StringBuilder();
        String message;
        // Nothing runs when the delete list is empty. Because the delete list holds every bill of
        // the other two lists, this guard also covers unaudit and unsubmit.
        if ((unSettleSaveBills != null) && (unSettleSaveBills.size() > 0)) {
            OperateOption option = OperateHelper.getOperateOption();
            if ((unSettleAuditBills != null) && (unSettleAuditBills.size() > 0))
            {
                // Audited bills are unaudited first and submitted bills unsubmitted next, so that
                // the delete below acts on bills moved back out of those statuses.
                OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", VMITransferBillEntity, unSettleAuditBills.toArray(new Object[0]), option);
                if (unAuditResult != null) {
                    message = unAuditResult.getMessage();
                    if (!unAuditResult.isSuccess()) {
                        errorMsg.append(message);
                    }
                }
            }
            if ((unSettleSubmitBills != null) && (unSettleSubmitBills.size() > 0))
            {
                OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", VMITransferBillEntity, unSettleSubmitBills.toArray(new Object[0]), option);
                if (unSubmitResult != null) {
                    message = unSubmitResult.getMessage();
                    if (!unSubmitResult.isSuccess()) {
                        errorMsg.append(message);
                    }
                }
            }
            // Delete runs even when unaudit or unsubmit failed. Messages from every failed
            // operation are appended into errorMsg in order, with no separator between them.
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", VMITransferBillEntity, unSettleSaveBills.toArray(new Object[0]), option);
            if (deleteResult != null) {
                message = deleteResult.getMessage();
                if (!deleteResult.isSuccess()) {
                    errorMsg.append(message);
                }
            }
        }
        // Any non-blank collected message makes the whole call fail, carrying all the collected
        // operation messages.
        if (StringUtils.isNotBlank(errorMsg.toString())) {
            result.put("success", Boolean.FALSE);
            result.put("message", errorMsg.toString());
            trackLog.endInfo(serialization(result));
            return result;
        }
        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * Returns at once; settlement runs on a pool thread and the caller gets no result. Failures
     * reach the current user only through the message center. The ids are transfer-bill primary
     * keys, loaded as pm_transferbill in VMISettle.
     */
    @Override
    /**
     * 实时结算
     */
    public void AsyncExecuteVMISettle(final List<Long> ids) {
        trackLog.startInfo(serialization(ids));
        if ((ids == null) || ids.isEmpty()) {
            return;
        }

        Runnable run = new Runnable() {

            @Override
            public void run() {
                // VMIServiceImpl.this is needed because a bare call inside the anonymous Runnable
                // resolves against the Runnable.
                VMIServiceImpl.this.VMISettle(ids);
            }
        };
        // The task is handed to the thread pool under a fixed task name.
        ThreadPools.executeOnce("VMIService.AsyncExecuteVMISettle", run);
    }

    /**
     * Loads the transfer bills and keeps only those whose purchase organization is set to
     * real-time settlement. It maps each of their entry ids to the owning bill id, runs real-time
     * settlement on that map, and messages the current user with the bill numbers that failed.
     */
    private void VMISettle(List<Long> ids) {
        QFilter[] qFilter = {new QFilter("id", "in", ids)};
        DynamicObject[] bills = BusinessDataServiceHelper.load(VMITransferBillEntity, "id,billno,billentry,purorg", qFilter);
        if (bills == null || bills.length < 1) {
            return;
        }
        // One batch parameter read for all organizations on the loaded bills, instead of one read
        // per bill.
        Set<Long> realTimeSettlePurOrgId = getRealTimeSettlePurOrgId(bills);
        Map<Long, Long> sourceIdMap = new HashMap<>(16);
        Map<Long, String> sourceIdAndBillNoMap = new HashMap<>(16);
        //获取需要实时结算的采购组织，根据结算类型进行查询，如果是实时结算的话，则获取其id
        VMISettleParam settleParam = new VMISettleParam(VMISettleTypeEnum.REALTIME);
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            // Bills without a purchase organization, or whose organization is not in the real-time
            // set, take no part in settlement.
            DynamicObject purorg = (DynamicObject) bill.get("purorg");
            if (purorg == null) {
                continue;
            }
            Long purorgPkValue = (Long) purorg.getPkValue();
            if (!realTimeSettlePurOrgId.contains(purorgPkValue)) {
                continue;
            }
            Long billId = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");
            sourceIdAndBillNoMap.put(billId, billNo);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // Every entry of a kept bill maps to that bill's id: bill 100 with entries 11 and 12
            // gives {11=100, 12=100}.
            for (DynamicObject entry : entrys) {
                sourceIdMap.put((Long) entry.getPkValue(), billId);
            }
        }
        // An empty map means no bill qualified, so the settlement service is not called.
        if (CommonUtils.isNull(sourceIdMap)) {
            //表示没有需要实时结算的采购组织，直接退出
            return;
        }
        settleParam.setTransferEntryIdAndBillIdMap(sourceIdMap);
        VMISettleResult vmiSettleResult = VMISettleService.vmiSettle(settleParam);
        // A null result is treated like success: nothing is reported.
        if (vmiSettleResult == null || vmiSettleResult.isSuccess()) {
            return;
        }
        List<Long> failIds = vmiSettleResult.getFailIds();
        StringBuilder failBillNo = new StringBuilder();
        // Each failed id is turned into a bill number through sourceIdAndBillNoMap, and each
        // number is followed by a full-width comma.
        failIds.forEach(id -> {
            failBillNo.append(sourceIdAndBillNoMap.get(id)).append('，');
        });
        // Cutting at the last full-width comma drops the trailing separator: "T1，T2，" becomes
        // "T1，T2".
        sendMsgToUser(String.format(ResManager.loadKDString("物权转移单 %s 结算失败。", "VMIServiceImpl_16", "scmc-pm-vmi"),
                failBillNo.substring(0, failBillNo.lastIndexOf("，"))));
    }

    /**
     * Collects the distinct purchase-organization ids of the bills and reads the "fvmisettletype"
     * system parameter for all of them in one batch. It then keeps the organizations whose value
     * equals the real-time settle type.
     */
    private Set<Long> getRealTimeSettlePurOrgId(DynamicObject[] bills) {
        Set<Long> realTimeSettlePurOrgIds = new HashSet<>();
        if (CommonUtils.isNull(bills)) {
            return realTimeSettlePurOrgIds;
        }
        HashSet<Long> purOrgIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject purOrg = (DynamicObject) bill.get("purorg");
            if (purOrg != null) {
                Long purOrgId = (Long) purOrg.getPkValue();
                purOrgIds.add(purOrgId);
            }
        }
        if (CommonUtils.isNull(purOrgIds)) {
            return realTimeSettlePurOrgIds;
        }
        // The returned map is keyed by organization id as a string, with the parameter value for
        // that organization.
        Map<String, Object> settleTypeParam = SysParamHelper.batchGetSysParam("/JJVO8XV9MVB", "02", new ArrayList<>(purOrgIds),
                "fvmisettletype");
        return getRealTimeSettlePurOrgId(settleTypeParam);
    }

    /**
     * Parses each key back to a Long and keeps it only when its value equals
     * VMISettleTypeEnum.REALTIME's value; other or null values are dropped. A key that is not
     * numeric makes parseLong throw.
     */
    private Set<Long> getRealTimeSettlePurOrgId(Map<String, Object> settleTypeParam) {
        Set<Long> realTimeSettlePurOrgIds = new HashSet<>(10);
        if (CommonUtils.isNull(settleTypeParam)) {
            return realTimeSettlePurOrgIds;
        }
        for (Map.Entry<String, Object> onePurOrgPara : settleTypeParam.entrySet()) {
            Long purOrgId = Long.parseLong(onePurOrgPara.getKey());
            String settleType = (String) onePurOrgPara.getValue();
            if (VMISettleTypeEnum.REALTIME.getValue().equals(settleType)) {
                realTimeSettlePurOrgIds.add(purOrgId);
            }
        }
        return realTimeSettlePurOrgIds;
    }

    /**
     * Sends one message-center message to the user returned by getCurrentUserId on the calling
     * thread. The title is the transfer bill entity's display name and the entity number is set to
     * pm_transferbill.
     */
    private void sendMsgToUser(String msg) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        List<Long> userIDS = new ArrayList<Long>(5);
        userIDS.add(currentUserId);
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setUserIds(userIDS);
        MainEntityType transferBill = MetadataServiceHelper.getDataEntityType(VMITransferBillEntity);
        LocaleString displayName = transferBill.getDisplayName();
        msgInfo.setEntityNumber(transferBill.getName());
        msgInfo.setTitle(displayName.toString());
        msgInfo.setContent(msg);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

    /**
     * Builds push arguments from the given source entity to the transfer bill entity with the
     * given rule. It asks for a conversion report, which generateTransferBill reads through the
     * result's message on failure, and sets hasRight to false.
     */
    private PushArgs getPushArgs(String srcBillEntity, String ruleId) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcBillEntity);
        pushArgs.setTargetEntityNumber(VMITransferBillEntity);
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(false);
        return pushArgs;
    }

    /**
     * Maps and Lists become JSON, null becomes "param is null", and any other object becomes an
     * empty string. This is why the entity name is concatenated directly rather than passed
     * through here.
     */
    private String serialization(Object o) {
        String jsonString = "";
        if (o == null) {
            jsonString = "param is null";
        } else if (o instanceof Map || o instanceof List) {
            jsonString = SerializationUtils.toJsonString(o);
        }
        return jsonString;
    }
}
