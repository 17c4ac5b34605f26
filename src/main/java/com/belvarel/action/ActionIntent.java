/*
 * Holds one action intent; isBlank treats a null or whitespace-only type as no intent at all.
 */
package com.belvarel.action;

/**
 * 小人的一个行动意图：类型、目标、数量与备注。
 */
public record ActionIntent(String type, String target, int count, String note) {
    public boolean isBlank() {
        return type == null || type.isBlank();
    }
}
