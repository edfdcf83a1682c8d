/*
 * The bitmap is cleared to white first, then ZXing's Code128Writer encodes the text at the
 * requested size and each dark column of its matrix is painted black from top to bottom.
 */
package com.selralio.kheni.nuktamember.Barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/** Draws a text as a Code 128 barcode, black bars on white; an empty text gives a white image. */
public class Code128 {

    private String data = "";

    public Code128(Context context) {
    }

    public void setData(String data) {
        this.data = data;
    }

    public Bitmap getBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (data == null || data.isEmpty()) {
            return bitmap;
        }
        BitMatrix bars;
        try {
            bars = new Code128Writer().encode(data, BarcodeFormat.CODE_128, width, height);
        } catch (WriterException e) {
            // Text the writer cannot encode surfaces as an unchecked IllegalArgumentException, so
            // callers need no try block.
            throw new IllegalArgumentException(e);
        }
        for (int x = 0; x < width; x++) {
            // A one-dimensional code has the same value down each column, so row 0 decides the
            // whole column.
            if (bars.get(x, 0)) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }
}
