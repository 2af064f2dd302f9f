// Stand-in for the persistence library's criteria: column, value and comparator, joined with and/or.
package com.adventnet.ds.query;

import java.util.function.BiFunction;

/**
 * Comparators, as the callers use them: EQUAL 0, LIKE 2 (SQL pattern, % and _), GREATER_EQUAL 4,
 * GREATER_THAN 5, less than 7, IN 8 (the value is an array). A criteria is either
 * one such comparison or two criteria joined by "AND" or "OR".
 */
public class Criteria {

    public static final int EQUAL = 0;
    public static final int LIKE = 2;
    public static final int GREATER_EQUAL = 4;
    public static final int GREATER_THAN = 5;
    public static final int IN = 8;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return new Criteria(this, "OR", other);
    }

    /** "AND" or "OR" for a joined criteria, null for a single comparison. */
    public String getOperator() {
        return operator;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    /**
     * Evaluates in memory, where the callers filter only by EQUAL comparisons; valueOf gives the
     * value of (table, column) for the row at hand. Values match when their text is the same.
     */
    public boolean matches(BiFunction<String, String, Object> valueOf) {
        if (operator != null) {
            return "AND".equals(operator)
                    ? left.matches(valueOf) && right.matches(valueOf)
                    : left.matches(valueOf) || right.matches(valueOf);
        }
        Object actual = valueOf.apply(column.getTableName(), column.getColumnName());
        return value == null ? actual == null : actual != null && actual.toString().equals(value.toString());
    }
}
