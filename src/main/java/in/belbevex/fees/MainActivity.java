/*
 * Shows a status screen, probes the primary host and opens its /parent page in a Trusted Web
 * Activity through a bound custom tabs service. It uses the backup host when the probe fails, and
 * a plain VIEW intent when no listed browser, binding, session or launch works. The callback, the
 * delayed timeout and browser() all check the launched flag, so whichever path opens the page
 * first stops the others. If the VIEW intent also fails, a message with a Retry button that reruns
 * start() replaces the screen.
 */
package in.belbevex.fees;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class MainActivity extends Activity {
  private static final String PRIMARY = "https://fees.portal.example";
  private static final String FALLBACK = "https://fees-backup.portal.example";
  private CustomTabsServiceConnection connection;
  /**
   * paused only becomes true after launched is set, so the pause caused by opening the portal is
   * what arms the finish in onResume.
   */
  private boolean bound = false, launched = false, paused = false;
  /**
   * Created on the main thread, so runnables posted from the probe thread and the timeout run on
   * the main thread.
   */
  private final Handler handler = new Handler();

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    start();
  }

  private void start() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(36, 72, 36, 36);
    TextView title = new TextView(this);
    title.setText("XDC Parent Portal");
    title.setTextSize(24);
    root.addView(title);
    TextView status = new TextView(this);
    status.setText("Opening your private fees dashboard…\nInternet connection required.");
    status.setTextSize(16);
    status.setPadding(0, 24, 0, 24);
    root.addView(status);
    setContentView(root);
    // Probe the primary host off the main thread, then launch on the main thread.
    new Thread(() -> {
      // Only the primary is probed: a 302 or a timeout on it picks FALLBACK unchecked.
      String target = available(PRIMARY + "/parent") ? PRIMARY : FALLBACK;
      handler.post(() -> launch(target));
    }).start();
  }

  // A HEAD request without following redirects; only a plain 200 counts as reachable.
  private boolean available(String url) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod("HEAD");
      c.setConnectTimeout(3500);
      c.setReadTimeout(3500);
      c.setInstanceFollowRedirects(false);
      // Worst case about 7 s before falling back: 3.5 s to connect plus 3.5 s to read.
      return c.getResponseCode() == 200;
    } catch (Exception e) {
      return false;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private void launch(String host) {
    // The probe can finish after the user has left, so no launch is attempted from a finishing
    // activity.
    if (isFinishing() || isDestroyed()) return;
    // Returns null when none of the listed packages offers a custom tabs service.
    String browser = CustomTabsClient.getPackageName(this,
        Arrays.asList("com.android.chrome", "com.chrome.beta", "com.microsoft.emmx", "com.sec.android.app.sbrowser"));
    if (browser == null) {
      browser(host);
      return;
    }
    connection = new CustomTabsServiceConnection() {
      @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // The connection may arrive after the timeout already opened a plain browser.
        if (launched || isFinishing()) return;
        client.warmup(0);
        CustomTabsSession session = client.newSession(null);
        if (session == null) {
          browser(host);
          return;
        }
        try {
          // Both hosts are registered as extra trusted origins, so whichever was chosen is
          // covered.
          new TrustedWebActivityIntentBuilder(Uri.parse(host + "/parent"))
              .setAdditionalTrustedOrigins(Arrays.asList(PRIMARY, FALLBACK))
              .build(session).launchTrustedWebActivity(MainActivity.this);
          launched = true;
        } catch (Exception error) {
          browser(host);
        }
      }
      @Override public void onServiceDisconnected(ComponentName name) {}
    };
    try {
      bound = CustomTabsClient.bindCustomTabsService(this, browser, connection);
    } catch (Exception error) {
      bound = false;
    }
    if (!bound) {
      browser(host);
      return;
    }
    // Fall back to a plain browser if the service never connects in time.
    handler.postDelayed(() -> {
      // The 4500 ms counts from the bind, after the probe, so the wait can reach about 11.5 s.
      if (!launched && !isFinishing()) browser(host);
    }, 4500);
  }

  private void browser(String host) {
    if (launched) return;
    try {
      // startActivity throws when no app handles the URL, which leads to the message screen below.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "/parent")));
      launched = true;
    } catch (Exception e) {
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setPadding(36, 72, 36, 36);
      TextView message = new TextView(this);
      message.setText("Install or enable an Android browser such as Chrome, then reopen XDC Parent Portal.");
      message.setTextSize(18);
      root.addView(message);
      Button retry = new Button(this);
      retry.setText("Retry");
      // launched is still false here, so the rerun can launch normally.
      retry.setOnClickListener(v -> start());
      root.addView(retry);
      setContentView(root);
    }
  }

  @Override public void onPause() {
    super.onPause();
    if (launched) paused = true;
  }

  // Returning here after the portal was opened closes this launcher screen.
  @Override public void onResume() {
    super.onResume();
    if (paused && launched) finish();
  }

  @Override public void onDestroy() {
    // Drops the pending timeout and any posted launch so neither runs after destruction.
    handler.removeCallbacksAndMessages(null);
    if (bound && connection != null) {
      // Errors from unbinding are ignored so super.onDestroy still runs.
      try { unbindService(connection); } catch (Exception ignored) {}
    }
    super.onDestroy();
  }
}
