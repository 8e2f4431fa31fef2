/*
 * Grants reflective access by turning off Java language access checks on the given member.
 */
package com.tencent.estvbc.http.gson.internal.reflect;

import java.lang.reflect.AccessibleObject;

final class PreJava9ReflectionAccessor extends ReflectionAccessor {
    @Override public void makeAccessible(AccessibleObject ao) {
        ao.setAccessible(true);
    }
}
