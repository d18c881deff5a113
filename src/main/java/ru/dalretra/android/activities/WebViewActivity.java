/*
 * Shows the web page named by the launching intent on a toolbar screen. The base onCreate runs
 * initLayout and initToolbar first, so the layout and toolbar exist before the page view is added,
 * and the close icon ends the screen with a cancelled result.
 */
package ru.dalretra.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;

import ru.dalretra.android.R;

/**
 * Simple Web View activity.
 */
public class WebViewActivity extends ToolbarActivity {
  public static final String EXTRA_TITLE = "EXTRA_TITLE";
  public static final String EXTRA_URL = "EXTRA_URL";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String url = getIntent().getStringExtra(EXTRA_URL);
    String title = getIntent().getStringExtra(EXTRA_TITLE);
    // With no URL extra nothing is loaded and the frame stays empty; otherwise the title extra is
    // shown, or the URL when the title is missing.
    if (url != null) {
      ViewGroup container = (ViewGroup)findViewById(R.id.content_frame);
      WebView webView = new WebView(this);
      boolean isJavaScriptEnable = webView.getSettings().getJavaScriptEnabled();
      webView.loadUrl(url);
      container.addView(webView);
      mToolbar.setTitle(title != null? title : url);
    }
  }

  @Override
  protected void initLayout() {
    setContentView(R.layout.empty_toolbar_activity);
  }

  @Override
  protected void initToolbar() {
    super.initToolbar();

    // Fetched again because super.initToolbar assigns mToolbar only when no action bar exists yet.
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
    mToolbar.setNavigationOnClickListener(v -> {
      setResult(Activity.RESULT_CANCELED, null);
      finish();
    });
  }
}
