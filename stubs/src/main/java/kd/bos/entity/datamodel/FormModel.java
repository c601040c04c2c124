/*
 * Stand-in for the host platform's form data model: header values by name and entry rows by entry
 * name; the form's layout tells which entry holds a field.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Setting a value here only stores it and marks the data changed, raising no propertyChanged for
 * the plug-ins in this stub, unlike the platform's model, where setValue does raise it.
 */
public class FormModel {

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();
    private final Map<String, String> fieldEntries = new HashMap<>();
    private boolean dataChanged;

    public FormModel(Map<String, List<String>> entryFields) {
        entryFields.forEach((entry, fields) -> fields.forEach(field -> fieldEntries.put(field, entry)));
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
        dataChanged = true;
    }

    public void setValue(String name, Object value, int row) {
        getEntryEntity(fieldEntries.get(name)).get(row).set(name, value);
        dataChanged = true;
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return entries.computeIfAbsent(entry, key -> new DynamicObjectCollection());
    }

    public int insertEntryRow(String entry, int index) {
        getEntryEntity(entry).add(index, new DynamicObject());
        dataChanged = true;
        return index;
    }

    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryEntity(entry).size());
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        dataChanged = true;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
