/*
 * Keeps the app's settings XML at a fixed path in its data directory, refreshes it from a remote
 * settings server and hands it to SettingsParser. processSettings falls back to a bundled asset
 * when there is no saved file or the use_dss configuration is not 1. Otherwise it parses the saved
 * file and, when asked, downloads a copy into new_settings.xml and writes it over settings.xml.
 * The validSettings flag is shared by processSettings, downloadSettings and the parser's
 * setInvalid call, and is read through isSettingsValid. Registered listeners are told of changes
 * only when updateSettings is called.
 */
package com.alvavan.sunno;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class SettingsServer {
	 private URLConnection ucon;
	 private static SettingsServer ref;
	 private String urlStr;
	 /**
	  * Reset to true at the start of each processSettings run; set false by an empty or rejected
	  * download, or when the parser ends up with no document.
	  */
	 private Boolean validSettings = true;
	 private static String TAG = "SettingsServer";
	 private static String settingsFileStr = "settings.xml";
	 private static String newSettingsFileStr = "new_settings.xml";
	 private final static String PATH = "/data/data/com.alvavan.sunno/";
	 private List<SettingsListener> settingsListeners;
	 	 
	 private SettingsServer() {
		 settingsListeners = new CopyOnWriteArrayList<SettingsListener>();
	 }
	 
	 public void processSettings(Context context, boolean fromNetwork) {		 
	      try {
	    	  File settingsFile = new File(getSettingsLocation());
	    	  validSettings = true;
	    	  int dss_config = SunnoFactory.getConfigurationInt("use_dss", 0);
	    	  
	          if (!settingsFile.exists() || (dss_config != 1)) {
	        	  Log.e(TAG, "Use default." );
	        	  // Copies the bundled asset byte by byte into settings.xml, so later runs find a
	        	  // saved file, then parses that copy and returns.
	        	  InputStream defaultSettingFile = context.getAssets().open("default-android.xml");   	          	
	        	  BufferedInputStream bisDefault = new BufferedInputStream( defaultSettingFile );
	    		  ByteArrayBuffer baf = new ByteArrayBuffer(100);
	    		  int current = 0;
	    		  while((current = bisDefault.read()) != -1){
	    			  baf.append((byte)current);
	    		  }
	    		  bisDefault.close();
	    		  String filename = getSettingsLocation();
	    		  FileOutputStream fos = new FileOutputStream(filename);
	    		  fos.write(baf.toByteArray());
	    		  fos.close();
	    		  SettingsParser.getInstance().parseSettings(settingsFile);
	    		  return;
	          }
	          else {           
	        	  SettingsParser.getInstance().parseSettings(settingsFile);  
	        	  // Called after parsing and before downloadSettings, which reads the server URL
	        	  // back through getDssServerUrl.
	        	  SunnoFactory.getUser().updateDssUrl();
	        	  
	        	  if(fromNetwork) {
			        	Log.e(TAG, "Time to update DSS");
			        	downloadSettings();
			        	File newSettingFile = new File(PATH + newSettingsFileStr);
			        	// The copy happens only when a new_settings.xml file exists and nothing
			        	// has marked the settings invalid; the new bytes then replace settings.xml
			        	// and the new file is parsed.
			        	if (newSettingFile.exists() && validSettings) {
				        	InputStream oldsis = new FileInputStream(settingsFile);
				        	InputStream newsis = new FileInputStream(newSettingFile);
				        	oldsis.close();
				        	if (!oldsis.equals(newsis)) {
					        	  Log.e(TAG, "Update settings.xml with new downloaded file.");
					        	  BufferedInputStream bisConfig = new BufferedInputStream( newsis);
					    		  ByteArrayBuffer baf = new ByteArrayBuffer(100);
					    		  int current = 0;
					    		  while((current = bisConfig.read()) != -1){
					    			  baf.append((byte)current);
					    		  }
					    		  bisConfig.close();
					    		  FileOutputStream fos = new FileOutputStream(getSettingsLocation());
					    		  fos.write(baf.toByteArray());
					    		  fos.close();
					    		  SettingsParser.getInstance().parseSettings(newSettingFile);
					    		  return;
				        	}
			        	}		   	        	
	        	  }
	        
		          
	          }
	          
	      } 
	      catch (Exception e) {
	        // Any failure, such as a missing asset or a write error, is only printed;
	        // validSettings keeps whatever value it had reached.
	        e.printStackTrace();
	      }
	    }
	
	public interface SettingsListener {
        void onSettingsChange();
	}
	
	public static synchronized SettingsServer getInstance() {
        if (ref == null) {
            ref = new SettingsServer();
        }
        return ref;
    }
	 
	 private void downloadSettings() {
		try {
			setUrl();
			Log.e(TAG, urlStr);
	        URL url = new URL(urlStr);
	          
	        ucon = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) ucon;
            // The cast needs an HTTP URL; a ClassCastException is not caught here and reaches the
            // catch in processSettings.
            int responseCode = httpConnection.getResponseCode();
            Log.e(TAG, "responseCode: " + responseCode);
           //Handle HTTP 200

                if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = ucon.getInputStream();
	                BufferedInputStream bis = new BufferedInputStream(is);
	              
	    		   	ByteArrayBuffer baf = new ByteArrayBuffer(100);
	    		    int current = 0;
	    		    while((current = bis.read()) != -1){
	    		        baf.append((byte)current);
	    		    }
	    		    bis.close();
	    		       
	    		    // An empty body or either rejection string marks the settings invalid and
	    		    // writes nothing; any other body is saved as new_settings.xml and marks them
	    		    // valid.
	    		    if (baf.length() != 0) {
		    		     String fc = new String(baf.toByteArray());
		    		    
		    		     if (fc.equals("INVALID USER") || fc.equals("INVALID ACCOUNT") ) {
		    		    	validSettings = false; 
		    		    	return;
		    		    }
		    		    else { 		    		          	
			           	 /* Save the downloaded settings. */
		    		        String filename = PATH + newSettingsFileStr;
		    		        FileOutputStream fos = new FileOutputStream(filename);
		    		        fos.write(baf.toByteArray());
		    		        fos.close();
		    		        validSettings = true;
		    		    }
	    		    }
	    		    else {
	    		    	Log.e(TAG, "Downloaded document is empty.");
	      	        	validSettings = false;
	      	        	return;
	    		    }
                }
                else {
                	Log.e(TAG, "Trying next DSS URL.");
                	// Non-200 responses and I/O errors both retry recursively with the next server
                	// URL; the recursion ends once tryNextDssServer returns false, and these paths
                	// do not change validSettings.
                	if(SunnoFactory.getUser().tryNextDssServer()) {
                		downloadSettings();
                	}
                }
      
	        } catch (IOException e) {
	        	Log.v(TAG, "Error: " + e);
	        	// Try next DSS Server
	        	Log.e(TAG, "Trying next DSS URL.");
	        	if(SunnoFactory.getUser().tryNextDssServer()) {
	        		downloadSettings();
	        	}
	        }
	}
	 
	public boolean isSettingsValid()
	{
		return validSettings;
	}

	public void setInvalid()
	{
		 validSettings = false;
	}
	 
	static String getSettingsFile() 
	{
	 	 return settingsFileStr;
	}
	
	static String getSettingsLocation() 
	{
	 	 return PATH + getSettingsFile();
	}
	 
	 private void setUrl()
	 {
		 urlStr = SunnoFactory.getUser().getDssServerUrl();
	 }
	 
	 public void addSettingsListener(SettingsListener listener) {
		 // Null and already registered listeners (by equals) are ignored, so each one is notified
		 // once per update.
		 if((listener != null) && !settingsListeners.contains(listener))
			 settingsListeners.add(listener);
	 }
	 
	 public void removeSettingsListener(SettingsListener listener) {
		 if((listener != null) && settingsListeners.size() != 0)
			 settingsListeners.remove(listener);
	 }
	 
	 public void removeAllSettingsListener() {
		 Log.e(TAG, "Removing listener");
		 if(settingsListeners.size() != 0) {
			 // Removing while iterating works because the copy-on-write list iterates over a
			 // snapshot taken when the loop starts.
			 for(SettingsListener settingListener : settingsListeners) {
				 settingsListeners.remove(settingListener);
			 }	
		 }
	 }

	 
	 public void updateSettings() {
		 // Calls each listener in registration order on the calling thread; a listener may remove
		 // itself during its callback without disturbing this loop.
		 for(SettingsListener settingListener : settingsListeners) {
			 settingListener.onSettingsChange();
		 }	 
	 }
}
