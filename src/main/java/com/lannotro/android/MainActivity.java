/*
 * Lets the user enter a range of serial numbers and, after a confirmation dialog, sends an
 * activation request for that range on a background task. onCreate reads the account, customer and
 * company values from the launching intent, then setLayout builds the form, whose three focus
 * listeners keep the shared mSerialFrom, mSerialTo and mCount fields consistent with each other
 * and with the text fields. The Activate button's confirmation starts AsyncCallSoap, which checks
 * connectivity, calls KSoapHandle.KT_stampActivate with those shared fields and passes the JSON
 * reply to processResult for a toast. Back must be pressed twice within two seconds to leave,
 * while Close ends the whole process.
 */
package com.lannotro.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Passed to setLayout, whose switch builds a screen only for READY.
     */
    private AppMode currMode = AppMode.READY;
    InternetDetector internetState;
    /**
     * -1 stays only when the intent has no extras; with extras but a missing key, Bundle.getInt
     * gives 0 and companyName becomes null.
     */
    int accountID = -1;
    int customerID = -1;
    String companyName = "";
    boolean isActivePressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            accountID = extras.getInt("OBJECT_ACCOUNT_ID");
            customerID = extras.getInt("OBJECT_CUSTOMER_ID");
            companyName = extras.getString("OBJECT_COMPANY_NAME");
        }

        // Zero means "not entered" in every listener below, so the form starts with all three
        // values empty.
        mSerialFrom = 0;
        mSerialTo = 0;
        mCount = 0;
        setLayout(currMode);
    }

    /**
     * Shared by the focus listeners, the Activate button and AsyncCallSoap; once From and To are
     * both set, Count is To - From + 1, e.g. From 100 and To 104 give Count 5.
     */
    int mSerialFrom;
    int mSerialTo;
    int mCount;
    /**
     * Must run after the extras are read, because it writes companyName into the layout it
     * inflates.
     */
    void setLayout(AppMode currentMode){
        switch (currentMode){
            case READY:
                setContentView(R.layout.activity_main);

                TextView txtCompanyName = (TextView) findViewById(R.id.textViewCompanyName);
                txtCompanyName.setText(companyName);

                EditText editTextFromSerial = (EditText) findViewById(R.id.editTextFromSerial);
                EditText editTextToSerial = (EditText) findViewById(R.id.editTextToSerial);
                EditText editTextCount = (EditText) findViewById(R.id.editTextCount);

                // Fields are parsed only when they lose focus, so the members hold the last value
                // committed by leaving a field, not what is currently typed; Activate commits the
                // focused field first. A number beyond the int range counts as empty.
                editTextFromSerial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String serialFromStr = editTextFromSerial.getText().toString();
                            if (serialFromStr == null || serialFromStr.equals(""))
                                mSerialFrom = 0;
                            else {
                                try {
                                    mSerialFrom = Integer.parseInt(serialFromStr);
                                } catch (NumberFormatException e) {
                                    mSerialFrom = 0;
                                }
                            }

                            // With a start present, an existing end wins over an existing count:
                            // From 100 with To 104 sets Count 5, while From 100 with no To but
                            // Count 5 sets To 104. A start of 0 or less clears both other fields.
                            if (mSerialFrom > 0){
                                if(mSerialTo > 0) {
                                    // An end below the start gives a count of 0 or less, e.g. From
                                    // 10 and To 8 give -1, which the Activate button treats as no
                                    // valid range.
                                    mCount = mSerialTo - mSerialFrom + 1;
                                    editTextCount.setText(mCount + "");
                                }
                                else if (mCount > 0){
                                    mSerialTo = mSerialFrom + mCount - 1;
                                    editTextToSerial.setText(mSerialTo + "");
                                }
                            }
                            else{
                                mSerialTo = 0;
                                editTextToSerial.setText("");
                                mCount = 0;
                                editTextCount.setText("");
                            }
                        }
                    }
                });

                editTextToSerial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String serialToStr = editTextToSerial.getText().toString();
                            if (serialToStr == null || serialToStr.equals(""))
                                mSerialTo = 0;
                            else {
                                try {
                                    mSerialTo = Integer.parseInt(serialToStr);
                                } catch (NumberFormatException e) {
                                    mSerialTo = 0;
                                }
                            }
                            // Count is recomputed only while a start exists; clearing To to 0
                            // clears the count too.
                            if (mSerialFrom > 0){
                                if (mSerialTo > 0) {
                                    mCount = mSerialTo - mSerialFrom + 1;
                                    editTextCount.setText(mCount + "");
                                }
                                else {
                                    mCount = 0;
                                    editTextCount.setText("");
                                }
                            }
                            else{
                                // Without a start, a typed end is discarded and its field emptied,
                                // so From has to be entered first.
                                mSerialTo = 0;
                                editTextToSerial.setText("");
                                mCount = 0;
                                editTextCount.setText("");
                            }
                        }
                    }
                });

                editTextCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String countStr = editTextCount.getText().toString();
                            if (countStr == null || countStr.equals(""))
                                mCount = 0;
                            else {
                                try {
                                    mCount = Integer.parseInt(countStr);
                                } catch (NumberFormatException e) {
                                    mCount = 0;
                                }
                            }
                            // With a start and a positive count, the end becomes From + Count - 1,
                            // e.g. From 100 and Count 3 give To 102; a zero or invalid count
                            // leaves To as it was, unlike the To listener, which clears the count.
                            if (mSerialFrom > 0){
                                if(mCount > 0) {
                                    mSerialTo = mSerialFrom + mCount - 1;
                                    editTextToSerial.setText(mSerialTo + "");
                                }
                            }
                            else{
                                mSerialTo = 0;
                                editTextToSerial.setText("");
                                mCount = 0;
                                editTextCount.setText("");
                            }
                        }
                    }
                });

                Button btnActive = (Button) findViewById(R.id.buttonActive);
                btnActive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Tapping a button leaves the focus in the field, so its value is
                        // committed here through its focus listener.
                        View focused = getWindow().getDecorView().findFocus();
                        if (focused != null) focused.clearFocus();
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        // Only a positive count leads to a confirmation; a count of exactly 1 uses
                        // the single-serial message, any larger count the range message.
                        if (mCount > 0) {
                            builder.setTitle(getString(R.string.action_active));
                            if (mCount == 1)
                                builder.setMessage("Bạn có muốn kích hoạt từ số serial " + mSerialFrom + " ?");
                            else
                                builder.setMessage("Bạn có muốn kích hoạt từ số serial " + mSerialFrom + " đến số serial " + mSerialTo + " ?");

                            // The task reads mSerialFrom and mSerialTo when it runs, so the
                            // request uses the values committed by the clearFocus call above.
                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Active
                                    new AsyncCallSoap().execute();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Close Dialog
                                }
                            });
                        } else {
                            builder.setTitle(getString(R.string.action_information));
                            builder.setMessage("Bạn chưa nhập số serial hoặc số serial bị sai.");
                            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Close Dialog
                                }
                            });
                        }
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                Button buttonQR = (Button) findViewById(R.id.buttonScanQR);
                buttonQR.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent myIntent = new Intent(MainActivity.this, ScanQRActivity.class);
                        MainActivity.this.startActivity(myIntent);
                    }
                });

                Button buttonClose = (Button) findViewById(R.id.buttonClose);
                buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        exit();
                    }
                });
                break;
        }
    }

    public class AsyncCallSoap extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){
            // Created here on the UI thread and reused by doInBackground for its second check.
            internetState = new InternetDetector(getApplicationContext());
            if(!internetState.isInternetConnected()){
                String strRequiredKS = getString(R.string.interRequired);
                Toast toast = Toast.makeText(MainActivity.this, strRequiredKS, Toast.LENGTH_LONG);
                // The toast's view is null from target SDK 30 on; the message is centered only
                // where it exists.
                TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                if( v != null) v.setGravity(Gravity.CENTER);
                toast.show();
                // Returning here does not cancel the task: doInBackground still runs, finds no
                // connection and returns null, and the loading indicator is never shown.
                return;
            }
            super.onPreExecute();
            Loading.getInstance().show(MainActivity.this);
        }
        @Override
        protected String doInBackground(String... strings) {
            // Checked again because the early return in onPreExecute cannot stop the task; null
            // tells onPostExecute there is nothing to report.
            if(!internetState.isInternetConnected()){
                return null;
            }
            KSoapHandle soapCall = new KSoapHandle();
            Log.d("HAINC", "KT_stampActivate accountID=" + accountID + ", customerID=" + customerID +
                    ", mSerialFrom=" + mSerialFrom + ", mSerialTo=" + mSerialTo);
            // The reply is expected to be the JSON text that processResult parses.
            return soapCall.KT_stampActivate(accountID, customerID, mSerialFrom, mSerialTo);
        }
        @Override
        protected void onPostExecute(String result) {
            isActivePressed = false;
            // A null result comes from the missing connection, so the indicator is hidden without
            // any message.
            if(result == null){
                Loading.getInstance().hide();
                return;
            }
            super.onPostExecute(result);
            processResult(result);
            Loading.getInstance().hide();
        }
    }

    /**
     * Expects a root object with errorMessage, errorCode and data keys, where data is a JSON array
     * held as a string; a missing key or unparsable data raises JSONException and shows the
     * failure toast. Success is decided only by the first element of data: [{"ErrorMessage":"x"}]
     * shows x, while [{}] or [] shows the success text.
     */
    void processResult(String result){
        if(result == null || result.isEmpty()){
            return;
        }
        try{
            JSONObject jsonRootObject = new JSONObject(result);
            String errorMessage = jsonRootObject.getString("errorMessage");
            int errorCode = jsonRootObject.getInt("errorCode");
            String dataStr = jsonRootObject.getString("data");
            if(dataStr != null){
                // JSON Array
                JSONArray jsonArray = new JSONArray(dataStr);

                String strErrorMessage = getJsonProperty(jsonArray, "ErrorMessage");
                if(strErrorMessage == null)
                {
                    String strSuccess = getString(R.string.active_success);
                    Toast.makeText(MainActivity.this, strSuccess, Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(MainActivity.this, strErrorMessage, Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            String strFail = getString(R.string.active_fail);
            Toast.makeText(MainActivity.this, strFail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the named key from the first array element only; a null or empty array, a first
     * element that is not an object, or a missing key all yield null.
     */
    String getJsonProperty(JSONArray jsonArray, String jsonItem){
        if(jsonArray == null || jsonArray.length() == 0 ) {
            return null;
        }
        String result = null;
        try {
            // JSONObject from a JSONArray
            result = jsonArray.getJSONObject(0).getString(jsonItem);
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }

    private static final int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    private long mBackPressed;

    @Override
    public void onBackPressed()
    {

        // mBackPressed starts at 0, so the first press always shows the hint. Example: a press at
        // t=5000 ms opens a window to 7000 ms; a second press at 6500 leaves, one at 7200 shows
        // the hint again and restarts the window.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis())
        {
            super.onBackPressed();
            return;
        }
        else { Toast.makeText(this, getString(R.string.exit_hint), Toast.LENGTH_SHORT).show(); }

        mBackPressed = System.currentTimeMillis();
    }

    /**
     * Sends the task to the background and then kills the app's process, so every activity of the
     * app ends with it, not just this one.
     */
    public void exit()
    {
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
