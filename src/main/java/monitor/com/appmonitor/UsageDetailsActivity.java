/*
 * Shows one padded TextView with one line per value: a label from detailLabels, then the intent
 * extra at the same position in KEYS.
 */
package monitor.com.appmonitor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the values of one usage row, each under its label, from the intent's extras.
 */
public class UsageDetailsActivity extends AppCompatActivity {

  /**
   * Position i pairs with labels[i], so detailLabels needs at least five entries in this order. An
   * absent extra is appended as "null".
   */
  private static final String[] KEYS = {"appName", "packageName", "lastTime", "totalUsed", "totalVisit"};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] labels = getResources().getStringArray(R.array.detailLabels);
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < KEYS.length; i++) {
      text.append(labels[i]).append(": ").append(getIntent().getStringExtra(KEYS[i])).append('\n');
    }
    TextView textView = new TextView(this);
    textView.setPadding(32, 32, 32, 32);
    textView.setText(text);
    setContentView(textView);
  }
}
