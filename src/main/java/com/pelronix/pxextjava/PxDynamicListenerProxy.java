/*
 * Turns a call on a dynamic listener into a native call. The method name, the arguments packed
 * into one tagged string, and any remaining objects passed alongside in arrays go to
 * PxNative.pxListenerInvoke under the listener's name. It then asks native code for a result of
 * the method's declared return type and hands that result back to the caller. globalInvoke is
 * static and takes the listener name explicitly, so it works without an instance.
 */
package com.pelronix.pxextjava;

import android.util.Log;

import com.pelronix.PxNative;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class PxDynamicListenerProxy implements InvocationHandler {
    private static String Tag = "Tag pelronix PxExtJava PxNative PxDynamicListenerProxy";
    /**
     * Name passed to native code as the first argument of each forwarded call; SetListenerName can
     * replace it later.
     */
    public String  str_listener_name;

    public void SetListenerName(String str_name) {
        str_listener_name = str_name;
    }

    public PxDynamicListenerProxy( String str_custom_name) {
        SetListenerName(str_custom_name);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // For a JDK proxy this also receives hashCode, equals and toString, which are forwarded
        // like any listener method.
        return globalInvoke(str_listener_name, proxy, method, args);
    }

    public static Object globalInvoke(String strObjName, Object proxy, Method method, Object[] args) throws Throwable {

        Object result = null;

        try {
            String str_fun_name = method.getName();

            // Stays 0 when args is null, which is how a call to a no-argument method arrives.
            int n_count = 0;
            String str_params = "";
            // At most 10 arguments per call can be passed as objects; both arrays always have this
            // size, and n_obj_count tells native code how many entries are filled.
            int n_obj_max = 10;
            Object obj_array[] = new Object[n_obj_max];
            Object obj_name_array[] = new Object[n_obj_max];
            int n_obj_count = 0;
            String str_delimiter = "=|@1|2@|=";

            if( args != null ) {

                n_count = args.length;
                int nIndex = 0;
                for ( Object arg : args ) {
                    // The delimiter goes before every argument except the first, and it is added
                    // before the type is checked, so an argument that appends nothing still leaves
                    // an empty segment.
                    if ( ! str_params.isEmpty() ) {
                        str_params = str_params + str_delimiter;
                    }
                    // Order matters: boxed primitives, their arrays and strings must be tested
                    // before the Object branch, because each of them is also an Object.
                    if ( arg instanceof Boolean) {
                        boolean zValue = (Boolean)arg;
                        str_params = str_params + "Z:" + zValue;
                    }
                    else if ( arg instanceof boolean[] ) {
                        boolean[] zValueArray = (boolean[])arg;
                        str_params = str_params + "ZA"+zValueArray.length+":";
                        // Elements are joined with commas and no trailing comma; an empty array
                        // encodes as the header alone, e.g. ZA0:.
                        for ( int i = 0; i < zValueArray.length; i++ ) {
                            str_params = str_params +zValueArray[i];
                            if ( i+1 != zValueArray.length ) {
                                str_params = str_params + ",";
                            }
                        }
                    }
                    else if ( arg instanceof Byte ) {
                        byte bValue = (Byte)arg;
                        str_params = str_params + "B:" + bValue;
                    }
                    else if ( arg instanceof byte[] ) {
                        byte[] bValueArray = (byte[])arg;
                        str_params = str_params + "BA" +bValueArray.length+":";
                        for ( int i = 0; i < bValueArray.length; i++ ) {
                            str_params = str_params + bValueArray[i];
                            if ( i+1 != bValueArray.length ) {
                                str_params = str_params + ",";
                            }
                        }
                    }
                    else if ( arg instanceof Character ) {
                        char cValue = (Character)arg;
                        str_params = str_params + "C:" + cValue;
                    }
                    else if ( arg instanceof char[] ) {
                        char[] cValueArray = (char[])arg;
                        str_params = str_params + "CA"+cValueArray.length+":";
                        for ( int i = 0; i < cValueArray.length; i++ ) {
                            str_params = str_params + cValueArray[i];
                            if ( i+1 != cValueArray.length ) {
                                str_params = str_params + ",";
                            }
                        }
                    }
                    else if ( arg instanceof Short ) {
                        short SValue = (Short)arg;
                        str_params = str_params + "S:" + SValue;
                    }
                    else if ( arg instanceof short[] ) {
                        short[] sValueArray = (short[])arg;
                        str_params = str_params + "SA"+sValueArray.length+":";
                        for ( int i = 0; i < sValueArray.length; i++ ) {
                            str_params = str_params + sValueArray[i];
                            if ( i+1 != sValueArray.length ) {
                                str_params = str_params + ",";
                            }
                        }
                    }
                    else if ( arg instanceof Integer ) {
                        int iValue = (Integer)arg;
                        str_params = str_params + "I:" + iValue;
                    }
                    else if ( arg instanceof int[] ) {
                        int[] iValueArray = (int[])arg;
                        str_params = str_params + "IA"+iValueArray.length+":";
                        for ( int i = 0; i < iValueArray.length; i++ ) {
                            str_params = str_params + iValueArray[i];
                            if ( i+1 != iValueArray.length ) {
                                str_params = str_params + ",";
                            }
                        }
                    }
                    else if ( arg instanceof Long ) {
                        long lValue= (Long)arg;
                        str_params = str_params + "J:" + lValue;
                    }
                    else if ( arg instanceof long[] ) {
                        long[] lValueArray = (long[])arg;
                        str_params = str_params + "JA"+lValueArray.length+":";
                        for ( int i = 0; i < lValueArray.length; i++ ) {
                            str_params = str_params + lValueArray[i];
                            if ( i+1 != lValueArray.length ) {
                                str_params = str_params + ",";
                            }
                        }
                    }
                    else if ( arg instanceof Float ) {
                        float fValue= (Float)arg;
                        str_params = str_params + "F:" + fValue;
                    }
                    else if ( arg instanceof float[] ) {
                        float[] fValueArray = (float[])arg;
                        str_params = str_params + "FA"+fValueArray.length+":";
                        for ( int i = 0; i < fValueArray.length; i++ ) {
                            str_params = str_params + fValueArray[i];
                            if ( i+1 != fValueArray.length ) {
                                str_params = str_params + ",";
                            }
                        }
                    }
                    else if ( arg instanceof Double ) {
                        double dValue= (Double)arg;
                        str_params = str_params + "D:" + dValue;
                    }
                    else if ( arg instanceof double[] ) {
                        double[] dValueArray = (double[])arg;
                        str_params = str_params + "DA"+dValueArray.length+":";
                        for ( int i = 0; i < dValueArray.length; i++ ) {
                            str_params = str_params + dValueArray[i];
                            if ( i+1 != dValueArray.length ) {
                                str_params = str_params + ",";
                            }
                        }
                    }
                    else if ( arg instanceof String ) {
                        String sValue= (String)arg;
                        str_params = str_params + "L:" + sValue;
                    }
                    else if ( arg instanceof String[] ) {
                        String[] sValueArray = (String[])arg;
                        str_params = str_params + "LA"+sValueArray.length+":";
                        for ( int i = 0; i < sValueArray.length; i++ ) {
                            str_params = str_params + sValueArray[i];
                            if ( i+1 != sValueArray.length ) {
                                // Unlike the numeric arrays, string elements are joined by ]|[.
                                str_params = str_params + "]|[";
                            }
                        }
                    }
                    else if ( arg instanceof Object) {
                        if ( n_obj_count < n_obj_max ) {
                            str_params = str_params + "O:" + n_obj_count;
                            obj_array[n_obj_count] = arg;
                            // Stored in slash form, e.g. java.lang.Object becomes
                            // java/lang/Object, the form JNI FindClass takes.
                            String obj_name = arg.getClass().getName().replace('.', '/');
                            obj_name_array[n_obj_count] = obj_name;
                            ++n_obj_count;
                        }
                        else {
                            // From the eleventh object on, the argument is dropped with only this
                            // log line.
                            Log.e(Tag, "PxDynamicListenerProxy Object count n_obj_count: "+n_obj_count+" >= n_obj_max:"+n_obj_max );
                        }
                    }
                    else if ( arg == null ) {
                        // TODO 这也是一种解决方案，有没有更好的？
                        str_params = str_params + "I:0";
                    }
                    else {
                        Log.e(Tag, "PxDynamicListenerProxy  nIndex: "+nIndex+" do not support type "+arg);
                        str_params = str_params + "L:"+nIndex+"_error_type";
                    }
                    // Counts every argument, encoded or not, and is used only in the error text.
                    ++nIndex;
                }
            }

            // Native code handles the call here; the result is then fetched by a separate call
            // matching the return type, so the two steps must stay in this order.
            PxNative.pxListenerInvoke( strObjName, str_fun_name, n_count, str_params, obj_array, obj_name_array, n_obj_count );
            // Void methods skip the result fetch entirely.
            if ( method.getReturnType() == void.class ) {
                return null;
            }
            // boolean类型
            else if ( ( method.getReturnType() == Boolean.class ) || ( method.getReturnType() == boolean.class ) ) {
                return PxNative.nativeListenerResultBoolean();
            }
            // 数字类型
            else if ( ( method.getReturnType() == Byte.class ) || ( method.getReturnType() == byte.class ) ) {
                // Numeric results arrive as a double and are narrowed with Java cast rules:
                // fractions truncate toward zero (3.7 gives 3 for int), and byte keeps the low
                // bits of the int value (300.0 gives 44).
                result = Double.valueOf(PxNative.nativeListenerResultNumber()).byteValue();
                return result;
            }
            else if ( ( method.getReturnType() == Character.class ) || ( method.getReturnType() == char.class ) ) {
                // Truncated to int and then to its low 16 bits, e.g. 65.0 gives 'A'.
                result = (char)Double.valueOf(PxNative.nativeListenerResultNumber()).intValue();
                return result;
            }
            else if ( ( method.getReturnType() == Short.class ) || ( method.getReturnType() == short.class ) ) {
                result = Double.valueOf(PxNative.nativeListenerResultNumber()).shortValue();
                return result;
            }
            else if ( ( method.getReturnType() == Integer.class ) || ( method.getReturnType() == int.class ) ) {
                result = Double.valueOf(PxNative.nativeListenerResultNumber()).intValue();
                return result;
            }
            else if ( ( method.getReturnType() == Long.class ) || ( method.getReturnType() == long.class ) ) {
                result = Double.valueOf(PxNative.nativeListenerResultNumber()).longValue();
                return result;
            }
            else if ( ( method.getReturnType() == Float.class ) || ( method.getReturnType() == float.class ) ) {
                result = Double.valueOf(PxNative.nativeListenerResultNumber()).floatValue();
                return result;
            }
            else if ( ( method.getReturnType() == Double.class ) || ( method.getReturnType() == double.class ) ) {
                result = PxNative.nativeListenerResultNumber();
                return result;
            }
            // 字符串类型
            else if ( ( method.getReturnType() == String.class ) ) {
                // Only a return type of exactly String.class reads the string result; other
                // string-like types fall through to the object branch.
                result = PxNative.nativeListenerResultString();
                return result;
            }
            //对象类型。
            else if ( ( method.getReturnType() == Object.class ) ) {
                result = PxNative.nativeListenerResultObject();
                return result;
            }
            //其他类型
            else {
                // Every other return type, including arrays and listener types, uses the object
                // result unchanged; native code must supply an instance of the declared type, or
                // the proxy throws ClassCastException.
                result = PxNative.nativeListenerResultObject();
                return result;
            }
        }
        catch ( Exception e ) {
            // Any exception during encoding or the native calls is printed and swallowed, and the
            // caller receives null.
            e.printStackTrace();
        }

        return result;
    }
}
