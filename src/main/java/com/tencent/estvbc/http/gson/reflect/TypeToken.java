package com.tencent.estvbc.http.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type through an anonymous subclass, e.g. new TypeToken&lt;BaseResp&lt;AuthBean&gt;&gt;() {}.
 */
public class TypeToken<T> {
    private final Type mType;

    protected TypeToken() {
        mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return mType;
    }
}
