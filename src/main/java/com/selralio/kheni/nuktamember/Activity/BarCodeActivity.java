package com.selralio.kheni.nuktamember.Activity;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selralio.kheni.nuktamember.Barcode.Code128;
import com.selralio.kheni.nuktamember.R;
import com.selralio.kheni.nuktamember.Util.TinyDB;

public class BarCodeActivity extends AppCompatActivity {

    TinyDB db;
    String cardnumber;

    Toolbar toolbar;
    TextView toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code);

        db=new TinyDB(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar_title = findViewById(R.id.toolbar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar_title.setText("LoyaltyCard");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The card number is stored by the login flow under "cardnumber"; before a successful
        // login it reads as "" and is passed to the barcode as is.
        cardnumber=db.getString("cardnumber");

        drawBarcode();
        Applyfont();

    }

    /**
     * Renders the stored card number as a Code128 barcode at 680x300 pixels into the
     * code128_barcode view.
     */
    private void drawBarcode() {
        //Get the bitmap for the specific text string
        Code128 code128 = new Code128(this);
        code128.setData(cardnumber);

        //Getting the bitmap - 680x300 size
        Bitmap bitmap = code128.getBitmap(680, 300);

        //Set the bitmap to ImageView View
        ImageView image = findViewById(R.id.code128_barcode);
        image.setImageBitmap(bitmap);
    }

    /**
     * Loads the font asset on every call; the asset path must match the file name exactly,
     * including the space.
     */
    void Applyfont() {
        Typeface face=Typeface.createFromAsset(getAssets(),
                "font/AmpleSoft Medium.otf");
        toolbar_title.setTypeface(face);
    }
}
