/*
 * Two values held as one key, compared by both values, so two pairs with equal parts are the same
 * key in maps and sets.
 */
package kd.bd.sbd.business.pojo;

import java.util.Objects;

/**
 * 二元组，可作为集合的键（如物料与批号）
 */
public class Pair {

    private final Object first;

    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) obj;
        // Objects.equals accepts nulls, and two nulls match. Long 1 and Integer 1 do not match, so
        // ids must be of the same boxed type.
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
