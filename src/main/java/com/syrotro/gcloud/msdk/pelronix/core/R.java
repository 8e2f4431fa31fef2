package com.syrotro.gcloud.msdk.pelronix.core;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int msdkpopup_dialog_enter_anim = 2130772016;
        public static final int msdkpopup_dialog_exit_anim = 2130772017;
        private anim() {
        }
    }

    public static final class color {
        public static final int msdk_policy_confirm_button_color_end = 2131034222;
        public static final int msdk_policy_confirm_button_color_start = 2131034223;
        public static final int msdk_policy_confirm_button_pressed_color_end = 2131034224;
        public static final int msdk_policy_confirm_button_pressed_color_start = 2131034225;
        public static final int msdk_policy_confirm_button_text_color = 2131034226;
        public static final int msdk_policy_content_text_color = 2131034227;
        public static final int msdk_policy_layout_inner_bg_color = 2131034228;
        public static final int msdk_policy_layout_inner_bg_outline_color = 2131034229;
        public static final int msdk_policy_other_button_color = 2131034230;
        public static final int msdk_policy_other_button_pressed_color = 2131034231;
        public static final int msdk_policy_other_button_text_color = 2131034232;
        public static final int msdk_policy_title_text_color = 2131034233;
        private color() {
        }
    }

    public static final class dimen {
        public static final int msdk_permission_layout_button_margin = 2131099752;
        public static final int msdk_permission_layout_second_button_group_height = 2131099753;
        public static final int msdk_permission_layout_second_content_height = 2131099754;
        public static final int msdk_permission_layout_second_title_text_size = 2131099755;
        public static final int msdk_permission_layout_title_text_size = 2131099756;
        public static final int msdk_permisson_layout_button_group_height = 2131099757;
        public static final int msdk_policy_button_corner_radius = 2131099758;
        public static final int msdk_policy_button_text_size = 2131099759;
        public static final int msdk_policy_content_height = 2131099760;
        public static final int msdk_policy_content_text_size = 2131099761;
        public static final int msdk_policy_content_width = 2131099762;
        public static final int msdk_policy_dialog_button_height = 2131099763;
        public static final int msdk_policy_dialog_button_land_height = 2131099764;
        public static final int msdk_policy_dialog_button_land_margin = 2131099765;
        public static final int msdk_policy_dialog_button_land_width = 2131099766;
        public static final int msdk_policy_dialog_button_margin = 2131099767;
        public static final int msdk_policy_dialog_button_width = 2131099768;
        public static final int msdk_policy_dialog_content_height = 2131099769;
        public static final int msdk_policy_dialog_content_land_height = 2131099770;
        public static final int msdk_policy_dialog_content_land_margin = 2131099771;
        public static final int msdk_policy_dialog_content_land_padding = 2131099772;
        public static final int msdk_policy_dialog_content_margin = 2131099773;
        public static final int msdk_policy_dialog_content_padding = 2131099774;
        public static final int msdk_policy_dialog_title_land_margin = 2131099775;
        public static final int msdk_policy_dialog_title_land_textsize = 2131099776;
        public static final int msdk_policy_dialog_title_margin = 2131099777;
        public static final int msdk_policy_dialog_title_textsize = 2131099778;
        public static final int msdk_policy_dialog_window_grey_bg_height = 2131099779;
        public static final int msdk_policy_dialog_window_grey_bg_width = 2131099780;
        public static final int msdk_policy_dialog_window_height = 2131099781;
        public static final int msdk_policy_dialog_window_width = 2131099782;
        public static final int msdk_policy_large_button_height = 2131099783;
        public static final int msdk_policy_large_button_width = 2131099784;
        public static final int msdk_policy_layout_button_group_height = 2131099785;
        public static final int msdk_policy_layout_title_text_size = 2131099786;
        public static final int msdk_policy_popup_window_grey_bg_height = 2131099787;
        public static final int msdk_policy_popup_window_grey_bg_width = 2131099788;
        public static final int msdk_policy_popup_window_height = 2131099789;
        public static final int msdk_policy_popup_window_height_second = 2131099790;
        public static final int msdk_policy_popup_window_width = 2131099791;
        public static final int msdk_policy_popup_window_width_second = 2131099792;
        public static final int msdk_policy_positive_space_width_12dp = 2131099793;
        public static final int msdk_policy_positive_space_width_16dp = 2131099794;
        public static final int msdk_policy_positive_space_width_24dp = 2131099795;
        public static final int msdk_policy_positive_space_width_30dp = 2131099796;
        public static final int msdk_policy_small_button_height = 2131099797;
        public static final int msdk_policy_small_button_margin = 2131099798;
        public static final int msdk_policy_small_button_width = 2131099799;
        public static final int msdk_popup_dialog_common_bt_margin = 2131099800;
        public static final int msdk_popup_dialog_common_bt_size = 2131099801;
        public static final int msdk_popup_richtext_dialog_button_height = 2131099802;
        public static final int msdk_popup_richtext_dialog_button_width = 2131099803;
        public static final int msdk_popup_richtext_dialog_layout_height = 2131099804;
        public static final int msdk_popup_richtext_dialog_layout_width = 2131099805;
        public static final int msdk_popup_richtext_dialog_richtext_height = 2131099806;
        public static final int msdk_popup_richtext_dialog_richtext_padding = 2131099807;
        public static final int msdk_popup_webview_dialog_refresh_bt_size = 2131099808;
        private dimen() {
        }
    }

    public static final class drawable {
        public static final int msdk_policy_bg = 2131165326;
        public static final int msdk_policy_confirm_button_bg = 2131165327;
        public static final int msdk_policy_confirm_button_bg_pressed = 2131165328;
        public static final int msdk_policy_confirm_button_selector = 2131165329;
        public static final int msdk_policy_dialog_bg = 2131165330;
        public static final int msdk_policy_dialog_grey_bg = 2131165331;
        public static final int msdk_policy_grey_bg = 2131165332;
        public static final int msdk_policy_layout_button_group_bg = 2131165333;
        public static final int msdk_policy_layout_inner_window_bg = 2131165334;
        public static final int msdk_policy_other_button_bg = 2131165335;
        public static final int msdk_policy_other_button_bg_pressed = 2131165336;
        public static final int msdk_policy_other_button_selector = 2131165337;
        public static final int msdk_popup_back = 2131165338;
        public static final int msdk_popup_close = 2131165339;
        public static final int msdk_popup_refresh = 2131165340;
        public static final int msdkpopup_dialog_button_bg = 2131165360;
        public static final int msdkpopup_dialog_other_button_bg = 2131165361;
        public static final int msdkpopup_dialog_window_write_bg = 2131165362;
        private drawable() {
        }
    }

    public static final class id {
        public static final int msdk_perimission_layout = 2131230889;
        public static final int msdk_perimission_layout_second = 2131230890;
        public static final int msdk_permission_btn_layout = 2131230891;
        public static final int msdk_permission_confirm_btn = 2131230892;
        public static final int msdk_permission_content_tv = 2131230893;
        public static final int msdk_permission_second_btn_layout = 2131230894;
        public static final int msdk_permission_second_confirm_btn = 2131230895;
        public static final int msdk_permission_second_content_tv = 2131230896;
        public static final int msdk_permission_second_quit_btn = 2131230897;
        public static final int msdk_permission_second_setting_btn = 2131230898;
        public static final int msdk_permission_second_title_tv = 2131230899;
        public static final int msdk_permission_title_tv = 2131230900;
        public static final int msdk_policy_btn_layout = 2131230901;
        public static final int msdk_policy_confirm_btn = 2131230902;
        public static final int msdk_policy_content_tv = 2131230903;
        public static final int msdk_policy_layout = 2131230904;
        public static final int msdk_policy_reject_btn = 2131230905;
        public static final int msdk_policy_title_tv = 2131230906;
        public static final int msdkpopup_policy_dialog_cancel = 2131230907;
        public static final int msdkpopup_policy_dialog_confirm = 2131230908;
        public static final int msdkpopup_policy_dialog_content = 2131230909;
        public static final int msdkpopup_policy_dialog_html_view = 2131230910;
        public static final int msdkpopup_richtext_dialog_cancel = 2131230911;
        public static final int msdkpopup_richtext_dialog_close = 2131230912;
        public static final int msdkpopup_richtext_dialog_confirm = 2131230913;
        public static final int msdkpopup_richtext_dialog_content = 2131230914;
        public static final int msdkpopup_richtext_dialog_html_view = 2131230915;
        public static final int msdkpopup_webview_dialog_back = 2131230916;
        public static final int msdkpopup_webview_dialog_close = 2131230917;
        public static final int msdkpopup_webview_dialog_container = 2131230918;
        public static final int msdkpopup_webview_dialog_refresh = 2131230919;
        private id() {
        }
    }

    public static final class layout {
        public static final int activity_msdk_policy = 2131361823;
        public static final int activity_msdk_policy_v2 = 2131361824;
        public static final int msdk_permission_layout = 2131361833;
        public static final int msdk_permission_layout_second = 2131361834;
        public static final int msdk_policy_layout = 2131361835;
        public static final int msdkpopup_dialog_fragment_layout = 2131361841;
        public static final int msdkpopup_dialog_policy_layout = 2131361842;
        public static final int msdkpopup_dialog_richtext_layout = 2131361843;
        public static final int msdkpopup_dialog_webview_layout = 2131361844;
        private layout() {
        }
    }

    public static final class string {
        public static final int msdk_permission_layout_confirm_button_text = 2131558494;
        public static final int msdk_permission_layout_second_confirm_button_text = 2131558495;
        public static final int msdk_permission_layout_second_quit_button_text = 2131558496;
        public static final int msdk_permission_layout_second_request_permission_msg = 2131558497;
        public static final int msdk_permission_layout_second_setting_button_text = 2131558498;
        public static final int msdk_permission_layout_second_title = 2131558499;
        public static final int msdk_permission_layout_title = 2131558500;
        public static final int msdk_policy_layout_confirm_button_text = 2131558501;
        public static final int msdk_policy_layout_reject_button_text = 2131558502;
        public static final int msdk_policy_layout_title = 2131558503;
        public static final int msdkpopup_dialog_common_agree = 2131558521;
        public static final int msdkpopup_dialog_common_cancel = 2131558522;
        public static final int msdkpopup_dialog_common_confirm = 2131558523;
        public static final int msdkpopup_dialog_common_reject = 2131558524;
        private string() {
        }
    }

    public static final class style {
        public static final int MSDKPolicyTheme = 2131624121;
        public static final int MSDKPopupDefaultDialog = 2131624122;
        public static final int MSDKPopupDialogWindowAnim = 2131624123;
        public static final int MSDK_Policy_Confirm_Button_Large = 2131624110;
        public static final int MSDK_Policy_Confirm_Button_Large_Size = 2131624111;
        public static final int MSDK_Policy_Confirm_Button_Small = 2131624112;
        public static final int MSDK_Policy_Confirm_Button_Small_Size = 2131624113;
        public static final int MSDK_Policy_Content_Window = 2131624114;
        public static final int MSDK_Policy_Other_Button_Large = 2131624115;
        public static final int MSDK_Policy_Other_Button_Small = 2131624116;
        public static final int MSDK_Policy_Popup = 2131624117;
        public static final int MSDK_Policy_Popup_Permission_Second = 2131624118;
        public static final int MSDK_Policy_Title = 2131624119;
        public static final int MSDK_Policy_Window_Inner = 2131624120;
        public static final int msdk_dialog_button_default = 2131624332;
        public static final int msdk_dialog_button_land = 2131624333;
        public static final int msdk_dialog_button_land_other = 2131624334;
        public static final int msdk_dialog_button_other = 2131624335;
        private style() {
        }
    }
}
