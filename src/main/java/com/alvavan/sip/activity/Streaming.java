/*
 * Lists the streaming services that SunnoFeatures does not hide, with a per-service icon and an
 * enabled flag, and places a call to the service's access number when a row is tapped. The feature
 * keys must stay in the order of the Define.STREAMING_MENU constants, because a row's type is
 * taken from the ordinal equal to the feature's index. menu_types and menu_names are filled in
 * step, so a click position selects its type directly.
 */
package com.alvavan.sip.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.alvavan.sunno.Define;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.sunno.SunnoFeatures;
import com.alvavan.sunno.SunnoSettings;
import com.alvavan.util.GenericItemAdaptor;

public class Streaming extends ListActivity
{
    private Define.STREAMING_MENU[] menu_types;
    private String[] menu_names;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        
        String[] features = new String [] { "streaming/music", "streaming/devotional" };
        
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
        // Counts the visible features so the row arrays can be sized exactly; with both features
        // hidden the list is empty.
        for (boolean hide : hides)
        {
            if (!hide)
                count++;
        }

        int[] images = new int[count];
        menu_types = new Define.STREAMING_MENU[count];
        menu_names = new String[count];
        boolean[] menu_enables = new boolean [count];
        
        int j = 0;
        for (int i = 0; i != hides.length; i++)
        {
            if (!hides[i])
            {
                // The type comes from the feature index i, not the visible row j. If music is
                // hidden, row 0 is MENU_DEVOTIONAL.
                menu_types[j] = Define.STREAMING_MENU.values()[i];
                menu_names[j] = names[i];
                menu_enables[j] = enables[i];
                
                switch (menu_types[j])
                {
                case MENU_MUSIC:
                    images[j] = R.drawable.music;
                    break;
                    
                case MENU_DEVOTIONAL:
                    images[j] = R.drawable.devotional;
                    break;
                }
                
                j++;
            }
        }
        
        setListAdapter(new GenericItemAdaptor(this, menu_names, null, images, menu_enables));
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        
        Define.STREAMING_MENU type = menu_types[position];
        
        switch (type)
        {
        case MENU_MUSIC:
        {
        		// The access number comes from settings when it is present; otherwise the built-in
        		// default below is dialed.
        		String music_access_number = SunnoSettings.getInstance().getAttributeValue("streaming/music", "accessnumber");
            
           if(music_access_number == null) music_access_number =  "2101";

           // Uses the application context rather than this activity.
           SunnoFactory.makeCall(getApplicationContext(), music_access_number, null, true);
        }
            break;

        case MENU_DEVOTIONAL:
        {
    				String dev_access_number = SunnoSettings.getInstance().getAttributeValue("streaming/devotional", "accessnumber");
            
           if(dev_access_number == null) dev_access_number =  "2102";

           SunnoFactory.makeCall(getApplicationContext(), dev_access_number, null, true);
        }
            break;
        }
    }
}
