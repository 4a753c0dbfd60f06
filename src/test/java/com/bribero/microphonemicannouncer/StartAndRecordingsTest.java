/*
 * Checks the start screen's two buttons and the recordings list. The recordings tests create files
 * under external storage in a folder named after the app, then read the names back from the list's
 * adapter. The nested file shows that subfolders are searched and that only bare file names are
 * listed.
 */
package com.bribero.microphonemicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndRecordingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startScreenButtonsOpenBluetoothAndRecordings() {
        Activity start = Robolectric.buildActivity(COM_BRIBERO_StartActivity.class).setup().get();
        start.findViewById(R.id.start_bluetooth).performClick();
        assertEquals(COM_BRIBERO_BluetoothActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.start_recordings).performClick();
        assertEquals(COM_BRIBERO_MyRecordings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void recordingsListsAllFilesWithBannerSizedFromAdSize() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        // mkdirs also creates the app folder itself. Asserting its result makes sure the files go
        // into a tree that did not exist before.
        assertTrue(new File(folder, "talks").mkdirs());
        for (String name : Arrays.asList("a.mp3", "b.mp3", "talks/c.mp3")) {
            assertTrue(new File(folder, name).createNewFile());
        }
        Activity recordings = Robolectric.buildActivity(COM_BRIBERO_MyRecordings.class).setup().get();
        List<String> names = names(recordings);
        // Sorting makes the check independent of the order in which the screen lists the files.
        names.sort(null);
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), names);
        assertEquals(150, recordings.findViewById(R.id.layADs).getLayoutParams().height);

        recordings.findViewById(R.id.back).performClick();
        assertTrue(recordings.isFinishing());
    }

    @Test
    public void recordingsWithoutFolderShowsEmptyList() {
        Activity recordings = Robolectric.buildActivity(COM_BRIBERO_MyRecordings.class).setup().get();
        assertEquals(0, names(recordings).size());
    }

    private static List<String> names(Activity recordings) {
        // Reads items straight from the adapter, so the check does not depend on rows being laid
        // out.
        ListAdapter adapter = ((ListView) recordings.findViewById(R.id.recycleriew)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }
}
