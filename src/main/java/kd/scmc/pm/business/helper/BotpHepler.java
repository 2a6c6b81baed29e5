package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;

/**
 * 下推生成目标单：把源单分录按转换规则下推为目标单，并对目标单执行操作（如保存）。
 */
public class BotpHepler {

	/**
	 * Pushes the source entries by the default rule of the two entities, then runs the operation on the targets.
	 *
	 * @param entryIdAndBillIds source entry id -> source bill id
	 * @param variables         handed to the convert plug-ins as option variables
	 */
	public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> entryIdAndBillIds, String srcEntity,
			String srcEntry, String tgtEntity, String tgtEntry, String opKey, Map<String, String> variables) {
		return botpGenerateTargetBill(entryIdAndBillIds, null, srcEntity, srcEntry, tgtEntity, tgtEntry, opKey,
				variables, false);
	}

	/**
	 * Pushes the source entries by the given rule (the default rule when it is empty), then runs the operation on
	 * the targets. The success list holds the pks of the targets the operation passed.
	 *
	 * @param allOrNothing when true, nothing is kept unless the operation passes every target
	 */
	public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> entryIdAndBillIds, String ruleId,
			String srcEntity, String srcEntry, String tgtEntity, String tgtEntry, String opKey,
			Map<String, String> variables, boolean allOrNothing) {
		List<DynamicObject> targets = new ArrayList<>();
		ConvertOperationResult pushResult = push(entryIdAndBillIds, ruleId, srcEntity, tgtEntity, variables, targets);
		if (!pushResult.isSuccess()) {
			return new ReturnResultInfo(false, pushResult.getMessage(), new ArrayList<>());
		}
		return OperateExecuteHelper.execute(opKey, tgtEntity, targets.toArray(new DynamicObject[0]), null,
				allOrNothing);
	}

	/**
	 * Pushes the source entries by the given rule (the default rule when it is null) and, when the push succeeds,
	 * adds its unsaved target bills, references loaded, to {@code targets}.
	 *
	 * @param entryIdAndBillIds source entry id -> source bill id
	 * @param variables         handed to the convert plug-ins as option variables; may be null
	 */
	public static ConvertOperationResult push(Map<Long, Long> entryIdAndBillIds, String ruleId, String srcEntity,
			String tgtEntity, Map<String, String> variables, List<DynamicObject> targets) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntity);
		pushArgs.setTargetEntityNumber(tgtEntity);
		pushArgs.setRuleId(ruleId);
		List<ListSelectedRow> rows = new ArrayList<>(entryIdAndBillIds.size());
		entryIdAndBillIds.forEach((entryId, billId) -> rows.add(new ListSelectedRow(billId, entryId)));
		pushArgs.setSelectedRows(rows);
		if (variables != null) {
			variables.forEach(pushArgs::addCustomParam);
		}
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		if (pushResult.isSuccess()) {
			targets.addAll(pushResult.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
					EntityMetadataCache.getDataEntityType(tgtEntity)));
		}
		return pushResult;
	}
}
