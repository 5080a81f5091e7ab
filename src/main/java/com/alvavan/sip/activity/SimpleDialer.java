/*
 * Single-field dialer: each button press turns the typed text into a "sip:" URI and starts an
 * ACTION_CALL intent for it, without checking whether the text is empty.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvavan.sunno.R;

public class SimpleDialer extends Activity implements View.OnClickListener
{
	private Button btnCall;
	private EditText phone;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialer);
	
		phone = (EditText) findViewById(R.id.phoneEditText);
		btnCall = (Button)findViewById(R.id.btnCall);
		btnCall.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	public void onClick(View v)
	{
		String target = phone.getText().toString();
		// For typed text "1234" the intent data becomes "sip:1234".
		String url = "sip:" + target;
		
		startActivity(new Intent(android.content.Intent.ACTION_CALL, Uri.parse(url)));
	}
}
