/*
 * Handles the reply to a referral-code redemption and routes it to one of five actions. A 401
 * posts unauthorized. A 2xx body is read on Api.executorService, where "isSuccess" picks success.
 * Otherwise, the "hasRedeemedReferralCode" and "isUsedReferralCode" flags pick a more specific
 * outcome, with failure as the last choice. Non-2xx statuses and transport exceptions are logged
 * as "_retrofit" events tagged with this handler's name and post failure. Every action runs on the
 * main looper, and at most one is posted per response.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RedeemReferralCodeResponseHandler implements Callback<JsonObject> {

    private Action success;
    /**
     * This field's name is reused by a local flag in onResponse, so the code reaches the field
     * through RedeemReferralCodeResponseHandler.this.
     */
    private Action hasRedeemedReferralCode;
    /**
     * Runs when the body reports isUsedReferralCode and neither success nor the already-redeemed
     * case applies.
     */
    private Action usedReferralCode;
    private Action failure;
    private Action unauthorized;

    public RedeemReferralCodeResponseHandler(Action successAction, Action hasRedeemedReferralCodeAction, Action usedReferralCodeAction, Action failureAction, Action unauthorizedAction) {
        success = successAction;
        hasRedeemedReferralCode = hasRedeemedReferralCodeAction;
        usedReferralCode = usedReferralCodeAction;
        failure = failureAction;
        unauthorized = unauthorizedAction;

    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Checked first; the return means a 401 reaches neither the parsing nor the logging below.
        if (response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }

        if (response.isSuccessful()) {
            final JsonObject res = response.body();
            Api.executorService.execute(new Runnable() {
                public void run() {
                    // Unlike the two optional flags below, "isSuccess" is read without a has()
                    // check.
                    Boolean isSuccess = res.get("isSuccess").getAsBoolean();
                    // Both flags default to false when the body omits them.
                    Boolean isUsedReferralCode = false;
                    Boolean hasRedeemedReferralCode = false;

                    if (res.has("isUsedReferralCode"))
                        isUsedReferralCode = res.get("isUsedReferralCode").getAsBoolean();
                    if (res.has("hasRedeemedReferralCode"))
                        hasRedeemedReferralCode = res.get("hasRedeemedReferralCode").getAsBoolean();

                    // Order of precedence: success, then already redeemed, then used code, then
                    // generic failure.
                    if (isSuccess) {
                        if (success != null) {
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    success.execute();
                                }
                            });
                        }
                    } else {
                        // For example, isSuccess false with both flags true runs only the
                        // already-redeemed action. If the matching action is null, nothing is
                        // posted and the code does not fall through to failure.
                        if (hasRedeemedReferralCode) {
                            // The explicit this qualifier selects the Action field rather than the
                            // local Boolean of the same name.
                            if (RedeemReferralCodeResponseHandler.this.hasRedeemedReferralCode != null) {
                                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        RedeemReferralCodeResponseHandler.this.hasRedeemedReferralCode.execute();
                                    }
                                });
                            }
                        } else if (isUsedReferralCode) {
                            // As above, a null action here means no outcome is posted at all.
                            if (usedReferralCode != null) {
                                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        usedReferralCode.execute();
                                    }
                                });
                            }
                        } else if (failure != null) {
                            // Reached only when isSuccess is false and both flags are false.
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    failure.execute();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Non-2xx statuses other than 401 are logged when a payload can be built; failure is
            // posted either way.
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if (responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "RedeemReferralCodeResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }
            if (failure != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                    }
                });
            }
        }
    }

    /**
     * Transport errors have no body, so the referral-specific actions cannot apply and only
     * failure is posted.
     */
    public void onFailure(Call<JsonObject> call, Throwable e) {
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if (responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "RedeemReferralCodeResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }
        if (failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
