/*
 * Renders the first screen to a PNG without a device. It builds ItemListActivity, measures, lays
 * out and draws its decor view into a 1280×800 bitmap. It then draws any showing dialog's own
 * window centred on top, since a dialog is not part of the activity's view tree.
 */
package com.cyrobex.tdlink.cs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import gateway.GatewayStandIn;

/**
 * The start (README): launches the launcher activity through its lifecycle under Robolectric with the gateway
 * stand-in running and saves the screen as target/start.png. It asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the activity and stopped in finally, even if drawing fails.
        GatewayStandIn gateway = GatewayStandIn.start();
        AppHost.bindRealServices();
        try {
            ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            View screen = activity.getWindow().getDecorView();
            // 1280×800 pixels match the w1280dp-h800dp qualifiers at mdpi, where one dp is one
            // pixel.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1280, 800);
            Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // NATIVE graphics mode lets draw put real pixels into the bitmap.
            screen.draw(canvas);
            // A dialog (the EULA at a first start) has a window of its own: it is drawn on top, centred.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // AT_MOST caps the dialog at 1000×760, so it fits inside the screen with a margin.
                window.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                // Centres the dialog on the screen: a 600×400 window is moved by (340, 200).
                canvas.translate((1280 - window.getWidth()) / 2f, (800 - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target directory does not exist. Quality 100 has no effect for PNG, which is
            // lossless.
            try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            gateway.stop();
        }
    }
}
