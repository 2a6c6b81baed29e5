/*
 * Retries consignment settlement lots whose records last failed to settle or to reverse. Lot
 * numbers are split by CommonUtil.partition with a size of 100. For each group, the matching
 * records are read along with their transfer bills, and each lot's record ids are split by the
 * intertransaction flag. Flagged ids go to VMIInnerDealService.innerDealSettleRetry and the rest
 * go to simpleSettleRetry. Both results are folded into one accumulated OperationResult.
 * simpleSettleRetry needs buildSettleLog to fill settleLogInfo before any lot runs, because each
 * lot's outcome updates and saves that same log.
 */
package kd.scmc.pm.vmi.business.service.settle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.vmi.business.helper.OperateHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleLogHelper;
import kd.scmc.pm.vmi.business.helper.VMISettleRecordHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleLogInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleOpEnum;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.utils.CommonUtil;

/**
 * 寄售结算重试
 * 
 */
public class VMISettleRetryService {
	/**
	 * One log object for the current simpleSettleRetry call; it is created by buildSettleLog and
	 * then updated and saved after every lot.
	 */
	private VMISettleLogInfo settleLogInfo;
	// 错误日志条数
	public static int ERRORINFOCOUNT = 100;
	/**
	 * Columns loaded for each settlement record; buildSettleLog reads settletype, srcbillnumber
	 * and srcbillid from them. setSelectField replaces this static value for every later load.
	 */
	private static String queryRecordField = "id,settletype,settlelotno,settleresult,billentry,"
			+ "billentry.purinbillentity,billentry.purinbillid,billentry.purinbillstatus,billentry.purinbillnumber,"
			+ "billentry.purinbillentryseq,billentry.purinbillentryid,"
			+ "billentry.invbillentity,billentry.invbillid,billentry.invbillstatus,"
			+ "billentry.invbillnumber,billentry.invbillentryid,billentry.invbillentryseq,"
			+ "billentry.srcbillentryid,billentry.srcbillnumber,billentry.srcbillid,billentry.srcbillform";

	/**
	 * A new instance per call keeps settleLogInfo from being shared between concurrent retries.
	 */
	public static OperationResult retrySettle(String... settleLotNos) {
		return new VMISettleRetryService().retry(settleLotNos);
	}

	private OperationResult retry(String... allSettleLotNos) {
		List<List<String>> partition = CommonUtil.partition(Arrays.asList(allSettleLotNos), 100);
		OperationResult result = new OperationResult();
		for (int i = 0; i < partition.size(); i++) {
			List<String> settleLotNos = partition.get(i);
			// 获取重试记录
			QFilter settleResultFilter = new QFilter("settleresult", "in",
					new String[] { VMISettleResultEnum.SETTLEFAIL.getValue(),VMISettleResultEnum.REVERSEFAIL.getValue() });

			// Only records whose settleresult is settle-fail or reverse-fail are returned, so lots
			// with no failed records produce no rows and are not retried.
			DataSet query = VMISettleRecordHelper.queryTransferBillAndRecord(settleLotNos.toArray(new String[] {}), settleResultFilter);
			Map<String, List<Long>> innerDealRecordIds = new HashMap<>(10);
			Map<String, List<Long>> isNotInnerDealRecordIds = new HashMap<>(10);
			for (Row row : query) {
				String settlelotno = row.getString("settlelotno");
				Boolean isintertransaction = row.getBoolean("isintertransaction");
				Long recordid = row.getLong("recordid");
				// Only an explicit true counts as an internal transaction; a null or false flag
				// sends the record to the simple retry path.
				if (isintertransaction != null && !Boolean.FALSE.equals(isintertransaction)) {
					List<Long> innerRecordIds = innerDealRecordIds.get(settlelotno);
					if (innerRecordIds == null) {
						innerRecordIds = new ArrayList<>(5);
					}
					innerRecordIds.add(recordid);
					// The put is required when the list was just created; for an existing list it
					// rewrites the same reference.
					innerDealRecordIds.put(settlelotno, innerRecordIds);
				} else {
					List<Long> notRecordIds = isNotInnerDealRecordIds.get(settlelotno);
					if (notRecordIds == null) {
						notRecordIds = new ArrayList<>(5);
					}
					notRecordIds.add(recordid);
					isNotInnerDealRecordIds.put(settlelotno, notRecordIds);
				}
			}
			// The DataSet is closed once iteration ends, before either retry path runs.
			query.close();
			// A branch with no ids keeps this fresh result, which mergeResult still merges.
			OperationResult innerSettleNoRetryOpR = new OperationResult();
			OperationResult notInnerSettleNoRetryOpR = new OperationResult();
			if (!CommonUtils.isNull(innerDealRecordIds)) {
				innerSettleNoRetryOpR = VMIInnerDealService.innerDealSettleRetry(innerDealRecordIds);
			}

			if (!CommonUtils.isNull(isNotInnerDealRecordIds)) {
				notInnerSettleNoRetryOpR = simpleSettleRetry(isNotInnerDealRecordIds);
			}

			// Every group merges into the same accumulator, and mergeResult resets the message
			// each time, so the final message follows the overall success after the last group.
			result = mergeResult(result, innerSettleNoRetryOpR, notInnerSettleNoRetryOpR);
		}

		return result;
	}

	/**
	 * Ids from all lots are loaded in one query and then regrouped by lot. Each lot is converted
	 * with settle-success as the target result and retried by RetrySettleHandler.
	 */
	private OperationResult simpleSettleRetry(Map<String, List<Long>> oneBatch) {
		OperationResult result = new OperationResult();
		HashSet<Long> oneBatchRecordIds = new HashSet<>(10);
		oneBatch.forEach((k, v) -> {
			oneBatchRecordIds.addAll(v);
		});
		QFilter settleNofilter = new QFilter("id", "in", oneBatchRecordIds);
		DynamicObject[] records = BusinessDataServiceHelper.load("pm_vmisettlerecord",queryRecordField,new QFilter[] { settleNofilter });
		// When no records load, the method returns before buildSettleLog, so no log is written.
		if (CommonUtils.isNull(records)) {
			return result;
		}

		this.buildSettleLog(oneBatch.keySet().toArray(new String[] {}), records);

		Map<String, ArrayList<DynamicObject>> settleNoAndRecordDym = VMISettleRecordHelper.groupBySettle(records);
		for (Map.Entry<String, ArrayList<DynamicObject>> oneSettleNoEntry : settleNoAndRecordDym.entrySet()) {
			ArrayList<DynamicObject> recordList = oneSettleNoEntry.getValue();
			Map<Long, VMISettleRecordInfo> settleRecordInfoMap = VMISettleRecordHelper.convertDynamic2Info(recordList,
					VMISettleResultEnum.SETTLESCUESS);
			try {
				OperationResult retryOp = new RetrySettleHandler(settleRecordInfoMap).retry();
				result = this.mergeRetryOp(result, retryOp);
				// This uses the accumulated result, whose success is ANDed in mergeRetryOp. After
				// one lot fails, the log stays settle-fail and the whole accumulated result is
				// appended as a tag again for each later lot.
				this.buildSettleLogByResult(result);
			} catch (Exception e) {
				// The exception is rethrown after tagging the log, so later lots are not retried,
				// but finally still saves the log for this lot.
				String msg = e.getMessage() + Arrays.toString(e.getStackTrace());
				settleLogInfo.addSettleLogTag(msg);
				settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
				throw e;
			} finally {
				// Runs once per lot, saving the same log object each time with its state so far.
				VMISettleLogHelper.save(Collections.singletonList(settleLogInfo));
			}
		}

		return result;
	}

	private static OperationResult mergeResult(OperationResult result, OperationResult innerSettleNoRetryOpR,
			OperationResult notInnerSettleNoRetryOpR) {
		// Null results are skipped. The message is chosen only after both merges, from the
		// combined success.
		if (innerSettleNoRetryOpR != null) {
			OperateHelper.mergeOpR(result, innerSettleNoRetryOpR);
		}
		if (notInnerSettleNoRetryOpR != null) {
			OperateHelper.mergeOpR(result, notInnerSettleNoRetryOpR);
		}

		result.setMessage(result.isSuccess() ? ResManager.loadKDString("重试结算成功。", "VMISettleRetryService_8", "scmc-pm-vmi")
				: ResManager.loadKDString("重试结算失败。", "VMISettleRetryService_5", "scmc-pm-vmi"));

		return result;
	}

	/**
	 * Bill counts are summed and success is ANDed. Message, showMessage, cancelWriteLog,
	 * finishedTime and needSign are overwritten with the latest lot's values.
	 */
	private OperationResult mergeRetryOp(OperationResult result, OperationResult opResult) {
		result.setBillCount(result.getBillCount() + opResult.getBillCount());
		result.setSuccess(result.isSuccess() && opResult.isSuccess());
		result.setMessage(opResult.getMessage());
		result.setShowMessage(opResult.isShowMessage());
		result.getSuccessPkIds().addAll(opResult.getSuccessPkIds());
		result.getBillNos().putAll(opResult.getBillNos());
		List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
		for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
			// Validation infos that are not OperateErrorInfo are skipped entirely.
			if (!(errorInfo instanceof OperateErrorInfo)) {
				continue;
			}
			// The check runs before each add. For example, with 98 entries present and 5 new
			// errors, 2 are added and the loop stops at 100.
			if (result.getAllErrorOrValidateInfo().size() >= ERRORINFOCOUNT) {
				break;
			}
			result.addErrorInfo((OperateErrorInfo) errorInfo);
		}
		result.setCancelWriteLog(opResult.isCancelWriteLog());
		result.setFinishedTime(opResult.getFinishedTime());
		result.setNeedSign(opResult.isNeedSign());
		return result;
	}

	private void buildSettleLogByResult(OperationResult result) {
		boolean success = result.isSuccess();
		if (!success) {
			// On failure the whole result is serialized to JSON and stored as a log tag.
			settleLogInfo.addSettleLogTag(SerializationUtils.toJsonString(result));
			settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLEFAIL.getValue());
		} else {
			settleLogInfo.setSettleResult(VMISettleResultEnum.SETTLESCUESS.getValue());
		}

	}

	/**
	 * Maps each source bill number to its id across every entry of every loaded record. A repeated
	 * bill number keeps the last id seen, and settleType comes from the last record iterated.
	 */
	private void buildSettleLog(String[] settleLotNos, DynamicObject[] records) {
		Map<String, Long> transferBillNoAndIdMap = new HashMap<>(10);
		String settleType = null;
		if (!CommonUtils.isNull(records)) {
			for (DynamicObject bill : records) {

				DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
				settleType = bill.getString("settletype");

				for (int i = 0; i < billEntrys.size(); i++) {
					DynamicObject row = billEntrys.get(i);
					String billNo = row.getString("srcbillnumber");
					long billId = row.getLong("srcbillid");
					transferBillNoAndIdMap.put(billNo, billId);
				}
			}
		}

		// The log's parameter is the JSON form of this batch's lot numbers.
		String paramString = SerializationUtils.toJsonString(settleLotNos);
		settleLogInfo = new VMISettleLogInfo(new Date(), settleType, VMISettleOpEnum.RETRY.getValue(), paramString);
		settleLogInfo.setTransferBillNoAndBillIdMap(transferBillNoAndIdMap);
	}

	/**
	 * The field is static, so this changes the loaded columns for every instance.
	 */
	public static void setSelectField(String fields) {
		queryRecordField = fields;
	}

}
