package ru.pelnenix.iiidlayer;

public final class R {
    public static final class array {
        public static final int livewallpaper_sens_names=0x7f060000;
        public static final int livewallpaper_sens_prefix=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int cover=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int about_content=0x7f070000;
    }
    public static final class layout {
        public static final int about=0x7f030000;
    }
    public static final class string {
        public static final int about_text=0x7f05000a;
        public static final int app_name=0x7f050000;
        public static final int livewallpaper_about_summary=0x7f050008;
        public static final int livewallpaper_about_title=0x7f050007;
        public static final int livewallpaper_anaglyph_summary=0x7f05000c;
        public static final int livewallpaper_anaglyph_title=0x7f05000b;
        public static final int livewallpaper_description=0x7f050001;
        public static final int livewallpaper_full_quality_summary=0x7f05000e;
        public static final int livewallpaper_full_quality_title=0x7f05000d;
        public static final int livewallpaper_gallery_title=0x7f050009;
        public static final int livewallpaper_image_summary=0x7f050006;
        public static final int livewallpaper_image_title=0x7f050005;
        public static final int livewallpaper_sens_summary=0x7f050004;
        public static final int livewallpaper_sens_title=0x7f050003;
        public static final int livewallpaper_settings=0x7f050002;
    }
    public static final class xml {
        public static final int livewallpaper=0x7f040000;
        public static final int livewallpaper_settings=0x7f040001;
    }
}
