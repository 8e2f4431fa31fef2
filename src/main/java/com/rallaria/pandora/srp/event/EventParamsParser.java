/*
 * Pulls one element out of an event payload that is expected to be an Object[] and casts it to the
 * caller's type. A null payload, an index past the end or a payload of another type yields the
 * fallback: the given default in one overload and null in the other.
 */
package com.rallaria.pandora.srp.event;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class EventParamsParser {

    private static String TAG = "PSR EventParamsParser";

    public static <T> T parser(Object object, int index, T def){
        if(object == null) {
            LogUtil.e(TAG, "parser object is null at index:" + index);
            return def;
        }
        try{
            Object[] params = (Object[])object;
            // A negative index also passes this test, and the out-of-bounds exception it then
            // raises is caught, so it yields the fallback too.
            if(params.length > index) {
                T t = (T) params[index];
                return t;
            }

        }catch (Exception e){
            LogUtil.e(TAG, "parser fail at index:" + index);
        }
        return def;
    }

    public static <T> T parser(Object object, int index){
        if(object == null) {
            LogUtil.e(TAG, "parser object is null at index:" + index);
            return null;
        }
        try{
            Object[] params = (Object[])object;
            if(params.length > index) {
                T t = (T) params[index];
                return t;
            }
        }catch (Exception e){
            LogUtil.e(TAG, "parser fail at index:" + index);
        }
        return null;
    }

}
