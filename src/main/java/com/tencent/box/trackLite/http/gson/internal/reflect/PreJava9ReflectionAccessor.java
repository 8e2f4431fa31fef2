package com.tencent.box.trackLite.http.gson.internal.reflect;

import java.lang.reflect.AccessibleObject;

/**
 * {@link ReflectionAccessor} for Java compilation targets prior to Java 9.
 */
final class PreJava9ReflectionAccessor extends ReflectionAccessor {
  @Override
  public void makeAccessible(AccessibleObject ao) {
    // Disables Java access checks on the given member or constructor.
    ao.setAccessible(true);
  }
}
