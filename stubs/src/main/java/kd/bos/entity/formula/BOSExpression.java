// Stand-in for the host platform's class: a parsed formula, listing the fields it reads.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final Set<String> vars = new LinkedHashSet<>();

    public BOSExpression(String expression) {
        for (List<String> var : FormulaEngine.getEngine().createScript(FormulaEngine.toJexl(expression)).getVariables()) {
            vars.add(String.join(".", var));
        }
    }

    public Set<String> getVars() {
        return vars;
    }
}
