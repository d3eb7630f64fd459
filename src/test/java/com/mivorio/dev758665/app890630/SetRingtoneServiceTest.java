package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the audio screens start it, with a track of a playlist's assets. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.mivorio.dev758665.app890630.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();

    private TestMediaStore mediaStore;

    @Before
    public void registerMediaStore() {
        mediaStore = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @After
    public void closeMediaStore() {
        mediaStore.shutdown();
    }

    /** Hands the service the intent setSoundForItem starts it with; returns the broadcasts it sent. */
    private List<String> setSound(String file, int type) throws Exception {
        final List<String> sent = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent broadcast) {
                String message = broadcast.getStringExtra(PREFIX + "ERROR_MESSAGE");
                sent.add(broadcast.getAction().substring(PREFIX.length()) + (message == null ? "" : " " + message));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Low tone", "", AudioItem.Source.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio463047");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return sent;
    }

    @Test
    public void eachSoundTypeDefaultsToAMediaStoreCopyOfTheAsset() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals("[RINGTONE_SET]", setSound("tone_low.wav", types[i]).toString());
            TestMediaStore.assertDefaultHoldsAsset(context, types[i], "Audio463047/tone_low.wav");
        }
    }

    @Test
    public void aMissingAssetEndsWithErrorAndSetsNothing() throws Exception {
        assertEquals("[ERROR java.io.FileNotFoundException: Audio463047/no_such_tone.wav]",
                setSound("no_such_tone.wav", RingtoneManager.TYPE_NOTIFICATION).toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
