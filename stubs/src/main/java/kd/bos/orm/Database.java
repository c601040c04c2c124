/*
 * Stand-in for the host platform's database: records kept in memory per entity name, each with an
 * id. The platform side saves records into it; the service helpers read and delete them.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class Database {

    private static final Map<String, List<DynamicObject>> RECORDS = new HashMap<>();

    private static long nextId = 1;

    /** Platform side: stores the record, giving it the next id when it has none. */
    public static DynamicObject save(String entity, DynamicObject record) {
        if (record.get("id") == null) {
            record.set("id", nextId++);
        }
        records(entity).add(record);
        return record;
    }

    public static List<DynamicObject> records(String entity) {
        return RECORDS.computeIfAbsent(entity, key -> new ArrayList<>());
    }

    public static List<DynamicObject> find(String entity, QFilter... filters) {
        return records(entity).stream()
                .filter(record -> Stream.of(filters).allMatch(filter -> filter.test(record)))
                .collect(Collectors.toList());
    }

    public static void delete(String entity, Object[] ids) {
        for (Object id : ids) {
            records(entity).removeIf(new QFilter("id", "=", id)::test);
        }
    }

    public static void clear() {
        RECORDS.clear();
    }

    /** A property's value; a dotted property such as currency.number goes through the nested record. */
    public static Object read(DynamicObject record, String property) {
        Object value = record;
        for (String name : property.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        return value;
    }
}
