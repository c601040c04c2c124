/*
 * Stand-in for the host platform's query filter, evaluated on the stand-in database. Only "=" is
 * evaluated: numbers compare by value, and a property that is a number literal compares as that
 * number.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Database;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        // The platform's QFilter also takes other operators such as ">", "in" and "like"; here any
        // operator but "=" throws UnsupportedOperationException.
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("stand-in QFilter evaluates only '=': " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject record) {
        Object left = property.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(property) : Database.read(record, property);
        boolean same = left instanceof Number && value instanceof Number
                ? new BigDecimal(left.toString()).compareTo(new BigDecimal(value.toString())) == 0
                : Objects.equals(left, value);
        return same && ands.stream().allMatch(filter -> filter.test(record));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        ands.forEach(filter -> text.append(" and ").append(filter));
        return text.toString();
    }
}
