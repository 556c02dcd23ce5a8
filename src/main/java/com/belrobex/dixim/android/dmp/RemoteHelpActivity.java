/*
 * Shows the remote-use help layout and makes its link text open a how-to page in a browser.
 * initContentView inflates the layout and attaches the click listener, and it runs both in
 * onCreate and on each configuration change, so the listener is always bound to the freshly
 * inflated view.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.definitions.ServiceUrls;

/**
 * リモート利用方法のヘルプ画面。
 * <p>
 * リンクを押すとブラウザで説明ページを表示する。
 */
public class RemoteHelpActivity extends FragmentActivity {
  /**
   * コンテンツビューを更新する。
   */
  private void initContentView() {
    setContentView(R.layout.remote_help);

    TextView goRemoteTextView = findViewById(R.id.remote_help_link);
    goRemoteTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The link target is built on each click from the service base URL plus a fixed relative
        // path.
        String url = ServiceUrls.getBaseUrl() + "service/howto.htm";
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        v.getContext().startActivity(webIntent);
      }
    });
  }

  // ------------------------------------------------------------------------
  // オーバーライド
  // ------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-inflating here replaces the old views, so the click listener must be attached again,
    // which initContentView does.
    initContentView();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initContentView();
  }
}
