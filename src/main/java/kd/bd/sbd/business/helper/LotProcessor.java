/*
 * Keeps lot master records (bd_lot) and lot movement tracks (bd_lotmovetrack) in step with the
 * entry rows of a batch of bills, taking the entity type of the first bill for the whole batch.
 * saveLotMaster collects material and lot-number pairs from the rows. It asks deleteLotMaster
 * which lots and tracks belong only to these bills, and keeps the lots whose material and number
 * still appear. Each row with a lot number then gets a new or reused lot, a fresh track and a row
 * field pointing at that lot, and all deletes and saves run in one new transaction. The field
 * srcLotNum carries the last outbound lot number across bills and calls, so results depend on call
 * order on one instance.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.sbd.business.pojo.Pair;
import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.MoveDirectEnum;
import kd.bd.sbd.utils.IDGenerator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LotProcessor {

    /**
     * Separates an entity prefix from a field name in a mapped path: a path without it is read
     * from the bill header, and a path with it is read from the entry row using the text after the
     * first dot.
     */
    private static final char SPLIT = '.';

    /**
     * Set on each saveLotMaster call; when true, the bills' old movement tracks are not deleted
     * before the new ones are saved.
     */
    private boolean isSecond;

    /**
     * 上一条【调出】方向轨迹的批号编码
     */
    private String srcLotNum;

    /**
     * 保存批号信息
     * 
     * @param mainFields
     *            主要同步单据字段,保存在bd_lot
     * @param moveFields
     *            主要同步移动事务轨迹单据字段，保存在bd_lotmovetrack
     * @param entryKey
     *            分录标识
     * @param isSecond
     *            是否二次保存
     * @param dataEntitys
     *            单据
     * @return 保存的单据，无需处理时返回null
     */
    public Object[] saveLotMaster(List<Map<String, Object>> mainFields, List<Map<String, Object>> moveFields,
        String entryKey, boolean isSecond, DynamicObject[] dataEntitys) {
        // 保存单据不为空
        if (dataEntitys == null || dataEntitys.length < 1) {
            // Returns before any mapping or query, so the caller gets null rather than the bills.
            return null;
        }
        this.isSecond = isSecond;

        // Each map sends a lot or track field key to the bill field path it is copied from.
        Map<String, String> mainPropMapping = buildPropMapping(mainFields);
        Map<String, String> movePropMapping = buildPropMapping(moveFields);
        // 库存调整单的调整后分录位于billentry之下
        String name = dataEntitys[0].getDataEntityType().getName();
        // Nested adjust-bill after-entries carry the outer prefix, e.g. "billentry.afterentity.f"
        // becomes "afterentity.f", which getRealPropValue then reads as "f" on the nested row; put
        // on an existing key is not a structural change, so the iteration is not disturbed.
        if ("im_adjustbill".equals(name) && "afterentity".equals(entryKey)) {
            for (Entry<String, String> entry : mainPropMapping.entrySet()) {
                String value = entry.getValue();
                // 多了前缀，需要将前缀去除
                value = value.replace("billentry.", "");
                mainPropMapping.put(entry.getKey(), value);
            }
            for (Entry<String, String> entry : movePropMapping.entrySet()) {
                String value = entry.getValue();
                // 多了前缀，需要将前缀去除
                value = value.replace("billentry.", "");
                movePropMapping.put(entry.getKey(), value);
            }
        }
        // 新增批号单据集合
        List<DynamicObject> newLotArrays = new ArrayList<>();
        // 修改批号单据集合
        List<DynamicObject> updateLotArrays = new ArrayList<>();
        // 保存批号移动事务轨迹集合
        List<DynamicObject> lotMoveArrays = new ArrayList<>();
        // 需要清理的单据pk
        List<Object> billPks = getBillPks(dataEntitys);
        // 物料字段取值
        String matProp = getRealProp(mainPropMapping, "material") + ".masterid.id";
        // 批号编码字段取值
        String lotProp = getRealProp(mainPropMapping, "number");

        // lotNums holds trimmed, non-blank numbers for the query; matLot pairs the master id with
        // the untrimmed number and also takes rows with null or blank numbers.
        Set<String> lotNums = new HashSet<>();
        Set<Pair> matLot = new HashSet<>();
        for (DynamicObject dataEntity : dataEntitys) {
            if ("im_adjustbill".equals(name) && "afterentity".equals(entryKey)) {
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection rows = entry.getDynamicObjectCollection(entryKey);
                    for (DynamicObject row : rows) {
                        matLot.add(new Pair(row.getLong(matProp), row.getString(lotProp)));
                        // 批号编码
                        String prop = row.getString(lotProp) == null ? "" : row.getString(lotProp).trim();
                        if (StringUtils.isNotEmpty(prop)) {
                            lotNums.add(prop);
                        }
                    }
                }
            } else {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(entryKey)) {
                    matLot.add(new Pair(row.getLong(matProp), row.getString(lotProp)));
                    // 批号编码
                    String prop = row.getString(lotProp) == null ? "" : row.getString(lotProp).trim();
                    if (StringUtils.isNotEmpty(prop)) {
                        lotNums.add(prop);
                    }
                }
            }
            // 需要清理的单据信息
            billPks.add(dataEntity.getPkValue());
        }

        // 批号编码为空不处理
        if (lotNums.size() < 1) {
            // When no row has a non-blank lot number, nothing is deleted or saved and the caller
            // gets null.
            return null;
        }
        // 删除，做更新的批号捎带出需要清理的批号信息
        Map<String, List<Object>> result = deleteLotMaster(billPks, true);
        // 需要删除的批号
        List<Object> toDelLotPks = result.get("bd_lot");

        // 需要更新的批号PKs
        Set<Object> lotPks = buildPks(lotNums, matLot);
        // 需要更新的批号信息
        Map<Object, DynamicObject> lotMap = buildLotMap(lotPks);
        // 更新的批号要保留
        toDelLotPks.removeAll(lotPks);

        // 批号对应的移动事务轨迹
        Map<Pair, List<DynamicObject>> lotMovesMap = buildLotMoveMap(dataEntitys, movePropMapping, lotPks);

        List<DynamicObject> moves = new ArrayList<>();
        String lotNumber = null;
        Long masterid = null;
        Object lotPk = 0;
        Pair key = null;
        long billId;
        String bizdirection;

        // Ids are generated before saving so tracks and rows can point to a new lot in the same
        // pass.
        IDGenerator idGenerator = new IDGenerator();
        for (DynamicObject dataEntity : dataEntitys) {
            billId = dataEntity.getLong("id");
            // Direction is fixed per bill, and a "0" bill's lot numbers feed srcLotNum for later
            // inbound tracks.
            bizdirection = getDirection(dataEntity);
            if ("im_adjustbill".equals(name) && "afterentity".equals(entryKey)) {
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection rows = entry.getDynamicObjectCollection(entryKey);
                    for (DynamicObject row : rows) {
                        // 不存在批号编码不处理
                        lotNumber = row.getString(lotProp);
                        if (lotNumber == null || StringUtils.isEmpty(lotNumber.trim())) {
                            continue;
                        }
                        masterid = row.getLong(matProp);
                        key = new Pair(masterid, lotNumber);
                        // 获取批号移动轨迹对象数组
                        moves = lotMovesMap.get(key);
                        // 批号编码
                        String lotNum = (String) getRealPropValue(mainPropMapping, "number", dataEntity, row);
                        // Set before buildMoveTrack, but only direction "1" tracks use it, so it
                        // affects later bills or later calls on this instance.
                        if ("0".equals(bizdirection)) {
                            srcLotNum = lotNum;
                        }

                        DynamicObject moveTrack = buildMoveTrack(movePropMapping, dataEntity, row, lotNum);
                        // 如果不存在，需要新增批号
                        if (moves == null || moves.size() < 1) {
                            lotPk = idGenerator.getGlobalId();
                            // 构建批号单据对象，只考虑新增批号情况
                            DynamicObject newLot = buildNewLot(lotPk, mainPropMapping, dataEntity, row);
                            newLotArrays.add(newLot);
                            // 移动事务轨迹
                            moves = new ArrayList<>();
                            moves.add(moveTrack);
                            // 建立批号和移动事务轨迹映射，以便一个单据多条记录时，可以复用
                            lotMovesMap.put(new Pair(newLot.getLong("material"), newLot.getString("number")), moves);
                            lotMap.put(lotPk, newLot);
                        } else {
                            // 如果存在，看是否需要更新批号
                            // 仅有一条本单据的移动轨迹时才更新批号
                            lotPk = moves.get(0).getLong("lot_id") == 0 ? moves.get(0).get("lot") : moves.get(0).get("lot_id");
                            // A lot is rewritten only when its single track belongs to this bill;
                            // a lot also tracked by another bill keeps its fields.
                            if (moves.size() == 1 && billId == moves.get(0).getLong("billid")) {
                                DynamicObject lot = lotMap.get(lotPk);
                                // 构建批号单据信息
                                DynamicObject toLot = buildLot(mainPropMapping, dataEntity, row, lot);
                                updateLotArrays.add(toLot);
                            }
                        }
                        // Track and row both point at the chosen lot, and dealMoveDirect then sets
                        // the track's direction.
                        moveTrack.set("lot", lotPk);
                        dealMoveDirect(moveTrack, movePropMapping, dataEntity, row);
                        lotMoveArrays.add(moveTrack);
                        // 更新记录中批号信息
                        row.set("lot1", lotPk);

                    }
                }
            } else {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(entryKey)) {
                    // 不存在批号编码不处理
                    lotNumber = row.getString(lotProp);
                    if (lotNumber == null || StringUtils.isEmpty(lotNumber.trim())) {
                        continue;
                    }
                    masterid = row.getLong(matProp);
                    key = new Pair(masterid, lotNumber);
                    // 获取批号移动轨迹对象数组
                    moves = lotMovesMap.get(key);
                    // 批号编码
                    String lotNum = (String) getRealPropValue(mainPropMapping, "number", dataEntity, row);
                    if ("0".equals(bizdirection)) {
                        srcLotNum = lotNum;
                    }

                    DynamicObject moveTrack = buildMoveTrack(movePropMapping, dataEntity, row, lotNum);
                    // 如果不存在，需要新增批号
                    if (moves == null || moves.size() < 1) {
                        // Same flow as the nested branch above, for ordinary entry rows.
                        lotPk = idGenerator.getGlobalId();
                        // 构建批号单据对象，只考虑新增批号情况
                        DynamicObject newLot = buildNewLot(lotPk, mainPropMapping, dataEntity, row);
                        newLotArrays.add(newLot);
                        // 移动事务轨迹
                        moves = new ArrayList<>();
                        moves.add(moveTrack);
                        // 建立批号和移动事务轨迹映射，以便一个单据多条记录时，可以复用
                        lotMovesMap.put(new Pair(newLot.getLong("material"), newLot.getString("number")), moves);
                        lotMap.put(lotPk, newLot);
                    } else {
                        // 如果存在，看是否需要更新批号
                        // 仅有一条本单据的移动轨迹时才更新批号
                        lotPk = moves.get(0).getLong("lot_id") == 0 ? moves.get(0).get("lot") : moves.get(0).get("lot_id");
                        if (moves.size() == 1 && billId == moves.get(0).getLong("billid")) {
                            DynamicObject lot = lotMap.get(lotPk);
                            // 构建批号单据信息
                            DynamicObject toLot = buildLot(mainPropMapping, dataEntity, row, lot);
                            updateLotArrays.add(toLot);
                        }
                    }
                    moveTrack.set("lot", lotPk);
                    dealMoveDirect(moveTrack, movePropMapping, dataEntity, row);
                    lotMoveArrays.add(moveTrack);
                    // 更新记录中批号信息LOT
                    row.set("lot", lotPk);
                }
            }
        }

        // 去除新建，又更新的lot
        updateLotArrays.removeAll(newLotArrays);

        // Deletes orphaned lots, then old tracks, then saves new lots, updated lots and tracks;
        // any failure marks rollback and rethrows, so none of these writes persist.
        try (TXHandle tx = TX.requiresNew("sbd_saveLotMainFile")) {
            try {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bd_lot"), result.get("bd_lot").toArray());
                // 二次保存，不删除
                if (!this.isSecond) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bd_lotmovetrack"), result.get("bd_lotmovetrack").toArray());
                }
                SaveServiceHelper.save(newLotArrays.toArray(new DynamicObject[newLotArrays.size()]));
                SaveServiceHelper.save(updateLotArrays.toArray(new DynamicObject[updateLotArrays.size()]));
                SaveServiceHelper.save(lotMoveArrays.toArray(new DynamicObject[lotMoveArrays.size()]));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // Returns the same bills, whose rows now carry lot ids.
        return dataEntitys;
    }

    /**
     * Loads full lot records so buildLot can change them, keyed by primary key for lookups by
     * track lot id.
     */
    private Map<Object, DynamicObject> buildLotMap(Set<Object> lotPks) {
        DynamicObject[] lots = BusinessDataServiceHelper.load(lotPks.toArray(), MetadataServiceHelper.getDataEntityType("bd_lot"));
        Map<Object, DynamicObject> lotMap = new HashMap<>(lots.length);
        for (DynamicObject lot : lots) {
            lotMap.put(lot.getPkValue(), lot);
        }
        return lotMap;
    }

    /**
     * 将原有的单据信息对应的批号和批号移动轨迹清除掉
     * 
     * @param billPks
     *            原单据PKs
     * @param isUpdate
     *            调用时是更新还是删除
     * @return 需要删除的单据信息
     */
    public Map<String, List<Object>> deleteLotMaster(List<Object> billPks, boolean isUpdate) {
        // 单据关联的批号PKs
        Set<Object> lotPks = new HashSet<>();
        // 需要删除的移动轨迹
        List<Object> toDelMovePks = new ArrayList<>();
        // 构建单据关联的批号PKs和移动轨迹PKs
        buildPks(lotPks, toDelMovePks, billPks);

        // 批号和对应单据的map关系
        Map<Long, Set<Long>> lotBillsMap = new HashMap<>();
        // 批号对应的所有单据
        if (lotPks.size() > 0) {
            // Loads the tracks of those lots from every bill, to learn which bills reference each
            // lot.
            QFilter filter = new QFilter("lot", "in", lotPks.toArray());
            DynamicObject[] moves = BusinessDataServiceHelper.load("bd_lotmovetrack", "id,lot,billid", new QFilter[] {filter});

            long key = 0;
            Set<Long> billPk = new HashSet<>();
            for (DynamicObject move : moves) {
                key = move.getLong("lot.id");
                billPk = lotBillsMap.get(key);
                if (billPk == null) {
                    billPk = new HashSet<>();
                    billPk.add(move.getLong("billid"));
                    lotBillsMap.put(key, billPk);
                } else {
                    billPk.add(move.getLong("billid"));
                }
            }
        }
        // 排除本次需要清理的单据后，没有其他单据引用的批号需要删除
        List<Object> toDelLotPks = new ArrayList<>();
        Set<Long> billPk = null;
        // E.g. a lot tracked by bills 1 and 2: clearing bill 1 leaves {2} and the lot is kept;
        // clearing both leaves an empty set and the lot is deleted.
        for (Entry<Long, Set<Long>> lotBillsMapEntry : lotBillsMap.entrySet()) {
            Long key = lotBillsMapEntry.getKey();
            billPk = lotBillsMapEntry.getValue();
            billPk.removeAll(billPks);
            if (billPk.size() == 0) {
                toDelLotPks.add(key);
            }
        }

        Map<String, List<Object>> result = new HashMap<>();
        result.put("bd_lot", toDelLotPks);
        result.put("bd_lotmovetrack", toDelMovePks);

        // 非更新时直接执行删除
        if (!isUpdate) {
            deleteDatas(result);
        }

        return result;
    }

    /**
     * 执行删除操作
     * 
     * @param result
     *            需要删除的批号和移动轨迹PKs
     */
    private void deleteDatas(Map<String, List<Object>> result) {
        // Both deletes share one new transaction; a failure in either rolls back both and
        // rethrows.
        try (TXHandle tx = TX.requiresNew("sbd_deleteLotMainFile")) {
            try {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bd_lot"), result.get("bd_lot").toArray());
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bd_lotmovetrack"), result.get("bd_lotmovetrack").toArray());
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Copies each mapped field from the header or row, then records the source entity, bill pk and
     * row sequence.
     */
    private DynamicObject buildMoveTrack(Map<String, String> movePropMapping, DynamicObject dataEntity, DynamicObject row, String lotNum) {
        DynamicObject moveTrack = BusinessDataServiceHelper.newDynamicObject("bd_lotmovetrack");
        for (String key : movePropMapping.keySet()) {
            moveTrack.set(key, getRealPropValue(movePropMapping, key, dataEntity, row));
        }
        // 来源单据实体
        moveTrack.set("billentity", dataEntity.getDataEntityType().getName());
        // 为了清理使用
        moveTrack.set("billid", dataEntity.getPkValue());
        // billid is what buildPks and deleteLotMaster later filter on to clear this bill's tracks.
        moveTrack.set("dseq", row.getInt("seq"));

        // 入库方向且批号与上一调出批号不同时，记录来源批号
        String bizdirection = getDirection(dataEntity);
        // E.g. an outbound bill with lot L1 sets srcLotNum to L1; a later inbound row with L2 gets
        // srclotnum L1, while an inbound row with L1 gets none.
        if (StringUtils.isNotEmpty(srcLotNum)) {
            if ("1".equals(bizdirection)) {
                if (!srcLotNum.equals(lotNum)) {
                    moveTrack.set("srclotnum", srcLotNum);
                }
            }
        }

        return moveTrack;
    }

    /**
     * 创建新增批号单据对象
     * 
     * @param lotPk
     *            批号PK
     * @param mainPropMapping
     *            主要同步单据字段关系
     * @param dataEntity
     *            当前正在调整的单据
     * @param row
     *            单据保存物料信息
     * @return 新批号单据对象信息
     */
    private DynamicObject buildNewLot(Object lotPk, Map<String, String> mainPropMapping, DynamicObject dataEntity,
        DynamicObject row) {
        // The lot gets its pre-generated id first; buildLot then fills the fields.
        DynamicObject newLot = BusinessDataServiceHelper.newDynamicObject("bd_lot");
        newLot.set("id", lotPk);

        return buildLot(mainPropMapping, dataEntity, row, newLot);
    }

    /**
     * 更新批号信息
     * 
     * @param mainPropMapping
     *            主要同步单据字段关系
     * @param dataEntity
     *            当前调整单据
     * @param row
     *            当前调整行信息
     * @param lot
     *            需要修改的批号信息
     * @return 修改的批号信息
     */
    private DynamicObject buildLot(Map<String, String> mainPropMapping, DynamicObject dataEntity, DynamicObject row, DynamicObject lot) {

        // Material is stored as the row's material master id; every other key is copied through
        // getRealPropValue.
        for (String key : mainPropMapping.keySet()) {
            if ("material".equals(key)) {
                lot.set(key, row.get(getRealProp(mainPropMapping, key) + ".masterid.id"));
            } else {
                lot.set(key, getRealPropValue(mainPropMapping, key, dataEntity, row));
            }
        }
        // 无论是创建和更新，统一更新修改人和修改时间
        lot.set("modifier", RequestContext.get().getUserId());
        lot.set("modifytime", TimeServiceHelper.now());
        // 批号状态还原为A；【有效性】C
        lot.set("lotstatus", "A");
        lot.set("enable", EnableStatusEnum.ENABLE.getValue());
        lot.set("status", "C");
        return lot;
    }

    /**
     * 在指定的单据中，构建所有关联的批号PK和移动事务PK
     * 
     * @param lotPks
     *            关联的批号PKs
     * @param toDelMovePks
     *            关联的移动事务PKs
     * @param billPks
     *            单据PKs
     */
    private void buildPks(Set<Object> lotPks, List<Object> toDelMovePks, List<Object> billPks) {
        // 过滤本次被清理的所有单据的所有移动事务
        QFilter filter = new QFilter("billid", "in", billPks.toArray());
        // A lot used by several tracks appears once in the set, while every track id is listed.
        DynamicObject[] docs = BusinessDataServiceHelper.load("bd_lotmovetrack", "id,lot", new QFilter[] {filter});
        for (DynamicObject move : docs) {
            lotPks.add(move.get("lot.id"));
            toDelMovePks.add(move.getPkValue());
        }
    }

    /**
     * 构建批号过滤条件的 需要更新的批号ids
     * 
     * @param lotNums
     *            当前单据中的批号编码
     * @param matLot
     *            当前单据中使用的物料和批号信息
     * @return 批号PK的集合
     */
    private Set<Object> buildPks(Set<String> lotNums, Set<Pair> matLot) {
        // 数据库内有效的批号PK
        Set<Object> lotPks = new HashSet<>();
        // 从批号移动事务中过滤所需的批号管理信息
        QFilter filter = new QFilter("lot.number", "in", lotNums.toArray());
        // The query matches by number alone across all materials; the pair check keeps only lots
        // whose material and number both occur in the rows, e.g. number B1 stored for materials 10
        // and 20 with rows holding only (10, B1) keeps just the lot for 10.
        DynamicObjectCollection docs =
            QueryServiceHelper.query("bd_lotmovetrack", "id,lot,lot.number,lot.material", new QFilter[] {filter});

        Pair value = null;
        for (DynamicObject move : docs) {
            // 当前单据是否修改了物料和批号信息
            value = new Pair(move.getLong("lot.material"), move.getString("lot.number"));
            if (matLot.contains(value)) {
                // 如果存在，则说明批号没有被调整
                lotPks.add(move.get("lot"));
            }
        }
        return lotPks;
    }

    /**
     * 获取单据pk集合
     * 
     * @param dataEntitys
     *            单据集合
     * @return pk数组
     */
    private List<Object> getBillPks(DynamicObject[] dataEntitys) {
        // Pk values are taken in bill order.
        List<Object> billPks = new ArrayList<>(dataEntitys.length);
        for (DynamicObject dataEntity : dataEntitys) {
            billPks.add(dataEntity.getPkValue());
        }
        return billPks;
    }

    /**
     * 处理移动方向
     */
    private void dealMoveDirect(DynamicObject moveTrack, Map<String, String> movePropMapping, DynamicObject dataEntity,
        DynamicObject row) {

        String bizdirection = getDirection(dataEntity);
        // Direction "0" marks the track as source; "1", "2" and any other value mark it as
        // destination.
        if ("0".equals(bizdirection)) {
            moveTrack.set("movedirect", MoveDirectEnum.SRC.getValue());
        } else {
            moveTrack.set("movedirect", MoveDirectEnum.DES.getValue());
        }

    }

    private boolean isException(DynamicObject entity) {
        return entity.getDataEntityType().getName().equals("im_transinbill") || (entity.getDataEntityType().getName().equals("im_transoutbill"));
    }

    /**
     * 批号对应的移动事务轨迹
     * 
     * @param dataEntitys
     *            单据
     * @param movePropMapping
     *            移动事务轨迹字段取值映射
     * @param lotPks
     *            相关批号pks
     * @return 移动事务轨迹集合
     */
    private Map<Pair, List<DynamicObject>> buildLotMoveMap(DynamicObject[] dataEntitys, Map<String, String> movePropMapping,
        Set<Object> lotPks) {
        // Without lots it returns an empty map and runs no query; otherwise tracks are grouped by
        // the lot's material id and number.
        Map<Pair, List<DynamicObject>> lotMovesMap = new HashMap<>();
        if (lotPks.size() > 0) {
            QFilter filter = new QFilter("lot", "in", lotPks.toArray());
            DynamicObject[] moves = BusinessDataServiceHelper.load("bd_lotmovetrack", "id,lot,billid", new QFilter[] {filter});

            Pair key = null;
            List<DynamicObject> mlist;
            for (DynamicObject move : moves) {
                // 物料和批号字符串构成的唯一值
                key = new Pair(move.getLong("lot.material.id"), move.getString("lot.number"));
                mlist = lotMovesMap.get(key);
                if (mlist == null) {
                    mlist = new ArrayList<>();
                    mlist.add(move);
                    lotMovesMap.put(key, mlist);
                } else {
                    mlist.add(move);
                }
            }
        }
        return lotMovesMap;
    }

    /**
     * 缓存的批号信息配置与单据字段设置的映射表
     * 
     * @param fields
     *            字段映射集合
     * @return 构建字段间的映射关系
     */
    private Map<String, String> buildPropMapping(List<Map<String, Object>> fields) {

        // If two fields share a metadatakey, the later one wins.
        Map<String, String> propMapping = new HashMap<>(fields.size());
        for (Map<String, Object> map : fields) {
            propMapping.put((String)map.get("metadatakey"), (String)map.get("currentmetadatakey"));
        }
        return propMapping;
    }

    /**
     * 获取字段取值映射方案的右取值类型 字段取值映射信息
     * 
     * @param propMapping
     *            映射方案
     * @param key
     *            所依赖的字段
     * @return 字符串
     */
    private String getRealProp(Map<String, String> propMapping, String key) {
        // Returns the text after the first dot, e.g. "a.b.c" gives "b.c"; a path without a dot is
        // returned whole, and a key missing from the mapping leaves prop null, so indexOf throws
        // NullPointerException.
        String prop = propMapping.get(key);
        if (prop.indexOf(SPLIT) == -1) {
            return prop;
        }
        return prop.substring(prop.indexOf(SPLIT) + 1);
    }

    /**
     * 获取字段映射方案内的字段真正值
     * 
     * @param propMapping
     *            字段映射方案
     * @param key
     *            字段
     * @param entity
     *            单据
     * @param entryRow
     *            分录
     * @return 字段取值
     */
    private Object getRealPropValue(Map<String, String> propMapping, String key, DynamicObject entity, DynamicObject entryRow) {
        // A path without a dot is read from the header, otherwise the text after the first dot is
        // read from the entry row.
        String prop = propMapping.get(key);
        if (prop.indexOf(SPLIT) == -1) {
            return entity.get(prop);
        }
        return entryRow.get(prop.substring(prop.indexOf(SPLIT) + 1));
    }

    /**
     * 单据的业务方向
     * 
     * @param dataEntity
     *            当前单据
     * @return 业务方向
     */
    private String getDirection(DynamicObject dataEntity) {

        // 以下单据业务方向固定为0
        String type = dataEntity.getDataEntityType().getName();
        // Four bill types are fixed at "0" and im_assembbill at "2"; every other bill takes its
        // direction from its inventory scheme.
        if (type.equals("im_materialreqbill") || type.equals("im_initbill") || type.equals("im_transapply")
            || (type.equals("im_adjustbill"))) {
            return "0";
        }
        // im_assembbill业务方向固定为2
        else if (type.equals("im_assembbill")) {
            return "2";
        }
        // 其他单据：从库存事务中获取业务方向
        DynamicObject invscheme = dataEntity.getDynamicObject("invscheme");
        if (invscheme == null) {
            // A bill of any other type without an inventory scheme cannot be given a direction, so
            // the save stops with this localized message.
            throw new KDBizException(ResManager.loadKDString("请先选择库存事务", "LotProcessor_0", "bd-sbd-business"));
        }

        // Loads the full scheme record by its pk to read its transceiver type.
        invscheme = BusinessDataServiceHelper.loadSingle(invscheme.getPkValue(), "im_invscheme");
        DynamicObject transceiverType = invscheme.getDynamicObject("transceivertype");

        // 通过收发类型获取业务方向
        return transceiverType.getString("bizdirection");
    }

}
