package py.cardus.docx2audio;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int componentBackground = 2131034175;
        public static int darkBackground = 2131034176;
        public static int purpleAccent = 2131034890;
        public static int purple_200 = 2131034891;
        public static int purple_500 = 2131034892;
        public static int purple_700 = 2131034893;
        public static int teal_200 = 2131034906;
        public static int teal_700 = 2131034907;
        public static int textPrimary = 2131034908;
        public static int textSecondary = 2131034909;
        public static int turquoise = 2131034912;
        public static int white = 2131034913;

        private color() {
        }
    }

    private R() {
    }

    public static final class drawable {
        public static int ayvudocx_logo = 2131165306;
        public static int bottom_nav_color_selector = 2131165307;
        public static int ic_add = 2131165342;
        public static int ic_document = 2131165352;
        public static int ic_help_outline = 2131165353;
        public static int ic_kuretech_logo = 2131165355;
        public static int ic_launcher_background = 2131165356;
        public static int ic_launcher_foreground = 2131165357;
        public static int ic_library_music = 2131165358;
        public static int ic_more_vert = 2131165362;
        public static int ic_pause = 2131165370;
        public static int ic_placeholder = 2131165371;
        public static int ic_play = 2131165372;
        public static int ic_play_arrow = 2131165373;
        public static int ic_play_circle = 2131165374;
        public static int ic_save = 2131165375;
        public static int ic_skip_next = 2131165377;
        public static int ic_skip_previous = 2131165378;
        public static int ic_stat_name = 2131165379;
        public static int player_background = 2131165453;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_help = 2131230782;
        public static int appBarLayout = 2131230805;
        public static int autoCompleteTextView = 2131230811;
        public static int autoCompleteTextViewEngine = 2131230812;
        public static int bottomNavigation = 2131230822;
        public static int btnBuyFullVersion = 2131230832;
        public static int btnLogin = 2131230833;
        public static int btnLogout = 2131230834;
        public static int btnPlayPause = 2131230835;
        public static int btnPlayVoice = 2131230836;
        public static int btnRegister = 2131230837;
        public static int btnSaveMp3 = 2131230838;
        public static int btnSelectDocx = 2131230839;
        public static int buttonMoreOptions = 2131230840;
        public static int creationFragment = 2131230877;
        public static int etEmail = 2131230927;
        public static int etPassword = 2131230928;
        public static int footer_layout = 2131230945;
        public static int iconPlay = 2131230966;
        public static int imageViewKureTechLogo = 2131230973;
        public static int imageViewLogo = 2131230974;
        public static int layoutEmail = 2131230987;
        public static int layoutEngine = 2131230988;
        public static int layoutPassword = 2131230989;
        public static int layoutVoz = 2131230990;
        public static int libraryFragment = 2131230994;
        public static int logoLogin = 2131231002;
        public static int nav_graph = 2131231067;
        public static int nav_host_fragment = 2131231068;
        public static int playerLayout = 2131231120;
        public static int progressBarLogin = 2131231124;
        public static int progressLayout = 2131231125;
        public static int recyclerViewAudios = 2131231131;
        public static int seekBarAudio = 2131231161;
        public static int swipeRefreshLayout = 2131231206;
        public static int textViewAudioDuration = 2131231228;
        public static int textViewAudioName = 2131231229;
        public static int textViewCopyright = 2131231230;
        public static int textViewForgotPassword = 2131231231;
        public static int textViewVersion = 2131231232;
        public static int toolbar = 2131231247;
        public static int tvAppName = 2131231262;
        public static int tvCurrentTime = 2131231263;
        public static int tvFileName = 2131231264;
        public static int tvProgressStatus = 2131231265;
        public static int tvTotalTime = 2131231266;
        public static int tv_usage_counter = 2131231267;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int app_name = 2131886110;
        public static int ayuda_mensaje_completo = 2131886112;
        public static int copyright = 2131886149;
        public static int crear_audio = 2131886150;
        public static int gcm_defaultSenderId = 2131886160;
        public static int google_api_key = 2131886161;
        public static int google_app_id = 2131886162;
        public static int google_crash_reporting_api_key = 2131886163;
        public static int google_storage_bucket = 2131886164;
        public static int guardar_audio = 2131886165;
        public static int logo_de_ayvudocx = 2131886169;
        public static int mi_biblioteca = 2131886208;
        public static int project_id = 2131886278;
        public static int titulo_ayuda = 2131886286;
        public static int version_number = 2131886287;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Docx2Audio = 2131952172;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;

        private xml() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;
        public static int library_menu = 2131558401;
        public static int main_activity_menu = 2131558402;

        private menu() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int fragment_creation = 2131427376;
        public static int fragment_library = 2131427377;
        public static int list_item_audio = 2131427380;
        public static int list_item_dropdown = 2131427381;

        private layout() {
        }
    }
}
