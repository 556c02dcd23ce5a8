/*
 * Passes its own launch intent on to the music player activity and closes once that player returns
 * a result. A switch result that carries extras is passed on to DmrListActivity with auto-play
 * set.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.definitions.AppComponentNames;
import com.belrobex.dixim.android.definitions.ResultCode;

/**
 *Proxy activity to start local player.
 */
public class LocalPlayerTranslucentActivity extends FragmentActivity {

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
                                  final Intent data) {

      // The request code is not checked, so any switch result takes this path and nothing is
      // returned to the caller.
      if (resultCode == ResultCode.RESULT_SWITCH.getCode()) {

        if (data.getExtras() != null) {
          Intent switchIntent = new Intent(this, DmrListActivity.class);
          switchIntent.putExtras(data);
          switchIntent.putExtra("autoPlay", true);
          startActivity(switchIntent);
        }
        finish();
        return;
      }

    // Any other result just closes this activity.
    finish();
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(final Bundle icicle) {
    super.onCreate(icicle);
    // The incoming intent is reused, so its extras reach the player, but setFlags replaces the
    // intent's flags.
    Intent intent = getIntent();
    intent.setClassName(AppComponentNames.appPackage,
        "com.belrobex.dixim.android.player.MusicPlayerActivity");
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivityForResult(intent, 0);
  }
}
