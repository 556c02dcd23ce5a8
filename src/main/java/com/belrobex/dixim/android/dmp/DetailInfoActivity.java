/*
 * Shows the details of one DIDL object taken from the launching intent's extras: the server's
 * friendly name, title, start time, duration, channel, genre and description. onCreate builds the
 * object info first, because initContentView reads it to fill the layout. onConfigurationChanged
 * rebuilds the same layout from the stored info. Each setContentView triggers onContentChanged,
 * which on API 35 and later pads the content root by the system bar insets. The bottom back button
 * just finishes the activity.
 */
package com.belrobex.dixim.android.dmp;

import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.AribExternalCharConverter;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.TimeUtil;

/** コンテンツ詳細情報画面のアクティビティクラス */
public class DetailInfoActivity extends ActionBarHostActivity {

  /** DIDL Objectの情報 */
  private DidlObjectInfo itemInfo = null;

  /** コンテナ名 */
  private String containerName = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both lines assume the intent carries extras; a missing CONTAINER_NAME falls back to an empty
    // string.
    itemInfo = new DidlObjectInfo(getIntent().getExtras());
    containerName = getIntent().getExtras().getString("CONTAINER_NAME", "");
    // Must run after itemInfo is assigned, since initContentView reads it throughout.
    initContentView();

    if (itemInfo.isVideoBroadcast()) {
      // 放送コンテンツでは日時と番組時間の欄を表示しない
      findViewById(AppResources.id.n4).setVisibility(View.GONE);
      findViewById(AppResources.id.o4).setVisibility(View.GONE);
      findViewById(AppResources.id.s4).setVisibility(View.GONE);
      findViewById(AppResources.id.t4).setVisibility(View.GONE);
    }
  }

  // システムバー分のパディングを設定する (API 35 以上のみ)
  private void applySystemBarsInsets() {
    // Below API 35 no listener is installed and the content root keeps its layout padding.
    if (Build.VERSION.SDK_INT < 35) {
      return;
    }
    View rootView = findViewById(android.R.id.content);
    if (rootView == null) return;
    rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override
      @NonNull
      public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        // The padding on each side equals the system bar size there, and the insets are returned
        // unchanged rather than consumed.
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      }
    });
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();
    // onContentChanged runs after every setContentView, including the rebuild on configuration
    // change, so the insets listener is attached again to the new layout.
    applySystemBarsInsets();
  }

  // 画面表示の初期化
  private void initContentView() {

    setContentView(AppResources.layout.l);

    // DMSフレンドリ名設定
    String friendlyName = DmpHelper.getFriendlyName(itemInfo.getUdn());
    ((TextView) findViewById(AppResources.id.S4)).setText(friendlyName);
    findViewById(AppResources.id.T4).setVisibility(View.VISIBLE);
    findViewById(AppResources.id.q5).setVisibility(View.GONE);

    // タイトル設定
    if (itemInfo.getTitle() != null) {
      ((TextView) findViewById(AppResources.id.x4)).setText(AribExternalCharConverter.getConverted(itemInfo.getTitle()));
    }

    // 開始日時
    TextView periodView = ((TextView) findViewById(AppResources.id.o4));
    // The scheduled start is preferred, then the DIDL date. When both are absent the view gets an
    // empty string; only a found value goes through formatDcDateTime.
    String period = itemInfo.getScheduledStartTime();
    if (period == null) {
      period = itemInfo.getDate();
    }
    if (period != null) {
      period = TimeUtil.formatDcDateTime(period);
    } else {
      period = "";
    }
    periodView.setText(period);

    // 番組時間
    long durationSec = TimeUtil.getDurationMsec(itemInfo.getDuration()) / 1000;
    // durationSec comes from integer division: a duration that getDurationMsec turns into
    // 5,400,000 ms gives 5400 here before formatting.
    String timeDisplay = TimeUtil.convertSecToHhmmss(durationSec);
    TextView timeView = ((TextView) findViewById(AppResources.id.t4));
    timeView.setText(timeDisplay);

    // チャンネル
    String channel = "";
    TextView channelView = ((TextView) findViewById(AppResources.id.l4));
    // The ARIB object type selects a bracketed type label. Only the five ARIB_ types set isArib,
    // which chooses how the channel number is shown below. Any type starting with CATV_ shares one
    // label, and unknown or empty types leave typeStr null so no label is added.
    String aribType = itemInfo.getAribObjectType();
    boolean isArib = false;
    String typeStr = null;
    if ((aribType != null) && (!aribType.isEmpty())) {
      if (aribType.equals("ARIB_TB")) {
        isArib = true;
        typeStr = getString(AppResources.string.d0);
      } else if (aribType.equals("ARIB_BS")) {
        isArib = true;
        typeStr = getString(AppResources.string.X);
      } else if (aribType.equals("ARIB_AB")) {
        isArib = true;
        typeStr = getString(AppResources.string.Y);
      } else if (aribType.equals("ARIB_CS")) {
        isArib = true;
        typeStr = getString(AppResources.string.a0);
      } else if (aribType.equals("ARIB_AC")) {
        isArib = true;
        typeStr = getString(AppResources.string.b0);
      } else if (aribType.equals("SPTV_CS")) {
        isArib = false;
        typeStr = getString(AppResources.string.c0);
      } else if (aribType.startsWith("CATV_")) {
        isArib = false;
        typeStr = getString(AppResources.string.Z);
      }
    }
    if (typeStr != null) {
      channel = "[" + typeStr + "] ";
    }

    // チャンネル名
    if (itemInfo.getChannelName() != null) {
      channel += itemInfo.getChannelName();
    }

    if (isArib) {
      // ARIB
      if (itemInfo.getChannelNr() != null) {
        // The number is parsed as a decimal integer, cut to its last four digits and then stripped
        // of the final digit. Example: 40150 becomes 150 after the modulo and 15 after the
        // division, and is shown as [015].
        int l = Integer.valueOf(itemInfo.getChannelNr());
        l = l % 10000;
        l = l / 10;
        channel += "[" + String.format("%03d", l) + "]";
      }

    } else {
      // ARIB以外
      String str = itemInfo.getChannelNr();
      // Numbers of three characters or fewer are not shown. A four-character value keeps its first
      // three characters (1234 gives 123), five keeps characters two and three (12345 gives 23),
      // six keeps the third (123456 gives 3), and longer values are shown whole.
      if ((str != null) && (str.length() > 3)) {
        if (str.length() <= 4) {
          str = str.substring(0, 3);
        } else if (str.length() == 5) {
          str = str.substring(1, 3);
        } else if (str.length() == 6) {
          str = str.substring(2, 3);
        }
        channel += "[" + str + "]";
      }
    }

    // 設定
    if (channel.equals("")) {
      // Reached only when no type label, channel name or number was added, so both k4 and the
      // channel view are hidden instead of showing an empty line.
      findViewById(AppResources.id.k4).setVisibility(View.GONE);
      channelView.setVisibility(View.GONE);
    } else {
      channelView.setText(channel);
    }

    // ジャンル
    if (itemInfo.getGenre() != null) {
      ((TextView) findViewById(AppResources.id.v4)).setText(AribExternalCharConverter.getConverted(itemInfo.getGenre()));
    }

    // 詳細
    String desc = itemInfo.getDescription();
    String longDesc = itemInfo.getLongDescription();
    TextView descView = ((TextView) findViewById(AppResources.id.q4));
    // A null short description becomes empty so the long one can still be appended. The blank-line
    // separator is added only when the short text is non-empty and a long description exists.
    // Example: "A" and "B" give "A\n\nB".
    desc = (desc != null ? AribExternalCharConverter.getConverted(desc) : "");
    if (longDesc != null) {
      if (!desc.equals("")) {
        desc += "\n\n";
      }
      desc += AribExternalCharConverter.getConverted(longDesc);
    }
    descView.setText(desc);

    // 下部戻るボタン
    findViewById(AppResources.id.b).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The layout is built again here, so every text field is filled in again. The broadcast-only
    // hiding in onCreate is repeated here.
    initContentView();

    if (itemInfo.isVideoBroadcast()) {
      // 放送コンテンツでは日時と番組時間の欄を表示しない
      findViewById(AppResources.id.n4).setVisibility(View.GONE);
      findViewById(AppResources.id.o4).setVisibility(View.GONE);
      findViewById(AppResources.id.s4).setVisibility(View.GONE);
      findViewById(AppResources.id.t4).setVisibility(View.GONE);
    }
  }
}
