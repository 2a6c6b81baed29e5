/*
 * Summarizes selected requirement-application entries into rows and turns them into
 * purchase-application bills through a conversion rule. On new data it fills the rule combo from
 * the enabled, visible rules between the two bill types and sets a default summary scheme.
 * Choosing a scheme clears the result grid and rebuilds it from a grouped query over the entry ids
 * passed in the selectentryline parameter. Editing a row's checkneedsnum recomputes its baseqty.
 * The generateneeds operation re-checks the rule and scheme, sends each row's quantities, the
 * scheme's field list and an entry-to-bill id map built from the selectline parameter to
 * BotpHepler, and on success returns the result to the parent view and closes.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BotpHepler;
import kd.scmc.pm.business.helper.ReqSumSchemeHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;
import kd.scmc.pm.business.pojo.SummarySchemaDTO;

public class RequireApplyGeneratePurApplyPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(RequireApplyGeneratePurApplyPlugin.class);
	private static final String ENTITY_SRCBILL = "pm_requirapplybill";
	private static final String ENTITY_TARGETBILL = "pm_purapplybill";
	/**
	 * Names of the rule combo, the summary-scheme field and the result grid; the grid rows carry
	 * baseqty and auxqty under the two names below, which are also the keys of the per-row map
	 * sent with the conversion.
	 */
	private static final String KEY_BOTPRULE = "botprule";
	private static final String KEY_SUMSCHEME = "requirsumscheme";
	private static final String KEY_ENTRYENTITY = "resultentryentity";
	private static final String BASEQTY = "baseqty";
	private static final String AUXQTY = "auxqty";

	/**
	 * Rules are loaded first; when none is usable a tip is shown and the summary scheme is left
	 * unset, so no grid is built. Otherwise a default scheme id that is non-null and non-zero is
	 * set into requirsumscheme, the field whose case in propertyChanged loads the grid when it
	 * changes.
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		boolean initBotpRuleControl = this.initBotpRuleControl();
		if (!initBotpRuleControl) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请维护需求申请单生成采购申请单的转换规则。", "RequireApplyGeneratePurApplyPlugin_13",
							"scmc-pm-formplugin", new Object[0]));
			return;
		}
		final Long defaultRequireSumScheme = ReqSumSchemeHelper.getDefaultRequireSumScheme();
		if (defaultRequireSumScheme != null && defaultRequireSumScheme != 0L) {
			this.getModel().setValue(RequireApplyGeneratePurApplyPlugin.KEY_SUMSCHEME,
					defaultRequireSumScheme);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请维护需求汇总方案。",
					"RequireApplyGeneratePurApplyPlugin_14", "scmc-pm-formplugin", new Object[0]));
		}
	}

	/**
	 * Acts on two fields only, checkneedsnum on a result row and the summary scheme. Before acting
	 * it drops change entries that did not really change, which covers reference fields set again
	 * to the same record and decimals that differ only in scale.
	 */
	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String fieldKey = e.getProperty().getName();
		final ChangeData[] changeSet = e.getChangeSet();
		final IDataModel model = this.getModel();
		// Every no-op check below skips an unchanged entry and goes on with the entries after it.
		for (int i = 0; i < changeSet.length; ++i) {
			final ChangeData changeData = changeSet[i];
			final Object newValue = changeData.getNewValue();
			final Object oldValue = changeData.getOldValue();
			final DynamicObject dataEntity = changeData.getDataEntity();
			final int rowIndex = changeData.getRowIndex();
			if (newValue == null && oldValue == null) {
				continue;
			}
			if (newValue != null && newValue.equals(oldValue)) {
				continue;
			}
			if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
					&& ((DynamicObject) oldValue).getPkValue()
							.equals(((DynamicObject) newValue).getPkValue())) {
				continue;
			}
			// compareTo is used rather than equals, since equals treats 1.0 and 1.00 as different;
			// here they count as the same and the entry is skipped.
			if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal
					&& ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
				continue;
			}
			switch (fieldKey) {
			// Turns a confirmed quantity in purchase units into base units for the same row. The
			// value is first capped at surplusbasenum, which initDefaultResultEntry filled with
			// the remaining quantity already converted to the purchase unit; e.g. with 7
			// remaining, an entry of 9 is converted as 7. The cap applies only to the value
			// converted into baseqty.
			case "checkneedsnum": {
				final Long materialmasterid = (Long) dataEntity.getDynamicObject("materialmasterid").getPkValue();
				final DynamicObject baseUnit = dataEntity.getDynamicObject("baseunit");
				final DynamicObject purChaseUnit = dataEntity.getDynamicObject("purchaseunit");
				BigDecimal purChaseUnitQty = (BigDecimal) newValue;
				final BigDecimal surplusbasenum = (BigDecimal) model.getValue("surplusbasenum", rowIndex);
				if (purChaseUnitQty != null && surplusbasenum != null
						&& purChaseUnitQty.compareTo(surplusbasenum) > 0) {
					purChaseUnitQty = surplusbasenum;
				}
				final BigDecimal baseUnitQty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purChaseUnit,
						purChaseUnitQty, baseUnit);
				model.setValue(RequireApplyGeneratePurApplyPlugin.BASEQTY, baseUnitQty, rowIndex);
				break;
			}
			case "requirsumscheme": {
				// The grid is emptied before the new scheme is applied so rows grouped by the old
				// scheme never mix with the new ones; a change to a value that is not a record
				// leaves the grid empty and the label as it was.
				this.getModel().deleteEntryData(RequireApplyGeneratePurApplyPlugin.KEY_ENTRYENTITY);
				if (newValue instanceof DynamicObject) {
					Long sumSchemeId = (Long) ((DynamicObject) newValue).getPkValue();
					this.loadBillList(sumSchemeId);
				}
				this.getModel().getValue(RequireApplyGeneratePurApplyPlugin.KEY_SUMSCHEME);
				break;
			}
			}
		}
	}

	/**
	 * Only generateneeds is handled. Without a selection nothing runs. The rule id in the combo is
	 * looked up again in botp_crlist and the scheme is read again, because either may have been
	 * removed since the grid was built, and each failure stops with a tip.
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		final String operatekey = e.getOperateKey();
		switch (operatekey) {
		case "generateneeds": {
			final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			final Map<String, List<Long>> billIDMap = (Map<String, List<Long>>) formShowParameter
					.getCustomParam("selectline");
			if (billIDMap != null && !billIDMap.isEmpty()) {
				final String ruleId = (String) this.getModel().getValue(RequireApplyGeneratePurApplyPlugin.KEY_BOTPRULE);
				final boolean exists = QueryServiceHelper.exists("botp_crlist", ruleId);
				if (!exists) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("转换规则被删除，请退出重新汇总。",
											"RequireApplyGeneratePurApplyPlugin_15",
											"scmc-pm-formplugin", new Object[0]));
					return;
				}
				final DynamicObject sumScheme = (DynamicObject) this.getModel()
						.getValue(RequireApplyGeneratePurApplyPlugin.KEY_SUMSCHEME);
				if (sumScheme == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("需求汇总方案被删除，请重新选择。",
									"RequireApplyGeneratePurApplyPlugin_16", "scmc-pm-formplugin",
									new Object[0]));
					return;
				}
				// Built from the current grid contents, so quantities edited in the rows are what
				// is sent.
				final Map<String, String> param = this.getBotpParam((Long) sumScheme.getPkValue());
				// Inverts selectline, whose keys are bill ids as strings and whose values are
				// their entry ids, into entry id to bill id; e.g. {"100": [1, 2]} gives {1=100,
				// 2=100}. An entry id listed under two bills keeps the bill id seen last.
				final Map<Long, Long> sourceIdMap = new HashMap<>(billIDMap.size());
				for (final Map.Entry<String, List<Long>> map : billIDMap.entrySet()) {
					final String key = map.getKey();
					final List<Long> values = map.getValue();
					for (final Long value : values) {
						sourceIdMap.put(value, Long.valueOf(key));
					}
				}
				// Source and target entries are both billentry, and the target bills are generated
				// under the save operation with the parameters built above.
				final ReturnResultInfo result = BotpHepler.botpGenerateTargetBill(sourceIdMap, ruleId,
						"pm_requirapplybill", "billentry", "pm_purapplybill", "billentry", "save", param, true);
				// On success the helper's success list goes to the calling view before this form
				// closes; on failure the helper's message is shown and the form stays open.
				if (true == result.isSuccess()) {
					this.getView().returnDataToParent(result.getSuccessList());
					this.getView().close();
				}
				if (false == result.isSuccess()) {
					this.getView().showTipNotification(result.getMessage());
					return;
				}
				break;
			} else {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
								"RequireApplyGeneratePurApplyPlugin_2", "scmc-pm-formplugin",
								new Object[0]));
				return;
			}
		}
		}
	}

	/**
	 * Produces two string parameters for the conversion: entryresult, the JSON of each grid row's
	 * baseqty and auxqty keyed by entry id, and summaryschema, the scheme's field codes joined by
	 * commas with the billentry. prefix removed. Codes billentry.materialmasterid and org give
	 * materialmasterid,org, in the set's iteration order, which is not fixed.
	 */
	private Map<String, String> getBotpParam(final Long requireSumSchemeID) {
		final Map<String, String> param = new HashMap<String, String>(6);
		final List<String> paramKeyField = new ArrayList<String>(16);
		final Map<String, Map> initSummary = this.initSummaryParameter(paramKeyField);
		final String entryData = SerializationUtils.toJsonString(initSummary);
		final StringBuilder schemaField = new StringBuilder();
		boolean isFirst = true;
		final Set<String> fields = this.getFields(requireSumSchemeID);
		for (final String field : fields) {
			if (isFirst) {
				if (field.contains("billentry.")) {
					schemaField.append(field.replace("billentry.", ""));
				} else {
					schemaField.append(field);
				}
				isFirst = false;
			} else if (field.contains("billentry.")) {
				schemaField.append(',').append(field.replace("billentry.", ""));
			} else {
				schemaField.append(',').append(field);
			}
		}
		param.put("entryresult", entryData);
		param.put("summaryschema", schemaField.toString());
		return param;
	}

	/**
	 * Fills the result grid and the sumlab label for a scheme. With no selected bills the label
	 * gets a fixed zero-count text and the grid is left as it is. Otherwise the grouped data set
	 * is counted on a copy, because counting reads a data set through, and the original is then
	 * used to create the rows and closed afterwards.
	 */
	private void loadBillList(final Long requireSumSchemeID) {
		String tips = "";
		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		final Map<String, List<Long>> billIDMap = (Map<String, List<Long>>) formShowParameter
				.getCustomParam("selectline");
		final List<Long> rowEntryIDList = (List<Long>) formShowParameter.getCustomParam("selectentryline");
		if (billIDMap != null && !billIDMap.isEmpty()) {
			final DataSet initSummarySchema = this.initDynamicSummarySchema(requireSumSchemeID, rowEntryIDList);
			final DataSet copy = initSummarySchema.copy();
			int numSize = 0;
			try {
				// With distinct set to false this counts grouped rows rather than distinct
				// materials, giving the row total shown in the label.
				numSize = copy.count("billentry.materialmasterid", false);
			} finally {
				copy.close();
			}
			tips = this.getLabelapValue(billIDMap, numSize);
			// The rows are written in the model's init mode between beginInit and endInit, and the
			// grid is redrawn once by updateView afterwards.
			this.getModel().beginInit();
			this.initDefaultResultEntry(initSummarySchema);
			this.getModel().endInit();
			this.getView().updateView(RequireApplyGeneratePurApplyPlugin.KEY_ENTRYENTITY);
			initSummarySchema.close();
		} else {
			tips = ResManager.loadKDString("按照需求汇总方案计算，0张（共0行）需求申请单被汇总为0行",
					"RequireApplyGeneratePurApplyPlugin_5", "scmc-pm-formplugin", new Object[0]);
		}
		final Label labelAp = this.getView().getControl("sumlab");
		labelAp.setText(tips);
	}

	/**
	 * Lists the conversion rules from the requirement application to the purchase application and
	 * puts the enabled and visible ones in the botprule combo. The selected id comes from any such
	 * rule that is marked default or sits first in the list, and a later match overwrites an
	 * earlier one; e.g. an enabled first rule followed by a default rule selects the default. If
	 * no rule passes or none loads, false is returned.
	 */
	private boolean initBotpRuleControl() {
		final List<ConvertRuleElement> ruleElements = ConvertMetaServiceHelper
				.loadRules("pm_requirapplybill", "pm_purapplybill");
		List<ComboItem> comboItems = null;
		if (ruleElements != null && !ruleElements.isEmpty()) {
			final int size = ruleElements.size();
			comboItems = new ArrayList<ComboItem>(size);
			String defRuleId = "";
			for (int i = 0; i < size; ++i) {
				final ConvertRuleElement ruleElement = ruleElements.get(i);
				final boolean enabled = ruleElement.isEnabled();
				final boolean visibled = ruleElement.isVisibled();
				if (enabled && visibled) {
					final boolean defRule = ruleElement.isDefRule();
					final LocaleString caption = ruleElement.getName();
					final String value = ruleElement.getId();
					final ComboItem item = new ComboItem(caption, value);
					comboItems.add(item);
					if (!defRule && i != 0) {
						continue;
					}
					defRuleId = value;
				}
			}
			final ComboEdit comboEdit = this.getView().getControl(RequireApplyGeneratePurApplyPlugin.KEY_BOTPRULE);
			comboEdit.setComboItems(comboItems);
			this.getModel().setValue(RequireApplyGeneratePurApplyPlugin.KEY_BOTPRULE, defRuleId);
			if (comboItems.size() == 0) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Queries the selected entries with a nonzero base quantity and groups them by the scheme's
	 * field codes. Only group keys and aggregates survive grouping: the largest entry id stands
	 * for each group, baseqty and applybaseqty are summed, and the aux quantity is summed from a
	 * formula. Columns such as org or supplier remain only when the scheme groups by them, which
	 * is why initDefaultResultEntry checks each column's presence.
	 */
	private DataSet initDynamicSummarySchema(final Long requireSumSchemeID, final List<Long> selectEntryLine) {
		final QFilter q1 = new QFilter("billentry.id", "in", selectEntryLine);
		// Excluding zero base quantities keeps the aux formula, which divides by
		// billentry.baseqty, from dividing by zero.
		final QFilter q2 = new QFilter("billentry.baseqty", "!=", 0);
		final Set<String> queryFieldSet = new HashSet<String>(Arrays.asList("billentry.id",
				"billentry.baseqty", "billentry.applybaseqty", "billentry.auxqty", "org", "dept", "bizorg",
				"billentry.reqdate", "billentry.supplier", "billentry.materialmasterid", "billentry.project"));
		final Set<String> fields = this.getFields(requireSumSchemeID);
		for (final String field : fields) {
			// The scheme's codes are added to the query columns because grouping needs every key
			// to be selected; the set drops codes already in the fixed list.
			queryFieldSet.add(field);
		}
		final StringBuilder queryFieldSql = new StringBuilder();
		boolean isFirst = true;
		for (final String queryField : queryFieldSet) {
			if (isFirst) {
				queryFieldSql.append(queryField);
				isFirst = false;
			} else {
				queryFieldSql.append(',').append(queryField);
			}
		}
		final Set<String> groupByFieldSet = new HashSet<String>(16);
		for (final String field : fields) {
			groupByFieldSet.add(field);
		}
		final StringBuilder groupByFieldSql = new StringBuilder();
		isFirst = true;
		for (final String groupByField : groupByFieldSet) {
			if (isFirst) {
				groupByFieldSql.append(groupByField);
				isFirst = false;
			} else {
				groupByFieldSql.append(',').append(groupByField);
			}
		}
		DataSet queryDataSet = null;
		final String querySql = queryFieldSql.toString();
		final String groupBySql = groupByFieldSql.toString();
		// the summed aux qty is the remaining share of each line's aux qty
		if (fields.contains("billentry.reqdate")) {
			queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"pm_requirapplybill", querySql, new QFilter[] { q1, q2 }, "billentry.reqdate desc");
			final GroupbyDataSet groupDataSet = queryDataSet.groupBy(this.convertStrToArray(groupBySql))
					.max("billentry.id").sum("billentry.baseqty").sum("billentry.applybaseqty").sum(
							"( billentry.baseqty - billentry.applybaseqty ) * billentry.auxqty / billentry.baseqty",
							"billentry.auxqty");
			queryDataSet = groupDataSet.finish();
		} else {
			queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"pm_requirapplybill", querySql, new QFilter[] { q1, q2 }, "billentry.reqdate desc");
			final GroupbyDataSet groupDataSet = queryDataSet.groupBy(this.convertStrToArray(groupBySql))
					.min("billentry.reqdate").max("billentry.id").sum("billentry.baseqty")
					.sum("billentry.applybaseqty").sum(
							"( billentry.baseqty - billentry.applybaseqty ) * billentry.auxqty / billentry.baseqty",
							"billentry.auxqty");
			queryDataSet = groupDataSet.finish();
		}
		return queryDataSet;
	}

	/**
	 * Fills the summary text with the number of bills (the keys of selectLine), the number of
	 * selected entry lines (the sum of the list sizes) and the number of grouped rows; e.g. two
	 * bills with 3 and 2 lines summed into 4 rows gives 2, 5 and 4.
	 */
	private String getLabelapValue(final Map<String, List<Long>> selectLine, final int numSize) {
		int num = 0;
		final Iterator<Map.Entry<String, List<Long>>> entry = selectLine.entrySet().iterator();
		while (entry.hasNext()) {
			final Map.Entry<String, List<Long>> item = entry.next();
			final List<Long> value = item.getValue();
			num += value.size();
		}
		final String result = String.format(
				ResManager.loadKDString("按照需求汇总方案计算，%1$s张（共%2$s行）需求申请单被汇总为%3$s行",
						"RequireApplyGeneratePurApplyPlugin_0", "scmc-pm-formplugin", new Object[0]),
				selectLine.size(), num, numSize);
		return result;
	}

	/**
	 * Creates one grid row per grouped row. The unit map is built from a copy because building it
	 * iterates a data set to its end, and the original is still needed for the loop. The min and
	 * max for each of the four quantity fields are read once from the grid's property definitions.
	 */
	private void initDefaultResultEntry(final DataSet rows) {
		final IDataModel model = this.getModel();
		final DataSet dataSetCopy = rows.copy();
		final Map<Long, SummarySchemaDTO> initMaterialBaseUnitAndPurUnit = this
				.initMaterialBaseUnitAndPurUnitAndAuxunit(dataSetCopy);
		dataSetCopy.close();
		final QtyProp baseQtyProperty = (QtyProp) this.getModel().getDataEntityType()
				.findProperty(RequireApplyGeneratePurApplyPlugin.BASEQTY);
		final BigDecimal baseQtyMax = baseQtyProperty.getMax();
		final BigDecimal baseQtyMin = baseQtyProperty.getMin();
		final QtyProp surauxQtyProperty = (QtyProp) this.getModel().getDataEntityType()
				.findProperty(RequireApplyGeneratePurApplyPlugin.AUXQTY);
		final BigDecimal surauxQtyPropertyMax = surauxQtyProperty.getMax();
		final BigDecimal surauxQtyPropertyMin = surauxQtyProperty.getMin();
		final QtyProp surplusbasenumProperty = (QtyProp) this.getModel().getDataEntityType()
				.findProperty("surplusbasenum");
		final BigDecimal surplusbasenumMax = surplusbasenumProperty.getMax();
		final BigDecimal surplusbasenumMin = surplusbasenumProperty.getMin();
		final QtyProp checkneedsnumProperty = (QtyProp) this.getModel().getDataEntityType()
				.findProperty("checkneedsnum");
		final BigDecimal checkneedsnumMax = checkneedsnumProperty.getMax();
		final BigDecimal checkneedsnumMin = checkneedsnumProperty.getMin();
		final List<Field> rowFields = Arrays.asList(rows.getRowMeta().getFields());
		if (rowFields != null && !rowFields.isEmpty()) {
			final List<String> rowFieldName = rowFields.stream().map(Field::getName)
					.collect(Collectors.toList());
			for (final Row row : rows) {
				final int rowId = model.createNewEntryRow(RequireApplyGeneratePurApplyPlugin.KEY_ENTRYENTITY);
				model.setValue("reqdateid", row.get("billentry.reqdate"), rowId);
				model.setValue("reqapplyentryid", row.get("billentry.id"),
						rowId);
				Long materialmasterid = null;
				if (rowFieldName.contains("billentry.materialmasterid")) {
					materialmasterid = row.getLong("billentry.materialmasterid");
				}
				if (rowFieldName.contains("bizorg")) {
					model.setValue("purorg", row.get("bizorg"), rowId);
				}
				if (rowFieldName.contains("org")) {
					model.setValue("orgid", row.get("org"), rowId);
				}
				if (rowFieldName.contains("billentry.project")) {
					model.setValue("project", row.get("billentry.project"), rowId);
				}
				if (rowFieldName.contains("dept")) {
					model.setValue("deptid", row.get("dept"), rowId);
				}
				if (rowFieldName.contains("billentry.supplier")) {
					model.setValue("supplierid", row.get("billentry.supplier"), rowId);
				}
				// Units come from the material's purchase info, keyed by master id. If a material
				// has no such record, nothing is found for it in this map and its units stay empty.
				final SummarySchemaDTO sumSchema = initMaterialBaseUnitAndPurUnit
						.getOrDefault(materialmasterid, SummarySchemaDTO.initBaseUnitAndAuxunit(null, null, null));
				final DynamicObject baseUnit = sumSchema.getBaseUnit();
				final DynamicObject purChaseUnit = sumSchema.getPurChaseUnit();
				final DynamicObject auxunit = sumSchema.getAuxunit();
				model.setValue("materialmasterid", materialmasterid,
						rowId);
				model.setValue("purchaseunit", purChaseUnit, rowId);
				model.setValue("baseunit", baseUnit, rowId);
				model.setValue("auxunit", auxunit, rowId);
				final BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
				final BigDecimal applybaseqty = row.getBigDecimal("billentry.applybaseqty");
				final BigDecimal surauxqty = row.getBigDecimal("billentry.auxqty");
				// The summed aux quantity comes from a division and is rounded to the aux unit's
				// precision and rounding type before use.
				final BigDecimal auxqty = surauxqty.setScale(BillQtyAndUnitHelper.getPrecision(auxunit),
						BillQtyAndUnitHelper.getPrecisionType(auxunit));
				// The remaining base quantity is what has not yet been applied: e.g. sums of 100
				// and 30 leave 70, which is stored as baseqty and, converted from the base unit to
				// the purchase unit, as both surplusbasenum and checkneedsnum.
				final BigDecimal surplusbaseqty = baseqty.subtract(applybaseqty);
				final BigDecimal surplusqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit,
						surplusbaseqty, purChaseUnit);
				// Each of the four values is written only if it lies within its property's min and
				// max; otherwise zero is written and a tip names the grid row as the zero-based
				// rowId plus one.
				if (surplusbaseqty.compareTo(baseQtyMax) <= 0 && surplusbaseqty.compareTo(baseQtyMin) >= 0) {
					model.setValue(RequireApplyGeneratePurApplyPlugin.BASEQTY, surplusbaseqty, rowId);
				} else {
					model.setValue(RequireApplyGeneratePurApplyPlugin.BASEQTY, BigDecimal.ZERO, rowId);
					this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"需求汇总第%1$s行基本数量不能超过字段设定数据范围", "RequireApplyGeneratePurApplyPlugin_7",
							"scmc-pm-formplugin", new Object[0]), rowId + 1));
				}
				if (auxqty.compareTo(surauxQtyPropertyMax) <= 0 && auxqty.compareTo(surauxQtyPropertyMin) >= 0) {
					model.setValue(RequireApplyGeneratePurApplyPlugin.AUXQTY, auxqty, rowId);
				} else {
					model.setValue(RequireApplyGeneratePurApplyPlugin.AUXQTY, BigDecimal.ZERO, rowId);
					this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"需求汇总第%1$s行辅助数量不能超过字段设定数据范围", "RequireApplyGeneratePurApplyPlugin_8",
							"scmc-pm-formplugin", new Object[0]), rowId + 1));
				}
				if (surplusqty.compareTo(surplusbasenumMax) <= 0 && surplusqty.compareTo(surplusbasenumMin) >= 0) {
					model.setValue("surplusbasenum", surplusqty, rowId);
				} else {
					model.setValue("surplusbasenum", BigDecimal.ZERO, rowId);
					this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"需求汇总第%1$s行剩余基本数量不能超过字段设定数据范围",
							"RequireApplyGeneratePurApplyPlugin_12", "scmc-pm-formplugin",
							new Object[0]), rowId + 1));
				}
				if (surplusqty.compareTo(checkneedsnumMax) <= 0 && surplusqty.compareTo(checkneedsnumMin) >= 0) {
					model.setValue("checkneedsnum", surplusqty, rowId);
				} else {
					model.setValue("checkneedsnum", BigDecimal.ZERO, rowId);
					this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"需求汇总第%1$s行确认需求数量不能超过字段设定数据范围", "RequireApplyGeneratePurApplyPlugin_10",
							"scmc-pm-formplugin", new Object[0]), rowId + 1));
				}
			}
		}
	}

	/**
	 * Maps each material master id in the grouped rows to its base and aux units from the material
	 * master and its purchase unit from the material purchase info. It reads the passed data set
	 * through, and the caller closes it. If several purchase-info records share a master id, the
	 * last one loaded replaces the others in the map.
	 */
	private Map<Long, SummarySchemaDTO> initMaterialBaseUnitAndPurUnitAndAuxunit(
			final DataSet dataSetCopy) {
		// A distinct count only sizes the list. It runs on a copy, since counting reads a data set to
		// its end. The list itself gets one id per grouped row, so repeats are possible and are passed
		// to the IN filter as they are.
		final DataSet countCopy = dataSetCopy.copy();
		final int count = countCopy.count("billentry.materialmasterid", true);
		countCopy.close();
		final List<Long> materialList = new ArrayList<Long>(count);
		for (final Row row : dataSetCopy) {
			final Long materialId = row.getLong("billentry.materialmasterid");
			materialList.add(materialId);
		}
		final QFilter qFilter = new QFilter("masterid.id", "in", materialList);
		final DynamicObject[] purchaseInfos = BusinessDataServiceHelper.load("bd_materialpurchaseinfo",
				"masterid.id,masterid.baseunit,masterid.auxptyunit,purchaseunit", qFilter.toArray());
		final Map<Long, SummarySchemaDTO> mapDTO = new HashMap<>(purchaseInfos.length);
		for (final DynamicObject dynamic : purchaseInfos) {
			final Long pkvalue = dynamic.getLong("masterid.id");
			final DynamicObject baseUnit = dynamic.getDynamicObject("masterid.baseunit");
			final DynamicObject auxunit = dynamic.getDynamicObject("masterid.auxptyunit");
			final DynamicObject purChaseUnit = dynamic.getDynamicObject("purchaseunit");
			mapDTO.put(pkvalue, SummarySchemaDTO.initBaseUnitAndAuxunit(baseUnit, purChaseUnit, auxunit));
		}
		return mapDTO;
	}

	/**
	 * Reads the result grid from the model's current data, so edits to baseqty and auxqty are
	 * included, and maps each row's reqapplyentryid to a two-entry map of those quantities that
	 * getBotpParam serializes to JSON.
	 */
	private Map<String, Map> initSummaryParameter(final List<String> paramKeyField) {
		final IDataModel model = this.getModel();
		final DynamicObject bill = model.getDataEntity(true);
		final DynamicObjectCollection entry = bill
				.getDynamicObjectCollection(RequireApplyGeneratePurApplyPlugin.KEY_ENTRYENTITY);
		final Map<String, Map> mapCollection = new HashMap<>(entry.size());
		// Keyed by the string form of reqapplyentryid. Rows that share an id overwrite one
		// another, and the last one wins.
		for (final DynamicObject row : entry) {
			final BigDecimal baseqty = row.getBigDecimal(RequireApplyGeneratePurApplyPlugin.BASEQTY);
			final BigDecimal auxqty = row.getBigDecimal(RequireApplyGeneratePurApplyPlugin.AUXQTY);
			final String paramMapKeyStr = String.valueOf(row.get("reqapplyentryid"));
			final Map<String, BigDecimal> mapsum = new HashMap<String, BigDecimal>();
			mapsum.put(RequireApplyGeneratePurApplyPlugin.BASEQTY, baseqty);
			mapsum.put(RequireApplyGeneratePurApplyPlugin.AUXQTY, auxqty);
			mapCollection.put(paramMapKeyStr, mapsum);
		}
		return mapCollection;
	}

	/**
	 * Splits a comma-joined list; e.g. "org,dept" gives [org, dept]. A null or empty string gives
	 * null rather than an empty array.
	 */
	private String[] convertStrToArray(final String str) {
		String[] strArray = null;
		if (str != null && !"".equals(str)) {
			strArray = str.split(",");
		}
		return strArray;
	}

	/**
	 * Loads the scheme's summary entries through the cache and collects each entry's sumcode, so a
	 * code listed twice appears once. A scheme that cannot be found gives an empty set.
	 */
	private Set<String> getFields(final Long schemeID) {
		final Set<String> fields = new HashSet<String>(16);
		final DynamicObject requireSumScheme = BusinessDataServiceHelper.loadSingleFromCache(schemeID,
				"pm_reqsumscheme", "id,entryentity.sumcode");
		if (requireSumScheme != null) {
			final DynamicObjectCollection entries = requireSumScheme.getDynamicObjectCollection("entryentity");
			for (final DynamicObject entry : entries) {
				fields.add(entry.getString("sumcode"));
			}
		}
		return fields;
	}
}
