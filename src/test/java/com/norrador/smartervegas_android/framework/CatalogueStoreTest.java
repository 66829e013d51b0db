/*
 * Checks round trips from server-shaped JSON through the model parsers into the local database and
 * back out through the static model lookups, each of which takes the Robolectric application
 * context. Each database test parses a JSON literal with Gson's JsonParser and a model parser,
 * writes the result through the SmarterVegasDbHelper singleton, and reads it back by type, id or
 * hash. The schedule test builds vouchers from JSON alone and compares isScheduledNow against the
 * current wall clock in America/Los_Angeles. Statics are reset after every test.
 */
package com.norrador.smartervegas_android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.google.gson.JsonParser;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.parsers.CategoryItemParser;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.parsers.VoucherInstanceParser;
import com.norrador.smartervegas_android.framework.parsers.VoucherParser;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import com.norrador.smartervegas_android.TestUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.ServerTestRunner;
import org.robolectric.RuntimeEnvironment;

/** N08: a catalogue item from the server's JSON is parsed, stored in the local database and read back by type. */
@RunWith(ServerTestRunner.class)
public class CatalogueStoreTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, whether the test passed or failed.
        TestUtil.resetStatics();
    }

    @Test
    public void hotelParsedStoredAndReadBackByType() {
        Context context = RuntimeEnvironment.getApplication();
        CategoryItem item = new CategoryItemParser().parseToSingle(JsonParser.parseString(
                "{\"id\":4101,\"name\":\"Bellagio\",\"blockHash\":\"h1\",\"isPartial\":false,"
                        + "\"latitude\":36.1126,\"longitude\":-115.1767}").getAsJsonObject());
        SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
        // The row is stored under the HOTEL category type, and the reads below look it up by
        // Hotel.class, by id 4101 and by the JSON's blockHash.
        db.insertCategoryItemRow(item, AppConstants.kCategoryType.HOTEL);

        assertTrue(db.existsCategoryWithId(4101));
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);
        assertEquals(1, hotels.size());
        assertEquals("Bellagio", hotels.get(0).getName());
        // The JSON sets isPartial to false and blockHash to "h1", so this one stored row is the
        // expected single non-partial item for that hash.
        assertEquals(1, CategoryItem.getNonPartialCountForHash(context, "h1"));
    }

    /** N08: a claimed voucher instance from the server is parsed, stored, read back, and updated when redeemed. */
    @Test
    public void voucherInstanceParsedStoredAndUpdatedOnRedeem() {
        Context context = RuntimeEnvironment.getApplication();
        SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
        String json = "{\"hash\":\"vi-1\",\"voucherId\":\"v-free-show\",\"manualCode\":\"ABC123\",\"status\":\"claimed\","
                + "\"purchasedAt\":\"2026-01-02T03:04:05Z\"}";
        // The instance is keyed by its hash "vi-1", which is the id that getForId uses below.
        db.insertVoucherInstanceRow(new VoucherInstanceParser().parseToSingle(JsonParser.parseString(json).getAsJsonObject()));
        VoucherInstance stored = VoucherInstance.getForId(context, "vi-1");
        assertEquals("v-free-show", stored.getVoucherId());
        assertEquals("ABC123", stored.getManualCode());
        assertTrue(stored.isClaimed());

        // Replacing "claimed" with "redeemed" changes only the status and keeps hash vi-1, so the
        // update must rewrite the existing row; the size check of 1 shows that no second row was
        // added.
        db.updateVoucherInstanceRow(new VoucherInstanceParser().parseToSingle(JsonParser.parseString(
                json.replace("claimed", "redeemed")).getAsJsonObject()));
        assertEquals(1, VoucherInstance.getAll(context).size());
        assertTrue(VoucherInstance.getForId(context, "vi-1").isRedeemed());
    }

    /** A weekday schedule is read in Las Vegas time: today's Pacific weekday inside the window is on, else off. */
    @Test
    public void weekdayScheduleFollowsPacificTime() {
        ZonedDateTime vegas = ZonedDateTime.now(ZoneId.of("America/Los_Angeles"));
        // DayOfWeek numbers Monday 1 to Sunday 7, and value % 7 + 1 shifts this to Sunday 1 to
        // Saturday 7: Sunday 7 becomes 1 and Monday 1 becomes 2. The value other is the following
        // day in that numbering and wraps Saturday 7 to 1, so it never equals today.
        int today = vegas.getDayOfWeek().getValue() % 7 + 1, other = today % 7 + 1;   // Calendar: Sunday = 1
        // The time is encoded as an HHMM integer to match the schedule's from and to values, for
        // example 9:05 pm becomes 21 * 100 + 5 = 2105.
        int now = vegas.getHour() * 100 + vegas.getMinute();
        // The test expects a 0 to 0 window to count as on at any hour of a listed day, and as off
        // on any other day.
        assertTrue(scheduled("[" + today + "]", 0, 0));
        assertFalse(scheduled("[" + other + "]", 0, 0));
        // A window that starts at the current minute is expected to be on, and one that starts a
        // minute later is expected to be off, so the start bound is inclusive.
        assertTrue(scheduled("[" + today + "]", now, 2400));
        assertFalse(scheduled("[" + today + "]", now + 1, 2401));
    }

    /**
     * The voucher JSON holds only an id and a weekday schedule, so the result depends on the
     * schedule alone; days is a JSON array literal such as "[3]".
     */
    private static boolean scheduled(String days, int from, int to) {
        Voucher v = new VoucherParser().parseToSingle(JsonParser.parseString("{\"_id\":\"v\",\"schedule\":{\"type\":\"weekday\","
                + "\"days\":" + days + ",\"time\":{\"from\":" + from + ",\"to\":" + to + "}}}").getAsJsonObject());
        return v.isScheduledNow();
    }
}
