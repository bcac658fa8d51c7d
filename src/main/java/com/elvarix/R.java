package com.elvarix;

public final class R {
    public static final class style {
        public static final int com_facebook_loginview_default_style = 2131165216;
        public static final int com_facebook_loginview_silver_style = 2131165217;
        public static final int tooltip_bubble_text = 2131165228;
        public static final int Theme_UMDefault = 2131165208;
        public static final int Theme_UMDialog = 2131165209;
        public static final int umeng_socialize_popup_dialog_anim = 2131165238;
        public static final int umeng_socialize_popup_dialog = 2131165237;
        public static final int umeng_socialize_action_bar_item_tv = 2131165230;
        public static final int umeng_socialize_action_bar_item_im = 2131165229;
        public static final int umeng_socialize_action_bar_itemlayout = 2131165231;
        public static final int umeng_socialize_list_item = 2131165236;
        public static final int umeng_socialize_divider = 2131165234;
        public static final int umeng_socialize_shareboard_animation = 2131165239;
        public static final int umeng_socialize_dialog_anim_fade = 2131165232;
        public static final int umeng_socialize_dialog_animations = 2131165233;
        public static final int umeng_socialize_edit_padding = 2131165235;
        public static final int noTitle = 2131165222;
        public static final int emerge_dialog = 2131165220;
        public static final int dialog = 2131165218;
        public static final int paddingLeftRight = 2131165224;
        public static final int scrshot_dlg_style = 2131165225;
        public static final int MyDialogStyle = 2131165206;
        public static final int lan_DialogWindowAnim = 2131165221;
        public static final int snapshotDialogWindowAnim = 2131165226;
        public static final int dialog_Transparent = 2131165219;
        public static final int Notitle_Fullscreen = 2131165207;
        public static final int CropButton = 2131165189;
        public static final int TimePopWindowAnimStyle = 2131165210;
        public static final int titleTextStyle = 2131165227;
        public static final int activityTheme = 2131165211;
        public static final int CustomWindowTitleBackground = 2131165190;
        public static final int notitleDialog = 2131165223;
        public static final int AppTheme = 2131165188;
        public static final int Dialog_Fullscreen = 2131165191;
        public static final int AppBaseTheme = 2131165185;
        public static final int FullscreenActionBarStyle = 2131165186;
        public static final int FullscreenTheme = 2131165187;
        public static final int com_facebook_button = 2131165212;
        public static final int com_facebook_button_send = 2131165214;
        public static final int com_facebook_button_share = 2131165215;
        public static final int MessengerButton = 2131165192;
        public static final int MessengerButton_Blue = 2131165193;
        public static final int MessengerButton_Blue_Large = 2131165194;
        public static final int MessengerButton_Blue_Small = 2131165195;
        public static final int MessengerButton_White = 2131165196;
        public static final int MessengerButton_White_Large = 2131165197;
        public static final int MessengerButton_White_Small = 2131165198;
        public static final int MessengerButtonText = 2131165199;
        public static final int MessengerButtonText_Blue = 2131165200;
        public static final int MessengerButtonText_Blue_Large = 2131165201;
        public static final int MessengerButtonText_Blue_Small = 2131165202;
        public static final int MessengerButtonText_White = 2131165203;
        public static final int MessengerButtonText_White_Large = 2131165204;
        public static final int MessengerButtonText_White_Small = 2131165205;
        public static final int com_facebook_button_like = 2131165213;
        public static final int LoginFormContainer = 2131165184;
    }


    public static final class styleable {
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
        public static final int[] ButtonBarContainerTheme = new int[]{
            2130771968, 
            2130771969
        };
        public static final int ballon_bgColor = 4;
        public static final int ballon_startColor = 1;
        public static final int ballon_level = 0;
        public static final int ballon_borderColor = 3;
        public static final int ballon_endColor = 2;
        public static final int[] ballon = new int[]{
            2130771984, 
            2130771985, 
            2130771986, 
            2130771987, 
            2130771988
        };
        public static final int CircularProgressButton_cpb_selectorComplete = 1;
        public static final int CircularProgressButton_cpb_cornerRadius = 12;
        public static final int CircularProgressButton_cpb_iconError = 10;
        public static final int CircularProgressButton_cpb_textError = 5;
        public static final int CircularProgressButton_cpb_colorProgress = 7;
        public static final int CircularProgressButton_cpb_textComplete = 3;
        public static final int CircularProgressButton_cpb_iconComplete = 11;
        public static final int CircularProgressButton_cpb_paddingProgress = 13;
        public static final int CircularProgressButton_cpb_selectorError = 2;
        public static final int CircularProgressButton_cpb_selectorIdle = 0;
        public static final int CircularProgressButton_cpb_colorIndicator = 8;
        public static final int CircularProgressButton_cpb_colorIndicatorBackground = 9;
        public static final int CircularProgressButton_cpb_textProgress = 6;
        public static final int CircularProgressButton_cpb_textIdle = 4;
        public static final int[] CircularProgressButton = new int[]{
            2130771970, 
            2130771971, 
            2130771972, 
            2130771973, 
            2130771974, 
            2130771975, 
            2130771976, 
            2130771977, 
            2130771978, 
            2130771979, 
            2130771980, 
            2130771981, 
            2130771982, 
            2130771983
        };
        public static final int xt_ruler_maxValue = 1;
        public static final int xt_ruler_minValue = 0;
        public static final int xt_ruler_maxSafeValue = 3;
        public static final int xt_ruler_minSafeValue = 2;
        public static final int[] xt_ruler = new int[]{
            2130772001, 
            2130772002, 
            2130772003, 
            2130772004
        };
        public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
        public static final int com_facebook_like_view_com_facebook_object_id = 1;
        public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;
        public static final int com_facebook_like_view_com_facebook_object_type = 2;
        public static final int com_facebook_like_view_com_facebook_style = 3;
        public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
        public static final int[] com_facebook_like_view = new int[]{
            2130771989, 
            2130771990, 
            2130771991, 
            2130771992, 
            2130771993, 
            2130771994
        };
        public static final int com_facebook_login_view_com_facebook_login_text = 1;
        public static final int com_facebook_login_view_com_facebook_logout_text = 2;
        public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
        public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
        public static final int[] com_facebook_login_view = new int[]{
            2130771995, 
            2130771996, 
            2130771997, 
            2130771998
        };
        public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
        public static final int[] com_facebook_profile_picture_view = new int[]{
            2130771999, 
            2130772000
        };
    }

}
