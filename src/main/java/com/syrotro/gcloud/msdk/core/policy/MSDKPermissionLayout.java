/*
 * A RelativeLayout that inflates a named layout resource into itself, then finds a content text
 * view and one confirm button by resource name. Confirm clicks are forwarded to a listener set
 * through the view's own nested OnClickListener interface. Callers fill the text as plain or HTML
 * content and toggle visibility. onDestroy drops every reference, after which the null checks make
 * all setters and clicks do nothing.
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
 * 一次权限操作界面
 */

public class MSDKPermissionLayout extends RelativeLayout {
    private MSDKPermissionLayout.OnClickListener clickListener;

    /**
     * A package-private overload that takes the nested interface and leaves
     * View.setOnClickListener untouched, so only the confirm button reaches this listener. Passing
     * null silences clicks.
     */
    void setOnClickListener(MSDKPermissionLayout.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private RelativeLayout permissionLayout; //整个权限申请页面的容器
    private TextView permissionTextView; //权限内容文本框
    private Button permissionConfirmBtn; //确定按钮

    public MSDKPermissionLayout(Context context) {
        super(context);
        initPermissionLayout(context);
    }

    public MSDKPermissionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPermissionLayout(context);
    }

    private void initPermissionLayout(Context context) {
        int layoutId = MSDKPolicyResourceUtil.getLayoutId(context,"msdk_permission_layout");
        // With a non-null root, inflate attaches the views to this and returns this. So
        // permissionLayout is the view itself, and the later lookups search its new children.
        permissionLayout = (RelativeLayout) LayoutInflater.from(context).inflate(layoutId, this);

        int id = MSDKPolicyResourceUtil.getId(context, "msdk_permission_content_tv");
        permissionTextView = (TextView) findViewById(id);
        permissionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Comes after setMovementMethod, which would otherwise leave the text view marked
        // clickable.
        permissionTextView.setClickable(false);



        id = MSDKPolicyResourceUtil.getId(context, "msdk_permission_confirm_btn");
        permissionConfirmBtn = (Button) permissionLayout.findViewById(id);
        permissionConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MSDKPolicyLog.d("PermissionLayout - Confirm Button Click");
                if (clickListener != null){
                    clickListener.onConfirmBtnClick();
                }
            }
        });
    }

    /**
     * 设置整个权限申请页面的可见性
     * @param visibility 是否可见
     */
    public void setLayoutVisibility(int visibility) {
        if(permissionLayout!=null){
            permissionLayout.setVisibility(visibility);
        }
    }

    /**
     * 设置权限申请内容
     * @param content 申请内容
     */
    public void setPermissionContent(CharSequence content) {
        if(permissionTextView !=null){
            permissionTextView.setText(content);
        }

    }

    /**
     * 设置权限申请内容，html格式
     * @param content html格式的申请内容
     */
    public void setPermissionContentWithHtml(String content){
        CharSequence charSequence;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // From Android N on, these flags give headings, lists, list items, paragraphs, divs
            // and blockquotes a single line break instead of the legacy double break. Older
            // versions use the one-argument form with its legacy spacing.
            charSequence = Html.fromHtml(content,Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM|Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH|Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV|Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE);
        }else{
             charSequence = Html.fromHtml(content);
        }
        setPermissionContent(charSequence);
    }

    /**
     * 设置确认按钮是否可见
     * @param visibility 确认按钮是否可见
     */
    public void setConfirmBtnVisible(int visibility)
    {
        if(permissionConfirmBtn!=null){
            permissionConfirmBtn.setVisibility(visibility);
        }
    }

    /**
     * 清除所有数据，防止引用未消除
     */
    public void onDestroy() {
        clickListener = null;
        permissionLayout = null;
        permissionTextView = null;
        permissionConfirmBtn = null;
    }

    public interface OnClickListener{
        public void onConfirmBtnClick();
    }

}
