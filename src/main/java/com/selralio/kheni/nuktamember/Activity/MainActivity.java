/*
 * Runs the home screen of a member-card app: it shows the member's name, card number, points
 * balance, a logo, an advert banner and a message icon, and offers login, logout, sign-up, help
 * and barcode access. Login state lives in TinyDB under "login" and "scan"; onCreate reads it to
 * choose which views to show, and the logout paths write it back. Each resume starts background
 * ksoap2 calls that fill in the logo, message icon, advert and, when logged in, the balance. A
 * Facebook profile request leads into Submit_FB, whose card number feeds CheckDeviceReg, which may
 * in turn start RegisterGCMID with the device id and the Firebase token cached in shared
 * preferences.
 */
package com.selralio.kheni.nuktamember.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calravik.retail.android.Plot;
import com.selralio.kheni.nuktamember.Firebase.ForceUpdateChecker;
import com.selralio.kheni.nuktamember.Model.Advert;
import com.selralio.kheni.nuktamember.R;
import com.selralio.kheni.nuktamember.Util.AppConstant;
import com.selralio.kheni.nuktamember.Util.PermissionSelectActivity;
import com.selralio.kheni.nuktamember.Util.Prog_Dialog;
import com.selralio.kheni.nuktamember.Util.TinyDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Implements OnUpdateNeededListener so ForceUpdateChecker can call back onUpdateNeeded with a
 * store link; onCreate passes this activity to the checker before anything else is set up.
 */
public class MainActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener {

    /**
     * Profile and address values sent by Submit_FB. RequestData overwrites only the name, email,
     * gender and govtid fields, so street, city, phone, pin, language, city id, country id and
     * country text always go out with these initial values.
     */
    String s_firstName, s_lastName, s_gender, s_email = "pleaseenteremail@gmail.com", s_govtid = "0000", s_street = "Bahrain", s_city = "Bahrain", s_phone = "0000000000", s_pin = "0000", s_language = "English", s_cityid = "1", s_countryid = "1", s_countrytext = "Bahrain";
    TextView toolbar_title, toolbar_balance, tv_c_name, tv_c_no, tv_scan, tv_welcome, tv_notefb;
    /**
     * An ImageView despite the prefix; GetMessage swaps its drawable between the new-message and
     * plain message icons, and a tap opens PushMessagesActivity.
     */
    ImageView tv_pushmsg;
    LinearLayout ll_scan, ll_main_2;
    ImageView iv_logo;
    /**
     * login doubles as logout: its current text, "Login" or "Logout", is the state its click
     * listener branches on, so code that changes the text also changes what the next tap does.
     */
    Button login, signup, submit, gallery, cancle;
    TextView tv_name, tv_info_camera;
    /**
     * Persistent key-value store holding login, scan, fb_login, partner_id, FirstName, LastName,
     * cardnumber, Points, selected_image and max_id, read at startup and written by the login,
     * logout, logo and Facebook paths.
     */
    TinyDB db;
    Dialog dialog;
    /**
     * Shared progress dialog: GetMessage, Submit_FB and RegisterGCMID show it in onPreExecute and
     * dismiss it in onPostExecute; the other tasks run without it.
     */
    Prog_Dialog prog_dialog;
    /**
     * uuid holds the telephony device id, or null if reading it failed; app_id holds the cached
     * Firebase token; cardnumber is the card read at startup for a logged-in user;
     * cardnum_checkreg is the card returned by Submit_FB for CheckDeviceReg.
     */
    String id, uuid, user_points, result_reggcm, app_id, json, Result_CheckDevice, user_lastname, cardnumber, cardnum_checkreg, user_firstname, partner_id;
    ImageView iv_selected_logo;
    /**
     * Last image picked from the gallery. It is a field, so it outlives a single logo dialog, and
     * submit persists it only when it is non-null.
     */
    Uri selectedImage;

    /**
     * Request code matched in onRequestPermissionsResult; permission results arrive through that
     * callback, not through onActivityResult.
     */
    private final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Each web-service operation is described by three constants: the SOAPAction header, the
     * operation name used to build the SoapObject, and the endpoint passed to HttpTransportSE. In
     * every group the action is the shared namespace followed by the operation name.
     */
    private static final String SOAP_ACTION_CHECKIMAGE = "http://tempuri.org/GetPartnerLogoForCustomer";
    private static final String OPERATION_NAME_CHECKIMAGE = "GetPartnerLogoForCustomer";
    private static final String SOAP_ADDRESS_CHECKIMAGE = "https://members.example/Admin1/NewCS.asmx?op=GetPartnerLogoForCustomer";

    private static final String SOAP_ACTION_REGISTERGCMID = "http://tempuri.org/RegisterGCMID";
    private static final String OPERATION_NAME_REGISTERGCMID = "RegisterGCMID";
    private static final String SOAP_ADDRESS_REGISTERGCMID = "https://members.example/memberservice.asmx?op=RegisterGCMID";

    private static final String SOAP_ACTION_CHECKDEVICEREG = "http://tempuri.org/CheckDeviceRegistration";
    private static final String OPERATION_NAME_CHECKDEVICEREG = "CheckDeviceRegistration";
    private static final String SOAP_ADDRESS_CHECKDEVICEREG = "https://members.example/memberservice.asmx?op=CheckDeviceRegistration";


    private static final String SOAP_ACTION_CUST_REGISTER_FB = "http://tempuri.org/CustomerRegisterFB";
    private static final String OPERATION_NAME_CUST_REGISTER_FB = "CustomerRegisterFB";
    private static final String SOAP_ADDRESS_CUST_REGISTER_FB = "https://members.example/memberservice.asmx?op=CustomerRegisterFB";


    /**
     * JSON key read from the Graph API reply after permissions are revoked; only a true value lets
     * the logout callback reset the screen.
     */
    private static final String SUCCESS = "success";

    /**
     * GetMessage builds equal values in local variables rather than reading these constants, so a
     * change to the endpoint must be made in both places.
     */
    private static final String SOAP_ACTION_PUSHMSG = "http://tempuri.org/PushMsgList";
    private static final String OPERATION_NAME_PUSHMSG = "PushMsgList";
    private static final String SOAP_ADDRESS_PUSHMSG = "https://members.example/admin1/newcs.asmx?op=PushMsgList";

    private static final String SOAP_ACTION_GET_ADVERT = "http://tempuri.org/GetAdvertiseBannerForCustomer";
    private static final String OPERATION_NAME_GET_ADVERT = "GetAdvertiseBannerForCustomer";
    private static final String SOAP_ADDRESS_GET_ADVERT = "https://members.example/admin1/newcs.asmx?op=GetAdvertiseBannerForCustomer";

    /**
     * XML namespace in which every request SoapObject of this class is built.
     */
    private static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";

    private static final String OPERATION_NAME_CUST_DETAILS = "CustomerDetails";
    private static final String SOAP_ACTION_CUST_DETAILS = "http://tempuri.org/CustomerDetails";
    private static final String SOAP_ADDRESS_CUST_DETAILS = "https://members.example/memberservice.asmx?op=CustomerDetails";

    /**
     * Shares the value 0 with the first case of the switch in onActivityResult, so a RESULT_OK
     * with code 0 passes through both the image-preview branch and the permission-extras branch.
     */
    private static final int PICK_PERMS_REQUEST = 0;
    private ImageView adImageView;
    TelephonyManager tManager;

    /**
     * First advert from the latest GetAdvertImage reply; it stays null until one arrives, and
     * while null a banner tap opens the default site.
     */
    private Advert currentAdvert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adImageView = findViewById(R.id.adImageView);
        // The update check runs first; any exception from it is printed and startup carries on, so
        // a failing checker does not stop the screen from being built.
        try {
            ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getDeviceId can throw when the phone-state permission is missing; the catch leaves uuid
        // null, and RegisterGCMID and CheckDeviceReg then send that null as the UUID.
        try {
            tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            uuid = tManager.getDeviceId();
            Log.i("===deviceid_UUID==>", uuid + "");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("===UUID", e + "");
        }

        // The token arrives asynchronously. storeRegIdInPref writes it to shared preferences,
        // while displayFirebaseRegId below reads preferences straight away, so app_id can only see
        // a token written before that read, such as one saved on an earlier launch.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed task is ignored, leaving any earlier token in preferences
                        // untouched.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String token = task.getResult().getToken();
                        storeRegIdInPref(token);
                    }
                });
        Plot.init(this);
        Plot.setStringSegmentationProperty("user_id", "member@members.example");

        displayFirebaseRegId();
        // prog_dialog and db must exist before any task runs; onResume, which starts the tasks, is
        // called only after onCreate returns.
        prog_dialog = new Prog_Dialog(this);
        db = new TinyDB(this);
        IntentIntegrator integrator = new IntentIntegrator(this);
        ll_scan = findViewById(R.id.ll_scan);
        iv_logo = findViewById(R.id.iv_logo);
        tv_name = findViewById(R.id.tv_name);
        tv_pushmsg = findViewById(R.id.tv_pushmsg);
        login = findViewById(R.id.btn_login);
        signup = findViewById(R.id.btn_signup);
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_balance = findViewById(R.id.toolbar_balance);
        ll_main_2 = findViewById(R.id.ll_main_2);
        tv_welcome = findViewById(R.id.tv_welcome);
        tv_scan = findViewById(R.id.tv_scan);
        tv_c_no = findViewById(R.id.tv_c_no);
        tv_c_name = findViewById(R.id.tv_c_name);
        tv_notefb = findViewById(R.id.tv_notefb);
        // Opens the help page in a Custom Tab tinted with the primary colour and with the page
        // title hidden.
        final FloatingActionButton fab = findViewById(R.id.fab_help);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .addDefaultShareMenuItem()
                        .setToolbarColor(getResources().getColor(R.color.colorPrimary))
                        .setShowTitle(false)
                        .build();
                customTabsIntent.launchUrl(MainActivity.this, Uri.parse("https://www.loyalty-help.example/memberhelp"));
            }
        });
        login.setText("Login");
        toolbar_title.setText("");
        // A stored login flag restores the logged-in layout from names, card number and points
        // saved earlier; otherwise the store is cleared and both flags are written back as false.
        if (db.getBoolean("login")) {
            tv_pushmsg.setVisibility(View.VISIBLE);
            tv_scan.setText("Click here to see barcode.");
            signup.setVisibility(View.GONE);
            ll_main_2.setVisibility(View.VISIBLE);
            // Facebook sessions hide the button entirely; other sessions turn it into Logout,
            // which the click listener then treats as a logout request.
            if (db.getBoolean("fb_login")) {
                login.setVisibility(View.GONE);
            } else {
                login.setText("Logout");
            }
            partner_id = db.getString("partner_id");
            // Writing scan as true here is what enables the barcode screen for this session; it is
            // the only place the flag is set to true.
            db.putBoolean("login", true);
            db.putBoolean("scan", true);
            user_firstname = db.getString("FirstName");
            user_lastname = db.getString("LastName");
            // cardnumber is read only here, so GetMessage and C_Details use the card present at
            // startup; a card saved later by Submit_FB reaches them after the next onCreate.
            cardnumber = db.getString("cardnumber");
            user_points = db.getString("Points");
            tv_name.setText(user_firstname + " " + user_lastname);
            tv_c_name.setText(cardnumber);

        } else {
            login.setText("Login");
            tv_scan.setText("Login to show barcode of your card.");
            ll_main_2.setVisibility(View.GONE);
            signup.setVisibility(View.VISIBLE);
            tv_pushmsg.setVisibility(View.GONE);
            tv_name.setText("To Nukta Rewards program");
            toolbar_balance.setText("");
            db.clear();
            // The flags are written after clear so that the scan check and the next onCreate both
            // read false.
            db.putBoolean("login", false);
            db.putBoolean("scan", false);
        }
        tv_pushmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, PushMessagesActivity.class);
                startActivity(i);
            }
        });
        ll_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan flag gates the barcode screen: true only after a logged-in startup, and
                // set back to false by either logout path.
                if (db.getBoolean("scan")) {
                    Intent i = new Intent(MainActivity.this, BarCodeActivity.class);
                    startActivity(i);
                } else {
                    Toast.makeText(MainActivity.this, "Please Login for generate Barcode", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The toolbar title and balance each open a site page in an external browser through an
        // ACTION_VIEW intent.
        toolbar_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://members.example/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        toolbar_balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://members.example/login";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // A stored gallery URI, saved by the logo dialog's submit, replaces the bundled logo;
        // CheckImage may later overwrite either one with a server image.
        if (db.getString("selected_image").isEmpty()) {
            iv_logo.setImageResource(R.drawable.nukta_logo);
        } else {
            iv_logo.setImageURI(Uri.parse(db.getString("selected_image")));


        }
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text is the state switch: Logout starts a logout, any other text
                // opens LoginActivity.
                if (login.getText().equals("Logout")) {
                    // With a Facebook token holding permissions, logout first revokes them through
                    // a Graph DELETE; the local state is reset only in the callback, and only when
                    // the reply reports success.
                    if (isLoggedIn()) {
                        GraphRequest.Callback callback = new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse graphResponse) {
                                try {
                                    if (graphResponse.getError() != null) {
                                        // request failed, show error to user
                                        Toast.makeText(MainActivity.this,
                                                getResources().getString(R.string.failed_to_deauth, graphResponse.toString()), Toast.LENGTH_LONG).show();
                                    } else {
                                        // getBoolean throws JSONException when the key is missing
                                        // or not a boolean, which the catch below reports with the
                                        // same toast as a request error.
                                        boolean success = graphResponse.getJSONObject().getBoolean(SUCCESS);
                                        if (success) {
                                            // de-auth succeeded
                                            LoginManager.getInstance().logOut();
                                            tv_scan.setText("Login to show barcode of your card.");
                                            signup.setVisibility(View.VISIBLE);
                                            tv_pushmsg.setVisibility(View.GONE);
                                            login.setText("Login");
                                            ll_main_2.setVisibility(View.GONE);
                                            tv_name.setText("Nukta Rewards program");
                                            db.putBoolean("login", false);
                                            db.putBoolean("scan", false);
                                        }
                                    }
                                } catch (JSONException ex) {
                                    Toast.makeText(MainActivity.this,
                                            getResources().getString(R.string.failed_to_deauth, graphResponse.toString()), Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        // Revoke the app's permissions; HttpMethod needs to be DELETE for removing permissions
                        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), GRAPH_PATH, new Bundle(),
                                HttpMethod.DELETE, callback);
                        request.executeAsync();
                    } else if (login.getText().equals("Logout")) {
                        tv_scan.setText("Login to show barcode of your card.");
                        signup.setVisibility(View.VISIBLE);
                        login.setText("Login");
                        ll_main_2.setVisibility(View.GONE);
                        tv_pushmsg.setVisibility(View.GONE);
                        tv_name.setText("Nukta Rewards program");
                        db.putBoolean("login", false);
                        db.putBoolean("scan", false);
                        toolbar_balance.setText("");
                    }
                } else {
                    // finish drops this screen, so a later MainActivity is built anew and re-reads
                    // the stored login flag in onCreate.
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        });
        // Fonts are applied only after every view lookup above, since both methods dereference
        // those fields.
        Applyfont();
        Applyfont_Bold();
        iv_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog is built on each tap; its buttons, label and preview are stored
                // into activity fields so Applyfont_camera and onActivityResult can reach them,
                // and each opening overwrites the previous ones.
                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.setContentView(R.layout.dialog_camera);
                dialog.setTitle("Change logo");
                dialog.show();
                gallery = dialog.findViewById(R.id.btn_gallery);
                submit = dialog.findViewById(R.id.btn_submit);
                cancle = dialog.findViewById(R.id.btn_cancle);
                tv_info_camera = dialog.findViewById(R.id.tv_info_camera);
                // iv_selected_logo must be set before a gallery result arrives, because
                // onActivityResult previews the pick in it.
                iv_selected_logo = dialog.findViewById(R.id.iv_selected_logo);
                Applyfont_camera();
                gallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Request code 1 marks a gallery pick; onActivityResult stores the chosen
                        // image only on RESULT_OK, so pressing submit without a pick keeps the
                        // current logo.
                        startActivityForResult(photoPickerIntent, 1);
                    }
                });
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saving the URI as a string lets onCreate rebuild it with Uri.parse on
                        // the next launch; with no pick at all, submit just closes the dialog.
                        if (selectedImage != null) {
                            iv_logo.setImageURI(selectedImage);
                            db.putString("selected_image", String.valueOf(selectedImage));
                        }
                        dialog.dismiss();
                    }
                });
                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // Opens the web registration page in a Custom Tab, styled the same way as the help page.
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .addDefaultShareMenuItem()
                        .setToolbarColor(getResources().getColor(R.color.colorPrimary))
                        .setShowTitle(false)
                        .build();
                customTabsIntent.launchUrl(MainActivity.this, Uri.parse("https://members.example/ClientRegistration"));
            }
        });

        // The advert's own redirect link wins only when it is present and non-empty; an advert
        // whose redirectUrl is an empty string still opens the default site.
        adImageView.setOnClickListener(view -> {
            String url = "https://www.members.example";
            if (currentAdvert != null) {
                if (currentAdvert.redirectUrl != null && !currentAdvert.redirectUrl.isEmpty()) {
                    url = currentAdvert.redirectUrl;
                }
            }
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .addDefaultShareMenuItem()
                    .setToolbarColor(getResources().getColor(R.color.colorPrimary))
                    .setShowTitle(false)
                    .build();
            customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));
        });
    }

    /**
     * Reads the token that storeRegIdInPref keeps in the same preferences file and copies it into
     * app_id; a null or empty value leaves app_id as it was, and RegisterGCMID then sends it as
     * is.
     */
    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        Log.i("===firebaseid==", "Firebase reg id: " + regId);

        if (!TextUtils.isEmpty(regId)) {
            app_id = regId;
            Log.i("===APP_ID", app_id + "");

        } else {
            Log.i("===firebaseid", "Firebase id not received yet!!!");
        }
    }


    @Override
    public void onUpdateNeeded(final String updateUrl) {
        new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please, update the latest version of Nukta Member app.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        }).setNegativeButton("No, thanks",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();


    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task instead of stacking it on this one.
     */
    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //FB
    private static final String GRAPH_PATH = "me/permissions";


    /**
     * Fetches the signed-in Facebook user's id, names and email, copies them into the s_ fields
     * and the store, then starts Submit_FB. Because Submit_FB is started inside the callback, it
     * always sees the values written just before it. A missing first_name, last_name or id throws
     * JSONException and stops before Submit_FB.
     */
    public void RequestData() {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        JSONObject json = response.getJSONObject();
                        try {
                            s_firstName = json.getString("first_name");
                            s_lastName = json.getString("last_name");
                            s_govtid = json.getString("id");
                            // Gender is sent as a fixed value; the requested fields never include
                            // it.
                            s_gender = "male";
                            if (json != null) {
                                try {
                                    // A missing email falls back to the initial placeholder
                                    // address instead of failing the whole profile.
                                    s_email = json.getString("email");
                                } catch (Exception e) {
                                    s_email = "pleaseenteremail@gmail.com";
                                }
                            }


                            // The cached Profile id, when readable, replaces the Graph id in
                            // s_govtid; a null profile throws inside the try and s_govtid becomes
                            // "0000".
                            Profile profile = Profile.getCurrentProfile();
                            try {
                                id = profile.getId();
                                s_govtid = id;
                            } catch (Exception e) {
                                s_govtid = "0000";
                            }
                            tv_name.setText(s_firstName + " " + s_lastName);
                            db.putString("FirstName", s_firstName);
                            db.putString("LastName", s_lastName);
                            new Submit_FB().execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only these four fields are requested; the callback needs first_name, last_name and id,
        // while email is optional.
        parameters.putString("fields", "id,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();


    }

    /**
     * A token with an empty permission set counts as logged out, which routes logout through the
     * local-only branch.
     */
    private boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.getPermissions().isEmpty();
    }

    //QR Scanner
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Parsed for every result; the scanner helper returns null for request codes it did not
        // issue, so only scanner replies reach the JSON branch further down.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Only successful results are handled; the inner resultCode checks repeat this outer one.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 0 previews an image without keeping it; code 1, used by the gallery button,
                // previews it and also keeps it in selectedImage for submit.
                case 0:
                    if (resultCode == RESULT_OK) {
                        Uri uri = intent.getData();
                        iv_selected_logo.setImageURI(uri);

                    }
                    break;
                case 1:
                    if (resultCode == RESULT_OK) {
                        selectedImage = intent.getData();
                        iv_selected_logo.setImageURI(selectedImage);
                    }
            }
        }
        if (requestCode == PICK_PERMS_REQUEST) {
            if (resultCode == RESULT_OK) {
                // fetch permissions from the result
                String[] readPerms = intent.getStringArrayExtra(
                        PermissionSelectActivity.EXTRA_SELECTED_READ_PARAMS);
                String writePrivacy = intent.getStringExtra(
                        PermissionSelectActivity.EXTRA_SELECTED_WRITE_PRIVACY);
                String[] writePerms = intent.getStringArrayExtra(
                        PermissionSelectActivity.EXTRA_SELECTED_PUBLISH_PARAMS);
            }

        }
        if (result != null) {
            // A cancelled scan yields null contents and a toast.
            if (result.getContents() == null) {
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // The JSON parse only tests the format: valid JSON is shown in full in
                    // tv_name, and anything else is toasted as raw text. For example, {"a":1} is
                    // shown, while ABC123 is toasted.
                    JSONObject obj = new JSONObject(result.getContents());
                    tv_name.setText(result.getContents());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, result.getContents(), Toast.LENGTH_LONG).show();

                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Returns the whole text of the first match of pattern in content, or an empty string when
     * nothing matches; for example, the pattern \d+ on "card 42 and 7" returns "42".
     */
    private static String getMatchedString(Pattern pattern, String content) {
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(0);
        }

        return "";
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the screen, so each task refreshes its part
        // of the UI. The replies can arrive in any order, only GetMessage shows the progress
        // dialog, and C_Details is skipped for logged-out users.
        super.onResume();
        // All four requests are started on every resume; each returns its own reply.
        new CheckImage().execute();
        new GetMessage().execute();
        new GetAdvertImage().execute();
        if (db.getBoolean("login")) {
            new C_Details().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Each entry starts at 0, the value of PackageManager.PERMISSION_GRANTED, so a
                // permission missing from this callback counts as granted in the check below.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initialize the map with all permissions
                perms.put(android.Manifest.permission.INTERNET, 0);
                perms.put(android.Manifest.permission.ACCESS_WIFI_STATE, 0);
                perms.put(android.Manifest.permission.ACCESS_NETWORK_STATE, 0);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, 0);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                perms.put(android.Manifest.permission.READ_PHONE_STATE, 0);
                perms.put(android.Manifest.permission.GET_ACCOUNTS, 0);
                // An empty result array, as when the request is interrupted, skips all handling.
                if (grantResults.length > 0) {
                    // Results overwrite the defaults pair by pair; permissions and grantResults
                    // are parallel arrays of equal length.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check that all permissions are granted
                    if (perms.get(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

                    } else {
                        // Permission Denied
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.INTERNET)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_WIFI_STATE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.GET_ACCOUNTS)) {
                            // Shown when at least one permission may still be asked for again;
                            // both buttons only close the dialog, since the listener does nothing
                            // for either.
                            showDialogOK("Internet, Wifi & GPS Location Permission required for this app",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    });
                        }
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        else {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                    .show();
                        }

                    }
                }
            }
        }

    }

    /**
     * One listener serves both buttons; its which argument tells BUTTON_POSITIVE from
     * BUTTON_NEGATIVE.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    //Font Apply_regular
    void Applyfont() {
        // Typefaces load from the font folder in the app's assets; a missing file makes
        // createFromAsset throw while onCreate is running.
        Typeface tf = Typeface.createFromAsset(getAssets(), "font/AmpleSoft Medium.otf");
        toolbar_title.setTypeface(tf);
        toolbar_balance.setTypeface(tf);
        tv_welcome.setTypeface(tf);
        login.setTypeface(tf);
        signup.setTypeface(tf);
        tv_c_no.setTypeface(tf);
        tv_notefb.setTypeface(tf);
    }

    //Font Apply_Bold
    void Applyfont_Bold() {
        // The bold face goes to the name, barcode prompt and card number, while Applyfont gives
        // the medium face to the other labels and buttons.
        Typeface tf = Typeface.createFromAsset(getAssets(), "font/AmpleSoft Bold.otf");
        tv_name.setTypeface(tf);
        tv_scan.setTypeface(tf);
        tv_c_name.setTypeface(tf);
    }

    //Font Card Info_regular
    void Applyfont_cardinfo() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "font/AmpleSoft Medium.otf");
    }

    /**
     * Must run after the logo dialog's views are looked up, since it styles the fields set there;
     * the iv_logo click handler calls it right after those lookups.
     */
    void Applyfont_camera() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "font/AmpleSoft Medium.otf");

        gallery.setTypeface(tf);
        submit.setTypeface(tf);
        cancle.setTypeface(tf);
        tv_info_camera.setTypeface(tf);
    }

    /**
     * Saves the token and announces it only when it differs from the stored one. For example, a
     * first token t1 with nothing stored is written and broadcast; receiving t1 again does
     * nothing; a later t2 replaces it and is broadcast again.
     */
    private void storeRegIdInPref(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        String regId = pref.getString("regId", null);
        if (TextUtils.isEmpty(regId) || !token.equals(regId)) {
            editor = pref.edit();
            editor.putString("regId", token);
            // apply updates the in-memory copy at once and writes to disk later, so the
            // displayFirebaseRegId call in a later onCreate sees the token.
            editor.apply();

            // Notify that registration has completed
            Intent registrationComplete = new Intent("registrationComplete");
            registrationComplete.putExtra("token", token);
            // The local broadcast reaches only receivers in this app registered for
            // registrationComplete; none is registered in this class.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    /**
     * Asks the service for push messages for the startup card after the stored max_id, and
     * switches the message icon to the new-message drawable when the reply's Table array is
     * non-empty.
     */
    private class GetMessage extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog_dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;
            String p_namespace = "http://tempuri.org/";
            String p_methodName = "PushMsgList";
            String p_url = "https://members.example/admin1/newcs.asmx?op=PushMsgList";
            String p_SOAP_ACTION = p_namespace + p_methodName;
            // The stored max_id is sent as text; a stored 57 is sent as "57", and with nothing
            // stored, whatever getInt returns is sent.
            String MaxId = db.getInt("max_id") + "";

            SoapObject request_getPushMsg = new SoapObject(p_namespace, p_methodName);
            // cardnumber is null unless onCreate found a logged-in session.
            request_getPushMsg.addProperty("CustomerCard", cardnumber);
            request_getPushMsg.addProperty("ID", MaxId);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            // dotNet makes ksoap2 use the element and namespace encoding that ASP.NET services
            // expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request_getPushMsg);

            HttpTransportSE ht = new HttpTransportSE(p_url);
            // debug keeps requestDump and responseDump filled so they can be logged after the
            // call.
            ht.debug = true;
            try {
                ht.call(p_SOAP_ACTION, envelope);
                Log.e("RequestDump", ht.requestDump.toString());
                Log.e("ResponseDump", ht.responseDump.toString());
                // A SOAP fault is logged and leaves state null; otherwise the first property of
                // the body is taken as the reply text.
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("===str_cdetails-->", str);
                } else {
                    SoapObject ref = (SoapObject) envelope.bodyIn;
                    if (ref != null) {
                        Object name_obj = ref.getProperty(0);
                        state = name_obj.toString();
                    }
                }
            } catch (Exception e) {
                Log.e("---P Exception------->", e.toString());
            }
            // state is local to this call, so a fault or exception returns null.
            return state;
        }

        @Override
        protected void onPostExecute(String state) {
            super.onPostExecute(state);
            prog_dialog.dismiss();
            try {
                // The reply must be a JSON object with a Table array; a null or malformed reply
                // lands in the catch and leaves the icon as it was.
                JSONObject jsonObject = new JSONObject(state);
                JSONArray jArray = jsonObject.getJSONArray("Table");
                if (jArray.length() > 0) {

                    tv_pushmsg.setImageResource(R.drawable.message_new);

                } else {
                    tv_pushmsg.setImageResource(R.drawable.message);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the Facebook profile with the service using the s_ fields, then stores the
     * returned card number and starts CheckDeviceReg with it.
     */
    private class Submit_FB extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog_dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;
            final SoapObject requestCs = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_CUST_REGISTER_FB);
            requestCs.addProperty("govtId", s_govtid);
            requestCs.addProperty("FirstName", s_firstName);
            requestCs.addProperty("LastName", s_lastName);
            requestCs.addProperty("Email", s_email);
            requestCs.addProperty("ConfirmEmail", s_email);

            requestCs.addProperty("Street", s_street);
            requestCs.addProperty("City", s_city);
            requestCs.addProperty("Phone", s_phone);
            requestCs.addProperty("Pin", s_pin);
            requestCs.addProperty("Language", s_language);
            requestCs.addProperty("Gender", s_gender);
            requestCs.addProperty("cityId", s_cityid);
            requestCs.addProperty("countryId", s_countryid);
            requestCs.addProperty("countryText", s_countrytext);
            // The same id is sent as both govtId and facebookProfileId.
            requestCs.addProperty("facebookProfileId", s_govtid);
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(requestCs);
            final HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS_CUST_REGISTER_FB);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(SOAP_ACTION_CUST_REGISTER_FB, envelope);
                Log.e("RequestDump", androidHttpTransport.requestDump.toString());
                Log.e("ResponseDump", androidHttpTransport.responseDump.toString());

                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("", str);
                } else {
                    SoapObject ref = (SoapObject) envelope.bodyIn;
                    if (ref != null) {
                        Object name_obj = ref.getProperty(0);
                        state = name_obj.toString();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return state;
        }

        @Override
        protected void onPostExecute(String state) {

            super.onPostExecute(state);
            prog_dialog.dismiss();
            Dialog dialog = new Dialog(MainActivity.this);
            dialog.setContentView(R.layout.dialog_cardinfo);

            db.putBoolean("login", true);
            Log.i("==result_fb-->", state + "");
            try {
                // substring drops the first and last characters, so a reply of [1234] gives 1234.
                // A null reply, or one shorter than two characters, throws, and then the card is
                // not saved and CheckDeviceReg is not started.
                String cardnum_result_fb = state.substring(1, state.length() - 1);
                tv_c_name.setText(cardnum_result_fb);
                db.putString("cardnumber", cardnum_result_fb);
                // CheckDeviceReg reads the card from this field, not from the store.
                cardnum_checkreg = cardnum_result_fb;
                new CheckDeviceReg().execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
            Applyfont_cardinfo();
        }
    }

    /**
     * Links the device id to the cached Firebase token on the service, and records the Column1
     * value of the first row of the JSON-array reply in result_reggcm.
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
            final SoapObject requestCs = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_REGISTERGCMID);
            requestCs.addProperty("UUID", uuid);
            // app_id may be null when no token had been cached before onCreate read preferences.
            requestCs.addProperty("GCMID", app_id);
            Log.i("===GCMID", app_id + "");
            Log.i("===UUID", uuid + "");

            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(requestCs);
            final HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS_REGISTERGCMID);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(SOAP_ACTION_REGISTERGCMID, envelope);
                Log.e("RequestDump", androidHttpTransport.requestDump.toString());
                Log.e("ResponseDump", androidHttpTransport.responseDump.toString());

                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                } else {
                    SoapObject ref = (SoapObject) envelope.bodyIn;
                    if (ref != null) {
                        Object name_obj = ref.getProperty(0);
                        state = name_obj.toString();
                    }
                }

            } catch (Exception e) {
                Log.e("==RegisGCMID_Exception>", e.toString());
            }
            return state;
        }

        @Override
        protected void onPostExecute(String state) {
            super.onPostExecute(state);
            prog_dialog.dismiss();
            try {
                // A reply such as [{"Column1":"OK"}] sets result_reggcm to OK; anything that fails
                // to parse is logged and leaves it unchanged.
                JSONArray jsonArray = new JSONArray(state);
                JSONObject jsonObj = jsonArray.getJSONObject(0);
                result_reggcm = jsonObj.getString("Column1");
                Log.i("==result_reggcm", result_reggcm + "");

            } catch (Throwable t) {
                Log.e("My_App_RegisterGCMID", "Could not parse malformed JSON: \"" + json + "\"");
            }
        }
    }

    /**
     * Requests banner adverts for the stored card and the network's country, and shows the image
     * of the first advert in adImageView through Glide.
     */
    private class GetAdvertImage extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;
            final SoapObject requestCs = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_GET_ADVERT);
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The ISO code is upper-cased before sending, so "gb" becomes "GB"; without a network
            // it can be an empty string, which is sent as is.
            String countryCodeValue = tm.getNetworkCountryIso();

            // Reads the card from the store, unlike GetMessage and C_Details, so a card saved by
            // Submit_FB is used on the very next resume.
            requestCs.addProperty("CardNumber", db.getString("cardnumber"));
            requestCs.addProperty("CountryISO2", countryCodeValue.toUpperCase());

            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(requestCs);
            final HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS_GET_ADVERT);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(SOAP_ACTION_GET_ADVERT, envelope);
                Log.e("RequestDump", androidHttpTransport.requestDump.toString());
                Log.e("ResponseDump", androidHttpTransport.responseDump.toString());
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("", str);
                } else {
                    SoapObject ref = (SoapObject) envelope.bodyIn;
                    if (ref != null) {
                        Object name_obj = ref.getProperty(0);
                        state = name_obj.toString();
                        Log.i("==check_image==>", state + "");
                    } else {
                        // This branch runs only when ref is null, so ref.toString() throws here;
                        // the exception is caught by the outer handler and null is returned.
                        Log.i("==check_image_error==>", ref.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return state;
        }

        @Override
        protected void onPostExecute(String state) {
            try {
                // The TypeToken tells AppConstant's parser to build a list of Advert. Only the
                // first entry is used, and a null or empty list, or an exception while parsing,
                // keeps the current banner and currentAdvert.
                List<Advert> list = AppConstant.parseJSONToObject(state, new TypeToken<ArrayList<Advert>>() {
                });
                if (list != null && !list.isEmpty()) {
                    currentAdvert = list.get(0);
                    // Glide ties the load to the view, and into replaces any image shown earlier.
                    Glide.with(adImageView).load(currentAdvert.imageUrl).into(adImageView);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches a logo address for the stored card and, when one arrives, loads it over the logo
     * chosen in onCreate.
     */
    private class CheckImage extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;
            final SoapObject requestCs = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_CHECKIMAGE);
            requestCs.addProperty("CardNumber", db.getString("cardnumber"));
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(requestCs);
            final HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS_CHECKIMAGE);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(SOAP_ACTION_CHECKIMAGE, envelope);
                Log.e("RequestDump", androidHttpTransport.requestDump.toString());
                Log.e("ResponseDump", androidHttpTransport.responseDump.toString());
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("", str);
                } else {
                    SoapObject ref = (SoapObject) envelope.bodyIn;
                    if (ref != null) {
                        Object name_obj = ref.getProperty(0);
                        state = name_obj.toString();
                        Log.i("==check_image==>", state + "");
                    } else {
                        Log.i("==check_image_error==>", ref.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return state;
        }

        @Override
        protected void onPostExecute(String state) {
            // A null reply leaves the local or bundled logo in place; any other reply text is
            // handed to Glide as the image source.
            if (iv_logo != null && state != null) {
                Glide.with(iv_logo).load(state).into(iv_logo);
            }
        }
    }

    /**
     * Asks whether this device id is registered for the card from Submit_FB; a FALSE result starts
     * RegisterGCMID.
     */
    private class CheckDeviceReg extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;
            final SoapObject requestCs = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_CHECKDEVICEREG);
            requestCs.addProperty("UUID", uuid);
            requestCs.addProperty("customercard", cardnum_checkreg);
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(requestCs);
            final HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS_CHECKDEVICEREG);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(SOAP_ACTION_CHECKDEVICEREG, envelope);
                Log.e("RequestDump", androidHttpTransport.requestDump.toString());
                Log.e("ResponseDump", androidHttpTransport.responseDump.toString());
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i("", str);
                } else {
                    SoapObject ref = (SoapObject) envelope.bodyIn;
                    if (ref != null) {
                        Object name_obj = ref.getProperty(0);
                        state = name_obj.toString();
                        Log.i("==check_device==>", state + "");
                    } else {
                        Log.i("==check_device_error==>", ref.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return state;
        }

        @Override
        protected void onPostExecute(String state) {
            super.onPostExecute(state);
            try {
                JSONArray jsonArray = new JSONArray(state);
                JSONObject jsonObj = jsonArray.getJSONObject(0);
                // Result_CheckDevice is a field, so when parsing fails the value from any earlier
                // call stays in place and decides the check below.
                Result_CheckDevice = jsonObj.getString("Result");

            } catch (Throwable t) {
                Log.e("My_App_CHKDEVICE", "Could not parse malformed JSON: \"" + json + "\"");
            }
            // The comparison is exact: only the uppercase text FALSE starts registration, while
            // "false", TRUE or a null result do not.
            if ("FALSE".equals(Result_CheckDevice)) {
                new RegisterGCMID().execute();
            }
        }
    }

    /**
     * Looks up the startup card's details on the service and shows its Points value as the toolbar
     * balance.
     */
    private class C_Details extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String state = null;
            final SoapObject requestCs = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME_CUST_DETAILS);
            requestCs.addProperty("CardNumber", cardnumber);
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(requestCs);
            final HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS_CUST_DETAILS);
            androidHttpTransport.debug = true;
            try {
                androidHttpTransport.call(SOAP_ACTION_CUST_DETAILS, envelope);
                Log.e("RequestDump", androidHttpTransport.requestDump.toString());
                Log.e("ResponseDump", androidHttpTransport.responseDump.toString());
                if (envelope.bodyIn instanceof SoapFault) {
                    String str = ((SoapFault) envelope.bodyIn).faultstring;
                } else {
                    SoapObject ref = (SoapObject) envelope.bodyIn;
                    if (ref != null) {
                        Object name_obj = ref.getProperty(0);
                        state = name_obj.toString();
                    }
                }

            } catch (Exception e) {
                Log.e("---P Exception------->", e.toString());
            }
            return state;
        }

        @Override
        protected void onPostExecute(String state) {
            super.onPostExecute(state);

            try {
                // A reply such as [{"Points":"120"}] shows Balance: 120 in the toolbar;
                // user_points takes the new value, but the stored Points key is not updated here.
                JSONArray jsonArray = new JSONArray(state);

                JSONObject jsonObj = jsonArray.getJSONObject(0);
                user_points = jsonObj.getString("Points");

                toolbar_balance.setText("Balance: " + user_points);


            } catch (Throwable t) {
                Log.e("My_App_T", "Could not parse malformed JSON: \"" + json + "\"");
            }
        }
    }
}
