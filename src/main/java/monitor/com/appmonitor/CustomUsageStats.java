/*
 * Pairs a system usage record with the app icon shown beside it.
 */
package monitor.com.appmonitor;

import android.app.usage.UsageStats;
import android.graphics.drawable.Drawable;

public class CustomUsageStats {
  public UsageStats usageStats;
  public Drawable appIcon;
}
