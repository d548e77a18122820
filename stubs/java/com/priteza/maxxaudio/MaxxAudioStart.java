package com.priteza.maxxaudio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.priteza.maxxservice.MaxxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The device's part of the start, with Robolectric as the host: installs the service stand-in,
 * launches MaxxAudioActivity as a phone would, prints the app's log and draws its window into
 * target/MaxxAudio.png, then opens the advanced page and draws it into
 * target/MaxxAudio-advanced.png.
 * Run with: mvn test -Dtest=MaxxAudioStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaxxAudioStart
{
    @Test
    public void start() throws Exception
    {
        ShadowLog.stream = System.out;
        MaxxService.Install(RuntimeEnvironment.getApplication());

        ActivityController<MaxxAudioActivity> controller = Robolectric.buildActivity(MaxxAudioActivity.class).setup();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        draw(controller.get(), "target/MaxxAudio.png");

        // the advanced page, with the EQ curve
        controller.get().findViewById(R.id.open_advanced_view_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        draw(controller.get(), "target/MaxxAudio-advanced.png");
    }

    private static void draw(Activity activity, String fileName) throws Exception
    {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(fileName))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
