/*
 * Shows a popup holding one line of rule text at a fixed offset from an anchor view. showTip
 * builds the popup, fills its TextView through bindData, then shows it at the anchor's window
 * position shifted down by 20dp, which dp2px converts to pixels.
 */
package com.tencent.estvbc.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.estvbc.R;

public class DouyinRulePopupWindow extends PopupWindow {

    private final TextView mRuleFloatTV;

    public DouyinRulePopupWindow(Context context) {
        super(context);
        // Inflated with a null parent, so the layout root's own layout parameters are not applied.
        View contentView = LayoutInflater.from(context).inflate(R.layout.broadcasting_douyin_rule_layout, null);
        setContentView(contentView);

        mRuleFloatTV = (TextView) contentView.findViewById(R.id.broadcast_douyin_rule_tv);
    }

    /**
     * 显示 Tip（依附于 anchorView 下方居左）
     *
     * @param anchorView 锚点 View
     * @param ruleText   要显示的文本
     * @return PopupWindow 对象（可用于手动关闭）
     */
    public static DouyinRulePopupWindow showTip(View anchorView, String ruleText) {
        DouyinRulePopupWindow popup = new DouyinRulePopupWindow(anchorView.getContext());
        popup.bindData(ruleText);

        // 获取 anchorView 在窗口中的位置
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        // The offset is measured from the anchor's top-left corner in window coordinates, not from
        // its bottom edge.
        popup.showAtLocation(anchorView, Gravity.TOP | Gravity.START,
                location[0], location[1] + dp2px(anchorView.getContext(), 20)); // 下偏移 20dp

        // 点击外部不消失
        popup.setOutsideTouchable(false);
        return popup;
    }

    public void bindData(String text) {
        if (mRuleFloatTV != null) {
            mRuleFloatTV.setText(text);
        }
    }

    private static int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.625, 20dp gives 52.5, plus 0.5 is 53.0, cast
        // to 53.
        return (int) (dp * scale + 0.5f);
    }
}
