/*
 * Lists the vouchers for one category, taken from the "categoryId" intent extra. It first logs a
 * view event naming the category's type, name and id. The vouchers loaded for that category are
 * then filtered in place and handed to the adapter.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.ui.adapters.VouchersAdapter;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class CategoryVouchersActivity extends BaseSVGActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_vouchers);
        // Falls back to -1 when the extra is missing; that id is still passed to both lookups
        // below.
        int categoryId = getIntent().getIntExtra("categoryId", -1);

        CategoryItem categoryItem = CategoryItem.getForId(this, categoryId);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", "Existing Vouchers For Category Item");
        // categoryItem is dereferenced without a null check, so getForId must find an item for the
        // id.
        metadata.addProperty("categoryType", categoryItem.getCategoryItemTypeString());
        metadata.addProperty("categoryName", categoryItem.getName());
        metadata.addProperty("categoryId", categoryItem.getCategoryId());
        Logger.defaultInstance().logEvent("view", metadata);

        final List<Voucher> vouchers = Voucher.getAllValidAndActiveForCategoryId(this, categoryId);

        // Drops region-hidden vouchers that have not been unlocked, and any voucher not scheduled
        // for now. Unlike the all-vouchers list, vouchers with a mission id are kept here.
        CollectionUtils.filter(vouchers, new Predicate() {
            @Override
            public boolean evaluate(Object arg0) {
                Voucher v = ((Voucher)arg0);
                if(v.isRegionHidden() && !v.hasBeenRegionUnlocked())
                    return false;

                return v.isScheduledNow();
            }
        });

        VouchersAdapter vouchersAdapter = new VouchersAdapter(this, vouchers);
        ListView listView = (ListView) findViewById(R.id.activity_category_vouchers_list_view);
        listView.setAdapter(vouchersAdapter);
    }
}
