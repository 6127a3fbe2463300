/*
 * Robolectric tests that drive MainActivity down each launch path and check which browser intent
 * it starts. chrome() registers a fake custom-tabs service whose newSession answer picks between
 * the trusted-web-activity path and the plain fallback. Each test builds the activity, then await
 * polls the main looper until launched() pops a started intent into the shared field started,
 * which later assertions read. Further tests cover the retry screen shown when no activity
 * resolves, and the finish and unbind steps of the lifecycle.
 */
package in.belbevex.fees;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IInterface;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.TrustedWebUtils;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The browser is a host program: chrome() stands in for one that offers custom tabs.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Every launch, trusted or plain, is expected to carry this exact URL as its data.
   */
  private static final String PORTAL = "https://fees-backup.portal.example/parent";
  private final Application app = RuntimeEnvironment.getApplication();
  private final ComponentName chrome = new ComponentName("com.android.chrome", "Tabs");
  /**
   * Overwritten on every launched() poll, so it is null after a poll that found nothing.
   */
  private Intent started;

  @Test public void startShowsStatusThenOpensBackupHostInPlainBrowser() throws Exception {
    // Resolving the launch intent from the manifest proves MainActivity is the launcher entry
    // point.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage("in.belbevex.fees");
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    // text() ends every child's text with a newline, so this is three status lines.
    assertEquals("XDC Parent Portal\nOpening your private fees dashboard…\nInternet connection required.\n",
        text(activity));
    // No custom-tabs service is registered here, so only the plain view can follow.
    assertOnePlainView();
  }

  @Test public void customTabsBrowserOpensPortalAsTrustedWebActivityOnce() throws Exception {
    Binder binder = chrome(true);
    start();
    await(this::launched);
    assertEquals("com.android.chrome", started.getPackage());
    assertEquals(PORTAL, started.getDataString());
    assertTrue(started.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
    assertEquals(Arrays.asList("https://fees.portal.example", "https://fees-backup.portal.example"),
        started.getStringArrayListExtra(TrustedWebActivityIntentBuilder.EXTRA_ADDITIONAL_TRUSTED_ORIGINS));
    // A reconnect and the timeout fallback launch nothing more.
    shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(chrome, binder);
    shadowMainLooper().idleFor(Duration.ofSeconds(5));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test public void refusedSessionOrBindFallsBackToPlainBrowser() throws Exception {
    chrome(false);
    start();
    assertOnePlainView();
    // The service now grants sessions, but the unbindable declaration below makes the bind itself
    // fail.
    chrome(true);
    shadowOf(app).declareComponentUnbindable(chrome);
    start();
    assertOnePlainView();
  }

  @Test public void noBrowserShowsRetryThatStartsAgain() throws Exception {
    // With activity checks on, starting an intent that nothing resolves throws, as on a device
    // with no browser.
    shadowOf(app).checkActivities(true);
    ActivityController<MainActivity> controller = start();
    Activity activity = controller.get();
    await(() -> text(activity).endsWith("Retry\n"));
    assertTrue(text(activity).startsWith("Install or enable an Android browser"));
    // Returning before the portal opened keeps the activity.
    assertFalse(controller.pause().resume().get().isFinishing());
    // Child 1 is the Retry view, the last line of the text; clicking it restarts the flow and the
    // status lines return.
    screen(activity).getChildAt(1).performClick();
    assertTrue(text(activity).startsWith("XDC Parent Portal\n"));
    // Clearing the checks lets the restarted launch resolve, so one plain view is expected.
    shadowOf(app).checkActivities(false);
    assertOnePlainView();
  }

  @Test public void returningAfterPortalOpenedFinishesAndDestroyUnbinds() throws Exception {
    chrome(true);
    ActivityController<MainActivity> controller = start();
    await(this::launched);
    assertTrue(controller.pause().resume().get().isFinishing());
    controller.destroy();
    // Destroying the activity must release the same custom-tabs connection it bound.
    assertTrue(shadowOf(app).getUnboundServiceConnections().get(0) instanceof CustomTabsServiceConnection);
  }

  /**
   * queryLocalInterface returns the stub, so the client calls it in-process and newSession answers
   * answersSession. The binder is returned so a test can replay onServiceConnected.
   */
  private Binder chrome(boolean answersSession) throws Exception {
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(chrome);
    shadowOf(app.getPackageManager()).addIntentFilterForService(chrome,
        new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    ICustomTabsService service = new ICustomTabsService.Default() {
      @Override public boolean newSession(ICustomTabsCallback callback) { return answersSession; }
    };
    Binder binder = new Binder() {
      @Override public IInterface queryLocalInterface(String descriptor) { return service; }
    };
    shadowOf(app).setComponentNameAndServiceForBindService(chrome, binder);
    return binder;
  }

  private ActivityController<MainActivity> start() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  private void assertOnePlainView() throws Exception {
    await(this::launched);
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(PORTAL, started.getDataString());
    // A null package leaves the choice of browser to the system.
    assertNull(started.getPackage());
    // Five seconds of looper time run any delayed fallback, which must not start a second intent.
    shadowMainLooper().idleFor(Duration.ofSeconds(5));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  private boolean launched() {
    // getNextStartedActivity removes the intent it returns, so each intent is seen once.
    return (started = shadowOf(app).getNextStartedActivity()) != null;
  }

  // Idles the main looper until the probe's post has run, within a bound.
  private static void await(BooleanSupplier done) throws InterruptedException {
    // At most 250 passes of 20 ms sleep and one idle, about five seconds; it returns without
    // error, so a probe that never holds fails at the caller's next assertion.
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowMainLooper().idle();
    }
  }

  private static ViewGroup screen(Activity activity) {
    // The first child of the content root is the screen layout the activity set.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static String text(Activity activity) {
    ViewGroup screen = screen(activity);
    String text = "";
    // Every child is cast to TextView, so any other view type throws here.
    for (int i = 0; i < screen.getChildCount(); i++) text += ((TextView) screen.getChildAt(i)).getText() + "\n";
    return text;
  }
}
