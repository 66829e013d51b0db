/*
 * Lists the user's saved payment cards and lets one be chosen as the default. loadData shows a
 * spinner while getBraintreePaymentMethods runs, then hands each "creditCards" entry to
 * PaymentMethodsAdapter; a failed fetch shows an empty list. The adapter reports a tap through
 * didSelectPaymentMethod, which sends the choice to the server. When the server reports success,
 * the screen marks its result RESULT_OK and reloads the list, and that result reaches the caller
 * when the screen closes.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.adapters.PaymentMethodsAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodsActivity extends BaseSVGActivity implements PaymentMethodsAdapter.PaymentMethodsAdapterListener {

    /**
     * Replaced by a fresh list on each fetch rather than cleared in place; the new list reaches
     * the adapter through refreshList.
     */
    List<JsonObject> items;
    ListView listView;
    PaymentMethodsAdapter adapter;

    View addButton;
    View spinner;

    public static final int REQUEST_CODE = 21318;
    public static final int BRAINTREE_REQUEST_CODE = 31112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);

        addButton = findViewById(R.id.activity_payment_methods_add_button);
        spinner = findViewById(R.id.activity_payment_methods_spinner);
        listView = (ListView) findViewById(R.id.activity_payment_methods_list_view);
        items = new ArrayList<>();

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.activity_payment_methods_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPaymentMethod();
            }
        });

        load();

    }

    protected void addPaymentMethod() {
    }

    protected void load() {

        // load() runs once, from onCreate. Calling it again would build a second adapter and add
        // another footer.
        adapter = new PaymentMethodsAdapter(this, items);
        adapter.setListener(this);
        listView.setAdapter(adapter);

        // Adds an empty plain View as the list's footer.
        View footerView = new View(this);
        listView.addFooterView(footerView);

        loadData();
    }

    protected void loadData() {

        // Both callbacks below undo these three visibility changes, so the spinner goes away after
        // either a response or a failure.
        addButton.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        Api.getService().getBraintreePaymentMethods(new TAction<JsonObject>() {
            @Override
            public void execute(JsonObject response) {

                addButton.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);

                JsonArray creditCards = response.get("creditCards").getAsJsonArray();
                items = new ArrayList<>();
                for (JsonElement jsonElement : creditCards) {
                    items.add(jsonElement.getAsJsonObject());
                }
                adapter.refreshList(items);
            }
        }, new Action() {
            @Override
            public void execute() {

                addButton.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);

                // On failure the list is shown empty, with no error message.
                items = new ArrayList<>();
                adapter.refreshList(items);
            }
        });

    }

    @Override
    public void didSelectPaymentMethod(String imageUrl) {

        // The string handed up by the adapter is passed on unchanged to setBraintreePaymentMethod.
        Api.getService().setBraintreePaymentMethod(imageUrl, new TAction<JsonObject>() {
            @Override
            public void execute(JsonObject responseBody) {
                // Expects an "isSuccess" boolean in the response; false leaves both the result and
                // the list unchanged.
                Boolean success = responseBody.get("isSuccess").getAsBoolean();
                if (success) {
                    // RESULT_OK stays set for the rest of this screen's life, so PaymentActivity
                    // reloads when the user later closes this screen.
                    setResult(RESULT_OK);
                    loadData();
                }
            }
        }, new Action() {
            @Override
            public void execute() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Slides down, mirroring the slide up from the bottom in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

}
