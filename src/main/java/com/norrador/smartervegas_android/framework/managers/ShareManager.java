/*
 * Starts sharing flows from an Activity. It opens a Facebook link-share dialog that reports its
 * outcome through optional callbacks, and sends a tweet to the Twitter app when one is installed
 * or else to the web tweet URL. It also opens an email compose screen for a given address. One
 * shared instance is created on first use, and facebookShare keeps its latest dialog in a field,
 * replacing any earlier one.
 */
package com.norrador.smartervegas_android.framework.managers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.norrador.smartervegas_android.common.interfaces.Action;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ShareManager {
    private static String TAG = "ShareManager";
    /**
     * volatile makes sure other threads see a fully built instance once the reference is set.
     */
    private static volatile ShareManager instance;   //Needed for Singleton
    private ShareDialog shareDialog;

    /**
     * The outer check skips locking once the instance exists; the inner check, made under the
     * lock, stops two threads that both passed the outer check from each creating an instance.
     */
    public static ShareManager getInstance() {   //Needed for Singleton
        if (instance == null) {
            synchronized (ShareManager.class) {
                if (instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * Shares only the link built from url. Each action may be null, and only the one that matches
     * the dialog's outcome runs.
     */
    public void facebookShare(Activity activity, CallbackManager callbackManager, String title, String longBlurb, String url, final Action successAction, final Action cancelAction, final Action errorAction) {
        shareDialog = new ShareDialog(activity);
        FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (successAction != null) successAction.execute();
            }

            @Override
            public void onCancel() {
                if (cancelAction != null) cancelAction.execute();
            }

            @Override
            public void onError(FacebookException error) {
                if (errorAction != null) errorAction.execute();
            }
        };

        // The callback is registered on the callback manager before the dialog is shown, so the
        // result can be delivered to it.
        shareDialog.registerCallback(callbackManager, shareCallback);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();
        shareDialog.show(content);
    }

    public void twitterTweet(Activity activity, String shareText, Action shareAction) {

        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        tweetIntent.setType("text/plain");

        PackageManager packManager = activity.getPackageManager();
        // Lists the activities that take a plain-text send and accept the default category; the
        // first one whose package name starts with the Twitter app prefix gets the intent
        // directly, so no chooser appears.
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,  PackageManager.MATCH_DEFAULT_ONLY);

        boolean resolved = false;
        for(ResolveInfo resolveInfo: resolvedInfoList){
            if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
                tweetIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name );
                resolved = true;
                break;
            }
        }
        if(resolved){
            activity.startActivity(tweetIntent);
        }else{
            // Fallback when no Twitter app is found: the text is URL-encoded into the web tweet
            // address and opened with whatever handles ACTION_VIEW.
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setAction(Intent.ACTION_VIEW);
            String twitterURL = "https://twitter.com/intent/tweet?text=" + urlEncode(shareText);
            intent.setData(Uri.parse(twitterURL));
            activity.startActivity(intent);
        }
        // Runs right after the activity starts, on either path, so it does not mean a tweet was
        // actually posted.
        if (shareAction != null) shareAction.execute();
    }

    public void emailSend(Activity activity, String email, String title, String bodyHtml) {
        // SENDTO with a mailto: URI limits the choice to email apps; a null address opens the
        // compose screen with no recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The HTML body is turned into plain text, so its markup is dropped and only the text goes
        // into the email.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyHtml).toString());
        if (email != null) {
            intent.setData(Uri.parse("mailto:" + email));
        } else {
            intent.setData(Uri.parse("mailto:"));
        }
        // NEW_TASK starts the mail app in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Encodes the text for use in a URL query, turning spaces into "+".
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Fortunately, UTF-8 should *always* be supported
            Log.wtf(TAG, "UTF-8 should always be supported", e);
            return "";
        }
    }
}
