/*
 * A manual run of the app under Robolectric. It launches the activity through Host and waits until
 * servers load or an alert appears. It then prints the connect label and every item in both
 * spinners, and draws the window into a PNG file.
 */
package com.ixvoro.freevpn2021;

import org.robolectric.shadows.ShadowDialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvoro.freevpn2021.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, against the server API of the
 * "server.api.url" setting; prints what the screen shows and saves it as target/screen.png.
 * Not part of the test run: mvn test -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.<MainActivity>launch().get();
        Spinner countries = activity.findViewById(R.id.spinner_countreis);
        Spinner servers = activity.findViewById(R.id.spinner_vpns);
        // Either outcome ends the wait: a filled server spinner, or an AlertDialog such as the
        // failed-fetch one. If neither comes, idleUntil gives up after 10 s and the listing prints
        // whatever is there.
        Host.idleUntil(() -> servers.getCount() > 0 || ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        System.out.println("Label: " + ((TextView) activity.findViewById(R.id.play)).getText());
        for (int i = 0; i < countries.getCount(); i++) {
            System.out.println("Country: " + countries.getItemAtPosition(i));
        }
        for (int i = 0; i < servers.getCount(); i++) {
            System.out.println("  Server: " + servers.getItemAtPosition(i));
        }
        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode gives the decor view a real size and real drawing, so the bitmap
        // holds the rendered screen. The target directory must already exist, or the
        // FileOutputStream below throws.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
