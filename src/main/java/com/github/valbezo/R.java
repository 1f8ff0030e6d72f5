package com.github.valbezo;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int editText = 0x7f0800ae;
        public static int copyButton = 0x7f080084;
        public static int pasteButton = 0x7f080166;
        public static int keyboardPreviewContainer = 0x7f0800ee;
        public static int inputPreviewText = 0x7f0800e7;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_copy = 0x7f070090;
        public static int ic_paste = 0x7f07009e;
        public static int ic_launcher_background = 0x7f070094;
        public static int ic_launcher_foreground = 0x7f070095;
        public static int isara_icon = 0x7f0700a1;
        public static int input_toolbar_background = 0x7f0700a0;
        public static int keyboard_preview_background = 0x7f0700a2;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Valbezo = 0x7f1002b8;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f120001;
        public static int backup_rules = 0x7f120000;
        public static int no_backup = 0x7f120006;
        public static int update_paths = 0x7f120007;
    }
}
