/*
 * Starts SetRingtoneService with an asset name that does not exist under the Audio463047 folder
 * and checks that it sends a single ERROR broadcast carrying the FileNotFoundException text and
 * leaves the default notification sound unset. TestMediaStore is registered under MediaStore's
 * authority, and a local receiver records RINGTONE_SET and ERROR broadcasts. The finally block
 * unregisters the receiver and shuts down the services and provider before the assertions, so
 * cleanup happens even if the run throws.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the audio screens start it, with an asset that is not there (SetSoundTest has the rest). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.mivorio.dev758665.app890630.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aMissingAssetEndsWithErrorAndSetsNothing() throws Exception {
        // Registered under MediaStore.AUTHORITY so the service's media-store calls reach this
        // provider.
        TestMediaStore mediaStore = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        DeviceServices services = new DeviceServices();
        final List<String> sent = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent broadcast) {
                // Strips the prefix, so an ERROR broadcast is recorded as "ERROR " followed by its
                // message.
                sent.add(broadcast.getAction().substring(PREFIX.length()) + " " + broadcast.getStringExtra(PREFIX + "ERROR_MESSAGE"));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        try {
            // The extras match what an audio screen sends: the track as an ASSET item, the folder
            // its asset lives under, and the sound type to set.
            context.startService(new Intent(context, SetRingtoneService.class)
                    .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("no_such_tone.wav", "Low tone", "", AudioItem.Source.ASSET))
                    .putExtra(PREFIX + "AUDIO_FOLDER", "Audio463047")
                    .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
            services.run();
        } finally {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            services.destroy();
            mediaStore.shutdown();
        }

        // The message's path is folder + "/" + file name, which shows the lookup went to
        // Audio463047/no_such_tone.wav.
        assertEquals("[ERROR java.io.FileNotFoundException: Audio463047/no_such_tone.wav]", sent.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
