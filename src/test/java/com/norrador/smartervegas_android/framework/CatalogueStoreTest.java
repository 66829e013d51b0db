package com.norrador.smartervegas_android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.google.gson.JsonParser;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.parsers.CategoryItemParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.ServerTestRunner;
import org.robolectric.RuntimeEnvironment;

/** N08: a catalogue item from the server's JSON is parsed, stored in the local database and read back by type. */
@RunWith(ServerTestRunner.class)
public class CatalogueStoreTest {

    @Test
    public void hotelParsedStoredAndReadBackByType() {
        Context context = RuntimeEnvironment.getApplication();
        CategoryItem item = new CategoryItemParser().parseToSingle(JsonParser.parseString(
                "{\"id\":4101,\"name\":\"Bellagio\",\"blockHash\":\"h1\",\"isPartial\":false,"
                        + "\"latitude\":36.1126,\"longitude\":-115.1767}").getAsJsonObject());
        SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(context);
        db.insertCategoryItemRow(item, AppConstants.kCategoryType.HOTEL);

        assertTrue(db.existsCategoryWithId(4101));
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);
        assertEquals(1, hotels.size());
        assertEquals("Bellagio", hotels.get(0).getName());
        assertEquals(1, CategoryItem.getNonPartialCountForHash(context, "h1"));
    }
}
