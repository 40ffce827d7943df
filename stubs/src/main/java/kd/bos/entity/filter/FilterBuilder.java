// Stand-in for the host platform's class: turns a saved filter into a formula script (Excel style, as
// FormulaEngine evaluates it) or into a QFilter.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType entityType;

    private final FilterCondition condition;

    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    /** 公式脚本，如 "(billno = 'A') AND (qty > 5)"；无条件时为空串 */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (script.length() > 0) {
                script.append("or".equalsIgnoreCase(row.getLogic()) ? " OR " : " AND ");
            }
            String cp = row.getCompareType();
            List<String> values = new ArrayList<>();
            for (Object value : row.getValue()) {
                values.add(literal(row.getFieldName(), value));
            }
            script.append('(');
            if ("in".equalsIgnoreCase(cp)) {
                List<String> items = new ArrayList<>();
                values.forEach(v -> items.add(row.getFieldName() + " = " + v));
                script.append(String.join(" OR ", items));
            } else {
                script.append(row.getFieldName()).append(' ').append("!=".equals(cp) ? "<>" : cp).append(' ')
                        .append(values.isEmpty() ? "null" : values.get(0));
            }
            script.append(')');
        }
        return new String[] {script.toString()};
    }

    private String literal(String fieldName, Object value) {
        IDataEntityProperty property = entityType.findProperty(fieldName);
        String text = String.valueOf(value);
        if (property instanceof BooleanProp) {
            return String.valueOf(BooleanProp.toBoolean(text));
        }
        if (property instanceof DecimalProp || property instanceof IntegerProp || property instanceof LongProp) {
            return new BigDecimal(text).toPlainString();
        }
        return "'" + text.replace("'", "\\'") + "'";
    }

    public void buildFilter(boolean isEmptyNotFilter) {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            Object value = "in".equalsIgnoreCase(row.getCompareType()) ? row.getValue()
                    : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter next = new QFilter(row.getFieldName(), row.getCompareType(), value);
            if (qFilter == null) {
                qFilter = next;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(next);
            } else {
                qFilter.and(next);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
