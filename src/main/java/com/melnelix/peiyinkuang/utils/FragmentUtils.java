/*
 * Static pass-throughs that hand each fragment transaction to the utilcode FragmentUtils method of
 * the same name.
 */
package com.melnelix.peiyinkuang.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment transactions, done by the served utilcode FragmentUtils.
 */
public class FragmentUtils {

    public static void replace(FragmentManager fm, Fragment fragment, int containerId) {
        // The fully qualified name is needed because this class shares the simple name
        // FragmentUtils.
        com.blankj.utilcode.util.FragmentUtils.replace(fm, fragment, containerId);
    }

    public static void add(FragmentManager fm, Fragment fragment, int containerId) {
        com.blankj.utilcode.util.FragmentUtils.add(fm, fragment, containerId);
    }

    /**
     * In utilcode, isHide adds the fragment hidden and isAddStack puts the transaction on the back
     * stack.
     */
    public static void add(FragmentManager fm, Fragment fragment, int containerId, boolean isHide, boolean isAddStack) {
        com.blankj.utilcode.util.FragmentUtils.add(fm, fragment, containerId, isHide, isAddStack);
    }

    public static void remove(Fragment fragment) {
        com.blankj.utilcode.util.FragmentUtils.remove(fragment);
    }

    /**
     * Hides every fragment of the manager.
     */
    public static void hide(FragmentManager fm) {
        com.blankj.utilcode.util.FragmentUtils.hide(fm);
    }

    public static void show(Fragment fragment) {
        com.blankj.utilcode.util.FragmentUtils.show(fragment);
    }

    /**
     * The top fragment that is shown, or null.
     */
    public static Fragment getTopShow(FragmentManager fm) {
        return com.blankj.utilcode.util.FragmentUtils.getTopShow(fm);
    }
}
