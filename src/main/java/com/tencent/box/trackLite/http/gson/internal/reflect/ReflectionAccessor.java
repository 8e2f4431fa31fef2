package com.tencent.box.trackLite.http.gson.internal.reflect;

import java.lang.reflect.AccessibleObject;

/**
 * Makes a field, method or constructor reachable by reflection.
 */
public abstract class ReflectionAccessor {
    public abstract void makeAccessible(AccessibleObject ao);
}
