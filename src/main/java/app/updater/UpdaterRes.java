/*
 * Holds integer resource identifiers grouped by kind: colours, drawables, view ids, layouts,
 * strings, styles and an XML file. UpdateHelper passes StringRes values to Resources.getString for
 * its toasts and notification text. The fields are public static but not final, so they can be
 * reassigned at runtime and are not compile-time constants.
 */
package app.updater;

public final class UpdaterRes {

    public static final class ColorRes {

        public static int colorAccent = 0x7f060033;
        public static int colorPrimaryDark = 0x7f060036;
        public static int colorPrimary = 0x7f060035;
    }

    public static final class DrawableRes {

        public static int material_card = 0x7f080094;
        public static int bg_button_normal = 0x7f080058;
        public static int bg_button_pressed = 0x7f080059;
        public static int button_update = 0x7f08006e;
        public static int bg_progress = 0x7f08005e;
        public static int ic_close_white_24dp = 0x7f08007b;
    }

    public static final class IdRes {

        /**
         * Because these fields are not final, Java rejects them as switch case labels.
         */
        public static int updatedialog_no = 0x7f090288;
        public static int updatedialog_yes = 0x7f09028a;
        public static int updatedialog_text_changelog = 0x7f090289;
        public static int notification_name = 0x7f090198;
        public static int title = 0x7f090254;
        public static int buttonLayout = 0x7f090072;
        public static int message_content_root = 0x7f090158;
        public static int notification_logo = 0x7f090195;
        public static int notification_progress = 0x7f090199;
        public static int message_content_view = 0x7f090159;
        public static int contentView = 0x7f090097;
        public static int notification_progressbar = 0x7f09019a;
        public static int material_background = 0x7f090142;
        public static int downloaddialog_count = 0x7f0900bc;
        public static int downloaddialog_progress = 0x7f0900bd;
        public static int downloaddialog_close = 0x7f0900bb;
    }

    public static final class LayoutRes {

        public static int download_notification_layout = 0x7f0c0039;
        public static int update_dialog = 0x7f0c00a2;

        public static int download_dialog = 0x7f0c0038;
    }

    public static final class StringRes {

        /**
         * Each value must match an entry in the app's string resources, since getString throws
         * Resources.NotFoundException for an unknown id.
         */
        public static int download_process = 0x7f110040;
        public static int has_lastest_version = 0x7f11004a;
        /**
         * Notification ticker text in UpdateHelper.
         */
        public static int downloading = 0x7f110041;
        public static int app_name = 0x7f110020;
        public static int changelog = 0x7f110030;
        public static int new_version_found = 0x7f1100a2;
        /**
         * Used twice by UpdateHelper: as notification content text and as the toast shown when a
         * callback start finds an update already running.
         */
        public static int update_processing = 0x7f1100e7;
        public static int updatefun_provider_file_authorities = 0x7f1100e9;
        public static int download_done = 0x7f11003f;
        public static int update_later = 0x7f1100e5;
        public static int update_now = 0x7f1100e6;
        /**
         * Shown by UpdateHelper when a dialog start finds an update already running.
         */
        public static int update_waiting = 0x7f1100e8;
        public static int network_error = 0x7f1100a1;
    }

    public static final class StyleRes {
        public static int UpdateDialogStyle = 0x7f1202b6;
        public static int UpdateButton = 0x7f1202b5;
    }

    public static final class XmlRes {
        public static int file_paths = 0x7f140000;
    }
}
