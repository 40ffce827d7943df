/*
 * Creates, renumbers and removes tracking-number records (bd_tracknumber) for a batch of bills,
 * either one per bill header or one per entry row. autoGenerateTrackNumber drives the work:
 * dealDataByManuStrAssign and the material inventory info decide which bills or rows qualify
 * through a production strategy whose trace way includes GZ001. getSns and getSnCodeNum then build
 * each code from the lot code rule's areas, and setMaxSerialNum reserves serial numbers under a
 * distributed lock. A code already held by another record is reused rather than inserted twice.
 * Rows that stop qualifying are reported back under DELTRACKNUMBER, while a bill with an empty
 * entry collection has its records removed through deleteTrackNumber at once.
 */
package kd.bd.sbd.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.pojo.LotCodeRuleEntryInfo;
import kd.bd.sbd.business.pojo.LotCodeRuleInfo;
import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.LotCodeFormatEnum;
import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bd.sbd.enums.StatusEnum;
import kd.bd.sbd.enums.UseModeEnum;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserService;

/**
 * 跟踪号生成类。
 */
public class TrackNumberProcessor {

    /**
     * Used to log how long code generation takes and to log failures raised while building codes
     * in getSns.
     */
    private static final Log log = LogFactory.getLog(TrackNumberProcessor.class);

    /** 单据 */
    private static final String BILLS = "bills";
    /** 单据编号属性名 */
    private static final String BILL_NUMBER = "billNumber";
    /** 单据类型属性名 */
    private static final String BILL_TYPE = "billType";
    /** 单据表单名 */
    private static final String ENTITYNAME = "entityName";
    /** 单据分录名 */
    private static final String ENTRYNAME = "entryName";
    /** 序列号编码规则 */
    private static final String RULE = "rule";

    /** 物料字段名 **/
    private static final String COL_MATERIAL = "materialColName";
    /** 序号字段名  **/
    private static final String COL_SEQ = "seqColName";
    /** 库存组织字段名  **/
    private static final String COL_ORG = "storageorg";
    /** 跟踪号字段名  **/
    private static final String COL_TRACKNUMBER = "tracknumberColName";

    // 单据的分录key-编码
    private String entryEntityKey = "";
    // 单据的物料key-编码
    private String materialKey = "";

    /**
     * Production strategy assignment entity; dealDataByManuStrAssign reads its audited, enabled
     * rows for the bill entity to decide which bills or entry rows get a strategy.
     */
    public static final String ASSIGN_ENTITY = "bd_manustrassign";

    /**
     * 生成跟踪号。
     *
     * @param params
     *            api参数集合 需包含
     *            单据实体名entityName 单据分录名entryName 分录的物料字段名materialColName
     *            分录的序号字段名seqColName 分录的跟踪号字段名tracknumberColName
     *            库存组织字段名storageorg 单据编号字段名billNumber 单据类型 billType 单据对象集合bills
     *            编码规则。编码规则的key是rule，如果为空，则取当前使用的编码规则。
     * @return Map</单据主键, 跟踪号>
     * @throws KDException
     */
    public Map<String, Object> autoGenerateTrackNumber(Map params) throws KDException {
        // Keyed by bill pk string in header mode or entry pk string in entry mode, each mapped to
        // the bd_tracknumber object assigned to it. The extra key DELTRACKNUMBER holds a Set of
        // source entry ids whose records no longer qualify, gathered across all bills of the
        // batch.
        Map<String, Object> returnSN = new HashMap<>();
        // Only these four keys are checked here; the seq, track number, org, bill number and bill
        // type keys are read directly below, so callers must supply them as well.
        if (params != null && params.get(ENTITYNAME) != null && params.get(ENTRYNAME) != null
                && params.get(COL_MATERIAL) != null && params.get(BILLS) != null) {
            String entityName = params.get(ENTITYNAME).toString();
            String entryName = params.get(ENTRYNAME).toString();
            // An empty entryName selects header mode: one tracking number per bill, with the bill
            // pk written as source entry id and seq 0 on the record.
            boolean isEntry = StringUtils.isNotEmpty(entryName);
            String seqColName = params.get(COL_SEQ).toString();
            String materialColName = params.get(COL_MATERIAL).toString();
            // Column paths are dot separated. One segment means the field sits on the bill header;
            // two segments mean the field is read from each entry row using the second segment,
            // e.g. "billentry.material" reads "material" from each row.
            String[] materialCols = materialColName.split("\\.");
            String tracknumberColName = params.get(COL_TRACKNUMBER).toString();
            String[] tracknumberCols = tracknumberColName.split("\\.");
            String storageOrgColName = params.get(COL_ORG).toString();
            String[] storageOrgCols = storageOrgColName.split("\\.");
            String billNumber = params.get(BILL_NUMBER).toString();
            DynamicObject billType = (DynamicObject) params.get(BILL_TYPE);
            DynamicObject[] objects = (DynamicObject[]) params.get(BILLS);
            // A rule passed by the caller wins; otherwise getRule picks an enabled rule flagged
            // for tracking numbers, and when none exists the whole call returns null.
            DynamicObject rule = (DynamicObject) params.get(RULE);
            if (rule == null) {
                rule = getRule();
            }
            if (rule == null) {
                return null;
            }
            // Filled by dealDataByManuStrAssign with each qualifying bill id mapped to its entry
            // ids in entry mode.
            Map<Long, Map<Long, Set<Long>>> updateDataIds = new HashMap<>(16);
            // 按生产策略分配处理单据，并返回策略数据
            Map<Long, Long> orderManustrategyMap = this.dealDataByManuStrAssign(objects, updateDataIds, entityName,
                    storageOrgCols, storageOrgColName, isEntry, entryName, materialColName);

            // 一批单据需要新增的跟踪号信息
            List<DynamicObject> addTN;
            // 一个单据需要更新的跟踪号信息
            List<DynamicObject> updateTN;
            // 一批单据中生成序列号的跟踪号
            List<DynamicObject> updateTrackNumbers;
            // 单据已有跟踪号对应的分录id
            Set<String> setTrackNumbers = new HashSet<>(16);
            // Pks of bills or entry rows that qualified this pass; at the end they are subtracted
            // from setTrackNumbers to find the records to report for deletion.
            Set<String> setOrderTrackNumbers = new HashSet<>(16);
            // 单据
            DynamicObject dataEntity;
            DynamicObject entry;
            Map<String, Object> param = new HashMap<>(16);
            // 一张单据
            for (DynamicObject object : objects) {
                // These per-bill sets and the add parameter map are reused across bills, so each
                // pass starts by clearing them.
                setTrackNumbers.clear();
                setOrderTrackNumbers.clear();
                param.clear();
                dataEntity = object;
                DynamicObjectCollection billEntry = isEntry ? dataEntity.getDynamicObjectCollection(entryName) : null;
                // 查询单据当前已有跟踪号
                QFilter[] filters = new QFilter[] {
                        new QFilter("sourcebillid", "=", dataEntity.getPkValue().toString()) };
                // Loads every existing tracking number pointing at this bill and indexes it two
                // ways: by source entry id, to know whether a row already has one, and by number,
                // to find the record named in a row's track number field.
                DynamicObject[] trackNumbers = BusinessDataServiceHelper.load("bd_tracknumber",
                        "id,number,name,createorg," + "sourcebilltype,sourcebillid,sourcebillno,sourcebillentryid,"
                                + "sourcebillentryseq,trackstatus,enable,manustrategy",
                        filters);
                Map<Object, Object> mapByEntryId = new HashMap<>(trackNumbers.length);
                Map<Object, Object> mapByNumber = new HashMap<>(trackNumbers.length);
                if (trackNumbers.length > 0) {
                    for (DynamicObject trackNumber : trackNumbers) {
                        mapByEntryId.put(trackNumber.get("sourcebillentryid"), trackNumber);
                        mapByNumber.put(trackNumber.get("number"), trackNumber);
                        setTrackNumbers.add(trackNumber.get("sourcebillentryid").toString());
                    }
                }
                // An entry-mode bill with no rows keeps no tracking numbers: its records are
                // passed to deleteTrackNumber right away (referenced ones are flagged instead) and
                // the bill is skipped.
                if (isEntry && (billEntry == null || billEntry.isEmpty())) {
                    this.deleteTrackNumber(new ArrayList<>(setTrackNumbers));
                    continue;
                }
                // Header material and org are resolved only for one-segment paths; in entry mode
                // they are reread per row, so after the loops master and org hold the last row's
                // values.
                DynamicObject master =
                        materialCols.length == 1 ? getMaterialBaseInfo(dataEntity.getDynamicObject(materialCols[0]))
                                : null;
                DynamicObject org =
                        storageOrgCols.length == 1 ? dataEntity.getDynamicObject(storageOrgCols[0]) : null;

                //分录对应物料-库存组织物料信息维护中的生产策略
                Map<Object, Object> entryManuCtrl = new HashMap<>(16);
                //分录物料-库存组织组成的key对应 生产策略
                Map<Object, Object> entryManuCtrlMap = new HashMap<>(16);
                //库存组织-物料分组
                Map<Object, List<Object>> orgMaterial = new HashMap<>(16);
                //物料信息维护获取的物料生产策略信息
                Map<DynamicObject, Object> materialInventory = new LinkedHashMap<>(16);
                // 一张单据多个关联实体
                if (!isEntry && master != null && org != null) {
                    //查询物料信息维护生产策略使用
                    entryManuCtrl.put(master.getPkValue() + "_" + org.getPkValue(), "");
                    // Material master ids are grouped by org so the inventory info is queried once
                    // per org. The "" value placed in entryManuCtrl marks a material_org pair as
                    // seen but not yet backed by a GZ001 strategy.
                    List<Object> lstMaterial = orgMaterial.computeIfAbsent(org.getPkValue().toString(), k -> new ArrayList<>(1));
                    lstMaterial.add(master.getPkValue());
                } else {
                    // A header-mode bill lacking either a material or an org gets no tracking
                    // number and is skipped entirely, including the deletion diff at the end.
                    if (!isEntry) {
                        continue;
                    }
                    // Rows without a pk are ignored because tracking numbers are keyed by the
                    // entry id.
                    for (DynamicObject entryRow : billEntry) {
                        if (entryRow.getPkValue() == null) {
                            continue;
                        }
                        // With a two-segment path each row supplies its own material and org; with
                        // a one-segment path the header values apply to every row.
                        if (materialCols.length > 1) {
                            master = getMaterialBaseInfo((DynamicObject) entryRow.get(materialCols[1]));
                        }
                        if (storageOrgCols.length > 1) {
                            org = (DynamicObject) entryRow.get(storageOrgCols[1]);
                        }
                        if (master != null && org != null) {
                            //查询物料信息维护生产策略使用
                            entryManuCtrl.put(master.getPkValue() + "_" + org.getPkValue(), "");
                            List<Object> lstMaterial = orgMaterial.computeIfAbsent(org.getPkValue().toString(), k -> new ArrayList<>(4));
                            lstMaterial.add(master.getPkValue());
                        }
                    }
                }
                //以库存组织分组去查询物料信息维护中的生产策略
                for (Map.Entry<Object, List<Object>> obj : orgMaterial.entrySet()) {
                    // Limits bd_materialinventoryinfo to the records this org can see through the
                    // base-data control filter, then to audited, enabled records for the collected
                    // materials.
                    QFilter idFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", Long.parseLong(obj.getKey().toString()));
                    //过滤物料号码
                    QFilter materialFilter = new QFilter("masterid.id", "in", obj.getValue().toArray());
                    //过滤状态[状态 = 已审核]
                    QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    //启用状态  = 启用
                    QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    // loadFromCache returns records keyed by pk; each one is remembered with the
                    // org id string it was queried for, since that org id, not the record's
                    // createorg, forms the lookup key below.
                    Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                            "masterid.id,createorg.id,manustrategy,manustrategy.traceway", new QFilter[] {idFilter, materialFilter, statusFilter, enableFilter});
                    Set<Map.Entry<Object, DynamicObject>> entrySet = map.entrySet();
                    for (Map.Entry<Object, DynamicObject> invInfoEntry : entrySet) {
                        DynamicObject materialInvInfo = invInfoEntry.getValue();
                        materialInventory.put(materialInvInfo, obj.getKey());
                    }
                }

                //物料信息维护生产策略过滤--只有按订单交货的才可以生成序列号
                if (materialInventory.size() > 0) {
                    // Only strategies whose trace-way multi-select contains GZ001 count. For them
                    // the material_org key receives the strategy number, which makes it non-empty,
                    // and entryManuCtrlMap receives the strategy id to write on records. E.g.
                    // material 100 queried for org 5 fills key "100_5".
                    for (DynamicObject dynamicObject : materialInventory.keySet()) {
                        if (dynamicObject.get("manustrategy.number") != null
                                && dynamicObject.get("manustrategy.traceway") != null
                                && ((DynamicObjectCollection) dynamicObject.get("manustrategy.traceway")).size() >= 1) {
                            //多选字段("追踪方式"字段)
                            DynamicObjectCollection traceways = (DynamicObjectCollection) dynamicObject.get("manustrategy.traceway");
                            boolean isMTO = false;
                            for (DynamicObject traceway : traceways) {
                                //GZ001 = 按订单交货
                                if (traceway.get("fbasedataid.number").equals("GZ001")) {
                                    isMTO = true;
                                    break;
                                }
                            }
                            if (isMTO) {
                                //符合条件的物料和库存组织做为key保存生产策略编码
                                entryManuCtrl.put(dynamicObject.get("masterid.id") + "_" + materialInventory.get(dynamicObject), dynamicObject.get("manustrategy.number"));
                                //符合条件的物料和库存组织做为key保存生产策略id
                                entryManuCtrlMap.put(dynamicObject.get("masterid.id") + "_" + materialInventory.get(dynamicObject), dynamicObject.get("manustrategy.id"));
                            }
                        }
                    }
                }
                // Fresh lists for each bill. updateTN stays index-aligned with updateTrackNumbers
                // because the two are always appended together.
                addTN = new ArrayList<>(16);
                updateTN = new ArrayList<>(16);
                updateTrackNumbers = new ArrayList<>(16);
                // entry stays null in header mode, so a null element in addTN or updateTN stands
                // for the bill itself. Later code tests for null to pick the bill pk, seq 0 on the
                // record and seq 1 inside the code.
                entry = null;
                if (!isEntry) {
                    /* １、一张单据只生成一个跟踪号，按照下列规则 排序生成跟踪号：
                     * ① 已经配置了分单号、有跟踪号  ：更新跟踪号的单据单号字段；
                     * ② 已经配置了分单号、无跟踪号  ：更新跟踪号；
                     * ③ 未配置分单号、有跟踪号          ：更新跟踪号；
                     * ④未配置分单号、没有跟踪号   ：新增跟踪号；
                     */

                    //配置了分单号处理
                    Long orderId = Long.valueOf(dataEntity.getPkValue().toString());
                    // A strategy from the assignment takes precedence over the material inventory
                    // info. In both branches the bill is marked as qualifying before the
                    // add-or-update decision.
                    if (orderManustrategyMap.get(orderId) != null) {

                        DynamicObject track = dataEntity.getDynamicObject(tracknumberCols[0]);

                        setOrderTrackNumbers.add(dataEntity.getPkValue().toString());
                        // No record with this bill pk as source entry and an empty track field
                        // means a new code is needed. If the field names one of this bill's
                        // records, that record is repointed at the bill. A field naming a number
                        // not among them leads to neither add nor update.
                        if (mapByEntryId.get(dataEntity.getPkValue().toString()) == null && track == null) {
                            addTN.add(entry);
                        } else if (track != null && mapByNumber.get(track.get("number")) != null) {
                            DynamicObject tn = (DynamicObject) mapByNumber.get(track.get("number"));
                            tn.set("sourcebillid", dataEntity.getPkValue());
                            tn.set("sourcebillno", dataEntity.get(billNumber));
                            tn.set("sourcebillentryseq", 0);
                            tn.set("sourcebillentryid", dataEntity.getPkValue());
                            tn.set("manustrategy", orderManustrategyMap.get(orderId));
                            updateTrackNumbers.add(tn);
                            updateTN.add(entry);
                        }
                        //未配置分单号
                    } else {
                        //验证物料维护中是否配置生产策略
                        if(!entryManuCtrl.get(master.getPkValue()+"_"+org.getPkValue()).equals("")){
                            // Reached only when the material_org key holds a strategy number,
                            // meaning the inventory info has a GZ001 strategy. The rest mirrors
                            // the assignment branch but takes the strategy id from
                            // entryManuCtrlMap.
                            DynamicObject track = dataEntity.getDynamicObject(tracknumberCols[0]);

                            setOrderTrackNumbers.add(dataEntity.getPkValue().toString());
                            if (mapByEntryId.get(dataEntity.getPkValue().toString()) == null && track == null) {
                                addTN.add(entry);
                            } else if (track != null && mapByNumber.get(track.get("number")) != null) {
                                DynamicObject tn = (DynamicObject) mapByNumber.get(track.get("number"));
                                tn.set("sourcebillid", dataEntity.getPkValue());
                                tn.set("sourcebillno", dataEntity.get(billNumber));
                                tn.set("sourcebillentryseq", 0);
                                tn.set("sourcebillentryid", dataEntity.getPkValue());
                                tn.set("manustrategy", entryManuCtrlMap.get(master.getPkValue() + "_" + org.getPkValue()));
                                updateTrackNumbers.add(tn);
                                updateTN.add(entry);
                            }
                        }
                    }

                } else {
                    for (DynamicObject dynamicObject : billEntry) {
                        entry = dynamicObject;
                        if (materialCols.length > 1) {
                            master = getMaterialBaseInfo((DynamicObject) entry.get(materialCols[1]));
                        }
                        if (storageOrgCols.length > 1) {
                            org = (DynamicObject) entry.get(storageOrgCols[1]);
                        }

                        if (master != null && org != null) {
                            /* １、一张单据多个实体：
                             * ⚫ 配置分单号，更新跟踪号的分录实体的分录id/分录序号；
                             * ⚫ 未配置分单号，则按分录顺序生成跟踪号；如果已经存在跟踪号，则更新单据和分录id/分录序号等信息。
                             */
                            Long entryId = Long.valueOf(entry.getPkValue().toString());
                            // As in header mode, an entry id found in the assignment map comes
                            // first. A qualifying row is marked, then either queued for a new code
                            // (continue) or, when its track field names one of this bill's
                            // records, has that record's source bill, number, seq, entry id and
                            // strategy rewritten.
                            if (orderManustrategyMap.get(entryId) != null) {

                                setOrderTrackNumbers.add(entry.getPkValue().toString());
                                DynamicObject track = entry.getDynamicObject(tracknumberCols[1]);
                                if (mapByEntryId.get(entry.getPkValue().toString()) == null && track == null) {
                                    addTN.add(entry);
                                    continue;
                                }

                                if (track != null && mapByNumber.get(track.get("number")) != null) {
                                    DynamicObject tn = (DynamicObject) mapByNumber.get(track.get("number"));
                                    tn.set("sourcebillid", dataEntity.getPkValue());
                                    tn.set("sourcebillno", dataEntity.get(billNumber));
                                    tn.set("sourcebillentryseq", entry.get(seqColName));
                                    tn.set("sourcebillentryid", entry.getPkValue().toString());
                                    tn.set("manustrategy", orderManustrategyMap.get(entryId));
                                    updateTrackNumbers.add(tn);
                                    updateTN.add(entry);
                                }
                                //未配置分单号
                            } else {
                                //验证物料维护中是否配置生产策略
                                if(!entryManuCtrl.get(master.getPkValue()+"_"+org.getPkValue()).equals("")){
                                    setOrderTrackNumbers.add(entry.getPkValue().toString());
                                    DynamicObject track = entry.getDynamicObject(tracknumberCols[1]);
                                    if (mapByEntryId.get(entry.getPkValue().toString()) == null && track == null) {
                                        addTN.add(entry);
                                        continue;
                                    }

                                    if (track != null && mapByNumber.get(track.get("number")) != null) {
                                        DynamicObject tn = (DynamicObject) mapByNumber.get(track.get("number"));
                                        tn.set("sourcebillid", dataEntity.getPkValue());
                                        tn.set("sourcebillno", dataEntity.get(billNumber));
                                        tn.set("sourcebillentryseq", entry.get(seqColName));
                                        tn.set("sourcebillentryid", entry.getPkValue().toString());
                                        tn.set("manustrategy", entryManuCtrlMap.get(master.getPkValue() + "_" + org.getPkValue()));
                                        updateTrackNumbers.add(tn);
                                        updateTN.add(entry);
                                    }
                                }
                            }
                        }
                    }
                }

                // Code-to-record cache shared by the update and add steps of this bill, so a code
                // produced twice within one bill resolves to a single record.
                Map<String, DynamicObject> trackNumber2trackObj = new HashMap<>(16);

                //update
                if (updateTrackNumbers.size() > 0) {
                    // getSnCodeNum needs these values: the rule, a fallback material, the expected
                    // count, and the material path so each row can resolve its own material.
                    Map<String, Object> updateParam = new HashMap<>(4);
                    updateParam.put("snrule", rule);
                    updateParam.put("material", master);
                    updateParam.put("size", updateTN.size());
                    updateParam.put(ENTRYNAME, entryName);
                    updateParam.put("materialColName", materialColName);

                    long sT = System.currentTimeMillis();
                    // Existing records get fresh codes as well: getSns builds a new code for each
                    // row, which advances the stored serial again when the rule has a serial area.
                    List<String> sns = this.getSns(dataEntity, updateTN, updateParam);
                    if (sns != null && !sns.isEmpty()) {
                        Set<Object> pks = new HashSet<>(updateTrackNumbers.size());
                        long eT = System.currentTimeMillis();
                        log.info("TrackNumberProcessor-autoGenerateTrackNumber-getSns : " + (eT - sT));
                        // sns[i] belongs to updateTrackNumbers[i] because getSnCodeNum walks
                        // updateTN in order. Number and name change only when the code differs,
                        // and the pks collected here keep these same records out of the duplicate
                        // lookup.
                        for (int i = 0; i < sns.size(); i++) {
                            String number = sns.get(i);
                            DynamicObject upTrackNumber = updateTrackNumbers.get(i);
                            if (!number.equals(upTrackNumber.getString("number"))) {
                                upTrackNumber.set("number", number);
                                upTrackNumber.set("name", number);
                            }
                            pks.add(upTrackNumber.getPkValue());

                        }
                        // Looks up other records that already carry any of the new codes.
                        this.findExistTrackNumber(sns, pks, trackNumber2trackObj);

                    }
                    // Saves the repointed records with their new source fields and codes before
                    // the collision check that follows.
                    DynamicObject[] objs = new DynamicObject[updateTrackNumbers.size()];
                    SaveServiceHelper.update(updateTrackNumbers.toArray(objs));

                    //返回单据和跟踪号的更新关系，单据更新跟踪号信息
                    for (int k = 0; k < updateTN.size(); k++) {
                        // When another record already holds this code, that record is returned for
                        // the row and the row's pk leaves setOrderTrackNumbers, so it lands in
                        // DELTRACKNUMBER if it was among the bill's existing source entry ids.
                        // Otherwise the record is cached under its code, and the row gets no entry
                        // in returnSN.
                        DynamicObject updateEntry = updateTN.get(k);
                        DynamicObject upTrackNumber = updateTrackNumbers.get(k);
                        DynamicObject obj = trackNumber2trackObj.get(upTrackNumber.getString("number"));
                        if (obj != null && !obj.getPkValue().equals(upTrackNumber.getPkValue())) {

                            String pk = updateEntry == null ? dataEntity.getPkValue().toString() : updateEntry.getPkValue().toString();
                            setOrderTrackNumbers.remove(pk);
                            returnSN.put(pk, obj);
                        } else if (obj == null) {
                            trackNumber2trackObj.put(upTrackNumber.getString("number"), upTrackNumber);
                        }
                    }
                }
                //add
                if (addTN.size() > 0) {
                    // param was cleared at the top of the bill loop, so only this bill's values
                    // reach getSnCodeNum.
                    param.put("snrule", rule);
                    param.put("material", master);
                    param.put("size", addTN.size());
                    param.put(ENTRYNAME, entryName);
                    param.put("materialColName", materialColName);

                    long sT = System.currentTimeMillis();
                    List<String> sns = this.getSns(dataEntity, addTN, param);
                    if (sns != null && sns.size() > 0) {
                        long eT = System.currentTimeMillis();
                        log.info("TrackNumberProcessor-autoGenerateTrackNumber-getSns : " + (eT - sT));
                        // An empty pk set excludes nothing, so any existing record holding one of
                        // these codes is found and reused instead of inserting a second record
                        // with the same number.
                        this.findExistTrackNumber(sns, new HashSet<Object>(0), trackNumber2trackObj);
                        List<DynamicObject> objList = new ArrayList<DynamicObject>(sns.size());
                        // An id is reserved for every code, including codes that resolve to an
                        // existing record; ids[k] serves as both id and masterid of a new record.
                        long[] ids = getIds(sns.size());
                        // New records are created with the root org as creating, owning and using
                        // org, not the bill's org.
                        DynamicObject rootorg = BusinessDataServiceHelper
                                .loadSingleFromCache(OrgUnitServiceHelper.getRootOrgId(), "bos_org", "id");
                        for (int k = 0; k < addTN.size(); k++) {
                            DynamicObject addEntry = addTN.get(k);
                            DynamicObject obj = trackNumber2trackObj.get(sns.get(k));
                            // A code not yet known creates a record. A code already found, in the
                            // database or earlier in this bill, reuses that record, which is
                            // returned for the row but not saved again.
                            if (obj == null) {
                                obj = BusinessDataServiceHelper.newDynamicObject("bd_tracknumber");
                                obj.set("id", ids[k]);
                                obj.set("number", sns.get(k));
                                obj.set("name", sns.get(k));
                                obj.set("createorg", rootorg);
                                obj.set("org", rootorg);
                                obj.set("useorg", rootorg);
                                obj.set("sourcebilltype", billType);
                                obj.set("sourcebillid", dataEntity.getPkValue());
                                obj.set("sourcebillno", dataEntity.get(billNumber));
                                obj.set("sourcebillentryid",
                                        addEntry == null ? dataEntity.getPkValue() : addEntry.getPkValue());
                                obj.set("sourcebillentryseq",
                                        addEntry == null ? Integer.valueOf(0) : addEntry.get(seqColName));
                                //分单号对应策略
                                Object orderId = addEntry == null ? dataEntity.getPkValue() : addEntry.getPkValue();
                                //按当前分录取物料和库存组织
                                if (addEntry != null && materialCols.length > 1) {
                                    // For entry rows master and org are reread from addEntry,
                                    // because after the earlier loops they hold the last row's
                                    // values.
                                    master = getMaterialBaseInfo((DynamicObject) addEntry.get(materialCols[1]));
                                }
                                if (addEntry != null && storageOrgCols.length > 1) {
                                    org = (DynamicObject) addEntry.get(storageOrgCols[1]);
                                }
                                // The strategy is chosen as in the classification: first the
                                // assignment map by bill or entry id, otherwise the inventory-info
                                // strategy id for this row's material and org.
                                if (orderManustrategyMap.get(Long.valueOf(orderId.toString())) != null) {
                                    obj.set("manustrategy", orderManustrategyMap.get(Long.valueOf(orderId.toString())));
                                }else  if (master != null && org != null && !entryManuCtrl.get(master.getPkValue() + "_" + org.getPkValue()).equals("")){
                                    obj.set("manustrategy", entryManuCtrlMap.get(master.getPkValue() + "_" + org.getPkValue()));
                                }
                                // New records start with trackstatus '0', enabled and status 'C';
                                // deleteTrackNumber sets trackstatus '1' on records it cannot
                                // remove.
                                obj.set("trackstatus", '0');
                                obj.set("enable", '1');
                                obj.set("masterid", ids[k]);
                                obj.set("status", 'C');
                                objList.add(obj);
                                trackNumber2trackObj.put(sns.get(k), obj);
                            }
                            // Every added row receives an answer, whether the record is new or
                            // reused.
                            returnSN.put(addEntry == null ? dataEntity.getPkValue().toString()
                                    : addEntry.getPkValue().toString(), obj);
                        }

                        // A single batch save for all records created for this bill.
                        SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
                    } else {
                        log.info("TrackNumberProcessor-sns is null");
                    }
                }

                //diff
                setTrackNumbers.removeAll(setOrderTrackNumbers);
                // Existing source entry ids not marked as qualifying are handed back for deletion.
                // E.g. a bill with records for entries 11 and 12 where only 11 qualifies adds
                // "12". The set under DELTRACKNUMBER grows across every bill of the batch.
                if (setTrackNumbers.size() > 0) {
                    ((Set<String>) returnSN.computeIfAbsent("DELTRACKNUMBER", k -> new HashSet<String>())).addAll(setTrackNumbers);
                }
            }
            // A map is returned even when no bill produced anything, as long as a rule was found.
            return returnSN;
        }
        // 参数没有必须的项
        return null;
    }

    /**
     * 按生产策略分配处理单据，返回策略信息
     *
     * @param bills 生成跟踪号的单据信息
     * @param updateDataIds 符合分配条件的单据id及其分录id
     * @param entityName 单据实体
     * @param storageOrgCols 库存组织参数
     * @param storageOrgColName 库存组织名称
     * @param isEntry 是单据还是单据信息
     * @param entryName 分录名
     * @param materialColName 物料字段名
     * @return 单据或分录id对应的生产策略id
     */
    private Map<Long, Long> dealDataByManuStrAssign(DynamicObject[] bills,
            Map<Long, Map<Long, Set<Long>>> updateDataIds, String entityName, String[] storageOrgCols,
            String storageOrgColName, boolean isEntry, String entryName, String materialColName) {

        // 库存组织对应的生产策略
        Map<Long, Long> orgManustrategyMap = new HashMap<>();
        // Per org: the material ids listed on the assignment's entry rows, used to narrow the bill
        // query. An org with no material rows is filtered by the assignment filter alone.
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>();
        //返回的生产策略
        Map<Long, Long> orderManustrategyMap = new HashMap<>();
        // Per org: the serialized assignment filter. When several assignment rows share an org,
        // the last row read sets both the filter and the strategy.
        Map<Long, String> orgFilterMap = new HashMap<>();

        // Ids of entry rows that have an org; checked only to decide whether an entry-mode query
        // is built at all.
        Set<Long> entryids = new HashSet<>(16);

        // 主表
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityName);
        // Groups bills (header mode) or entry rows (entry mode) by org pk, each keyed by its own
        // id, so each org's assignment filter is applied only to that org's records.
        Map<Object, Map<Long, DynamicObject>> orgBillMap = new HashMap<>();

        for (DynamicObject bill : bills) {
            DynamicObject org = storageOrgCols.length == 1 ? bill.getDynamicObject(storageOrgCols[0]) : null;
            DynamicObjectCollection billEntrys = isEntry ? bill.getDynamicObjectCollection(entryName) : null;
            // 一张单据多个关联实体
            if (!isEntry && org != null) {
                Map<Long, DynamicObject> orgDatas = orgBillMap.computeIfAbsent(org.getPkValue(), k -> new HashMap<>(16));
                orgDatas.put(bill.getLong("id"), bill);
            } else {
                if (!isEntry) {
                    continue;
                }
                for (DynamicObject billEntry : billEntrys) {
                    if (billEntry.getPkValue() == null) {
                        continue;
                    }
                    // A header org path applies the header org to every row; a two-segment path
                    // reads each row's own org, and rows without one are left out.
                    if (storageOrgCols.length > 1) {
                        org = (DynamicObject) billEntry.get(storageOrgCols[1]);
                    }
                    if (org == null) {
                        continue;
                    }

                    entryids.add(billEntry.getLong("id"));
                    Map<Long, DynamicObject> orgDatas = orgBillMap.computeIfAbsent(org.getPkValue(),
                            k -> new HashMap<>(16));
                    orgDatas.put(billEntry.getLong("id"), billEntry);
                }
            }
        }

        // The select list and id filter are built once and shared by every org query. In entry
        // mode the entry id is selected too, because strategies are then keyed by entry id.
        StringBuilder selectfield = new StringBuilder("id");
        QFilter qFilter = null;
        Set<Long> ids = new HashSet<>(16);

        if (!entryids.isEmpty()) {
            // The filter starts on an empty set; inside the loop below its value is replaced by
            // each org's ids before any query runs.
            qFilter = new QFilter(entryName + '.' + "id", "in", ids);
            selectfield.append(',').append(entryName).append(".id");
        } else if (!isEntry) {
            qFilter = new QFilter("id", "in", ids);
        }
        // Entry mode with no row carrying an org has nothing to match, so an empty map is
        // returned.
        if (qFilter == null) {
            return orderManustrategyMap;
        }

        // 查询生产策略分配
        QFilter qf = new QFilter("status", "=", "C");
        // Only audited ('C'), enabled assignments for this bill entity whose strategy trace way
        // includes GZ001 are read. Selecting the assignment entry material gives one result row
        // per material.
        QFilter qf1 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter qf2 = new QFilter("demandsoure", "=", entityName);
        QFilter qf3 = new QFilter("manustrategy.traceway.fbasedataid.number", "=", "GZ001");
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ASSIGN_ENTITY,
            "createorg,manustrategy,filter_tag," + "assignentry.material", new QFilter[] {qf, qf1, qf2, qf3}, null);
        // The DataSet is closed in finally, so it is released even when reading a row fails.
        try {
            for (Row row : dataSet) {
                String filter = row.getString("filter_tag");
                // Assignments without a filter are skipped completely, so they give no strategy to
                // any org.
                if(StringUtils.isBlank(filter)) {
                    continue;
                }
                //库存组织对应策略
                Long createorg = row.getLong("createorg");
                Long manustrategy = row.getLong("manustrategy");
                orgFilterMap.put(createorg, filter);
                orgManustrategyMap.put(createorg, manustrategy);
                if (row.getLong("assignentry.material") != null
                        && row.getLong("assignentry.material") > 0) {
                    Set<Long> materialIds =
                            orgMaterialMap.computeIfAbsent(createorg, k -> new HashSet<>(16));
                    materialIds.add(row.getLong("assignentry.material"));
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // For each org group the assignment filter is compiled against the bill entity and
        // combined with the group's ids and optional materials. Every bill or entry the query
        // returns gets that org's strategy.
        for (Map.Entry<Object, Map<Long, DynamicObject>> orgDataEntry : orgBillMap.entrySet()) {
            FilterCondition filterCondition = new FilterCondition();
            Object orgId = orgDataEntry.getKey();

            Long manustrategyId = orgManustrategyMap.get(orgId);
            String filter = orgFilterMap.get(orgId);
            // Groups whose org has no usable assignment get no strategy.
            if(filter==null){
                continue;
            }
            Set<Long> materialIds = orgMaterialMap.get(orgId);

            Map<Long, DynamicObject> orderMap = orgDataEntry.getValue();
            // Sets the shared id filter to this group's ids only. It must happen before the list
            // below is built, because qFilter is added to it by reference.
            qFilter.__setValue(orderMap.keySet());

            if (!StringUtils.isBlank(filter)) {
                // Turns the stored JSON into a FilterCondition; FilterBuilder then compiles it
                // into a QFilter for the bill's main entity type, with a UserService attached.
                filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            }

            filterCondition.setFilter(filter);
            FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
            UserService userService = new UserService();
            fb.setUserService(userService);
            fb.buildFilter(false);

            QFilter qfilter = fb.getQFilter();

            List<QFilter> qFilters = new ArrayList<>(3);
            qFilters.add(qFilter);
            qFilters.add(qfilter);
            if (materialIds != null && !materialIds.isEmpty()) {
                // Matches the master id behind the bill's material field path against the
                // assignment's materials.
                qFilters.add(new QFilter(materialColName + ".masterid", "in", materialIds));
            }

            DataSet ds = QueryServiceHelper.queryDataSet(TrackNumberProcessor.class.getName(), entityName,
                    selectfield.toString(), qFilters.toArray(new QFilter[0]), null);
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // In entry mode the result key becomes the entry id instead of the bill id,
                    // and updateDataIds records the entry under its bill.
                    Long orderId = row.getLong("id");
                    if(isEntry) {
                        Map<Long, Set<Long>> entrysMap = updateDataIds.computeIfAbsent(orderId, k -> new HashMap<>(16));
                        Long entryId = row.getLong(entryName + ".id");
                        orderId = entryId;
                        entrysMap.computeIfAbsent(entryId, k -> new HashSet<>(16));

                        orderManustrategyMap.put(orderId, manustrategyId);
                    }else{
                        orderManustrategyMap.put(orderId, manustrategyId);
                    }
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }

        return orderManustrategyMap;
    }

    /**
     * Adds to trackNumber2trackObj the stored records that already hold any of the given codes.
     * Codes already in the map are not queried again, and the pks passed in are left out so a
     * record being renumbered never collides with itself. E.g. with codes A and B and A cached,
     * only B is queried.
     */
    private void findExistTrackNumber(List<String> sns, Set<Object> pks,
            Map<String, DynamicObject> trackNumber2trackObj) {
        Set<String> nums = new HashSet<>(sns.size());
        for (String num : sns) {
            if (!trackNumber2trackObj.containsKey(num)) {
                nums.add(num);
            }
        }
        if (!nums.isEmpty()) {
            QFilter qFilter = new QFilter("number", "in", nums);
            // An empty pk set adds no id condition.
            if (!pks.isEmpty()) {
                qFilter.and("id", "not in", pks);
            }
            Map<Object, DynamicObject> tracks =
                    BusinessDataServiceHelper.loadFromCache("bd_tracknumber", "id,number,name,createorg,"
                            + "sourcebilltype,sourcebillid,sourcebillno,sourcebillentryid,sourcebillentryseq,"
                            + "trackstatus,enable", new QFilter[]{qFilter});
            for (Map.Entry<Object, DynamicObject> entry : tracks.entrySet()) {
                trackNumber2trackObj.put(entry.getValue().getString("number"), entry.getValue());
            }
        }
    }

    /**
     * When masterid is loaded as an object, the record it points to is returned; otherwise the
     * given object is returned unchanged.
     */
    private DynamicObject getMaterialBaseInfo(DynamicObject master) {
        if (master.get("masterid") instanceof DynamicObject) {
            master = master.getDynamicObject("masterid");
        }
        return master;
    }

    /**
     * 修改和保存跟踪号。
     *
     * @param trackNumbers
     *            参数 Map<分录主键,Map<key,值>>：key-tnnumber,sourcebillentryreq。
     * @throws KDException
     */
    public void updateTrackNumber(Map<String, Map<String, Object>> trackNumbers) throws KDException {
        // Null or empty input does nothing.
        if (trackNumbers != null && trackNumbers.size() >= 1) {
            List<String> entryIds = new ArrayList<>(trackNumbers.size());

            for (Map.Entry<String, Map<String, Object>> entry : trackNumbers.entrySet()) {
                entryIds.add(entry.getKey());
            }
            QFilter[] filters = new QFilter[] {
                    new QFilter("sourcebillentryid", "in", entryIds) };
            DynamicObject[] objects = BusinessDataServiceHelper.load("bd_tracknumber",
                    "id,number,createorg,sourcebilltype,sourcebillno,sourcebillentryid,"
                            + "sourcebillentryseq,trackstatus,enable",
                    filters);
            List<DynamicObject> tns = new ArrayList<>(16);
            Map<String, Object> tnInfo = new HashMap<>();
            for (DynamicObject obj : objects) {
                // A record changes only when its number or seq differs from the supplied values.
                // The seq is compared against the record's string form, so supplied seq values
                // must be strings to count as equal; both keys must be present in each inner map.
                tnInfo = trackNumbers.get(obj.getString("sourcebillentryid"));
                if (tnInfo != null && (!tnInfo.get("tnnumber").equals(obj.getString("number"))
                        || !tnInfo.get("sourcebillentryreq").equals(obj.getString("sourcebillentryseq")))) {
                    // Only number and seq are written here; name keeps its old value.
                    obj.set("number", tnInfo.get("tnnumber"));
                    obj.set("sourcebillentryseq", tnInfo.get("sourcebillentryreq"));
                    tns.add(obj);
                }
            }
            DynamicObject[] objs = new DynamicObject[tns.size()];
            SaveServiceHelper.update(tns.toArray(objs));
        }
    }

    /**
     * 删除跟踪号。
     *
     * @param sourceBillEntryId
     *            跟踪号关联的分录id。
     * @return 错误信息，当前始终为 null。
     * @throws KDException
     */
    public String deleteTrackNumber(List<String> sourceBillEntryId) throws KDException {
        if (sourceBillEntryId != null && sourceBillEntryId.size() >= 1) {
            QFilter[] filters = new QFilter[] {
                    new QFilter("sourcebillentryid", "in", sourceBillEntryId) };
            DynamicObject[] objects = BusinessDataServiceHelper.load("bd_tracknumber",
                    "id,number,createorg,sourcebilltype,"
                            + "sourcebillid,sourcebillno,sourcebillentryid,sourcebillentryseq,trackstatus,enable",
                    filters);
            // No records for these entry ids, so there is nothing to delete.
            if (objects == null || objects.length == 0) {
                return null;
            }
            List<Object> toDelPks = new ArrayList<>(objects.length);
            Map<Object, DynamicObject> mapTN = new HashMap<>(objects.length);
            for (DynamicObject obj : objects) {
                toDelPks.add(obj.getPkValue());
                mapTN.put(obj.getPkValue(), obj);
            }
            BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
            List<Object> refTrackNums = new ArrayList<>(16);
            // The pks appearing as keys of the checkRef result are treated as still referenced and
            // are kept out of the delete list.
            if(objects!=null && toDelPks!=null && objects[0]!=null && toDelPks.size()>0){
                Map refrenceResult =
                        checker.checkRef((BasedataEntityType)objects[0].getDataEntityType(), toDelPks.toArray());
                // 记录存在引用的跟踪号
                if (refrenceResult.size() > 0) {
                    Iterator<Object> iterator = refrenceResult.keySet().iterator();
                    while (iterator.hasNext()) {
                        refTrackNums.add(iterator.next());
                    }
                }
            }

            // Unreferenced records are deleted; referenced ones remain and get trackstatus '1'
            // below.
            toDelPks.removeAll(refTrackNums);
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bd_tracknumber"), toDelPks.toArray());

            // 更新已被引用而未删除的跟踪号状态
            if (refTrackNums.size() > 0) {
                List<DynamicObject> updateTrackNumbers = new ArrayList<>(refTrackNums.size());
                for (int i = 0; i < refTrackNums.size(); i++) {
                    DynamicObject tn = mapTN.get(refTrackNums.get(i));
                    tn.set("trackstatus", '1');
                    updateTrackNumbers.add(tn);
                }
                if (updateTrackNumbers.size() > 0) {
                    DynamicObject[] objs = new DynamicObject[updateTrackNumbers.size()];
                    SaveServiceHelper.update(updateTrackNumbers.toArray(objs));
                }
            }
        }
        // 参数没有必须的项 或者没有找到跟踪号
        return null;
    }

    /**
     * 生成跟踪号编码
     *
     * @param dataEntity
     *            单据主体对象
     * @param updateEntrys
     *            单据分录
     * @param param
     *            参数
     * @return 跟踪号编码
     */
    private List<String> getSns(DynamicObject dataEntity, List<DynamicObject> updateEntrys,
            Map<String, Object> param) {
        // Any failure while building codes becomes a KDBizException whose message joins a
        // localized hint about the rule with the cause's message; the cause is logged first.
        List<String> listSns = new ArrayList<>(16);
        try {
            // 获取编码
            listSns = this.getSnCodeNum(dataEntity, updateEntrys, param);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("跟踪号编码生成有误，请仔细检查跟踪号编码规则。", "TrackNumberProcessor_1", "bd-sbd-business");
            log.error(msg, e);
            throw new KDBizException(msg + e.getMessage());
        }
        return listSns;
    }

    /**
     * Reserves size new long ids from the platform id generator for t_bd_tracknumber, one for each
     * generated code.
     */
    private long[] getIds(int size) {
        return DB.genLongIds("t_bd_tracknumber", size);
    }

    /**
     * 执行编码生成。
     *
     * @param dataEntity
     *            单据对象
     * @param updateEntrys
     *            单据的分录对象
     * @param returnParam
     *            参数 包含 编码规则对象“snrule”、对应物料“material”
     * @return SN.
     */
    public List<String> getSnCodeNum(DynamicObject dataEntity, List<DynamicObject> updateEntrys,
            Map<String, Object> returnParam) {
        // 编码规则
        DynamicObject snRule = (DynamicObject) returnParam.get("snrule");
        // 物料信息
        DynamicObject material = (DynamicObject) returnParam.get("material");

        // Same path rule as in autoGenerateTrackNumber: a two-segment path makes each entry supply
        // its own material, otherwise the passed material is used for every code.
        String materialColName = returnParam.get("materialColName").toString();
        String[] materialCols = materialColName.split("\\.");

        // size only presizes the result list; the method produces exactly one code for each
        // element of updateEntrys.
        int size = (int) returnParam.get("size");

        // The rule is loaded fully so its area rows are available. Each area row is keyed by its
        // lot item id, and lotItemIds keeps the rule's row order, which becomes the order of areas
        // in the code.
        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(snRule.getPkValue(), "bd_lotcoderule");
        Map<String, DynamicObject> ruleEntryMap = new HashMap<>();
        DynamicObjectCollection lotCodeRuleEntry = codeRule.getDynamicObjectCollection("entryentity");
        List<Object> lotItemIds = new ArrayList<>();
        for (DynamicObject row : lotCodeRuleEntry) {
            lotItemIds.add(row.get("lotprop.id"));
            ruleEntryMap.put(row.getString("lotprop.id"), row);
        }

        List<String> snNums = new ArrayList<>(size);
        for (DynamicObject entry : updateEntrys) {
            if (entry != null && materialCols.length > 1) {
                material = getMaterialBaseInfo(entry.getDynamicObject(materialCols[1]));
            }
            // A null element (header mode) uses seq 1 inside the code; entry rows use their own
            // seq field. The bill itself is passed as the data source, with no entry collection.
            LotCodeRuleInfo codeInfo =
                    buildCodeInfo(entry == null ? 1 : entry.getInt("seq"), lotItemIds, ruleEntryMap, dataEntity, null,
                            material, codeRule);
            codeInfo.setRuleId(codeRule.get("id"));
            codeInfo.setMatNumOnly(codeRule.getBoolean("matnumonly"));
            codeInfo.setMaterialId(material.get("id"));
            // 分组数据
            Map<Integer, LotCodeRuleInfo> codeRuleMap = new HashMap<>();
            // A one-member group keyed 0 fits setMaxSerialNum's grouped signature, so each code
            // reserves exactly one step of the serial.
            codeRuleMap.put(0, codeInfo);
            Map<String, List<Integer>> propSeqMap = new HashMap<>();

            // 判断生成结果
            if (codeInfo.isRight()) {
                List<Integer> seqs = new ArrayList<>(1);
                seqs.add(0);
                propSeqMap.put(codeRule.getString("id"), seqs);
                Integer serialNum = 0;// 流水号起始号
                // Reading and advancing the stored maximum serial runs while holding the
                // distributed lock of this name, shared by every caller that uses it.
                if (codeInfo.isHaveSerial()) {// 含有流水号
                    // 分布式锁：取流水号的起始值
                    try (DLock lock = DLock.create("bd/sbd/sncoderule")) {
                        lock.lock();
                        try {
                            serialNum = this.setMaxSerialNum(codeRuleMap, propSeqMap.values().iterator().next());
                        } catch (Exception ex) {
                            throw new KDBizException(ex.getMessage());
                        }
                    }
                }
                StringBuilder numsb = new StringBuilder();
                numsb.setLength(0);
                // 循环每一个区域，使用分隔符连接，组合编码。
                for (LotCodeRuleEntryInfo row : codeInfo.getEntry()) {
                    // Areas with an empty value are left out together with their separator; a
                    // separator is written before every area except the first one written.
                    if (StringUtils.isEmpty(row.getPropValue())) {// 属性为空，则跳过
                        continue;
                    }
                    if (numsb.length() > 0) {// 非第一区域，则增加分隔符
                        numsb.append(row.getSplitsign());
                    }
                    if (row.getPropType() == LotCodeItemTypeEnum.SEQ) {// 行号
                        numsb.append(entry == null ? 1 : entry.get("seq"));
                    } else if (row.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {// 流水号
                                                                                    // 当前流水号累加步长，数字转为字符相加会有问题。
                        serialNum += codeInfo.getStep();
                        // The step is added to the Integer before formatting. Zero padding brings
                        // the text up to the rule length, while longer values stay whole. E.g.
                        // start 0, step 1, length 4 gives "0001"; 12345 with length 4 stays
                        // "12345".
                        String seNum = serialNum.toString();
                        int max = codeInfo.getLenth() - seNum.length();
                        for (int j = 0; j < max; j++) {
                            numsb.append('0');
                        }
                        numsb.append(seNum);
                    } else { // 其它方式，需要使用生成好的结果
                        numsb.append(row.getPropValue());
                    }
                }
                snNums.add(numsb.toString());
            } else {
                // Any area error stops the whole batch, carrying the messages collected in
                // buildCodeInfo.
                throw new KDBizException(codeInfo.getMsg());
            }
        }
        return snNums;
    }

    /**
     * 每一区域信息对应一个实例，属性和编码组合
     *
     * @param seq
     *            行号
     * @param lotItemIds
     *            组成编码规则属性id
     * @param ruleEntryMap
     *            编码规则属性各项属性值
     * @param dataEntity
     *            当前数据行（表头，分录，任务） 用于批号属性字段取值
     * @param entrys
     *            当前单据所有分录 用于批号属性字段取值
     * @param material
     *            用于批号属性字段取值
     * @param lotCodeRule
     *            编码规则（表头）
     * @return 每一区域信息
     */
    private LotCodeRuleInfo buildCodeInfo(int seq, List<Object> lotItemIds, Map<String, DynamicObject> ruleEntryMap,
            DynamicObject dataEntity, DynamicObjectCollection entrys, DynamicObject material,
            DynamicObject lotCodeRule) {
        LotCodeRuleInfo codeInfo = new LotCodeRuleInfo();
        // The bill's entity name picks which mapping row of a lot item applies to this bill.
        String entityType = dataEntity.getDataEntityType().getName();

        // Items come from the cache keyed by id, and the loop follows lotItemIds so the areas keep
        // the rule's order.
        Map<Object, DynamicObject> items = getLotCodeItems(lotItemIds.toArray());
        String endValue;
        for (Object id : lotItemIds) {
            DynamicObject item = items.get(id);
            String type = item.getString("type");
            Object pvalue;
            endValue = "";
            DynamicObject ruleRow = ruleEntryMap.get(id.toString());
            LotCodeItemTypeEnum iEnum = LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(type);
            switch (iEnum) {
                case TXT:
                case DATE:
                    // Only the first mapping row for this bill entity is read. A lookup error
                    // marks the info as wrong and records the message, but the loop continues
                    // through the remaining areas so all messages are collected.
                    DynamicObjectCollection itemEntry = item.getDynamicObjectCollection("entryentity");
                    pvalue = "";
                    for (DynamicObject irow : itemEntry) {
                        // 过滤单据FormID
                        if (!irow.getString("appbill.id").equals(entityType)) {
                            continue;
                        }
                        String prop = irow.getString("billfieldid");
                        try {
                            pvalue = getLotPropValue(dataEntity, entrys, seq, prop, irow);
                        } catch (KDBizException e) {
                            codeInfo.setRight(false);
                            codeInfo.appendMsg(e.getMessage());
                        }
                        break;
                    }

                    // An empty value yields an empty area, later skipped when joining, if the item
                    // allows it; otherwise the info is marked wrong and no area entry is added for
                    // this item.
                    if (pvalue == null || StringUtils.isEmpty(pvalue.toString().trim())) {//取不到值如何处理
                        if (item.getBoolean("isnullgenlot")) {
                            endValue = "";
                        } else {//取不到值必须录入
                            codeInfo.setRight(false);
                            codeInfo.appendMsg(ResManager.loadKDString("物料【{0}】的供应链编码规则，没有获取到【{1}】属性。",
                                "LotCodeRuleProcessor_1", "bd-sbd-business", new Object[]{getMatName(material),item.getString("name")}));
                            continue;//直接跳过没有取到值的属性
                        }
                    } else {
                        if (iEnum == LotCodeItemTypeEnum.DATE) {//日期格式回写
                            // DATE values are formatted with the rule row's pattern; other types
                            // go through the use-mode cut or pad in delUseMode.
                            String format = ruleEntryMap.get(id.toString()).getString("format");//规则属性的日期格式
                            SimpleDateFormat sdf = new SimpleDateFormat(format);
                            endValue = sdf.format(pvalue);//按照规则属性的日期格式转换
                        } else {//其他类型
                            endValue = delUseMode(pvalue.toString(), ruleRow);//添加删减取值等
                        }
                    }
                    break;
                case SEQ:
                    // Line-number area: the seq text gets the same cut and pad rules, e.g. seq 7
                    // with length 3 and pad "0" on the left gives "007".
                    endValue = delUseMode(String.valueOf(seq), ruleRow);
                    break;
                // Records the serial settings for getSnCodeNum and setMaxSerialNum. With no break,
                // execution continues into CONST, so the area's value becomes the setting value,
                // and the area is kept in the joined code only when that value is non-empty.
                case SERIALNUM:// 标记流水号，后续使用
                    codeInfo.setHaveSerial(true);
                    // 流水号起始号
                    codeInfo.setSettingValue(ruleRow.getString("settingvalue"));
                    // 流水号长度
                    codeInfo.setLenth(ruleRow.getInt("length"));
                    // 当前流水号累加步长
                    codeInfo.setStep(ruleRow.getInt("step"));
                case CONST:
                    endValue = ruleRow.getString("settingvalue");
                    break;
                default:
                    break;
            }
            //大小写格式回写
            endValue = delString2LowUp(endValue, iEnum, ruleRow.getString("formatvalue"));
            // 获取编码规则属性明细值
            LotCodeRuleEntryInfo entryInfo = new LotCodeRuleEntryInfo(seq, ruleRow.getString("entrysplitsign"), iEnum, endValue,
                    ruleRow.getBoolean("isnumaccord"));
            codeInfo.getEntry().add(entryInfo);
            codeInfo.setSeq(seq);
        }
        // 计算成功时，拼接参与编码匹配的属性值
        if (codeInfo.isRight()) {
            // propCol joins the values of areas flagged isnumaccord, e.g. flagged areas "AB" and
            // "X" give "ABX". setMaxSerialNum keeps a separate counter for each propCol, so codes
            // that differ in these areas are numbered independently.
            StringBuilder sb = new StringBuilder();
            for (LotCodeRuleEntryInfo entry : codeInfo.getEntry()) {
                if (entry.isNumAccord()) {
                    sb.append(entry.getPropValue());
                }
            }
            codeInfo.setPropCol(sb.toString());
        }
        return codeInfo;
    }

    /**
     * 计算流水号，取流水号最大值，并记录当前流水号步长累加后的结果。
     *
     * @param lotCodeRuleMap
     *            分组的批号信息。key:行号。
     * @param seqs
     *            相同结果的分组，可能是一个或者多个分组。
     * @return Integer 流水号起始值。
     */
    private Integer setMaxSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, List<Integer> seqs) {
        // Only the first group member builds the key; members of one group share rule, material
        // and propCol.
        LotCodeRuleInfo info = lotCodeRuleMap.get(seqs.get(0));
        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(new QFilter("lotcoderule", "=", info.getRuleId()));
        // With matnumonly set, each material gets its own counter under the rule.
        if (info.isMatNumOnly()) {// 根据编码规则判断是否需要再加物料过滤条件
            qfilters.add(new QFilter("material", "=", info.getMaterialId()));
        }
        if (StringUtils.isNotEmpty(info.getPropCol())) {// 条件
            qfilters.add(new QFilter("accordprop", "=", info.getPropCol()));
        }
        // One counter record exists per rule, per material when matnumonly is set, and per propCol
        // when it is non-empty.
        DynamicObject maxSerialEntity = BusinessDataServiceHelper.loadSingle("bd_lotcoderule_maxserial", "id,maxserial",
                qfilters.toArray(new QFilter[qfilters.size()]));
        Integer serialNum = 0;// 当前流水号
        if (maxSerialEntity == null) {
            maxSerialEntity =
                    new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_lotcoderule_maxserial"));
            // With no counter yet, the result starts one step below the configured start, so the
            // first code, which adds a step, lands on the start. E.g. settingvalue "1", step 1:
            // returns 0 and saves 1, the first code uses 1; the next call reads 1, saves 2, and
            // its code uses 2. settingvalue must parse as an int.
            serialNum = Integer.parseInt(info.getSettingValue()) - info.getStep();
            maxSerialEntity.set("lotcoderule", info.getRuleId());
            maxSerialEntity.set("material", info.getMaterialId());
            maxSerialEntity.set("accordprop", info.getPropCol());
        } else {
            serialNum = maxSerialEntity.getInt("maxserial");
        }
        // 设置最大流水号
        int maxSerialNum = (serialNum + info.getStep() * seqs.size());
        // Stores the value reached after every seq in the group has used its step; callers add the
        // step per code themselves.
        maxSerialEntity.set("maxserial", maxSerialNum);
        // Saved while getSnCodeNum still holds the lock, so the next reader sees the advanced
        // maximum.
        SaveServiceHelper.save(new DynamicObject[]{maxSerialEntity});
        return serialNum;// 返回流水号起始号
    }

    /**
     * 供应链批号属性项，缓存
     *
     * @param ids 属性项id
     * @return 属性项id对应的属性项
     */
    private Map<Object, DynamicObject> getLotCodeItems(Object[] ids) {
        return BusinessDataServiceHelper.loadFromCache(ids, "bd_lotcodeitem");
    }

    /**
     * 获取批号属性的值 过程中对集合和基础资料进行取值
     *
     * @param dataEntity
     *            当前数据行（表头，分录，任务分录）
     * @param entrys
     *            当前分录根据行号取值，非分录对它不进行处理
     * @param seq
     *            行号
     * @param prop
     *            字段标识
     * @param irow
     *            包含了实体id
     * @return 属性值
     */
    private Object getLotPropValue(DynamicObject dataEntity, DynamicObjectCollection entrys, int seq, String prop,
            DynamicObject irow) {
        // entryentityid names the collection the field belongs to; an empty key means a header
        // field read directly from dataEntity.
        String key = irow.getString("entryentityid");
        if (StringUtils.isNotEmpty(key)) {
            if (key.equals(entryEntityKey)) {// 业务实体对应的单据分录key
                // A dotted field path starting with materialKey turns "x.y" into "x.masterid.y",
                // so the value is read from the material's master data.
                if (prop.indexOf(".") > 0 && prop.indexOf(materialKey) == 0) {// value有.分隔，且物料
                    String[] props = prop.split("\\.");
                    if (props.length == 2) {
                        prop = props[0] + ".masterid." + props[1];// 取物料的主数据
                    }
                }
                // If the bill has a property with this key, its collection replaces the passed
                // entrys. Rows are addressed by 1-based seq, so seq 3 reads element 2.
                if (dataEntity.getDataEntityType().getProperties().get(key) != null) {
                    entrys = dataEntity.getDynamicObjectCollection(key);// 重新取值
                }
                try {
                    return entrys.get(seq - 1).get(prop);
                } catch (Exception ex) {
                    throw new KDBizException(String.format(ResManager.loadKDString("批号属性解析错误，请检查批号属性%1$s字段设置是否正确。",
                            "TrackNumberProcessor_5", "bd-sbd-business"), prop));
                }
            } else {
                if (dataEntity.getDataEntityType().getProperties().get(key) != null) {
                    entrys = dataEntity.getDynamicObjectCollection(key);// 重新取值
                }
                // An empty collection yields an empty value rather than an error.
                if (entrys.size() > 0) {
                    // 当前行（分录明细）
                    try {
                        return entrys.get(seq - 1).get(prop);
                    } catch (Exception ex) {
                        throw new KDBizException(String.format(ResManager.loadKDString("批号属性解析错误，请检查批号属性%1$s字段设置是否正确。",
                            "TrackNumberProcessor_5", "bd-sbd-business"), prop));
                    }
                }
                return "";
            }
        } else {
            // Any read failure is reported as a localized hint that names the field.
            try {
                return dataEntity.get(prop);
            } catch (Exception ex) {
                throw new KDBizException(String.format(ResManager.loadKDString("批号属性解析错误，请检查批号属性%1$s字段设置是否正确。",
                    "TrackNumberProcessor_5", "bd-sbd-business"), prop));
            }
        }
    }

    /**
     * 获取物料名称
     *
     * @param material
     *            制单时的物料或者物料信息维护中的物料
     * @return 物料名称字符串
     */
    private String getMatName(DynamicObject material) {
        // Inventory-info records keep the name on their master, hence the masterid.name path for
        // that type.
        return material.getDynamicObjectType().getName().equals("bd_materialinventoryinfo")
            ? material.getString("masterid.name") : material.getString("name");
    }

    /**
     * 按规则属性的使用方式处理属性值：
     * 1：使用全部，则原值全部保留；
     * 2：使用部分，则从左向右或者从右向左进行截取；
     * 长度不足时再用补齐字符进行填充。
     *
     * @param value
     *            属性值
     * @param ruleRow
     *            规则属性明细项各属性值
     * @return 修改后的值
     */
    private String delUseMode(String value, DynamicObject ruleRow) {
        String result = "";
        int ruleLength = ruleRow.getInt("length");//规则属性的取值length
        // An attusingmode other than CUT or TOTAL yields an empty string.
        switch (UseModeEnum.getUseModeEnumEnumByValue(ruleRow.getString("attusingmode"))) {
            case CUT:
                // Worked cases with length 4: "ABCDEF" cut from the left gives "ABCD" and from the
                // right "CDEF"; "AB" padded with "0" gives "00AB", or "AB00" when addstyle is set.
                if (value.length() == ruleLength) {//规则属性的长度等于属性的长度
                    return value;
                } else if (value.length() > ruleRow.getInt("length")) {// 截取
                    if (ruleRow.getBoolean("cutstyle")) {//从左往右
                        result = value.substring(0, ruleLength);
                    } else {//从右往左
                        result = value.substring(value.length() - ruleLength, value.length());
                    }
                } else {// 长度不足时补齐
                    StringBuilder endString = new StringBuilder();
                    String settingvalue = ruleRow.getString("addchar");
                    for (int i = 0; i < ruleLength - value.length(); i++) {
                        endString.append(settingvalue);
                    }
                    if (ruleRow.getBoolean("addstyle")) {// 补在值后面
                        result = value + endString;
                    } else {
                        result = endString + value;
                    }
                }
                break;
            case TOTAL:
                result = value;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 文本和数字格式回写
     *
     * @param endValue
     *            处理后的值
     * @param iEnum
     *            属性类型
     * @param formatvalue
     *            格式编码
     * @return 返回处理后的值
     */
    private String delString2LowUp(String endValue, LotCodeItemTypeEnum iEnum, String formatvalue) {
        // An empty format code leaves the value unchanged, as do DATE values (already formatted)
        // and codes that match no known format.
        if (StringUtils.isNotEmpty(formatvalue)) {
            switch (iEnum) {
                case DATE:// 日期格式回写，值已经转化
                    break;
                default:
                    LotCodeFormatEnum key = LotCodeFormatEnum.getLotCodeFormatEnumByValue(formatvalue);
                    if (key != null) {
                        switch (key) {
                            case LOW:// 小写格式回写
                                endValue = endValue.toLowerCase();
                                break;
                            case UP:// 大写格式回写
                                endValue = endValue.toUpperCase();
                                break;
                            default:
                                break;
                        }
                    }
            }
        }
        return endValue;
    }

    private DynamicObject getRule() {
        DynamicObject rule = null;
        // Looks for enabled lot code rules flagged for tracking numbers. When several match, the
        // last one the map's iteration yields is returned.
        QFilter trackNumberFilter = new QFilter("useintracknumber", "=", '1');
        QFilter enableFilter = new QFilter("enable", "=", '1');
        Map<Object, DynamicObject> mapRule = BusinessDataServiceHelper.loadFromCache("bd_lotcoderule",
                new QFilter[] {trackNumberFilter, enableFilter});
        if (mapRule == null || mapRule.size() < 1) {
            return null;
        }
        for (DynamicObject value : mapRule.values()) {
            rule = value;
        }
        return rule;
    }
}
