/*
 * Login screen for a loyalty card. It checks the card number and pin on the device, sends them to
 * a SOAP Login operation and, when the answer is "2", fetches the customer's details, saves them
 * in TinyDB and opens MainActivity. Starting a login also starts a device check that sends the
 * device id and card number to the server; when that check answers "FALSE", it registers the
 * Firebase id stored in the ah_firebase preferences. A forgot-pin dialog posts an email to a
 * separate operation and shows the server's reply. Inputs reach the background tasks through
 * activity fields (s_cnumber, s_pin, et_email_fp, uuid, app_id), which the UI thread sets before
 * each task is started.
 */
package com.selralio.kheni.nuktamember.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.selralio.kheni.nuktamember.R;
import com.selralio.kheni.nuktamember.Util.Prog_Dialog;
import com.selralio.kheni.nuktamember.Util.TinyDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginActivity extends AppCompatActivity {

    EditText et_cnumber,et_pin,et_forgotpass;
    Button btn_save,done,done_fp_service,btn_fp_done;
    TinyDB db;
    TextView tv_forgetpass,tv_info,tv_title_fp_service,tv_info_fp_service,tv_title_d_login,tv_title_fp;
    TextInputLayout input_card_no,input_pin,input_email_fp;

    /**
     * Captured from the form on each login click. Login, C_Details and CheckDeviceReg read them
     * later from their background threads, so they must be set before any of those tasks is
     * executed.
     */
    String s_cnumber,s_pin;

    /**
     * Every operation below uses this namespace, and each SOAP action string is this namespace
     * with the operation name appended, as in the Login pair that follows.
     */
    private static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ACTION = "http://tempuri.org/Login";
    private static final String OPERATION_NAME = "Login";
    /**
     * Each endpoint is the same service page with the operation name in the query string. The
     * address given to HttpTransportSE and the action given to call() name the same operation in
     * every task.
     */
    private static final String SOAP_ADDRESS = "https://loyalty.example/loyaltyservice.asmx?op=Login";

    private static final String SOAP_ACTION_CUST_DETAILS = "http://tempuri.org/CustomerDetails";
    private static final String OPERATION_NAME_CUST_DETAILS = "CustomerDetails";
    private static final String SOAP_ADDRESS_CUST_DETAILS = "https://loyalty.example/loyaltyservice.asmx?op=CustomerDetails";

    private static final String SOAP_ACTION_FORGOTPASS = "http://tempuri.org/ForgotPasswordPartner";
    private static final String OPERATION_NAME_FORGOTPASS = "ForgotPasswordPartner";
    private static final String SOAP_ADDRESS_FORGOTPASS = "https://loyalty.example/loyaltyservice.asmx?op=ForgotPasswordPartner";
    /**
     * Of these, only c_FirstName, c_LastName and c_Points are filled in this class, by C_Details
     * after a successful login.
     */
    String c_cardnumber,c_FirstName,c_LastName,c_Points,c_TranscationType,c_DateAdded,c_Email,c_Message;

    /**
     * et_email_fp holds the text typed in the forgot-pin dialog; ForgotPass reads it on its
     * background thread.
     */
    String json,et_email_fp;

    Toolbar toolbar;
    TextView toolbar_title;

    Prog_Dialog prog_dialog;

    //TELEPHONY MANGER
    TelephonyManager tManager;
    /**
     * Stays null when the device id cannot be read, and is then sent as is in the UUID property of
     * both device calls.
     */
    String uuid;

    //REGID
    String app_id;
    String GCMID;

    //REGISTER GCM TO SERVER
    String result_reggcm;
    private static final String SOAP_ACTION_REGISTERGCMID = "http://tempuri.org/RegisterGCMID";
    private static final String OPERATION_NAME_REGISTERGCMID = "RegisterGCMID";
    private static final String SOAP_ADDRESS_REGISTERGCMID = "https://loyalty.example/loyaltyservice.asmx?op=RegisterGCMID";

    //CHECK DEVICE REGISTRATION
    private static final String SOAP_ACTION_CHECKDEVICEREG = "http://tempuri.org/CheckDeviceRegistration";
    private static final String OPERATION_NAME_CHECKDEVICEREG = "CheckDeviceRegistration";
    private static final String SOAP_ADDRESS_CHECKDEVICEREG = "https://loyalty.example/loyaltyservice.asmx?op=CheckDeviceRegistration";
    String CheckDevice;

    //DEVICE RESULT
    String Result_CheckDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        prog_dialog=new Prog_Dialog(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText("Login");

        db=new TinyDB(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_cnumber=findViewById(R.id.et_card_no);
        et_pin=findViewById(R.id.et_pin);
        btn_save=findViewById(R.id.btn_login_main);
        tv_forgetpass=findViewById(R.id.tv_forgetpass);
        input_card_no=findViewById(R.id.input_card_no);
        input_pin=findViewById(R.id.input_pin);

        //GET UUID AND REGID FOR SERVICE
        try {

            // getDeviceId can throw, for example when the phone-state permission is missing. The
            // catch keeps the screen usable and leaves uuid null.
            tManager = (TelephonyManager) LoginActivity.this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            uuid = tManager.getDeviceId();
            Log.i("==deviceid_UUID_Login",""+uuid);

        }catch (Exception e){
            e.printStackTrace();
            Log.e("===deviceid_UUID_Login",""+e);
        }

        // Runs before any login click can happen, because the registration id it loads into app_id
        // is what RegisterGCMID later sends.
        displayFirebaseRegId();

        // When FromCustomer is set, the card number saved under CardNumberLogin is filled in, so
        // the user only has to type the pin.
        if(db.getBoolean("FromCustomer"))
        {
            et_cnumber.setText(db.getString("CardNumberLogin"));
        }

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so a card number made only of spaces counts as empty
                // and surrounding spaces never reach the server.
                s_cnumber=et_cnumber.getText().toString().trim();
                s_pin=et_pin.getText().toString().trim();

                // Validation stops at the first failing rule: first an empty card number, then a
                // pin that is empty or longer than four characters. For example, "12345" is
                // rejected while "abc" passes, since only the length is checked, not whether the
                // pin is made of digits.
                if(s_cnumber.equalsIgnoreCase(""))
                {
                    Toast.makeText(LoginActivity.this, "Card number cannot be empty.", Toast.LENGTH_LONG).show();
                }
                else if(s_pin.isEmpty()||s_pin.length()>4)
                {
                    Toast.makeText(LoginActivity.this, "Please enter valid pin", Toast.LENGTH_LONG).show();
                }
                else {
                    // Login runs on a background thread. Its onPreExecute shows the progress
                    // dialog and starts CheckDeviceReg before Login's own request is submitted.
                    new Login().execute();
                }
            }
        });

        tv_forgetpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on each tap and the fields below are reassigned to its
                // views, so Applyfont_forgotpass and the Done handler always act on the dialog
                // that is currently shown.
                Dialog dialog=new Dialog(LoginActivity.this);
                dialog.setContentView(R.layout.dialog_forgotpass);
                dialog.show();

                et_forgotpass=dialog.findViewById(R.id.et_email_fp);
                tv_title_fp=dialog.findViewById(R.id.tv_title_fp);
                input_email_fp=dialog.findViewById(R.id.input_email_fp);
                btn_fp_done=dialog.findViewById(R.id.btn_done_forgotpass);

                Applyfont_forgotpass();

                btn_fp_done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The email is not trimmed, so only a completely empty field is refused;
                        // spaces are sent as typed.
                        et_email_fp=et_forgotpass.getText().toString();

                        if(et_email_fp.isEmpty())
                        {
                            et_forgotpass.setError("Email cannot be empty.");
                            return;
                        }

                        // The input dialog is closed before the request is made, and ForgotPass
                        // later opens a separate dialog for the reply.
                        dialog.dismiss();
                        new ForgotPass().execute();
                    }
                });
            }
        });

        Applyfont();
    }

    /**
     * Reads the registration id stored under regId in the ah_firebase preferences. If it is
     * missing or empty, app_id stays null and a toast says so, but nothing here stops the user
     * from logging in.
     */
    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        if (!TextUtils.isEmpty(regId)) {
            app_id=regId;
            Log.i("===App_id_login",""+app_id);
        }else {
            Toast.makeText(LoginActivity.this, "firebase id not received yet!!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the bundled font asset and applies it to the main form. It must run after onCreate has
     * looked up every view it touches.
     */
    void Applyfont() {
        Typeface face=Typeface.createFromAsset(getAssets(),
                "font/AmpleSoft Medium.otf");
        et_cnumber.setTypeface(face);
        et_pin.setTypeface(face);
        btn_save.setTypeface(face);
        tv_forgetpass.setTypeface(face);
        input_card_no.setTypeface(face);
        input_pin.setTypeface(face);
        toolbar_title.setTypeface(face);
    }

    /**
     * Depends on the result-dialog views that ForgotPass.onPostExecute looks up just before
     * calling it; called any earlier, those fields would still be null.
     */
    void Applyfont_fp_service() {
        Typeface face=Typeface.createFromAsset(getAssets(),
                "font/AmpleSoft Medium.otf");
        tv_info_fp_service.setTypeface(face);
        tv_title_fp_service.setTypeface(face);
        done_fp_service.setTypeface(face);
    }

    /**
     * The same rule applies to the forgot-pin input dialog: its four views are found in the click
     * handler right before this call.
     */
    void Applyfont_forgotpass() {
        Typeface face=Typeface.createFromAsset(getAssets(),
                "font/AmpleSoft Medium.otf");
        tv_title_fp.setTypeface(face);
        et_forgotpass.setTypeface(face);
        input_email_fp.setTypeface(face);
        btn_fp_done.setTypeface(face);
    }

    /**
     * Sends the card number and pin to the Login operation and turns the first property of the
     * response into the state string passed to onPostExecute.
     */
    private class Login extends AsyncTask<String,Void,String>{
        /**
         * Set only on a SOAP fault, a null body or an exception, and shown in the failure toast. A
         * normal response other than "2" leaves it null, which gives the generic message.
         */
        private String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opens first. The device check started next is submitted before
            // this task's background work and runs whatever the login outcome is.
            prog_dialog.show();

            //CHECK DEIVCE REGISTRATION
            new CheckDeviceReg().execute();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
            request.addProperty("User", s_cnumber);
            request.addProperty("Password", s_pin);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet mode makes ksoap2 encode the parameters the way ASP.NET services expect. The
            // same setting is used in every task below.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(SOAP_ADDRESS);

            // ksoap2 fills responseDump and requestDump only in debug mode. With debug off, the
            // dump is null, toString throws, and the catch would turn even a good response into a
            // failed login.
            transport.debug = true;
            try {
                transport.call(SOAP_ACTION, envelope);
                // the request carries the pin, so only the response is logged
                Log.e("ResponseDump", transport.responseDump.toString());

                if (envelope.bodyIn instanceof SoapFault) {
                    error = ((SoapFault) envelope.bodyIn).faultstring;
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {

                        // The answer is the first property of the body as text. For example, a
                        // body whose first child is 2 yields "2", which onPostExecute treats as
                        // success.
                        state = result.getProperty(0).toString();

                    }
                    else
                    {
                        // result is null on this branch, so the message reads ERROR=====null.
                        error = "ERROR=====" + result;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                error = e.toString();
            }

            return state;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            prog_dialog.dismiss();
            // On success the card number is kept in s_cnumber for C_Details, which loads the
            // profile, stores the login flag and opens MainActivity.
            if("2".equals(s))
            {
                //CUSTOMER DETAILS
                new C_Details().execute();
            }
            else
            {
                // Any other answer, including null after a failure, clears the stored login flag.
                db.putBoolean("login",false);

                Toast.makeText(LoginActivity.this,error != null ? "Unable to Login: " + error : "Unable to Login, Please enter correct information",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the profile for s_cnumber from CustomerDetails. It is started only after Login has
     * returned "2".
     */
    private class C_Details extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog_dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_CUST_DETAILS);
            request.addProperty("CardNumber",s_cnumber);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(SOAP_ADDRESS_CUST_DETAILS);

            transport.debug = true;
            try {
                transport.call(SOAP_ACTION_CUST_DETAILS, envelope);
                Log.e("RequestDump", transport.requestDump.toString());
                Log.e("ResponseDump", transport.responseDump.toString());

                // The fault text is read but not used, so faults and exceptions both leave state
                // null and end in the parse-failure branch of onPostExecute.
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {

                        state = result.getProperty(0).toString();

                    }
                }

            } catch (Exception e) {
                Log.e("---P Exception------->",e.toString());
            }

            return state;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            prog_dialog.dismiss();
            try{
                // The response is expected to be a JSON array whose first object carries
                // FirstName, LastName and Points; on a parse failure the user is told and stays on
                // this screen, not logged in.
                JSONArray jsonMainNode = new JSONArray(s);
                // Get single json object node
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
                c_FirstName = jsonChildNode.getString("FirstName");
                c_LastName = jsonChildNode.getString("LastName");
                c_Points=jsonChildNode.getString("Points");

                // These keys form the saved session. cardnumber is the value BarCodeActivity
                // encodes, login and Login_Default are set to true, and messageList and max_id are
                // reset to "" and 0.
                db.putString("FirstName",c_FirstName);
                db.putString("LastName",c_LastName);
                db.putString("cardnumber",s_cnumber);
                db.putString("Points",c_Points);
                db.putBoolean("login",true);
                db.putBoolean("Login_Default",true);
                db.putString("messageList","");
                db.putInt("max_id",0);

                // A missing field in the JSON throws before any value is stored, so MainActivity
                // opens and this screen closes only after every key above has been written.
                startActivity(new Intent(LoginActivity.this,MainActivity.class));
                finish();
            }catch (Throwable t) {
                Log.e("My_App_T", "Could not parse malformed JSON: \"" + json + "\"");
                Toast.makeText(LoginActivity.this,"Unable to load your details, Please try again",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the email from the forgot-pin dialog to ForgotPasswordPartner and shows the first
     * property of the response as text.
     */
    private class ForgotPass extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog_dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_FORGOTPASS);
            Log.d("Forgot Pass","Email FP = =  = = = = "+et_email_fp);
            request.addProperty("Email", et_email_fp);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(SOAP_ADDRESS_FORGOTPASS);

            transport.debug = true;
            try {
                transport.call(SOAP_ACTION_FORGOTPASS, envelope);

                // Faults and exceptions are only logged, so in both cases the returned state is
                // null.
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("",str);
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {
                        state = result.getProperty(0).toString();
                    }
                }

            } catch (Exception e) {
                Log.e("---FP Exception------->",e.toString());
            }

            return state;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            prog_dialog.dismiss();

            // The reply dialog is shown whatever the outcome; s may be null here when the call
            // failed.
            Dialog dialog=new Dialog(LoginActivity.this);
            dialog.setContentView(R.layout.dialog_cardinfo);

            tv_title_fp_service=dialog.findViewById(R.id.tv_title_card);
            tv_title_fp_service.setText("Forgot Pin Details :");

            tv_info_fp_service=dialog.findViewById(R.id.tv_info_card);
            tv_info_fp_service.setText(s);

            done_fp_service=dialog.findViewById(R.id.btn_done);
            dialog.show();

            Applyfont_fp_service();

            // Done opens MainActivity and closes the login screen in every case, without touching
            // the stored login flag.
            done_fp_service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    startActivity(new Intent(LoginActivity.this,MainActivity.class));
                    finish();
                }
            });
        }
    }

    /**
     * Sends uuid and app_id to RegisterGCMID. It is started only by CheckDeviceReg, when the
     * server reports "FALSE" for the device.
     */
    private class RegisterGCMID extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog_dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_REGISTERGCMID);
            request.addProperty("UUID", uuid);
            request.addProperty("GCMID", app_id);
            Log.i("===GCMID_RegisterGCMID",""+app_id);
            Log.i("===UUID_RegisterGCMID",""+uuid);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(SOAP_ADDRESS_REGISTERGCMID);

            transport.debug = true;
            try {
                transport.call(SOAP_ACTION_REGISTERGCMID, envelope);
                Log.e("RequestDump", transport.requestDump.toString());
                Log.e("ResponseDump", transport.responseDump.toString());

                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {

                        state = result.getProperty(0).toString();

                    }
                }

            } catch (Exception e) {
                Log.e("===RegisGCMID_Exception",e.toString());
            }

            return state;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            prog_dialog.dismiss();
            try{
                JSONArray jsonMainNode = new JSONArray(s);
                // Get single json object node
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
                // The Column1 value of the first object is kept in result_reggcm and only logged;
                // nothing else in this class branches on it.
                result_reggcm = jsonChildNode.getString("Column1");

                Log.i("===result_reggcm",""+result_reggcm);
            }catch (Throwable t) {
                Log.e("===My_App_RegisterGCMID", "Could not parse malformed JSON: \"" + json + "\"");
            }
        }
    }

    /**
     * Asks CheckDeviceRegistration about uuid for s_cnumber. It shows no progress dialog and runs
     * alongside Login without affecting its result.
     */
    private class CheckDeviceReg extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_CHECKDEVICEREG);
            request.addProperty("UUID", uuid);
            request.addProperty("customercard", s_cnumber);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(SOAP_ADDRESS_CHECKDEVICEREG);

            transport.debug = true;
            try {
                transport.call(SOAP_ACTION_CHECKDEVICEREG, envelope);
                Log.e("RequestDump", transport.requestDump.toString());
                Log.e("ResponseDump", transport.responseDump.toString());

                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("",str);
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {

                        state = result.getProperty(0).toString();
                        Log.i("==check_device==>",""+state);

                    }
                    else
                    {
                        Log.i("==check_device_error==>",""+result);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return state;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                // On a failed call s is null and parsing throws; the catch leaves
                // Result_CheckDevice as it was.
                JSONArray jsonMainNode = new JSONArray(s);
                // Get single json object node
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(0);
                Result_CheckDevice = jsonChildNode.getString("Result");

             }catch (Throwable t) {
                Log.e("===My_App_CHKDEVICE", "Could not parse malformed JSON: \"" + json + "\"");
            }

            //NOW REGISTER TO SERVER
            if("FALSE".equals(Result_CheckDevice))
            {
                // Registration starts only on an exact "FALSE". Values such as "false" or "TRUE",
                // or the null left by a failed first parse, skip it, and calling equals on the
                // literal keeps a null value from throwing.
                new RegisterGCMID().execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
