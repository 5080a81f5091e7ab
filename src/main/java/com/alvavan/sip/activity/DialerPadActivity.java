/*
 * Shows a dial pad whose keys build up a number in a single text field. The digit, '*' and '#'
 * keys append to the field, and the delete key removes its last character. The call button hands
 * the number, with spaces removed, to SunnoFactory.makeCall. The contacts button opens GetContact2
 * for a result, and the pick is written into the field. The add-contact button opens the system
 * contact editor with the field's text as a phone number or an e-mail. phoneNoToCall carries the
 * number into each onResume, which writes it back into the field and first jumps to the call
 * screen whenever a call is under way.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.alvavan.sip.ua.CallState;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

public class DialerPadActivity extends Activity
{
    /**
     * Kept so anonymous listeners can pass the activity as the Context for their intents.
     */
    private final DialerPadActivity context = this;
    private EditText dialNumber;
    private Button CallHistoryButton;
    private Button AddContactButton;
    private Button CallButton;
    private ImageButton ContactLookup;
    private Button button01;
    private Button button02;
    private Button button03;
    private Button button04;
    private Button button05;
    private Button button06;
    private Button button07;
    private Button button08;
    private Button button09;
    private Button button00;
    private ImageButton buttonDel;
    private Button buttonPound;
    private Button buttonStar;
    /**
     * Written back into the field on every onResume; set by onActivityResult and onDestroy, and
     * null until one of them runs.
     */
    private String phoneNoToCall;
    /**
     * Request code given to startActivityForResult in getNumber and tested again in
     * onActivityResult.
     */
    private static final int PICK_CONTACT = 1;

    /**
     * Long-pressing 0 enters '+'; returning true consumes the press, so the ordinary click does
     * not also add a '0'.
     */
    OnLongClickListener longClick0 = new OnLongClickListener() {
        public boolean onLongClick(View v) {
            addText('+');
            return true;
        }
    };

    /**
     * One listener shared by the twelve keys, delete and the call button; it tells them apart by
     * comparing the clicked view's id with each button's id, and a view that matches none is
     * ignored.
     */
    OnClickListener tapNumber = new OnClickListener() {
        public void onClick(View v) {
            System.out.println(v.getId());
            // Only the last two branches overlap on the same button, and they split on whether the
            // field is empty.
            if (v.getId() == button00.getId())
                addText('0');
            else if (v.getId() == button01.getId())
                addText('1');
            else if (v.getId() == button02.getId())
                addText('2');
            else if (v.getId() == button03.getId())
                addText('3');
            else if (v.getId() == button04.getId())
                addText('4');
            else if (v.getId() == button05.getId())
                addText('5');
            else if (v.getId() == button06.getId())
                addText('6');
            else if (v.getId() == button07.getId())
                addText('7');
            else if (v.getId() == button08.getId())
                addText('8');
            else if (v.getId() == button09.getId())
                addText('9');
            else if (v.getId() == buttonDel.getId())
                delText();
            else if (v.getId() == buttonPound.getId())
                addText('#');
            else if (v.getId() == buttonStar.getId())
                addText('*');
            else if (v.getId() == CallButton.getId() && dialNumber.getText().length() != 0) {

                // Only spaces are removed, so "12 34-5" is dialed as "1234-5".
                String target = dialNumber.getText().toString().replaceAll(" ", "");
                SunnoFactory.makeCall(getApplicationContext(), target, null, true);
            }
            else if (v.getId() == CallButton.getId() && dialNumber.getText().length() == 0) {
                // An empty field shows this toast instead of placing a call.
                Toast toast = Toast.makeText(getApplicationContext(), "Please enter or select a number.", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("mediaring","DialerPadActivity onCreate");
        // The layout must be inflated before any findViewById below can find its views.
        setContentView(R.layout.dialerpad);
        ContactLookup = (ImageButton) findViewById(R.id.Contacts);
        CallButton = (Button) findViewById(R.id.CALLButton);
        CallHistoryButton = (Button) findViewById(R.id.CALLHISTORYButton);


        CallHistoryButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                startActivity(new Intent(context, CallHistory.class));
            }
        });

        button01 = (Button) findViewById(R.id.Button01);
        // Labels go through Html.fromHtml so each digit shows its letters on a second line in much
        // smaller text.
        button01.setText(Html.fromHtml("1"));

        button02 = (Button) findViewById(R.id.Button02);
        button02.setText(Html.fromHtml("2<br/><small><small><small>ABC</small></small></small>"));

        button03 = (Button) findViewById(R.id.Button03);
        button03.setText(Html.fromHtml("3<br/><small><small><small>DEF</small></small></small>"));

        button04 = (Button) findViewById(R.id.Button04);
        button04.setText(Html.fromHtml("4<br/><small><small><small>GHI</small></small></small>"));

        button05 = (Button) findViewById(R.id.Button05);
        button05.setText(Html.fromHtml("5<br/><small><small><small>JKL</small></small></small>"));

        button06 = (Button) findViewById(R.id.Button06);
        button06.setText(Html.fromHtml("6<br/><small><small><small>MNO</small></small></small>"));

        button07 = (Button) findViewById(R.id.Button07);
        button07.setText(Html.fromHtml("7<br/><small><small><small>PQRS</small></small></small>"));

        button08 = (Button) findViewById(R.id.Button08);
        button08.setText(Html.fromHtml("8<br/><small><small><small>TUV</small></small></small>"));

        button09 = (Button) findViewById(R.id.Button09);
        button09.setText(Html.fromHtml("9<br/><small><small><small>WXYZ</small></small></small>"));

        button00 = (Button) findViewById(R.id.Button00);
        // The small bold '+' hints at the long-press on this key.
        button00.setText(Html.fromHtml("0&nbsp;<small><b>+</b></small>"));

        buttonDel = (ImageButton) findViewById(R.id.ButtonDel);

        buttonPound = (Button) findViewById(R.id.ButtonPound);
        buttonStar = (Button) findViewById(R.id.ButtonStar);

        button00.setOnLongClickListener(longClick0);
        button01.setOnClickListener(tapNumber);
        button02.setOnClickListener(tapNumber);
        button03.setOnClickListener(tapNumber);
        button04.setOnClickListener(tapNumber);
        button05.setOnClickListener(tapNumber);
        button06.setOnClickListener(tapNumber);
        button07.setOnClickListener(tapNumber);
        button08.setOnClickListener(tapNumber);
        button09.setOnClickListener(tapNumber);
        // The 0 key has both listeners: a tap adds '0' and a long press adds '+'.
        button00.setOnClickListener(tapNumber);
        buttonDel.setOnClickListener(tapNumber);
        buttonPound.setOnClickListener(tapNumber);
        buttonStar.setOnClickListener(tapNumber);
        CallButton.setOnClickListener(tapNumber);


        dialNumber = (EditText) findViewById(R.id.Number);
        dialNumber.setText("", BufferType.EDITABLE);

        ContactLookup.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                getNumber();
            }
        });


        AddContactButton = (Button) findViewById(R.id.ADDCONTACTButton);
        AddContactButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                if (dialNumber.getText().length() == 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please enter or select a number.", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    // Uses the older Contacts.People provider; ACTION_INSERT opens the contact
                    // editor prefilled with the extras below.
                    Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);

                    intent.putExtra(Contacts.Intents.Insert.NAME, "");
                    String number = dialNumber.getText().toString();
                    // An optional leading '+' followed by digits and hyphens counts as a phone
                    // number, e.g. "+1-555"; anything else, including "12 34" with a space, is put
                    // in the e-mail field.
                    if (number.matches("^[\\+]?[0-9-]+$"))
                        intent.putExtra(Contacts.Intents.Insert.PHONE, number);
                    else
                        intent.putExtra(Contacts.Intents.Insert.EMAIL, number);

                    startActivity(intent);
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the field text into phoneNoToCall, the value onResume writes back into the field.
        phoneNoToCall = dialNumber.getText().toString();
        Log.i("mediaring","DialerPadActivity onDestroy");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When a call manager exists and is not idle, the user is sent to the call screen; the
        // rest of this method still runs.
        if (SunnoFactory.getCallMgr() != null && SunnoFactory.getCallMgr().getState() != CallState.UA_STATE_IDLE ) {
            SunnoFactory.gotoCallScreen(this);
        }

        // Overwrites whatever the field holds with phoneNoToCall, then moves the cursor to the end
        // so new keys append.
        dialNumber.setText(phoneNoToCall, BufferType.EDITABLE);
        int len = dialNumber.getText().toString().length();

        if (len > 0)
            dialNumber.setSelection(len);

        Log.i("mediaring","DialerPadActivity onResume");
    }

    /**
     * Removes the last character: for "123", len is 3 and substring(3) is empty, so the result is
     * "12". An empty field is rewritten unchanged and the cursor is not moved.
     */
    void delText() {
        CharSequence currentText = dialNumber.getText();

        String newText = currentText.toString();

        int len = newText.length();
        if (len > 0)
            newText = newText.substring(0, len - 1) + newText.substring(len);

        dialNumber.setText(newText, BufferType.EDITABLE);

        if (len > 0)
            dialNumber.setSelection(newText.length());
    }

    /**
     * Appends one character, rewrites the whole field and puts the cursor at the end, e.g. "12"
     * plus '3' gives "123".
     */
    void addText(char c) {
        CharSequence currentText = dialNumber.getText();

        String newText = currentText.toString();
        newText += c;

        dialNumber.setText(newText, BufferType.EDITABLE);
        dialNumber.setSelection(newText.length());
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // On an OK result, the "target" extra from the picker goes into both the field and
        // phoneNoToCall, so the onResume that follows keeps it.
        if ((data != null || reqCode == PICK_CONTACT)  && resultCode == Activity.RESULT_OK) {
            phoneNoToCall = data.getStringExtra("target");
            dialNumber.setText(phoneNoToCall, BufferType.EDITABLE);
        }
    }

    /**
     * Opens GetContact2 under PICK_CONTACT; the answer arrives in onActivityResult.
     */
    public void getNumber() {
        Intent intent = new Intent(this, GetContact2.class);
        startActivityForResult(intent, PICK_CONTACT);
    }
    
}
