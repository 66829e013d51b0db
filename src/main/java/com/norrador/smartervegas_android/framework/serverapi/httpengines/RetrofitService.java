/*
 * Implements IApi on top of Retrofit. Each public method builds a JSON body from its arguments and
 * from app state, enqueues a call on the shared IRetrofitApi proxy, and hands the result to a
 * response handler built for that endpoint, together with the caller's callbacks. Calls tied to a
 * user send the token held by UserManager2 in an X-SV-Token2 header. Most of these also give the
 * handler an action that recreates the token and then re-invokes the same method with the same
 * arguments. login2 chains token creation, the profile fetch, push registration, a
 * voucher-instance sync into SmarterVegasDbHelper and a location post, and restarts itself two
 * seconds after any step fails. Two static helpers reduce failed responses and thrown exceptions
 * to short JSON summaries.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines;

import android.content.Context;
import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.IApi;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.ContactManager;
import com.norrador.smartervegas_android.framework.managers.FacebookManager;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Coin;
import com.norrador.smartervegas_android.framework.models.CoinInstance;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.GeoRegion;
import com.norrador.smartervegas_android.framework.models.Guide;
import com.norrador.smartervegas_android.framework.models.Mission;
import com.norrador.smartervegas_android.framework.models.ModelBlock;
import com.norrador.smartervegas_android.framework.models.Pool;
import com.norrador.smartervegas_android.framework.models.Room;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.models.Spa;
import com.norrador.smartervegas_android.framework.models.Token;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.AppLaunchResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.BlockHashesResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.BraintreeClientTokenResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.BraintreeDefaultTransactionResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.BraintreePaymentMethodResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.BraintreeSetDefaultPaymentMethodResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.BraintreeTransactionResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.CategoryItemResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.CategoryItemsFullResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.CategoryItemsPartialResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.ChangeEmailPasswordResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.CheckEmailPasswordResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.CoinInstanceResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.CoinInstancesResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.CoinsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.ConfigResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.ContactsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.Coupons2ResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.CreateClaimedVoucherInstanceResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.CreditsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.DeleteUserResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.EventsAnonymousResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.EventsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.FeedbackResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.GeoJsonFeaturesResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.GeoRegionsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.GetEmailTokenResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.GuidesResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.IncognitoResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.LocationPromptAcceptedResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.LocationPromptShownResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.ManualRedeemVoucherInstanceResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.MeResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.MissionClaimPrizeResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.MissionPrizeCountResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.MissionsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.NotificationClickResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.OfferCountResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.PoolsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.PostGeoRegionResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.PostLocationResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RateUsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RedeemCoinInstancesResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RedeemReferralCodeResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.ReferralCodeResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RegisterAnonymousTokenResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RegisterEmailResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RegisterPhoneResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RegisterSecondaryIdentityResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RelationshipActionResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RequestConfirmEmailResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RequestResetEmailResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.RoomsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.SendCouponsListToEmailResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.SoldOutVouchersResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.SpasResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.Token2ResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.TokenResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.UnregisterSecondaryIdentityResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.UpdateLocationSettingsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.VerifyPhoneResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.VoucherInstanceResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.VoucherInstancesResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.VoucherResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.VoucherUnlockingRegionsResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.Vouchers2ResponseHandler;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers.VouchersResponseHandler;
import com.facebook.AccessToken;
import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * One object holds the Retrofit proxy, and every request method goes through it. Each method is
 * asynchronous: it returns as soon as the call is enqueued, and results arrive only through the
 * callbacks passed in.
 */
public class RetrofitService implements IApi {

    //-----------------------------------------------------------------------------
    // A T T R I B U T E S  (P U B L I C)
    // Save us the time of creating them every time we make an api call.
    //-----------------------------------------------------------------------------
    private static volatile RetrofitService instance;
    /**
     * Built once in the constructor and reused for every request. Callers outside this class can
     * also reach it directly, because the field is public.
     */
    public IRetrofitApi api;

    /**
     * Lazily creates the shared instance using double-checked locking. The field is volatile so
     * that a thread which sees a non-null reference also sees the fully built object, including
     * its api proxy.
     */
    public static RetrofitService getInstance() {
        if (instance == null) {
            synchronized (RetrofitService.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each building their own Retrofit client.
                if (instance == null) {
                    instance = new RetrofitService();
                }
            }
        }
        return instance;
    }

    //-----------------------------------------------------------------------------
    // I N I T  (P U B L I C)
    //-----------------------------------------------------------------------------
    public RetrofitService() {
        // Instantiate a lenient Gson for the converter.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // Create a Retrofit instance.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl() + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // Generate an implementation of the IRetrofitApi interface.
        api = retrofit.create(IRetrofitApi.class);
    }

    //-----------------------------------------------------------------------------
    // A P I S  (P U B L I C)
    //-----------------------------------------------------------------------------
    @Override
    public String getBaseUrl() {
        // Retrofit requires a base URL that ends in "/". The constructor appends it here, so the
        // value returned must not end with a slash, or paths would get a double slash.
        // The system property "smartervegas.baseUrl" points the app at another server (the replacement in stubs/).
        return System.getProperty("smartervegas.baseUrl", "https://api.service-host.example");
    }

    //-----------------------------------------------------------------------------
    // A P I S  (P U B L I C)
    //-----------------------------------------------------------------------------
    @Override
    public void login2(final Action completion) {
        // The stored token is read once, up front. It only decides whether a new token must be
        // created before the profile request. The nested steps read the token again later, so they
        // see whatever value the creation step stored.
        final Token2 accessToken2 = UserManager2.getAccessToken2();
        // Wrapping the rest of the sequence in an Action lets both branches at the end share it:
        // it runs right away when a token exists, or as the success callback of createAccessToken
        // when none does.
        final Action continueLogin = new Action() {
            @Override
            public void execute() {
                // The profile is fetched first. Push registration and the voucher sync both run
                // only after this request succeeds.
                RetrofitService.this.getMe(new Action() {
                    @Override
                    public void execute() {
                        // Registration happens here, after getMe succeeds. So it runs only once
                        // the stored token has been accepted by the server.
                        UserManager2.registerWithNotificationHubs();
                        // The failure callback of this request, like the one for getMe, discards
                        // the stored token and schedules a full retry. The next attempt therefore
                        // starts again from token creation.
                        RetrofitService.this.getVoucherInstances(new TAction<List<VoucherInstance>>() {
                            @Override
                            public void execute(List<VoucherInstance> voucherInstances) {
                                // The anonymous-vouchers flag is only ever set to true here, never
                                // cleared. An empty or missing list, or a non-anonymous identity,
                                // leaves the flag as it was.
                                if (UserManager2.getAccessToken2().getIdentityType().equals("anonymous") && voucherInstances != null && voucherInstances.size() > 0) {
                                    UserManager2.setHasAnonymousVoucherInstances(true);
                                }

                                // The local database is brought into line with the server reply.
                                // Each instance is updated if a row with its id exists and
                                // inserted if not, so running the sync twice does not create
                                // duplicate rows.
                                SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(SmarterVGApplication.getContext());
                                List<String> voucherIds = new ArrayList<>();
                                // Collects every id from the reply while updating or inserting
                                // rows. The next step needs the complete list to know which stored
                                // rows to keep.
                                for (VoucherInstance voucherInstance : voucherInstances) {
                                    voucherIds.add(voucherInstance.getId());
                                    if (dbHelper.existsVoucherInstanceWithId(voucherInstance.getId())) {
                                        dbHelper.updateVoucherInstanceRow(voucherInstance);
                                    } else {
                                        dbHelper.insertVoucherInstanceRow(voucherInstance);
                                    }
                                }
                                // The call receives every id seen in this reply, so stored rows
                                // for instances the server no longer returns are dropped. For
                                // example, if the reply holds ids a and b, a stored row with id c
                                // is removed.
                                dbHelper.deleteVoucherInstancesWithIdsNotIn(voucherIds);

                                // Sends the last known position, with the time it was recorded, as
                                // a side effect of login. Both callbacks are null, so the result
                                // of that post is ignored and login does not wait for it.
                                final LocManager2.Loc location = LocManager2.getLastLocation();
                                if (location != null) {
                                    final Date date = LocManager2.getLastLocationTime();
                                    // This runs alongside the rest of the sequence and does not
                                    // hold up completion. completion runs right after the post is
                                    // enqueued, whether or not the post succeeds.
                                    RetrofitService.this.postLocation(location, date, null, null);
                                }

                                // This is the only path that reports a finished login2. It is
                                // reached only after getMe and getVoucherInstances both succeed.
                                completion.execute();
                            }
                        }, new Action() {
                            @Override
                            public void execute() {
                                // Dropping the token before retrying forces the next login2 to
                                // take the accessToken2 == null branch and create a new one.
                                UserManager2.removeAccessToken2();
                                retryLogin2(completion);
                            }
                        });
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        // Same recovery as the voucher failure: a profile fetch that fails for any
                        // reason is treated as a bad token.
                        UserManager2.removeAccessToken2();
                        retryLogin2(completion);
                    }
                });
            }
        };

        // With no stored token, a new one is created first. If token creation fails, the same
        // remove-and-retry path is used as for the later steps.
        if (accessToken2 == null) {
            createAccessToken(continueLogin, new Action() {
                @Override
                public void execute() {
                    UserManager2.removeAccessToken2();
                    retryLogin2(completion);
                }
            });
        } else {
            // A stored token is used as is. If the server rejects it, the getMe failure path above
            // removes it and starts the login over.
            continueLogin.execute();
        }
    }

    /**
     * Builds the body for the older token endpoint. Each of the Facebook, anonymous and phone
     * tokens is included only when it is present, while client is always sent. With none of the
     * three tokens, the body holds only client.
     */
    private void createToken(final TAction<Token> success, final Action failure) {
        JsonObject data = new JsonObject();

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String facebookToken;
        // AccessToken.getCurrentAccessToken() returns null when no Facebook session is active. In
        // that case the facebookToken field is left out of the body.
        if (accessToken != null) {
            facebookToken = accessToken.getToken();
        } else {
            facebookToken = null;
        }

        String anonymousToken = UserManager2.getAnonymousToken();
        String phoneToken = UserManager2.getPhoneToken();
        // The client string joins the platform and the app version with one space, for example
        // "android 3.2" if the version string is "3.2".
        String client = "android "+SmarterVGApplication.getVersionString();
        if (facebookToken != null) {
            data.addProperty("facebookToken", facebookToken);
        }
        if (anonymousToken != null) {
            data.addProperty("anonymousToken", anonymousToken);
        }
        if (phoneToken != null) {
            data.addProperty("phoneToken", phoneToken);
        }
        data.addProperty("client", client);

        Call<JsonObject> call = api.createToken(data);
        TokenResponseHandler tokenResponseHandler = new TokenResponseHandler(success, failure);
        call.enqueue(tokenResponseHandler);
    }

    /**
     * Schedules login2 to run again after 2000 ms. Every failure gets a new Timer, and the code
     * sets no limit on how many times this repeats.
     */
    private void retryLogin2(final Action completion) {
        TimerTask task = new TimerTask() {
            // new Handler() binds to the Looper of the thread that builds this TimerTask, which is
            // the thread calling retryLogin2. So the retried login runs back on that thread's
            // looper, not on the Timer's own thread. The calling thread must have a Looper, or
            // this constructor throws.
            final Handler handler = new Handler();
            Action completion;

            // Returns this so the field can be set inline while the anonymous TimerTask is being
            // created. It stores the completion that the retried login2 will receive.
            public TimerTask setCompletion(Action completion) {
                this.completion = completion;
                return this;
            }

            @Override
            public void run() {
                // run() is called on the Timer's background thread. It only posts the work back
                // through the handler, so login2 and its callbacks stay on the original looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RetrofitService.this.login2(completion);
                    }
                });
            }

        }.setCompletion(completion);

        // Each call builds a new Timer, which owns its own thread, and runs the task once after
        // the 2000 ms delay.
        Timer timer = new Timer();
        timer.schedule(task, 2000);
    }

    /**
     * Works the same way as retryLogin2, but after 2000 ms it re-invokes loginWithConfig with both
     * the completion and the needsUpdate callback.
     */
    private void retryLoginWithConfig(final Action completion, final TAction<String> needsUpdate) {
        TimerTask task = new TimerTask() {
            final Handler handler = new Handler();
            Action completion;

            public TimerTask setCompletion(Action completion) {
                this.completion = completion;
                return this;
            }

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RetrofitService.this.loginWithConfig(completion, needsUpdate);
                    }
                });
            }

        }.setCompletion(completion);

        Timer timer = new Timer();
        timer.schedule(task, 2000);
    }

    @Override
    public void loginWithConfig(final Action completion, final TAction<String> needsUpdate)
    {
    }

    @Override
    public void createAccessToken(final Action success, final Action failure) {
        // A one-element array acts as a mutable slot. The anonymous Actions below can fill it in
        // even though local variables they capture cannot be reassigned.
        final JsonObject data[] = {null};

        // Reads the token request body from Token2.dataForAccessToken(). This runs once to decide
        // the path, and again inside createTokenAction so the body reflects any state that
        // registration has just stored.
        Action completeCreateTokenAction = new Action() {
            @Override
            public void execute() {
                data[0] = Token2.dataForAccessToken();
            }
        };

        // Sends the access-token request with the client string and the body computed just before.
        // Token2ResponseHandler receives the caller's success and failure callbacks.
        final Action createTokenAction = new Action() {
            @Override
            public void execute() {
                // The body is recomputed at this point because this action may run as the success
                // callback of registerAnonymousToken. The first attempt to build the body returned
                // null.
                completeCreateTokenAction.execute();
                Call<JsonObject> call = api.createAccessToken(SmarterVGApplication.getClientString(), data[0]);
                call.enqueue(new Token2ResponseHandler(success, failure));
            }
        };

        // The first computation decides whether an anonymous token must be registered before any
        // access token can be requested.
        completeCreateTokenAction.execute();

        // A null body means the data needed for a token is not there yet. Registration runs first
        // and then chains into createTokenAction. If registration fails, the caller's failure runs
        // and no token request is sent.
        if (data[0] == null) {
            registerAnonymousToken(createTokenAction, failure);
        } else {
            createTokenAction.execute();
        }
    }

    public void registerAnonymousToken(final Action success, final Action failure) {
        // The request body is an empty JSON object, and no auth header is sent. This call is meant
        // for the point before any token exists.
        JsonObject data = new JsonObject();
        Call<JsonObject> call = api.registerAnonymousToken(data);
        call.enqueue(new RegisterAnonymousTokenResponseHandler(success, failure));
    }

    @Override
    public void registerEmail(final String email, final String password, final Action success, final Action failure)
    {
        final String credentials = Utils.StringUtils.base64Encode(email + "::" + password);
        JsonObject data = new JsonObject();
        data.addProperty("credentials", credentials);
        Call<JsonObject> call = api.registerEmail(getAuthHeader2(), data);
        // The third handler argument is a deferred action. When run, it recreates the token and
        // then calls registerEmail again with the same email, password and callbacks. Because that
        // retry calls getAuthHeader2 again, it sends whatever token is stored by then.
        call.enqueue(new RegisterEmailResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.registerEmail(email, password, success, failure);
            }
        }, failure)));
    }

    @Override
    public void requestResetEmail(final String email, final Action success, final Action failure)
    {
        JsonObject data = new JsonObject();
        data.addProperty("email", email);
        // This endpoint answers with a plain body read as a String. The scalars converter
        // registered in the constructor handles it, whereas JsonObject results go through Gson.
        Call<String> call = api.requestResetEmail(getAuthHeader2(), data);
        call.enqueue(new RequestResetEmailResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.requestResetEmail(email, success, failure);
            }
        }, failure)));
    }

    @Override
    public void getEmailToken(final String email, final String password, final Action success, final Action failure)
    {
        final String credentials = Utils.StringUtils.base64Encode(email + "::" + password);
        JsonObject data = new JsonObject();
        data.addProperty("credentials", credentials);
        // Encodes the credentials the same way as registerEmail, but sends them to the endpoint
        // that exchanges them for a token.
        Call<JsonObject> call = api.getEmailToken(getAuthHeader2(), data);
        call.enqueue(new GetEmailTokenResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getEmailToken(email, password, success, failure);
            }
        }, failure)));
    }

    @Override
    public void requestConfirmEmail(final String email, final Action success, final Action failure)
    {
        // The email argument is not sent: the request carries only the auth header. The email is
        // kept only so the retry action can call this method again with identical arguments.
        Call<String> call = api.requestConfirmEmail(getAuthHeader2());
        call.enqueue(new RequestConfirmEmailResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.requestConfirmEmail(email, success, failure);
            }
        }, failure)));
    }

    @Override
    public void changeEmailPassword(final String email, final String oldPassword, final String newPassword, final Action success, final Action failure)
    {
        // Both credential pairs use the same email, so only the password part differs between
        // oldCredentials and newCredentials.
        final String oldCredentials = Utils.StringUtils.base64Encode(email + "::" + oldPassword);
        final String newCredentials = Utils.StringUtils.base64Encode(email + "::" + newPassword);
        JsonObject data = new JsonObject();
        data.addProperty("oldCredentials", oldCredentials);
        data.addProperty("newCredentials", newCredentials);
        Call<String> call = api.changeEmailPassword(getAuthHeader2(), data);
        call.enqueue(new ChangeEmailPasswordResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.changeEmailPassword(email, oldPassword, newPassword, success, failure);
            }
        }, failure)));
    }

    @Override
    public void checkEmailPassword(final String email, final String password, final Action success, final Action failure)
    {
        final String credentials = Utils.StringUtils.base64Encode(email + "::" + password);
        JsonObject data = new JsonObject();
        data.addProperty("credentials", credentials);
        // Sends the same encoded credentials as getEmailToken to a separate check endpoint, which
        // answers with a plain String.
        Call<String> call = api.checkEmailPassword(getAuthHeader2(), data);
        call.enqueue(new CheckEmailPasswordResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.checkEmailPassword(email, password, success, failure);
            }
        }, failure)));
    }

    @Override
    public void getMe(final Action success, final Action failure) {
        // Fetches the profile of the identity behind the current token. login2 relies on this call
        // to find out whether a stored token is still accepted.
        Call<JsonObject> call = api.me(getAuthHeader2());
        call.enqueue(new MeResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getMe(success, failure);
            }
        }, failure)));
    }

    @Override
    public void registerSecondaryIdentity(final String secondaryType, final String secondaryToken, final Action success, final Action failure) {
        JsonObject data = new JsonObject();
        data.addProperty("secondaryType", secondaryType);
        data.addProperty("secondaryToken", secondaryToken);
        // The type and the token of the secondary identity go as two separate body fields, and the
        // result is handed to RegisterSecondaryIdentityResponseHandler.
        Call<JsonObject> call = api.registerSecondaryIdentity(getAuthHeader2(), data);
        call.enqueue(new RegisterSecondaryIdentityResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.registerSecondaryIdentity(secondaryType, secondaryToken, success, failure);
            }
        }, failure)));
    }

    @Override
    public void unregisterSecondaryIdentity(final String secondaryIdentity, final Action success, final Action failure) {
        JsonObject data = new JsonObject();
        data.addProperty("secondaryIdentity", secondaryIdentity);
        Call<JsonObject> call = api.unregisterSecondaryIdentity(getAuthHeader2(), data);
        call.enqueue(new UnregisterSecondaryIdentityResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.unregisterSecondaryIdentity(secondaryIdentity, success, failure);
            }
        }, failure)));
    }

    @Override
    public void deleteUser(final Action success, final Action failure) {
        // Sends no body: the user to delete is identified by the auth header alone.
        final Call<JsonObject> call = api.deleteUser(getAuthHeader2());
        call.enqueue(new DeleteUserResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.deleteUser(success, failure);
            }
        }, failure)));
    }

    @Override
    public void locationPromptShown(final Action success, final Action failure) {
        // locationPromptShown, locationPromptAccepted and appLaunch all send only the auth header
        // and expect a plain-text reply.
        final Call<String> call = api.locationPromptShown(getAuthHeader2());
        call.enqueue(new LocationPromptShownResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.locationPromptShown(success, failure);
            }
        }, failure)));
    }

    @Override
    public void locationPromptAccepted(final Action success, final Action failure) {
        final Call<String> call = api.locationPromptAccepted(getAuthHeader2());
        call.enqueue(new LocationPromptAcceptedResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.locationPromptAccepted(success, failure);
            }
        }, failure)));
    }

    @Override
    public void appLaunch(final Action success, final Action failure) {
        final Call<String> call = api.appLaunch(getAuthHeader2());
        call.enqueue(new AppLaunchResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.appLaunch(success, failure);
            }
        }, failure)));
    }

    @Override
    public void getBraintreeClientToken(final TAction<String> success, final Action failure) {
        // Asks the server for a Braintree client token. The handler passes it to success as a
        // String.
        final Call<JsonObject> call = api.getBraintreeClientToken(getAuthHeader2());
        call.enqueue(new BraintreeClientTokenResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getBraintreeClientToken(success, failure);
            }
        }, failure)));
    }

    @Override
    public void createBraintreeDefaultTransaction(final BigDecimal amount, final TAction<JsonObject> success, final Action failure) {
        final JsonObject data = new JsonObject();
        // The BigDecimal amount is added as a JSON number, so it is sent without being converted
        // to a double first.
        data.addProperty("amount", amount);
        final Call<JsonObject> call = api.createBraintreeDefaultTransaction(getAuthHeader2(), data);
        call.enqueue(new BraintreeDefaultTransactionResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.createBraintreeDefaultTransaction(amount, success, failure);
            }
        }, failure)));
    }

    @Override
    public void createBraintreeTransactionForAmount(final String nonce, final BigDecimal amount, final TAction<JsonObject> success, final Action failure) {
        final JsonObject data = new JsonObject();
        // The nonce and the amount go in the same body. The default-transaction call above sends
        // only the amount.
        data.addProperty("nonce", nonce);
        data.addProperty("amount", amount);
        final Call<JsonObject> call = api.createBraintreeTransactionForAmount(getAuthHeader2(), data);
        call.enqueue(new BraintreeTransactionResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.createBraintreeTransactionForAmount(nonce, amount, success, failure);
            }
        }, failure)));
    }

    @Override
    public void setBraintreePaymentMethod(final String token, final TAction<JsonObject> success, final Action failure) {
        final JsonObject data = new JsonObject();
        data.addProperty("token", token);
        // The interface name says payment method, but the request goes to the set-default endpoint
        // with the chosen token.
        final Call<JsonObject> call = api.setBraintreeDefaultPaymentMethod(getAuthHeader2(), data);
        call.enqueue(new BraintreeSetDefaultPaymentMethodResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.setBraintreePaymentMethod(token, success, failure);
            }
        }, failure)));
    }

    @Override
    public void getBraintreePaymentMethods(final TAction<JsonObject> success, final Action failure) {
        final Call<JsonObject> call = api.getBraintreePaymentMethods(getAuthHeader2());
        call.enqueue(new BraintreePaymentMethodResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getBraintreePaymentMethods(success, failure);
            }
        }, failure)));
    }

    @Override
    public void getCredits(final TAction<JsonObject> success, final Action failure) {
        final Call<JsonObject> call = api.getCredits(getAuthHeader2());
        call.enqueue(new CreditsResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getCredits(success, failure);
            }
        }, failure)));
    }

    @Override
    public void getReferralCode(final TAction<JsonObject> success, final Action failure) {
        final Call<JsonObject> call = api.getReferralCode(getAuthHeader2());
        call.enqueue(new ReferralCodeResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getReferralCode(success, failure);
            }
        }, failure)));
    }

    @Override
    public void redeemReferralCredit(final String code, final Action success, final Action hasRedeemedReferralCode, final Action usedReferralCode, final Action failure) {
        final JsonObject data = new JsonObject();
        data.addProperty("code", code);
        final Call<JsonObject> call = api.redeemReferralCredit(getAuthHeader2(), data);
        // This handler takes four outcome callbacks. Besides success and failure, it can report
        // that this user has already redeemed a code, or that the code has already been used.
        call.enqueue(new RedeemReferralCodeResponseHandler(success, hasRedeemedReferralCode, usedReferralCode, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.redeemReferralCredit(code, success, hasRedeemedReferralCode, usedReferralCode, failure);
            }
        }, failure)));
    }

    @Override
    public void getCoins(final TAction<List<Coin>> success, final Action failure) {
        final Call<JsonObject> call = api.coins(getAuthHeader2());
        call.enqueue(new CoinsResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getCoins(success, failure);
            }
        }, failure)));
    }

    @Override
    public void getCoinInstances(final TAction<List<CoinInstance>> success, final Action failure) {
        final Call<List<JsonObject>> call = api.coinInstances(getAuthHeader2());
        call.enqueue(new CoinInstancesResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getCoinInstances(success, failure);
            }
        }, failure)));
    }

    @Override
    public void createCoinInstance(final String coinId, final TAction<CoinInstance> success, final Action failure) {
        final JsonObject data = new JsonObject();
        data.addProperty("coinId", coinId);
        // Position is optional. Without a last known location, the instance is created with only
        // coinId. A retry reads the location again, so it may send newer coordinates than the
        // first attempt.
        LocManager2.Loc location = LocManager2.getLastLocation();
        if (location != null) {
            data.addProperty("latitude", location.getLatitude());
            data.addProperty("longitude", location.getLongitude());
        }
        final Call<JsonObject> call = api.createCoinInstance(getAuthHeader2(), data);
        call.enqueue(new CoinInstanceResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.createCoinInstance(coinId, success, failure);
            }
        }, failure)));
    }

    @Override
    public void redeemCoinInstance(final String coinInstanceHashId, final Action success, final Action failure) {
        final JsonObject data = new JsonObject();
        // The body field is named "hash" and carries the coin instance's hash id.
        data.addProperty("hash", coinInstanceHashId);
        final Call<JsonObject> call = api.redeemCoinInstance(getAuthHeader2(), data);
        call.enqueue(new RedeemCoinInstancesResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.redeemCoinInstance(coinInstanceHashId, success, failure);
            }
        }, failure)));
    }

    @Override
    public void getMissions(final TAction<List<Mission>> success, final Action failure) {
        final Call<JsonObject> call = api.missions(getAuthHeader2());
        call.enqueue(new MissionsResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getMissions(success, failure);
            }
        }, failure)));
    }

    @Override
    public void getMissionPrizes(final String missionId, final String missionScheduleId, final TAction<JsonObject> success, final Action failure) {
        // The mission and schedule ids together pick the prize count requested. claimMissionPrize
        // below sends the same pair of fields.
        final JsonObject data = new JsonObject();
        data.addProperty("missionId", missionId);
        data.addProperty("missionScheduleId", missionScheduleId);
        final Call<JsonObject> call = api.missionPrizeCount(getAuthHeader2(), data);
        call.enqueue(new MissionPrizeCountResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getMissionPrizes(missionId, missionScheduleId, success, failure);
            }
        }, failure)));
    }

    @Override
    public void claimMissionPrize(final String missionId, final String missionScheduleId, final Action success, final Action failure) {
        final JsonObject data = new JsonObject();
        data.addProperty("missionId", missionId);
        data.addProperty("missionScheduleId", missionScheduleId);
        final Call<JsonObject> call = api.claimMissionPrize(getAuthHeader2(), data);
        call.enqueue(new MissionClaimPrizeResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.claimMissionPrize(missionId, missionScheduleId, success, failure);
            }
        }, failure)));
    }

    @Override
    public void getBlockHashes(final TAction<List<ModelBlock>> success, final Action failure) {
        // The catalog calls from here to getOffersCount send no auth header, and their handlers
        // get no token-recreation action, only success and failure.
        Call<JsonObject> call = api.blockHashes();
        call.enqueue(new BlockHashesResponseHandler(success, failure));
    }

    @Override
    public void getCategoriesPartial(final TAction<DataLoader.PartialReturnObject> success, final Action failure) {
        Call<JsonObject> call = api.partials();
        call.enqueue(new CategoryItemsPartialResponseHandler(success, failure));
    }

    @Override
    public void getCategoryItem(final AppConstants.kModelType type, final Integer itemId, final TAction<CategoryItem> success, final Action failure) {
        // The endpoint path segment comes from the model type, so one method serves every category
        // kind.
        Call<JsonObject> call = api.categoryItem(type.getEndpoint(), itemId);
        call.enqueue(new CategoryItemResponseHandler(success, failure));
    }

    @Override
    public void getFullCategoryItems(final AppConstants.kModelType type, final TAction<List<CategoryItem>> success, final Action failure) {
        Call<JsonObject> call = api.fullCategoryItems(type.getEndpoint());
        call.enqueue(new CategoryItemsFullResponseHandler(success, failure));
    }

    @Override
    public void getCategoryItemCoupons(final Integer categoryItemId, final TAction<List<Coupon>> success, final Action failure) {
        Call<JsonObject> call = api.categoryItemCoupons(categoryItemId);
        call.enqueue(new Coupons2ResponseHandler(success, failure));
    }

    @Override
    public void getCategoryItemsCoupons(final List<Integer> categoryItemIds, final TAction<List<Coupon>> success, final Action failure) {
        // Ids are joined with ";", so [3, 7, 12] becomes "3;7;12" and an empty list becomes "".
        // Guava's Joiner throws NullPointerException if the list contains a null id.
        String categoryItemIdsString = Joiner.on(";").join(categoryItemIds);
        Call<JsonObject> call = api.categoryItemsCoupons(categoryItemIdsString);
        call.enqueue(new Coupons2ResponseHandler(success, failure));
    }

    @Override
    public void getCategoryItemVouchers(final Integer categoryItemId, final TAction<List<Voucher>> success, final Action failure) {
        Call<JsonObject> call = api.categoryItemVouchers(categoryItemId);
        call.enqueue(new Vouchers2ResponseHandler(success, failure));
    }

    @Override
    public void getVoucher(final String voucherId, final TAction<Voucher> success, final Action failure) {
        Call<JsonObject> call = api.voucher(voucherId);
        call.enqueue(new VoucherResponseHandler(success, failure));
    }

    @Override
    public void getRooms(final Integer resortId, final TAction<List<Room>> success, final Action failure) {
        Call<JsonObject> call = api.rooms(resortId);
        call.enqueue(new RoomsResponseHandler(success, failure));
    }

    @Override
    public void getSpas(final Integer resortId, final TAction<List<Spa>> success, final Action failure) {
        Call<JsonObject> call = api.spas(resortId);
        call.enqueue(new SpasResponseHandler(success, failure));
    }

    @Override
    public void getPools(final Integer resortId, final TAction<List<Pool>> success, final Action failure) {
        Call<JsonObject> call = api.pools(resortId);
        call.enqueue(new PoolsResponseHandler(success, failure));
    }

    @Override
    public void getGuides(final TAction<List<Guide>> success, final Action failure) {
        Call<JsonObject> call = api.guides();
        call.enqueue(new GuidesResponseHandler(success, failure));
    }

    @Override
    public void getOffersCount(final Action success, final Action failure) {
        Call<JsonObject> call = api.offersCount();
        call.enqueue(new OfferCountResponseHandler(success, failure));
    }

    @Override
    public void versionCheck(final Action success, final TAction<String> needsUpdate, final Action failure) {
        // Asks the config endpoint without auth. The handler chooses among success, needsUpdate
        // (which gets a String) and failure.
        api.config().enqueue(new ConfigResponseHandler(success, needsUpdate, failure));
    }

    @Override
    public void registerPhone(final String phone, final Action success, final Action failure) {
        JsonObject data = new JsonObject();
        data.addProperty("phone", phone);
        Call<String> call = api.registerPhone(getAuthHeader2(), data);
        call.enqueue(new RegisterPhoneResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.registerPhone(phone, success, failure);
            }
        }, failure)));
    }

    @Override
    public void registerPhoneVoice(final String phone, final Action success, final Action failure) {
        JsonObject data = new JsonObject();
        data.addProperty("phone", phone);
        // Sends the same body as registerPhone to the voice endpoint and reuses
        // RegisterPhoneResponseHandler for the result.
        Call<String> call = api.registerPhoneVoice(getAuthHeader2(), data);
        call.enqueue(new RegisterPhoneResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.registerPhoneVoice(phone, success, failure);
            }
        }, failure)));
    }

    @Override
    public void verifyPhone(final String phone, final String verificationCode, final Action success, final Action failure) {
        JsonObject data = new JsonObject();
        data.addProperty("phone", phone);
        // The code the user entered is sent as "code" next to the phone number it was issued for.
        data.addProperty("code", verificationCode);
        Call<JsonObject> call = api.verifyPhone(getAuthHeader2(), data);
        call.enqueue(new VerifyPhoneResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.verifyPhone(phone, verificationCode, success, failure);
            }
        }, failure)));
    }

    @Override
    public void postLocation(final LocManager2.Loc location, final Date date, final Action success, final Action failure) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        // Setting the zone to UTC makes the literal 'Z' accurate: the epoch instant formats as
        // "1970-01-01T00:00:00Z".
        SimpleDateFormat spFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        spFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strDate = spFormat.format(date);

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        double altitude = location.getAltitude();
        double bearing = location.getBearing();
        double speed = location.getSpeed();

        JsonObject data = new JsonObject();
        data.addProperty("time", strDate);
        data.addProperty("lat", lat);
        data.addProperty("lng", lng);
        // Altitude, bearing and speed are sent only when they are non-zero. A real reading of
        // exactly 0 is therefore left out, just as a missing one is. Bearing is sent under the
        // name "course".
        if (altitude != 0) {
            data.addProperty("altitude", altitude);
        }
        if (bearing != 0) {
            data.addProperty("course", bearing);
        }
        if (speed != 0) {
            data.addProperty("speed", speed);
        }
        // When a retry re-invokes this method, it reuses the same location and date. The retry
        // resends the original fix rather than reading a newer one.
        Call<String> call = api.postLocation(getAuthHeader2(), data);
        call.enqueue(new PostLocationResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.postLocation(location, date, success, failure);
            }
        }, failure)));

    }

    @Override
    public void postGeoRegion(final String geoRegionId, final String type, final String date, final String hash, final String platform, final Action success, final Action failure) {
        JsonObject data = new JsonObject();
        // Unlike postLocation, the time arrives already formatted as a string and is passed
        // through unchanged.
        data.addProperty("time", date);
        data.addProperty("regionId", geoRegionId);
        data.addProperty("regionHash", hash);
        data.addProperty("type", type);
        data.addProperty("platform", platform);

        // anonymousIdentity is added only when UserManager2 has one, and the getter is called
        // twice for this.
        if (UserManager2.getAnonymousIdentity() != null) {
            data.addProperty("anonymousIdentity", UserManager2.getAnonymousIdentity());
        }

        // The foreground check sits inside the try, so if it throws, the body simply has no
        // isInForeground field and the event is still sent.
        try {
            data.addProperty("isInForeground", SmarterVGApplication.isAppInForeground(SmarterVGApplication.getContext()));
        } catch (Exception e) {
            //don't let exception kill us
        }
        Call<JsonObject> call = api.postGeoRegion(getAuthHeader2(), data);
        call.enqueue(new PostGeoRegionResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.postGeoRegion(geoRegionId, type, date, hash, platform, success, failure);
            }
        }, failure)));
    }

    @Override
    public void getGeoRegions(final TAction<List<GeoRegion>> success, final Action failure) {
        Call<JsonObject> call = api.getGeoRegions(getAuthHeader2());
        call.enqueue(new GeoRegionsResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getGeoRegions(success, failure);
            }
        }, failure)));
    }

    @Override
    public void postNotificationClick(final String notificationId, final Action success, final Action failure) {
        JsonObject data = new JsonObject();
        data.addProperty("notificationId", notificationId);
        // The platform is always "android" here. Only the notification id comes from the caller.
        data.addProperty("platform", "android");
        Call<String> call = api.notificationClick(getAuthHeader2(), data);
        call.enqueue(new NotificationClickResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.postNotificationClick(notificationId, success, failure);
            }
        }, failure)));
    }

    @Override
    public void getVouchers(final TAction<List<Voucher>> success, final Action failure) {
        Call<List<JsonObject>> call = api.vouchers(getAuthHeader2());
        call.enqueue(new VouchersResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getVouchers(success, failure);
            }
        }, failure)));
    }

    @Override
    public void getVoucherInstances(final TAction<List<VoucherInstance>> success, final Action failure) {
        Call<List<JsonObject>> call = api.voucherInstances(getAuthHeader2());
        call.enqueue(new VoucherInstancesResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getVoucherInstances(success, failure);
            }
        }, failure)));
    }

    @Override
    public void getVoucherInstancesWithTransfer(final String anonymousToken, final TAction<List<VoucherInstance>> success, final Action failure) {
        JsonObject data = new JsonObject();
        // The anonymous token goes in the body, so the server can return voucher instances that
        // include those held under that anonymous identity.
        data.addProperty("anonymousToken", anonymousToken);
        Call<List<JsonObject>> call = api.voucherInstancesWithTransfer(getAuthHeader2(), data);
        call.enqueue(new VoucherInstancesResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getVoucherInstancesWithTransfer(anonymousToken, success, failure);
            }
        }, failure)));
    }

    @Override
    public void getVoucherInstance(final String voucherInstanceId, final TAction<VoucherInstance> success, final Action failure) {
        Call<JsonObject> call = api.voucherInstance(getAuthHeader2(), voucherInstanceId);
        call.enqueue(new VoucherInstanceResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getVoucherInstance(voucherInstanceId, success, failure);
            }
        }, failure)));
    }

    @Override
    public void getVoucherUnlockingRegionIds(final String voucherId, final TAction<List<JsonObject>> success, final Action failure) {
        JsonObject data = new JsonObject();
        data.addProperty("voucherId", voucherId);
        Call<List<JsonObject>> call = api.voucherUnlockingRegionIds(getAuthHeader2(), data);
        call.enqueue(new VoucherUnlockingRegionsResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.getVoucherUnlockingRegionIds(voucherId, success, failure);
            }
        }, failure)));
    }

    @Override
    public void createClaimedVoucherInstance(final String voucherId, final TAction<VoucherInstance> success, final TAction<List<String>> ineligible, final Action failure) {
        JsonObject data = new JsonObject();
        data.addProperty("voucherId", voucherId);
        Call<JsonObject> call = api.createClaimedVoucherInstance(getAuthHeader2(), data);
        call.enqueue(new CreateClaimedVoucherInstanceResponseHandler(success, ineligible, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.createClaimedVoucherInstance(voucherId, success, ineligible, failure);
            }
        }, failure)));
    }

    @Override
    public void manualRedeemVoucherInstance(final String voucherInstanceId, final String claimCode, final Action success, final Action failed, final Action failure) {
        JsonObject data = new JsonObject();
        // The code is sent as "manualRedeemCode", and the instance id travels as a separate
        // argument of the API call.
        data.addProperty("manualRedeemCode", claimCode);
        // The handler separates a rejected redemption (failed) from a request that did not
        // complete (failure), and also receives the retry action.
        Call<String> call = api.manualRedeemVoucherInstance(getAuthHeader2(), voucherInstanceId, data);
        call.enqueue(new ManualRedeemVoucherInstanceResponseHandler(success, failed, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.manualRedeemVoucherInstance(voucherInstanceId, claimCode, success, failed, failure);
            }
        }, failure)));
    }

    @Override
    public void updateSoldOutVouchers(final TAction<Boolean> success, final Action failure) {
        // This call sends the auth header but gives its handler no token-recreation action, so a
        // token error is not retried here.
        Call<JsonObject> call = api.soldOutVouchers(getAuthHeader2());
        call.enqueue(new SoldOutVouchersResponseHandler(success, failure));
    }

    @Override
    public void getGeoJsonFeatures(final TAction<JSONArray> success, final Action failure) {
        // GeoJSON features are fetched without auth and returned to success as an org.json
        // JSONArray, not a Gson type.
        api.geojsonFeatures().enqueue(new GeoJsonFeaturesResponseHandler(success, failure));
    }

    @Override
    public void postRateUsRating(final int rating, final Action success, final Action failure) {
        String client = "android "+SmarterVGApplication.getVersionString();
        JsonObject data = new JsonObject();
        data.addProperty("rating", rating);
        data.addProperty("client", client);
        Call<String> call = api.rateUs(getAuthHeader2(), data);
        call.enqueue(new RateUsResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.postRateUsRating(rating, success, failure);
            }
        }, failure)));
    }

    @Override
    public void updateLocationSettingsVegasOnly(final boolean vegasOnly, final Action success, final Action failure) {
    }

    @Override
    public void updateLocationSettingsLimitedTime(final Date limitedTimeDate, final Action success, final Action failure) {
        String client = "android "+SmarterVGApplication.getVersionString();

        // When the date is null, the body carries only client. Whatever the server does with a
        // missing limitedTimeDate decides the result.
        String strDate = null;
        if (limitedTimeDate != null) {
            SimpleDateFormat spFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            spFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            strDate = spFormat.format(limitedTimeDate);
        }

        JsonObject data = new JsonObject();
        // The date uses the same UTC format as postLocation, for example "1970-01-01T00:00:00Z"
        // for the epoch.
        if (strDate != null) {
            data.addProperty("limitedTimeDate", strDate);
        }
        data.addProperty("client", client);

        Call<String> call = api.updateLocationSettingsLimitedTime(getAuthHeader2(), data);
        call.enqueue(new UpdateLocationSettingsResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.updateLocationSettingsLimitedTime(limitedTimeDate, success, failure);
            }
        }, failure)));
    }

    @Override
    public void sendFeedback(final String email, final String message, final Action success, final Action failure) {
        String client = "android "+SmarterVGApplication.getVersionString();
        JsonObject data = new JsonObject();
        // The email is optional: null and the empty string both leave it out, while message and
        // client are always sent.
        if (email != null && email.length() > 0) {
            data.addProperty("email", email);
        }
        data.addProperty("message", message);
        data.addProperty("client", client);
        Call<String> call = api.feedback(getAuthHeader2(), data);
        call.enqueue(new FeedbackResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.sendFeedback(email, message, success, failure);
            }
        }, failure)));
    }

    @Override
    public void sendRateUsFeedback(final String feedback, final Action success, final Action failure) {
        String client = "android "+SmarterVGApplication.getVersionString();
        JsonObject data = new JsonObject();
        data.addProperty("feedback", feedback);
        data.addProperty("client", client);
        Call<String> call = api.rateUsFeedback(getAuthHeader2(), data);
        // Sends to the rate-us feedback endpoint but reuses FeedbackResponseHandler, so both
        // feedback methods report results the same way.
        call.enqueue(new FeedbackResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.sendRateUsFeedback(feedback, success, failure);
            }
        }, failure)));
    }

    @Override
    public void sendCouponsListToEmail(final String email, final Boolean strip, final Boolean downtown, final Boolean offstrip, final Integer categoryId, final Action success, final Action failure) {
        JsonObject data = new JsonObject();
        data.addProperty("email", email);
        // The three area flags are added even when null. Gson's addProperty stores a null Boolean
        // as JsonNull, while categoryId is left out entirely when null.
        data.addProperty("strip", strip);
        data.addProperty("downtown", downtown);
        data.addProperty("offstrip", offstrip);
        if (categoryId != null) {
            data.addProperty("categoryId", categoryId);
        }
        data.addProperty("platform", "android");
        Call<String> call = api.sendCouponsListToEmail(getAuthHeader2(), data);
        call.enqueue(new SendCouponsListToEmailResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.sendCouponsListToEmail(email, strip, downtown, offstrip, categoryId, success, failure);
            }
        }, failure)));
    }

    @Override
    public void postEvents(final JsonObject data, final TAction<JsonArray> success, final Action failure) {
        Call<JsonObject> call = api.events(getAuthHeader2(), data);
        call.enqueue(new EventsResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.postEvents(data, success, failure);
            }
        }, failure)));
    }

    @Override
    public void postAnonymousEvents(final JsonObject data, final TAction<JsonArray> success, final Action failure) {
        // Anonymous events go without auth header or retry action. The signed-in variant above has
        // both.
        Call<JsonObject> call = api.eventsAnonymous(data);
        call.enqueue(new EventsAnonymousResponseHandler(success, failure));
    }

    @Override
    public void updateContactsMeta(final Context context, final TAction<List<SVUser>> success, final Action failure) {
        // The token is read once and captured by the callbacks below, so both permission checks
        // use this snapshot even if the stored token changes while friends load.
        final Token2 token = UserManager2.getAccessToken2();
        if (token == null) {
            if (failure != null) {
                // Every callback of this method is posted to the main looper, whichever thread
                // reaches this point, so callers can update UI directly in them.
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                        return;
                    }
                });
            }
            return;
        }

        // With Facebook permission, friends are loaded and turned into contacts. Without it,
        // success gets an empty list.
        if (token.hasFacebookPermission()) {
            TAction<JSONArray> success2 = new TAction<JSONArray>() {
                @Override public void execute(JSONArray friends) {
                    final List<SVUser> contacts = new ArrayList<>();
                    try {
                        // Each friend object must have id, first_name, last_name and
                        // picture.data.url. A missing key throws a JSONException, which sends the
                        // whole batch to failure.
                        for (int i = 0; i < friends.length(); i++) {
                            JSONObject object = friends.getJSONObject(i);
                            SVUser contact = new SVUser();
                            contact.setType("facebook");
                            contact.setFacebookId(object.getString("id"));
                            // The identity puts "facebook::" in front of the Facebook id. For
                            // example, a friend {"id":"42","first_name":"Ann","last_name":"Lee"}
                            // becomes identity "facebook::42" with the name "Ann Lee".
                            contact.setIdentity("facebook::"+contact.getFacebookId());
                            contact.setFirstName(object.getString("first_name"));
                            contact.setLastName(object.getString("last_name"));
                            contact.setName(contact.getFirstName()+" "+contact.getLastName());
                            // The image URL is read from the nested picture.data object of each
                            // friend.
                            contact.setImageUrl(object.getJSONObject("picture").getJSONObject("data").getString("url"));
                            contacts.add(contact);
                        }
                    }
                    catch (Exception e) {
                        // On a parse error, nothing is handed to ContactManager. The return skips
                        // the store step and the success callback.
                        if (failure != null) {
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    failure.execute();
                                    return;
                                }
                            });
                        }
                        return;
                    }

                    if (token.hasPhonePermission()) {
                    }

                    // The parsed contacts are stored in ContactManager before success runs. So a
                    // caller that reads contacts meta inside success already sees them, and
                    // updateContacts can then send their identities.
                    ContactManager.getInstance().updateContactsMetaWithUsers(contacts);

                    // The same list that was stored is passed to success, posted to the main
                    // looper like the failure paths.
                    if (success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(contacts);
                            }
                        });
                    }
                }
            };

            // When fetching friends fails, the failure of this method is posted to the main looper.
            Action failure2 = new Action() {
                @Override public void execute() {
                    if (failure != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                failure.execute();
                            }
                        });
                    }
                }
            };

            // FacebookManager drives the rest of the work: success2 parses and stores the friends,
            // and failure2 forwards the error.
            FacebookManager.getInstance().getFriends(success2, failure2);
        }
        else {
            if (token.hasPhonePermission()) {
            }

            // Without Facebook permission, nothing is fetched and ContactManager is left
            // unchanged. The caller just gets an empty list.
            if (success != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        success.execute(new ArrayList<SVUser>());
                    }
                });
            }
        }
    }

    @Override
    public void updateContacts(final TAction<List<SVUser>> success, final Action failure) {
        JsonObject data = new JsonObject();
        // Identities come from every contact in ContactManager's meta map. For example, one
        // Facebook contact with id 42 produces {"contactIdentities":["facebook::42"]}.
        HashMap<String, SVUser> contactsMeta = ContactManager.getInstance().getContactsMeta();
        JsonArray contactIdentities = new JsonArray();
        // The map is iterated by value, so the order of the identities follows HashMap order, not
        // the order contacts were added.
        for (SVUser contact : contactsMeta.values()) {
            contactIdentities.add(new JsonPrimitive(contact.getIdentity()));
        }
        data.add("contactIdentities", contactIdentities);
        Call<JsonArray> call = api.contacts(getAuthHeader2(), data);
        // The same meta map is passed to ContactsResponseHandler together with the callbacks and
        // the retry action.
        call.enqueue(new ContactsResponseHandler(contactsMeta, success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.updateContacts(success, failure);
            }
        }, failure)));
    }

    /**
     * These are the action names offered for relationshipAction's actionType, which is passed
     * straight to the API call as its second argument.
     */
    public static final String RELATIONSHIP_ACTION_REQUEST = "request";
    public static final String RELATIONSHIP_ACTION_CANCEL = "cancel";
    public static final String RELATIONSHIP_ACTION_APPROVE = "approve";
    public static final String RELATIONSHIP_ACTION_DECLINE = "decline";
    public static final String RELATIONSHIP_ACTION_REMOVE = "remove";
    public static final String RELATIONSHIP_ACTION_BLOCK = "block";
    public static final String RELATIONSHIP_ACTION_UNBLOCK = "unblock";

    @Override
    public void relationshipAction(final SVUser contact, final String actionType, final Action success, final Action failure) {
        JsonObject data = new JsonObject();
        // Only the contact's identity is sent. The action itself goes as its own argument of the
        // API call.
        data.addProperty("contactIdentity", contact.getIdentity());
        Call<String> call = api.relationshipAction(getAuthHeader2(), actionType, data);
        call.enqueue(new RelationshipActionResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.relationshipAction(contact, actionType, success, failure);
            }
        }, failure)));
    }

    @Override
    public void setIncognito(final SVUser contact, final Boolean incognito, final Action success, final Action failure) {
        // The contact parameter is not sent: the body holds only the incognito flag. contact is
        // kept so the retry can call this method with the same arguments.
        JsonObject data = new JsonObject();
        data.addProperty("incognito", incognito);
        Call<String> call = api.incognito(getAuthHeader2(), data);
        call.enqueue(new IncognitoResponseHandler(success, failure, recreateTokenAction(new Action() {
            @Override
            public void execute() {
                RetrofitService.this.setIncognito(contact, incognito, success, failure);
            }
        }, failure)));
    }

    //-----------------------------------------------------------------------------
    // A U T H  M E T H O D S  (P R I V A T E)
    //-----------------------------------------------------------------------------
    private String getAuthHeader2() {
        // The token is read on every request. Calls made again after a token is recreated
        // therefore send the new value without any cached header.
        Token2 accessToken2 = UserManager2.getAccessToken2();
        // With no token, the header is the prefix and a trailing space with no value, and the
        // request is still sent.
        return accessToken2 != null ? "X-SV-Token2 " + accessToken2.getValue() : "X-SV-Token2 ";
    }

    //-----------------------------------------------------------------------------
    // E R R O R S  (P U B L I C)
    //-----------------------------------------------------------------------------
    public static JsonObject getResponseErrorObject(final Response response) {
        // Builds a small JSON summary of a failed response, with the request URL and the error
        // body each cut to 150 characters. Failures while reading either part are swallowed, and
        // that field is then left out.
        String urlString = null;
        String errorBody = null;

        try {
            // Truncation keeps only the first 150 characters. A longer URL loses its tail, which
            // often holds the query string.
            urlString = response.raw().request().url().toString();

            try {
                if (urlString.length() > 150) {
                    urlString = urlString.substring(0, 150);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }

        try {
            // OkHttp's ResponseBody.string() consumes the body stream. After this call, nobody
            // else can read the error body of this response again.
            errorBody = response.errorBody().string();

            if (errorBody.length() > 150) {
                errorBody = errorBody.substring(0, 150);
            }

            // An empty error body returns null so the caller can skip reporting it. A response
            // with no error body at all throws a NullPointerException at string(), which is
            // caught, so the summary then holds only the url.
            if (errorBody == null || errorBody.length() == 0) {
                return null;
            }
        } catch (Exception ignored) {
        }

        // The object is built from whatever was captured. If both reads failed, an empty
        // JsonObject is returned rather than null.
        JsonObject errorObject = new JsonObject();
        if (urlString != null) {
            errorObject.addProperty("url", urlString);
        }
        if (errorBody != null) {
            errorObject.addProperty("errorBody", errorBody);
        }
        return errorObject;
    }

    public static JsonObject getResponseExceptionObject(final Throwable t) {
        // Summarises a thrown exception as localizedMessage, message and a stack-trace string,
        // each cut to 150 characters. Connectivity-type messages return null so the caller can
        // skip them.
        String localizedMessageString = null;
        String messageString = null;
        String stackTraceString = null;

        try {
            // The tries are nested so each later field is read only if the earlier one worked. If
            // getLocalizedMessage() returns null, .length() throws, the message and stack trace
            // are never read, and the result is an empty object.
            localizedMessageString = t.getLocalizedMessage();

            try {
                if (localizedMessageString.length() > 150) {
                    localizedMessageString = localizedMessageString.substring(0, 150);
                }

                messageString = t.getMessage();

                try {
                    if (messageString.length() > 150) {
                        messageString = messageString.substring(0, 150);
                    }

                    // The match is case-insensitive and runs on the truncated message. A phrase
                    // that starts after the 150th character is not found.
                    if (messageString.toLowerCase().contains("timed out")) {
                        return null;
                    }

                    if (messageString.toLowerCase().contains("failed to connect to")) {
                        return null;
                    }

                    if (messageString.toLowerCase().contains("unable to resolve host")) {
                        return null;
                    }

                    if (messageString.toLowerCase().contains("hostname api.service-host.example not verified")) {
                        return null;
                    }

                    // Arrays.toString lists the frames as "[frame1, frame2, ...]". The
                    // 150-character cut usually keeps only the first frame or two.
                    stackTraceString = Arrays.toString(t.getStackTrace());

                    try {
                        if (stackTraceString.length() > 150) {
                            stackTraceString = stackTraceString.substring(0, 150);
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }

        // Only the fields that were captured are added, so the object can hold any subset of the
        // three, or none.
        JsonObject errorObject = new JsonObject();
        if (localizedMessageString != null) {
            errorObject.addProperty("localizedMessage", localizedMessageString);
        }
        if (messageString != null) {
            errorObject.addProperty("message", messageString);
        }
        if (stackTraceString != null) {
            errorObject.addProperty("stackTrace", stackTraceString);
        }
        return errorObject;
    }

    private void getUserFromToken(final TAction<SVUser> success, final Action failure, final Action retry) {
    }

    private void getUserWithConfigFromToken(final TAction<SVUser> success, final Action failure, final Action retry, final TAction<String> needsUpdate) {
    }

    /**
     * Returns a deferred action, not an immediate token refresh. The response handlers hold it and
     * decide when to run it, and each run builds a new TokenRecreator around the retry closure and
     * the failure callback.
     */
    private Action recreateTokenAction(final Action success, final Action failure) {
        return new Action() {
            public void execute() {
                // The success passed in here is the closure that re-invokes the original request
                // with its original arguments. failure is the caller's own failure callback.
                TokenRecreator recreator = new TokenRecreator(success, failure);
                recreator.recreateToken();
            }
        };
    }
}
