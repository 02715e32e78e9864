/*
 * Builds the main screen as a RecyclerView fed by UsageListAdapter, with one entry per package
 * from UsageStatsManager's usage over the past day, each paired with its icon. When that query
 * returns nothing, it opens the usage-access settings screen instead and leaves the list empty.
 * The options menu's one item opens a dialog that stores a language code under the LANG preference
 * and recreates the activity, so onCreate builds the screen again.
 */
package monitor.com.appmonitor;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The launcher: lists the usage of every app used in the last day.
 */
public class MainActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is attached before any data is read, so the early return below still leaves an
    // empty list on screen.
    UsageListAdapter adapter = new UsageListAdapter();
    RecyclerView recyclerView = new RecyclerView(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);
    setContentView(recyclerView);

    long now = System.currentTimeMillis();
    // The window runs from now minus DateUtils.DAY_IN_MILLIS (86,400,000 ms) to now, and the
    // aggregate call merges every bucket in it into one UsageStats per package, so each app
    // appears once.
    Map<String, UsageStats> stats = ((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE))
        .queryAndAggregateUsageStats(now - DateUtils.DAY_IN_MILLIS, now);
    // No stats at all means usage access is not granted.
    if (stats.isEmpty()) {
      startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
      // Stats are read only in onCreate, so the list fills only when the activity is created
      // again.
      return;
    }
    PackageManager pm = getPackageManager();
    List<CustomUsageStats> customUsageStatsList = new ArrayList<>();
    for (UsageStats usageStats : stats.values()) {
      CustomUsageStats customUsageStats = new CustomUsageStats();
      customUsageStats.usageStats = usageStats;
      try {
        customUsageStats.appIcon = pm.getApplicationIcon(usageStats.getPackageName());
      } catch (PackageManager.NameNotFoundException e) {
        // A package that is no longer installed throws NameNotFoundException and gets the default
        // activity icon, so every entry still has an icon.
        customUsageStats.appIcon = pm.getDefaultActivityIcon();
      }
      customUsageStatsList.add(customUsageStats);
    }
    adapter.setCustomUsageStatsList(customUsageStatsList);
    adapter.notifyDataSetChanged();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The item gets no id, and onOptionsItemSelected never checks which item was picked.
    menu.add(R.string.languageStr);
    return true;
  }

  /** The only item, "Language": stores the chosen code as LANG and rebuilds the screen. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    new AlertDialog.Builder(this).setItems(R.array.languageNames, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The tapped index into languageNames is used to index languageCodes, so both arrays must
        // keep the same order and length.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
            .putString("LANG", getResources().getStringArray(R.array.languageCodes)[which]).apply();
        recreate();
      }
    }).show();
    return true;
  }
}
