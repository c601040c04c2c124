/*
 * Lists the two date rules; getValue returns the constant's name.
 */
package kd.tmc.md.common.enums;

/**
 * 日期规则：系统生成、指定；数据中存的是常量名
 */
public enum DateRuleEnum {
    sys, specify;

    public String getValue() {
        return name();
    }
}
