/*
 * Decides a business type for each data object from the business-type configurations of its
 * entity. Configurations are loaded once per collection, and each object is tested against them in
 * turn. The first one whose stored filter has an empty script, or whose formula evaluates true,
 * records a srcObjectId/bizTypeId pair. An object that matches no configuration adds nothing, so
 * the result list can be shorter than the input.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务类型配置helper
 * 
 *
 */
public class BizTypeConfigHelper {
	/**
	 * 根据对象新增或更新时，获取匹配的业务类型
	 * 
	 * @param param
	 * @return
	 */
	public List<Map<String, Long>> getBiztype(DynamicObjectCollection param) {
		List<Map<String, Long>> resultList = new ArrayList<Map<String, Long>>();
		// The collection's type name is used as the source-bill number when loading
		// configurations.
		String metaDataName = param.getDynamicObjectType().getName();
		DynamicObject[] bizConfigArray = this.getBizTypeConfigByCon(metaDataName);
		for (DynamicObject elObj : param) {
			compareConfig(elObj, bizConfigArray, resultList);
		}
		return resultList;
	}

	/**
	 * 数据与规则配置进行对比，给出业务类型结果
	 * 
	 * @param elObj
	 * @param bizConfigArray
	 * @param resultList
	 */
	private void compareConfig(DynamicObject elObj, DynamicObject[] bizConfigArray, List<Map<String, Long>> resultList) {
		// Expects a main entity object; the cast fails for any other type.
		MainEntityType mainEntityType = (MainEntityType) elObj.getDataEntityType();
		String entityName = mainEntityType.getName();
		for (DynamicObject configObj : bizConfigArray) {
			String filterStr = configObj.getString("filterstring_tag");
			DynamicObject biztype = configObj.getDynamicObject("biztype");
			// Configurations with an empty filter string are skipped rather than treated as
			// matching.
			if (!StringUtils.isEmpty(filterStr)) {
				Map<String, Long> elMap = new HashMap<String, Long>(16);
				// 过滤字段
				FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr,
						FilterCondition.class);
				// The JSON filter condition is turned into script text; index 0 is used as the
				// formula expression.
				FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
				String[] scripts = filterBuilder.buildFilterScript();
				// 过滤条件公式
				String expression = scripts[0];
				if (StringUtils.isEmpty(expression)) {
					// 无过滤条件代表没有任何限定即可
					elMap.put("srcObjectId", elObj.getLong("id"));
					elMap.put("bizTypeId", biztype.getLong("id"));
					resultList.add(elMap);
					// return rather than continue: once an object matches, later configurations
					// are not tried, so each object gets at most one business type.
					return;
				}
				RowDataModel rowDataModel = new RowDataModel(entityName, mainEntityType);
				ExpressionParameter expressionParameter = new ExpressionParameter(expression, rowDataModel);
				// Only the variables named in the expression are read from the object.
				Set<String> vars = expressionParameter.getBOSExpression().getVars();
				// 过滤条件字段
				Map<String, Object> params = new HashMap<String, Object>();
				for (String fieldName : vars) {
					Object value = elObj.get(fieldName);
					// Multilingual values are replaced by their current-locale text so the formula
					// compares plain strings.
					if (value instanceof OrmLocaleValue) {
						params.put(fieldName, ((OrmLocaleValue) value).getLocaleValue());
					} else {
						params.put(fieldName, value);
					}
				}
				// 执行过滤条件公式
				boolean flag = (boolean) FormulaEngine.execExcelFormula(expression, params);
				if (flag) {
					elMap.put("srcObjectId", elObj.getLong("id"));
					elMap.put("bizTypeId", biztype.getLong("id"));
					resultList.add(elMap);
					return;
				}
			}
		}
	}

	/**
	 * 根据客体对象获取规则设置
	 * 
	 * @param metaDataName
	 * @return
	 */
	private DynamicObject[] getBizTypeConfigByCon(String metaDataName) {
		// Only configurations for this source bill, with enable equal to EnableStatusEnum.ENABLE
		// and status "C", are loaded.
		QFilter filter = new QFilter("srcbill.number", "=", metaDataName);
		filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		filter.and("status", "=", "C");
		return BusinessDataServiceHelper.load("bd_biztypeconfig", "number,biztype,srcbill,filterstring_tag",
				filter.toArray());
	}
}
