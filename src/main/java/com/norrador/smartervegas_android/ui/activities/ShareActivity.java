/*
 * Shows a share sheet for one category and passes the actual sharing to ShareManager for Facebook,
 * Twitter and email, or builds a plain-text send intent aimed at the default SMS app. The category
 * is looked up from the "categoryId" intent extra, and every share method does nothing when no
 * category was found. onCreate makes the status bar transparent, logs a view event, reveals the
 * content container after a short delay and wires up the buttons. The close button, taps on the
 * background and back all go through dismiss, which hides the container and finishes only once the
 * resulting layout transition on the root container has ended. The Facebook CallbackManager is
 * created with the activity and receives every onActivityResult, so the SDK can report share
 * outcomes.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.ShareManager;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.facebook.CallbackManager;
import com.google.gson.JsonObject;

public class ShareActivity extends BaseSVGActivity {

    /**
     * Created in the constructor, so it exists before any Facebook share starts; the same instance
     * is passed to ShareManager and fed by onActivityResult.
     */
    private CallbackManager callbackManager;
    /**
     * Stays null when the extra is missing or not positive, or when the lookup finds nothing; each
     * share method checks this first.
     */
    private CategoryItem categoryItem;

    public ShareActivity()
    {
        super();
        callbackManager = CallbackManager.Factory.create();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

        // A missing extra yields the default 0, which fails the positive check below and leaves
        // categoryItem null.
        Integer categoryId = getIntent().getIntExtra("categoryId", 0);
        if (categoryId>0)
        {
            categoryItem = CategoryItem.getForId(this, categoryId);
        }

	 	// Translucent status bar
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    	{
    	    // Translucent status bar
    	    setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
    	}

        // From KitKat on, content is laid out behind the status bar; on API 19 and 20 this is
        // combined with the translucent flag set above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            // lay out content behind the status bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // setStatusBarColor has no visible effect while FLAG_TRANSLUCENT_STATUS is set, so the
        // flag is cleared before the color is made transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

		setContentView(R.layout.activity_share);


        JsonObject eventProperties = new JsonObject();
        eventProperties.addProperty("name", "Share");
        Logger.defaultInstance().logEvent("view", eventProperties);



		// Show container after a short delay
		Handler handler = new Handler();
		// The container is made visible 100 ms after onCreate, so the change happens after the
		// first layout and any layout transition on its parent can animate it in.
		handler.postDelayed(new Runnable()
        {
			public void run()
			{
                ViewGroup container = (ViewGroup)findViewById(R.id.share_activity_container);
                container.setVisibility(View.VISIBLE);
			}
		}, 100);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Tapping the area outside the share card dismisses the sheet.
        findViewById(R.id.root_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // don't click propagate
        findViewById(R.id.share_activity_root_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nothing
            }
        });

        // facebook
        findViewById(R.id.share_activity_btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFacebook();
            }
        });

        // twitter
        findViewById(R.id.share_activity_btn_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTwitter();
            }
        });

        // sms
        findViewById(R.id.share_activity_btn_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is empty, so nothing happens when this app is itself the default
                // SMS app.
                shareSms(new Action() {
                    @Override
                    public void execute() {
                    }
                });
            }
        });

        // email
        findViewById(R.id.share_activity_btn_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareEmail();
            }
        });
	}

    /**
     * Hiding the container starts a layout transition, and the activity finishes only when that
     * transition reports its end. The root container must have a LayoutTransition, otherwise
     * getLayoutTransition returns null here.
     */
    protected void dismiss() {
        final ViewGroup rootContainer = (ViewGroup)findViewById(R.id.share_activity_root_container);
        ViewGroup container = (ViewGroup)findViewById(R.id.share_activity_container);
        rootContainer.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container,
                                        View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container,
                                      View view, int transitionType) {
                // Only the root container's CHANGE_DISAPPEARING event, raised when its child goes
                // GONE, ends the activity; other transition events are ignored.
                if (view == rootContainer && transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    finish();
                    // anim_stay is used for both enter and exit, so no default window animation
                    // plays after the custom hide.
                    overridePendingTransition(R.anim.anim_stay, R.anim.anim_stay);
                }
            }
        });
        // The listener must already be registered when this line runs, because this is what
        // triggers the transition.
        container.setVisibility(View.GONE);
    }


	/**
	 * Back goes through the animated dismiss instead of finishing right away.
	 */
	public void onBackPressed() {

		dismiss();
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the Facebook SDK deliver its outcome to the callbacks given
        // to facebookShare.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the window attributes, ORs the bits in or masks them out, and writes the attributes
     * back; changes to the LayoutParams object take effect only through setAttributes. Clearing
     * uses flags &= ~bits, which removes only the given bits and keeps any other window flags.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void shareFacebook()
    {
        if (categoryItem == null)
        {
            return;
        }


        String title = categoryItem.getName() + " Discounts";
        String itemURL = categoryItem.getShareUrl();


        // All three callbacks given to ShareManager finish the activity, so the sheet closes
        // whatever outcome is reported.
        ShareManager.getInstance().facebookShare(this, callbackManager, "SmarterVegas.com", title, itemURL, new Action() {
            @Override
            public void execute() {
                finish();
            }
        },new Action() {
            @Override
            public void execute() {
                finish();
            }
        },new Action() {
            @Override
            public void execute() {
                finish();
            }
        });
    }

    private void shareTwitter()
    {
        if (categoryItem == null)
        {
            return;
        }

        // For a category named "Buffets" this gives "SmarterVegas discounts for Buffets: "
        // followed by its share URL.
        String tweetText = "SmarterVegas discounts for " + categoryItem.getName() + ": " + categoryItem.getShareUrl();
        ShareManager.getInstance().twitterTweet(this, tweetText, new Action() {
            @Override
            public void execute() {
                finish();
            }
        });
    }

    private void shareSms(final Action cancelCallback)
    {

        if (categoryItem == null)
        {
            return;
        }

        // Below KitKat nothing happens at all, and the cancel callback is not run either.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            String packageName = this.getPackageName();
            // When this app is the default SMS app, the cancel callback runs instead of the intent
            // being sent.
            if(!packageName.equals(Telephony.Sms.getDefaultSmsPackage(this)))
            {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);

                String text = "View discounts for " + categoryItem.getName() + " at SmarterVegas:\n\n" + categoryItem.getShareUrl();



                // Create the intent.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                // getDefaultSmsPackage can return null; the intent is then left without a package,
                // so any app that handles a text/plain ACTION_SEND can receive it.
                if (defaultSmsPackageName != null)
                {
                    sendIntent.setPackage(defaultSmsPackageName);
                }
                startActivity(sendIntent);
            }
            else
            {
                if (cancelCallback != null)
                    cancelCallback.execute();
            }
        }
    }

    private void shareEmail()
    {
        if (categoryItem == null)
        {
            return;
        }

        // The HTML body links the share URL with the category name as its text, then adds the raw
        // URL again after two line breaks. The recipient is passed as null.
        String emailBody = "<p>View <a href=\""+categoryItem.getShareUrl()+"\">discounts for " + categoryItem.getName() + "</a> at SmarterVegas</p><br/><br/>" + categoryItem.getShareUrl();
        ShareManager.getInstance().emailSend(this, null, "SmarterVegas Discounts", emailBody);
    }
}
