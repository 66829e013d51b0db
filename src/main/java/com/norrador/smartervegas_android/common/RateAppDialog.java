/*
 * Builds and runs an in-app rating prompt inside an AlertDialog whose content comes from one
 * inflated layout. In star mode the constructor records the prompt with AppRater and wires five
 * star images. A tap on a star stores the rating through AppRater, posts it through the server API
 * and logs an event. It then fades the first content container out, and a follow-up container and
 * the bottom button bar in: ratings of three or less lead to a feedback screen, four or five to a
 * store link. With skipStarRating the stars are bypassed and the store prompt shows at once.
 * Buttons are filled through setButton, which reads dialogView and buttonTextSize when it runs,
 * and show() applies the cancelable flag only at display time.
 */
package com.norrador.smartervegas_android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.ContactUsActivity;
import com.google.gson.JsonObject;

import java.util.Date;

public class RateAppDialog  {
   /**
    * Created once in the constructor; show, dismiss and every button act on this same instance.
    */
   private AlertDialog dialog;
   /**
    * Inflated layout that holds every view this class looks up.
    */
   private View dialogView;
   private TextView titleLbl;
   private TextView messageLbl;
   /**
    * Assigned only in star mode; they stay null when skipStarRating is true, because the
    * constructor returns before looking them up.
    */
   private ImageView star1, star2, star3, star4, star5;
   /**
    * Size in sp, read at the moment a button is set. The constructor overrides this default of 18
    * with 16 before any button exists.
    */
   private int buttonTextSize = 18;
   /**
    * Copied into the dialog only inside show().
    */
   private boolean isCancelable = false;
   /**
    * Stays 0 until a star is tapped, then holds 1 to 5.
    */
   private int rating = 0;
   private boolean skipStarRating;


  public RateAppDialog(final Context context){
      this(context, false);
   }

   public RateAppDialog(final Context context, boolean skipStarRating) {
      this.skipStarRating = skipStarRating;
      // The dialog uses the CustomDialog style; inflating with a null parent is fine because the
      // dialog hosts the view.
      dialog = new AlertDialog.Builder(context, R.style.CustomDialog).create();
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      dialogView = inflater.inflate(R.layout.rate_app_dialog_layout, null);
      // The title feature must be dropped before the view is set; the layout's own title label is
      // used instead.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setView(dialogView);
      // A transparent window background lets only the inflated layout draw its shape.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

      titleLbl = (TextView) dialogView.findViewById(R.id.title);
      messageLbl = (TextView) dialogView.findViewById(R.id.message);
      // This must run before any setButton call, so every button built here and on star taps gets
      // 16sp.
      setButtonTextSize(16);


      // Skip mode hides the star container and later button and shows the store prompt and button
      // bar straight away.
      if (skipStarRating){
         dialogView.findViewById(R.id.rate_1_container).setVisibility(View.GONE);
         dialogView.findViewById(R.id.later_button).setVisibility(View.GONE);
         dialogView.findViewById(R.id.rate_4_container).setVisibility(View.VISIBLE);
         dialogView.findViewById(R.id.bottom_container).setVisibility(View.VISIBLE);

         setRightButton("Rate", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The recording is posted with a 150 ms delay, so the store intent below starts
               // first in this click and the bookkeeping runs afterward on the calling thread's
               // looper.
               new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     // Stores and posts -1 in place of a 1–5 value, since no star is chosen in
                     // this mode.
                     Integer rating = -1;
                     AppRater.setStarRating(rating);
                     AppRater.setDateOfRating(new Date());
                     Api.getService().postRateUsRating(rating, null, null);
                     JsonObject props = new JsonObject();
                     props.addProperty("rating", rating);
                     Logger.defaultInstance().logEvent("rate us");
                  }
               }, 150);

               // Tries the market scheme first; if no app handles it, ActivityNotFoundException
               // falls back to the https store page.
               final String appPackageName = "com.norrador.smartervegas_android";
               try {
                  context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
               } catch (android.content.ActivityNotFoundException anfe) {
                  context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
               }
            }
         });

         // setButton's wrapper dismisses the dialog anyway after this listener, so this explicit
         // dismiss just runs first.
         setLeftButton("Not Now", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               dismiss();
            }
         });

         // Returning here skips the prompt-date bookkeeping and all star wiring.
         return;
      }

      // Recorded when the dialog is constructed, not when it is shown, so building the dialog
      // alone counts as a prompt.
      AppRater.setDateOfRatingPrompt(new Date());
      AppRater.removeNumberOfLaunchesSincePrompt();

      star1 = (ImageView) dialogView.findViewById(R.id.star1);
      star2 = (ImageView) dialogView.findViewById(R.id.star2);
      star3 = (ImageView) dialogView.findViewById(R.id.star3);
      star4 = (ImageView) dialogView.findViewById(R.id.star4);
      star5 = (ImageView) dialogView.findViewById(R.id.star5);

      // Closes through cancel rather than through a button slot, so setButton's wrapper is not
      // involved.
      dialogView.findViewById(R.id.later_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            dialog.cancel();
         }
      });

      // A single listener is shared by all five stars and finds the tapped one by reference
      // comparison.
      View.OnClickListener clickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            if (v == star1) {
               rating = 1;
               // The tapped star and every lower one are tinted. For example, tapping star3 gives
               // rating 3 and tints star1 to star3. Tints are only added here, never cleared.
               star1.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
            }
            else if (v == star2) {
               rating = 2;
               star1.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star2.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));

            }
            else if (v == star3) {
               rating = 3;
               star1.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star2.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star3.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));

            }
            else if (v == star4) {
               rating = 4;
               star1.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star2.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star3.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star4.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));

            }
            else if (v == star5) {
               rating = 5;
               star1.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star2.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star3.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star4.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
               star5.setColorFilter(ContextCompat.getColor(context, R.color.star_yellow));
            }

            // Each tap records and posts again, so two taps send two posts.
            AppRater.setStarRating(rating);
            AppRater.setDateOfRating(new Date());
            Api.getService().postRateUsRating(rating, null, null);
            JsonObject props = new JsonObject();
            props.addProperty("rating", rating);
            Logger.defaultInstance().logEvent("rate us");

            final View container1 = dialogView.findViewById(R.id.rate_1_container);
            final View bottomContainer = dialogView.findViewById(R.id.bottom_container);

            // The threshold is 3: a rating of 3 goes to rate_2_container (feedback), and 4 or 5
            // goes to rate_3_container (store).
            if (rating <= 3){
               final View container2 = dialogView.findViewById(R.id.rate_2_container);
               // A 500 ms offset plus a 500 ms duration means container1 is gone after about a
               // second. Only then does the completion fade in the follow-up container and the
               // button bar, with no offset.
               fadeOut(container1, 500, new Action() {
                  @Override
                  public void execute() {
                     fadeIn(container2, 0, null);
                     fadeIn(bottomContainer, 0, null);
                  }
               });

               // The buttons are replaced right away while the fade runs; the bar holding them
               // becomes visible only in the completion.
               setLeftButton("Send Feedback", new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     // The context must be an Activity for the transition cast on the next line;
                     // after this, setButton's wrapper dismisses the dialog.
                     context.startActivity(new Intent(context, ContactUsActivity.class));
                     ((Activity) context).overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
                  }
               });

               setRightButton("Not Now", new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                     dismiss();
                  }
               });
            }
            else {
               final View container3 = dialogView.findViewById(R.id.rate_3_container);
               fadeOut(container1, 500, new Action() {
                  @Override
                  public void execute() {
                     fadeIn(container3, 0, null);
                     fadeIn(bottomContainer, 0, null);
                  }
               });

               // Opens the store the same way as skip mode; nothing new is recorded, since the
               // rating was already posted on the star tap.
               setLeftButton("Rate", new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     final String appPackageName = "com.norrador.smartervegas_android";
                     try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                     } catch (android.content.ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                     }
                  }
               });

               setRightButton("Later", new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                     dismiss();
                  }
               });
            }
         }
      };

      // Only the stars get the shared listener, so rating always comes from one of the five
      // branches above.
      star1.setOnClickListener(clickListener);
      star2.setOnClickListener(clickListener);
      star3.setOnClickListener(clickListener);
      star4.setOnClickListener(clickListener);
      star5.setOnClickListener(clickListener);
   }

   /**
    * The title and message labels become visible only when set.
    */
   private RateAppDialog setTitle(String title){
      titleLbl.setVisibility(View.VISIBLE);
      titleLbl.setText(title);
      return this;
   }

   private RateAppDialog setMessage(String message){
      messageLbl.setVisibility(View.VISIBLE);
      messageLbl.setText(message);
      return this;
   }

   // which: 2 is the right button, anything else the left one
   private RateAppDialog setButton(int which, String text, final View.OnClickListener onClickListener){
      // Slot 2 maps to button2 and its separator; any other value maps to button1. Both the button
      // and the separator are made visible.
      TextView button = null;
      View seperator = null;
      switch (which){
         case 2:
            button = (TextView) dialogView.findViewById(R.id.button2);
            seperator = dialogView.findViewById(R.id.button2_seperator);
            break;

         default:
            button = (TextView) dialogView.findViewById(R.id.button1);
            seperator = dialogView.findViewById(R.id.button1);
            break;
      }

      button.setVisibility(View.VISIBLE);
      seperator.setVisibility(View.VISIBLE);
      button.setText(text);
      // The caller's listener runs first, then the dialog is dismissed even when the listener is
      // null, so every button slot closes the dialog.
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (onClickListener != null){
               onClickListener.onClick(view);
            }
            dialog.dismiss();
         }
      });
      // Uses buttonTextSize as it is now; a later setButtonTextSize does not resize this button.
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
      return this;
   }

   /**
    * Uses the same slot rule as setButton: 2 is the right button, anything else the left one.
    */
   private RateAppDialog setButtonColor(int which, int color){
      TextView button = null;
      switch (which){
         case 2:
            button = (TextView) dialogView.findViewById(R.id.button2);
            break;

         default:
            button = (TextView) dialogView.findViewById(R.id.button1);
            break;
      }

      button.setTextColor(color);
      return this;
   }

   private RateAppDialog setLeftButton(String text, final View.OnClickListener onClickListener) {
      return setButton(1, text, onClickListener);
   }

   private RateAppDialog setRightButton(String text, final View.OnClickListener onClickListener) {
      return setButton(2, text, onClickListener);
   }

   /**
    * The cancelable flag is applied here, so calling setCancelable after show has no effect until
    * the next show. With the default false, back presses and outside taps do not close the dialog.
    */
   public RateAppDialog show(){
      dialog.setCancelable(isCancelable);
      dialog.show();
      return this;
   }

   public RateAppDialog dismiss(){
      dialog.dismiss();
      return this;
   }

   /**
    * Affects only buttons set after this call. Skip-mode buttons are built in the constructor, so
    * only the star-mode buttons set on tap pick up a later change.
    */
   public RateAppDialog setButtonTextSize(int textSize){
      this.buttonTextSize = textSize;
      return this;
   }

   public RateAppDialog setCancelable(boolean isCancelable){
      this.isCancelable = isCancelable;
      return this;
   }

   /**
    * Animates alpha from 1 to 0 over 500 ms after startOffset. fillAfter keeps the view
    * transparent, and on end it becomes INVISIBLE, which keeps its layout space, before completion
    * runs.
    */
   private void fadeOut(final View v, int startOffset, final Action completion){
      AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
      fadeOut.setDuration(500);
      fadeOut.setStartOffset(startOffset);
      fadeOut.setFillAfter(true);

      fadeOut.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            v.setVisibility(View.INVISIBLE);

            if (completion != null){
               completion.execute();
            }
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }
      });


      // Drops any running animation on the view so the new one starts cleanly.
      v.clearAnimation();
      v.startAnimation(fadeOut);
   }


   /**
    * Animates alpha from 0 to 1 over 500 ms after startOffset, then runs completion if it is not
    * null.
    */
   private void fadeIn(final View v, int startOffset, final Action completion){
      AlphaAnimation fadeIn = new AlphaAnimation(0, 1);

      fadeIn.setDuration(500);
      fadeIn.setStartOffset(startOffset);
      fadeIn.setFillAfter(true);

      fadeIn.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            if (completion != null){
               completion.execute();
            }
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }
      });

      // A GONE or INVISIBLE view would not draw the fade, so it is made VISIBLE before the
      // animation starts.
      v.setVisibility(View.VISIBLE);
      v.clearAnimation();
      v.startAnimation(fadeIn);
   }

   /**
    * Reads and writes the same field that the star listener sets.
    */
   private void setRating(Integer _rating){
      rating = _rating;
   }

   private Integer getRating(){
      return rating;
   }


   /**
    * Single-method click callback that receives the clicked view.
    */
   public interface OnClickListener {
      void onClick(View view);
   }
}
