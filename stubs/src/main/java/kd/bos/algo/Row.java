// Stand-in for the host platform's class: one row of a DataSet, columns found by name ignoring case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        BigDecimal value = decimal(name);
        return value == null ? null : value.longValue();
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : BooleanProp.toBoolean(value);
    }

    private BigDecimal decimal(String name) {
        Object value = get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return DecimalProp.toDecimal(value);
    }
}
