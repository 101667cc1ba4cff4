// Stand-in for MobSDK (com.mob): the outcome of an SDK operation.
package com.mob;

public abstract class OperationCallback<T> {
    public void onComplete(T data) {
    }

    public void onFailure(Throwable t) {
    }
}
