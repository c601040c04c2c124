/*
 * Stand-in for the host platform's query service, reading the stand-in database.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Database;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !Database.find(entity, filters).isEmpty();
    }

    /** Rows holding just the named fields, under the names given, such as "currency.number". */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : Database.find(entity, filters)) {
            DynamicObject row = new DynamicObject();
            for (String field : fields.split(",")) {
                row.set(field.trim(), Database.read(record, field.trim()));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
