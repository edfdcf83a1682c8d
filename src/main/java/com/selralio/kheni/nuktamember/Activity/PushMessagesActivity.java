/*
 * Shows a member's push messages by merging newly fetched ones into a list cached on the device.
 * onCreate chooses the ID to send: "0" on the activity's first run, otherwise the highest ID saved
 * after the previous fetch. It then starts GetMessages, which calls the SOAP service off the main
 * thread with the card number and that ID. Back on the main thread, the task parses the returned
 * Table rows and adds them to the cached list. It then saves the new highest ID and the merged
 * list in TinyDB, sorts the list newest first and hands it to PushMsgAdapter.
 */
package com.selralio.kheni.nuktamember.Activity;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.selralio.kheni.nuktamember.Adapter.PushMsgAdapter;
import com.selralio.kheni.nuktamember.Model.PushMsgModel;
import com.selralio.kheni.nuktamember.R;
import com.selralio.kheni.nuktamember.Util.AppConstant;
import com.selralio.kheni.nuktamember.Util.Prog_Dialog;
import com.selralio.kheni.nuktamember.Util.TinyDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PushMessagesActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView toolbar_title, tv_nomessage,emptyMessageTextView;
    Prog_Dialog prog_dialog;
    TinyDB db;
    String str_cardnumber;
    /**
     * Static list that onPostExecute replaces with the cached messages and then grows with fetched
     * rows; the adapter receives this same list object.
     */
    public static ArrayList<PushMsgModel> PushMsgList;
    public static ArrayList<PushMsgModel> msgList;
    String str_ID;
    PushMsgAdapter pushMsgAdapter;
    SharedPreferences.Editor editor;
    ListView lv_pushmsg;
    /**
     * IDs of the rows in the current response, collected only to find their maximum.
     */
    ArrayList<Integer> array_id= new ArrayList<>();
    Integer PREV_MAX_ID;
    Integer id_max;
    private boolean empty = false;

    private static final String SOAP_ACTION_PUSHMSG = "http://tempuri.org/PushMsgList";
    private static final String OPERATION_NAME_PUSHMSG = "PushMsgList";
    private static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ADDRESS_PUSHMSG = "https://members.example/admin1/newcs.asmx?op=PushMsgList";
    /**
     * Written by doInBackground on the worker thread and handed to onPostExecute as the task's
     * result.
     */
    String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_messages);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        db=new TinyDB(this);
        toolbar_title = findViewById(R.id.toolbar_title);
        emptyMessageTextView = findViewById(R.id.emptyMessageTextView);

        toolbar_title.setText("Messages");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        tv_nomessage = findViewById(R.id.tv_nomessage);
        Typeface type= Typeface.createFromAsset(getAssets(),"font/AmpleSoft Medium.otf");
        toolbar_title.setTypeface(type);
        tv_nomessage.setTypeface(type);
        prog_dialog = new Prog_Dialog(this);
        PushMsgList=new ArrayList<>();
        msgList = new ArrayList<>();
        array_id= new ArrayList<>();
        lv_pushmsg=findViewById(R.id.lv_pushmsg);
        str_cardnumber = db.getString("cardnumber");
        // The first run asks with ID "0"; later runs send the "max_id" value saved by the previous
        // successful fetch.
        if (isFirstTime())
        {
            str_ID = "0";
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putBoolean("RanBefore", true);
            editor.apply();
        } else {
            str_ID= String.valueOf(db.getInt("max_id"));
        }

        try {
            new GetMessages().execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Returns true only while "RanBefore" is unset in this activity's private preferences, and
     * sets it before returning, so any later call, even in the same onCreate, returns false.
     */
    private boolean isFirstTime() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("RanBefore", false);
        if (!ranBefore)
        {
            // first time
            editor=preferences.edit();
            editor.putBoolean("RanBefore", true);
            editor.apply();
        }
        return !ranBefore;
    }

    /**
     * onPreExecute shows the dialog, doInBackground does the network call, and onPostExecute
     * dismisses the dialog before any parsing, so the dialog closes even when the call or parsing
     * fails.
     */
    private class GetMessages extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            prog_dialog.show();

        }

        protected String doInBackground(String... args) {
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,
                    OPERATION_NAME_PUSHMSG);

            request.addProperty("CustomerCard", str_cardnumber);
            request.addProperty("ID", str_ID);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            // Serializes the request in the form ASP.NET web services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new
                    HttpTransportSE(SOAP_ADDRESS_PUSHMSG);

            androidHttpTransport.debug = true;

            try {
                androidHttpTransport.call(SOAP_ACTION_PUSHMSG, envelope);

                Object obj = envelope.bodyIn;

                if (obj instanceof SoapFault) {
                    SoapFault fault = (SoapFault) envelope.bodyIn;
                    String errorMessage = fault.faultstring;
                } else {
                    SoapObject result = (SoapObject) envelope.bodyIn;

                    if (result != null) {
                        // Property 0 carries the result as a string, expected to be JSON holding a
                        // "Table" array.
                        state = result.getProperty(0).toString();
                    }
                }

            } catch (Exception e) {
                Log.e("---P Exception------->", e.toString());
            }
            // state stays null on a fault or exception; onPostExecute then shows the cached list.
            return state;
        }

        @Override
        protected void onPostExecute(String state) {
            super.onPostExecute(state);
            prog_dialog.dismiss();
            try {
                // A null state becomes an empty array so the cached list is still shown; a string
                // that isn't JSON or lacks "Table" throws into the catch below, leaving the list
                // view and empty-state text untouched.
                JSONArray Table = state == null ? new JSONArray() : new JSONObject(state).getJSONArray("Table");

                String messageList = db.getString("messageList");

                // With nothing cached, PushMsgList stays the empty list created in onCreate.
                if (messageList != null && !messageList.isEmpty()) {
                        PushMsgList = AppConstant.parseJSONToObject(messageList,
                                new TypeToken<ArrayList<PushMsgModel>>() {
                                });
                }

                if(Table.length() > 0)
                {
                    for(int i = 0; i<Table.length(); i++)
                    {
                        PushMsgModel pushMsgModel = new PushMsgModel();
                        JSONObject jsonObject = Table.getJSONObject(i);
                        pushMsgModel.setID(jsonObject.getString("ID"));
                        pushMsgModel.setMessageDate(jsonObject.getString("MessageDate"));
                        pushMsgModel.setPartnerID(jsonObject.getString("PartnerID"));
                        pushMsgModel.setMessageSubject(jsonObject.getString("MessageSubject"));
                        pushMsgModel.setMessageBody(jsonObject.getString("MessageBody"));
                        // Insertion order doesn't matter here because the whole list is sorted by
                        // date further down.
                        PushMsgList.add(0,pushMsgModel);
                        // A non-numeric ID throws NumberFormatException, which skips the rest of
                        // this method through the catch.
                        array_id.add(Integer.valueOf(jsonObject.getString("ID")));
                    }
                    // Table is non-empty here, so array_id holds at least one ID; for IDs 12, 15
                    // and 14, 15 is stored as "max_id".
                    id_max=Collections.max(array_id);
                    db.putInt("max_id", id_max);

                    db.putList("array_list", msgList);
                    emptyMessageTextView.setVisibility(View.GONE);
                    if(PushMsgList.size()>0)
                    {
                        Gson gson = new GsonBuilder().create();
                        String json = gson.toJson(PushMsgList);
                        // Caching the merged list lets the next launch start from these messages
                        // before adding whatever the service returns.
                        db.putString("messageList", json);

                    }


                }

                if(PushMsgList.size() == 0)
                {
                    emptyMessageTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyMessageTextView.setVisibility(View.GONE);
                    // newest messages first
                    Collections.sort(PushMsgList, new Comparator<PushMsgModel>() {
                        @Override
                        public int compare(PushMsgModel m1, PushMsgModel m2) {
                            // Dates that fail to parse count as 0, so they sort after every parsed
                            // date; "Mar 6 2024 9:00AM" comes before "Mar 5 2024 3:07PM" because
                            // its millisecond value is larger.
                            long milliseconds1 = convertStringToDate(m1.getMessageDate());
                            long milliseconds2 = convertStringToDate(m2.getMessageDate());

                            if (milliseconds1 > milliseconds2) {
                                return -1;
                            } else if (milliseconds1 < milliseconds2) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    pushMsgAdapter = new PushMsgAdapter(getApplicationContext(), PushMsgList);
                    lv_pushmsg.setAdapter(pushMsgAdapter);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }



        }

        private long convertStringToDate(String NodeDate) {
            // Matches dates such as "Mar 5 2024 3:07PM"; the server sends English month names
            // whatever the device's language.
            String pattern = "MMM d yyyy h:mma";
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            try {
                Date date = format.parse(NodeDate);
                return date.getTime();
            } catch (Exception e) {
                // Any parse failure, including a null date string, gives 0.
                return 0;
            }
        }

    }



}
