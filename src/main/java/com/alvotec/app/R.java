package com.alvotec.app;

/**
 * Resource IDs. IDs follow AAPT's scheme: 0x7f (package) | 0x01 (drawable type) | 0x0000NNNN.
 */
public final class R {

    public static final class drawable {
        public static final int ic_launcher   = 0x7f010000;
        public static final int ic_stat_notify = 0x7f010001;
    }
}
