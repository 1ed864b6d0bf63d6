package com.landano.games.js;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int mainFrameLayout=0x7f050000;
        public static final int pubLayout=0x7f050003;
        public static final int test_demo_gl_surfaceview=0x7f050002;
        public static final int textField=0x7f050001;
    }
    public static final class layout {
        public static final int test_demo=0x7f030000;
    }
    public static final class string {
        public static final int android_test_canceled=0x7f040014;
        public static final int android_test_item_unavailable=0x7f040016;
        public static final int android_test_purchased=0x7f040015;
        public static final int android_test_refunded=0x7f040017;
        public static final int app_name=0x7f040000;
        public static final int debug_mode=0x7f040001;
        public static final int billing_not_supported_title=0x7f040002;
        public static final int billing_not_supported_message=0x7f040003;
        public static final int cannot_connect_title=0x7f040004;
        public static final int cannot_connect_message=0x7f040005;
        public static final int restoring_transactions=0x7f040006;
        public static final int learn_more=0x7f040007;
        public static final int help_url=0x7f040008;
        public static final int buy=0x7f040009;
        public static final int select_item=0x7f04000a;
        public static final int edit_payload=0x7f04000b;
        public static final int edit_payload_title=0x7f04000c;
        public static final int edit_payload_accept=0x7f04000d;
        public static final int edit_payload_clear=0x7f04000e;
        public static final int items_for_sale=0x7f04000f;
        public static final int items_you_own=0x7f040010;
        public static final int recent_transactions=0x7f040011;
        public static final int two_handed_sword=0x7f040012;
        public static final int potions=0x7f040013;
    }
}
