package com.example.bluechat;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int background_gray = 2131034143;

        public static int background_light = 2131034144;

        public static int bayi_gold = 2131034147;

        public static int bayi_gold_deep = 2131034148;

        public static int bayi_ink = 2131034149;

        public static int bayi_page = 2131034150;

        public static int bayi_red = 2131034151;

        public static int bayi_red_bright = 2131034152;

        public static int bayi_red_dark = 2131034153;

        public static int black = 2131034154;

        public static int black_20 = 2131034155;

        public static int black_40 = 2131034156;

        public static int black_50 = 2131034157;

        public static int blue_500 = 2131034158;

        public static int brand_blue = 2131034159;

        public static int divider_line = 2131034216;

        public static int gold_400 = 2131034221;

        public static int gold_500 = 2131034222;

        public static int gray_100 = 2131034223;

        public static int gray_200 = 2131034224;

        public static int gray_300 = 2131034225;

        public static int gray_400 = 2131034226;

        public static int gray_50 = 2131034227;

        public static int gray_500 = 2131034228;

        public static int gray_600 = 2131034229;

        public static int gray_700 = 2131034230;

        public static int gray_800 = 2131034231;

        public static int gray_900 = 2131034232;

        public static int green_400 = 2131034233;

        public static int green_50 = 2131034234;

        public static int green_500 = 2131034235;

        public static int green_600 = 2131034236;

        public static int input_fill = 2131034239;

        public static int input_stroke = 2131034240;

        public static int orange_500 = 2131034867;

        public static int orange_600 = 2131034868;

        public static int purple_200 = 2131034877;

        public static int purple_500 = 2131034878;

        public static int purple_700 = 2131034879;

        public static int red_100 = 2131034880;

        public static int red_200 = 2131034881;

        public static int red_300 = 2131034882;

        public static int red_400 = 2131034883;

        public static int red_50 = 2131034884;

        public static int red_500 = 2131034885;

        public static int red_600 = 2131034886;

        public static int red_700 = 2131034887;

        public static int red_800 = 2131034888;

        public static int red_900 = 2131034889;

        public static int red_950 = 2131034890;

        public static int selector_nav_color = 2131034897;

        public static int surface_white = 2131034898;

        public static int switch_track_color = 2131034905;

        public static int switch_track_tint = 2131034906;

        public static int teal_200 = 2131034907;

        public static int teal_700 = 2131034908;

        public static int text_hint = 2131034909;

        public static int text_primary = 2131034910;

        public static int text_secondary = 2131034911;

        public static int text_warning = 2131034912;

        public static int white = 2131034940;

        public static int white_10 = 2131034941;

        public static int white_20 = 2131034942;

        public static int white_70 = 2131034943;

        public static int window_background = 2131034944;

        public static int yellow_400 = 2131034945;

        public static int yellow_500 = 2131034946;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int avatar_2xl = 2131099730;

        public static int avatar_lg = 2131099731;

        public static int avatar_md = 2131099732;

        public static int avatar_sm = 2131099733;

        public static int avatar_xl = 2131099734;

        public static int bottom_nav_height = 2131099735;

        public static int bubble_max_width = 2131099736;

        public static int bubble_padding_horizontal = 2131099737;

        public static int bubble_padding_vertical = 2131099738;

        public static int button_height = 2131099739;

        public static int button_height_lg = 2131099740;

        public static int call_button_hangup_size = 2131099741;

        public static int call_button_size = 2131099742;

        public static int card_padding = 2131099743;

        public static int divider_height = 2131099806;

        public static int header_height = 2131099810;

        public static int icon_lg = 2131099818;

        public static int icon_md = 2131099819;

        public static int icon_sm = 2131099820;

        public static int icon_xl = 2131099821;

        public static int input_height = 2131099822;

        public static int moment_avatar_margin = 2131100244;

        public static int moment_avatar_size = 2131100245;

        public static int moment_padding = 2131100246;

        public static int online_indicator_size = 2131100459;

        public static int radius_2xl = 2131100463;

        public static int radius_lg = 2131100464;

        public static int radius_md = 2131100465;

        public static int radius_sm = 2131100466;

        public static int radius_xl = 2131100467;

        public static int spacing_2xl = 2131100468;

        public static int spacing_lg = 2131100469;

        public static int spacing_md = 2131100470;

        public static int spacing_sm = 2131100471;

        public static int spacing_xl = 2131100472;

        public static int spacing_xs = 2131100473;

        public static int tab_indicator_height = 2131100474;

        public static int text_2xl = 2131100475;

        public static int text_3xl = 2131100476;

        public static int text_base = 2131100477;

        public static int text_lg = 2131100478;

        public static int text_sm = 2131100479;

        public static int text_xl = 2131100480;

        public static int text_xs = 2131100481;

        public static int unread_badge_size = 2131100512;

        public static int unread_badge_text_size = 2131100513;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int anim_speaker_playing = 2131165303;

        public static int bg_avatar_border = 2131165306;

        public static int bg_avatar_gold_border = 2131165307;

        public static int bg_avatar_placeholder = 2131165308;

        public static int bg_avatar_ring_inner = 2131165309;

        public static int bg_avatar_ring_outer = 2131165310;

        public static int bg_badge_enabled = 2131165311;

        public static int bg_badge_gold = 2131165312;

        public static int bg_badge_red_circle = 2131165313;

        public static int bg_bayi_badge = 2131165314;

        public static int bg_bayi_tag = 2131165315;

        public static int bg_bottom_divider = 2131165316;

        public static int bg_bottom_sheet = 2131165317;

        public static int bg_bubble_left = 2131165318;

        public static int bg_bubble_right = 2131165319;

        public static int bg_button_gray_disabled = 2131165320;

        public static int bg_button_green_enabled = 2131165321;

        public static int bg_button_red = 2131165322;

        public static int bg_call_button = 2131165323;

        public static int bg_call_button_hangup = 2131165324;

        public static int bg_call_control_button = 2131165325;

        public static int bg_call_control_button_active = 2131165326;

        public static int bg_call_control_neutral = 2131165327;

        public static int bg_call_control_off = 2131165328;

        public static int bg_call_control_on = 2131165329;

        public static int bg_call_hangup_button = 2131165330;

        public static int bg_call_pulse_ring = 2131165331;

        public static int bg_call_type_icon = 2131165332;

        public static int bg_card_white = 2131165333;

        public static int bg_chat_bubble_received = 2131165334;

        public static int bg_chat_bubble_sent = 2131165335;

        public static int bg_circle_gray = 2131165336;

        public static int bg_circle_green = 2131165337;

        public static int bg_circle_yellow = 2131165338;

        public static int bg_comment_section = 2131165339;

        public static int bg_date_header = 2131165340;

        public static int bg_decorative_circle = 2131165341;

        public static int bg_dialog = 2131165342;

        public static int bg_empty_icon_circle = 2131165343;

        public static int bg_empty_state = 2131165344;

        public static int bg_gold_gradient_horizontal = 2131165345;

        public static int bg_gold_line = 2131165346;

        public static int bg_gradient_bottom_overlay = 2131165347;

        public static int bg_gradient_login = 2131165348;

        public static int bg_gradient_red = 2131165349;

        public static int bg_gradient_red_header = 2131165350;

        public static int bg_gradient_top_overlay = 2131165351;

        public static int bg_icon_button_red = 2131165352;

        public static int bg_icon_circle_red = 2131165353;

        public static int bg_icon_gesture = 2131165354;

        public static int bg_icon_green = 2131165355;

        public static int bg_icon_numeric = 2131165356;

        public static int bg_icon_orange = 2131165357;

        public static int bg_icon_orange_gradient = 2131165358;

        public static int bg_icon_pink = 2131165359;

        public static int bg_icon_red = 2131165360;

        public static int bg_incoming_call_gradient = 2131165361;

        public static int bg_input_chat = 2131165362;

        public static int bg_input_field = 2131165363;

        public static int bg_input_field_login = 2131165364;

        public static int bg_input_rounded = 2131165365;

        public static int bg_input_text = 2131165366;

        public static int bg_login_button = 2131165367;

        public static int bg_login_button_pressed = 2131165368;

        public static int bg_login_card = 2131165369;

        public static int bg_login_gradient = 2131165370;

        public static int bg_login_input = 2131165371;

        public static int bg_login_input_focused = 2131165372;

        public static int bg_login_logo = 2131165373;

        public static int bg_logo_circle = 2131165374;

        public static int bg_message_received = 2131165375;

        public static int bg_message_sent = 2131165376;

        public static int bg_moments_actions = 2131165377;

        public static int bg_moments_interaction = 2131165378;

        public static int bg_more_option_blue = 2131165379;

        public static int bg_more_option_green = 2131165380;

        public static int bg_more_option_red = 2131165381;

        public static int bg_more_option_yellow = 2131165382;

        public static int bg_more_panel = 2131165383;

        public static int bg_new_friends_avatar = 2131165384;

        public static int bg_online_indicator = 2131165385;

        public static int bg_online_status = 2131165386;

        public static int bg_option_green = 2131165387;

        public static int bg_option_yellow = 2131165388;

        public static int bg_popup_menu = 2131165389;

        public static int bg_qr_code_container = 2131165390;

        public static int bg_qrcode_gradient = 2131165391;

        public static int bg_qrcode_inner = 2131165392;

        public static int bg_red_gradient = 2131165393;

        public static int bg_red_gradient_toolbar = 2131165394;

        public static int bg_remove_button = 2131165395;

        public static int bg_ripple_ring = 2131165396;

        public static int bg_ripple_ring_inner = 2131165397;

        public static int bg_rounded_image = 2131165398;

        public static int bg_scanner_button = 2131165399;

        public static int bg_scanner_frame = 2131165400;

        public static int bg_search_field = 2131165401;

        public static int bg_search_input = 2131165402;

        public static int bg_search_input_focused = 2131165403;

        public static int bg_selection_indicator_selected = 2131165404;

        public static int bg_selection_indicator_unselected = 2131165405;

        public static int bg_send_button = 2131165406;

        public static int bg_social_login_button = 2131165407;

        public static int bg_status_accepted = 2131165408;

        public static int bg_status_dot = 2131165409;

        public static int bg_status_enabled = 2131165410;

        public static int bg_status_rejected = 2131165411;

        public static int bg_switch_thumb = 2131165412;

        public static int bg_switch_track_off = 2131165413;

        public static int bg_switch_track_on = 2131165414;

        public static int bg_system_message = 2131165415;

        public static int bg_tab_container = 2131165416;

        public static int bg_tab_indicator = 2131165417;

        public static int bg_tab_rounded = 2131165418;

        public static int bg_tab_selected = 2131165419;

        public static int bg_time_badge = 2131165420;

        public static int bg_time_label = 2131165421;

        public static int bg_toolbar_gradient = 2131165422;

        public static int bg_unread_badge = 2131165423;

        public static int bg_voice_call_gradient = 2131165424;

        public static int bg_voice_normal = 2131165425;

        public static int bg_voice_recording = 2131165426;

        public static int bottom_sheet_background = 2131165427;

        public static int circle_green_bg = 2131165436;

        public static int circle_orange_bg = 2131165437;

        public static int circle_pink_bg = 2131165438;

        public static int circle_red = 2131165439;

        public static int circle_red_bg = 2131165440;

        public static int circle_red_border = 2131165441;

        public static int default_avatar = 2131165442;

        public static int dialog_bg_rounded = 2131165448;

        public static int divider_light = 2131165449;

        public static int drag_handle_pill = 2131165450;

        public static int gradient_orange_red = 2131165451;

        public static int gradient_overlay = 2131165452;

        public static int gradient_red_background = 2131165453;

        public static int gradient_red_cover = 2131165454;

        public static int gradient_red_header = 2131165455;

        public static int gradient_red_toolbar = 2131165456;

        public static int guide_autostart = 2131165457;

        public static int guide_battery = 2131165458;

        public static int guide_notif = 2131165459;

        public static int guide_perm = 2131165460;

        public static int ic_account_circle = 2131165461;

        public static int ic_add = 2131165462;

        public static int ic_add_circle = 2131165463;

        public static int ic_add_friend = 2131165464;

        public static int ic_album = 2131165465;

        public static int ic_arrow_back = 2131165466;

        public static int ic_arrow_right = 2131165468;

        public static int ic_avatar_placeholder = 2131165469;

        public static int ic_back = 2131165470;

        public static int ic_back_white = 2131165471;

        public static int ic_bayi_toolbar_logo = 2131165472;

        public static int ic_bubble_tail_left = 2131165473;

        public static int ic_bubble_tail_right = 2131165474;

        public static int ic_cake = 2131165475;

        public static int ic_call_end = 2131165482;

        public static int ic_call_rejected = 2131165483;

        public static int ic_camera = 2131165484;

        public static int ic_chat = 2131165485;

        public static int ic_check = 2131165486;

        public static int ic_close = 2131165489;

        public static int ic_close_circle = 2131165490;

        public static int ic_comment = 2131165491;

        public static int ic_contacts = 2131165492;

        public static int ic_default_avatar = 2131165493;

        public static int ic_delete = 2131165494;

        public static int ic_edit = 2131165495;

        public static int ic_email_login = 2131165496;

        public static int ic_emoji = 2131165497;

        public static int ic_error = 2131165498;

        public static int ic_eye = 2131165499;

        public static int ic_eye_off = 2131165500;

        public static int ic_female = 2131165501;

        public static int ic_gender_unknown = 2131165502;

        public static int ic_gesture = 2131165503;

        public static int ic_gift = 2131165504;

        public static int ic_group = 2131165505;

        public static int ic_group_placeholder = 2131165506;

        public static int ic_heart = 2131165507;

        public static int ic_heart_filled = 2131165508;

        public static int ic_image = 2131165509;

        public static int ic_image_placeholder = 2131165510;

        public static int ic_info = 2131165511;

        public static int ic_keyboard = 2131165512;

        public static int ic_launcher = 2131165514;

        public static int ic_like = 2131165515;

        public static int ic_like_filled = 2131165516;

        public static int ic_location = 2131165517;

        public static int ic_lock = 2131165518;

        public static int ic_lock_password = 2131165519;

        public static int ic_male = 2131165523;

        public static int ic_me = 2131165524;

        public static int ic_message = 2131165525;

        public static int ic_message_read = 2131165526;

        public static int ic_message_sent = 2131165527;

        public static int ic_mic = 2131165528;

        public static int ic_mic_filled = 2131165529;

        public static int ic_mic_off = 2131165530;

        public static int ic_moments = 2131165531;

        public static int ic_more = 2131165532;

        public static int ic_msg_video_call = 2131165533;

        public static int ic_msg_voice_call = 2131165534;

        public static int ic_mute = 2131165539;

        public static int ic_news = 2131165540;

        public static int ic_notification = 2131165541;

        public static int ic_notifications = 2131165542;

        public static int ic_notifications_off = 2131165543;

        public static int ic_person = 2131165544;

        public static int ic_phone_call = 2131165545;

        public static int ic_pin = 2131165546;

        public static int ic_play_circle = 2131165547;

        public static int ic_qq = 2131165548;

        public static int ic_qr_code = 2131165549;

        public static int ic_qr_scan = 2131165550;

        public static int ic_qrcode = 2131165551;

        public static int ic_quote = 2131165552;

        public static int ic_refresh = 2131165553;

        public static int ic_search = 2131165554;

        public static int ic_security = 2131165556;

        public static int ic_send = 2131165557;

        public static int ic_settings = 2131165558;

        public static int ic_share = 2131165559;

        public static int ic_speaker_0 = 2131165560;

        public static int ic_speaker_1 = 2131165561;

        public static int ic_speaker_2 = 2131165562;

        public static int ic_speaker_3 = 2131165563;

        public static int ic_star = 2131165564;

        public static int ic_star_filled = 2131165565;

        public static int ic_star_gold = 2131165566;

        public static int ic_trash = 2131165567;

        public static int ic_user = 2131165568;

        public static int ic_user_add = 2131165569;

        public static int ic_video = 2131165570;

        public static int ic_video_call = 2131165571;

        public static int ic_voice = 2131165572;

        public static int ic_volume_down = 2131165573;

        public static int ic_volume_up = 2131165574;

        public static int ic_warning = 2131165575;

        public static int ic_wechat = 2131165576;

        public static int moments_cover_default = 2131165599;

        public static int ripple_button_red = 2131165651;

        public static int ripple_red = 2131165652;

        public static int ripple_search_result = 2131165653;

        public static int rounded_red_border = 2131165654;

        public static int selector_login_button = 2131165655;

        public static int selector_login_input = 2131165656;

        public static int selector_search_input = 2131165657;

        public static int shape_decorative_circle = 2131165658;

        public static int shape_decorative_square = 2131165659;
    }

    public static final class id {

        private id() {
        }

        public static int acceptContainer = 2131230735;

        public static int actionAlbum = 2131230769;

        public static int actionAt = 2131230770;

        public static int actionCamera = 2131230771;

        public static int actionVideoCall = 2131230775;

        public static int actionVoiceCall = 2131230776;

        public static int action_blacklist = 2131230784;

        public static int action_delete_friend = 2131230787;

        public static int action_set_remark = 2131230795;

        public static int addButton = 2131230800;

        public static int addMediaButton = 2131230801;

        public static int albumImageView = 2131230802;

        public static int albumImagesRecyclerView = 2131230803;

        public static int appBar = 2131230813;

        public static int appBarLayout = 2131230814;

        public static int appbar = 2131230815;

        public static int arrowIcon = 2131230817;

        public static int avatarContainer = 2131230824;

        public static int avatarImage = 2131230825;

        public static int avatarImageView = 2131230826;

        public static int badgeContainer = 2131230827;

        public static int bayiToolbarLogo = 2131230830;

        public static int bottomDecorationLine = 2131230836;

        public static int bottomNavContainer = 2131230837;

        public static int bottomNavigation = 2131230838;

        public static int btnAccept = 2131230843;

        public static int btnAdd = 2131230844;

        public static int btnBackspace = 2131230845;

        public static int btnBlacklist = 2131230846;

        public static int btnCamera = 2131230847;

        public static int btnCancel = 2131230848;

        public static int btnChangePassword = 2131230849;

        public static int btnCheckUpdate = 2131230850;

        public static int btnClearChat = 2131230851;

        public static int btnClose = 2131230852;

        public static int btnConfirm = 2131230853;

        public static int btnFlashlight = 2131230854;

        public static int btnGallery = 2131230855;

        public static int btnHangup = 2131230856;

        public static int btnLogin = 2131230857;

        public static int btnLogout = 2131230858;

        public static int btnMore = 2131230859;

        public static int btnMute = 2131230860;

        public static int btnOk = 2131230861;

        public static int btnPlayPause = 2131230862;

        public static int btnRegister = 2131230863;

        public static int btnReject = 2131230864;

        public static int btnRemove = 2131230865;

        public static int btnReset = 2131230866;

        public static int btnSave = 2131230867;

        public static int btnSaveImage = 2131230868;

        public static int btnShare = 2131230869;

        public static int btnSpeaker = 2131230870;

        public static int btnSwitchCamera = 2131230871;

        public static int btnUnlock = 2131230872;

        public static int btnUnlockSettings = 2131230873;

        public static int cardMenu = 2131230878;

        public static int categoryBar = 2131230880;

        public static int cbSelect = 2131230881;

        public static int checkmarkView = 2131230892;

        public static int collapsing_toolbar = 2131230901;

        public static int commentButton = 2131230902;

        public static int commentCountTextView = 2131230903;

        public static int commentEditText = 2131230904;

        public static int commentInputContainer = 2131230905;

        public static int commentTextView = 2131230906;

        public static int commentsContainer = 2131230907;

        public static int connectedContainer = 2131230910;

        public static int connectedTopBar = 2131230911;

        public static int contentTextView = 2131230916;

        public static int cvUnreadBadge = 2131230929;

        public static int deleteButton = 2131230935;

        public static int editText = 2131230965;

        public static int emojiPanelContainer = 2131230970;

        public static int etConfirmPassword = 2131230975;

        public static int etInput = 2131230976;

        public static int etInviteCode = 2131230977;

        public static int etMessage = 2131230978;

        public static int etNewPassword = 2131230979;

        public static int etNickname = 2131230980;

        public static int etOldPassword = 2131230981;

        public static int etPassword = 2131230982;

        public static int etSearch = 2131230983;

        public static int etUserId = 2131230984;

        public static int etUsername = 2131230985;

        public static int flBubble = 2131231000;

        public static int fragmentContainer = 2131231004;

        public static int genderIconImageView = 2131231008;

        public static int genderTextView = 2131231009;

        public static int glMoreActions = 2131231012;

        public static int groupAvatarImageView = 2131231017;

        public static int groupDeleteButton = 2131231018;

        public static int groupLastMessageTextView = 2131231019;

        public static int groupNameTextView = 2131231020;

        public static int groupTimeTextView = 2131231021;

        public static int groupUnreadBadge = 2131231022;

        public static int headerContainer = 2131231026;

        public static int iconContainer = 2131231035;

        public static int idTextView = 2131231037;

        public static int imageCountTextView = 2131231042;

        public static int imageView = 2131231043;

        public static int imagesRecyclerView = 2131231049;

        public static int inCallActions = 2131231051;

        public static int indicatorChat = 2131231054;

        public static int indicatorContacts = 2131231055;

        public static int indicatorGroups = 2131231056;

        public static int inputPanel = 2131231058;

        public static int itemAvatar = 2131231063;

        public static int itemMomentsManage = 2131231064;

        public static int itemNickname = 2131231065;

        public static int itemUserId = 2131231066;

        public static int ivAdd = 2131231068;

        public static int ivAddFriendArrow = 2131231069;

        public static int ivAddFriendIcon = 2131231070;

        public static int ivAddGroupArrow = 2131231071;

        public static int ivAddGroupIcon = 2131231072;

        public static int ivAudio = 2131231073;

        public static int ivAvatar = 2131231074;

        public static int ivBack = 2131231075;

        public static int ivBackConnected = 2131231076;

        public static int ivBackWaiting = 2131231077;

        public static int ivCameraToggle = 2131231078;

        public static int ivChatAvatar = 2131231079;

        public static int ivClose = 2131231080;

        public static int ivCover = 2131231081;

        public static int ivCreateGroupArrow = 2131231082;

        public static int ivCreateGroupIcon = 2131231083;

        public static int ivEmoji = 2131231084;

        public static int ivFailed = 2131231085;

        public static int ivFullscreen = 2131231086;

        public static int ivGenderIcon = 2131231087;

        public static int ivGestureCheck = 2131231088;

        public static int ivImage = 2131231089;

        public static int ivInCallAvatar = 2131231090;

        public static int ivMore = 2131231091;

        public static int ivMoreAction = 2131231092;

        public static int ivPasswordCheck = 2131231093;

        public static int ivPhoneCall = 2131231094;

        public static int ivPlayIcon = 2131231095;

        public static int ivPreview = 2131231096;

        public static int ivProfileAvatar = 2131231097;

        public static int ivQrCode = 2131231098;

        public static int ivReplyClose = 2131231099;

        public static int ivScanArrow = 2131231100;

        public static int ivScanIcon = 2131231101;

        public static int ivSnapshot = 2131231102;

        public static int ivSpeakerToggle = 2131231103;

        public static int ivStar = 2131231104;

        public static int ivTail = 2131231105;

        public static int ivToolbarAdd = 2131231106;

        public static int ivVideoCall = 2131231107;

        public static int ivVoice = 2131231108;

        public static int lastMessageText = 2131231112;

        public static int lastMessageTextView = 2131231113;

        public static int layoutCurrentStatus = 2131231115;

        public static int layoutEmpty = 2131231116;

        public static int layoutGender = 2131231117;

        public static int layoutGesture = 2131231118;

        public static int layoutInfo = 2131231119;

        public static int layoutMyQrCode = 2131231120;

        public static int layoutPassword = 2131231121;

        public static int layoutRegion = 2131231122;

        public static int layoutScanner = 2131231123;

        public static int layoutSignature = 2131231124;

        public static int likeButton = 2131231131;

        public static int likeCountTextView = 2131231132;

        public static int llContent = 2131231138;

        public static int localPreviewContainer = 2131231139;

        public static int localRenderer = 2131231140;

        public static int menuAddFriend = 2131231169;

        public static int menuCreateGroup = 2131231170;

        public static int momentImageView = 2131231176;

        public static int momentsCard = 2131231177;

        public static int morePanel = 2131231184;

        public static int nameText = 2131231210;

        public static int nameTextView = 2131231211;

        public static int nav_contacts = 2131231212;

        public static int nav_contacts_new = 2131231213;

        public static int nav_me = 2131231214;

        public static int nav_news = 2131231215;

        public static int nav_news_new = 2131231216;

        public static int nav_profile_new = 2131231217;

        public static int newFriendsBadge = 2131231228;

        public static int newFriendsTitle = 2131231229;

        public static int onlineIndicator = 2131231241;

        public static int orderTextView = 2131231256;

        public static int patternView = 2131231269;

        public static int pbConnecting = 2131231270;

        public static int pbLoading = 2131231271;

        public static int pbSending = 2131231272;

        public static int pbSendingCenter = 2131231273;

        public static int postButton = 2131231284;

        public static int progressLoading = 2131231287;

        public static int pulseRing1 = 2131231290;

        public static int pulseRing2 = 2131231291;

        public static int recyclerView = 2131231295;

        public static int recyclerViewAvatars = 2131231296;

        public static int regionTextView = 2131231297;

        public static int remoteRenderer = 2131231298;

        public static int removeButton = 2131231299;

        public static int replyBar = 2131231300;

        public static int rowAddFriend = 2131231309;

        public static int rowAddGroup = 2131231310;

        public static int rowAppNotifications = 2131231311;

        public static int rowBlackList = 2131231312;

        public static int rowCallAlertMode = 2131231313;

        public static int rowCallNotification = 2131231314;

        public static int rowChangePassword = 2131231315;

        public static int rowClearChat = 2131231316;

        public static int rowCreateGroup = 2131231317;

        public static int rowLanguage = 2131231318;

        public static int rowMsgNotification = 2131231319;

        public static int rowNotificationSetup = 2131231320;

        public static int rowOtherNotification = 2131231321;

        public static int rowScan = 2131231322;

        public static int rowUnlock = 2131231323;

        public static int rvBlacklist = 2131231325;

        public static int rvContacts = 2131231326;

        public static int rvConversations = 2131231327;

        public static int rvEmojis = 2131231328;

        public static int rvFriends = 2131231329;

        public static int rvGroups = 2131231330;

        public static int rvMessages = 2131231331;

        public static int rvMoments = 2131231332;

        public static int rvNotices = 2131231333;

        public static int rvRequests = 2131231334;

        public static int scrollView = 2131231344;

        public static int searchContainer = 2131231346;

        public static int searchEditText = 2131231347;

        public static int seekBar = 2131231358;

        public static int selectedImagesRecyclerView = 2131231361;

        public static int selectionOverlay = 2131231362;

        public static int sendCommentButton = 2131231364;

        public static int signatureTextView = 2131231371;

        public static int statusIndicator = 2131231402;

        public static int surfaceView = 2131231408;

        public static int swBlockAddFriend = 2131231409;

        public static int swDnd = 2131231410;

        public static int swipeRefresh = 2131231411;

        public static int switchBlockFriend = 2131231412;

        public static int switchCallNotification = 2131231413;

        public static int switchDoNotDisturb = 2131231414;

        public static int switchNewMessage = 2131231415;

        public static int tabChat = 2131231416;

        public static int tabContacts = 2131231417;

        public static int tabContainer = 2131231418;

        public static int tabGroups = 2131231419;

        public static int tabLayout = 2131231420;

        public static int tag_avatar_sender = 2131231426;

        public static int testButton1 = 2131231436;

        public static int testButton2 = 2131231437;

        public static int testButton3 = 2131231438;

        public static int testButton4 = 2131231439;

        public static int testButton5 = 2131231440;

        public static int textInput = 2131231444;

        public static int textInputLayout = 2131231445;

        public static int tilConfirmPassword = 2131231462;

        public static int tilNewPassword = 2131231463;

        public static int tilNickname = 2131231464;

        public static int tilOldPassword = 2131231465;

        public static int tilPassword = 2131231466;

        public static int timeText = 2131231468;

        public static int timeTextView = 2131231469;

        public static int toolbar = 2131231474;

        public static int topBar = 2131231477;

        public static int topBorder = 2131231478;

        public static int topDecorationLine = 2131231479;

        public static int tvAction = 2131231490;

        public static int tvBadge = 2131231491;

        public static int tvBubble = 2131231492;

        public static int tvCallAlertMode = 2131231493;

        public static int tvCallDuration = 2131231494;

        public static int tvCameraToggle = 2131231495;

        public static int tvCharacterCount = 2131231496;

        public static int tvConnectedName = 2131231497;

        public static int tvContactsBadge = 2131231498;

        public static int tvCopyUserId = 2131231499;

        public static int tvCurrentMethod = 2131231500;

        public static int tvCurrentTime = 2131231501;

        public static int tvCurrentVersion = 2131231502;

        public static int tvDialogTitle = 2131231503;

        public static int tvDuration = 2131231504;

        public static int tvEmoji = 2131231505;

        public static int tvEmpty = 2131231506;

        public static int tvError = 2131231507;

        public static int tvForgotPassword = 2131231508;

        public static int tvGender = 2131231509;

        public static int tvHint = 2131231510;

        public static int tvHoldToTalk = 2131231511;

        public static int tvInCallStatus = 2131231512;

        public static int tvLastMessage = 2131231513;

        public static int tvMessageLabel = 2131231514;

        public static int tvMuteToggle = 2131231515;

        public static int tvName = 2131231516;

        public static int tvNickname = 2131231517;

        public static int tvNotifSetupStatus = 2131231518;

        public static int tvOnlineStatus = 2131231519;

        public static int tvProfileName = 2131231520;

        public static int tvReadStatus = 2131231521;

        public static int tvRegion = 2131231522;

        public static int tvReplyPreview = 2131231523;

        public static int tvSend = 2131231524;

        public static int tvSignature = 2131231525;

        public static int tvSpeakerToggle = 2131231526;

        public static int tvStatus = 2131231527;

        public static int tvSubtitle = 2131231528;

        public static int tvSystemMsg = 2131231529;

        public static int tvTabChat = 2131231530;

        public static int tvTabContacts = 2131231531;

        public static int tvTabCreated = 2131231532;

        public static int tvTabGroups = 2131231533;

        public static int tvTabJoined = 2131231534;

        public static int tvTime = 2131231535;

        public static int tvTitle = 2131231536;

        public static int tvToolbarTitle = 2131231537;

        public static int tvTopName = 2131231538;

        public static int tvTotalTime = 2131231539;

        public static int tvUnlockHint = 2131231540;

        public static int tvUnread = 2131231541;

        public static int tvUnreadCount = 2131231542;

        public static int tvUserId = 2131231543;

        public static int tvUserName = 2131231544;

        public static int unreadBadge = 2131231551;

        public static int userNameTextView = 2131231554;

        public static int videoLoadingOverlay = 2131231556;

        public static int viewPager = 2131231557;

        public static int viewSendingOverlay = 2131231558;

        public static int waitingActions = 2131231568;

        public static int waitingContainer = 2131231569;

        public static int webView = 2131231570;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_account_settings = 2131427356;

        public static int activity_blacklist = 2131427357;

        public static int activity_call = 2131427358;

        public static int activity_change_password = 2131427359;

        public static int activity_chat = 2131427360;

        public static int activity_contact_profile = 2131427361;

        public static int activity_contacts = 2131427362;

        public static int activity_contacts_add = 2131427363;

        public static int activity_gesture_setup = 2131427364;

        public static int activity_group_notices = 2131427365;

        public static int activity_image_preview = 2131427366;

        public static int activity_login = 2131427367;

        public static int activity_main = 2131427368;

        public static int activity_my_friends = 2131427369;

        public static int activity_my_groups = 2131427370;

        public static int activity_my_info = 2131427371;

        public static int activity_new_friends = 2131427372;

        public static int activity_post_moment = 2131427373;

        public static int activity_qr_code = 2131427374;

        public static int activity_register = 2131427375;

        public static int activity_settings_placeholder = 2131427376;

        public static int activity_unlock_settings = 2131427377;

        public static int activity_unlock_verify = 2131427378;

        public static int activity_video_player = 2131427379;

        public static int activity_voice_call_test = 2131427380;

        public static int dialog_add_friend = 2131427397;

        public static int dialog_avatar_picker = 2131427398;

        public static int dialog_edit_notice = 2131427399;

        public static int dialog_edit_text = 2131427400;

        public static int dialog_success = 2131427401;

        public static int fragment_chat = 2131427402;

        public static int fragment_contacts = 2131427403;

        public static int fragment_groups = 2131427404;

        public static int fragment_me = 2131427405;

        public static int fragment_messages_container = 2131427406;

        public static int fragment_moments = 2131427407;

        public static int fragment_news = 2131427408;

        public static int item_album_camera = 2131427411;

        public static int item_album_image = 2131427412;

        public static int item_blacklist_contact = 2131427413;

        public static int item_chat_conversation = 2131427414;

        public static int item_contact = 2131427415;

        public static int item_conversation_list = 2131427416;

        public static int item_emoji = 2131427417;

        public static int item_group = 2131427418;

        public static int item_moment = 2131427419;

        public static int item_moment_comment = 2131427420;

        public static int item_moment_image = 2131427421;

        public static int item_msg_audio_left = 2131427422;

        public static int item_msg_audio_right = 2131427423;

        public static int item_msg_image_left = 2131427424;

        public static int item_msg_image_right = 2131427425;

        public static int item_msg_system = 2131427426;

        public static int item_msg_text_left = 2131427427;

        public static int item_msg_text_right = 2131427428;

        public static int item_msg_video_left = 2131427429;

        public static int item_msg_video_right = 2131427430;

        public static int item_new_friends = 2131427431;

        public static int item_selected_image = 2131427432;

        public static int popup_action_menu = 2131427491;

        public static int view_emoji_panel = 2131427503;
    }

    public static final class menu {

        private menu() {
        }

        public static int bottom_nav_menu = 2131558400;

        public static int bottom_nav_menu_new = 2131558401;

        public static int menu_contact_profile = 2131558402;
    }

    public static final class raw {

        private raw() {
        }

        public static int notif_call = 2131689472;

        public static int notif_message = 2131689473;
    }

    public static final class string {

        private string() {
        }

        public static int action_clear = 2131755035;

        public static int action_login = 2131755036;

        public static int action_register = 2131755037;

        public static int action_send = 2131755038;

        public static int add_friend = 2131755039;

        public static int app_name = 2131755041;

        public static int back = 2131755044;

        public static int back_to_contacts = 2131755045;

        public static int busy = 2131755052;

        public static int chat_with = 2131755063;

        public static int empty_conversations = 2131755066;

        public static int empty_conversations_search = 2131755067;

        public static int empty_state = 2131755068;

        public static int group_chats = 2131755074;

        public static int hang_up = 2131755075;

        public static int hint_account = 2131755077;

        public static int hint_invite_code = 2131755078;

        public static int hint_message_input = 2131755079;

        public static int hint_nickname = 2131755080;

        public static int hint_password = 2131755081;

        public static int hint_search_conversations = 2131755082;

        public static int info = 2131755084;

        public static int label_current_user = 2131755086;

        public static int label_im_state = 2131755087;

        public static int label_unread = 2131755088;

        public static int mute = 2131755198;

        public static int muted = 2131755199;

        public static int navigate = 2131755200;

        public static int new_friend_requests = 2131755201;

        public static int new_friends = 2131755202;

        public static int offline = 2131755203;

        public static int online = 2131755204;

        public static int redial = 2131755229;

        public static int search = 2131755230;

        public static int search_chat_records = 2131755231;

        public static int search_hint_input = 2131755232;

        public static int search_no_results = 2131755234;

        public static int search_results_count = 2131755235;

        public static int speaker_off = 2131755241;

        public static int speaker_on = 2131755242;

        public static int tab_chat = 2131755244;

        public static int tab_contacts = 2131755245;

        public static int tab_me = 2131755246;

        public static int tab_moments = 2131755247;

        public static int tab_news = 2131755248;

        public static int title_login = 2131755249;

        public static int title_register = 2131755250;

        public static int voice_call_calling = 2131755259;

        public static int voice_call_cancelled = 2131755260;

        public static int voice_call_connected = 2131755261;

        public static int voice_call_duration = 2131755262;

        public static int voice_call_ended = 2131755263;

        public static int voice_call_no_answer = 2131755264;

        public static int voice_call_rejected = 2131755265;
    }

    public static final class style {

        private style() {
        }

        public static int BlueChatShapeAppearanceAvatar = 2131820837;

        public static int BlueChatShapeAppearanceAvatarCircle = 2131820838;

        public static int BlueChat_AlertDialog = 2131820832;

        public static int BlueChat_AlertDialog_AppCompat = 2131820833;

        public static int BlueChat_Dialog_Button = 2131820834;

        public static int BlueChat_Dialog_Shape = 2131820835;

        public static int BlueChat_Dialog_Title = 2131820836;

        public static int BottomNavTextAppearance = 2131820839;

        public static int CircleImageView = 2131820843;

        public static int RoundedImageView = 2131820880;

        public static int RoundedImageViewSmall = 2131820881;

        public static int ShapeAppearance_Circle = 2131820899;

        public static int TabTextStyle = 2131820962;

        public static int Theme_BlueChat = 2131821105;

        public static int Theme_BlueChat_Fullscreen = 2131821106;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131951616;

        public static int network_security_config = 2131951617;
    }
}
