/*
 * Guards one value behind a lock and clones it on both set and get, so no caller shares the held
 * object; set ignores null, and get returns null until the first set.
 */
package com.syrotro.gcloud.msdk.popup.config;

import com.syrotro.gcloud.msdk.popup.base.MSDKCloneable;

public class MSDKModelHolder<T extends MSDKCloneable<T>> {

    private T t;

    private Object lock = new Object();

    public T get() {
        synchronized (lock) {
            if (t == null) {
                return null;
            }
            return t.clone();
        }
    }

    public void set(T t) {
        if (t == null) {
            return;
        } else {
            synchronized (lock) {
                this.t = t.clone();
            }
        }
    }
}
