package com.example.net;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 0x7f020002;
        public static final int purple_200 = 0x7f020007;
        public static final int purple_500 = 0x7f020008;
        public static final int purple_700 = 0x7f020009;
        public static final int teal_200 = 0x7f02000a;
        public static final int teal_700 = 0x7f02000b;
        public static final int white = 0x7f02000e;

        private color() {
        }
    }

    public static final class drawable {
        public static final int app = 0x7f040001;
        public static final int boost = 0x7f040002;
        public static final int boost1 = 0x7f040003;
        public static final int boost2 = 0x7f040004;
        public static final int btn_blue = 0x7f040005;
        public static final int check = 0x7f040006;
        public static final int check1 = 0x7f040007;
        public static final int check2 = 0x7f040008;
        public static final int header = 0x7f040009;
        public static final int ic_launcher_background = 0x7f040010;
        public static final int ic_launcher_foreground = 0x7f040011;
        public static final int link1 = 0x7f040012;
        public static final int link2 = 0x7f040013;
        public static final int none1 = 0x7f040014;
        public static final int none2 = 0x7f040015;
        public static final int notfound = 0x7f040016;
        public static final int notfound1 = 0x7f040017;
        public static final int notfound2 = 0x7f040018;
        public static final int qipan1 = 0x7f040025;
        public static final int qipan2 = 0x7f040026;
        public static final int virus1 = 0x7f040027;
        public static final int virus2 = 0x7f040028;
        public static final int wall1 = 0x7f040029;
        public static final int wall2 = 0x7f04002a;

        private drawable() {
        }
    }

    public static final class id {
        public static final int clientBtn = 0x7f05002a;
        public static final int ipText = 0x7f050034;
        public static final int serverBtn = 0x7f050041;
        public static final int txtClient = 0x7f050053;
        public static final int txtMain = 0x7f050054;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 0x7f070000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f080000;
        public static final int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int bgm06 = 0x7f090000;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_雷net = 0x7f0b0008;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 0x7f0d0000;
        public static final int data_extraction_rules = 0x7f0d0001;

        private xml() {
        }
    }
}
