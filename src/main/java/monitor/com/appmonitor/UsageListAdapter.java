/*
 * Shows one list row per app usage record, filling in name, package, last use, foreground time,
 * launch count and icon from a list supplied through setCustomUsageStatsList. Row creation picks a
 * layout from the stored LANG preference. Each ViewHolder stores its view's context in the
 * adapter's shared context field, which binding later uses to reach the package manager. Tapping a
 * row opens a dialog that either starts UsageDetailsActivity or shares a text summary through a
 * chooser. Both read their values back from the row's TextViews, so they carry the strings
 * formatted during binding.
 */
package monitor.com.appmonitor;

import android.app.usage.UsageStats;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsageListAdapter extends RecyclerView.Adapter<UsageListAdapter.ViewHolder> {

  /**
   * Starts empty, so the list shows no rows until setCustomUsageStatsList supplies data.
   */
  private List<CustomUsageStats> mCustomUsageStatsList = new ArrayList<>();
  private DateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm a");
  /**
   * Shared by all holders and overwritten each time a holder is created, so binding and every
   * row's dialog use whichever context was stored last.
   */
  Context context;

  public class ViewHolder extends RecyclerView.ViewHolder {
    private final TextView mAppName;
    private final TextView mLastTimeUsed;
    private final TextView mTotalTimeUsed;
    private final TextView packageName;
    private final TextView mTotalCount;
    private final ImageView mAppIcon;


    public ViewHolder(View v) {
      super(v);
      context=v.getContext();

      mAppName = v.findViewById(R.id.textview_app_name);
      mLastTimeUsed = v.findViewById(R.id.textview_last_time_used);
      mTotalTimeUsed = v.findViewById(R.id.textview_total_time_used);
      mTotalCount = v.findViewById(R.id.textview_total_count);
      packageName = v.findViewById(R.id.textview_packagename);
      mAppIcon = v.findViewById(R.id.app_icon);


      v.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

              // Item order matters: the click handler below maps index 0 to details and index 1 to
              // sharing.
              final CharSequence[] options = {context.getString(R.string.msgDetail),context.getString(R.string.shareStr)};
              AlertDialog.Builder builder = new AlertDialog.Builder(context);
              // Not cancelable, so the dialog closes only through an item or the cancel button.
              builder.setCancelable(false);
              builder.setTitle(context.getString(R.string.optionStr));

              builder.setItems(options, new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int which) {
                      if (which == 0) {
                          Intent intent = new Intent(context, UsageDetailsActivity.class);
                          // The new-task flag lets startActivity run from the stored context even
                          // when it is not an Activity.
                          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          Bundle b= new Bundle();
                          // Keys must match what UsageDetailsActivity reads; values are the
                          // formatted row texts, such as "1h 2m 5s" rather than milliseconds.
                          b.putString("appName",getAppName().getText().toString());
                          b.putString("packageName",getPackageName().getText().toString());
                          b.putString("lastTime",getLastTimeUsed().getText().toString());
                          b.putString("totalUsed",getTotalTimeUsed().getText().toString());
                          b.putString("totalVisit",getTotalCount().getText().toString());
                          intent.putExtras(b);

                          context.startActivity(intent);
                      }
                      else if (which == 1){
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            String shareBody;
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Log Report");
                            // Store link built from this app's own package, placed at the end of
                            // the message in both word orders.
                            String link="https://play.google.com/store/apps/details?id="+context.getPackageName();
                            String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("LANG", "");
                            // For "ac" the pieces are reordered with the app name first and the
                            // link after shareMsg1; any other value, including the empty default,
                            // uses this first order.
                            if(!lang.equalsIgnoreCase("ac")){
                                shareBody = context.getString(R.string.shareMsg1)+" "+getTotalTimeUsed().getText().toString()+" "+context.getString(R.string.shareMsg3)+" "+ getAppName().getText().toString()+", "+context.getString(R.string.shareMsg2)+link;
                              }
                            else{

                                shareBody = getAppName().getText().toString()+","+context.getString(R.string.shareMsg3)+" "+getTotalTimeUsed().getText().toString()+" "+context.getString(R.string.shareMsg2)+" "+context.getString(R.string.shareMsg1)+link;
                            }

                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            context.startActivity(Intent.createChooser(sharingIntent,context.getString(R.string.shareviaStr)));
                        }
                  }
              });
              // The listener is empty because the builder already dismisses the dialog when the
              // button is pressed.
              builder.setNegativeButton(context.getString(R.string.cancelStr), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {

                  }
              });
              builder.show();
          }

      });


    }

    public TextView getLastTimeUsed() {
      return mLastTimeUsed;
    }

    public TextView getAppName() {
      return mAppName;
    }

    public TextView getTotalTimeUsed() {
      return mTotalTimeUsed;
    }

    public TextView getPackageName() {
      return packageName;
    }

     public TextView getTotalCount() {
      return mTotalCount;
    }

    public ImageView getAppIcon() {
      return mAppIcon;
    }

  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        UsageListAdapter.ViewHolder holder = null;
        // An unset preference yields the empty string, which matches none of the codes and keeps
        // the first inflated usage_row layout.
        String lang = PreferenceManager.getDefaultSharedPreferences(viewGroup.getContext()).getString("LANG", "");
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.usage_row, viewGroup, false);

        // Right-to-left languages use a mirrored row layout
        if (lang.equalsIgnoreCase("ac") || lang.equalsIgnoreCase("hb")) {
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.usagerow1, viewGroup, false);

            holder = new ViewHolder(v);
        } else {
            // These codes inflate the same usage_row layout again, so their rows look the same as
            // those for unknown codes.
            if (lang.equalsIgnoreCase("ch") || lang.equalsIgnoreCase("en") ||
                    lang.equalsIgnoreCase("rm") || lang.equalsIgnoreCase("ru") ||
                    lang.equalsIgnoreCase("sp")) {
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.usage_row, viewGroup, false);
            }
            holder = new ViewHolder(v);
        }
        return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int i) {
    // Relies on the context field, which the ViewHolder constructor has set before any row is
    // bound.
    final PackageManager pm = context.getApplicationContext().getPackageManager();

    // Kept when the package is not installed, since the lookup then throws and the empty catch
    // leaves this value.
    String appName = "Unknown";
    try {
      appName = (String) pm.getApplicationLabel(
          pm.getApplicationInfo(
              mCustomUsageStatsList.get(i).usageStats.getPackageName(),
              PackageManager.GET_META_DATA));
    } catch (PackageManager.NameNotFoundException e) {

    }
     viewHolder.getPackageName().setText(mCustomUsageStatsList.get(i).usageStats.getPackageName());
    viewHolder.getAppName().setText(appName);
    long lastTime=mCustomUsageStatsList.get(i).usageStats.getLastTimeUsed();
    long timeInForeground = mCustomUsageStatsList.get(i).usageStats.getTotalTimeInForeground();
    // Hours are not wrapped into days, so 90061000 ms shows as "25h 1m 1s".
    long minutes = (timeInForeground  / (1000*60)) % 60;
    long seconds = (timeInForeground  / 1000) %60;
    long hours = timeInForeground  / (1000*60*60);
    String totalTime=Long.toString(hours)+"h "+Long.toString(minutes)+"m "+Long.toString(seconds)+"s";
    // Shown in 12-hour time with an AM/PM marker, in the device's default time zone.
    viewHolder.getLastTimeUsed().setText(mDateFormat.format(new Date(lastTime)));
    viewHolder.getTotalTimeUsed().setText(totalTime);
    viewHolder.getAppIcon().setImageDrawable(mCustomUsageStatsList.get(i).appIcon);
    UsageStats stat= mCustomUsageStatsList.get(i).usageStats;
    // Stays 0 when the field is missing or cannot be read; the failure is only logged.
    int count=0;
    // The launch count is not public API, so it is read through reflection
    try {
      Field field = stat.getClass().getDeclaredField("mLaunchCount");
      field.setAccessible(true);
      count = field.getInt(stat);

    } catch (Exception e) {
      Log.d("Error",e.toString());
    }
    viewHolder.getTotalCount().setText(String.valueOf(count));

  }

  @Override
  public int getItemCount() {
    return mCustomUsageStatsList.size();
  }

  /**
   * Swaps the list reference without notifying observers, so the caller must trigger a refresh for
   * the rows to update.
   */
  public void setCustomUsageStatsList(List<CustomUsageStats> customUsageStats) {
    mCustomUsageStatsList = customUsageStats;
  }
}
