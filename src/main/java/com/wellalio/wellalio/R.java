package com.wellalio.wellalio;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;
    public static int lm_pink = 2131034223;
    public static int lm_pink_dark = 2131034224;
    public static int purple_200 = 2131034859;
    public static int purple_500 = 2131034860;
    public static int purple_700 = 2131034861;
    public static int teal_200 = 2131034874;
    public static int teal_700 = 2131034875;
    public static int white = 2131034878;

    private color() {}
  }

  public static final class drawable {
    public static int customcard = 2131165333;
    public static int customcardshopx1 = 2131165334;
    public static int customcardshopx3 = 2131165335;
    public static int customcardshopx5 = 2131165336;
    public static int ic__privacy = 2131165344;
    public static int ic_ar = 2131165345;
    public static int ic_card_giftcard = 2131165353;
    public static int ic_help = 2131165356;
    public static int ic_info = 2131165357;
    public static int ic_launcher_background = 2131165359;
    public static int ic_launcher_foreground = 2131165360;
    public static int ic_photo = 2131165368;
    public static int ic_photo_camera = 2131165369;
    public static int ic_photo_library = 2131165370;
    public static int ic_qr_code = 2131165371;
    public static int ic_settings = 2131165373;
    public static int ic_shopping_cart = 2131165374;
    public static int ic_trash = 2131165375;
    public static int ic_video = 2131165376;
    public static int logo_mini = 2131165377;
    public static int logo_splash = 2131165378;

    private drawable() {}
  }

  public static final class id {
    public static int action_library = 2131230786;
    public static int action_lm_cards = 2131230787;
    public static int action_settings = 2131230793;
    public static int action_shop = 2131230794;
    public static int bottomAppBar = 2131230824;
    public static int bottomNav = 2131230825;
    public static int buttonRegister = 2131230836;
    public static int buttonSignIn = 2131230837;
    public static int cardViewSettingsAbout = 2131230842;
    public static int cardViewSettingsHelp = 2131230843;
    public static int cardViewSettingsPrivacy = 2131230844;
    public static int cardViewSettingsPromoCode = 2131230845;
    public static int cardViewShop = 2131230846;
    public static int editTextEmail = 2131230917;
    public static int editTextPassword = 2131230918;
    public static int fab = 2131230930;
    public static int fragmentContainer = 2131230945;
    public static int hostFragment = 2131230964;
    public static int imgAbout = 2131230972;
    public static int imgCameraCardView = 2131230973;
    public static int imgCardView = 2131230974;
    public static int imgCardViewShopItem = 2131230975;
    public static int imgCustomCard = 2131230976;
    public static int imgHelp = 2131230977;
    public static int imgPhotoCardView = 2131230978;
    public static int imgPrivacy = 2131230979;
    public static int imgPromoCode = 2131230980;
    public static int imgRemoveCardView = 2131230981;
    public static int imgVideoCardView = 2131230982;
    public static int logoSplashImg = 2131231005;
    public static int placeholder = 2131231103;
    public static int recyclerViewCustomCard = 2131231113;
    public static int recyclerViewLMCard = 2131231114;
    public static int recyclerViewShop = 2131231115;
    public static int swipeRefreshLayoutCustomCard = 2131231202;
    public static int swipeRefreshLayoutLMCard = 2131231203;
    public static int swipeRefreshLayoutShop = 2131231204;
    public static int textDescCardViewShopItem = 2131231221;
    public static int textPercent = 2131231223;
    public static int textPriceCardViewShopItem = 2131231224;
    public static int textTitleCardViewShopItem = 2131231228;
    public static int textViewRestorePassword = 2131231230;
    public static int videoViewCardView = 2131231262;

    private id() {}
  }

  public static final class layout {
    public static int activity_ar = 2131427357;
    public static int activity_card_view = 2131427358;
    public static int activity_login = 2131427359;
    public static int activity_main = 2131427360;
    public static int activity_splash_screen = 2131427361;
    public static int fragment_library = 2131427380;
    public static int fragment_lm_cards = 2131427381;
    public static int fragment_settings = 2131427382;
    public static int fragment_shop = 2131427383;
    public static int item_cardview_shop = 2131427384;
    public static int item_custom_card_lib = 2131427385;

    private layout() {}
  }

  public static final class menu {
    public static int bottom_nav_menu = 2131558400;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;

    private mipmap() {}
  }

  public static final class raw {
    public static int augmented_video_model = 2131755008;

    private raw() {}
  }

  public static final class string {
    public static int about = 2131820576;
    public static int adding_ar_images = 2131820577;
    public static int already_purchased = 2131820578;
    public static int app_name = 2131820580;
    public static int ar_title = 2131820582;
    public static int auth_failed = 2131820583;
    public static int camera_permission_needed = 2131820597;
    public static int card_library_title = 2131820598;
    public static int check_email_verification = 2131820602;
    public static int custom_card = 2131820623;
    public static int default_web_client_id = 2131820624;
    public static int device_not_supported = 2131820625;
    public static int e_mail = 2131820626;
    public static int email_not_empty = 2131820627;
    public static int email_password_not_empty = 2131820628;
    public static int enter_valid_email = 2131820629;
    public static int error_adding_promo_code = 2131820631;
    public static int error_email_verification = 2131820632;
    public static int error_purchasing = 2131820634;
    public static int error_register = 2131820635;
    public static int error_restoring_password = 2131820636;
    public static int free = 2131820643;
    public static int free_use_and_print = 2131820644;
    public static int gcm_defaultSenderId = 2131820645;
    public static int google_api_key = 2131820646;
    public static int google_app_id = 2131820647;
    public static int google_crash_reporting_api_key = 2131820648;
    public static int google_storage_bucket = 2131820649;
    public static int hello_blank_fragment = 2131820650;
    public static int help = 2131820651;
    public static int lm_cards = 2131820656;
    public static int lm_cards_title = 2131820657;
    public static int loading_ar_img = 2131820658;
    public static int password = 2131820758;
    public static int password_restored = 2131820759;
    public static int please_wait_finish = 2131820765;
    public static int privacy_policy = 2131820766;
    public static int project_id = 2131820767;
    public static int promotional_code = 2131820768;
    public static int purchase_cancelled = 2131820769;
    public static int purchase_error = 2131820770;
    public static int purchase_ok = 2131820771;
    public static int register = 2131820772;
    public static int restore_password = 2131820773;
    public static int settings_title = 2131820778;
    public static int shop_action_title = 2131820779;
    public static int sign_in = 2131820782;
    public static int user_created_iOS = 2131820784;
    public static int verify_email_inbox = 2131820785;
    public static int video_duration = 2131820786;
    public static int video_duration_must_not_exceed_60 = 2131820787;
    public static int x3_custom_card = 2131820788;
    public static int x5_custom_card = 2131820789;

    private string() {}
  }

  public static final class style {
    public static int Theme_WellaLio = 2131886627;

    private style() {}
  }
}
