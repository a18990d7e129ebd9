package com.zaltator.app;

public final class R {
   private R() {}

   public static final class color {
      public static int colorAccent = 2131034159;
      public static int colorPrimary = 2131034160;
      public static int colorPrimaryDark = 2131034161;
      public static int ic_launcher_background = 2131034210;
      public static int splash_background = 2131034878;

      private color() {}
   }

   public static final class drawable {
      public static int ic_launcher_background = 2131165330;
      public static int splash = 2131165412;
      public static int splash_branding = 2131165413;
      public static int splash_icon = 2131165414;

      private drawable() {}
   }

   public static final class layout {
      public static int activity_main = 2131427357;

      private layout() {}
   }

   public static final class mipmap {
      public static int ic_launcher = 2131558400;
      public static int ic_launcher_foreground = 2131558401;
      public static int ic_launcher_round = 2131558402;

      private mipmap() {}
   }

   public static final class string {
      public static int app_name = 2131689500;
      public static int custom_url_scheme = 2131689519;
      public static int package_name = 2131689629;
      public static int title_activity_main = 2131689642;

      private string() {}
   }

   public static final class style {
      public static int AppTheme = 2131755019;
      public static int AppTheme_NoActionBar = 2131755020;
      public static int AppTheme_NoActionBarLaunch = 2131755021;

      private style() {}
   }

   public static final class xml {
      public static int config = 2131886080;
      public static int file_paths = 2131886081;
      public static int network_security_config = 2131886082;

      private xml() {}
   }
}
