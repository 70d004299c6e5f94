/*
 * Runs the wallpaper end to end for 1300 frames, about 20.8 s of shadow clock at 16 ms a frame,
 * and prints each new last page of the timeline. It then destroys the engine, opens the settings
 * activity and prints each entry's title and summary. It asserts nothing; the printed lines are
 * its result.
 */
package com.cysarex.photoWall;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.cysarex.photoWall.PhotoLayouter.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts PhotoWall in its host, Robolectric: the wallpaper service with its engine made visible
 * and the GL thread's part played on the engine's own renderer for a few pages, then the settings
 * screen. Run: mvn test -Dtest=PhotoWallRun
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallRun {

    @Test
    public void run() {
        Host host = new Host();
        int lastPageId = -1;
        for (int frame = 0; frame < 1300; frame++) {
            host.frames(1);
            Page page = Host.lastPage();
            // lastPageId starts at -1, so the first page found is printed.
            if (page != null && page.getId() != lastPageId) {
                lastPageId = page.getId();
                System.out.println("Page at frame " + frame + ": " + Host.describe(page));
            }
        }
        host.engine.onDestroy();

        PhotoWallSettingsActivity settings = Robolectric.buildActivity(PhotoWallSettingsActivity.class)
                .setup().windowFocusChanged(true).get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            System.out.println("Setting: " + preference.getTitle() + " - " + preference.getSummary());
        }
    }
}
