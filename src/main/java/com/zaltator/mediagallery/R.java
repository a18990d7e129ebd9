package com.zaltator.mediagallery;

public final class R {

    public static final class layout {
        private layout() {}

        public static int activity_gallery = 2131427356;
        public static int item_gallery = 2131427378;
    }

    public static final class id {
        private id() {}

        public static int gallery_filters = 2131230925;
        public static int gallery_progress = 2131230927;
        public static int gallery_grid = 2131230926;
        public static int gallery_empty = 2131230924;
        public static int gallery_close = 2131230923;
        public static int item_thumb = 2131230958;
        public static int item_badge = 2131230957;
        public static int chip_portrait_photo = 2131230835;
        public static int chip_landscape_photo = 2131230833;
        public static int chip_portrait_video = 2131230836;
        public static int chip_landscape_video = 2131230834;
    }

    public static final class style {
        private style() {}

        public static int Theme_MediaGallery = 2131755643;
    }

    private R() {}
}
