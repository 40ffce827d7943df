/*
 * Form helpers for business types. One fills the bill-type entry grid with every bill type whose
 * stored parameters reference the current business type. Others add a row to the line-type entry,
 * or delete selected rows while refusing preset ones. Matching reads every row of
 * t_bas_billtypeparameter on the sys route and parses its JSON fdata. A bill type matches when any
 * item in its "entryentity" list has "biztypenumber_id" equal to the business type id.
 */
package kd.bd.sbd.business.helper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型帮助类
 * 
 *
 */
public class BizTypeHelper {
	public static void fillInBillTypeEntry(IFormView view, IDataModel model) {
		DynamicObject bizType = model.getDataEntity();
		// With no data entity, 0 is searched for.
		Long currentbizTypeId = bizType != null ? bizType.getLong("id") : 0L;
		Set<Long> billTypeIdSet = new HashSet<Long>(16);

		// try-with-resources closes the full-table data set once the ids are extracted.
		try (DataSet ds = queryAllBillTypeParameter()) {
			billTypeIdSet = findBillTypeIdByBizTypeId(currentbizTypeId, ds);
		}

		if (billTypeIdSet.isEmpty()) {
			return;
		}

		// Loaded from the cache with only the id field. Ids with no bill type record drop out
		// here.
		Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("bos_billtype", "id",
				new QFilter[] { new QFilter("id", "in", billTypeIdSet) });
		if (billTypeMap.size() == 0) {
			return;
		}

		AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
		// Rows are created in bulk between beginInit and endInit, one row per loaded bill type,
		// with billtypeid set to its primary key.
		abstractModel.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("billtypeid");
		billTypeMap.values().forEach((billType) -> {
			vs.addRow(billType.getPkValue());
		});

		abstractModel.batchCreateNewEntryRow("billtypeentry", vs);
		abstractModel.endInit();
		view.updateView("billtypeentry");
		// Resets the changed flag after the grid is refreshed, so the generated rows are not
		// reported as an edit.
		model.setDataChanged(false);
	}

	/**
	 * 查询bos参数表中所有的单据类型参数
	 * 
	 * @return
	 */
	public static DataSet queryAllBillTypeParameter() {
		String querySql = "select fbilltypeid, fdata from t_bas_billtypeparameter";
		return DB.queryDataSet(BizTypeHelper.class.getName(), DBRoute.of("sys"), querySql);
	}

	/**
	 * 根据业务类型id查出单据类型id
	 * 
	 * @param bizTypeId
	 * @param billTypeParam
	 * @return
	 */
	public static Set<Long> findBillTypeIdByBizTypeId(Long bizTypeId, DataSet billTypeParam) {
		// Json转为map
		Set<Long> billTypeIdSet = new HashSet<Long>(16);
		for (Row row : billTypeParam) {
			String data = row.getString("fdata");
			// Rows with blank data are skipped before parsing.
			if (StringUtils.isBlank(data)) {
				continue;
			}
			Map<String, Object> fdataMap = (Map<String, Object>) SerializationUtils
					.fromJsonString(row.getString("fdata"), Map.class);
			Object bizTypeEntry = fdataMap.get("entryentity");
			// Parameters without an entryentity list cannot name a business type and are skipped.
			if (Objects.isNull(bizTypeEntry) || !(bizTypeEntry instanceof List<?>)) {
				continue;
			}
			Long billTypeId = row.getLong("fbilltypeid");
			List<Map<String, Object>> bizTypeList = (List<Map<String, Object>>) bizTypeEntry;
			for (Map<String, Object> tmpBizTypeMap : bizTypeList) {
				Object tmpBizTypeId = tmpBizTypeMap.get("biztypenumber_id");
				// equals compares against the Long id, so a match needs the parsed value to be
				// equal to that Long.
				if (Objects.nonNull(tmpBizTypeId) && Objects.nonNull(billTypeId)
						&& tmpBizTypeId.equals(bizTypeId)) {
					billTypeIdSet.add(billTypeId);
					// One match is enough for a bill type, so the remaining items are not checked.
					break;
				}

			}
		}
		return billTypeIdSet;
	}

	/**
	 * 行业分录新增行
	 * 
	 * @param view
	 * @param model
	 */
	public static void createLineTypeEntry(IFormView view, IDataModel model) {
		model.createNewEntryRow("linetypeentry");
	}

	/**
	 * 删除行业分录行数据
	 * 
	 * @param view
	 * @param model
	 */
	public static void delLineTypeEntry(IFormView view, IDataModel model) {
		// 获取待删除行索引
		EntryGrid lineTypeEntryGrid = (EntryGrid) view.getControl("linetypeentry");
		int[] selectedRows = lineTypeEntryGrid.getEntryState().getSelectedRows();
		// With no selection, a tip is shown and nothing is deleted.
		if (selectedRows.length == 0) {
			view.showTipNotification(ResManager.loadKDString("请选择需要删除的数据。", "BizTypeHelper_0",
					"bd-sbd-business"));
			return;
		}
		DynamicObjectCollection lineTypes = model.getEntryEntity("linetypeentry");
		StringBuilder errorInfo = new StringBuilder();
		List<Integer> delRowIdxList = new LinkedList<Integer>();
		int len = selectedRows.length;
		for (int i = 0; i < len; i++) {
			int selectedRowIdx = selectedRows[i];
			// Row indexes come from the grid selection and are used directly on the model's entry
			// collection.
			boolean isPresetData = lineTypes.get(selectedRowIdx).getBoolean("ispresetdata");
			DynamicObject lineType = lineTypes.get(selectedRowIdx).getDynamicObject("linetypeid");
			// A preset row adds its number and a refusal text to the message and is kept. The
			// other selected rows are still deleted.
			if (isPresetData) {
				errorInfo.append(lineType.getString("number"));
				errorInfo.append(':');
				errorInfo.append(ResManager.loadKDString("您选择删除的数据为系统预设数据，不允许删除。", "BizTypeHelper_1",
						"bd-sbd-business"));
			} else {
				delRowIdxList.add(selectedRowIdx);
			}
		}
		if (errorInfo.length() > 0) {
			view.showTipNotification(errorInfo.toString());
		}
		if (delRowIdxList.size() > 0) {
			// All permitted rows are removed in one call with the collected indexes.
			model.deleteEntryRows("linetypeentry", delRowIdxList.stream().mapToInt(item -> item).toArray());
		}
	}
    
}
