package online.evdebex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2130837506;
        public static int brand = 2130837507;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968603;
        public static int ic_launcher_foreground = 2130968604;
        public static int ic_launcher_monochrome = 2130968605;
        public static int ic_notification = 2130968606;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_account = 2131361792;
        public static int add_account_hint = 2131361793;
        public static int add_collaborator = 2131361794;
        public static int agent_setup_hint = 2131361795;
        public static int app_name = 2131361797;
        public static int appearance = 2131361798;
        public static int appearance_help = 2131361799;
        public static int area = 2131361800;
        public static int assigned_to_me = 2131361801;
        public static int assignee = 2131361802;
        public static int assignee_any = 2131361803;
        public static int assignee_changed = 2131361804;
        public static int attach_camera = 2131361805;
        public static int attach_file = 2131361806;
        public static int attach_gallery = 2131361807;
        public static int back = 2131361808;
        public static int call_assignee = 2131361809;
        public static int call_customer = 2131361810;
        public static int call_support = 2131361818;
        public static int call_unavailable = 2131361819;
        public static int cancel = 2131361820;
        public static int choose_company = 2131361821;
        public static int choose_context_help = 2131361822;
        public static int choose_context_title = 2131361823;
        public static int close = 2131361824;
        public static int close_ticket = 2131361827;
        public static int close_ticket_confirm = 2131361828;
        public static int collaborators = 2131361829;
        public static int collaborators_changed = 2131361830;
        public static int collaborators_none = 2131361831;
        public static int company = 2131361850;
        public static int create_ticket = 2131361851;
        public static int customer = 2131361852;
        public static int deletion_button = 2131361855;
        public static int deletion_details_label = 2131361854;
        public static int deletion_help = 2131361856;
        public static int deletion_note = 2131361857;
        public static int deletion_requested_at = 2131361858;
        public static int deletion_sent = 2131361859;
        public static int deletion_title = 2131361860;
        public static int description = 2131361861;
        public static int description_hint = 2131361862;
        public static int done = 2131361863;
        public static int due_by = 2131361865;
        public static int due_date = 2131361866;
        public static int due_date_clear = 2131361867;
        public static int due_date_hint = 2131361868;
        public static int due_date_none = 2131361869;
        public static int due_date_past = 2131361870;
        public static int due_date_requested = 2131361871;
        public static int due_date_saved = 2131361872;
        public static int due_time = 2131361873;
        public static int due_time_clear = 2131361874;
        public static int email = 2131361875;
        public static int error_network = 2131361876;
        public static int error_unknown = 2131361877;
        public static int field_required = 2131361879;
        public static int filter_active = 2131361880;
        public static int filter_all = 2131361881;
        public static int filter_closed = 2131361882;
        public static int filters = 2131361883;
        public static int gcm_defaultSenderId = 2131361884;
        public static int google_api_key = 2131361885;
        public static int google_app_id = 2131361886;
        public static int google_crash_reporting_api_key = 2131361887;
        public static int google_storage_bucket = 2131361888;
        public static int help = 2131361889;
        public static int help_detail_agent = 2131361890;
        public static int help_detail_customer = 2131361891;
        public static int help_detail_title = 2131361892;
        public static int help_list_agent = 2131361893;
        public static int help_list_customer = 2131361894;
        public static int help_list_title = 2131361895;
        public static int help_login = 2131361896;
        public static int help_login_title = 2131361897;
        public static int help_new_agent = 2131361898;
        public static int help_new_customer = 2131361899;
        public static int help_new_title = 2131361900;
        public static int internal_hint = 2131361903;
        public static int internal_note = 2131361904;
        public static int internal_ticket = 2131361905;
        public static int loading = 2131361906;
        public static int login_as_agent = 2131361907;
        public static int login_as_customer = 2131361908;
        public static int login_button = 2131361909;
        public static int login_title = 2131361910;
        public static int logout = 2131361911;
        public static int my_tickets = 2131361969;
        public static int name = 2131361970;
        public static int new_contact = 2131361972;
        public static int new_contact_invite = 2131361973;
        public static int new_ticket = 2131361974;
        public static int new_ticket_agent = 2131361975;
        public static int no_app_to_open = 2131361976;
        public static int no_tickets = 2131361977;
        public static int note_saved = 2131361979;
        public static int ok = 2131361978;
        public static int notification_channel = 2131361980;
        public static int notification_channel_help = 2131361981;
        public static int password = 2131361982;
        public static int phone = 2131361983;
        public static int priority = 2131361984;
        public static int priority_change_confirm = 2131361985;
        public static int priority_change_title = 2131361986;
        public static int priority_changed = 2131361987;
        public static int priority_high = 2131361988;
        public static int priority_low = 2131361989;
        public static int priority_normal = 2131361990;
        public static int priority_reason = 2131361991;
        public static int priority_reason_hint = 2131361992;
        public static int project_id = 2131361993;
        public static int public_reply = 2131361994;
        public static int queue = 2131361995;
        public static int recovery_code = 2131361998;
        public static int remove = 2131361999;
        public static int reply_sent = 2131362000;
        public static int retry = 2131362001;
        public static int scope_company = 2131362002;
        public static int search = 2131362003;
        public static int search_contact = 2131362004;
        public static int select_ticket = 2131362005;
        public static int send = 2131362007;
        public static int server = 2131362008;
        public static int sla_first_response_by = 2131362009;
        public static int sla_resolution_by = 2131362010;
        public static int sla_used = 2131362011;
        public static int sort_newest = 2131362012;
        public static int sort_oldest = 2131362013;
        public static int sort_stale = 2131362014;
        public static int sort_title = 2131362015;
        public static int sort_updated = 2131362016;
        public static int sort_urgent = 2131362017;
        public static int status = 2131362021;
        public static int status_after_reply = 2131362022;
        public static int status_changed = 2131362024;
        public static int status_closed = 2131362025;
        public static int status_new = 2131362026;
        public static int status_open = 2131362027;
        public static int status_resolved = 2131362028;
        public static int status_unchanged = 2131362029;
        public static int status_waiting_customer = 2131362030;
        public static int subject = 2131362031;
        public static int submit_ticket = 2131362032;
        public static int support_team = 2131362033;
        public static int switch_context = 2131362034;
        public static int switch_to_agent = 2131362036;
        public static int switch_to_customer = 2131362037;
        public static int system = 2131362038;
        public static int take_over = 2131362040;
        public static int theme_auto = 2131362042;
        public static int theme_dark = 2131362043;
        public static int theme_light = 2131362044;
        public static int ticket_closed = 2131362045;
        public static int tickets = 2131362046;
        public static int two_factor_app = 2131362049;
        public static int two_factor_code = 2131362050;
        public static int two_factor_email = 2131362051;
        public static int two_factor_title = 2131362052;
        public static int unassigned = 2131362053;
        public static int unassigned_only = 2131362054;
        public static int update_available = 2131362055;
        public static int update_check = 2131362056;
        public static int update_damaged = 2131362057;
        public static int update_failed = 2131362058;
        public static int update_install_hint = 2131362059;
        public static int update_installed = 2131362060;
        public static int update_later = 2131362061;
        public static int update_now = 2131362062;
        public static int update_required_text = 2131362063;
        public static int update_required_title = 2131362064;
        public static int update_up_to_date = 2131362065;
        public static int use_code = 2131362066;
        public static int use_recovery_code = 2131362067;
        public static int verify = 2131362068;
        public static int write_note = 2131362069;
        public static int write_reply = 2131362070;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EvdeBex = 2131427338;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131558400;
        public static int network_security_config = 2131558401;

        private xml() {
        }
    }
}
