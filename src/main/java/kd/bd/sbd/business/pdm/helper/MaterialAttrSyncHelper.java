/*
 * Keeps the materialattr value in step between the production entity bd_materialmftinfo and the
 * plan entity mpdm_materialplan. materialAttrSync reads the changed source rows and finds enabled
 * rows with status C in the other entity that have the same material and creating organization. It
 * passes their ids and the new value to the target application's sync service. The service's error
 * map then drives updateRecordLogInfos, which reloads the target rows, compares before and after
 * text through getValue, and saves one bd_materialattrsynclog row per error or per changed value.
 * A BOM entry sync service is called last.
 */
package kd.bd.sbd.business.pdm.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MaterialAttrSyncHelper {
    /**
     * Joins material id and organization id into one match key, e.g. 1001 and 2002 give
     * "1001&&2002". Source and target rows must build it the same way to match.
     */
    private static final String SPLIT = "&&";
    private static final Log log = LogFactory.getLog(MaterialAttrSyncHelper.class);
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
     * instance.
     */
    private static final ThreadLocal<SimpleDateFormat> DATETIME = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));


    /**
     * Runs in a fixed order: load sources, load matching targets, call the target service, write
     * logs, then call the BOM sync. entityNumber names the entity whose rows in materialInfoIds
     * changed. Only the two entity numbers below map to a target.
     */
    public static void materialAttrSync(Set<Object> materialInfoIds, String entityNumber){
        long starttime = System.currentTimeMillis();
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entityNumber,
     "id,masterid,createorg,materialattr", new QFilter[]{new QFilter("id", "in", materialInfoIds)});
        //更新表
        String updateEntityNumber = null;
        // Each side syncs into the other. For any other entity number the target stays null.
        if("bd_materialmftinfo".equals(entityNumber)){
            updateEntityNumber = "mpdm_materialplan";
        }else if("mpdm_materialplan".equals(entityNumber)){
            updateEntityNumber = "bd_materialmftinfo";
        }
        //同步源数据
        Map<String, String> materialAttrMap = new HashMap<>(16);
        Map<String, Long> materialbizIdMap = new HashMap<>(16);
        //物料Id列表
        Set<Long> materialIds = new HashSet<>(16);
        //业务组织列表
        Set<Long> createorgIds = new HashSet<>(16);
        for (DynamicObject data : datas.values()) {
            Long materialId = data.getLong("masterid.id");
            Long createorgId = data.getLong("createorg.id");
            String materialattr = data.getString("materialattr");
            String key = materialId + SPLIT + createorgId;
            materialAttrMap.put(key, materialattr);
            materialbizIdMap.put(key, data.getLong("id"));
            materialIds.add(materialId);
            createorgIds.add(createorgId);
        }

        // Filtering material ids and organization ids separately can return pairs that no source
        // row has. The key lookup below drops those.
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter qFilterMaterials = new QFilter("masterid", "in", materialIds);
        QFilter qFilterCreateorg = new QFilter("createorg", "in", createorgIds);
        QFilter[] filters = new QFilter[]{qFilterStatus,qFilterEnable,qFilterMaterials,qFilterCreateorg};
        DynamicObject[] oldDatas = BusinessDataServiceHelper.load(updateEntityNumber, "id,masterid,materialattr,createorg", filters);
        //更新的参数
        Map<Long, Set<DynamicObject>> materialBizInfos = new HashMap<>(16);
        Map<Long, String> updateMaterialIdAttrMap = new HashMap<>(16);
        //过滤需要同步的数据
        for (DynamicObject oldData : oldDatas) {
            Long materialId = oldData.getLong("masterid.id");
            Long createorgId = oldData.getLong("createorg.id");
            String key = materialId + SPLIT + createorgId;
            String materialAttr = materialAttrMap.get(key);
            Long updateId = materialbizIdMap.get(key);
            //源数据中存在同物料同组织的记录
            if(updateId !=null){
                Long oldDataId = oldData.getLong("id");
                // Maps target row id to the new attribute value. This map is the only argument
                // passed to the remote service.
                updateMaterialIdAttrMap.put(oldDataId, materialAttr);
                // Groups target rows under the id of the source row they follow. That id later
                // becomes the counterpart id in each log.
                Set<DynamicObject> set = materialBizInfos.computeIfAbsent(updateId,k -> new HashSet<>(16));
                set.add(oldData);
            }

        }
        // Plan rows changed, so the sbd production service updates production rows. Nothing is
        // called when no target row matched.
        if("bd_materialmftinfo".equals(updateEntityNumber) && updateMaterialIdAttrMap.size() > 0 ){
            long mftstarttime = System.currentTimeMillis();
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "sbd", "IMaterialMftInfoService", "materialMftInfoAttrSync",
                    new Object[] { updateMaterialIdAttrMap });
            long mftendtime = System.currentTimeMillis();
            log.info("物料属性同步生产信息接口耗时" + (mftendtime - mftstarttime) + "ms");
            // The service reports its outcome under the keys successIds and errorMap, and both are
            // handed to the logging step.
            List<Object> successIds = (List<Object>) result.get("successIds");
            Map<Long, String> errorMap = (Map<Long, String>) result.get("errorMap");
            long logstarttime = System.currentTimeMillis();
            updateRecordLogInfos(materialBizInfos, successIds, errorMap);
            long logendtime = System.currentTimeMillis();
            log.info("物料属性同步日志耗时"+(logendtime - logstarttime) + "ms");
        }else if ("mpdm_materialplan".equals(updateEntityNumber) && updateMaterialIdAttrMap.size() > 0) {
            long planstarttime = System.currentTimeMillis();
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMaterialPlanService", "materialPlanAttrSync",
                    new Object[] { updateMaterialIdAttrMap });
            long planendtime = System.currentTimeMillis();
            log.info("物料属性同步计划信息接口耗时"+(planendtime - planstarttime) + "ms");
            List<Object> successIds = (List<Object>) result.get("successIds");
            Map<Long, String> errorMap = (Map<Long, String>) result.get("errorMap");
            long logstarttime = System.currentTimeMillis();
            updateRecordLogInfos(materialBizInfos, successIds, errorMap);
            long logendtime = System.currentTimeMillis();
            log.info("物料属性同步日志耗时"+(logendtime - logstarttime) + "ms");
        }
        // Runs on every call, even when no target row matched. It gets the original entity number
        // and the source ids, not the target ids.
        long bomstarttime = System.currentTimeMillis();
        DispatchServiceHelper.invokeBizService("mmc", "fmm", "UpdateBomEntryDataService", "syncBomEntry",
                new Object[]{entityNumber,materialInfoIds});
        long bomendtime = System.currentTimeMillis();
        log.info("物料属性同步Bom接口耗时"+(bomendtime - bomstarttime) + "ms");
        long endtime = System.currentTimeMillis();
        log.info("物料属性同步耗时"+(endtime - starttime) + "ms");
    }

    /**
     * Builds and saves the sync log for the target rows in materialBizInfos, which maps a source
     * row id to its target rows. The targets are reloaded after the remote call. The reloaded copy
     * therefore holds the synced value, while the grouped copies still hold the value from before
     * the sync.
     */
    public static void updateRecordLogInfos(Map<Long, Set<DynamicObject>> materialBizInfos,List<Object> successIds,Map<Long, String> errorMap){
        //同步的原实体的id
        Set<Long> materUpdateBizInfoIds = new HashSet<>(16);
        String updateEntityNumber = null;
        List<DynamicObject> updateLogs = new ArrayList<>(16);
        for(Map.Entry<Long, Set<DynamicObject>> entry : materialBizInfos.entrySet()){
            Set<DynamicObject> materUpdateBizInfos = entry.getValue();
            for (DynamicObject materUpdateBizInfo : materUpdateBizInfos) {
                // All grouped rows come from one load, so the entity name is taken from the first
                // row seen.
                if(StringUtils.isBlank(updateEntityNumber)){
                    updateEntityNumber = materUpdateBizInfo.getDynamicObjectType().getName();
                }
                Long materUpdateBizInfoId = materUpdateBizInfo.getLong("id");
                materUpdateBizInfoIds.add(materUpdateBizInfoId);
            }
        }
        // The reload includes modifytime so the log can carry the time of the sync update.
        final Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(updateEntityNumber,
    "id,masterid,createorg,modifytime,materialattr", new QFilter[]{new QFilter("id", "in", materUpdateBizInfoIds)});
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(updateEntityNumber);
        // The attribute's property metadata decides how getValue turns the stored value into text.
        IDataEntityProperty materialattrProperty = dataEntityType.findProperty("materialattr");
        for(Map.Entry<Long, Set<DynamicObject>> entry : materialBizInfos.entrySet()){
            Set<DynamicObject> materUpdateBizInfos = entry.getValue();
            for (DynamicObject materUpdateBizInfo : materUpdateBizInfos) {
                Long materUpdateBizInfoId = materUpdateBizInfo.getLong("id");
                DynamicObject updateData = datas.get(materUpdateBizInfoId);
                //异常
                if(errorMap != null && !errorMap.isEmpty() && errorMap.containsKey(materUpdateBizInfoId)){
                    String error = errorMap.get(materUpdateBizInfoId);
                    DynamicObject errorlog = setLogInfo(materUpdateBizInfo, materialattrProperty, entry.getKey(), updateEntityNumber,
                            dataEntityType.getDisplayName().getLocaleValue());
                    errorlog.set("errorinfo", error);
                    updateLogs.add(errorlog);
                }else{
                    // The reloaded row is passed first and the pre-sync row second. A null result
                    // means the displayed value did not change, so no log is written.
                    DynamicObject logInfo = recordLogInfo(updateData ,materUpdateBizInfo, "materialattr", materialattrProperty, entry.getKey(), updateEntityNumber,
                            dataEntityType.getDisplayName().getLocaleValue());
                    if(logInfo == null){
                        continue;
                    }
                    updateLogs.add(logInfo);
                }

            }
        }
        // All logs are saved in one call. If nothing changed, an empty array is passed.
        SaveServiceHelper.save(updateLogs.toArray(new DynamicObject[0]));
    }

    /**
     * Fills the common log fields from the given row. bizInfoId is the source row id, so whether
     * it goes to materialplanid or materialmftid depends on the target. For a production target,
     * the source id goes to materialplanid and the target id to materialmftid.
     */
    private static DynamicObject setLogInfo(DynamicObject materUpdateBizInfo,IDataEntityProperty materialattrProperty, Long bizInfoId,
                                                  String updateEntityNumber,String updateEntityName){
        Long materUpdateBizInfoId = materUpdateBizInfo.getLong("id");
        DynamicObject updateLog = BusinessDataServiceHelper.newDynamicObject("bd_materialattrsynclog");
        updateLog.set("propname", materialattrProperty.getDisplayName().getLocaleValue());
        updateLog.set("materialid", materUpdateBizInfo.getString("masterid.id"));
        updateLog.set("bizorg", materUpdateBizInfo.getLong("createorg.id"));
        updateLog.set("materialnumber", materUpdateBizInfo.getString("masterid.number"));
        updateLog.set("materialname", materUpdateBizInfo.getLocaleString("masterid.name").getLocaleValue());
        if("bd_materialmftinfo".equals(updateEntityNumber)){
            updateLog.set("opname", ResManager.loadKDString("计划同步生产", "MaterialAttrSyncHelper_0", "bd-sbd-business"));
            updateLog.set("materialplanid", bizInfoId);
            updateLog.set("materialmftid", materUpdateBizInfoId);
        }else if("mpdm_materialplan".equals(updateEntityNumber)){
            updateLog.set("opname", ResManager.loadKDString("生产同步计划", "MaterialAttrSyncHelper_1", "bd-sbd-business"));
            updateLog.set("materialplanid", materUpdateBizInfoId);
            updateLog.set("materialmftid", bizInfoId);
        }
        Date opdate = materUpdateBizInfo.getDate("modifytime");
        // The user of the current request is recorded as the operator.
        String userName = RequestContext.get().getUserName();
        updateLog.set("opdate", opdate);
        updateLog.set("username", userName);
        return updateLog;
    }
    /**
     * The first argument's value goes to nextvalue and the second's to prevalue, each as display
     * text from getValue with no unit.
     */
    private static DynamicObject  recordLogInfo(DynamicObject materUpdateBizInfo, DynamicObject olddata,String prop, IDataEntityProperty materialattrProperty, Long bizInfoId,
                                                String updateEntityNumber,String updateEntityName){
        DynamicObject updateLog = null;
        String oldValue = getValue(olddata,prop,materialattrProperty,null);
        String newValue = getValue(materUpdateBizInfo,prop,materialattrProperty,null);
        //比对新旧值
        if(!Objects.equals(oldValue,newValue)){
            updateLog = setLogInfo(materUpdateBizInfo,materialattrProperty, bizInfoId, updateEntityNumber, updateEntityName);
            updateLog.set("prevalue", oldValue);
            updateLog.set("nextvalue", newValue);
        }
        return updateLog;
    }

    /**
     * Turns one property of data into display text, choosing the branch by the metadata class of
     * propertyObj. A null row or an unhandled class gives "". QtyProp is tested before DecimalProp
     * so quantities take the unit-precision branch.
     */
    public static String getValue(DynamicObject data, String prop, IDataEntityProperty propertyObj,DynamicObject unit) {
        if (data == null) {
            return "";
        }
        // Base data shows the referenced object's configured display property, or "" when nothing
        // is referenced.
        if (propertyObj instanceof BasedataProp) {
            BasedataProp baseDataProp = (BasedataProp)propertyObj;
            String displayProp = baseDataProp.getDisplayProp();
            DynamicObject dobj = data.getDynamicObject(prop);
            if (dobj == null) {
                return "";
            }
            return data.getDynamicObject(prop).getString(displayProp);
        }
        if (propertyObj instanceof TextProp) {
            return data.getString(prop);
        }
        if (propertyObj instanceof DateProp || propertyObj instanceof DateTimeProp) {
            Date date = data.getDate(prop);
            if (date == null) {
                return "";
            }
            // Dates and date-times both use the pattern yyyy-MM-dd HH:mm:ss.
            return formatDateTime(date);
        }
        // Quantities need a unit, and without one the result is "". Otherwise the value is rounded
        // half up to the unit's precision, e.g. 1.235 at precision 2 gives "1.24". Zero gives "".
        if (propertyObj instanceof QtyProp){
            if(unit == null){
                return "";
            }
            BigDecimal value = data.getBigDecimal(prop).setScale(unit.getInt("precision"), BigDecimal.ROUND_HALF_UP);
            if(value != null && value.compareTo(BigDecimal.ZERO) != 0){
                return value.toString();
            }
            return "";
        }
        if (propertyObj instanceof DecimalProp){
            BigDecimal value = data.getBigDecimal(prop);
            // A zero decimal shows as "", so it compares equal to an empty value.
            if(value != null && value.compareTo(BigDecimal.ZERO) != 0){
                return value.toString();
            }
            return "";
        }
        if(propertyObj instanceof BooleanProp){
            Boolean value = data.getBoolean(prop);
            return value.toString();
        }
        // A combo value is shown as the localized name of the item whose stored value equals it.
        // No match gives "".
        if(propertyObj instanceof ComboProp){
            String value = data.getString(prop);
            List<ValueMapItem> comboItems = ((ComboProp)propertyObj).getComboItems();
            String name = "";
            for (ValueMapItem comboItem : comboItems) {
                if(comboItem.getValue().equals(value)){
                    name = comboItem.getName().getLocaleValue();
                    break;
                }
            }
            return name;
        }

        return "";
    }

    public static String formatDateTime(Date date) {
        return DATETIME.get().format(date);
    }
}
