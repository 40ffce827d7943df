// Stand-in for the host platform's ORM storage: one in-memory store per JVM, by entity and primary key, deep copies
// in and out, references kept as ids; an entity whose metadata names a table (alias) is kept in that H2 table instead.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    private DataStore() {
    }

    private static Map<Object, DynamicObject> records(String entity) {
        return STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(DynamicObjectType type, Object pk) {
        return ((DynamicProperty) type.getPrimaryKey()).convert(pk);
    }

    /** 主键是否为空（null、空串或 0） */
    public static boolean isEmpty(Object pk) {
        return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0;
    }

    private static boolean inTable(MainEntityType type) {
        return type.getAlias() != null && !type.getAlias().isEmpty();
    }

    /** 按主键读取一条记录（拷贝），不存在时为 null */
    public static synchronized DynamicObject find(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (inTable(type)) {
            List<DynamicObject> found = readTable(type, pk);
            return found.isEmpty() ? null : found.get(0);
        }
        DynamicObject stored = records(entity).get(key(type, pk));
        return stored == null ? null : stored.copy();
    }

    /** 实体的全部记录（拷贝） */
    public static synchronized List<DynamicObject> all(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (inTable(type)) {
            return readTable(type, null);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : records(entity).values()) {
            result.add(stored.copy());
        }
        return result;
    }

    /** 存有记录的实体名 */
    public static synchronized List<String> entityNames() {
        return new ArrayList<>(STORE.keySet());
    }

    /** 满足条件的记录（拷贝） */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            if (matches(obj, filters, null, null)) {
                result.add(obj);
            }
        }
        return result;
    }

    /** 新增或替换；无主键时（含分录行）分配新主键 */
    public static synchronized void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        if (isEmpty(obj.getPkValue())) {
            obj.set("id", DB.genLongId(type.getName()));
        }
        assignRows(obj);
        if (inTable(type)) {
            writeTable(type, obj);
        } else {
            records(type.getName()).put(key(type, obj.getPkValue()), obj.copy());
        }
    }

    private static void assignRows(DynamicObject obj) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (isEmpty(row.getPkValue())) {
                        row.set("id", DB.genLongId(property.getName()));
                    }
                    if (row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    assignRows(row);
                }
            }
        }
    }

    public static synchronized int delete(String entity, Object[] pks) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        int count = 0;
        for (Object pk : pks) {
            if (inTable(type)) {
                count += deleteTable(type, pk);
            } else if (records(entity).remove(key(type, pk)) != null) {
                count++;
            }
        }
        return count;
    }

    /** 记录（及当前分录行）是否满足全部条件 */
    public static boolean matches(DynamicObject obj, QFilter[] filters, String entry, DynamicObject row) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null && !filters[i].test(path -> values(obj, path, entry, row))) {
                return false;
            }
        }
        return true;
    }

    /** 属性路径的各个取值：经引用取主键，经分录或多选基础资料时每行一个；以 entry 开头的路径取当前行 */
    public static List<Object> values(DynamicObject obj, String path, String entry, DynamicObject row) {
        String[] parts = path.split("\\.");
        List<Object> out = new ArrayList<>();
        if (entry != null && parts[0].equals(entry)) {
            walk(row, parts, 1, out);
        } else {
            walk(obj, parts, 0, out);
        }
        return out;
    }

    private static void walk(Object current, String[] parts, int index, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(row, parts, index, out);
            }
        } else if (current == null || index == parts.length) {
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).getPkValue();
            } else if (current instanceof ILocaleString) {
                current = ((ILocaleString) current).getLocaleValue();
            }
            out.add(current);
        } else {
            walk(((DynamicObject) current).get(parts[index]), parts, index + 1, out);
        }
    }

    // ---- 有物理表（alias）的实体：单据头表 fid，分录表 fentryid/fid/fseq，字段按别名成列 ----

    private static DBRoute route(MainEntityType type) {
        return DBRoute.of(type.getDBRouteKey());
    }

    private static List<IDataEntityProperty> columns(DynamicObjectType type) {
        List<IDataEntityProperty> columns = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp) && property != type.getPrimaryKey() && property.getAlias() != null
                    && !"seq".equals(property.getName())) {
                columns.add(property);
            }
        }
        return columns;
    }

    private static Object column(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    private static void insert(MainEntityType type, String table, List<String> names, List<Object> values,
            DynamicObject obj) {
        for (IDataEntityProperty property : columns(obj.getDataEntityType())) {
            names.add(property.getAlias());
            values.add(column(obj.get(property.getName())));
        }
        String marks = String.join(",", Collections.nCopies(names.size(), "?"));
        DB.execute(route(type), "insert into " + table + " (" + String.join(",", names) + ") values (" + marks + ")",
                values.toArray());
    }

    private static void writeTable(MainEntityType type, DynamicObject obj) {
        deleteTable(type, obj.getPkValue());
        insert(type, type.getAlias(), new ArrayList<>(List.of("fid")), new ArrayList<>(List.of(obj.getPkValue())), obj);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                String table = ((EntityType) ((EntryProp) property).getItemType()).getAlias();
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    insert(type, table, new ArrayList<>(List.of("fentryid", "fid", "fseq")),
                            new ArrayList<>(List.of(row.getPkValue(), obj.getPkValue(), row.get("seq"))), row);
                }
            }
        }
    }

    private static int deleteTable(MainEntityType type, Object pk) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                String table = ((EntityType) ((EntryProp) property).getItemType()).getAlias();
                DB.execute(route(type), "delete from " + table + " where fid = ?", new Object[] {pk});
            }
        }
        int count = DB.query(route(type), "select count(*) from " + type.getAlias() + " where fid = ?", new Object[] {pk},
                rs -> rs.next() ? rs.getInt(1) : 0);
        DB.execute(route(type), "delete from " + type.getAlias() + " where fid = ?", new Object[] {pk});
        return count;
    }

    private static List<DynamicObject> readTable(MainEntityType type, Object pk) {
        List<DynamicObject> result = new ArrayList<>();
        String sql = "select * from " + type.getAlias() + (pk == null ? "" : " where fid = ?");
        for (Row head : DB.queryDataSet(DataStore.class.getName(), route(type), sql, pk == null ? null : new Object[] {pk})) {
            DynamicObject obj = fill(new DynamicObject(type), head, "fid");
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp) {
                    String table = ((EntityType) ((EntryProp) property).getItemType()).getAlias();
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                    for (Row entry : DB.queryDataSet(DataStore.class.getName(), route(type),
                            "select * from " + table + " where fid = ? order by fseq", new Object[] {obj.getPkValue()})) {
                        fill(rows.addNew(), entry, "fentryid").set("seq", entry.get("fseq"));
                    }
                }
            }
            result.add(obj);
        }
        return result;
    }

    private static DynamicObject fill(DynamicObject obj, Row row, String pkColumn) {
        obj.set("id", row.get(pkColumn));
        for (IDataEntityProperty property : columns(obj.getDataEntityType())) {
            obj.set(property.getName(), row.get(property.getAlias()));
        }
        return obj;
    }
}
