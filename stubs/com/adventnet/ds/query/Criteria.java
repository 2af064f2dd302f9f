// Stand-in for the persistence library's criteria: column, value and comparator, joined with and/or.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * Comparators, as the callers use them: EQUAL 0, LIKE 2 (SQL pattern, % and _), GREATER_EQUAL 4,
 * GREATER_THAN 5, LESS_THAN 7, IN 8 (the value is an array or a collection). A criteria is either
 * one such comparison or two criteria joined by "AND" or "OR".
 */
public class Criteria {

    public static final int EQUAL = 0;
    public static final int LIKE = 2;
    public static final int GREATER_EQUAL = 4;
    public static final int GREATER_THAN = 5;
    public static final int LESS_THAN = 7;
    public static final int IN = 8;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != EQUAL && comparator != LIKE && comparator != GREATER_EQUAL
                && comparator != GREATER_THAN && comparator != LESS_THAN && comparator != IN) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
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

    /** The values of an IN criteria. */
    public List<?> getValues() {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return Arrays.asList(value);
    }

    /** Evaluates in memory; valueOf gives the value of (table, column) for the row at hand. */
    public boolean matches(BiFunction<String, String, Object> valueOf) {
        if (operator != null) {
            return "AND".equals(operator)
                    ? left.matches(valueOf) && right.matches(valueOf)
                    : left.matches(valueOf) || right.matches(valueOf);
        }
        Object actual = valueOf.apply(column.getTableName(), column.getColumnName());
        switch (comparator) {
            case EQUAL:
                return value == null ? actual == null : same(actual, value);
            case LIKE:
                return actual != null && value != null && likePattern(value.toString()).matcher(actual.toString()).matches();
            case GREATER_EQUAL:
                return actual != null && value != null && compare(actual, value) >= 0;
            case GREATER_THAN:
                return actual != null && value != null && compare(actual, value) > 0;
            case LESS_THAN:
                return actual != null && value != null && compare(actual, value) < 0;
            default:
                for (Object v : getValues()) {
                    if (same(actual, v)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char ch : like.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + ") " + operator + " (" + right + ")";
        }
        return column + " [" + comparator + "] " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }
}
