// Stand-in for the host platform's class: flat query rows holding exactly the selected names
// ("entry.id id" aliases, a reference gives its id), one row per entry row when entry fields are used.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String[]> fields = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            fields.add(new String[] {parts[0], parts[parts.length - 1]});
            paths.add(parts[0]);
            rowType.addProperty(new DynamicProperty(parts[parts.length - 1]));
        }
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                filters[i].test(path -> {
                    paths.add(path);
                    return new ArrayList<>();
                });
            }
        }
        String entry = null;
        for (String path : paths) {
            if (entry == null && type.getProperty(path.split("\\.")[0]) instanceof EntryProp) {
                entry = path.split("\\.")[0];
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        // Every stored record of the entity is read from memory and tested by DataStore.matches,
        // whereas the platform runs the query as SQL in its database.
        for (DynamicObject obj : DataStore.all(entityName)) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entry != null) {
                rows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                if (!DataStore.matches(obj, filters, entry, row)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(rowType);
                for (String[] field : fields) {
                    List<Object> values = DataStore.values(obj, field[0], entry, row);
                    out.set(field[1], values.isEmpty() ? null : values.get(0));
                }
                result.add(out);
            }
        }
        if (orderBys != null && !orderBys.isBlank()) {
            result.sort(comparator(orderBys));
        }
        return result;
    }

    private static Comparator<DynamicObject> comparator(String orderBys) {
        Comparator<DynamicObject> comparator = null;
        for (String orderBy : orderBys.split(",")) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> sortKey(row.get(parts[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        return comparator;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Comparable sortKey(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<Row> rows = new ArrayList<>();
        DynamicObjectCollection result = query(entityName, selectFields, filters, orderBys);
        for (DynamicObject obj : result) {
            Map<String, Object> values = new HashMap<>();
            result.getDynamicObjectType().getProperties().forEach(p -> values.put(p.getName(), obj.get(p.getName())));
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
