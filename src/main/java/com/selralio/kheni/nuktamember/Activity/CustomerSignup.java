/*
 * Runs the customer sign-up form. On start it fetches countries and security questions from a SOAP
 * service into paired model and name lists that back three spinners, and choosing a country
 * fetches that country's cities. Pressing submit first asks the service whether the email is
 * already registered; when the reply arrives on the main thread, the form is read into fields and
 * checked rule by rule. Only when every check passes and the email is not taken does a second call
 * send those fields to register the customer, whose reply appears in a dialog and, on success,
 * stores the card number and opens the login screen.
 */
package com.selralio.kheni.nuktamember.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.selralio.kheni.nuktamember.Model.CityModel;
import com.selralio.kheni.nuktamember.Model.CountryModel;
import com.selralio.kheni.nuktamember.Model.SecurityQueModel;
import com.selralio.kheni.nuktamember.R;
import com.selralio.kheni.nuktamember.Util.Prog_Dialog;
import com.selralio.kheni.nuktamember.Util.TinyDB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Each server call runs in its own AsyncTask inner class, and they all follow one pattern: build a
 * SOAP 1.1 request, take the first property of the reply body as a JSON string, and parse it in
 * onPostExecute on the main thread. The tasks share state only through this activity's fields.
 */
public class CustomerSignup extends AppCompatActivity {

    /*===============Customer Register====================*/
    private static final String OPERATION_NAME_CUST_REGISTER = "CustomerRegister";
    /**
     * Shared by every request in this class; each SOAP action string below is this namespace
     * followed by the operation name.
     */
    private static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    /**
     * Each operation gets its own transport endpoint, which names the operation in its query
     * string.
     */
    private static final String SOAP_ADDRESS_CUST_REGISTER = "https://api.example/memberservice.asmx?op=CustomerRegister";
    private static final String SOAP_ACTION_CUST_REGISTER = "http://tempuri.org/CustomerRegister";

    /*===============Check Email====================*/
    private static final String OPERATION_NAME_CHECK_MAIL_ID = "GetEmailService";
    private static final String SOAP_ADDRESS_CHECK_MAIL_ID = "https://api.example/memberservice.asmx?op=GetEmailService";
    private static final String SOAP_ACTION_CHECK_MAIL_ID = "http://tempuri.org/GetEmailService";

    private static final String OPERATION_NAME_COUNTRY = "Countries";
    private static final String SOAP_ADDRESS_COUNTRY = "https://api.example/memberservice.asmx?op=Countries";
    private static final String SOAP_ACTION_COUNTRY = "http://tempuri.org/Countries";

    private static final String OPERATION_NAME_CITY = "CitiesName";
    private static final String SOAP_ADDRESS_CITY = "https://api.example/memberservice.asmx?op=CitiesName";
    private static final String SOAP_ACTION_CITY = "http://tempuri.org/CitiesName";

    private static final String OPERATION_NAME_SECURITY_QUE = "SequritiesQuestions";
    private static final String SOAP_ADDRESS_SECURITY_QUE = "https://api.example/memberservice.asmx?op=SequritiesQuestions";
    private static final String SOAP_ACTION_SECURITY_QUE = "http://tempuri.org/SequritiesQuestions";

    /*==================================UI==============================*/
    TinyDB db;
    TextView tv_title, tv_gender, tv_language, tv_info, tv_title_card;
    EditText et_govtid, et_fname, et_lname, et_email, et_cemail, et_street, et_phone, et_pin, et_city, et_countrytext, et_cityid, et_countryid, et_sec_que_ans;

    TextInputLayout input_govtid, input_fname, input_lname, input_email, input_cemail,
            input_street, input_phone, input_pin, input_city, input_countrytext, input_cityid, input_countryid, input_sec_que_ans;

    private RadioGroup rg_gender, rg_language;
    private RadioButton rb_gender, rb_male, rb_female, rb_language, rb_english, rb_arabic;

    Button submit, done;

    Prog_Dialog prog_dialog;
    /**
     * Snapshot of the form sent by Submit. email and cemail are captured when the email check
     * starts, and the rest when its reply arrives, so anything typed after that point is not sent.
     */
    String gvtid, fname, lname, email, cemail, gender, street, city, phone, pin, cityid, countrytext, countryid, language, CountryName, CountryId, Email_Result, sec_que_id, Selected_sec_que_id, sec_que_answer;

    Spinner spnr_country, spnr_city, spnr_security_que;

    /**
     * Kept current by the spinner listeners and copied into the snapshot at submit time; they stay
     * null until a row is selected.
     */
    String selected_country, selected_country_id, Selected_city, Selected_city_id;

    /**
     * countryModel and countrylist are filled in the same loop, so index i in both is the same
     * country; the country listener relies on this to read the id by spinner position.
     */
    ArrayList<CountryModel> countryModel;
    ArrayList<String> countrylist;

    ArrayList<CityModel> cityModel;
    ArrayList<String> citylist;

    /**
     * Filled in step like the country lists, so a spinner position picks the matching question
     * model.
     */
    ArrayList<SecurityQueModel> securityQueModel;
    ArrayList<String> securityQueList;


    Toolbar toolbar;
    TextView toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_signup);

        // Shared by the country load, the email check and the registration; each shows it before
        // its call and dismisses it in its onPostExecute.
        prog_dialog = new Prog_Dialog(CustomerSignup.this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The bar was just set on the line above, so getSupportActionBar is not null here; the up
        // arrow it shows is handled by the listener below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        db = new TinyDB(CustomerSignup.this);

        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText("New Customer");

        // The up arrow just finishes this activity, returning to whatever screen started it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Created before any task starts, since each onPostExecute appends to these lists and the
        // listeners read them by position.
        countryModel = new ArrayList<CountryModel>();
        countrylist = new ArrayList<String>();

        cityModel = new ArrayList<CityModel>();
        citylist = new ArrayList<String>();

        securityQueModel = new ArrayList<SecurityQueModel>();
        securityQueList = new ArrayList<String>();

        /*--------------------------UI-------------------------*/
        et_govtid = findViewById(R.id.et_govtid);
        et_fname = findViewById(R.id.et_fname);
        et_lname = findViewById(R.id.et_lname);
        et_email = findViewById(R.id.et_email);
        et_cemail = findViewById(R.id.et_cemail);
        et_street = findViewById(R.id.et_street);
        et_phone = findViewById(R.id.et_phone);
        et_pin = findViewById(R.id.et_pin);
        et_sec_que_ans = findViewById(R.id.et_sec_que_ans);

        spnr_country = findViewById(R.id.spnr_country);
        spnr_city = findViewById(R.id.spnr_city);
        spnr_security_que = findViewById(R.id.spnr_security_que);

        rg_gender = findViewById(R.id.radioGroup_gender);
        rg_language = findViewById(R.id.radioGroup_lang);

        tv_title = findViewById(R.id.tv_title);
        tv_gender = findViewById(R.id.tv_gender);
        tv_language = findViewById(R.id.tv_language);

        input_govtid = findViewById(R.id.input_govtid);
        input_fname = findViewById(R.id.input_fname);
        input_lname = findViewById(R.id.input_lname);
        input_email = findViewById(R.id.input_email);
        input_cemail = findViewById(R.id.input_cemail);
        input_street = findViewById(R.id.input_street);
        input_phone = findViewById(R.id.input_phone);
        input_pin = findViewById(R.id.input_pin);
        input_sec_que_ans = findViewById(R.id.input_sec_que_ans);

        rb_male = findViewById(R.id.rb_male);
        rb_female = findViewById(R.id.rb_female);

        rb_english = findViewById(R.id.rb_english);
        rb_arabic = findViewById(R.id.rb_arabic);

        submit = findViewById(R.id.btn_submit_signup);

        // The country and security-question lists load at the same time, each into its own list.
        new COUNTRY().execute();
        new SECURITYQUE().execute();

        // Setting the country adapter selects the first row, which fires this listener, so cities
        // for the first country load without user action. Each later selection starts another CITY
        // task.
        spnr_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selected_country = countrylist.get(position);
                // Reading the id by position is valid because both country lists are appended in
                // the same order.
                selected_country_id = countryModel.get(position).getId();

                // CITY reads selected_country_id in the background, so the id has to be assigned
                // before the task starts.
                new CITY().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnr_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Selected_city = citylist.get(position);
                // The id is the 1-based row position, not a value from the server: the first city
                // shown gives "1", the third gives "3".
                Selected_city_id = "" + (position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnr_security_que.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stores the server's ID for the chosen question, not its text or its position.
                Selected_sec_que_id = securityQueModel.get(position).getID();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Must run after every view above is bound, since it sets the typeface on each of them.
        Applyfont();

        /*=================================Submit=========================*/
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is validated before this call; every press starts the email check, and
                // the form is checked only in its onPostExecute once the reply arrives.
                new CHECK_MAIL().execute();
            }

        });
    }

    /*=========================Email Validation========================*/
    boolean isEmailValid(String email) {

        // Uses Android's built-in email pattern; the caller applies it to both fields after
        // checking that they are equal.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /*====================Check Mail=================*/
    private class CHECK_MAIL extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            prog_dialog.show();

            // Read here on the main thread because doInBackground runs on a worker thread. Only
            // email is sent; cemail is kept for the comparison later.
            email = et_email.getText().toString().trim();
            cemail = et_cemail.getText().toString().trim();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_CHECK_MAIL_ID);
            // Asks the service about this address under the Customer account type.
            request.addProperty("typeofemail", "Customer");
            request.addProperty("Email", email);
            Log.i("==Enter_Email", "" + email);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The dotNet flag makes ksoap2 encode the request the way .NET web services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS_CHECK_MAIL_ID);
            // Debug must be on for requestDump and responseDump to be filled, and the logging
            // below reads both.
            httpTransport.debug = true;

            try {
                httpTransport.call(SOAP_ACTION_CHECK_MAIL_ID, envelope);
                Log.e("RequestDump", httpTransport.requestDump.toString());
                Log.e("ResponseDump", httpTransport.responseDump.toString());
                // A SOAP fault is only logged and leaves state null.
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("", str);
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {
                        // Only the first property of the reply body is kept; its text is later
                        // parsed as a JSON array.
                        state = result.getProperty(0).toString();
                        Log.e("Found-------->", state);
                    } else {
                        Log.e("Obj---------->", result.toString());
                    }
                }
            } catch (Exception e) {

                Log.e("Exception-------->", e.toString());
            }
            // On a fault or an exception state is not assigned, so this returns null.
            return state;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            prog_dialog.dismiss();
            try {

                // A null or non-JSON result throws here, and the catch asks the user to try again.
                JSONArray jsonArray = new JSONArray(result);
                // Only the first element is used. Its EMAIL field holds the service's answer,
                // which is compared with "True" below.
                JSONObject c = jsonArray.getJSONObject(0);

                // getString throws if EMAIL is absent, which sends control to the catch and its
                // retry message.
                Email_Result = c.getString("EMAIL");
                Log.i("==Checked_Email", "" + Email_Result);
                Log.i("==Check_Email_result", "" + result);

                // The rest of the form is read only now, after the reply, so these values reflect
                // the form at this moment rather than at the press.
                gvtid = et_govtid.getText().toString().trim();
                fname = et_fname.getText().toString().trim();
                lname = et_lname.getText().toString().trim();
                street = et_street.getText().toString().trim();
                phone = et_phone.getText().toString().trim();
                pin = et_pin.getText().toString().trim();
                // The spinner choices are copied as they stand; they are still null if that
                // spinner has never fired its listener.
                city = Selected_city;
                cityid = Selected_city_id;
                countrytext = selected_country;
                countryid = selected_country_id;
                sec_que_id = Selected_sec_que_id;
                sec_que_answer = et_sec_que_ans.getText().toString().trim();

                int selectedId = rg_gender.getCheckedRadioButtonId(); // Radio button group
                // If no radio button is checked, the id is -1, findViewById returns null, and the
                // next line throws into the catch, which asks for the gender and language.
                rb_gender = findViewById(selectedId);
                gender = String.valueOf(rb_gender.getText());

                int selectedId_lang = rg_language.getCheckedRadioButtonId(); // Radio button group
                rb_language = findViewById(selectedId_lang);
                language = String.valueOf(rb_language.getText());

                // The checks run in order, and only the first failing one shows its message: first
                // name, last name, matching valid emails, a pin of exactly four characters, a
                // phone of at least five characters, a street, an answer, and then availability.
                // For example, pin "123" stops at the pin message even if the phone is also empty.
                if (!fname.isEmpty() && fname.length() >= 1) {
                    if (!lname.isEmpty() && lname.length() >= 1) {
                        if (email.equals(cemail) && !email.isEmpty() && !cemail.isEmpty()
                                && isEmailValid(email) && isEmailValid(cemail)) {
                            // Only the length is tested here, so any four characters pass this
                            // check.
                            if (pin.length() != 4) {

                                Toast.makeText(CustomerSignup.this, "Pin can be 4 digits only.", Toast.LENGTH_LONG).show();
                            } else if (!phone.isEmpty() && phone.length() >= 5) {
                                if (!street.isEmpty() && street.length() >= 1) {
                                    if (sec_que_answer.isEmpty()) {
                                        Toast.makeText(CustomerSignup.this, "Please enter your Answer", Toast.LENGTH_LONG).show();
                                    } else if (Email_Result.equalsIgnoreCase("True")) {
                                        Log.i("==Result==", "true");
                                        Toast.makeText(CustomerSignup.this, "Email Already Exist!", Toast.LENGTH_LONG).show();
                                    } else {
                                        // Starts the second call, which reads the snapshot fields
                                        // assigned above.
                                        new Submit().execute();
                                    }
                                } else {
                                    Toast.makeText(CustomerSignup.this, "Please enter Address", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(CustomerSignup.this, "Please enter your Contact number", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(CustomerSignup.this, "Please enter correct email", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(CustomerSignup.this, "Please enter your Last Name", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(CustomerSignup.this, "Please enter your First Name", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception lands here, whether from parsing the reply or from a missing radio
                // choice; the message tells the two apart only by checking both groups again.
                Toast.makeText(CustomerSignup.this, rg_gender.getCheckedRadioButtonId() == -1 || rg_language.getCheckedRadioButtonId() == -1
                        ? "Please select your Gender and Language" : "Please try again", Toast.LENGTH_LONG).show();
            }
        }
    }


    /*====================SubmitCustomer=================*/
    private class Submit extends AsyncTask<String, Void, String> {
        /**
         * Set only once the reply splits into a message and a card number and both are saved; the
         * done button reads it to decide whether to leave this screen.
         */
        private boolean registered;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            prog_dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_CUST_REGISTER);
            // Every value comes from the snapshot fields assigned in CHECK_MAIL's onPostExecute;
            // the property names are the parameter names the service receives.
            request.addProperty("govtId", gvtid);
            request.addProperty("FirstName", fname);
            request.addProperty("LastName", lname);
            request.addProperty("Email", email);
            request.addProperty("ConfirmEmail", cemail);
            request.addProperty("Street", street);
            request.addProperty("City", city);
            request.addProperty("Phone", phone);
            request.addProperty("Pin", pin);
            request.addProperty("Language", language);
            request.addProperty("Gender", gender);
            request.addProperty("cityId", cityid);
            request.addProperty("countryId", countryid);
            request.addProperty("countryText", countrytext);
            request.addProperty("securityque", sec_que_id);
            request.addProperty("secutiryanswer", sec_que_answer);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS_CUST_REGISTER);
            httpTransport.debug = true;

            try {
                httpTransport.call(SOAP_ACTION_CUST_REGISTER, envelope);
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("", str);
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {
                        // The first property is the reply text, which onPostExecute expects in the
                        // form message|card number.
                        state = result.getProperty(0).toString();
                        Log.e("Found-------->", state);
                    } else {
                        Log.e("Obj---------->", result.toString());
                    }
                }
            } catch (Exception e) {

                Log.e("Exception-------->", e.toString());
            }
            return state;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            prog_dialog.dismiss();

            final Dialog dialog = new Dialog(CustomerSignup.this);
            dialog.setContentView(R.layout.dialog_cardinfo);
            // Not cancelable, so the only way out of the dialog is the done button, which goes to
            // the login screen once registered, or back to the form to try again.
            dialog.setCancelable(false);

            tv_info = dialog.findViewById(R.id.tv_info_card);

            try {
                // A null result throws here and goes to the catch. An empty one skips the block,
                // leaving registered false and the dialog text as the layout defines it.
                if (result.length() > 0) {
                    // The reply is split on the pipe character, and the part before it is shown to
                    // the user.
                    tv_info.setText(result.split("\\|")[0]);
                    // Without a pipe, or with nothing after it, index 1 is out of range; the catch
                    // then replaces the message with "Please try again" and nothing is stored.
                    String CardNUm = result.split("\\|")[1];

                    // Drops the last character of the second part and trims the rest: for
                    // "Done|AB12X" the stored card number is "AB12".
                    String CardNumber = CardNUm.substring(0, CardNUm.length() - 1).trim();

                    // Both values are saved through db before registered is set, so a failure
                    // while saving leaves registered false.
                    db.putString("CardNumberLogin", CardNumber);
                    db.putBoolean("FromCustomer",true);
                    registered = true;
                }
            } catch (Exception e) {
                tv_info.setText("Please try again");
            }

            // Looked up before Applyfont_cardinfo runs, since that method sets the typeface on
            // tv_info and done and needs both to be bound.
            done = dialog.findViewById(R.id.btn_done);

            dialog.show();
            Applyfont_cardinfo();
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // On failure the dialog only closes, and the filled form stays on screen for
                    // another attempt.
                    if (!registered) return;
                    // Sets the login flag to false before opening the login screen; finish then
                    // removes this form, so back does not return to it.
                    db.putBoolean("login", false);
                    startActivity(new Intent(CustomerSignup.this, LoginActivity.class));
                    finish();
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the form. No running task is cancelled, so one that is still in progress
        // still reaches its onPostExecute.
        super.onBackPressed();

        finish();
    }

    /**
     * Fetches the cities of the selected country. One task starts for each country selection, so
     * after two quick selections, whichever reply arrives last fills the spinner.
     */
    private class CITY extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the names are cleared; cityModel keeps growing with each lookup. The spinner
            // shows citylist, so only the name list has to match the current country; it is told
            // of the change, or its next layout would draw a row that no longer exists.
            citylist.clear();
            if (spnr_city.getAdapter() != null) ((ArrayAdapter) spnr_city.getAdapter()).notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_CITY);
            // Sends whatever country id the field holds when the background work runs.
            request.addProperty("id", selected_country_id);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS_CITY);
            httpTransport.debug = true;

            try {
                httpTransport.call(SOAP_ACTION_CITY, envelope);
                Log.e("RequestDump", httpTransport.requestDump.toString());
                Log.e("ResponseDump", httpTransport.responseDump.toString());
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("", str);
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {
                        state = result.getProperty(0).toString();
                        Log.e("Found-------->", state);
                    } else {
                        Log.e("Obj---------->", result.toString());
                    }
                }
            } catch (Exception e) {

                Log.e("Exception-------->", e.toString());
            }
            return state;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {

                // A null or invalid reply throws before the clear below, so the spinner keeps the
                // empty list left by onPreExecute; the error is only printed.
                JSONArray jsonArray = new JSONArray(result);
                // Cleared again so that only this reply's names remain, even if another lookup
                // filled the list after this task began.
                citylist.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);

                    CityModel cmodel = new CityModel();

                    // No id is read here; the city listener builds one from the row position.
                    cmodel.setCityName(c.optString("CityName"));
                    cmodel.setMessage(c.optString("Message"));
                    cityModel.add(cmodel);

                    citylist.add(c.optString("CityName"));
                }
                // A new adapter replaces the old one, and setting it selects the first city, which
                // fires the city listener and sets Selected_city.
                spnr_city.setAdapter(new ArrayAdapter(CustomerSignup.this, android.R.layout.simple_spinner_dropdown_item, citylist));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the country list once, at start, while the progress dialog covers the form.
     */
    private class COUNTRY extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            prog_dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_COUNTRY);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS_COUNTRY);
            httpTransport.debug = true;

            try {
                httpTransport.call(SOAP_ACTION_COUNTRY, envelope);
                Log.e("RequestDump", httpTransport.requestDump.toString());
                Log.e("ResponseDump", httpTransport.responseDump.toString());
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("", str);
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {
                        state = result.getProperty(0).toString();
                        Log.e("Found-------->", state);
                    } else {
                        Log.e("Obj---------->", result.toString());
                    }
                }
            } catch (Exception e) {

                Log.e("Exception-------->", e.toString());
            }
            return state;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            prog_dialog.dismiss();

            try {

                // Entries are appended and never cleared, so the lists hold only what this single
                // load returns.
                JSONArray jsonArray = new JSONArray(result);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);

                    CountryModel cmodel = new CountryModel();

                    cmodel.setCountry(c.optString("CountryName"));
                    // The ID stored here is what the listener later sends as the city lookup's id
                    // and what Submit sends as countryId.
                    cmodel.setId(c.optString("ID"));
                    countryModel.add(cmodel);

                    countrylist.add(c.optString("CountryName"));
                }
                spnr_country.setAdapter(new ArrayAdapter(CustomerSignup.this, android.R.layout.simple_spinner_dropdown_item, countrylist));

            } catch (Exception e) {
                e.printStackTrace();
                // Only this load tells the user that it failed; a failed city or question load
                // leaves its spinner empty with no message.
                Toast.makeText(CustomerSignup.this, "Unable to load countries, Please try again", Toast.LENGTH_LONG).show();
            }
        }
    }

    /*===========================SecurityQue==========================*/
    private class SECURITYQUE extends AsyncTask<String, Void, String> {

        /**
         * The question load shows no progress dialog and runs alongside the country load.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;

            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_SECURITY_QUE);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS_SECURITY_QUE);
            httpTransport.debug = true;

            try {
                httpTransport.call(SOAP_ACTION_SECURITY_QUE, envelope);
                Log.e("RequestDump", httpTransport.requestDump.toString());
                Log.e("ResponseDump", httpTransport.responseDump.toString());
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("", str);
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;
                    if (result != null) {
                        state = result.getProperty(0).toString();
                        Log.e("Found-------->", state);
                    } else {
                        Log.e("Obj---------->", result.toString());
                    }
                }
            } catch (Exception e) {

                Log.e("Exception-------->", e.toString());
            }
            return state;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {

                JSONArray jsonArray = new JSONArray(result);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);

                    SecurityQueModel scm = new SecurityQueModel();

                    scm.setQuestion(c.optString("Question"));
                    // This ID is what the listener stores and what Submit sends as securityque.
                    scm.setID(c.optString("ID"));

                    securityQueModel.add(scm);

                    securityQueList.add(c.optString("Question"));
                }
                // Setting the adapter selects the first question, so Selected_sec_que_id is set
                // even if the user never touches this spinner.
                spnr_security_que.setAdapter(new ArrayAdapter(CustomerSignup.this, android.R.layout.simple_spinner_dropdown_item, securityQueList));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*===============================Applyfont===============================*/
    void Applyfont() {

        // Loads the font file from the app's assets each time it is called; createFromAsset throws
        // if the file is missing.
        Typeface face = Typeface.createFromAsset(getAssets(), "font/AmpleSoft Medium.otf");
        toolbar_title.setTypeface(face);
        tv_title.setTypeface(face);
        tv_gender.setTypeface(face);
        tv_language.setTypeface(face);
        et_fname.setTypeface(face);
        et_lname.setTypeface(face);
        et_email.setTypeface(face);
        et_cemail.setTypeface(face);
        et_street.setTypeface(face);
        et_phone.setTypeface(face);
        et_pin.setTypeface(face);
        et_govtid.setTypeface(face);
        et_sec_que_ans.setTypeface(face);
        input_fname.setTypeface(face);
        input_lname.setTypeface(face);
        input_email.setTypeface(face);
        input_cemail.setTypeface(face);
        input_pin.setTypeface(face);
        input_govtid.setTypeface(face);
        input_street.setTypeface(face);
        input_phone.setTypeface(face);
        input_sec_que_ans.setTypeface(face);
        submit.setTypeface(face);
        rb_male.setTypeface(face);
        rb_female.setTypeface(face);
        rb_english.setTypeface(face);
        rb_arabic.setTypeface(face);

    }

    void Applyfont_cardinfo() {

        // Loads the same font again for the two views of the result dialog, which exist only after
        // that dialog is built.
        Typeface face = Typeface.createFromAsset(getAssets(), "font/AmpleSoft Medium.otf");
        tv_info.setTypeface(face);
        done.setTypeface(face);
    }
}
