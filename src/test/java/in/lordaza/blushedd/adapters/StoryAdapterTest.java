package in.lordaza.blushedd.adapters;

import static in.lordaza.blushedd.adapters.StoryAdapter.getDurationText;
import static in.lordaza.blushedd.adapters.StoryAdapter.getViewsText;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StoryAdapterTest {

    private static Date minutesAgo(long minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60000);
    }

    @Test
    public void viewsTextShortensAtEachThreshold() {
        assertEquals("999", getViewsText(999));
        assertEquals("1.0K", getViewsText(1000));
        assertEquals("100K", getViewsText(100000));
        assertEquals("1.0M", getViewsText(1000000));
        assertEquals("10M", getViewsText(10000000));
    }

    @Test
    public void durationTextUsesTheLargestUnitPassed() {
        assertEquals("Just now", getDurationText(new Date(System.currentTimeMillis() - 30000)));
        assertEquals("5 minute(s) ago", getDurationText(minutesAgo(5)));
        assertEquals("1 hour(s) ago", getDurationText(minutesAgo(90)));
        assertEquals("27 day(s) ago", getDurationText(minutesAgo(27 * 1440)));
        // a month is 28 days and a year 12 such months (336 days)
        assertEquals("1 month(s) ago", getDurationText(minutesAgo(29 * 1440)));
        assertEquals("1 year(s) ago", getDurationText(minutesAgo(340 * 1440)));
    }
}
