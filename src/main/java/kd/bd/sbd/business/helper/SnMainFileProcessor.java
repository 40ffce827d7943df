/*
 * Keeps the serial-number master records of bills in bd_snmainfile. saveSnMainFile walks each bill
 * down through its entries to the rows holding the serial field, and builds one record per row
 * from values found on that row or its parents. In a new transaction it then deletes the bills'
 * old records and saves the new ones. querySnMainFiles reads the records back per bill in id
 * order, dealSnStatus changes their status through the entry row ids they point to, and
 * updateInvaccPk pairs them in id order with ids supplied per bill. findSnRows, getValue and
 * isLevel carry out the naming rule described on the class.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bd.sbd.business.pojo.Pair;
import kd.bd.sbd.enums.SnStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 序列号主档处理类：按单据的序列号行维护序列号主档 bd_snmainfile
 * <p>
 * 字段名称的取值规则：序列号行与其上级（分录行、单据头）构成取值层级。名称首段为某层级的标识或表名时，
 * 在该层级上取其余部分，如 snentity.snnumber、t_sm_snrule_entry_b.snnumber、billentry.id、im_purinbill.id；
 * 否则从序列号行起向上，在第一个含该属性（名称首段）的层级上取值，如 material、material.id、org。
 */
public class SnMainFileProcessor {

    /**
     * The entity that every query, load, save and delete in this class works on.
     */
    private static final String SN_MAINFILE = "bd_snmainfile";

    /**
     * Separates a field name's first segment, a level key or property, from the rest, as in
     * snentity.snnumber.
     */
    private static final char SPLIT = '.';

    /**
     * 查询本库保存的序列号
     *
     * @param pks
     *            单据id
     * @param status
     *            序列号状态
     * @return 与 pks 顺序一致，每张单据一个映射：序列号主档id -> (物料id, 序列号)，按保存顺序
     */
    public List<Map<Long, Pair>> querySnMainFiles(List<Object> pks, SnStatusEnum status) {
        // pks go to the in filter as an array, so a bill id of any numeric type can match.
        QFilter filter = new QFilter("billid", "in", pks.toArray());
        filter.and(new QFilter("snstatus", "=", status.getValue()));
        // Sorting by id means each bill's map below is filled, and later iterated, in ascending
        // record id.
        DynamicObjectCollection sns =
            QueryServiceHelper.query(SN_MAINFILE, "id,billid,material,number", new QFilter[] {filter}, "id");
        Map<Long, Map<Long, Pair>> billSnMap = new HashMap<>();
        for (DynamicObject sn : sns) {
            // Groups records by bill; the LinkedHashMap keeps the id order the query gave.
            billSnMap.computeIfAbsent(sn.getLong("billid"), k -> new LinkedHashMap<>()).put(sn.getLong("id"),
                new Pair(sn.getLong("material"), sn.getString("number")));
        }
        List<Map<Long, Pair>> result = new ArrayList<>(pks.size());
        for (Object pk : pks) {
            // Going through String turns Long, Integer or numeric String pks into the Long keys
            // used above. A bill without records gets its own empty map, so the result always has
            // one entry per pk, in pk order. A pk that is not numeric throws
            // NumberFormatException.
            result.add(billSnMap.getOrDefault(Long.valueOf(String.valueOf(pk)), new LinkedHashMap<>()));
        }
        return result;
    }

    /**
     * 保存序列号至本库：单据的每个序列号行一条序列号主档，单据原有的序列号主档先清除
     *
     * @param mainFields
     *            字段映射 [{metadatakey:序列号主档字段, currentmetadatakey:单据字段名称}]，可为空
     * @param material
     *            物料字段名称
     * @param sn
     *            序列号字段名称，含该字段的分录（或子分录）行即序列号行
     * @param auxpty
     *            辅助属性字段名称
     * @param mainEntryKey
     *            单据体分录id的字段名称，存入 billentryid
     * @param billSnEntryKey
     *            单据id的字段名称，存入 billid
     * @param dataEntities
     *            单据
     * @return 单据
     */
    public DynamicObject[] saveSnMainFile(List<Map<String, Object>> mainFields, String material, String sn,
        String auxpty, String mainEntryKey, String billSnEntryKey, DynamicObject[] dataEntities) {
        // Null or empty input comes back unchanged, and the store is not touched.
        if (dataEntities == null || dataEntities.length < 1) {
            return dataEntities;
        }
        // Collects each bill's pk, and below each new record's billid, so that the delete clears
        // records under either id.
        List<Object> billPks = new ArrayList<>(dataEntities.length);
        List<List<DynamicObject>> snRows = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            billPks.add(dataEntity.getPkValue());
            // An empty parent list starts the walk at the header, so every level list ends with
            // the header.
            findSnRows(dataEntity, new ArrayList<>(), sn, snRows);
        }
        List<DynamicObject> snMainFiles = new ArrayList<>(snRows.size());
        // levels holds the serial row first and then its parents up to the header, in the order
        // getValue searches them.
        for (List<DynamicObject> levels : snRows) {
            DynamicObject snMainFile = BusinessDataServiceHelper.newDynamicObject(SN_MAINFILE);
            // Mapped fields are set first, so a mapping onto number, material, auxpty, billentryid
            // or billid is overwritten by the fixed fields below.
            if (mainFields != null) {
                for (Map<String, Object> map : mainFields) {
                    snMainFile.set((String)map.get("metadatakey"), getValue(levels, (String)map.get("currentmetadatakey")));
                }
            }
            snMainFile.set("number", getValue(levels, sn));
            snMainFile.set("material", getValue(levels, material));
            snMainFile.set("auxpty", getValue(levels, auxpty));
            snMainFile.set("billentryid", getValue(levels, mainEntryKey));
            snMainFile.set("billid", getValue(levels, billSnEntryKey));
            // billSnEntryKey may resolve to an id other than the header pk; records already filed
            // under that id are deleted too.
            billPks.add(snMainFile.get("billid"));
            snMainFiles.add(snMainFile);
        }
        // requiresNew runs the delete and the save in their own transaction, so they commit or
        // roll back together, apart from the caller's transaction.
        try (TXHandle tx = TX.requiresNew("sbd_saveSnMainFile")) {
            try {
                deleteSnMainFile(billPks);
                SaveServiceHelper.save(snMainFiles.toArray(new DynamicObject[snMainFiles.size()]));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        return dataEntities;
    }

    /**
     * 根据单据id删除本库序列号
     *
     * @param billPks
     *            单据id集合
     */
    public void deleteSnMainFile(List<Object> billPks) {
        // Only ids are needed here; the records are then deleted by primary key.
        DynamicObject[] sns =
            BusinessDataServiceHelper.load(SN_MAINFILE, "id", new QFilter[] {new QFilter("billid", "in", billPks.toArray())});
        List<Object> snPks = new ArrayList<>(sns.length);
        for (DynamicObject snMainFile : sns) {
            snPks.add(snMainFile.getPkValue());
        }
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(SN_MAINFILE), snPks.toArray());
    }

    /**
     * 处理序列号状态：单据指定分录各行的序列号（billentryid 为该行id）改为新状态
     *
     * @param dataEntities
     *            单据
     * @param propMap
     *            分录标识 -> 序列号新状态（SnStatusEnum 的值）
     */
    public void dealSnStatus(DynamicObject[] dataEntities, Map<String, String> propMap) {
        // Each entry key is handled in its own pass. The pass gathers the row pks of that entry
        // across all bills, loads the records whose billentryid is among them, sets their status
        // and saves them. For example, {billentry: "B"} puts the records of every billentry row in
        // stock. No transaction is opened here, so each save commits on its own.
        for (Entry<String, String> entry : propMap.entrySet()) {
            List<Object> entryPks = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(entry.getKey())) {
                    entryPks.add(row.getPkValue());
                }
            }
            QFilter filter = new QFilter("billentryid", "in", entryPks.toArray());
            DynamicObject[] sns = BusinessDataServiceHelper.load(SN_MAINFILE, "id,snstatus", new QFilter[] {filter});
            for (DynamicObject snMainFile : sns) {
                snMainFile.set("snstatus", entry.getValue());
            }
            SaveServiceHelper.save(sns);
        }
    }

    /**
     * 更新单据序列号的当前流水号id
     *
     * @param result
     *            单据id -> 流水号id，与该单据序列号的数据顺序（保存顺序）一致
     * @param dataEntities
     *            单据
     */
    public void updateInvaccPk(Map<Long, List<Long>> result, DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Bills that have no list in result are skipped, and their records keep their
            // nowinvaccid.
            List<Long> invaccPks = result.get(dataEntity.getLong("id"));
            if (invaccPks == null) {
                continue;
            }
            QFilter filter = new QFilter("billid", "=", dataEntity.getPkValue());
            // Ordering by id gives the same save order that the ids in invaccPks follow.
            DynamicObjectCollection ids = QueryServiceHelper.query(SN_MAINFILE, "id", new QFilter[] {filter}, "id");
            List<Object> snPks = new ArrayList<>(ids.size());
            for (DynamicObject id : ids) {
                snPks.add(id.get("id"));
            }
            DynamicObject[] sns = BusinessDataServiceHelper.load(snPks.toArray(), MetadataServiceHelper.getDataEntityType(SN_MAINFILE));
            // The i-th record gets the i-th id, up to the shorter list. With 3 records and 2 ids,
            // the third record keeps its old value; ids beyond the record count are ignored.
            for (int i = 0; i < sns.length && i < invaccPks.size(); i++) {
                sns[i].set("nowinvaccid", invaccPks.get(i));
            }
            // Saved per bill, with no transaction around it.
            SaveServiceHelper.save(sns);
        }
    }

    /**
     * 收集序列号行及其取值层级（序列号行在前，单据头在后）
     */
    private void findSnRows(DynamicObject obj, List<DynamicObject> parents, String sn, List<List<DynamicObject>> snRows) {
        // Nearest level first: the object itself, then the parents already collected.
        List<DynamicObject> levels = new ArrayList<>();
        levels.add(obj);
        levels.addAll(parents);
        // Only the first segment of the serial field name decides whether this object is a serial
        // row.
        String first = sn.indexOf(SPLIT) == -1 ? sn : sn.substring(0, sn.indexOf(SPLIT));
        IDataEntityProperty snProp = obj.getDataEntityType().getProperty(first);
        // obj is a serial row when the segment names this level, as snentity does for a row whose
        // type is snentity, or when obj has a non-entry property with that name, such as snnumber.
        // The walk then stops, so rows below a serial row are never searched. A bill with no
        // matching row adds nothing, but its old records are still deleted.
        if (isLevel(obj, first) || snProp != null && !(snProp instanceof EntryProp)) {
            snRows.add(levels);
            return;
        }
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                // Each row of each entry is searched in turn, and levels is passed down as its
                // parents.
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    findSnRows(row, levels, sn, snRows);
                }
            }
        }
    }

    /**
     * 按取值规则在各层级上取字段值
     */
    private Object getValue(List<DynamicObject> levels, String name) {
        int dot = name.indexOf(SPLIT);
        String first = dot == -1 ? name : name.substring(0, dot);
        // A dotted name whose first segment names a level is read on that level without the
        // prefix: im_purinbill.id on a header with that alias reads the header's id.
        if (dot != -1) {
            for (DynamicObject level : levels) {
                if (isLevel(level, first)) {
                    return level.get(name.substring(dot + 1));
                }
            }
        }
        // Otherwise the nearest level that has the first segment as a property is read with the
        // whole name. For material.id, a row with material is read before the header is.
        for (DynamicObject level : levels) {
            if (level.getDataEntityType().getProperty(first) != null) {
                return level.get(name);
            }
        }
        // No level has the property, so the serial row is asked for the name as given.
        return levels.get(0).get(name);
    }

    /**
     * 名称是否为该层级的标识或表名
     */
    private boolean isLevel(DynamicObject level, String name) {
        DynamicObjectType type = level.getDataEntityType();
        // Matches the type name, or for an EntityType also its alias, which the class comment
        // calls the table name.
        return name.equals(type.getName()) || type instanceof EntityType && name.equals(((EntityType) type).getAlias());
    }
}
