/*
 * Stand-in for the treasury base library's bill status.
 */
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {
    SAVE("A");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
