/*
 * Static entry points for lot-number and serial-number coding. Each method creates a new
 * LotCodeRuleProcessor and delegates to it, so no state carries over between calls.
 */
package kd.bd.sbd.business.helper;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 批号编码规则处理类
 */
public class LotCodeRuleHelper {

	public static final String ERRORTITLE = "ERROR";

	/**
	 * 获取批号编码信息，支持批量
	 * 
	 * @param dataEntity 单据数据实体
	 * @return 批号编码结果
	 */
	public static Map<Integer, String> getLotCode(DynamicObject dataEntity, Map<String, String> params) {
		// A new processor is created per call, and the result map is returned exactly as the
		// processor produces it.
		LotCodeRuleProcessor lcr = new LotCodeRuleProcessor();
		return lcr.getLotCode(dataEntity, params);
	}

	/**
	 * 获取批号编码信息，支持批量
	 * 
	 * @param dataEntity 单据数据实体
	 * @param entryEntitys 分录数据实体集合
	 * @return 批号编码结果
	 */
	public static Map<Integer, String> getLotCode(DynamicObject dataEntity, DynamicObjectCollection entryEntitys,
			Map<String, String> params) {
		// This variant also hands the given entry collection to the processor.
		LotCodeRuleProcessor lcr = new LotCodeRuleProcessor();
		return lcr.getLotCode(dataEntity, entryEntitys, params);
	}

	/**
	 * 判断字符串是否为正整数
	 */
	public static boolean isInteger(String str) {
		// The method accepts only positive integers without leading zeros or signs. For example,
		// 10 passes, while 0, 007, +5 and the empty string fail. A null argument throws from
		// matcher.
		Pattern pattern = Pattern.compile("^[1-9]\\d*$");
		return pattern.matcher(str).matches();
	}

	/**
	 * 获取条码序列号信息，支持批量
	 * 
	 * @param dataEntity 单据数据实体
	 * @return 序列号集合
	 */
	public static List<String> getSnCodeNum(DynamicObject dataEntity, Map<String, Object> returnParam) {
		// Both the data entity and the returnParam map are handed to the processor.
		LotCodeRuleProcessor lcr = new LotCodeRuleProcessor();
		return lcr.getSnCodeNum(dataEntity, returnParam);
	}

	/**
	 * 构建演算数据
	 */
	@Deprecated
	public static String buildExampleData(DynamicObjectCollection doc) {
		LotCodeRuleProcessor lcr = new LotCodeRuleProcessor();
		return lcr.buildExampleData(doc);
	}

	/**
	 * 面向总账构建示例数据
	 * 
	 * @param entry 单据分录数据
	 */
	public static Map<String, String> buildExampleDataForGL(DynamicObjectCollection entry) {
		// The entry collection is passed through, and the processor's map is returned.
		LotCodeRuleProcessor lcr = new LotCodeRuleProcessor();
		return lcr.buildExampleDataForGL(entry);
	}

}
