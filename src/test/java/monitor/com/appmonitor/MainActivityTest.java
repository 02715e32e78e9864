/*
 * Robolectric tests of the main screen, driven by the shadow package manager and the shadow
 * UsageStatsManager. start() installs one app, registers usage for it and for a package that is
 * never installed, and then runs setup, so onCreate reads those stats. The helpers find a row by
 * its package name, tap a row and pick a dialog option, or pick a language from the menu. The
 * tests check row text, the fallback to usage-access settings, the share and details options, and
 * the stored language with the row layout direction.
 */
package monitor.com.appmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * This is the expected tail of the share text in both languages.
   */
  private static final String LINK = "https://play.google.com/store/apps/details?id=monitor.com.appmonitor";

  /** The main screen with the usage of an installed app, "Mail", and of one not installed. */
  private ActivityController<MainActivity> start() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.mail";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    // The label makes the installed app's row read "Mail". The second package is never installed,
    // and its row is expected to read "Unknown".
    info.applicationInfo.nonLocalizedLabel = "Mail";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    for (String packageName : new String[] {"com.example.mail", "com.example.gone"}) {
      long now = System.currentTimeMillis();
      // The first and last timestamps fall inside the one-day window that MainActivity queries.
      // LastTimeUsed is 13 × 3,600,000 = 46,800,000 ms after the epoch, which is 1:00 PM on the
      // first day in UTC. The foreground total is 90,061,000 ms = 90,061 s = 25 h (90,000 s) + 1 m
      // + 1 s, which the rows show as "25h 1m 1s".
      UsageStats stats = UsageStatsBuilder.newBuilder().setPackageName(packageName)
          .setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000)
          .setLastTimeUsed(13 * 3600000L).setTotalTimeInForeground(90061000).build();
      // The launch count is set on the field directly, and rows are expected to show it as "3".
      stats.mLaunchCount = 3;
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class))
          .addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
    }
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Row 0 is Mail's and row 1 the other app's, whatever the list's order. */
  private static View row(MainActivity activity, int index) {
    // The first child of the content frame is the RecyclerView that MainActivity passes to
    // setContentView.
    ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    View row = list.getChildAt(0);
    // The row order depends on how the stats map is iterated, so row 0 is checked. It is returned
    // when "is it Mail's" equals "was index 0 asked for"; otherwise child 1 is returned. Example:
    // if child 0 belongs to the other package and index is 1, false == false, so child 0 is
    // returned.
    return text(row, R.id.textview_packagename).equals("com.example.mail") == (index == 0)
        ? row : list.getChildAt(1);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static AlertDialog tapRowAndPick(MainActivity activity, int option) {
    row(activity, 0).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The click is performed at position option on the options dialog opened by tapping Mail's
    // row.
    dialog.getListView().performItemClick(null, option, option);
    return dialog;
  }

  @Test
  public void listsTheUsageOfEachApp() {
    // A UTC default zone makes the 13-hour timestamp format as 01:00 PM.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    MainActivity activity = start().get();

    View mail = row(activity, 0);
    assertEquals("Mail", text(mail, R.id.textview_app_name));
    assertEquals("1970/01/01 01:00 PM", text(mail, R.id.textview_last_time_used));
    assertEquals("25h 1m 1s", text(mail, R.id.textview_total_time_used));
    assertEquals("3", text(mail, R.id.textview_total_count));
    assertEquals("Unknown", text(row(activity, 1), R.id.textview_app_name));
  }

  @Test
  public void withoutUsageOpensUsageAccessSettings() {
    // No stats are registered here, so the aggregate map is empty and the settings intent is
    // expected.
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void rowOptionsShareTheRowInTheOrderOfTheLanguage() {
    MainActivity activity = start().get();
    AlertDialog dialog = tapRowAndPick(activity, 1);
    assertEquals("Options", text(dialog.getWindow().getDecorView(),
        android.support.v7.appcompat.R.id.alertTitle));
    assertEquals("Details", dialog.getListView().getAdapter().getItem(0));
    // The options dialog is expected not to be cancelable.
    assertFalse(shadowOf(dialog).isCancelable());
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Log Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("I spent 25h 1m 1s on Mail, see yours at " + LINK, send.getStringExtra(Intent.EXTRA_TEXT));

    // commit writes the preference synchronously. With LANG changed, the same option is expected
    // to order the share sentence for that language, without recreating the activity.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LANG", "ac").commit();
    tapRowAndPick(activity, 1);
    send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Mail,on 25h 1m 1s see yours at  I spent" + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void detailsShowTheRowValues() {
    MainActivity activity = start().get();
    tapRowAndPick(activity, 0);
    Intent intent = shadowOf(activity).getNextStartedActivity();

    UsageDetailsActivity details = Robolectric.buildActivity(UsageDetailsActivity.class, intent).setup().get();
    // The expected last-used text is read back from the row, so this assertion does not depend on
    // the time zone.
    assertEquals("App: Mail\nPackage: com.example.mail\nLast time used: " + text(row(activity, 0),
        R.id.textview_last_time_used) + "\nTotal time: 25h 1m 1s\nLaunches: 3\n",
        ((TextView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
  }

  @Test
  public void languageMenuStoresTheCodeAndPicksTheRowLayout() {
    ActivityController<MainActivity> controller = start();
    pickLanguage(controller.get(), 1);
    assertEquals("ac", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("LANG", ""));
    // Picking the second language is expected to store "ac" and lay rows out right to left.
    // Picking the first stores "en" and restores left to right.
    assertEquals(View.LAYOUT_DIRECTION_RTL, row(controller.get(), 0).getLayoutDirection());

    pickLanguage(controller.get(), 0);
    assertEquals("en", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("LANG", ""));
    assertEquals(View.LAYOUT_DIRECTION_LTR, row(controller.get(), 0).getLayoutDirection());
  }

  private static void pickLanguage(MainActivity activity, int which) {
    Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    assertEquals("Language", menu.getItem(0).getTitle().toString());
    activity.onOptionsItemSelected(menu.getItem(0));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    // Idling the main looper runs the work queued by the dialog click before the test reads the
    // preference and the rows.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
