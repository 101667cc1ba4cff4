package com.melnelix.peiyinkuang.dynamic.listener;

/**
 * Selection on a dynamic list. No screen reacts to it yet; the adapter only keeps it.
 */
public interface OnSelectListener {
}
