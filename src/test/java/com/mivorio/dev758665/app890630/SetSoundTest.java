/*
 * Runs, on each of the four audio screens, a track row's long-press menu and checks that the
 * chosen sound type's default ends up holding the screen's tone_low.wav asset. setUp registers
 * TestMediaStore, mounts external storage, grants the storage permission and the WRITE_SETTINGS
 * app op, then opens the screen and runs the services it started. choose() long-presses a row,
 * picks a menu entry by its title and runs whatever the pick started. Teardown takes the activity
 * through pause, stop and destroy before the services and the provider are shut down.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/** A track's context menu sets it as a sound type's default through SetRingtoneService, on each audio screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetSoundTest {

    /**
     * The name pattern labels each parameterized run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.AUDIO;
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screenClass;
    private TestMediaStore mediaStore;
    private ActivityController<? extends Activity> controller;
    private DeviceServices services;

    public SetSoundTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        mediaStore = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granted by default; the WRITE_SETTINGS test revokes it before choosing.
        setCanWrite(true);
        services = new DeviceServices();
        controller = Screens.open(screenClass);
        // Runs what opening the screen started, so choose() only handles what the menu pick
        // starts.
        services.run();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        if (services != null)
            services.destroy();
        if (mediaStore != null)
            mediaStore.shutdown();
    }

    /** What Settings.System.canWrite answers: the app op behind the WRITE_SETTINGS grant. */
    private void setCanWrite(boolean granted) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row and picks the entry from the context menu the screen built. */
    private void choose(int row, int entry) throws Exception {
        Screens.row(controller.get(), row).performLongClick();
        // Idling lets the long press build the context menu, which shows as an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // The entry is matched by its title text, not its position, so the menu's order does not
        // matter.
        while (!context.getString(entry).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
            i++;
        }
        // Clicks the found position, passing it as the row id as well.
        items.performItemClick(null, i, i);
        services.run();
    }

    private String asset() {
        // Row 0 on every screen is this asset in the screen's own folder.
        return screenClass.getSimpleName() + "/tone_low.wav";
    }

    @Test
    public void eachEntryMakesTheAssetTrackThatSoundsDefault() throws Exception {
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each pass sets one type from the same row and checks that type's default right after.
        for (int i = 0; i < types.length; i++) {
            choose(0, entries[i]);
            TestMediaStore.assertDefaultHoldsAsset(context, types[i], asset());
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensTheSystemSettings() throws Exception {
        setCanWrite(false);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // Without the grant, the pick shows a support-library AlertDialog asking for the settings
        // permission instead of starting the service.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the system's manage-write-settings screen for a result, with
        // this app's package as its data.
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());

        setCanWrite(true);
        // The grant is restored before the result returns, as if the user allowed it; the screen
        // then goes on with the pending alarm choice.
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_OK, null);
        services.run();
        TestMediaStore.assertDefaultHoldsAsset(context, RingtoneManager.TYPE_ALARM, asset());
    }

    @Test
    public void aLiveStreamIsRefusedAndNothingIsSet() throws Exception {
        // Row 3 is a live stream; the refusal toast names the sound type that could not be set.
        choose(3, R.string.audio_context_menu_notification_sound);
        assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // No intent started during the test targets SetRingtoneService.
        for (Intent started : services.started)
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
