/*
 * Fetches per-category hash and size entries from a JSON reply and hands them to the caller as a
 * list of ModelBlock. On a 2xx reply, onResponse moves parsing onto Api.executorService. The task
 * reads a fixed set of category keys, builds the list, and then posts success with it to the main
 * looper. Non-2xx replies and onFailure errors are logged as "_retrofit" events, and failure is
 * then posted to the main looper. There is no 401 branch, so an unauthorized reply takes the
 * failure path.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.ModelBlock;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlockHashesResponseHandler implements Callback<JsonObject>
{
    /**
     * Receives the parsed list on the main thread. It and failure may each be null, in which case
     * that outcome is skipped.
     */
    private TAction<List<ModelBlock>> success;
    private Action failure;


    public BlockHashesResponseHandler(TAction<List<ModelBlock>> success, Action failure)
    {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response)
    {
        // -- http 2xx
        if (response.isSuccessful())
        {
            // Captured in a final local so that the executor task can read it after onResponse
            // returns.
            final JsonObject res = response.body();
            // Parsing runs as a task on the shared executor, and only the finished result is
            // posted back to the main looper. Between the two hops the task touches no UI state.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The list fixes both which categories are read and their order: 21 keys, from
                    // "attractions" through "vouchers". The output list follows the same order,
                    // one entry per key.
                    List<String> keys = new ArrayList<>();
                    keys.add("attractions");
                    keys.add("hotels");
                    keys.add("museums");
                    keys.add("nightlife");
                    keys.add("restaurants");
                    keys.add("quickbites");
                    keys.add("bowling");
                    keys.add("movietheaters");
                    keys.add("shopping");
                    keys.add("shows");
                    keys.add("tours");
                    keys.add("arenas");
                    keys.add("showrooms");
                    keys.add("stadiums");
                    keys.add("theaters");
                    keys.add("rooms");
                    keys.add("pools");
                    keys.add("spas");
                    keys.add("guides");
                    keys.add("coupons");
                    keys.add("vouchers");

                    final List<ModelBlock> output = new ArrayList<>();
                    // Every listed key must be present as an object holding "hash" and "size". A
                    // missing key makes res.get return null, so the task throws before posting
                    // anything, and neither success nor failure runs.
                    for (String key : keys)
                    {
                        JsonObject obj = res.get(key).getAsJsonObject();
                        // For example, "hotels": {"hash": "h1", "size": 42} becomes new
                        // ModelBlock("hotels", "h1", 42). Any extra keys in the reply are ignored.
                        output.add(new ModelBlock(key, obj.get("hash").getAsString(), obj.get("size").getAsInt()));
                    }

                    // output is fully built before the post, so the main-thread action always sees
                    // the complete list.
                    if (success != null)
                    {
                        new Handler(SmarterVGApplication.getContext().getMainLooper())
                                .post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        success.execute(output);
                                    }
                                });
                    }
                }
            });
        }

        // -- http other than 2xx
        else
        {
            // A null log record skips logging, but failure is still posted.
            JsonObject logEvent = RetrofitService.getResponseErrorObject(response);
            if (logEvent != null)
            {
                logEvent.addProperty("handler", "BlockHashesResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", logEvent);
            }

            if (failure != null)
            {
                new Handler(SmarterVGApplication.getContext().getMainLooper())
                        .post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                failure.execute();
                            }
                        });
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t)
    {
        // Retrofit calls this when no response could be delivered. The exception is logged under
        // the same event name and tag as the HTTP errors above.
        JsonObject logEvent = RetrofitService.getResponseExceptionObject(t);
        if (logEvent != null)
        {
            logEvent.addProperty("handler", "BlockHashesResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", logEvent);
        }

        if (failure != null)
        {
            new Handler(SmarterVGApplication.getContext().getMainLooper())
                    .post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            failure.execute();
                        }
                    });
        }
    }
}
