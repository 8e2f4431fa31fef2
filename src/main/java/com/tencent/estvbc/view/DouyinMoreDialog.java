/*
 * Shows a non-modal settings dialog where the user picks whether the mic is on and whether an
 * overlay text is shown, along with that text's content, size, color and screen position. On
 * confirm, the choices are packed into a JSON string and passed to Shadow.callMethod together with
 * a target class name and method name, and then the dialog closes. The constructor sets up the
 * window. onCreate inflates the layout and runs initViews before initListener, because every
 * listener uses the view fields that initViews fills. The listeners write the shared fields text,
 * textSize, textColor, vertical and horizontal, and the confirm handler reads them. Nearly all
 * view updates are posted to a main-looper Handler rather than applied inside the callback.
 */
package com.tencent.estvbc.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.estvbc.R;
import com.tencent.estvbc.host.Shadow;
import com.tencent.estvbc.utils.DouyinBCSManager;
import com.tencent.estvbc.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class DouyinMoreDialog extends Dialog {

    private static final String TAG = "DouyinMoreDialog";

    /**
     * Host activity. It supplies the drawables and colors the listeners swap in, and it is the
     * first argument passed to Shadow.callMethod on confirm.
     */
    private final Activity mActivity;
    private ImageView imageClose;
    private CheckBox douyinMicOpenCheckbox;
    private CheckBox douyinMicCloseCheckbox;
    private CheckBox douyinTextOpenCheckbox;
    private CheckBox douyinTextCloseCheckbox;
    private ImageView douyinTextRule;
    private EditText douyinTextTitleEdit;
    private TextView douyinTextStyleSmall;
    private TextView douyinTextStyleMid;
    private TextView douyinTextStyleLarge;
    private View douyinTextStyleWhite;
    private View douyinTextStyleBlack;
    private View douyinTextStyleRed;
    private View douyinTextStyleYellow;
    private View douyinTextStyleBlue;
    private View douyinTextStyleGreen;
    private CheckBox douyinTextLocationTopCheckbox;
    private CheckBox douyinTextLocationBottomCheckbox;
    private CheckBox douyinTextLocationLeftCheckbox;
    private CheckBox douyinTextLocationMidCheckbox;
    private CheckBox douyinTextLocationRightCheckbox;
    private TextView douyinConfirmTv;
    private LinearLayout douyinTextContainer;

    /**
     * Integer codes written under the "location" key. Each one stands for one combination of the
     * vertical and horizontal fields, as the confirm handler maps them.
     */
    private static final int LOCATION_LEFT_TOP = 0;
    private static final int LOCATION_RIGHT_TOP = 1;
    private static final int LOCATION_LEFT_BOTTOM = 2;
    private static final int LOCATION_RIGHT_BOTTOM = 3;
    private static final int LOCATION_MID_TOP = 4;
    private static final int LOCATION_MID_BOTTOM = 5;
    private static final int LOCATION_UNKNOWN = -1;

    private DouyinRulePopupWindow rulePopupWindow = null;

    /**
     * The size button and color swatch that are currently selected. Each style listener uses these
     * to clear the old selection's look before it marks the new one, so that only one size and one
     * color appear chosen at a time.
     */
    private TextView curStyleSizeView;
    private View curStyleColorView;

    /**
     * Overlay settings that the listeners change and the confirm handler reads. The defaults match
     * the initial selection made in initViews: size "22" goes with the mid size view and "#FFFFFF"
     * goes with the white swatch being selected. vertical and horizontal only ever take
     * "top"/"bottom" and "left"/"middle"/"right" from the shown listeners.
     */
    private String text = "";
    private String textSize = "22";
    private String textColor = "#FFFFFF";
    private String vertical = "top";
    private String horizontal = "left";

    /**
     * Configures only the window here. Views are not looked up until onCreate runs, so the view
     * fields stay null until the dialog is first shown.
     */
    public DouyinMoreDialog(Activity activity) {
        super(activity);
        this.mActivity = activity;
        // Window features must be requested before content is set. This has to run here, ahead of
        // the setContentView call in onCreate, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        if (getWindow() != null) {
            // A color of 0 is fully transparent, so only the layout's own drawing is visible.
            // Clearing FLAG_DIM_BEHIND leaves the activity behind undimmed, and
            // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog window to the windows behind
            // it instead of consuming them. Together with setCanceledOnTouchOutside(false), the
            // dialog closes only through the close image or the confirm button.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before initViews, because every findViewById call depends on
        // it. If an id is missing from the layout, the field is null and the matching listener
        // setup in initListener fails.
        setContentView(R.layout.broadcasting_douyin_more_layout);

        // The order matters: initListener dereferences the fields that initViews assigns.
        initViews();
        initListener();
    }

    private void initViews() {
        imageClose = findViewById(R.id.image_close);
        douyinMicOpenCheckbox = findViewById(R.id.douyin_mic_open_checkbox);
        douyinMicCloseCheckbox = findViewById(R.id.douyin_mic_close_checkbox);
        douyinTextOpenCheckbox = findViewById(R.id.douyin_text_open_checkbox);
        douyinTextCloseCheckbox = findViewById(R.id.douyin_text_close_checkbox);
        douyinTextRule = findViewById(R.id.douyin_text_rule);
        douyinTextTitleEdit = findViewById(R.id.douyin_text_title_edit);
        douyinTextStyleSmall = findViewById(R.id.douyin_text_style_small);
        douyinTextStyleMid = findViewById(R.id.douyin_text_style_mid);
        douyinTextStyleLarge = findViewById(R.id.douyin_text_style_large);
        douyinTextStyleWhite = findViewById(R.id.douyin_text_style_while);
        douyinTextStyleBlack = findViewById(R.id.douyin_text_style_black);
        douyinTextStyleRed = findViewById(R.id.douyin_text_style_red);
        douyinTextStyleYellow = findViewById(R.id.douyin_text_style_yellow);
        douyinTextStyleBlue = findViewById(R.id.douyin_text_style_blue);
        douyinTextStyleGreen = findViewById(R.id.douyin_text_style_green);
        douyinTextLocationTopCheckbox = findViewById(R.id.douyin_text_location_top_checkbox);
        douyinTextLocationBottomCheckbox = findViewById(R.id.douyin_text_location_bottom_checkbox);
        douyinTextLocationLeftCheckbox = findViewById(R.id.douyin_text_location_left_checkbox);
        douyinTextLocationMidCheckbox = findViewById(R.id.douyin_text_location_mid_checkbox);
        douyinTextLocationRightCheckbox = findViewById(R.id.douyin_text_location_right_checkbox);
        douyinConfirmTv = findViewById(R.id.douyin_confirm_tv);
        douyinTextContainer = findViewById(R.id.douyin_text_container);

        // Sets the starting selection to the mid size and the white color, to match the textSize
        // and textColor defaults. The first size click therefore resets the mid view's look, and
        // the first color click deselects white.
        curStyleSizeView = douyinTextStyleMid;
        douyinTextStyleWhite.setSelected(true);
        curStyleColorView = douyinTextStyleWhite;

        final LinearLayout douyinTextSwitchContainer = findViewById(R.id.douyin_text_switch_container);
        // The text switch row is only made visible when the manager enables it. Otherwise its
        // visibility is whatever the layout gives it, because nothing here hides it.
        if (DouyinBCSManager.getInstance().enableTextSwitch()) {
            douyinTextSwitchContainer.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting dismiss to the main looper runs it after the current click dispatch
                // finishes, not during it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        });

        // The two mic boxes act as a pair. Checking one unchecks the other, but unchecking a
        // checked box does not check the other one, so both can end up unchecked. The confirm
        // handler only reads the open box, so that state sends is_mic_on false.
        douyinMicOpenCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            // setChecked(false) fires the other box's listener, which posts its
                            // own runnable. Because its isChecked is false, that runnable only
                            // swaps its background to the unselected drawable, so the two
                            // listeners do not bounce back and forth.
                            douyinMicCloseCheckbox.setChecked(false);
                            douyinMicOpenCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_select));
                        } else {
                            douyinMicOpenCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_unselect));
                        }
                    }
                });
            }
        });

        douyinMicCloseCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            douyinMicOpenCheckbox.setChecked(false);
                            douyinMicCloseCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_select));
                        } else {
                            douyinMicCloseCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_unselect));
                        }
                    }
                });
            }
        });

        // Same pairing as the mic boxes. In addition, checking the open box shows the text
        // settings container, and checking the close box hides it. Unchecking either box leaves
        // the container as it was.
        douyinTextOpenCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            douyinTextCloseCheckbox.setChecked(false);
                            douyinTextOpenCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_select));
                            // VISIBLE here and INVISIBLE in the close handler. The container keeps
                            // its space when it is hidden, so the dialog's size does not change.
                            douyinTextContainer.setVisibility(View.VISIBLE);
                        } else {
                            douyinTextOpenCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_unselect));
                        }
                    }
                });
            }
        });

        douyinTextCloseCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            douyinTextOpenCheckbox.setChecked(false);
                            douyinTextCloseCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_select));
                            // INVISIBLE keeps the hidden container's layout space. Values typed
                            // into it before it was hidden stay in the fields, but the confirm
                            // handler only sends them when the open box is checked.
                            douyinTextContainer.setVisibility(View.INVISIBLE);
                        } else {
                            douyinTextCloseCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_unselect));
                        }
                    }
                });
            }
        });

        douyinTextRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty rule string makes the click do nothing. Otherwise the click
                // toggles the popup: it closes a popup that is showing, or creates and shows a new
                // one anchored on the rule icon.
                if (!TextUtils.isEmpty(DouyinBCSManager.getInstance().getTextRuleString())) {
                    if (rulePopupWindow != null && rulePopupWindow.isShowing()) {
                        hideRulePopupWindow();
                    } else {
                        showRulePopupWindow(douyinTextRule, DouyinBCSManager.getInstance().getTextRuleString());
                    }
                }
            }
        });

        douyinTextTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field is refreshed after every edit, and the confirm handler reads this
                // field rather than the EditText. If nothing has been typed, "" is sent as the
                // text.
                text = s.toString();
            }
        });

        // Each size listener follows the same steps. It gives the previous view the white border
        // and light text color, gives the clicked view the yellow border and yellow text color,
        // records the clicked view, and sets textSize: "18" for small, "22" for mid, "36" for
        // large. The value is kept as a string and sent as a string under "size".
        douyinTextStyleSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the clicked view is already the current one, it is reset here and
                        // then highlighted again by the next two lines, so it stays highlighted.
                        curStyleSizeView.setBackground(mActivity.getResources().getDrawable(R.drawable.border_rect_white));
                        curStyleSizeView.setTextColor(mActivity.getResources().getColor(R.color.es_color_light));
                        douyinTextStyleSmall.setBackground(mActivity.getResources().getDrawable(R.drawable.border_rect_yellow));
                        douyinTextStyleSmall.setTextColor(mActivity.getResources().getColor(R.color.es_color_yellow));
                        curStyleSizeView = douyinTextStyleSmall;
                        textSize = "18";
                    }
                });
            }
        });

        douyinTextStyleMid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        curStyleSizeView.setBackground(mActivity.getResources().getDrawable(R.drawable.border_rect_white));
                        curStyleSizeView.setTextColor(mActivity.getResources().getColor(R.color.es_color_light));
                        douyinTextStyleMid.setBackground(mActivity.getResources().getDrawable(R.drawable.border_rect_yellow));
                        douyinTextStyleMid.setTextColor(mActivity.getResources().getColor(R.color.es_color_yellow));
                        curStyleSizeView = douyinTextStyleMid;
                        textSize = "22";
                    }
                });
            }
        });

        douyinTextStyleLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        curStyleSizeView.setBackground(mActivity.getResources().getDrawable(R.drawable.border_rect_white));
                        curStyleSizeView.setTextColor(mActivity.getResources().getColor(R.color.es_color_light));
                        douyinTextStyleLarge.setBackground(mActivity.getResources().getDrawable(R.drawable.border_rect_yellow));
                        douyinTextStyleLarge.setTextColor(mActivity.getResources().getColor(R.color.es_color_yellow));
                        curStyleSizeView = douyinTextStyleLarge;
                        textSize = "36";
                    }
                });
            }
        });

        // Each color listener moves the selected state from the previous swatch to the clicked one
        // and stores that swatch's hex string in textColor. The swatch's selected look is left to
        // the view's own state handling.
        douyinTextStyleWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The old swatch is cleared before the new one is selected. When the same
                        // swatch is clicked again, it ends up selected, so the selection never
                        // becomes empty.
                        curStyleColorView.setSelected(false);
                        douyinTextStyleWhite.setSelected(true);
                        curStyleColorView = douyinTextStyleWhite;
                        textColor = "#FFFFFF";
                    }
                });
            }
        });

        douyinTextStyleBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        curStyleColorView.setSelected(false);
                        douyinTextStyleBlack.setSelected(true);
                        curStyleColorView = douyinTextStyleBlack;
                        textColor = "#000000";
                    }
                });
            }
        });

        douyinTextStyleRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        curStyleColorView.setSelected(false);
                        douyinTextStyleRed.setSelected(true);
                        curStyleColorView = douyinTextStyleRed;
                        textColor = "#FF0000";
                    }
                });
            }
        });

        douyinTextStyleYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        curStyleColorView.setSelected(false);
                        douyinTextStyleYellow.setSelected(true);
                        curStyleColorView = douyinTextStyleYellow;
                        textColor = "#FFD90A";
                    }
                });
            }
        });

        douyinTextStyleBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        curStyleColorView.setSelected(false);
                        douyinTextStyleBlue.setSelected(true);
                        curStyleColorView = douyinTextStyleBlue;
                        textColor = "#006AFF";
                    }
                });
            }
        });

        douyinTextStyleGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        curStyleColorView.setSelected(false);
                        douyinTextStyleGreen.setSelected(true);
                        curStyleColorView = douyinTextStyleGreen;
                        textColor = "#00E500";
                    }
                });
            }
        });

        // The top and bottom boxes are paired. Checking one unchecks the other and sets vertical
        // to "top" or "bottom". Unchecking leaves vertical unchanged, so if both boxes end up
        // unchecked, the last chosen value is still sent.
        douyinTextLocationTopCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            douyinTextLocationBottomCheckbox.setChecked(false);
                            douyinTextLocationTopCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_select));
                            // vertical is written only when a box becomes checked. Its starting
                            // value is "top".
                            vertical = "top";
                        } else {
                            douyinTextLocationTopCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_unselect));
                        }
                    }
                });
            }
        });

        douyinTextLocationBottomCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            douyinTextLocationTopCheckbox.setChecked(false);
                            douyinTextLocationBottomCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_select));
                            vertical = "bottom";
                        } else {
                            douyinTextLocationBottomCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_unselect));
                        }
                    }
                });
            }
        });

        // The left, middle and right boxes form a group of three. Checking one unchecks the other
        // two and sets horizontal to "left", "middle" or "right". As with the vertical pair,
        // unchecking does not clear horizontal.
        douyinTextLocationLeftCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            douyinTextLocationMidCheckbox.setChecked(false);
                            douyinTextLocationRightCheckbox.setChecked(false);
                            douyinTextLocationLeftCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_select));
                            horizontal = "left";
                        } else {
                            douyinTextLocationLeftCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_unselect));
                        }
                    }
                });
            }
        });

        douyinTextLocationMidCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            douyinTextLocationLeftCheckbox.setChecked(false);
                            douyinTextLocationRightCheckbox.setChecked(false);
                            douyinTextLocationMidCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_select));
                            horizontal = "middle";
                        } else {
                            douyinTextLocationMidCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_unselect));
                        }
                    }
                });
            }
        });

        douyinTextLocationRightCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            douyinTextLocationLeftCheckbox.setChecked(false);
                            douyinTextLocationMidCheckbox.setChecked(false);
                            douyinTextLocationRightCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_select));
                            horizontal = "right";
                        } else {
                            douyinTextLocationRightCheckbox.setBackground(mActivity.getResources().getDrawable(R.drawable.es_checkbox_unselect));
                        }
                    }
                });
            }
        });

        // Builds the JSON payload from the box states and the style fields, hands its string form
        // to Shadow.callMethod, and then posts dismiss. When the text switch is off, only
        // is_mic_on and switch are included.
        douyinConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject param = new JSONObject();
                    // Taken directly from the open boxes. The close boxes are never read, so
                    // "neither box checked" is sent the same as "close checked". For example, mic
                    // open checked and text switch off gives {"is_mic_on":true,"switch":false}.
                    param.put("is_mic_on", douyinMicOpenCheckbox.isChecked());
                    param.put("switch", douyinTextOpenCheckbox.isChecked());
                    // The text, size, color and location keys are added only when the text switch
                    // is on. For example, with text "Hi", the small size, the default white and
                    // bottom plus right checked, the payload is {"is_mic_on":...,
                    // "switch":true,"text":"Hi","size":"18","color":"#FFFFFF","location":3}.
                    if (douyinTextOpenCheckbox.isChecked()) {
                        param.put("text", text);
                        param.put("size", textSize);
                        param.put("color", textColor);
                        // Maps the vertical and horizontal pair to one of the six location codes.
                        // For example, vertical "bottom" with horizontal "middle" falls through to
                        // the sixth test and sends 5, and "top" with "right" sends 1.
                        if ("top".equals(vertical) && "left".equals(horizontal)) {
                            param.put("location", LOCATION_LEFT_TOP);
                        } else if ("top".equals(vertical) && "right".equals(horizontal)) {
                            param.put("location", LOCATION_RIGHT_TOP);
                        } else if ("bottom".equals(vertical) && "left".equals(horizontal)) {
                            param.put("location", LOCATION_LEFT_BOTTOM);
                        } else if ("bottom".equals(vertical) && "right".equals(horizontal)) {
                            param.put("location", LOCATION_RIGHT_BOTTOM);
                        } else if ("top".equals(vertical) && "middle".equals(horizontal)) {
                            param.put("location", LOCATION_MID_TOP);
                        } else if ("bottom".equals(vertical) && "middle".equals(horizontal)) {
                            param.put("location", LOCATION_MID_BOTTOM);
                        } else {
                            // Every pair the listeners can produce matches one of the six branches
                            // above. -1 is sent only if the fields hold any other value.
                            param.put("location", LOCATION_UNKNOWN);
                        }
                    }

                    // Called before dismiss is posted, so the payload goes out while the dialog is
                    // still showing. The call receives the activity, a fully qualified class name,
                    // a method name, the JSON string and null.
                    callShadowMethodStartBroadcast(mActivity, param.toString());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                } catch (JSONException e) {
                    // A failure in any put skips both the call and the dismiss, because they come
                    // later in the same try block. The exception is only logged, so the dialog
                    // stays open.
                    L.d(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Keeps the popup that showTip returns, so the rule click handler can later check whether it
     * is showing and dismiss it.
     */
    private void showRulePopupWindow(View view, String ruleString) {
        rulePopupWindow = DouyinRulePopupWindow.showTip(view, ruleString);
    }

    /**
     * Dismisses the popup and drops the reference, so the next rule click creates a new one. If no
     * popup is showing, it does nothing.
     */
    private void hideRulePopupWindow() {
        if (rulePopupWindow != null && rulePopupWindow.isShowing()) {
            rulePopupWindow.dismiss();
            rulePopupWindow = null;
        }
    }

    /**
     * The class and method are named by strings. Renaming either target on the other side breaks
     * this call without any compile error here.
     */
    private void callShadowMethodStartBroadcast(Activity activity, String param) {
        Shadow.callMethod(activity, "com.tencent.estv.broadcasting.gamenotify.GameNotifyUtil",
                "notifyDouyinMoreDialogData", param, null);
    }

}
