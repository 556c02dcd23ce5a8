/*
 * Shows an about screen. It inflates a layout, wires four link labels to open the homepage, a
 * license screen, a cable TV page and a network help page, shows the package version with the
 * process bitness, and assembles a notice from string resources. initContentView runs in onCreate
 * and again on each configuration change, so the layout is rebuilt and every listener re-attached
 * each time. On API 35 and later, onContentChanged, which fires after each setContentView, pads
 * the content root by the system bar insets.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.definitions.DiximUrls;
import com.belrobex.dixim.android.util.ConfigChangedUtil;
import com.belrobex.dixim.android.util.ProcessUtils;

public class AboutBoxActivity extends FragmentActivity {
    private boolean isStandardEdition() {
        return true;
    }

    private boolean isPremiumEdition() {
        return true;
    }

    /**
     * ExtraNotice を表示するかどうか
     **/
    private boolean shouldShowExtraNotice() {
        // Both edition checks return true, so this is always true and the extra notice is always
        // appended.
        return isPremiumEdition() || isStandardEdition();
    }

    private void applySystemBarsInsets() {
        // Below API 35 no listener is installed and the root keeps its layout padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }
        View root = findViewById(android.R.id.content);
        if (root == null) return;
        // A view holds one such listener, so re-running this after each content change replaces
        // the listener rather than stacking another.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
                Insets sb = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
                // The insets are returned unconsumed, so child views still receive them after the
                // root is padded.
                return insets;
            }
        });
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        applySystemBarsInsets();
    }

    /**
     * Static so other screens can open the page with any Context. "catv/" is appended with no
     * separator, so the base URL must already end in a slash.
     */
    public static void openCatvSite(Context context) {
        String base = DiximUrls.getHomepageUrl();
        String url = base + "catv/";
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        context.startActivity(intent);
    }

    private void initContentView() {
        setContentView(AppResources.layout.about_box);
        {   // サイトのURLを下線付きテキストとして表示する
            String url = DiximUrls.getHomepageUrl();
            TextView tv = findViewById(AppResources.id.homepage_link);
            // The URL is wrapped in a u tag so that Html.fromHtml renders it underlined like a
            // link.
            tv.setText(Html.fromHtml("<u>" + url + "</u>"));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read again at click time rather than reusing the displayed value.
                    String url = DiximUrls.getHomepageUrl();
                    v.setBackgroundColor(Color.TRANSPARENT);
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    v.getContext().startActivity(intent);
                }
            });
        }
        {
            TextView tv = (TextView) findViewById(AppResources.id.license_link);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    // Explicit intent, so the license screen opens inside this app rather than
                    // through a chooser.
                    Intent intent = new Intent(v.getContext(), LicenseViewActivity.class);
                    v.getContext().startActivity(intent);
                }
            });
        }
        {
            TextView tv = (TextView) findViewById(AppResources.id.catv_link);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    openCatvSite(AboutBoxActivity.this);
                }
            });
        }
        {
            TextView tv = (TextView) findViewById(AppResources.id.network_help_link);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String base_url = DiximUrls.getDmp41Url();
                    // Same concatenation rule as openCatvSite: the base URL must end in a slash.
                    String url = base_url + "network/index.htm";
                    v.setBackgroundColor(Color.TRANSPARENT);
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    v.getContext().startActivity(intent);
                }
            });
        }
        {
            TextView tv = (TextView) findViewById(AppResources.id.version_text);
            PackageManager manager = this.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                // Reports the bitness of the running process, not of the device; a 32-bit process
                // on a 64-bit device shows "32bit".
                int bitness = ProcessUtils.is64BitProcess() ? 64 : 32;
                tv.setText(info.versionName + " " + bitness + "bit");
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be looked up, the version label is left blank instead of
                // failing.
                tv.setText("");
            }
        }
        {
            // Parts are joined by newlines: header, body, the optional extra, then the footer with
            // no trailing newline.
            String notice_text = getResources().getString(AppResources.string.notice_header) + "\n";

            notice_text += getResources().getString(AppResources.string.notice_body) + "\n";
            if (shouldShowExtraNotice()) {
                notice_text += getResources().getString(AppResources.string.notice_extra) + "\n"; // 強制的にどっちのバージョンでも出力
            }
            notice_text += getResources().getString(AppResources.string.notice_footer);
            TextView extra_notice_text = (TextView) findViewById(AppResources.id.notice_text);
            extra_notice_text.setText(notice_text);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConfigChangedUtil.configChangedMeasures(newConfig, this);
        // The activity is not recreated here, so the layout is inflated again to pick up resources
        // for the new configuration.
        initContentView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
    }
}
