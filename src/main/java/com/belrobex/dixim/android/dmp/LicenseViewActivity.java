/*
 * Reads a raw resource line by line into one string and shows it as HTML in a WebView that fills
 * the activity. On Android 15 and later it pads the content root by the system bar and display
 * cutout insets so the text is not drawn beneath them; configuration changes are passed to
 * ConfigChangedUtil.
 */
package com.belrobex.dixim.android.dmp;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.util.ConfigChangedUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseViewActivity extends FragmentActivity {
	private void applySystemBarsInsets() {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.VANILLA_ICE_CREAM)
			return;

		View root = findViewById(android.R.id.content);
		if(root==null)
			return;

		root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			@NonNull
			public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
				Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
						| WindowInsets.Type.displayCutout());
				v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				// The insets are returned unconsumed so child views still receive them.
				return insets;
			}
		});
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ConfigChangedUtil.configChangedMeasures(newConfig, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String license = "";
		InputStream is=null;
		Resources r = getResources();
		try {
			is = r.openRawResource(AppResources.raw.c);
			BufferedReader bfread = new BufferedReader(new InputStreamReader(is));
			String readText = "";
			while ((readText = bfread.readLine()) != null) {
				// readLine strips line endings and nothing is put back, so lines "a" and "b"
				// become "ab"; the HTML layout does not depend on those breaks.
				license += readText;
			}
		} catch (IOException e) {
		} finally {
			try {
				if(is!=null)
					is.close();
			} catch (IOException e1) {
			}
		}
		WebView view = new WebView(this);
		view.loadDataWithBaseURL(null, license, "text/html", "utf-8", null);
		setContentView(view);
		applySystemBarsInsets();
	}
}
