// Stand-in for the host platform's class: evaluates Excel-style formulas (=, <>, AND, OR) with commons-jexl3.
package kd.bos.formula;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();

    private static final Pattern STRING = Pattern.compile("'(?:\\\\.|[^'\\\\])*'");

    public static Object execExcelFormula(String expression, Map<String, Object> values) {
        return JEXL.createScript(toJexl(expression)).execute(new MapContext(values));
    }

    /** 把 Excel 风格的运算符换成 JEXL 的，字符串常量内不换 */
    public static String toJexl(String expression) {
        StringBuilder jexl = new StringBuilder();
        Matcher matcher = STRING.matcher(expression);
        int last = 0;
        while (matcher.find()) {
            jexl.append(operators(expression.substring(last, matcher.start()))).append(matcher.group());
            last = matcher.end();
        }
        return jexl.append(operators(expression.substring(last))).toString();
    }

    private static String operators(String text) {
        return text.replace("<>", "!=").replaceAll("(?<![<>!=])=(?!=)", "==")
                .replaceAll("(?i)\\bAND\\b", "&&").replaceAll("(?i)\\bOR\\b", "||");
    }

    public static JexlEngine getEngine() {
        return JEXL;
    }
}
