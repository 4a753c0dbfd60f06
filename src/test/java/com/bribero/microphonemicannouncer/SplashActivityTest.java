package com.bribero.microphonemicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchShowsLogoAndCyclesFrames() {
        System.setProperty("config.url", "http://127.0.0.1:1/");
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        COM_BRIBERO_SplashActivity splash = Robolectric.buildActivity(COM_BRIBERO_SplashActivity.class).setup().get();
        ImageView logo = splash.findViewById(R.id.txtlogo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.p1, shadowOf(logo.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.p2, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
