/*
 * Reads an "XID" value from an optional class, named by TGPAMAINENTRY, using reflection only, so
 * this code works whether or not that class is present. getXid looks up the class and its
 * getDataFromTGPA(String, String) method and caches both in static fields. On each call it builds
 * a fresh instance through the nested Reflection helper and invokes the method with "XID" and an
 * empty string. Every failure path in getXid logs and returns the string "NA" instead of throwing.
 * The Reflection helpers return null after printing the stack trace.
 */
package com.tencent.gcloud.gpm.share;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 获取TGPA数据
 */
public class TGPAHelper {
    /**
     * Fully qualified name of the reflected class. getXid's newInstance call writes the same name
     * out literally, so the two must change together.
     */
    private static final String TGPAMAINENTRY = "com.tencent.kgvmp.PerformanceAdjuster";

    /**
     * Set on the first successful lookup. While the class is absent it stays null, and each getXid
     * call tries again.
     */
    private static Class<?> sTGPAClass = null;
    /**
     * Cached after a successful lookup. A NoSuchMethodException leaves it null, so the next call
     * retries the lookup.
     */
    private static Method sGetDataFromTGPAMethod = null;
    /**
     * Overwritten with a newly built object on every getXid call rather than reused.
     */
    private static Object sTGPAInstance = null;


    /**
     * Static wrappers around reflection that catch the reflection exceptions, log them and signal
     * failure by returning null.
     */
    private static class Reflection {
        /**
         * 反射获取静态字段
         * @param fullcls 类的全路径
         * @param fldname 字段名称
         * @param castTo 读取字段所用的对象
         * @return 字段值, 失败返回null
         */
        private static Object getStaticField(String fullcls, String fldname, Object castTo) {
            // Stays null when a caught exception occurs, so a null result means either that the
            // lookup failed or that the field itself held null.
            Object ret = null;
            try {
                Class<?> cls = Class.forName(fullcls);
                if (cls == null) {
                    return null;
                }

                Field fld = cls.getDeclaredField(fldname);
                if(fld == null) {
                    return null;
                }

                // setAccessible allows private fields to be read. castTo is passed to Field.get,
                // which ignores the receiver for static fields.
                fld.setAccessible(true);
                ret = fld.get(castTo);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return ret;
        }

        /*
            反射调用某个类的静态方法
         */
        private static Object invokeStaticMethod( String fullcls,
                                                  String methodname, Object [] args,
                                                  Class<?>[] paramType) {
            Object ret = null;
            try {
                Class<?> cls = Class.forName(fullcls);

                if (cls == null) {
                    return null;
                }

                Method method = cls.getDeclaredMethod(methodname, paramType);
                if(method == null) {
                    return null;
                }

                method.setAccessible(true);
                // The null receiver means only static methods can be called. An exception thrown
                // inside the target arrives as InvocationTargetException, which is logged, and
                // null is returned.
                ret = method.invoke(null, args);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                GPMLogger.e("ClassNotFoundException " + e.getMessage());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                GPMLogger.e("localNoSuchMethodException " + e.getMessage());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                GPMLogger.e("localInvocationTargetException " + e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                GPMLogger.e("localIllegalAccessException " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                GPMLogger.e("localException " + e.getMessage());
            }

            return ret;
        }

        /*
          反射创建对象
         */
        private static Object newInstance( String fullcls,
                                           Object [] args,
                                           Class<?>[] paramType) {
            try {
                Class<?> cls = Class.forName(fullcls);
                if(cls == null) {
                    return null;
                }

                // A null args array takes the no-argument Class.newInstance path. Any non-null
                // array, even an empty one, goes through getConstructor with paramType, which
                // finds only public constructors.
                if (args == null) {
                    return cls.newInstance();
                }
                Constructor<?> c = cls.getConstructor(paramType);
                if(c ==null) {
                    return null;
                }

                // args is spread as the constructor's varargs, so its length and element types
                // must match paramType.
                return c.newInstance((args));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                GPMLogger.e("Ref ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                GPMLogger.e("Ref NoSuchMethodException");
            } catch (InstantiationException e) {
                e.printStackTrace();
                GPMLogger.e("Ref InstantiationException");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                GPMLogger.e("Ref IllegalAccessException");
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                GPMLogger.e("Ref InvocationTargetException");
            } catch (Exception e) {
                e.printStackTrace();
                GPMLogger.e("Ref other exception");
            }
            return null;
        }
    }


    /**
     * 返回游戏的Xid，若TGPA不存在，返回NA
     */
    public static String getXid() {
        // Runs on the first call and on any later call after a failed lookup. Class.forName also
        // initializes the class the first time it loads.
        if(sTGPAClass == null) {
            try {
                sTGPAClass = Class.forName(TGPAMAINENTRY);
            } catch (ClassNotFoundException e) {
                GPMLogger.e("Cannot reflect PerformanceAdjuster: " + e.getMessage());
            }
        }
        if(sTGPAClass == null) {
            GPMLogger.e("cannot find: com.tencent.kgvmp.PerformanceAdjuster");
            return "NA";
        }

        if(sGetDataFromTGPAMethod == null) {
            try {
                sGetDataFromTGPAMethod = sTGPAClass.getDeclaredMethod("getDataFromTGPA", new Class<?>[]{String.class, String.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                sGetDataFromTGPAMethod = null;
                GPMLogger.e("cannot reflect getDataFromTGPA");
                return "NA";
            }
        }

        if(sGetDataFromTGPAMethod == null) {
            return "NA";
        }

        // An empty args array and empty parameter types select the public no-argument constructor,
        // through getConstructor.
        sTGPAInstance = Reflection.newInstance("com.tencent.kgvmp.PerformanceAdjuster",
                new Object[] {},
                new Class<?>[]{});

        if(sTGPAInstance == null) {
            GPMLogger.e("TGPAInstance is NULL");
            return "NA";
        }

        try {
            // Calls getDataFromTGPA("XID", ""). A non-null result is converted with
            // String.valueOf, so for example an Integer 42 becomes "42". A null result falls
            // through to "NA".
            Object ret = sGetDataFromTGPAMethod.invoke(sTGPAInstance, "XID", "");
            if(ret != null) {
                return String.valueOf(ret);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            GPMLogger.e("cannot invoke GetDataFromTGPAMethod");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            GPMLogger.e("cannot invoke GetDataFromTGPAMethod");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            GPMLogger.e("cannot invoke GetDataFromTGPAMethod");
        }

        // Reached when the invocation threw one of the caught exceptions or returned null.
        return "NA";
    }
}
