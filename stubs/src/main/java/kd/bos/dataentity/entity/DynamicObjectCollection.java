/*
 * Stand-in for the host platform's collection of data records.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection(DynamicObject... rows) {
        super(List.of(rows));
    }
}
