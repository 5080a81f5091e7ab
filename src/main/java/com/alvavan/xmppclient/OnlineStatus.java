/*
 * Lets the user choose a presence type, a status message and an avatar picture, with the controls
 * first filled from the XmppEngine singleton. The save button reads whichever radio button is
 * checked, stores that type's ordinal for the next sign-in, sends it with the message through
 * changePresence, and closes the screen. Tapping the avatar opens an image chooser, and
 * onActivityResult receives the picked URI. It resolves a file path from the media store, or else
 * from the URI itself, and previews the full picture. A background task then shrinks it with
 * getResizedBitmap, stores the PNG bytes as the engine's avatar, and afterwards re-sends the
 * current presence.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.xmppengine.XmppEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class OnlineStatus extends Activity {

	private static final String TAG = "XmppClient";

	private RadioButton onlineButton;
	private RadioButton awayButton;
	private RadioButton busyButton;
	private RadioButton dndButton;
	private RadioButton appearOfflineButton;
	private EditText statusMessageEditText;
	private TextView displayNameTextView;
	private ImageView avatarImageView;
    /**
     * Request code passed to startActivityForResult; onActivityResult handles a result only when
     * it carries this code.
     */
    private static final int SELECT_PICTURE = 1;

    /**
     * Set on each pick: the media store path, or null when getPath finds none.
     */
    private String selectedImagePath;
    /**
     * Set on each pick to the URI's own path, which is used when the media store gives no path.
     */
    private String filemanagerstring;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.onlinestatus);
		
		// radio buttons
		onlineButton = (RadioButton) findViewById(R.id.radioButtonOnline);
		awayButton = (RadioButton) findViewById(R.id.radioButtonAway);
		busyButton = (RadioButton) findViewById(R.id.radioButtonBusy);
		dndButton = (RadioButton) findViewById(R.id.radioButtonDoNotDisturb);
		appearOfflineButton = (RadioButton) findViewById(R.id.radioButtonAppearOffline);
		
		// A presence type that matches no case leaves every button unchecked, and saving then
		// changes nothing.
		switch (XmppEngine.getInstance().getPresenceType()) {
		case PRESENCE_AVAILABLE:
			onlineButton.toggle();
			break;
		case PRESENCE_AWAY:
			awayButton.toggle();
			break;
		case PRESENCE_DND:
			dndButton.toggle();
			break;
		case PRESENCE_BUSY:
			busyButton.toggle();
			break;
		case PRESENCE_APPEAR_OFFLINE:
			appearOfflineButton.toggle();
			break;
		}

		// status message
		statusMessageEditText = (EditText) findViewById(R.id.onlineStatusEditText);
		statusMessageEditText.setText(XmppEngine.getInstance().getStatusMessage());
		
		// save button
		Button saveButton = (Button) findViewById(R.id.onlineStatusSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String statusMessage = statusMessageEditText.getText().toString(); 
				
				// Stays null if no radio button is checked, in which case nothing is saved or sent
				// but the screen still closes.
				XmppEngine.PresenceType type = null;
				
				if (onlineButton.isChecked()) {
					type = XmppEngine.PresenceType.PRESENCE_AVAILABLE;
				}
				else if (awayButton.isChecked()) {
					type = XmppEngine.PresenceType.PRESENCE_AWAY;
				}
				else if (busyButton.isChecked()) {
					type = XmppEngine.PresenceType.PRESENCE_BUSY;
				}
				else if (dndButton.isChecked()) {
					type = XmppEngine.PresenceType.PRESENCE_DND;
				}
				else if (appearOfflineButton.isChecked()) {
					type = XmppEngine.PresenceType.PRESENCE_APPEAR_OFFLINE;
				}
				
				if (type != null) {
					// To keep this user's current type of presence for when the user signs in next time
					// we save it.
					SunnoFactory.getUser().savePresenceType(OnlineStatus.this, type.ordinal());
					
					// change presence
					XmppEngine.getInstance().changePresence(type, statusMessage);
				}
				
				finish();
			}
		});
		
		// avatar image
		avatarImageView = (ImageView) findViewById(R.id.onlineStatusAvatarImage);
		if (XmppEngine.getInstance().getAvatar() != null) {
		    // decodeByteArray returns null for bytes that are not an image, and the layout's own
		    // image is then kept.
		    Bitmap bitmap = BitmapFactory.decodeByteArray(XmppEngine.getInstance().getAvatar(), 0, XmppEngine.getInstance().getAvatar().length);
	    	if (bitmap != null) {
	    		avatarImageView.setImageBitmap(bitmap);
	    	}
		}

		avatarImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				  /* Select Picture */
                  Intent intent = new Intent();
                  // Show only images, no videos or anything else
                  intent.setType("image/*");
                  intent.setAction(Intent.ACTION_GET_CONTENT);
                  // Always show the chooser (if there are multiple options available)
                  startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
			}
		});
		
		displayNameTextView = (TextView) findViewById(R.id.onlineStatusDisplayName);
		displayNameTextView.setText(SunnoFactory.getUser().getUsername());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		Bitmap bitmap = null;
		String filePath = null;
        // Cancelled picks and other request codes fall through and change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                    Uri selectedImageUri = data.getData();
                    filemanagerstring = selectedImageUri.getPath();
                	selectedImagePath = getPath(selectedImageUri);
                    if (selectedImagePath != null) {
                        bitmap = BitmapFactory.decodeFile(selectedImagePath);
                        filePath = selectedImagePath;
                    } else {
                    	bitmap = BitmapFactory.decodeFile(filemanagerstring);
                        filePath = filemanagerstring;
                    }
                    // The preview uses the full-size decode, while the stored avatar is the
                    // shrunken copy made below.
                    avatarImageView.setImageBitmap(bitmap);

                    // Copied into a final local so the anonymous task can read it.
                    final String fileString = filePath;
                    new AsyncTask<Void, Void, Void>() {
                            // Runs on the UI thread after doInBackground, so the presence is
                            // re-sent after setAvatar has run; if resizing failed, it is re-sent
                            // with the previous avatar.
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                // re-send the current presence so the new avatar is published
                                XmppEngine.getInstance().changePresence(XmppEngine.getInstance().getPresenceType(), XmppEngine.getInstance().getStatusMessage());
                            }

                            protected Void doInBackground(Void... params) {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                Bitmap resizedAvatar = getResizedBitmap(fileString);
                                if (resizedAvatar != null) {
                                    // PNG is lossless, so the quality value of 100 has no effect.
                                    resizedAvatar.compress(Bitmap.CompressFormat.PNG, 100, bos);

                                    XmppEngine.getInstance().setAvatar(bos.toByteArray());
                                }

                                return null;
                            }
                    }.execute();
				}
        }
    }
   
	/**
	 * helper to retrieve the path of an image URI
	 */
	public String getPath(Uri uri) {
        // try to retrieve the image path from the media store
        String[] projection = { MediaStore.Images.Media.DATA };
        // A null or empty cursor, or one without the path column, makes this return null, so the
        // caller falls back to the URI's own path.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if( cursor != null ){
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst())
                return cursor.getString(column_index);
        }
        return null;
	}
	
    // resize the picture to the right size
    private Bitmap getResizedBitmap(String filePath) {
        Bitmap bmp = null;
    	File f = new File(filePath);
        try {
            //decode the image with inJustDecodeBounds=true to check the dimensions
    	    BitmapFactory.Options o = new BitmapFactory.Options();
    	    // With this flag the decode only fills outWidth and outHeight and builds no bitmap, so
    	    // the file is opened a second time for the real decode.
    	    o.inJustDecodeBounds = true;
    	    FileInputStream in = new FileInputStream(f);
    	    BitmapFactory.decodeStream(in, null, o);
    	    in.close();
    	    
	        final double IMAGE_MAX_SIZE = 100;
    	    
	        // Find the correct scale value. It should be the power of 2.
	        int scale = 1;
	        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	            // The exponent is log2 of the largest side divided by 100, rounded. A 800 px side
	            // gives 3, so the scale is 8 and the side becomes 100 px. A 300 px side gives
	            // 1.58, rounded to 2, so the scale is 4 and the side becomes 75 px.
	            scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
	            	   Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }

	        // decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        // The decoder keeps about one pixel in every scale pixels in each direction, which
	        // saves memory before the final resize.
	        o2.inSampleSize=scale;
	        in = new FileInputStream(f);
	        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        // The output is always exactly 50x50, so non-square images are stretched. A file that
	        // is no picture decodes to null and gives no avatar.
	        if (bitmap != null)
	            bmp = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
        } catch (IOException e) {}
        
        return bmp;
    }
}
