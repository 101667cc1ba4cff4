/*
 * Ties a fragment's EventBus subscription to a lifecycle: once this observer is added to a
 * lifecycle, ON_CREATE registers the fragment with the default bus and ON_DESTROY unregisters it.
 */
package com.melnelix.peiyinkuang.base.lifecycle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import org.greenrobot.eventbus.EventBus;

public class CourseDownLifecycleObserver implements LifecycleObserver {

    private Fragment fragment;

    public CourseDownLifecycleObserver(Fragment f){
        fragment = f;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void register(){
        EventBus.getDefault().register(fragment);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void unRegister(){
        EventBus.getDefault().unregister(fragment);
    }

}
