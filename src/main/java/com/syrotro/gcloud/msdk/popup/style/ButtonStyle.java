package com.syrotro.gcloud.msdk.popup.style;

/**
 * A button of a popup's native style.
 */
public class ButtonStyle {
    public enum ButtonType {
        POSITIVE,
        NEGATIVE
    }

    public ButtonType buttonType;
    public String text;
}
