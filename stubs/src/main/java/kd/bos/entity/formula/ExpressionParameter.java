// Stand-in for the host platform's class: a formula with the entity it reads.
package kd.bos.entity.formula;

public class ExpressionParameter {

    private final String expression;

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.expression = expression;
    }

    public BOSExpression getBOSExpression() {
        return new BOSExpression(expression);
    }
}
