/*
 * Lists media servers and, on a tap, stores the server as the last one used and opens its content
 * browser. A toolbar button toggles a help overlay that replaces the list view; refresh, list
 * updates, menu choices and onPause all hide it, and a configuration change rebuilds it. Once the
 * service connection is up, the activity checks the device for superuser access and, if found,
 * shows a warning whose only exits close the activity. A Wi-Fi Direct helper is registered in
 * onCreate and unregistered in onDestroy, and from API 35 the content view is padded by the system
 * bar insets.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.util.ListItem;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.SafetyRunnable;

import java.io.File;

public class DmsListActivity extends DeviceListActivity
{
    /**
     * Boolean launch extra; when true, onCreate shows a long toast.
     */
    public static final String EXTRA_SHOW_NO_LAST_DMS_KEY = DmsListActivity.class.getName() + ":EXTRA_SHOW_NO_LAST_DMS";
    /**
     * Holds the same key string as EXTRA_SHOW_NO_LAST_DMS_KEY, so either name reads the one extra.
     */
    public static final String EXTRA_HAS_LAST_DMS = EXTRA_SHOW_NO_LAST_DMS_KEY;
    
    /**
     * Decides in customizeMenu whether menu item O2 is shown.
     */
    private WifiDirectHelper dmsMonitor = new WifiDirectHelper();
    
    /**
     * True as soon as any of three fixed su binary paths exists.
     */
    private boolean isDeviceRooted()
    {
        File[] paths = new File[3];

        paths[0] = new File("/system/bin/su");
        paths[1] = new File("/system/xbin/su");
        paths[2] = new File("/sbin/su");

        for (int i = 0; i < paths.length; i++)
        {
            if (paths[i].exists())
                return true;
        }
        return false;
    }
    
    /**
     * Inflated lazily by showOverlay; null until first shown and again after a configuration
     * change.
     */
    private View overlayView;
    
    /**
     * Does nothing if the overlay was never created. Otherwise it restores the list view S3 and
     * shows the empty view again when there are no items, undoing what showOverlay hid.
     */
    private void hideOverlay()
    {
        if (overlayView == null)
            return;
        
        View view = findViewById(AppResources.id.S3);
        view.setVisibility(View.VISIBLE);
        
        if (getItems().isEmpty())
            setEmptyViewVisible(true);
        overlayView.setVisibility(View.GONE);
    }
    
    /**
     * Tries three checks in turn: whether either of two listed packages is installed (a lookup for
     * a missing package throws, which is swallowed), whether a "su" process can be started, and
     * finally the su file paths. The file check runs only when starting "su" throws.
     */
    private boolean checkRootAccess()
    {
        boolean result = false;

        String[] packages = new String[]{"com.noshufou.android.su",
                                         "eu.chainfire.supersu" };
        for (String pkg: packages)
        {
            try
            {
                getPackageManager().getApplicationInfo(pkg, 0);
                result = true;
                break;
            }
            catch (Exception e)
            {
            }
        }

        if (!result)
        {
            try
            {
                Runtime.getRuntime().exec("su").destroy();
                result = true;
            }
            catch (Exception e)
            {
                result = isDeviceRooted();
            }
        }
        return result;
    }

    /**
     * On first use the overlay is inflated into container c with a software layer and hides itself
     * when tapped. Every call hides the list view and the empty view so only the overlay is
     * visible.
     */
    private void showOverlay()
    {
        if (overlayView == null)
        {
            ViewGroup container = (ViewGroup)findViewById(AppResources.id.c);
            overlayView = getLayoutInflater().inflate(AppResources.layout.g, container, false);
            
            overlayView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            
            container.addView(overlayView);
            
            overlayView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideOverlay();
                }
            });
        }
        
        View view = findViewById(AppResources.id.S3);
        view.setVisibility(View.INVISIBLE);
        setEmptyViewVisible(false);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Positive and cancel run the same action, which closes the activity, so it cannot be used
     * after the warning.
     */
    private void showRootWarning()
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        
        fragment.mTitle = getString(AppResources.string.K1);
        fragment.mMessage = getString(AppResources.string.k8, "000");
        fragment.mPositive = getString(android.R.string.ok);
        
        SafetyRunnable event = new SafetyRunnable(this)
        {
            @Override
            protected void main()
            {
                DmsListActivity.this.finish();
            }
        };
        
        fragment.mPositiveEvent = event;
        fragment.mCancelEvent = event;
        
        fragment.show(getSupportFragmentManager());
    }
    
    /**
     * Below API 35 nothing is done. Otherwise the content view takes the system bar insets as
     * padding each time insets are dispatched, and the insets are returned unconsumed so child
     * views still receive them.
     */
    private void applySystemBarsInsets()
    {
        if (Build.VERSION.SDK_INT < 35)
            return;
        
        final View rootView = findViewById(android.R.id.content);
        
        if (rootView == null)
            return;
        
        rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            @NonNull
            public WindowInsets onApplyWindowInsets(@NonNull View v, @NonNull WindowInsets insets) {
                Insets systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);
                return insets;
            }
        });
    }
    
    /**
     * Only media servers get a row; any other device returns null.
     */
    @Override
    public DmpDeviceItem createDeviceItem(DeviceInfo deviceInfo)
    {
        if (!deviceInfo.isMediaServer())
            return null;
        return new DtcpDeviceItem(deviceInfo);
    }
    
    /**
     * Rows rejected by accept do nothing. A tap marks the last connection as local, not remote,
     * before the browser is started with the server UDN.
     */
    @Override
    protected void onItemActivated(AdapterView<?> parent, View view, int position, long id)
    {
        DtcpDeviceItem item = (DtcpDeviceItem)getDeviceItem(position);
        
        if (accept(item))
        {
            DmpProviderHelper.saveUdnForName(getContentResolver(), "LAST_DMS", item.getUdn());
            SettingsActivity.setLastConnectionIsRemote(this, false);
            
            Intent intent = new Intent(this, DmpModeDidlObjectListActivity.class);
            intent.putExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN, item.getUdn());
            startActivity(intent);
        }
    }

    /**
     * Not refreshed on resume; the list is refreshed through onRefreshRequested or the reset menu
     * item.
     */
    @Override
    public boolean isRefreshOnResume()
    {
        return false;
    };
    
    @Override
    protected void onRefreshRequested()
    {
        hideOverlay();
        super.onRefreshRequested();
    }
    
    @Override
    protected int getBackgroundRes()
    {
        return AppResources.drawable.f4;
    }
    
    /**
     * Hides the overlay if it exists and is visible, otherwise shows it, creating it if needed.
     */
    protected void toggleOverlay()
    {
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE)
            hideOverlay();
        else
            showOverlay();
    }
    
    /**
     * O2 is only made visible here, never hidden, so its default state applies when the helper is
     * disabled; L2 is always disabled.
     */
    @Override
    protected Menu customizeMenu(Menu menu)
    {
        super.customizeMenu(menu);
        
        if (dmsMonitor.isEnabled())
            menu.findItem(AppResources.id.O2).setVisible(true);
        
        menu.findItem(AppResources.id.L2).setEnabled(false);
        
        return menu;
    }
    
    @Override
    protected String getScreenTitle()
    {
        return getResources().getString(AppResources.string.f2);
    }
    
    /**
     * The visible state is read before the overlay is removed and cleared, so after the base class
     * handles the change showOverlay inflates a new one into the container then found.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        boolean shown = overlayView != null && overlayView.getVisibility() == View.VISIBLE;
        
        if (overlayView != null)
        {
            ViewGroup container = (ViewGroup)findViewById(AppResources.id.c);
            container.removeView(overlayView);
            overlayView = null;
        }
        
        super.onConfigurationChanged(newConfig);
        
        // show overlay after close and reopen.
        if (shown)
            showOverlay();
    }
    
    /**
     * Insets are attached here so they apply again whenever a content view is set.
     */
    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        applySystemBarsInsets();
    }
    
    /**
     * Button d is made visible and toggles the overlay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Button button = (Button)findViewById(AppResources.id.d);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                toggleOverlay();
            }
        });
        dmsMonitor.register(this);
        
        if (getIntent().getBooleanExtra(EXTRA_SHOW_NO_LAST_DMS_KEY, false))
            Toast.makeText(this, AppResources.string.T3, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onDestroy()
    {
        dmsMonitor.unregister(this);
        super.onDestroy();
    }
    
    /**
     * The overlay is hidden before any menu item is handled; item i1 resets the device list and is
     * consumed, the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        hideOverlay();
        
        if (item.getItemId() == AppResources.id.i1)
            resetDeviceList();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }
    
    @Override
    public void onPause()
    {
        hideOverlay();
        super.onPause();
    }

    /**
     * Item i1 is forced visible and enabled and L2 disabled, each only if present in the menu,
     * before the base class prepares it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(AppResources.id.i1);
        if (item != null)
            item.setVisible(true).setEnabled(true);
        
        item = menu.findItem(AppResources.id.L2);
        if (item != null)
            item.setEnabled(false);
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * The root check runs after the base class has handled the connection, so the warning appears
     * once the service is up.
     */
    @Override
    protected void onWithServiceConnected()
    {
        super.onWithServiceConnected();
        if (checkRootAccess())
            showRootWarning();
    }
    
    /**
     * Image q2 is hidden in every bound row that has one.
     */
    @Override
    protected void onItemBound(BaseItemAdapter adapter, int position,
        View view, ViewGroup parent)
    {
        super.onItemBound(adapter, position, view, parent);
        
        ImageView imageView = (ImageView)view.findViewById(AppResources.id.q2);
        if (imageView != null)
            imageView.setVisibility(View.GONE);
    }

    @Override
    protected void onDeviceListUpdated()
    {
        hideOverlay();
        super.onDeviceListUpdated();
    }

    /**
     * On top of the base rules, when the remote access gateway service is available, a server it
     * reports as connected is rejected. If that query throws, the server is treated as not
     * connected and stays accepted.
     */
    @Override
    public boolean accept(ListItem listItem)
    {
        boolean accepted = super.accept(listItem);
        if (accepted && getRemoteAccessGatewayService() != null)
        {
            DtcpDeviceItem item = (DtcpDeviceItem)listItem;
            
            boolean isMediaServerConnected = false;
            try
            {
                isMediaServerConnected = getRemoteAccessGatewayService().isConnected(item.getUdn());
            }
            catch (Exception e)
            {
                // ignore
            }
            
            accepted = !isMediaServerConnected;
        }
        return accepted;
    }
    

}
