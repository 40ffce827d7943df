package kd.bd.sbd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批号主档后台类，存放对外公用方法
 */
public class LotHelper {

	/**
	 * 保存批号主档
	 * 
	 * @param mainFields 字段，key为对应批号主档字段，value为当前单号字段
	 * @param moveFields 分录字段，key为对应批号主档分录字段，value为当前单号分录字段
	 * @param entryKey 分录标识
	 * @param dataEntitys 单据数据实体集合
	 * @return 单据结构/错误信息
	 * 
	 */
	public static Object[] saveLotMaster(List<Map<String, Object>> mainFields, List<Map<String, Object>> moveFields,
			String entryKey, boolean isSecond, DynamicObject[] dataEntitys) {
		// Each save uses a new LotProcessor, and all arguments are passed through unchanged.
		LotProcessor lp = new LotProcessor();
		return lp.saveLotMaster(mainFields, moveFields, entryKey, isSecond, dataEntitys);
	}

	/**
	 * 保存批号明细（空实现）
	 * 
	 * @param entity 单据数据实体
	 */
	@Deprecated
	public static void saveLotNumber(DynamicObject entity) {
	}

	/**
	 * 删除批号主档对象
	 * 
	 * @param billPks 当前单据id集合
	 */
	public static void deleteLotMaster(List<Object> billPks) {
		// A new processor per call; the bill ids go straight through.
		LotProcessor lp = new LotProcessor();
		lp.deleteLotMaster(billPks, false);
	}
}
