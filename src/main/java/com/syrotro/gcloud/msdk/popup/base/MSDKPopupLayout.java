package com.syrotro.gcloud.msdk.popup.base;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrotro.gcloud.msdk.popup.style.ButtonStyle;
import com.syrotro.gcloud.msdk.popup.style.ButtonStyleUtils;
import com.syrotro.gcloud.msdk.popup.utils.ResUtils;

import java.util.List;

/**
 * A popup's content inflated from the named layout, with its ids found by name: the text shown
 * as HTML, and the buttons a native style names.
 */
public abstract class MSDKPopupLayout extends FrameLayout implements IMSDKDialogLayout {
    protected MSDKPopupLayout(Activity activity, String layout) {
        super(activity);
        LayoutInflater.from(activity).inflate(ResUtils.getLayoutId(activity, layout), this);
    }

    protected <T extends View> T find(String id) {
        return findViewById(getResources().getIdentifier(id, "id", getContext().getPackageName()));
    }

    protected static void showHtml(TextView view, String html) {
        view.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The style's positive and negative buttons take their names; a style naming none keeps the
     * layout's buttons as they are.
     */
    protected static void applyButtons(String nativeStyle, Button positive, Button negative) {
        List<ButtonStyle> buttons = ButtonStyleUtils.getButtons(nativeStyle);
        if (buttons.isEmpty()) {
            return;
        }
        positive.setVisibility(GONE);
        negative.setVisibility(GONE);
        for (ButtonStyle button : buttons) {
            Button view = button.buttonType == ButtonStyle.ButtonType.POSITIVE ? positive : negative;
            view.setText(button.text);
            view.setVisibility(VISIBLE);
        }
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public void removeFromParent() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        removeFromParent();
    }
}
