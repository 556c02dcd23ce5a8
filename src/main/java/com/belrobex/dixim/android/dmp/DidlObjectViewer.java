/*
 * Entry activity that opens a DMS folder from a DIDL XML fragment and a UDN passed in the intent.
 * It opens the move-contents list instead when a call type is given or no extra is given at all.
 * onCreate checks and normalizes the extras before the splash base class starts, and selectDevice
 * and clearSelectedDevice track whether the requested device is a DMS. scheduleStartup then
 * browses the object's parent container, waits for its title, and starts the matching list screen,
 * falling back to the server list on failure.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Bundle;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.BrowseResponseListener;
import com.belrobex.dixim.android.util.ErrorType;

import java.util.Map;

public class DidlObjectViewer extends BootupSplashActivity {
  public static final String EXTRA_UDN = "udn";
  public static final String EXTRA_DIDL_XML = "didlXml";
  public static final String UUID_PREFIX = "uuid:";

  public static final String CALL_TYPE_MOVE_CONTAINER = "move_container";
  public static final String EXTRA_CALL_TYPE = "CALLTYPE";
  public static final String KEY_PARENT_ID = "parentID";

  /** DIDL XML */
  private String didlXml = null;
  /** DMS UDN */
  private String udn = null;
  /**
   * Set by the browse callback while holding this activity's monitor; it stays null when no usable
   * response arrives.
   */
  private String title = null;
  private String callType = null;

  /* (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.BootupSplashActivity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    didlXml = getIntent().getStringExtra(EXTRA_DIDL_XML);
    udn = getIntent().getStringExtra(EXTRA_UDN);
    callType = getIntent().getStringExtra(EXTRA_CALL_TYPE);
    // 何も指定されていない場合はコンテンツ移動として扱う。
    // それ以外はDIDL XMLとUDNの両方が指定された時のみ起動する。
    if ((callType == null) && (didlXml == null) && (udn == null)) {
      callType = CALL_TYPE_MOVE_CONTAINER;
    } else {
      // A bare UDN gets the uuid: prefix, so "abc" becomes "uuid:abc"; one already prefixed is
      // left alone.
      if ((udn != null) && (!udn.startsWith(UUID_PREFIX))) {
        udn = UUID_PREFIX + udn;
      }
      if ((didlXml == null) || (udn == null)) {
        // The base onCreate still runs before finishing, since an Activity must call through to
        // super.onCreate.
        super.onCreate(savedInstanceState);
        finish();
        return;
      }
    }

    super.onCreate(savedInstanceState);
  }

  /* (非 Javadoc)
   * @see com.belrobex.dixim.android.dmp.BootupSplashActivity#scheduleStartup()
   */
  @Override
  protected void scheduleStartup() {
    // Any non-null call type leads to the move-contents list, whether set here or given in the
    // intent.
    if (callType != null) {
      Intent intent = new Intent(DidlObjectViewer.this, MoveContentsListActivity.class)
          .putExtra(DidlObjectListActivity.EXTRA_FROM_DMS_LIST, true);
      startActivity(intent);
      finish();
      return;
    }

    if (selectedSource != null) {
      // If the DIDL XML yields no summary, the server list is opened with
      // EXTRA_SHOW_NO_LAST_DMS_KEY instead.
      Map<String, String> didlMap = DmpHelper.getContentSummary(didlXml, 0);
      if (didlMap == null) {
        Intent intent = new Intent(DidlObjectViewer.this, DmsListActivity.class);
        intent.putExtra(DmsListActivity.EXTRA_SHOW_NO_LAST_DMS_KEY, true);
        startActivity(intent);
        finish();
        return;
      }
      String parentID = didlMap.get(KEY_PARENT_ID);

      BrowseRequestInfo info = new BrowseRequestInfo(udn, parentID, "*");
      BrowseResponseListener listener = new BrowseResponseListener() {
        @Override
        public void onBrowseResponse(BrowseResponseEvent event) {
          // Runs on whatever thread delivers the response. It takes the monitor the starter waits
          // on and notifies only when a title was obtained, so errors leave the wait to time out.
          synchronized (DidlObjectViewer.this) {
            if (event.getErrorType() == ErrorType.NONE) {
              Map<String, String> result = DmpHelper.getContentSummary(event.getXml(), 0);
              if (result != null) {
                title = result.get("dc:title");
                DidlObjectViewer.this.notifyAll();
              }
            }
          }
        }
      };
      DmpHelper.browseMetadata(info, listener, com.belrobex.dixim.android.dmp.customize.DmpHelper2.getPlayListHeaders(udn));
      synchronized (this) {
        try {
          // wait releases the monitor so the callback can enter. After at most 9000 ms, or earlier
          // when notified, a still-missing title sends the user to the server list.
          wait(9000);
          if (title == null) {
            Intent intent = new Intent(DidlObjectViewer.this, DmsListActivity.class);
            intent.putExtra(DmsListActivity.EXTRA_SHOW_NO_LAST_DMS_KEY, true);
            startActivity(intent);
          }
        } catch (InterruptedException e) {
          Intent intent = new Intent(DidlObjectViewer.this, DmsListActivity.class);
          intent.putExtra(DmsListActivity.EXTRA_SHOW_NO_LAST_DMS_KEY, true);
          startActivity(intent);
        }
      }
      // The UDN is stored as LAST_DMS whether or not the title arrived.
      DmpProviderHelper.saveUdnForName(getContentResolver(), "LAST_DMS", udn);
      if (title == null) {
        // the server list is already started above
        finish();
        return;
      }
      Intent intent = new Intent(DidlObjectViewer.this, DmpModeDidlObjectListActivity.class);
      // The list opens at the DIDL object's parent container, using the UDN held by
      // selectedSource.
      intent.putExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN, selectedSource.getUdn());
      intent.putExtra("jump_to_container", true);
      intent.putExtra("jump_to_container_id", parentID);
      intent.putExtra("jump_to_container_title", title);
      startActivity(intent);
    } else {
      Intent intent = new Intent(DidlObjectViewer.this, DmsListActivity.class);
      intent.putExtra(DmsListActivity.EXTRA_SHOW_NO_LAST_DMS_KEY, true);
      startActivity(intent);
    }
    finish();
  }

  @Override
  protected void clearSelectedDevice(String uDn) {
    // Only a device matching the requested UDN is cleared. selectDevice likewise accepts only that
    // UDN, and only when DmpHelper.isDms reports it as a DMS.
    if (uDn.equals(udn)) {
      selectedSource = null;
    }
  }

  @Override
  protected boolean selectDevice(String uDn) {
    if (uDn.equals(udn) && DmpHelper.isDms(uDn)) {
      selectedSource = new DtcpDeviceItem(uDn);
      return true;
    } else {
      return false;
    }
  }

}
