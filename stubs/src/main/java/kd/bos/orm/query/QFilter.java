// Stand-in for the host platform's class: a query condition; values compare as the host's database would
// (booleans as '1'/'0', chars as strings, numbers by value, references by id).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private Object value;

    /** 后续条件：{"and"/"or", QFilter} */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /**
     * 求值：valuesOf 给出属性路径在当前数据上的各个取值（经分录时每行一个），任一取值满足即满足；后续条件依次 and/or
     */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = property != null && valuesOf.apply(property).stream().anyMatch(this::matches);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(valuesOf);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object fieldValue) {
        switch (cp) {
            case "=":
                return compare(fieldValue, value) == 0;
            case "!=":
            case "<>":
                return fieldValue != null && compare(fieldValue, value) != 0;
            case ">":
                return compare(fieldValue, value) > 0;
            case ">=":
                return compare(fieldValue, value) >= 0;
            case "<":
                return fieldValue != null && compare(fieldValue, value) < 0;
            case "<=":
                return fieldValue != null && compare(fieldValue, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(v -> compare(fieldValue, v) == 0);
            case "not in":
                return fieldValue != null && values(value).stream().noneMatch(v -> compare(fieldValue, v) == 0);
            case "like":
                Object text = normalize(fieldValue);
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return text != null && text.toString().matches(regex);
            default:
                // Only the types above are handled; others, like "is null", throw here though the
                // platform's QFilter accepts them.
                throw new UnsupportedOperationException("compare type " + cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** 比较，空值小于一切；一方为数值时另一方按数值比较 */
    private static int compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
