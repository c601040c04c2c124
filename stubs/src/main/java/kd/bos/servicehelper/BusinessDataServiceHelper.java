/*
 * Stand-in for the host platform's business data service: gives the stored record of the
 * stand-in database, or null.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Database;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        return loadSingle(entity, "id", new QFilter[]{new QFilter("id", "=", id)});
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> records = Database.find(entity, filters);
        return records.isEmpty() ? null : records.get(0);
    }
}
