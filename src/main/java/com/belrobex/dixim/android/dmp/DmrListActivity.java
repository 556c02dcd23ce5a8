/*
 * Lets the user pick a media renderer from the discovered devices and, when the activity was
 * started with an object to play, opens the matching controller for that object on the chosen
 * renderer. onCreate reads the launch intent into savedObjectInfo, sortCriteria, totalCount and
 * saveDmr, and createDeviceItem later uses savedObjectInfo to mark each renderer available or not.
 * A tap goes through onItemActivated, which may first show a one-time dialog about how renderers
 * are chosen. finishSelection then stops playback, switches the active renderer, optionally stores
 * it, and either starts a controller or stays open with a warning toast.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.dmp.customize.VersionCheck;
import com.belrobex.dixim.android.upnp.controlpoint.PlaybackControlPoint;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.ContainerPlayListInfo;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;

public class DmrListActivity extends DeviceListActivity
{
    /**
     * Launch extra; when true, the pick is stored as the last renderer and no object is read from
     * the intent.
     */
    public static final String SAVE_DMR_KEY    = "save_dmr";
    
    /**
     * Launch extra carrying a UDN that createDeviceItem leaves out of the list.
     */
    public static final String EXCLUDE_DMR_KEY = "exclude_dmr"; 
    
    /**
     * Setting key recording whether the one-time "selecteach" dialog has been shown; its value is
     * the string "true" or "false".
     */
    private static final String INITIAL_MESSAGE_KEY = "initia_message";
    /**
     * Object to play, rebuilt from the launch extras only when saveDmr is false; null means the
     * screen only picks a renderer.
     */
    private DidlObjectInfo   savedObjectInfo = null;
    /**
     * Passed to the controller as the content count; onCreate falls back to -1 when the intent has
     * no "total" extra.
     */
    private int totalCount = 0;
    private String sortCriteria;
    
    /**
     * Renderer selection mode from SettingsActivity; only the value "selecteach" changes what a
     * tap does.
     */
    private String selectMode = null;

    /**
     * Returns false if the resolved object has no resource URL or is not video, audio or image,
     * and in those cases starts nothing. Extras are layered so that this intent's own extras are
     * copied, the caller's extras are merged over them, and the copy is put back on top, so the
     * object fields win over any key the caller also set.
     */
    private boolean openPlayer(DidlObjectInfo info, int contentCount)
    {
        DmpHelper.setDmr(DmpHelper.getDmr());
        DidlObjectInfo resolved = DmpHelper.enrichDidlObjectInfo(info);
        if (resolved.getResourceUrl() != null)
        {
            DidlObjectInfoIntent intent = new DidlObjectInfoIntent(null, info.getUdn(),
                contentCount, sortCriteria, resolved);
            Bundle ownExtras = (Bundle)intent.getExtras().clone();
            intent.putExtras(getIntent());
            intent.putExtras(ownExtras);
            
            // A default browse playlist (0, 1, empty string, browse action) is added only when
            // neither the caller nor the object intent supplied "palylistInfo".
            if (intent.getSerializableExtra("palylistInfo") == null)
            {
                ContainerPlayListInfo playListInfo = new ContainerPlayListInfo(0, 1, "", DmpIntentActions.ACTION_BROWSE);
                intent.putExtra("palylistInfo", playListInfo);
            }
            
            if (resolved.isVideoItem())
            {
                intent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", VersionCheck.getProvider().getVersion(this));
                intent.setClass(this, DmcVideoControllerActivity.class);
                intent.putExtra("OptionDigaChapter", true);
            }
            else if (resolved.isAudioItem())
            {
                intent.setClass(this, DmcMusicControllerActivity.class);
            }
            else if (resolved.isImageItem())
            {
                intent.setClass(this, DmcPhotoControllerActivity.class);
            }
            else
                return false;
            
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Overwritten in onCreate from SAVE_DMR_KEY, with false when the extra is missing.
     */
    private boolean saveDmr = true;
    /**
     * UDN of the last tapped renderer; set in onItemActivated before either the dialog or
     * finishSelection reads it.
     */
    private String selectedDmr = null;
    
    /**
     * Any active playback is stopped before the renderer is switched. If DmpHelper.setDmr rejects
     * the UDN, the activity stays open and nothing is saved. With an object to play, the activity
     * finishes only once a controller was started; otherwise a toast is shown and the user can
     * pick again.
     */
    private void finishSelection()
    {
        PlaybackControlPoint dmr = new PlaybackControlPoint(getHandler());
        if (dmr.isActive())
            dmr.stop();
        
        if (!DmpHelper.setDmr(selectedDmr))
            return ;
        
        if (saveDmr)
            DmpProviderHelper.saveUdnForName(getContentResolver(), "LAST_DMR", selectedDmr);
        
        if (savedObjectInfo != null)
        {
            if (!isSelectable(selectedDmr, savedObjectInfo) || !openPlayer(savedObjectInfo, totalCount))
            {
                Toast.makeText(this, AppResources.string.W1, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        
        finish();
    }
    
    /**
     * Returns null for any device the helper does not report as a renderer, and for the excluded one. Availability is set
     * only when there is an object to play; otherwise the item keeps its default.
     */
    @Override
    public DmpDeviceItem createDeviceItem(DeviceInfo deviceInfo)
    {
        // The renderer check and the exclusion test both use the device UDN; a missing
        // EXCLUDE_DMR_KEY extra gives null, which equals no UDN.
        if (!DmpHelper.isDmr(deviceInfo.getUdn()) || deviceInfo.getUdn().equals(getIntent().getStringExtra(EXCLUDE_DMR_KEY)))
            return null;
        MediaServerItem item = new MediaServerItem(deviceInfo);
        if (savedObjectInfo != null)
        {
            if (!isSelectable(deviceInfo.getUdn(), savedObjectInfo))
                item.setAvailable(false);
            else
                item.setAvailable(true);                
        }
        
        return item;
    }
    
    /**
     * Items that accept rejects are ignored. In "selecteach" mode the first tap shows a dialog
     * whose buttons both end in finishSelection: the positive one stores the renderer through
     * SettingsActivity.selectDmr, the negative one keeps "selecteach". Any later tap, and every
     * tap in other modes, goes straight to finishSelection.
     */
    @Override
    protected void onItemActivated(AdapterView<?> parent, View view, int position, long id)
    {
        DmpDeviceItem item = getDeviceItem(position);
        
        if (accept(item))
        {
            selectedDmr = item.getUdn();
            
            if (selectMode.equals("selecteach"))
            {
                String messageTas = DmpProviderHelper.getSettingValue(getContentResolver(), INITIAL_MESSAGE_KEY);
                
                // A missing, empty or "false" setting counts as not shown yet.
                if (messageTas == null || messageTas.equals("") || messageTas.equals(String.valueOf(false)))
                {
                    new AlertDialog.Builder(this)
                        .setTitle(AppResources.string.u3)
                        .setMessage(AppResources.string.t3)
                        .setCancelable(true)
                        .setPositiveButton(AppResources.string.d1, new android.content.DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SettingsActivity.selectDmr(DmrListActivity.this, selectedDmr);
                                dialog.dismiss();
                                // dispose this List Browser.
                                finishSelection();
                            }
                        })
                        .setNegativeButton(AppResources.string.c1, new android.content.DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SettingsActivity.setTargetSelect(DmrListActivity.this, "selecteach");
                                dialog.dismiss();
                                // dispose this List Browser.
                                finishSelection();
                            }
                        })
                        .show();
                    // Marked as shown as soon as the dialog appears, so cancelling the dialog
                    // still stops it from coming back.
                    DmpProviderHelper.saveSettingValue(getContentResolver(), INITIAL_MESSAGE_KEY, String.valueOf(true));
                    // Returns here so finishSelection runs only from a dialog button, not twice.
                    return;
                }
            }
            finishSelection();
        }
    }

    @Override
    protected int getBackgroundRes()
    {
        return AppResources.drawable.a4;
    }

    /**
     * An object with no object id is playable on any renderer; otherwise the renderer is checked
     * against the object's DIDL XML at its index.
     */
    boolean isSelectable(String udn, DidlObjectInfo objectInfo)
    {
        if (objectInfo.getObjectId() == null)
            return true;
        else
            return DmpHelper.isSupported(udn, objectInfo.getDidlXml(), objectInfo.getIndexInXml());            
    }
    
    @Override
    protected String getScreenTitle()
    {
        return getResources().getString(AppResources.string.Z1);
    }
    
    /**
     * Extras are read as an object to play only when SAVE_DMR_KEY is false and extras exist; the
     * selection mode is read on every create.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        saveDmr = intent.getBooleanExtra(SAVE_DMR_KEY, false);
        if (!saveDmr && intent.getExtras() != null)
        {
            savedObjectInfo = new DidlObjectInfo(intent.getExtras());
            sortCriteria = intent.getStringExtra("sortCriteria");
            totalCount = intent.getIntExtra("total", -1);
        }
        
        selectMode = SettingsActivity.getTargetSelectOrDefault(this);
    }
    
}
