/*
 * Stand-in for the host platform's selected list row.
 */
package kd.bos.entity.datamodel;

/**
 * Keeps only the primary key and bill status; the platform's selected row holds more.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final String billStatus;

    public ListSelectedRow(Object primaryKeyValue, String billStatus) {
        this.primaryKeyValue = primaryKeyValue;
        this.billStatus = billStatus;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
