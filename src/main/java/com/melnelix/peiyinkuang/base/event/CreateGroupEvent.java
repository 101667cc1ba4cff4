package com.melnelix.peiyinkuang.base.event;

/**
 * Posted after a group was created or changed so group lists reload.
 */
public class CreateGroupEvent {
}
