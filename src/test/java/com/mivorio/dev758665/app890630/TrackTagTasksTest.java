package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackTagTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void assetInfoTaskReadsTheTagsOfTheAssetsPart() throws Exception {
        File file = folder.newFile("tracks.bin");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        tag(DataSource.toDataSource(afd.getFileDescriptor(), 16, 32));

        final TrackInfo[] result = new TrackInfo[1];
        AssetInfoTask task = new AssetInfoTask(trackInfo -> result[0] = trackInfo);
        task.execute(afd);
        finish(task);

        assertTagged(result[0]);
    }

    @Test
    public void fileInfoTaskReadsTheTagsOfAFileUri() throws Exception {
        tag(DataSource.toDataSource("/sdcard/Music/tune.mp3"));

        final TrackInfo[] result = new TrackInfo[1];
        FileInfoTask task = new FileInfoTask(trackInfo -> result[0] = trackInfo);
        task.execute("file:///sdcard/Music/tune.mp3");
        finish(task);

        assertTagged(result[0]);
    }

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static void assertTagged(TrackInfo info) {
        assertEquals(Arrays.asList("Tune", "Artist", "Album", "1999"),
                Arrays.asList(info.getSongTitle(), info.artist, info.album, info.year));
    }

    private static void finish(InfoLoaderTask<?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
