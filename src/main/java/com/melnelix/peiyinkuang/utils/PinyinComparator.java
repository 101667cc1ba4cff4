package com.melnelix.peiyinkuang.utils;

import com.melnelix.peiyinkuang.txIM.model.GroupMemberModel;

import java.util.Comparator;

/**
 * Orders group members by their letter A to Z, with "#" (names without a letter) last.
 */
public class PinyinComparator<T extends GroupMemberModel> implements Comparator<T> {

    @Override
    public int compare(T o1, T o2) {
        String l1 = o1.getLetters() == null ? "#" : o1.getLetters();
        String l2 = o2.getLetters() == null ? "#" : o2.getLetters();
        if (l1.equals(l2)) {
            return 0;
        }
        if ("#".equals(l1)) {
            return 1;
        }
        if ("#".equals(l2)) {
            return -1;
        }
        return l1.compareTo(l2);
    }
}
