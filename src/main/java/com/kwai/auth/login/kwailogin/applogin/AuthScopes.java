/*
 * Carries one required and two optional authorization scope strings so they can be passed between
 * Android components as a Parcelable. The Parcel constructor reads the strings back in the same
 * order writeToParcel writes them. isValid accepts an instance only when the required scope is
 * non-empty.
 */
package com.kwai.auth.login.kwailogin.applogin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 授权范围：一个必需授权项和两个可选授权项。
 */
public class AuthScopes implements Parcelable {

    /**
     * CREATOR rebuilds instances through the protected Parcel constructor, so any parcel it reads
     * must have been written by writeToParcel.
     */
    public static final Parcelable.Creator<AuthScopes> CREATOR = new Parcelable.Creator<AuthScopes>() {
        public AuthScopes createFromParcel(Parcel source) {
            return new AuthScopes(source);
        }

        public AuthScopes[] newArray(int size) {
            return new AuthScopes[size];
        }
    };


    /**
     * 必需授权项
     */
    public String mScopeRequired;
    /**
     * 可选授权项
     */
    public String mScopeOptional0;
    /**
     * 可选授权项
     */
    public String mScopeOptional1;

    public AuthScopes() {

    }

    /**
     * The reads must stay in the same order as the writes in writeToParcel, or the scopes come
     * back swapped.
     */
    protected AuthScopes(Parcel in) {
        this.mScopeRequired = in.readString();
        this.mScopeOptional0 = in.readString();
        this.mScopeOptional1 = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mScopeRequired);
        dest.writeString(this.mScopeOptional0);
        dest.writeString(this.mScopeOptional1);
    }

    /**
     * Only the required scope is checked: null or "" fails, and the optional scopes may stay null.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(mScopeRequired))
            return false;
        return true;
    }
}
