package com.melnelix.peiyinkuang.dynamic.listener;

/**
 * Praise on a dynamic row. Screens that do not handle it set an empty listener, so the callback
 * does nothing unless overridden.
 */
public interface DynamicItemListener {
    default void praise(int position, String praiseIden) {
    }
}
