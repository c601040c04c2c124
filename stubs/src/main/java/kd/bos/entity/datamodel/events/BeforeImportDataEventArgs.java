/*
 * Stand-in for the host platform's event before a record is imported: its source data and the
 * import options. The third map, which the callers leave null, is not kept here.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> otherData,
                                     Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
