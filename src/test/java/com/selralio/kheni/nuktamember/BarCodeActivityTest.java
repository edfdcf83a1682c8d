/*
 * Checks that the stored card number is drawn as a Code 128 barcode. barcodeOf can save a card
 * number in TinyDB under "cardnumber", then starts BarCodeActivity through Robolectric and returns
 * the bitmap held by its barcode ImageView. One test decodes that bitmap with ZXing and expects
 * the stored number back. The other stores nothing and expects a blank image.
 */
package com.selralio.kheni.nuktamember;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.selralio.kheni.nuktamember.Activity.BarCodeActivity;
import com.selralio.kheni.nuktamember.Util.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarCodeActivityTest {

    /**
     * A null storedCard skips the write, so the activity finds no card in the fresh test
     * application. Any value must be written before setupActivity so that it is in place when the
     * activity is created and draws its image.
     */
    private Bitmap barcodeOf(String storedCard) {
        if (storedCard != null) {
            new TinyDB(RuntimeEnvironment.getApplication()).putString("cardnumber", storedCard);
        }
        BarCodeActivity activity = Robolectric.setupActivity(BarCodeActivity.class);
        ImageView image = activity.findViewById(R.id.code128_barcode);
        // The cast requires the ImageView to hold a BitmapDrawable; any other drawable throws
        // ClassCastException here.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void storedCardNumberIsDrawnAsCode128() throws Exception {
        Bitmap bitmap = barcodeOf("100200300");
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies every pixel row by row, using the width as the stride, into ARGB ints, the form
        // RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer reduces luminance to black and white before Code128Reader scans it; if
        // no barcode is found, decode throws NotFoundException and the test fails.
        String decoded = new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        assertEquals("100200300", decoded);
    }

    @Test
    public void withoutStoredCardTheImageHasNoBars() {
        Bitmap bitmap = barcodeOf(null);
        // A fixed width of 680 with every pixel of row 150 white shows that no bar crosses the
        // image.
        assertEquals(680, bitmap.getWidth());
        for (int x = 0; x < bitmap.getWidth(); x++) {
            assertEquals(Color.WHITE, bitmap.getPixel(x, 150));
        }
    }
}
