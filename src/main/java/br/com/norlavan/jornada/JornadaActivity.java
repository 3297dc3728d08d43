/*
 * Shows the game full screen in one WebView and falls back to a retry screen when it cannot start.
 * open builds the WebView under a loading cover and writes a start timestamp to private
 * preferences. The ready callback removes both, while errors, a slow load or a missing WebView
 * swap the cover for one offering retry or an external browser. A timestamp still present at the
 * next onCreate marks an unfinished start, so the retry screen appears instead of loading again.
 * Callbacks check game and cover before acting.
 */
package br.com.norlavan.jornada;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

public final class JornadaActivity extends Activity {
    private FrameLayout root;
    private SharedPreferences startup;
    private WebView game;
    private View cover;
    private boolean backPending;
    /**
     * Fires HELP_AFTER after open unless removeCover cancels it. It swaps the loading cover for
     * the retry screen while the game keeps loading underneath.
     */
    private final Runnable help = () -> {
        if (game != null && cover != null) {
            offer(R.string.slow);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.night));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            // From API 30 content draws under the system bars, which immersive hides, so only
            // cutout and keyboard insets become padding; CONSUMED keeps children from applying
            // them again.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        immersive();
        startup = getPreferences(MODE_PRIVATE);
        // getLong returns 0 when no marker exists, which LaunchGuard treats as not interrupted.
        if (LaunchGuard.interrupted(
                startup.getLong(LaunchGuard.KEY, 0L), System.currentTimeMillis())) {
            fallback(R.string.interrupted);
        } else {
            open();
        }
    }

    private void immersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            // Reapplied on each focus gain so bars revealed by a swipe do not stay.
            immersive();
        }
    }

    private void open() {
        release();
        // Written before the WebView exists, so a process death during creation or loading leaves
        // the marker for the next onCreate.
        startup.edit().putLong(LaunchGuard.KEY, System.currentTimeMillis()).apply();
        try {
            if (WebView.getCurrentWebViewPackage() == null) {
                fallback(R.string.webview);
                return;
            }
            // The constructor may throw a RuntimeException when no usable WebView is installed;
            // that is treated like a missing package.
            game = new WebView(this);
        } catch (RuntimeException ausente) {
            fallback(R.string.webview);
            return;
        }
        game.setBackgroundColor(getColor(R.color.night));
        game.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        game.setOverScrollMode(View.OVER_SCROLL_NEVER);
        game.setVerticalScrollBarEnabled(false);
        game.setHorizontalScrollBarEnabled(false);
        game.setKeepScreenOn(true);
        game.setSaveEnabled(false);
        WebSettings settings = game.getSettings();
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(game, false);
        game.setWebChromeClient(new WebChromeClient());
        root.addView(game, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cover = getLayoutInflater().inflate(R.layout.carregando, root, false);
        root.addView(cover);
        // carrega pins this WebView, so callbacks from one replaced by a later open or destroyed
        // by release are ignored.
        WebView carrega = game;
        game.setWebViewClient(new GameClient(getAssets(), () -> {
            // After the cover is removed, later calls do nothing. If the slow-load retry cover is
            // up when the page arrives, it is removed too.
            if (carrega == game && cover != null) {
                removeCover();
                clearAttempt();
            }
        }, () -> {
            if (carrega == game) {
                fallback(R.string.error);
            }
        }));
        root.postDelayed(help, LaunchGuard.HELP_AFTER);
        game.loadUrl(Assets.START);
    }

    private void clearAttempt() {
        if (startup.contains(LaunchGuard.KEY)) {
            startup.edit().remove(LaunchGuard.KEY).apply();
        }
    }

    private void removeCover() {
        root.removeCallbacks(help);
        if (cover != null) {
            root.removeView(cover);
            cover = null;
        }
    }

    private void fallback(int message) {
        release();
        clearAttempt();
        offer(message);
    }

    private void offer(int message) {
        removeCover();
        cover = getLayoutInflater().inflate(R.layout.retomar, root, false);
        // Clickable so touches stop at the cover and do not reach a WebView still loading beneath
        // it.
        cover.setClickable(true);
        ((TextView) cover.findViewById(R.id.message)).setText(message);
        cover.findViewById(R.id.retry).setOnClickListener(view -> open());
        cover.findViewById(R.id.browser).setOnClickListener(view -> {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(Assets.START));
            // BROWSABLE limits the intent to apps that accept links. When none exists or launching
            // is denied, a toast is shown.
            browser.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                startActivity(browser);
            } catch (ActivityNotFoundException | SecurityException ausente) {
                Toast.makeText(this, R.string.missing_browser, Toast.LENGTH_LONG).show();
            }
        });
        root.addView(cover);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {
        WebView current = game;
        if (current == null) {
            finish();
        } else if (cover != null) {
            moveTaskToBack(true);
        } else if (!backPending) {
            backPending = true;
            // The page may handle back through cuboVoltar. Only a result of exactly true counts as
            // handled; anything else, including a missing function, moves the task back.
            // backPending drops presses until the answer arrives.
            current.evaluateJavascript(
                    "typeof window.cuboVoltar==='function' && window.cuboVoltar()",
                    result -> {
                        if (current == game) {
                            backPending = false;
                            if (!"true".equals(result) && !isFinishing() && !isDestroyed()) {
                                moveTaskToBack(true);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        if (game != null) {
            // The page is asked to save only when it is showing, not behind a cover.
            if (cover == null) {
                game.evaluateJavascript("if (window.cuboGuardar) window.cuboGuardar()", null);
            }
            game.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (game != null) {
            game.onResume();
        }
    }

    @Override
    protected void onStop() {
        // Parar normalmente não conta como arranque interrompido.
        clearAttempt();
        super.onStop();
    }

    private void release() {
        removeCover();
        WebView current = game;
        // Cleared before destroy so every identity check in pending callbacks fails for the old
        // WebView.
        game = null;
        if (current != null) {
            root.removeView(current);
            current.destroy();
        }
        // Reset so an answer that never comes from the destroyed WebView cannot block back for the
        // next one.
        backPending = false;
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }
}
