/*
 * Builds listener objects at run time whose calls are forwarded by name to native code, and
 * installs them on SDK classes by reflection. NewDynamicListener covers interfaces through
 * java.lang.reflect.Proxy and abstract classes through a javassist subclass. It records each
 * object it creates in a static list guarded by sListLock, and RemoveDxDynamicObj drops it again.
 * SetStaticListener and SetStaticObjListener build an interface proxy and pass it to a named
 * setter; those proxies are not recorded.
 */
package com.pelronix.pxextjava;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

public class PxDynamicListenerMgr {
    private static String Tag = "Tag pelronix PxExtJava PxNative PxDynamicListenerMgr";
    /**
     * Guards every access to sPxDynamicObject in this class.
     */
    private static ReentrantLock sListLock = new ReentrantLock();
    /**
     * Holds a reference to each listener made by NewDynamicListener until RemoveDxDynamicObj is
     * called with that object.
     */
    private static List<Object> sPxDynamicObject = new ArrayList<>();

    public static void RemoveDxDynamicObj( Object objRemove ) {
        sListLock.lock();
        for ( int i = 0; i < sPxDynamicObject.size(); ++i ) {
            // Compares by identity, not equals, so only the exact object returned by
            // NewDynamicListener matches; the first match is removed and the method returns.
            if ( sPxDynamicObject.get(i) == objRemove ) {
                sPxDynamicObject.remove(i);
                sListLock.unlock();
                return;
            }
        }
        sListLock.unlock();

        Log.e(Tag, "RemoveDxDynamicObj error! ");
    }

    public static Object NewDynamicListener( String str_listener_class, String str_custom_name) {

        Object obj_listener = null;

        try {
            Class listener_impl = Class.forName(str_listener_class);

            // Interfaces get a JDK dynamic proxy, and every call on it, including hashCode, equals
            // and toString, goes to PxDynamicListenerProxy under str_custom_name.
            if (listener_impl.isInterface()) {
                obj_listener =  Proxy.newProxyInstance(listener_impl.getClassLoader(), new Class[]{listener_impl}, new PxDynamicListenerProxy(str_custom_name));
            }
            // 抽象类
            else if ( Modifier.isAbstract(listener_impl.getModifiers()) ) {
                // Abstract classes cannot use JDK proxies, so javassist generates a subclass; the
                // filter sends only abstract methods to the handler, and implemented ones keep
                // their own bodies.
                ProxyFactory factory = new ProxyFactory();
                factory.setSuperclass(listener_impl);

                factory.setFilter(new MethodFilter() {
                    @Override
                    public boolean isHandled(Method m) {
                        // only abstract methods are forwarded to the handler
                        return Modifier.isAbstract(m.getModifiers());
                    }
                });

                //create a subclass of listener_impl
                Class abClass = factory.createClass();

                // The generated subclass needs a no-argument constructor here; otherwise the
                // exception is logged and null is returned.
                obj_listener = abClass.newInstance();

                ((ProxyObject)obj_listener).setHandler(new PxDynamicListenerAbstract(str_listener_class, str_custom_name));
            }

        } catch ( Exception e ) {
            e.printStackTrace();
            Log.e(Tag, "SetStaticListener Exception " + e.getMessage() );
        }

        // A concrete class matches neither branch and, like any failure, yields null, which is not
        // recorded.
        if ( obj_listener != null ) {
            sListLock.lock();
            sPxDynamicObject.add( obj_listener );
            sListLock.unlock();
        }
        return obj_listener;
    }

    /**
     * Passes a new interface proxy to the static method str_fun_name of str_main_class; every
     * failure is logged and swallowed, so the caller gets no signal.
     */
    public static void SetStaticListener(String str_main_class, String str_listener_class, String str_fun_name, String str_custom_name) {
        try {
            Class listener_impl = Class.forName(str_listener_class);

            InvocationHandler handler = new PxDynamicListenerProxy(str_custom_name);

            Object listener =  Proxy.newProxyInstance(listener_impl.getClassLoader(), new Class[]{listener_impl}, handler);

            try {
                //获取 SDK 类。
                Class sdk_obj_class = Class.forName(str_main_class);

                // getDeclaredMethod finds only a method declared directly on that class whose
                // single parameter type is exactly the listener interface; setAccessible lets a
                // non-public one be called.
                Method method = sdk_obj_class.getDeclaredMethod( str_fun_name, listener_impl);
                method.setAccessible(true);

                try {
                    // For a static method the receiver is ignored, so passing the Class object
                    // works.
                    method.invoke(sdk_obj_class, listener);
                } catch(IllegalAccessException e) {
                    e.printStackTrace();
                    Log.e(Tag,"SetStaticListener IllegalAccessException " + e.getMessage() );
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    Log.e(Tag,"SetStaticListener InvocationTargetException " + e.getMessage() );
                }
            }
            catch( NoSuchMethodException e) {
                e.printStackTrace();
                Log.e(Tag,"SetStaticListener NoSuchMethodException " + e.getMessage() );
            }

        }
        catch ( ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(Tag,"SetStaticListener ClassNotFoundException " + e.getMessage() );
        }
    }

    /**
     * Same as SetStaticListener, but the setter is invoked on obj_main_class, which must be an
     * instance of str_main_class when the method is not static.
     */
    public static void SetStaticObjListener(Object obj_main_class, String str_main_class, String str_listener_class, String str_fun_name, String str_custom_name) {
        try {
            Class listener_impl = Class.forName(str_listener_class);

            InvocationHandler handler = new PxDynamicListenerProxy(str_custom_name);

            Object listener =  Proxy.newProxyInstance(listener_impl.getClassLoader(), new Class[]{listener_impl}, handler);

            try {
                //获取 SDK 类。
                Class sdk_obj_class = Class.forName(str_main_class);

                Method method = sdk_obj_class.getDeclaredMethod( str_fun_name, listener_impl);
                method.setAccessible(true);

                try {
                    method.invoke(obj_main_class, listener);
                } catch(IllegalAccessException e) {
                    e.printStackTrace();
                    Log.e(Tag,"SetStaticObjListener IllegalAccessException " + e.getMessage() );
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    Log.e(Tag,"SetStaticObjListener InvocationTargetException " + e.getMessage() );
                }
            }
            catch( NoSuchMethodException e) {
                e.printStackTrace();
                Log.e(Tag,"SetStaticObjListener NoSuchMethodException " + e.getMessage() );
            }

        }
        catch ( ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(Tag,"SetStaticObjListener ClassNotFoundException " + e.getMessage() );
        }
    }

}
