/*
 * Installs the splash screen before the Capacitor bridge activity is created and drops it on exit
 * with no animation. It then sets the window background colour and clears layout-change animations
 * on the content root and its first child.
 */
package com.zaltator.app;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    // The listener replaces the default exit animation, so the splash view is removed at once.
    splashScreen.setOnExitAnimationListener((SplashScreenViewProvider splashScreenViewProvider) -> {
      splashScreenViewProvider.remove();
    });

    super.onCreate(savedInstanceState);

    getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.splash_background)));
    final ViewGroup contentRoot = findViewById(android.R.id.content);
    if (contentRoot != null) {
      contentRoot.setLayoutTransition(null);
      // Runs after the current pass, so it also reaches the first child and any transition set
      // since the clear above.
      contentRoot.post(() -> {
        contentRoot.setLayoutTransition(null);
        if (contentRoot.getChildCount() > 0 && contentRoot.getChildAt(0) instanceof ViewGroup) {
          ((ViewGroup) contentRoot.getChildAt(0)).setLayoutTransition(null);
        }
      });
    }
  }
}
