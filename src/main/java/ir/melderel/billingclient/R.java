package ir.melderel.billingclient;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int logo_type_color = 2131099759;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int bottom_dialog_horizontal_margin = 2131165266;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int button_bg = 2131230854;
        public static int ic_logo_gradient = 2131230894;
        public static int payment_logo_type = 2131230979;
    }

    public static final class font {

        private font() {
        }

        public static int iransans = 2131296256;
    }

    public static final class id {

        private id() {
        }

        public static int btnInstall = 2131361894;
        public static int header_divider = 2131361999;
        public static int layout = 2131362023;
        public static int logo = 2131362034;
        public static int logo_type = 2131362035;
        public static int text = 2131362242;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity = 2131558428;
        public static int dialog = 2131558447;
    }

    public static final class string {

        private string() {
        }

        public static int dialog_botton_text = 2131886151;
        public static int dialog_text = 2131886152;
        public static int error_browser_not_found = 2131886154;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Transparent = 2131952284;
    }
}
