/*
 * Requests a fresh access token through its own Retrofit client, which targets RetrofitService's
 * base URL. recreateToken posts the data from Token2.dataForAccessToken, and Token2ResponseHandler
 * receives the success action plus an internal retry action. That retry action calls recreateToken
 * again while an access token is stored and the shared counter is under the cap; otherwise it runs
 * failure.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.Token2ResponseHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class TokenRecreator {
    /**
     * With a cap of 4, one instance sends at most five createAccessToken requests: the first call
     * plus four retries.
     */
    public static final Integer NUM_OF_AUTHORIZATION_RETRIES = 4;
    private IRetrofitApi api;
    /**
     * Never reset in this class, so the cap counts across every recreateToken call on the same
     * instance.
     */
    private Integer retries = 0;
    private Action success;
    private Action failure;
    /**
     * Runs whenever the handler invokes its retry action. Once the stored access token is gone or
     * retries reaches the cap, it runs failure if one was given.
     */
    private Action retry = new Action() {
        @Override
        public void execute() {
            if (UserManager2.getAccessToken2() != null &&
                    retries < NUM_OF_AUTHORIZATION_RETRIES) {
                retries++;
                recreateToken();
            } else {
                if (failure != null)
                    failure.execute();
            }
        }
    };

    public TokenRecreator(Action success, Action failure) {
        this.success = success;
        this.failure = failure;
        // A lenient Gson accepts slightly malformed JSON instead of failing the parse.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        // Retrofit requires a base URL ending in a slash. The scalars factory is added first so
        // that String results take the raw body, while other types fall through to Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(RetrofitService.getInstance().getBaseUrl() + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        api = retrofit.create(IRetrofitApi.class);
    }

    public void recreateToken() {
        JsonObject dataForAccessToken = Token2.dataForAccessToken();
        // When no token data is available, failure runs immediately, no request is sent and
        // retries stays unchanged.
        if (dataForAccessToken != null) {
            api.createAccessToken(SmarterVGApplication.getClientString(), dataForAccessToken).enqueue(new Token2ResponseHandler(success, retry));
        } else if (failure != null) {
            failure.execute();
        }
    }
}
