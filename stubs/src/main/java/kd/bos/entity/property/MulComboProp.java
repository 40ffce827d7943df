// Stand-in for the host platform's class: a multi-select drop-down field (",a,b,").
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
