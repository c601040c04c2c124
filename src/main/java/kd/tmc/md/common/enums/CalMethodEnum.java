/*
 * Lists the rate calculation methods; isYcDeduction is true only for the exact name ycDeduction,
 * false for null.
 */
package kd.tmc.md.common.enums;

/**
 * 汇率计算方式：交叉汇率计算、指定、无、收益率曲线推导；数据中存的是常量名
 */
public enum CalMethodEnum {
    crossExRate, specify, none, ycDeduction;

    public String getValue() {
        return name();
    }

    public static boolean isYcDeduction(String value) {
        return ycDeduction.getValue().equals(value);
    }
}
