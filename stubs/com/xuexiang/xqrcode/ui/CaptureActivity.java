// Stand-in for XQRCode's QR scanner screen (its camera is a device): see the class comment below.
package com.xuexiang.xqrcode.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.qrcode.QrDecoder;

/**
 * Stand-in for XQRCode's QR scanner screen (its camera is a device). The image file camera.png in
 * the app's files directory plays the camera's picture: the project's QrDecoder reads it, and the
 * screen finishes with result_type 1 and result_data (the code's text), or result_type 2 when the
 * picture holds no code.
 */
public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent().putExtra("result_type", 2);
        try {
            byte[] image = Files.readAllBytes(new File(getFilesDir(), "camera.png").toPath());
            Bitmap picture = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (picture != null) {
                int[] pixels = new int[picture.getWidth() * picture.getHeight()];
                picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
                RGBLuminanceSource source = new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels);
                String text = new QrDecoder().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                result.putExtra("result_type", 1).putExtra("result_data", text);
            }
        } catch (IOException | ReaderException noCode) {
            // no picture or no code in it: result_type stays 2
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
