package com.pelveren.lercenker.main.view;

import static com.pelveren.lercenker.main.view.ShellScreens.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.InitializationProvider;

import com.pelveren.lercenker.R;
import com.pelveren.standin.camera.StandInCamera;
import com.pelveren.standin.network.ShadowCellularNetwork;
import com.pelveren.standin.update.StandInUpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (see README), not a test: the app from its manifest's launcher, with the stand-in
 * camera and update server running. A first start as a person goes through it (splash, Home and
 * the consent dialog, consent, storage access, the settings tab, the camera button, the camera's
 * live view over the current Wi-Fi and its files), then a second start that finds an update.
 * Each screen shown is written as a PNG to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowCellularNetwork.class)
public class AppStart {

    /**
     * Last element is the top of the back stack.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * Incremented before each file is named, so the first screen is 01.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        StandInCamera camera = StandInCamera.getInstance();
        // The camera is reset and then given two videos and a photo on TF, so the camera-files
        // screen has rows to show.
        camera.reset();
        camera.addVideo(StandInCamera.TF, 5);
        camera.addVideo(StandInCamera.TF, 8);
        camera.addPhoto(StandInCamera.TF);
        StandInUpdateServer updateServer = StandInUpdateServer.start();
        updateServer.publish("1", "Trail Hunter", "1.2.0", "Faster downloads from the camera.",
                "从相机下载更快。", "從相機下載更快。");
        // The previous property value is kept so finally can restore it even when a step fails.
        String machineServer = System.setProperty("lercenker.update.server", updateServer.getBaseUrl());
        try {
            // What androidx.startup does in a real process: ProcessLifecycleOwner follows the app.
            Robolectric.setupContentProvider(InitializationProvider.class, app().getPackageName() + ".androidx-startup");
            // The manifest's launcher intent, so the first activity is whatever the app declares
            // rather than a class chosen here.
            Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());

            shoot(open(launcher), "splash");
            Activity home = open(nextStartedActivity(4000));
            shoot(home, "home-consent");
            // Accepts the consent dialog; idle() then runs what the click posted before
            // permissions are answered.
            shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            answerPermissions(home, true);
            shoot(home, "home-files");
            tap(home, R.id.home_tab_setting);
            shoot(home, "home-settings");
            tap(home, R.id.home_device_btn);
            Activity connection = open(nextStartedActivity(0));
            shoot(connection, "connection");
            // "Already on the camera's Wi-Fi? Go to preview": the link in the text.
            TextView goDevice = connection.findViewById(R.id.connection_go_device_tv);
            ((Spanned) goDevice.getText()).getSpans(0, goDevice.length(), ClickableSpan.class)[0].onClick(goDevice);
            Activity preview = open(nextStartedActivity(10_000));
            // Shooting waits until the preview has actually connected to the camera.
            waitFor(() -> StandInCamera.getInstance().isConnected());
            shoot(preview, "preview");
            tap(preview, R.id.preview_operation_media_file);
            Activity cameraFiles = open(nextStartedActivity(10_000));
            // Shooting waits until the file list has rendered at least one name.
            waitFor(() -> !shownTexts(cameraFiles, R.id.tv_file_item_name).isEmpty());
            shoot(cameraFiles, "camera-files");
            // Destroys every activity, top first, so the second launch starts with an empty stack
            // and open() finds nothing below it.
            while (!running.isEmpty()) {
                running.remove(running.size() - 1).pause().stop().destroy();
            }

            shoot(open(launcher), "splash-second-start");
            // Runs the services that the second start asked for before the network appears, so a
            // service is there to react to it.
            runStartedServices();
            networkComesUp();
            shoot(open(nextStartedActivity(4000)), "home-update");
        } finally {
            // Always stops the server and restores the property, so later code in the same process
            // does not point at a dead server.
            updateServer.stop();
            System.setProperty("lercenker.update.server", machineServer);
        }
    }

    /** Opens the activity the intent names, as the system does: the one below pauses and stops. */
    private Activity open(Intent intent) throws Exception {
        // The intent must name a component explicitly; asSubclass fails for a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = running.isEmpty() ? null : running.get(running.size() - 1);
        if (below != null) {
            // The lower activity pauses before the new one is created, matching the system's
            // order: old pause, new create and resume, old stop.
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        if (below != null) {
            below.stop();
            // An activity that finished itself while the next one started, such as a splash, is
            // destroyed and dropped so it never becomes the top again.
            if (below.get().isFinishing()) {
                running.remove(below);
                below.destroy();
            }
        }
        // Lets posted work from the new activity's start run before the caller looks at it.
        idle();
        return controller.get();
    }

    /** Draws the screen, with its dialogs over it, into target/start/NN-name.png. */
    private void shoot(Activity activity, String name) throws Exception {
        // Settles pending layout and drawing so the decor view has its final size.
        idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // The dim layer is drawn at most once, however many dialogs are showing.
        boolean dimmed = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.getWindow().getDecorView();
            // Skips dialogs that were dismissed or never laid out, whose zero width would
            // mis-centre them.
            if (dialog.isShowing() && window.getWidth() > 0) {
                if (!dimmed) {
                    // Black at alpha 110 of 255, about 43% opacity, over the whole screen.
                    canvas.drawColor(Color.argb(110, 0, 0, 0));
                    dimmed = true;
                }
                canvas.save();
                // Centres the dialog: at w360dp xhdpi the screen is 720 px wide, so a 600 px
                // dialog is shifted (720 − 600) / 2 = 60 px right.
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // For example the third shot, "home-files", becomes target/start/03-home-files.png.
        File file = new File("target/start", String.format("%02d-%s.png", ++shots, name));
        // The result is ignored because the directory already exists after the first shot.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + activity.getClass().getSimpleName() + ": " + file);
    }
}
