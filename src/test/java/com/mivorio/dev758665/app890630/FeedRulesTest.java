package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The rules the feed screens rest on: feed dates and the channel insert-or-get. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    @Test
    public void feedDatesOfEachFormatParseToTheSameInstant() {
        long instant = DateUtils.parseDate("2024-01-02 10:00:00").getTime();

        for (String feedDate : new String[] { "Tue, 02 Jan 2024 10:00:00 GMT", "Tue, 2 Jan 2024 11:00:00 +0100",
                "02 Jan 2024 05:00 EST", "2024-01-02T10:00:00Z", "2024-01-02T11:00:00.250+01:00" }) {
            assertEquals(feedDate, instant, DateUtils.parseDate(feedDate).getTime() / 1000 * 1000);
        }
        assertEquals(DateUtils.getCurrentDateString(), DateUtils.formatDate(DateUtils.parseDate(DateUtils.getCurrentDateString())));
        assertNull(DateUtils.parseDate("yesterday"));
        assertEquals("2 hours ago", DateUtils.formatRelativeDate(new Date(instant), new Date(instant + 2 * 3600000L + 60000L)));
    }

    @Test
    public void insertingAChannelWhoseLinkExistsReturnsThatRow() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "http://a/feed");
        values.put("link", "http://a/feed");

        Uri first = cr.insert(FeedContract.ChannelsContract.CONTENT_URI, values);
        values.put("title", "Other title");
        assertEquals(first, cr.insert(FeedContract.ChannelsContract.CONTENT_URI, values));
        values.put("link", "http://b/feed");
        assertNotEquals(first, cr.insert(FeedContract.ChannelsContract.CONTENT_URI, values));
    }
}
