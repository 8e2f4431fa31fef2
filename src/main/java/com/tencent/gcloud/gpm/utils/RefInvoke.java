package com.tencent.gcloud.gpm.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 使用反射，方便通过类名、方法名、参数以及参数类型来获取方法或者属性，然后使用invoke调用Method或者get/set相应变量<br/><br/><br/>
 * 使用反射调用的方式：<br/>
 * 1）case one<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;调用方法：invokeMethod(String className, ...)<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;当我们知道某个类的全名，需要调用这个类某个方法时，则调用此方法<br/>
 * 2）case two<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;调用方法：invokeMethod(Class objClass, ...)<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;当我们手里已经拿到某个类的Class，需要调用这个类内部某方法时，则调用此方法<br/>
 * 3）case three<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;调用静态方法：invokeStaticMethod(...)<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;当我们需要调用某个类某静态方法时候，调用此方法<br/>
 * 4）case four<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;获取某个类的属性值：get/setFieldObject(...)<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;当我们需要修改某个类的内部属性，比如替换mInstrumentation对象时，可以使用此方法<br/>
 */
public class RefInvoke {
    /**
     * @see RefInvoke#invokeMethod(String, String, Object, Class[], Object[])
     */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] paramTypes, Object[] paramValues) throws SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException, IllegalAccessException {
        // Class.forName uses the caller's class loader and initializes the class.
        Class<?> objectClass = Class.forName(className);
        // getMethod finds only public methods, inherited ones included. A null type array matches
        // a no-argument method.
        Method method = objectClass.getMethod(methodName, paramTypes);
        // A null receiver works only for static methods. Calling an instance method this way
        // throws NullPointerException.
        return method.invoke(null, paramValues);
    }

    /**
     * 根据类的全名，调用其中某个方法
     * @param className     类的全名
     * @param methodName    方法名
     * @param receiver      方法需要作用在哪个对象上
     * @param paramTypes    方法参数类型Class数组
     * @param paramValues    方法参数Object的数据
     * @return              方法运行结束后的返回值
     * @throws SecurityException            安全异常
     * @throws IllegalArgumentException     参数异常
     * @throws NoSuchMethodException        没有方法异常
     * @throws InvocationTargetException    调用方法异常
     * @throws ClassNotFoundException       类找不到异常
     * @throws IllegalAccessException       私有方法异常
     */
    public static Object invokeMethod(String className, String methodName, Object receiver, Class<?>[] paramTypes, Object[] paramValues) throws SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException, IllegalAccessException {
        Class<?> objectClass = Class.forName(className);
        // Only public methods are found. Parameter types must match exactly; subtypes are not
        // searched.
        Method method = objectClass.getMethod(methodName, paramTypes);
        // For an instance method, receiver must be an instance of the class. Exceptions thrown by
        // the target arrive wrapped in InvocationTargetException.
        return method.invoke(receiver, paramValues);
    }

    /**
     * 把已有的类类型直接通过反射调用
     */
    public static Object invokeMethod(Class<?> objClass, String methodName, Object receiver, Class<?>[] paramTypes, Object[] paramValues) throws SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException, IllegalAccessException {
        // The same lookup rules apply as for the name-based overload, minus the class loading.
        Method method = objClass.getMethod(methodName, paramTypes);
        return method.invoke(receiver, paramValues);
    }

    /**
     * Resolves the Method without invoking it, so the caller can cache it and reuse it.
     */
    public static Method getMethod(String className, String methodName,  Class<?>[] paramTypes) throws SecurityException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException, IllegalAccessException {
        Class<?> objectClass = Class.forName(className);
        return objectClass.getMethod(methodName, paramTypes);
    }


    /**
     * 获取对象的属性值
     * @param className     类的全名
     * @param object        获取属性值所属的对象
     * @param fieldName     属性名
     * @return              属性所对应的值
     * @throws SecurityException                安全异常
     * @throws ClassNotFoundException           没有找到类(通过类全名)
     * @throws NoSuchFieldException             没有找到属性
     * @throws IllegalArgumentException         参数异常
     * @throws IllegalAccessException           当应用程序试图通过反射方法设置某个无法访问字段的字段时抛出。
     */
    public static Object getFieldObject(String className, Object object, String fieldName) throws SecurityException, ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Class<?> objectClass = Class.forName(className);
        // getDeclaredField sees fields of any access. Unlike getMethod, it sees only fields
        // declared in that exact class, not inherited ones.
        Field field = objectClass.getDeclaredField(fieldName);
        // Lifts Java access checks so that private fields can be read.
        field.setAccessible(true);
        // object may be null only for a static field. Primitive values come back boxed.
        return field.get(object);
    }

    /**
     * 获取静态属性
     * @param className     类来源
     * @param fieldName     属性名
     */
    public static Object getStaticFieldObject(String className, String fieldName) throws SecurityException, ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // 获取当前类的Class
        Class<?> objectClass = Class.forName(className);
        // 反射获取到需要读取的属性
        Field field = objectClass.getDeclaredField(fieldName);
        // 忽略访问权限，否则private变量也没办法get到
        field.setAccessible(true);
        // 取静态属性的值
        return field.get(null);
    }

    /**
     * 动态地替换某个类中的某个属性
     * @param className     类的全名
     * @param fieldName     属性名(变量名)
     * @param object        需要替换的哪一个类的对象
     * @param fieldValue    替换的值是一个啥
     * @throws SecurityException                                    安全异常
     * @throws ClassNotFoundException                               没有找到类异常
     * @throws NoSuchFieldException                                 没有找到属性异常
     * @throws IllegalArgumentException                             参数异常
     * @throws IllegalAccessException                               当应用程序试图通过反射方法设置某个无法访问字段的字段时抛出。
     */
    public static void setFieldObject(String className, String fieldName,
                                      Object object, Object fieldValue) throws SecurityException, ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // 获取当前类的Class
        Class<?> objectClass = Class.forName(className);
        // 反射获取到需要修改的属性
        Field field = objectClass.getDeclaredField(fieldName);
        // 设置值，忽略访问权限，否则private变量也没办法被修改
        field.setAccessible(true);
        // 对当前需要修改对象的属性赋予替换值
        field.set(object, fieldValue);
    }

    /**
     * 替换类里的静态字段
     */
    public static void setStaticFieldObject(String className, String fieldName, Object fieldValue)
            throws SecurityException, ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // 获取当前类的Class
        Class<?> objectClass = Class.forName(className);
        // 反射获取到需要修改的属性
        Field field = objectClass.getDeclaredField(fieldName);
        // 设置值，忽略访问权限，否则private变量也没办法被修改
        field.setAccessible(true);
        // 对静态属性赋予替换值
        field.set(null, fieldValue);
    }

}
