/*
 * Computes purchase-order figures for report formulas: for PurOrderQty or PurOrderAmount it sums a
 * quantity or amount field of pm_purorderbill entries for each formula parameter set. In the
 * payload, commParam.formulaParamNames gives the column names, and param maps each parameter id to
 * a value list that lines up with those names by position. getFilter turns each value list into a
 * QFilter, query runs one grouped sum per parameter id, and the results are collected into a JSON
 * map keyed by that id. getFormulaDef separately returns the formula definition and catalog JSON
 * read from classpath resources.
 */
package kd.scmc.pm.mservice.bcm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.pm.mservice.api.Pm4BcmRptFormulaService;

import org.apache.commons.io.IOUtils;

public class Pm4BcmRptFormulaServiceImpl implements Pm4BcmRptFormulaService {

	/**
	 * Returns null for an empty formula name. It returns the initial empty string when param is
	 * missing or empty, when the name list is missing, or when the name matches neither case. The
	 * payload must contain commParam, or the lookup of formulaParamNames throws a
	 * NullPointerException.
	 */
	@Override
	public String dispatchCal(String formulaName, String paramJson) throws ParseException {
		if(StringUtils.isEmpty(formulaName))  return null;
		// Expected shape is {commParam:{formulaParamNames:[...]}, param:{id:[values...]}}, and
		// each value list must line up by position with formulaParamNames.
		Map<String, Object> paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
		Map<String, Object> commParam = (Map<String, Object>)paramMap.get("commParam");
		List<String> paramNameList = (List<String>)commParam.get("formulaParamNames");
		
		Map<String, List<Object>> paramValueMap = (Map<String, List<Object>>)paramMap.get("param");
		
		String resultJson = "";
		if(paramValueMap!=null && !paramValueMap.isEmpty() && paramNameList!=null){
			// The formula names are matched case-sensitively.
			switch(formulaName){
				case "PurOrderQty":
					resultJson = getQueryQtyJsonResult(paramNameList,paramValueMap);
					break;
				case "PurOrderAmount":
					resultJson = getQueryAmtJsonResult(paramNameList,paramValueMap);
					break;
			}
		}
		
		return resultJson;
	}
	
	
	/**
	 * For each parameter id, sums billentry.curamountandtax when selecttype is A and
	 * billentry.amountandtax when it is B, ignoring case. Any other selecttype leaves the field
	 * null, and query then reports zero. If no selecttype column exists, no id gets an entry and
	 * the result is an empty JSON object.
	 */
	private String getQueryAmtJsonResult( List<String> paramNameList,  Map<String, List<Object>> paramValueMap) throws ParseException{
		String entity = "pm_purorderbill";
		
		Integer selectTypeFieldIndex = null;
		// The scan does not break, so if selecttype appears more than once, the last index wins.
		for(int i=0;i<paramNameList.size();i++){
			if("selecttype".equals(paramNameList.get(i))){
				selectTypeFieldIndex = i;
			}
		}
				
		Map<String,Map<String,Object>> resultMap = new HashMap<String,Map<String,Object>>();
		for(Map.Entry<String, List<Object>> entry : paramValueMap.entrySet()){
			
			String paramId = entry.getKey();   //模板中的公式参数id
			
			
			List<Object> valueList = entry.getValue();
			if(selectTypeFieldIndex != null){
				// The value at that position must be a String for this cast to succeed.
				String selectType = (String)valueList.get(selectTypeFieldIndex);
				
				// The filter is built before the field is chosen because selectType also decides
				// which currency field getFilter compares against.
				QFilter singleFilter = getFilter(entity, paramNameList, valueList,selectType);
				String selectField = null;
				if("A".equalsIgnoreCase(selectType)){
					selectField =  "billentry.curamountandtax";
				}else if("B".equalsIgnoreCase(selectType)){
					selectField =  "billentry.amountandtax";
				}
				 
				Map<String, Object> queryResult = query(entity,selectField,singleFilter);
				resultMap.put(paramId, queryResult);
			}
		}
		return SerializationUtils.toJsonString(resultMap);
	}
	
	/**
	 * Same flow as the amount variant, but any selecttype other than A (case-insensitive),
	 * including null, sums billentry.qty, so a field is always chosen and the zero-without-query
	 * result never occurs.
	 */
	private String getQueryQtyJsonResult( List<String> paramNameList,  Map<String, List<Object>> paramValueMap) throws ParseException{
		String entity = "pm_purorderbill";
		
		Integer selectTypeFieldIndex = null;
		for(int i=0;i<paramNameList.size();i++){
			if("selecttype".equals(paramNameList.get(i))){
				selectTypeFieldIndex = i;
			}
		}
				
		Map<String,Map<String,Object>> resultMap = new HashMap<String,Map<String,Object>>();
		for(Map.Entry<String, List<Object>> entry : paramValueMap.entrySet()){
			
			String paramId = entry.getKey();   //模板中的公式参数id
			
			
			List<Object> valueList = entry.getValue();
			if(selectTypeFieldIndex != null){
				String selectType = (String)valueList.get(selectTypeFieldIndex);
				
				QFilter singleFilter = getFilter(entity, paramNameList, valueList,selectType);
				String selectField = null;
				if("A".equalsIgnoreCase(selectType)){
					selectField =  "billentry.baseqty";
				}else{
					selectField =  "billentry.qty";
				}
				 
				Map<String, Object> queryResult = query(entity,selectField,singleFilter);
				resultMap.put(paramId, queryResult);
			}
		}
		return SerializationUtils.toJsonString(resultMap);
	}
	
	
	/**
	 * Returns {v: sum, type: 1} for the matching rows. With no field selected, it returns zero
	 * without querying. When no row is produced or the sum is null, the map stays empty.
	 */
	@SuppressWarnings("resource")
	private Map<String, Object> query(String entity, String selectField, QFilter singleFilter){
		Map<String,Object> singleMap = new HashMap<String,Object>();
		if(StringUtils.isNotEmpty(selectField)){
			// groupBy with no keys collapses all matching entry rows into one total row; for
			// example, entries of 3, 5 and 2 give 10.
			DataSet resultDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectField, singleFilter.toArray(), null)
					.groupBy().sum(selectField).finish();
			try{
				BigDecimal value = null;
				// A single total row is expected; if there were more, the last row's value would
				// be kept.
				for(Row row : resultDataset){
					value = row.getBigDecimal(selectField);
				}
				if(value != null){
					singleMap.put("v", value);
					singleMap.put("type", 1);
				}
			}finally{
				// Closing in finally releases the DataSet even when reading a row throws.
				if(resultDataset != null) resultDataset.close();
			}
		}else{
			singleMap.put("v", BigDecimal.ZERO);
			singleMap.put("type", 1);
		}
		
		return singleMap; 
	}
	
	
	private QFilter getFilter(String entity, List<String> paramNameList, List<Object> paramValues,String selectType) throws ParseException{
		// Every filter starts with billstatus equal to C, and each non-empty parameter value adds
		// one more condition joined with and.
		QFilter q = new QFilter("billstatus", "=", "C");
		int size = paramValues.size();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		for (int i=0; i<size;i++){
			// Null values become empty strings, so they add no condition below.
			String value = Objects.toString(paramValues.get(i), "");
			String number = paramNameList.get(i);
			IDataEntityProperty property = entityType.findProperty(number);
			
			// The name is looked up as written and again with the entity name and the .number or
			// .operatornumber suffix removed, so supplier.number is also tried as supplier. If
			// either lookup succeeds, the generic branch can filter on the name.
			IDataEntityProperty noEntryNumberProperty = entityType.findProperty(number.replace(entity, "").replace(".number", "").replace(".operatornumber", ""));
			
			QFilter qtemp = null;
			if(StringUtils.isNotEmpty(value)){
				if("begindate".equals(number)){
					// The begin date is inclusive on biztime.
					qtemp = new QFilter("biztime", ">=", formatter.parse(value));
				}else if("enddate".equals(number)){
					//查询日增加1天
					Date enddate = formatter.parse(value);
					
					// Moving the end date forward one day and comparing with < keeps every biztime
					// on the end day, including times after midnight; for an end date D, the
					// condition becomes biztime < D plus one day.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(enddate);
					calendar.add(Calendar.DATE, 1);
					enddate = calendar.getTime();
					
					qtemp = new QFilter("biztime", "<", enddate);
				}else if("currency".equals(number)){
					//根据取数类型区分币别字段
					if("A".equalsIgnoreCase(selectType)){
						// Type A compares the currency field and every other type compares
						// settlecurrency, which mirrors the two amount fields.
						qtemp = new QFilter("currency", "=", value);
					}else{
						qtemp = new QFilter("settlecurrency", "=", value);
					}
				}else if("material.number".equals(number)){
					//值中的物料可能会有,拼接的
					qtemp = new QFilter("billentry.material.masterid.number", "in", value.trim().split(","));
				}else{
					// A field that lives on an entry is prefixed with that entry's name, so a
					// field found under billentry becomes billentry.<name>. Only the direct lookup
					// drives this prefix, so a name found only after stripping is used unchanged.
					if(property !=null && property.getParent() instanceof EntryType) number = property.getParent().getName() + "." + number;
					// Comma-separated values become an in list. Only the whole string is trimmed,
					// so 'a, b' matches a and ' b'. Names found by neither lookup add no
					// condition.
					if(property != null || noEntryNumberProperty != null){
						qtemp = new QFilter(number, "in", value.trim().split(","));
					}
				}
			}
			
			if(qtemp !=null){
				if(q == null){
					q = qtemp;
				}else{
					q.and(qtemp);
				}
			}
			
		}
		
		// With no usable parameters, the result is just the billstatus condition.
		return q;
	}

	/**
	 * Reads two JSON resources through the context class loader and returns them under
	 * formula_def_list and formula_catalog_list. If either resource reads as empty, both keys are
	 * left out and the result is an empty JSON object.
	 */
	@Override
	public String getFormulaDef() throws IOException {
		InputStream formula_def_list = null;
		InputStream formula_catalog_list = null;
		
		String formula_def = "";
		String formula_catalog = "";
		try{
			// The resources are read as UTF-8, whatever the platform default.
			formula_def_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/pm_formula_list.json");
		
			formula_def = IOUtils.toString(formula_def_list, StandardCharsets.UTF_8);
		}finally{
			if(formula_def_list != null) formula_def_list.close();
		}
		
		// Each stream has its own finally, so the first one is already closed before the second is
		// opened.
		try{
			formula_catalog_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/pm_formula_catalog_list.json");
			formula_catalog = IOUtils.toString(formula_catalog_list, StandardCharsets.UTF_8);
		}finally{
			if(formula_catalog_list != null) formula_catalog_list.close();
		}
		
		Map<String,String> configMap = new HashMap<String,String>();
		if(StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)){
			
			configMap.put("formula_catalog_list", formula_catalog);
			configMap.put("formula_def_list", formula_def);
		}
		
		return SerializationUtils.toJsonString(configMap);
	}

	
}
