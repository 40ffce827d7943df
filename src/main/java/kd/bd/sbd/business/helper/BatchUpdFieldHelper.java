/*
 * Runs a modal batch-edit dialog for the material purchase-info and sales-info records selected in
 * a list. showBatchUpdForm checks the selection and passes the entity number, the id list and an
 * id-to-number map to the dialog as custom params. The dialog-side handlers each resolve the
 * chosen field's metadata through getSuperFormFieldProp and then show the matching value control,
 * fill combo options, set F7 display and filters, or preselect a unit. batchUpdate collects the
 * entered values into a field-to-value map and validates the field. It then drops records that are
 * locked, runs extension checks, snapshots the old values, saves, reports to the parent view and
 * writes an operation log. The custom params and the page cache key "createOrg" are the state
 * these steps share.
 */
package kd.bd.sbd.business.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.sbd.business.custom.ext.BatchUpdExtCheckingImpl;
import kd.bd.sbd.business.custom.ext.IBatchUpdExtChecking;
import kd.bd.sbd.business.util.FormShowParameterUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.JSONUtils;

/**
 * 批量修改辅助
 */
public class BatchUpdFieldHelper {

	private static final Log log = LogFactory.getLog(BatchUpdFieldHelper.class);

	/**
	 * Keys of the two field-selector combos: getUpdFieldNumber picks one by entity number, and
	 * setUpdFieldVisibility shows only that one.
	 */
	public static final String KEY_MTPURINFO_COMBO_FIELD = "mtpurinfocombofield", KEY_MTSALEINFO_COMBO_FIELD = "mtsaleinfocombofield";

	/**
	 * 批改值控件，修改字段为基础资料时可见
	 */
	public static final String KEY_UPDATE_VALUE_F7 = "updatevaluef7";

	/**
	 * Value-entry controls, of which setUpdValVisibility shows one at a time;
	 * KEY_ITEM_CLASS_TYPE_FIELD receives the base entity id for F7 filtering, and MEASUREUNIT
	 * receives the unit preselected for quantity fields.
	 */
	private static final String KEY_UPDATE_VALUE_COMBO = "updatevaluecombo",
			KEY_UPDATE_VALUE_MULCOMBO = "updatevaluemulcombo", KEY_UPDATE_VALUE_CHECKBOX = "updatevaluecheckbox",
			KEY_UPDATE_VALUE_QTY = "updatevalueqty", KEY_UPDATE_VALUE_TEXT = "updatevaluetext", KEY_ITEM_CLASS_TYPE_FIELD = "itemclasstypefield",
			MEASUREUNIT = "measureunit";

	// 采购信息增加控制日期/ 采购信息增加控制数量 字段加入参数面板
	private static final String KEY_PURINFO_CTRLDAY_PANEL = "purinfoctrldaypanel",
			KEY_PURINFO_ISCONTROLDAY = "iscontrolday", KEY_PURINFO_CTRLQTY_PANEL = "purinfoctrlqtypanel", KEY_PURINFO_ISCONTROLQTY = "iscontrolqty";

	// 销售信息增加控制日期/销售信息增加控制数量 字段加入参数面板
	private static final String KEY_SALEINFO_CTRLDAY_PANEL = "saleinfoctrldaypanel",
			KEY_SALEINFO_ISCONTROLDAY = "iscontrolday2", KEY_SALEINFO_CTRLQTY_PANEL = "saleinfoctrlqtypanel", KEY_SALEINFO_ISCONTROLQTY = "iscontrolqty2";

	/**
	 * Stamped by doUpdate on every record it saves, next to the edited fields.
	 */
	private static final String KEY_MODIFY_TIME = "modifytime", KEY_MODIFIER = "modifier";

	/**
	 * Custom-param keys written once by prepareFormParams and read back by the dialog-side methods
	 * through getCustomParams.
	 */
	private static final String KEY_ENTITYNUMBER_PARAM = "entityNumber", KEY_DATAIDS_PARAM = "dataIds",
			KEY_ID_NUMBER_MAP = "idNumberMap";

	public static final String KEY_OK_BTN = "btnok";

	/**
	 * Form number of the result dialog used when more than one message must be listed.
	 */
	private static final String KEY_BOS_OPERATIONRESULT = "bos_operationresult";

	/**
	 * Separator between accumulated messages; stripped again when only one tip is shown as a
	 * notification.
	 */
	private static final String LINE_BREAK = "\r\n";

	// 采购信息不允许批量修改的字段
	private static final Set<String> PURINFO_FORBIDDEN_UPD_FIELDS = Stream.of("number", "name", "status", "creator",
			"modifier", "enable", "createtime", "modifytime", "masterid", "group", "org", "createorg", "useorg",
			"ctrlstrategy", "sourcedata", "bitindex", "srcindex", "disabler", "disabledate", "auditor", "audittime", // 审核人、审核日期
			"purchaseunit", // 采购计量单位
			"purchasepriceunit", // 采购价格单位
			"isreturn", "receiverateup", "receiveratedown", "receivedayup", "receivedaydown" // 允许退货、收货数量上下限、收货日期上下限
			, "material", // 物料

			"showcreateorg", "isautonew", "mbdmasterid")
			.collect(Collectors.toCollection(HashSet::new));

	// 销售信息不允许批量修改的字段

	private static final Set<String> SALEINFO_FORBIDDEN_UPD_FIELDS = Stream.of("number", "name", "status", "creator",
			"modifier", "enable", "createtime", "modifytime", "masterid", "group", "org", "createorg", "useorg",
			"ctrlstrategy", "sourcedata", "bitindex", "srcindex", "disabler", "disabledate", "salesunit", // 销售计量单位
			"salesvalunit", // 销售评估单位
			"isatpcheck", // 可用可送限制
			"isreturn", "ispartialreturn", "deliveradvdays", "deliverdelaydays", "dlivrateceiling", "dlivratefloor",
			"controlunit", "audittime", "auditor", "qcorg", "isqcbfdeliver", "isreturnneedntqc", "isstockinbaseqc",
			"iswarranty", "warrantyperiod", "warrantyunit", "material"

			, "showcreateorg", "isautonew", "mbdmasterid").collect(Collectors.toCollection(HashSet::new));

	/**
	 * 显示批量修改界面
	 */
	public static void showBatchUpdForm(IFormView view, IPageCache pageCache, String entityNumber, // 目前支持采购信息和销售信息
			ListSelectedRowCollection selectedRows) {
		// The check shows its own tip or result form, so a failed check just returns without
		// opening the dialog.
		if (!selectedRecordChecking(view, pageCache, entityNumber, selectedRows)) {
			return;
		}
		// The dialog reads these back through getFormShowParameter().getCustomParams().
		Map<String, Object> params = prepareFormParams(entityNumber, selectedRows);

		view.showForm(FormShowParameterUtil.getDynamicForm("sbd_batchupdfield", params, null, ShowType.Modal,
				ResManager.loadKDString("批量修改", "BatchUpdFieldHelper_0", "bd-sbd-business")));
	}

	/**
	 * Returns true only when no selected row produced a message; an empty selection returns false
	 * without any message. Each row gets at most one message, and an organisation mismatch takes
	 * precedence over the missing permission.
	 */
	private static boolean selectedRecordChecking(IFormView view, IPageCache pageCache, String entityNumber,
			ListSelectedRowCollection selectedRows) {
		// The business org comes from the list page's cache under "createOrg"; Long.parseLong
		// below throws NumberFormatException if that entry is missing or not numeric.
		String bizOrg = pageCache.get("createOrg"), appNumber = view.getFormShowParameter().getAppId();
		StringBuilder invalidTipsBuilder = new StringBuilder();
		int invalidTipsCount = 0;
		boolean checkPermission = true;
		// Returning here comes before the permission lookup, so an empty selection never parses
		// bizOrg.
		if (selectedRows.isEmpty()) {
			return false;
		}
		// 用户是否在当前组织下有修改权限
		if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
				Long.parseLong(bizOrg), appNumber, entityNumber, "4715a0df000000ac") == 0L) {
			// The permission is checked once for the whole selection against the current org, not
			// per row; a zero result means the user lacks it.
			checkPermission = false;
		}
		for (ListSelectedRow selectedRow : selectedRows) {
			// 创建组织是否与当前组织一致
			if (selectedRow.getMainOrgId() != Long.parseLong(bizOrg)) {
				// The continue skips the permission branch so a row from another org only gets
				// this one message.
				invalidTipsBuilder
						.append(String
								.format(ResManager.loadKDString("%s：该基础数据的创建组织与当前业务组织不一致，不允许批量修改。", "BatchUpdFieldHelper_1", "bd-sbd-business"),
										selectedRow.getNumber()))
						.append(LINE_BREAK);
				invalidTipsCount++;
				continue;
			} else if (!checkPermission) { // "该用户在当前业务组织下没有修改权限。"
				invalidTipsBuilder.append(String.format(
						ResManager.loadKDString("%s：该用户在当前业务组织下没有修改权限。", "BatchUpdFieldHelper_5", "bd-sbd-business"),
						selectedRow.getNumber())).append(LINE_BREAK);
				invalidTipsCount++;
			}
		}
		// One message is shown as a single-line tip; several go to the result form. Example: three
		// rows, two from another org and no permission, give 2 org lines plus 1 permission line,
		// so 3 messages and the result form.
		if (invalidTipsCount == 1) {
			view.showTipNotification(invalidTipsBuilder.toString().replace(LINE_BREAK, ""));
			return false;
		} else if (invalidTipsCount > 1) {
			Map<String, Object> params = new HashMap<>(2);
			params.put("errorMsg", invalidTipsBuilder);
			view.showForm(FormShowParameterUtil.getOperResultForm(KEY_BOS_OPERATIONRESULT, params, null, ShowType.Modal));
			return false;
		}
		return true;
	}

	/**
	 * 构造形参：实体名、dataId集合、idNumberMap
	 */
	private static Map<String, Object> prepareFormParams(String entityNumber, ListSelectedRowCollection selectedRows) {
		// Each primary key must be a Long or the cast throws ClassCastException; with duplicate
		// keys the list keeps both entries while the map keeps the last number.
		List<Long> dataIds = new ArrayList<>(selectedRows.size());
		Map<Long, String> idNumberMap = new HashMap<>(selectedRows.size());
		Long id;
		for (ListSelectedRow row : selectedRows) {
			id = (Long) row.getPrimaryKeyValue();
			dataIds.add(id);
			idNumberMap.put(id, row.getNumber());
		}
		Map<String, Object> params = new HashMap<>(4);
		params.put(KEY_ENTITYNUMBER_PARAM, entityNumber);
		params.put(KEY_DATAIDS_PARAM, dataIds);
		params.put(KEY_ID_NUMBER_MAP, idNumberMap);
		return params;
	}

	/**
	 * Shows only the selector combo for the given entity; any other entity number is logged and
	 * both selectors are hidden.
	 */
	public static void setUpdFieldVisibility(IFormView view) {
		Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
		String entityNumber = (String) formShowParams.get(KEY_ENTITYNUMBER_PARAM);

		if ("bd_materialpurchaseinfo".equals(entityNumber)) {
			view.setVisible(Boolean.TRUE, KEY_MTPURINFO_COMBO_FIELD); // 采购
			view.setVisible(Boolean.FALSE, KEY_MTSALEINFO_COMBO_FIELD); // 销售
		} else if ("bd_materialsalinfo".equals(entityNumber)) {
			view.setVisible(Boolean.TRUE, KEY_MTSALEINFO_COMBO_FIELD); // 销售
			view.setVisible(Boolean.FALSE, KEY_MTPURINFO_COMBO_FIELD); // 采购
		} else {
			log.info("unsupport entityNumber:" + entityNumber);
			view.setVisible(Boolean.FALSE, KEY_MTPURINFO_COMBO_FIELD);
			view.setVisible(Boolean.FALSE, KEY_MTSALEINFO_COMBO_FIELD);
		}
	}

	/**
	 * 根据当前选择的修改字段显示相应控件
	 */
	public static void setUpdValVisibility(IFormView view) {
		// A null property means no field is chosen or the name is not found on the entity; the
		// visible controls are then left as they were.
		IDataEntityProperty property = getSuperFormFieldProp(view);

		if (property == null) {
			return;
		}
		Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
		String entityNumber = (String) formShowParams.get(KEY_ENTITYNUMBER_PARAM);
		// Hiding everything first keeps the control or panel of a previously chosen field from
		// staying visible after the choice changes.
		hideAllUpdValControl(view);

		// MulComboProp is tested before ComboProp so a multi-select field gets the multi-select
		// control even if it would also match the ComboProp test.
		if (property instanceof MulComboProp) { // 多选下拉框
			view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_MULCOMBO);
		} else if (property instanceof ComboProp) { // 下拉框
			view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_COMBO);
		} else if (property instanceof BasedataProp) { // 基础资料文本框
			view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_F7);
		} else if (property instanceof BooleanProp) { // 复选框
			// Four checkbox fields, the day and quantity controls of the two entities, get a
			// parameter panel holding the flag and its bounds instead of the plain checkbox.
			if ("bd_materialpurchaseinfo".equals(entityNumber)
					&& "iscontrolday".equals(property.getName())) {
				// 显示采购信息控制日期参数面板
				view.setVisible(Boolean.TRUE, KEY_PURINFO_CTRLDAY_PANEL);
			} else if ("bd_materialpurchaseinfo".equals(entityNumber)
					&& "iscontrolqty".equals(property.getName())) {
				// 显示采购信息控制数量参数面板
				view.setVisible(Boolean.TRUE, KEY_PURINFO_CTRLQTY_PANEL);
			} else if ("bd_materialsalinfo".equals(entityNumber)
					&& "iscontrolday".equals(property.getName())) {
				// 显示销售信息控制日期参数面板
				view.setVisible(Boolean.TRUE, KEY_SALEINFO_CTRLDAY_PANEL);
			} else if ("bd_materialsalinfo".equals(entityNumber)
					&& "iscontrolqty".equals(property.getName())) {
				view.setVisible(Boolean.TRUE, KEY_SALEINFO_CTRLQTY_PANEL);// 显示销售信息控制数量参数面板
			} else {	
				// Every other boolean field is edited through the plain checkbox control.
				view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_CHECKBOX);
			}
		} else if (property instanceof QtyProp) {
			// Quantity fields use the quantity control; setUpdValOptions preselects its unit
			// separately.
			view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_QTY);
		} else if (property instanceof TextProp) { // 单行、多行
			view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_TEXT);
		} else {
			// For an unsupported type every value control stays hidden and only the tip is shown.
			view.showTipNotification(ResManager.loadKDString("不支持的字段类型。", "BatchUpdFieldHelper_9", "bd-sbd-business")); // 不支持的控件类型
		}
	}

	/**
	 * Resets all six value controls and the four parameter panels to hidden.
	 */
	private static void hideAllUpdValControl(IFormView view) {
		// 隐藏所有批改值控件及参数面板
		view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_F7);
		view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_COMBO);
		view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_MULCOMBO);
		view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_CHECKBOX);
		view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_QTY);
		view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_TEXT);
		view.setVisible(Boolean.FALSE, KEY_PURINFO_CTRLDAY_PANEL);
		view.setVisible(Boolean.FALSE, KEY_PURINFO_CTRLQTY_PANEL);
		view.setVisible(Boolean.FALSE, KEY_SALEINFO_CTRLDAY_PANEL);
		view.setVisible(Boolean.FALSE, KEY_SALEINFO_CTRLQTY_PANEL);
	}

	// 选择修改字段后，根据对应类型设置下拉框选项
	public static void setUpdValOptions(IFormView view, IDataModel dataModel) {
		// Runs after the field choice changes: it clears the previous entry and rebuilds whatever
		// the new field needs. Combo options are copied from the field's ValueMapItems, with value
		// to value and name to caption.
		IDataEntityProperty superFormFieldProp = getSuperFormFieldProp(view);
		// 要修改字段为下拉框时
		if (superFormFieldProp instanceof MulComboProp) { // 多选下拉
			// Clearing first stops a value chosen for the previous field from surviving into the
			// new option list.
			dataModel.setValue(KEY_UPDATE_VALUE_MULCOMBO, ""); // 清空下拉框已选项
			MulComboProp comboProp = (MulComboProp) superFormFieldProp;
			List<ValueMapItem> srcComboItems = comboProp.getComboItems();
			List<ComboItem> targComboItems = new ArrayList<>(srcComboItems.size());
			ComboEdit targCombo = (ComboEdit) view.getControl(KEY_UPDATE_VALUE_MULCOMBO);
			ComboItem item = null;
			for (ValueMapItem srcComboItem : srcComboItems) {
				item = new ComboItem();
				item.setValue(srcComboItem.getValue());
				item.setCaption(srcComboItem.getName());
				targComboItems.add(item);
			}
			targCombo.setComboItems(targComboItems);

		} else if (superFormFieldProp instanceof ComboProp) { // 单选下拉框

			dataModel.setValue(KEY_UPDATE_VALUE_COMBO, ""); // 清空下拉框已选项
			ComboProp comboProp = (ComboProp) superFormFieldProp;
			List<ValueMapItem> srcComboItems = comboProp.getComboItems();
			List<ComboItem> targComboItems = new ArrayList<>(srcComboItems.size());
			ComboEdit targCombo = (ComboEdit) view.getControl(KEY_UPDATE_VALUE_COMBO);
			ComboItem item = null;
			for (ValueMapItem srcComboItem : srcComboItems) {
				item = new ComboItem();
				item.setValue(srcComboItem.getValue());
				item.setCaption(srcComboItem.getName());
				targComboItems.add(item);
			}
			targCombo.setComboItems(targComboItems);

		} else if (superFormFieldProp instanceof BasedataProp) { // 基础资料
			// 清空文本框中已选项
			dataModel.setValue(KEY_UPDATE_VALUE_F7, "");

			// 根据基础资料字段默认过滤对应的数据
			BasedataProp basedataProp = (BasedataProp) superFormFieldProp;
			// The base entity id written into the item-class-type field is what narrows the F7
			// lookup to that kind of base data.
			String baseDataId = basedataProp.getBaseEntityId();

			// 设置基础资料类型的过滤条件项目，以实现默认的过滤
			dataModel.setValue(KEY_ITEM_CLASS_TYPE_FIELD, baseDataId);
		} else if (superFormFieldProp instanceof QtyProp) {
			// For quantity fields the related unit field is read from the property, and the
			// finest-precision unit among the selected records is preselected.
			Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
			String entityNumber = (String) formShowParams.get(KEY_ENTITYNUMBER_PARAM);
			List<Long> dataIds = (List<Long>) formShowParams.get(KEY_DATAIDS_PARAM);

			QtyProp qtyProp = (QtyProp) superFormFieldProp;
			String measureUnitKey = qtyProp.getRelatedUnit();
			Long minPrecisionSalesUnitId = queryMinPrecisionUnitId(entityNumber, dataIds, measureUnitKey);
			dataModel.setValue(MEASUREUNIT, minPrecisionSalesUnitId);
		}
	}

	/**
	 * 查询所选数据中精度最小的计量单位ID，没有时返回0
	 * 
	 * @param measureUnitKey 计量单位字段编码
	 */
	private static Long queryMinPrecisionUnitId(String entityNumber, List<Long> dataIds, String measureUnitKey) {
		// Loads the selected records from cache, skips those with no unit in measureUnitKey, and
		// takes the unit with the lowest "precision". Example: units with precision 2, 4 and 0
		// give the id of the precision-0 unit. With no unit found it logs and returns 0L.
		Long result = 0L;
		// Try-with-resources closes the trace span even if the load throws.
		try (TraceSpan span = Tracer.create("sbd BatchUpdFieldHelper", "queryMinPrecisionUnitId");) {
			Map<Object, DynamicObject> dataInfoMap = BusinessDataServiceHelper.loadFromCache(dataIds.toArray(), entityNumber);
			List<DynamicObject> unitNotNullList = dataInfoMap.values().stream().filter(p -> p.getDynamicObject(measureUnitKey) != null).collect(Collectors.toList());
			Optional<DynamicObject> minPrecisionUnit = unitNotNullList.stream().map(s -> s.getDynamicObject(measureUnitKey))
					.min(Comparator.comparingInt(p -> p.getInt("precision")));
			if (minPrecisionUnit.isPresent()) {
				result = minPrecisionUnit.get().getLong("id");
			} else {
				log.info("sbd BatchUpdFieldHelper.queryMinPrecisionUnitId: minPrecisionUnit is empty");
			}
		}
		return result;
	}

	// 设置基础资料批改值控件的显示属性
	public static void setUpdValProp(IFormView view, IDataModel dataModel) {
		// Only base data fields are affected: the F7 control's "dsp" metadata is set to the
		// field's display property, so the lookup shows the same property as the edited field.
		IDataEntityProperty superFormFieldProp = getSuperFormFieldProp(view);
		if (superFormFieldProp instanceof BasedataProp) { // 基础资料
			BasedataProp basedataProp = (BasedataProp) superFormFieldProp;
			Map<String, Object> prop = new HashMap<>(2);
			Map<String, Object> editor = new HashMap<>(2);
			editor.put("dsp", basedataProp.getDisplayProp());
			prop.put("item", editor);
			view.updateControlMetadata(KEY_UPDATE_VALUE_F7, prop);
		}
	}

	/**
	 * Reads the chosen field name from the selector combo that matches the entity and looks it up
	 * in the entity's metadata; callers treat a null result as no usable field.
	 */
	private static IDataEntityProperty getSuperFormFieldProp(IFormView view) {
		Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
		String entityNumber = (String) formShowParams.get(KEY_ENTITYNUMBER_PARAM);
		String updField = (String) view.getModel().getValue(getUpdFieldNumber(entityNumber));

		// 批改对象的实体类型
		MainEntityType superEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		return superEntityType.findProperty(updField);
	}

	/**
	 * 获取需修改字段字段编码
	 */
	private static String getUpdFieldNumber(String entityNumber) {
		// trimToEmpty lets a null entity number fall through to the default branch, which returns
		// "".
		String result = "";
		switch (StringUtils.trimToEmpty(entityNumber)) {
		case "bd_materialpurchaseinfo":
			result = KEY_MTPURINFO_COMBO_FIELD;
			break;
		case "bd_materialsalinfo":
			result = KEY_MTSALEINFO_COMBO_FIELD;
			break;
		default:
			break;
		}
		return result;
	}

	// 实际修改操作(单据更新)
	public static void batchUpdate(IFormView view, IDataModel dataModel) {
		// 已选择数据
		Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
		String entityNumber = (String) formShowParams.get(KEY_ENTITYNUMBER_PARAM);
		List<Long> dataIds = (List<Long>) formShowParams.get(KEY_DATAIDS_PARAM);
		// 数据id与编码的映射
		Map<Long, String> idNumberMap = (Map<Long, String>) formShowParams.get(KEY_ID_NUMBER_MAP);

		// updField is the chosen field key; it is the map key in every branch except the panel
		// cases, which write their own fixed keys.
		String updField = (String) dataModel.getValue(getUpdFieldNumber(entityNumber));
		// 根据字段类型，根据不同的key获取修改值
		Map<String, Object> updFieldValMap = new HashMap<>(16);
		// The property is resolved again from the current selector value rather than passed in
		// from the visibility handler.
		IDataEntityProperty property = getSuperFormFieldProp(view);

		if (property instanceof MulComboProp) { // 多选
			updFieldValMap.put(updField, dataModel.getValue(KEY_UPDATE_VALUE_MULCOMBO));
		} else if (property instanceof ComboProp) { // 单选下拉框
			updFieldValMap.put(updField, dataModel.getValue(KEY_UPDATE_VALUE_COMBO));
		} else if (property instanceof BasedataProp) { // 基础资料文本框
			// 如果关联基础资料的修改值没有选中之前，则默认值设置为0
			Object updValF7 = dataModel.getValue(KEY_UPDATE_VALUE_F7);
			// If no F7 value was chosen, 0 is stored as the primary key value.
			Object updVal = (updValF7 instanceof DynamicObject) ? ((DynamicObject) updValF7).getPkValue() : 0;
			updFieldValMap.put(updField, updVal);
		} else if (property instanceof BooleanProp) { // 复选框
			// 采购信息增加控制日期/ 采购信息增加控制数量 字段加入参数面板
			if ("bd_materialpurchaseinfo".equals(entityNumber)
					&& "iscontrolday".equals(property.getName())) {	
				// Panel cases put three entries, the flag and its two bounds, so one save updates
				// all three fields together.
				updFieldValMap.put("iscontrolday", dataModel.getValue("iscontrolday"));
				updFieldValMap.put("receivedayup", dataModel.getValue("receivedayup"));
				updFieldValMap.put("receivedaydown", dataModel.getValue("receivedaydown"));
			} else if ("bd_materialpurchaseinfo".equals(entityNumber)
					&& "iscontrolqty".equals(property.getName())) {	
				updFieldValMap.put("iscontrolqty", dataModel.getValue("iscontrolqty"));
				updFieldValMap.put("receiverateup", dataModel.getValue("receiverateup"));
				updFieldValMap.put("receiveratedown", dataModel.getValue("receiveratedown"));
				// 销售信息增加控制日期/销售信息增加控制数量 字段加入参数面板
			} else if ("bd_materialsalinfo".equals(entityNumber)
					&& "iscontrolday".equals(property.getName())) {
				// The sales panel's flag controls are keyed iscontrolday2 and iscontrolqty2, but
				// their values are stored under the entity's own iscontrolday and iscontrolqty
				// field names.
				updFieldValMap.put("iscontrolday", dataModel.getValue("iscontrolday2"));
				updFieldValMap.put("deliveradvdays", dataModel.getValue("deliveradvdays"));
				updFieldValMap.put("deliverdelaydays", dataModel.getValue("deliverdelaydays"));
			} else if ("bd_materialsalinfo".equals(entityNumber)
					&& "iscontrolqty".equals(property.getName())) {
				updFieldValMap.put("iscontrolqty", dataModel.getValue("iscontrolqty2"));
				updFieldValMap.put("dlivrateceiling", dataModel.getValue("dlivrateceiling"));
				updFieldValMap.put("dlivratefloor", dataModel.getValue("dlivratefloor"));
			} else {
				// Any other boolean field takes its value from the plain checkbox.
				updFieldValMap.put(updField, dataModel.getValue(KEY_UPDATE_VALUE_CHECKBOX));
			}

		} else if (property instanceof QtyProp) {
			updFieldValMap.put(updField, dataModel.getValue(KEY_UPDATE_VALUE_QTY));
		} else if (property instanceof TextProp) { // 单行、多行
			updFieldValMap.put(updField, dataModel.getValue(KEY_UPDATE_VALUE_TEXT));
		}
		// Validation runs after the values are gathered; on failure nothing is saved and the
		// dialog stays open.
		if (!updFieldChecking(view, entityNumber, updField)) {
			return;
		}
		StringBuilder errMsgBuilder = new StringBuilder();

		// 网络互斥锁检查
		try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "networkMutexChecking");) {
			// networkMutexChecking removes locked ids from the dataIds list it is given, the list
			// read from the custom params, so those records are neither loaded nor saved, and one
			// message per locked record is added.
			StringBuilder checkingResult = networkMutexChecking(view, entityNumber, dataIds);
			errMsgBuilder.append(checkingResult);
		}

		// 扩展检查
		IBatchUpdExtChecking extCheckingImpl = new BatchUpdExtCheckingImpl();
		// The extension point wraps BatchUpdExtCheckingImpl, and each returned string is appended
		// to the error text. These messages do not change dataIds.
		PluginProxy<IBatchUpdExtChecking> pluginProxy = PluginProxy.create(extCheckingImpl, IBatchUpdExtChecking.class,
				"SYS_SBD_BATCHUPDATE_UPDATE", null);
		List<String> extCheckingResultList = pluginProxy
				.callReplace(checking -> checking.doExtChecking(entityNumber, idNumberMap, dataIds, updField, updFieldValMap.get(updField)));
		extCheckingResultList.stream().forEach(errMsgBuilder::append);

		// An empty array is kept when every id was removed; doUpdate then returns an empty result
		// without saving.
		DynamicObject[] updEntityArr = new DynamicObject[0];
		if (!dataIds.isEmpty()) {
			try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "BusinessDataServiceHelper.load");) {
				updEntityArr = BusinessDataServiceHelper.load(dataIds.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
			}
		}

		// The snapshot is taken before doUpdate changes the loaded objects, so it holds the values
		// that were stored.
		List<Map<String, Object>> beforeUpdateBillInfos = getBeforeUpdateBillInfos(updEntityArr, updFieldValMap);

		// Initialised so getSuccessPkIds below still has an object to read if doUpdate throws.
		OperationResult updResult = new OperationResult();
		try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "doUpdate");) {
			log.info("BatchUpdFieldHelper.batchUpdate,record num: " + dataIds.size());
			updResult = doUpdate(entityNumber, updEntityArr, updFieldValMap);
			if (!updResult.isSuccess()) {
				errMsgBuilder.append(getOperateErrMsg(updResult));
			}
		} catch (Exception e) {
			// The exception text becomes one line of the error report rather than propagating to
			// the form.
			log.error("BatchUpdFieldHelper.batchUpdate exception", e);
			errMsgBuilder.append(ResManager.loadKDString("修改失败：", "BatchUpdFieldHelper_4", "bd-sbd-business")).append(e.getLocalizedMessage()).append(LINE_BREAK);
		}

		// The total is the original selection size from idNumberMap, not the trimmed dataIds.
		// Example: 5 selected, 1 locked and 4 saved gives the lock message and "5 total, 4
		// succeeded, 1 failed".
		int totalRecordsCount = ((Map<?, ?>) formShowParams.get(KEY_ID_NUMBER_MAP)).size();
		List<Object> successPkIdList = updResult.getSuccessPkIds(); // 修改成功的数据主键
		// Copying into a set counts each saved primary key once.
		Set<Object> successPkIdSet = new HashSet<>(successPkIdList.size());
		for (Object successPkId : successPkIdList) {
			successPkIdSet.add(successPkId);
		}
		int successRecordsCount = successPkIdSet.size(); // 实际修改成功记录数

		// This closes the dialog, and the operation log is written only afterwards.
		String batchUpdResult = batchUpdResultTips(view, errMsgBuilder, totalRecordsCount, successRecordsCount);

		try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "saveOperLog");) {
			saveOperLog(entityNumber, batchUpdResult, beforeUpdateBillInfos, updFieldValMap);
		}
	}

	/**
	 * Checks run in order: blank field, then an unsupported property type, then the forbidden
	 * list, and each shows its own tip. Any entity other than purchase info is checked against the
	 * sales-info list.
	 */
	private static boolean updFieldChecking(IFormView view, String entityNumber, String updField) {
		if (StringUtils.isBlank(updField)) {
			view.showTipNotification(ResManager.loadKDString("请选择批改字段", "BatchUpdFieldHelper_3", "bd-sbd-business")); // 请选择批改字段
			return false;
		}
		// 检查字段类型是否支持批改
		boolean isValidFieldType = false;
		IDataEntityProperty property = getSuperFormFieldProp(view);
		if (property instanceof MulComboProp || property instanceof ComboProp || property instanceof AssistantProp || property instanceof BasedataProp
				|| property instanceof BooleanProp || property instanceof QtyProp || property instanceof TextProp) {
			isValidFieldType = true;
		}
		if (!isValidFieldType) {
			view.showTipNotification(ResManager.loadKDString("不支持的字段类型。", "BatchUpdFieldHelper_9", "bd-sbd-business"));
			return false;
		}

		// 检查修改字段是否禁止批改
		Set<String> forbiddenUpdFields = "bd_materialpurchaseinfo".equals(entityNumber) ? PURINFO_FORBIDDEN_UPD_FIELDS : SALEINFO_FORBIDDEN_UPD_FIELDS;
		if (forbiddenUpdFields.contains(updField)) {
			view.showTipNotification(ResManager.loadKDString("非出厂预置的标准产品字段，不允许批量修改。", "BatchUpdFieldHelper_8", "bd-sbd-business"));
			return false;
		}
		return true;
	}

	/**
	 * Builds one entry per loaded record with billId, billNo and the old values joined by commas.
	 * Reference values are reduced to their primary key and nulls to "". The values follow
	 * updFieldValMap's key order, the same order saveOperLog records for updateField. Example: a
	 * day-control update gives three values, such as "true,5,2".
	 */
	private static List<Map<String, Object>> getBeforeUpdateBillInfos(DynamicObject[] beforeUpdateDataArr, Map<String, Object> updFieldValMap) {
		List<Map<String, Object>> result = new LinkedList<>();
		if (beforeUpdateDataArr == null || beforeUpdateDataArr.length == 0) {
			return result;
		}
		Map<String, Object> billInfoMap = null;
		DynamicObject beforeUpdateData;
		for (int i = 0, len = beforeUpdateDataArr.length; i < len; i++) {
			beforeUpdateData = beforeUpdateDataArr[i];
			billInfoMap = new HashMap<>(16);
			StringJoiner beforeUpdateValJoiner = new StringJoiner(",");

			billInfoMap.put("billId", beforeUpdateData.getPkValue());
			billInfoMap.put("billNo", beforeUpdateData.get("number"));

			for (Iterator<String> updFieldIterator = updFieldValMap.keySet().iterator(); updFieldIterator.hasNext();) {
				String updField = updFieldIterator.next();
				Object beforeUpdateVal = beforeUpdateData.get(updField);
				if (beforeUpdateVal instanceof DynamicObject) {
					beforeUpdateVal = beforeUpdateData.getDynamicObject(updField).getPkValue();
				}
				if (beforeUpdateVal == null) {
					beforeUpdateVal = "";
				}
				beforeUpdateValJoiner.add(beforeUpdateVal.toString());
			}
			billInfoMap.put("beforeUpdateVal", beforeUpdateValJoiner.toString());
			result.add(billInfoMap);
		}
		return result;
	}

	/**
	 * Packs entity, result text, changed fields and new values, and the old-value snapshots into a
	 * JSON tag. The description is cut to 250 characters, so a 300-character result keeps its
	 * first 250.
	 */
	private static void saveOperLog(String entityNumber, String batchUpdResult, List<Map<String, Object>> beforeUpdateBillInfos,
			Map<String, Object> updFieldValMap) {
		Map<String, Object> modifyContentTag = new HashMap<>(16);
		modifyContentTag.put("entity", entityNumber);
		modifyContentTag.put("operateResult", batchUpdResult);
		modifyContentTag.put("updateField", updFieldValMap.keySet());
		modifyContentTag.put("updateVal", updFieldValMap.values());
		modifyContentTag.put("beforeUpdateBillInfoSize", beforeUpdateBillInfos.size());
		modifyContentTag.put("beforeUpdateBillInfos", beforeUpdateBillInfos);

		OpLogAppInfo logInfo = new OpLogAppInfo();
		logInfo.setBizAppID("15IWD0BF6M6/");
		logInfo.setBizObjID(entityNumber);
		logInfo.setOpName("batchupdate", ""); // 批量修改
		String opDesc = batchUpdResult;
		if (opDesc.length() >= 250) { // 最多保存250字
			opDesc = opDesc.substring(0, 250);
		}
		logInfo.setOpDescription(opDesc);
		try {
			// If JSON serialisation fails, the error text is stored in place of the content tag
			// and the log entry is still added.
			logInfo.setModifyContentTag(JSONUtils.toString(modifyContentTag));
		} catch (IOException e) {
			logInfo.setModifyContentTag("BatchUpdFieldHelper saveOperLog,call JSONUtils.toString err:" + e.getMessage());
			log.error("BatchUpdFieldHelper saveOperLog,call JSONUtils.toString err:", e);
		}
		ILogService logSrv = ServiceFactory.getService(ILogService.class);
		logSrv.addLog(logInfo);
	}

	/**
	 * Asks DataMutex, per id, for lock information under the entity's "modify" mutex group;
	 * non-null information means another session holds it. The message uses the record number from
	 * idNumberMap, and iterator.remove changes the caller's list, so that list must be modifiable.
	 */
	private static StringBuilder networkMutexChecking(IFormView view, String entityNumber, List<Long> dataIds) {
		StringBuilder checkingResult = new StringBuilder();
		Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
		// 数据id与编码的映射
		Map<Long, String> idNumberMap = (Map<Long, String>) formShowParams.get(KEY_ID_NUMBER_MAP);
		try (DataMutex dataMutex = DataMutex.create();) {
			for (Iterator<Long> iterator = dataIds.iterator(); iterator.hasNext();) {
				Long dataId = iterator.next();
				Map<String, String> info = dataMutex.getLockInfo(String.valueOf(dataId), MutexHelper.getMutexGroupId(entityNumber, "modify"),
						entityNumber);
				if (info != null) {
					// 该基础数据正在编辑中，请稍后再试或联系系统管理员。
					checkingResult.append(String.format(
							ResManager.loadKDString("%s：该基础数据正在编辑中，请稍后再试或联系系统管理员。", "BatchUpdFieldHelper_6", "bd-sbd-business"), idNumberMap.get(dataId)))
							.append(LINE_BREAK);
					iterator.remove();
				}
			}
		} catch (IOException e) {
			// An IOException, which can come from closing the mutex, is only logged, and the
			// messages gathered so far are still returned.
			log.error("BatchUpdFieldHelper-networkMutexChecking exception", e);
		}
		return checkingResult;
	}

	/**
	 * Applies every map entry to every loaded record, stamps the current user and one shared
	 * timestamp, then runs a single "save" operation over the whole array. An empty or null array
	 * returns a fresh OperationResult without saving.
	 */
	private static OperationResult doUpdate(String entityNumber, DynamicObject[] updEntityArr, Map<String, Object> updFieldValMap) {
		Long curUserId = RequestContext.get().getCurrUserId();
		Date modifytime = new Date();
		OperationResult updResult = new OperationResult();
		if (updEntityArr == null || updEntityArr.length == 0) {
			return updResult;
		}
		for (DynamicObject updateEntity : updEntityArr) {
			for (Map.Entry<String, Object> updFieldValEntry : updFieldValMap.entrySet()) {
				updateEntity.set(updFieldValEntry.getKey(), updFieldValEntry.getValue()); // 实际修改
			}
			updateEntity.set(KEY_MODIFIER, curUserId);
			updateEntity.set(KEY_MODIFY_TIME, modifytime);
		}
		updResult = OperationServiceHelper.executeOperate("save", entityNumber, updEntityArr, OperateOption.create());
		// Success and failure are both logged with the record count; on failure the detailed
		// messages are logged too.
		log.info("BatchUpdFieldHelper doUpdate: " + updEntityArr.length + " record, result: " + updResult.isSuccess());
		if (!updResult.isSuccess()) {
			log.error("BatchUpdFieldHelper doUpdate failed: " + getOperateErrMsg(updResult));
		}
		return updResult;
	}

	/**
	 * With no error text, the parent shows a success notification with the total. Otherwise it
	 * opens the result form, with a title giving total, succeeded and failed counts and the
	 * collected messages. Either way the parent is refreshed through sendFormAction and this
	 * dialog closes. The returned text feeds the operation log.
	 */
	private static String batchUpdResultTips(IFormView view, StringBuilder errMsg, int totalRecordsCount, int successRecordsCount) {
		StringBuilder result = new StringBuilder();
		if (StringUtils.isBlank(errMsg)) {
			String tip = String.format(ResManager.loadKDString("操作成功，共修改%s条数据。", "BatchUpdFieldHelper_2", "bd-sbd-business"), totalRecordsCount);
			view.getParentView().showSuccessNotification(tip);
			result.append(tip);
		} else { // 共%1$s条数据，修改成功%2$s条，失败%3$s条。
			Map<String, Object> params = new HashMap<>(2);
			String title = String.format(ResManager.loadKDString("共%1$s条数据，修改成功%2$s条，失败%3$s条。", "BatchUpdFieldHelper_7", "bd-sbd-business"), totalRecordsCount,
					successRecordsCount, totalRecordsCount - successRecordsCount);
			params.put("title", title);
			params.put("errorMsg", errMsg);

			view.getParentView().showForm(FormShowParameterUtil.getOperResultForm(KEY_BOS_OPERATIONRESULT, params, null, ShowType.Modal));
			result.append(title).append(':').append(errMsg);
		}
		view.sendFormAction(view.getParentView());
		view.close();
		return result.toString();
	}

	/**
	 * 设置批改值F7的辅助资料过滤条件
	 */
	public static void updValF7Filter(BeforeF7SelectEvent f7Event, IFormView view) {
		// 取父界面缓存的当前业务组织，取不到时按0处理
		IFormView parentView = view.getParentView();
		// The business org comes from the parent page's cache; when the parent, its cache or the
		// entry is missing, bizOrg stays 0.
		IPageCache pageCache = parentView == null ? null : parentView.getService(IPageCache.class);
		Long bizOrg = 0L;
		String bizOrgStr = "";
		if (pageCache != null) {
			bizOrgStr = pageCache.get("createOrg");
		}
		if (StringUtils.isNotBlank(bizOrgStr)) {
			bizOrg = Long.valueOf(bizOrgStr);
		}
		IDataEntityProperty dataEntityProperty = getSuperFormFieldProp(view);

		if (dataEntityProperty == null) {
			return;
		}
		ListShowParameter param = (ListShowParameter) f7Event.getFormShowParameter();
		// Only assistant data fields are filtered: by their type group and by the organisation
		// filter the service builds for the group and bizOrg. Other F7 lookups are left unchanged.
		if (dataEntityProperty instanceof AssistantProp) {
			AssistantProp assistantProp = (AssistantProp) dataEntityProperty;
			// The assistant type id must be numeric, or parseLong throws NumberFormatException.
			Long groupId = Long.parseLong(assistantProp.getAsstTypeId());
			QFilter groupFilter = new QFilter("group", "=", groupId), orgFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, bizOrg);
			param.getListFilterParameter().getQFilters().add(groupFilter);
			param.getListFilterParameter().getQFilters().add(orgFilter);
		}
	}

	/**
	 * When the result carries no per-record error or validation info, its general message is used;
	 * otherwise each info's message gets its own line.
	 */
	private static String getOperateErrMsg(OperationResult updResult) {
		StringBuilder errMsgBuilder = new StringBuilder();
		List<IOperateInfo> allErrorOrValidateInfo = updResult.getAllErrorOrValidateInfo();
		if (allErrorOrValidateInfo.isEmpty()) {
			errMsgBuilder.append(updResult.getMessage()).append(LINE_BREAK);
		} else {
			for (IOperateInfo operInfo : allErrorOrValidateInfo) {
				errMsgBuilder.append(operInfo.getMessage()).append(LINE_BREAK);
			}
		}
		return errMsgBuilder.toString();
	}

}
