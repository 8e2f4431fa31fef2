/*
 * Shows a permission prompt with quit, settings and confirm buttons, each forwarding its click to
 * the matching method of the nested OnClickListener. It uses the same inflate-into-self setup and
 * HTML content handling as MSDKPermissionLayout. Visibility of the whole view and of each button
 * is set separately, and the confirm button can also be disabled. After onDestroy every field is
 * null, so each setter silently does nothing and button clicks find no listener.
 */
package com.syrotro.gcloud.msdk.core.policy;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 二次权限申请界面
 */

public class MSDKPermissionLayoutSecond extends RelativeLayout {
    private MSDKPermissionLayoutSecond.OnClickListener clickListener;

    /**
     * An overload that takes the nested interface rather than View.OnClickListener. Until it is
     * called, button clicks are only logged.
     */
    void setOnClickListener(MSDKPermissionLayoutSecond.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private RelativeLayout permissionLayout; //整个权限申请页面的容器
    private TextView permissionTextView; //权限内容文本框
    private Button permissionQuitBtn;   //退出按钮
    private Button permissionSettingBtn; //前往设置按钮
    private Button permissionConfirmBtn; //确定按钮

    public MSDKPermissionLayoutSecond(Context context) {
        super(context);
        initPermissionLayout(context);
    }

    public MSDKPermissionLayoutSecond(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPermissionLayout(context);
    }

    private void initPermissionLayout(Context context) {
        int layoutId = MSDKPolicyResourceUtil.getLayoutId(context,"msdk_permission_layout_second");
        // inflate attaches the layout to this and returns this, so permissionLayout and this are
        // the same view. Both findViewById styles below therefore search the same tree.
        permissionLayout = (RelativeLayout) LayoutInflater.from(context).inflate(layoutId,this);

        //设置内容
        int id = MSDKPolicyResourceUtil.getId(context, "msdk_permission_second_content_tv");
        permissionTextView = (TextView) findViewById(id);
        permissionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Placed after setMovementMethod, which marks the text view clickable, so this order keeps
        // it not clickable.
        permissionTextView.setClickable(false);


        //设置 退出点击效果
        id = MSDKPolicyResourceUtil.getId(context, "msdk_permission_second_quit_btn");
        // findViewById returns null when the id is not in the inflated layout. Each of the three
        // button resource names must therefore be present, or setting the listener throws
        // NullPointerException.
        permissionQuitBtn = (Button) permissionLayout.findViewById(id);
        permissionQuitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MSDKPolicyLog.d("PermissionLayoutSecond - Quit Button Click");
                // The null check lets clicks arrive before a listener is set, or after onDestroy,
                // without failing. The same guard sits in all three handlers.
                if (clickListener != null){
                    clickListener.onQuitBtnClick();
                }
            }
        });

        id = MSDKPolicyResourceUtil.getId(context, "msdk_permission_second_setting_btn");
        permissionSettingBtn = (Button) permissionLayout.findViewById(id);
        permissionSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MSDKPolicyLog.d("PermissionLayoutSecond - Setting Button Click");
                if (clickListener != null){
                    clickListener.onSettingBtnClick();
                }
            }
        });

        id = MSDKPolicyResourceUtil.getId(context, "msdk_permission_second_confirm_btn");
        permissionConfirmBtn = (Button) permissionLayout.findViewById(id);
        permissionConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MSDKPolicyLog.d("PermissionLayoutSecond - Confirm Button Click");
                if (clickListener != null){
                    clickListener.onConfirmBtnClick();
                }
            }
        });
    }

    /**
     * 设置权限申请页面可见性
     * @param visibility 页面可见性
     */
    public void setLayoutVisibility(int visibility){
        if(permissionLayout != null){
            permissionLayout.setVisibility(visibility);
        }
    }

    /**
     * 设置权限申请内容
     * @param content 权限申请内容
     */
    public void setPermissionContent(CharSequence content){
        if(permissionTextView!=null){
            permissionTextView.setText(content);
        }
    }

    /**
     * 是否允许点击确认
     * @param enabled 是否允许点击确认
     */
    public void enableConfirmButton(boolean enabled){
        if(permissionConfirmBtn!=null){
            // A disabled button does not run its click listener, so onConfirmBtnClick cannot fire
            // until this is called again with true. Visibility is separate and is set through
            // setConfirmBtnVisible.
            permissionConfirmBtn.setEnabled(enabled);
        }
    }

    /**
     * 设置权限申请内容，直接有html格式
     * @param content html格式的权限申请内容
     */
    public void setPermissionContentWithHtml(String content){
        CharSequence charSequence;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
             // Uses the same flags as MSDKPermissionLayout: on Android N and later, block elements
             // are separated by one line break. Older versions fall back to the legacy
             // one-argument parse.
             charSequence = Html.fromHtml(content,Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM|Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH|Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV|Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE);
        }else{
             charSequence = Html.fromHtml(content);
        }
        setPermissionContent(charSequence);
    }

    /**
     * 设置退出按钮可见性
     * @param visibility 退出按钮可见性
     */
    public void setQuitBtnVisible(int visibility){
        if(permissionQuitBtn!=null){
            permissionQuitBtn.setVisibility(visibility);
        }
    }

    /**
     * 设置跳转到设置页面按钮可见性
     * @param visibility 跳转到设置页面按钮可见性
     */
    public void setSettingBtnVisible(int visibility){
        if(permissionSettingBtn != null){
            permissionSettingBtn.setVisibility(visibility);
        }
    }

    /**
     * 设置确定按钮可见性
     * @param visibility 確定按钮可见性
     */
    public void setConfirmBtnVisible(int visibility){
        if(permissionConfirmBtn != null){
            permissionConfirmBtn.setVisibility(visibility);
        }
    }

    /**
     * 清除所有数据，防止引用未消除
     */
    public void onDestroy() {
        // Nulls only this object's fields. The inflated children stay attached to the view, and
        // any setter called afterwards returns without effect.
        clickListener = null;
        permissionLayout = null;
        permissionTextView = null;
        permissionQuitBtn = null;
        permissionSettingBtn = null;
        permissionConfirmBtn = null;
    }

    public interface OnClickListener{
        public void onQuitBtnClick();
        public void onSettingBtnClick();
        public void onConfirmBtnClick();
    }

}
