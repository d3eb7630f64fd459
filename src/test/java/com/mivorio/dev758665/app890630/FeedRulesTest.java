/*
 * Checks two rules the feed screens use: DateUtils reading dates and writing ages, and the
 * channels provider returning the existing row when a channel with the same link is inserted
 * again.
 */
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

    /** RssFeedTest's feeds hold the other formats. */
    @Test
    public void aDateWithoutDayNameOrSecondsParsesOthersAreNullAndAgesReadAsText() {
        // 05:00 EST is 10:00 UTC, so the zoneless form must be read as UTC for the two to match;
        // text that is no date gives null.
        Date instant = DateUtils.parseDate("2024-01-02 10:00:00");
        assertEquals(instant, DateUtils.parseDate("02 Jan 2024 05:00 EST"));
        assertNull(DateUtils.parseDate("yesterday"));
        // Two hours and one minute read as 2 hours: the extra minute is dropped.
        assertEquals("2 hours ago", DateUtils.formatRelativeDate(instant, new Date(instant.getTime() + 2 * 3600000L + 60000L)));
    }

    @Test
    public void insertingAChannelWhoseLinkExistsReturnsThatRow() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "http://a/feed");
        values.put("link", "http://a/feed");

        Uri first = cr.insert(FeedContract.ChannelsContract.CONTENT_URI, values);
        values.put("title", "Other title");
        // A second insert with the same link but a new title returns the first row's Uri; only a
        // new link makes a new row.
        assertEquals(first, cr.insert(FeedContract.ChannelsContract.CONTENT_URI, values));
        values.put("link", "http://b/feed");
        assertNotEquals(first, cr.insert(FeedContract.ChannelsContract.CONTENT_URI, values));
    }
}
