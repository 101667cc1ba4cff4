/*
 * Static helpers that run ObjectAnimator float-property animations on a view and supply 3D
 * rotation animations for fragment transitions. setUpRotate3dAnimation and onCreateAnimation share
 * two animation resource ids: the ids set on a transaction are the ones onCreateAnimation turns
 * into Rotate3dAnimation instances.
 */
package com.melnelix.peiyinkuang.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.fragment.app.FragmentTransaction;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.Rotate3dAnimation;

public class ObjectAnimatorUtils {

    /**
     * Uses a default duration of 100 ms.
     */
    public static void translationXAnim(final View view, float... values) {
        translationXAnim(view, 100, values);
    }

    public static void translationXAnim(final View view, int duration, float... values) {
        translationAnim(view, "translationX", duration, values);
    }

    /**
     * propertyName is for example "translationX". The view must have a matching float setter.
     */
    public static void translationAnim(final View view, final String propertyName,int duration, float... values) {
        ObjectAnimator.ofFloat(view, propertyName, values).setDuration(duration).start();
    }

    public static void translationAnim(final View view, final String propertyName,int duration
            , Animator.AnimatorListener animatorListener, float... values) {
        // The listener is added before start, so it also receives the start event.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, propertyName, values).setDuration(duration);
        objectAnimator.addListener(animatorListener);
        objectAnimator.start();
    }


    public static void setUpRotate3dAnimation(FragmentTransaction fragmentTransaction){
        fragmentTransaction.setCustomAnimations(R.anim.anim_enter_no_any, R.anim.anim_exit_no_any);
    }

    /**
     * Exit rotates 0 to 90 over 300 ms while accelerating. Enter waits 300 ms, then rotates 270 to
     * 360 over 600 ms while decelerating, so the entering view turns in after the exiting one has
     * turned away. Any other id returns null.
     */
    public static Animation onCreateAnimation(int transit, boolean enter, int animId){
        if (animId == R.anim.anim_enter_no_any) {
            Rotate3dAnimation an = new Rotate3dAnimation(270, 360, false);
            an.setDuration(600);
            an.setStartOffset(300);
            an.setFillAfter(false);
            an.setInterpolator(new DecelerateInterpolator());
            return an;
        } else if (animId == R.anim.anim_exit_no_any) {
            Rotate3dAnimation an = new Rotate3dAnimation(0, 90, true);
            an.setDuration(300);
            an.setFillAfter(false);

            an.setInterpolator(new AccelerateInterpolator());
            return an;
        }
        return null;
    }
}
