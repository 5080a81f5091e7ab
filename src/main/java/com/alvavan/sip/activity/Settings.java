/*
 * Builds the "more" menu from a fixed list of feature keys, hiding those that SunnoFeatures marks
 * hidden and greying out those it marks disabled, and opens the matching screen, web page or app
 * when an item is tapped. Each key's position in the list must equal the ordinal of its
 * Define.MORE_MENU constant, because visible rows are mapped to a menu type by that index. The
 * activity registers with SettingsServer when created, unregisters in onDestroy, and closes itself
 * whenever settings change.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavan.sunno.Define;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SettingsServer;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.sunno.SunnoFeatures;
import com.alvavan.util.GenericItemAdaptor;
import com.alvavan.util.HttpService;
import com.alvavan.util.YuuZoo;

public class Settings extends Activity implements AdapterView.OnItemClickListener, SettingsServer.SettingsListener
{
    private static final int VERSION_UPDATED = 200; 
    private ListView listView;
    private String[] menu_names;
    /**
     * Parallel to menu_names: row n of the list is handled as menu_types[n], so a click position
     * maps straight to its action.
     */
    private Define.MORE_MENU[] menu_types;
    private SettingsServer settingsServer;
    private ProgressDialog pd;
    private YuuZoo yuuZoo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        listView = (ListView) this.findViewById(R.id.listview_settings);
        listView.setOnItemClickListener(this);
        
        String[] features = new String [] { "callingplan", "fund/transfer", "fund/topup", "buycredit",
                "fund/replaceaccount", "signup", "streaming", "s-bounty", "setting",
                "versionupdate", "help" };
        
        String[] names = new String[features.length];
        boolean[] hides = new boolean[features.length];
        boolean[] enables = new boolean[features.length];
        
        // initialize a list of feature
        SunnoFeatures dss = SunnoFeatures.getInstance();
        
        int index = 0;
        for (String feature : features)
        {
            hides[index] = dss.isFeatureHide(feature);
            enables[index] = dss.isFeatureEnable(feature);
            names[index] = dss.getFeatureName(feature);
            Log.i("mediaring", feature + " hide " + hides[index] + " enable " + enables[index] + " name " + names[index]);
            index++;
        }
        
        // remove hide menu
        int count = 0;
        for (boolean hide : hides)
        {
            if (!hide)
                count++;
        }

        int[] images = new int[count];
        menu_types = new Define.MORE_MENU[count];
        menu_names = new String[count];
        boolean[] menu_enables = new boolean [count];
        
        int j = 0;
        for (int i = 0; i != hides.length; i++)
        {
            if (!hides[i])
            {
                // Uses the index i from the full feature list, not the visible row j. If
                // "fund/transfer" is hidden, row 1 becomes MORE_MENU.values()[2] together with its
                // name.
                menu_types[j] = Define.MORE_MENU.values()[i];
                menu_names[j] = names[i];
                menu_enables[j] = enables[i];
                // Every visible row uses the same icon.
                images[j] = R.drawable.list_settings;
                j++;
            }
        }
        
        listView.setAdapter(new GenericItemAdaptor(this, menu_names, null, images, menu_enables));
        
        settingsServer = SettingsServer.getInstance();
        // Needed for onSettingsChange to be called; the listener is removed in onDestroy.
        settingsServer.addSettingsListener(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        settingsServer.removeSettingsListener(this);
    }
 
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
        Define.MORE_MENU type = menu_types[position];
        switch (type)
        {
        case MENU_PLANS:
            {
                startActivity(new Intent(this, CallPlanSetting.class));
            }
            break;

        case MENU_TRANSFER_FUND:
            {
                startActivity(new Intent(this, FundTransfer.class));
            }
            break;
            
        case MENU_RECHARGE:
            {
                startActivity(new Intent(this, Recharge.class));
            }
            break;
            
        case MENU_PURCHASE:
            {
                // direct user to website for buying credit
                HttpService.autoLogin(this, "buy-credit-wap");
            }
            break;
            
        case MENU_REPLACEACCOUNT:
            {
                // Unregistering runs on its own thread, so the click handler does not wait on the
                // call manager before the browser login starts.
                new Thread()
                {
                    public void run()
                    {
                        if (SunnoFactory.getCallMgr() != null)
                        {
                            SunnoFactory.getCallMgr().unregister();
                        }
                    }
                }.start();
                
                HttpService.autoLogin(this, "replace-account");
            }
            break;
            
        case MENU_SIGNUP:
            {
                // Signup and help links come from the current user's URL set, so nothing opens
                // when there is no user.
                if (SunnoFactory.getUser() != null)
                {
                    String uri = SunnoFactory.getUser().getUrl().signup();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            }
            break;
            
        case MENU_STREAMING:
            startActivity(new Intent(this, Streaming.class));
            break;
            
        case MENU_CONTENT:
        {
			yuuZoo = new YuuZoo(this);

			if (!yuuZoo.isAppInstall()) {

				// When the app is not installed, a blocking progress dialog stays open until
				// installApp returns on the worker thread. If it is already installed, the app is
				// launched and this menu closes.
				pd = ProgressDialog.show(this, "", "Downloading, please wait...", true);
				Log.i("mediaring", "start downloading");
				
				new Thread() {
					public void run() {

						yuuZoo.installApp();

						Log.i("mediaring", "stop downloading");
						pd.cancel();

					}
				}.start();
				
			} else {
				yuuZoo.run();
				finish();
			}
  
        }
            break;		
            
        case MENU_SETTINGS:
            startActivity(new Intent(this, SubSettings.class));
            break;
            
        case MENU_VERSION:
            {
                Intent intent = new Intent(Settings.this, Upgrade2.class);
                // SINGLE_TOP reuses an Upgrade2 already at the top of the task; this menu then
                // closes.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
            break;
            
        case MENU_HELP:
                if (SunnoFactory.getUser() != null)
                {
                    String uri = SunnoFactory.getUser().getUrl().help();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            break;
        }
	}

    @Override
    public void onSettingsChange()
    {
        // Closes the menu on any settings change, so it is rebuilt from fresh feature flags when
        // opened again.
        finish();
    }
}
