/*
 * Binds a list of Coupon objects to ticket rows, each with a title, logo, code, expiry and
 * buy-before dates, price, an HTML description and a book button. getView picks a "public" or
 * "private" layout from the coupon's flags and from whether the current access token holds any
 * login permission. For a private coupon and a logged-out user, it shows the login buttons and
 * hides the code. The buttons log events, open the purchase URL, or start a Facebook, Google,
 * phone or email login. Every button shares one isDisabled flag, which
 * disableAdapterForShortPeriod sets and then clears after a delay, so a tap on any row briefly
 * blocks all the others. Callers supply the Facebook login callbacks through setLoginCompletions.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.FacebookCallbackActivity;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.managers.FacebookManager;
import com.norrador.smartervegas_android.framework.managers.GoogleManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.models.Show;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.models.Tour;
import com.norrador.smartervegas_android.ui.activities.EmailRegActivity;
import com.norrador.smartervegas_android.ui.activities.PhoneRegActivity;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AttractionCouponsAdapter extends BaseAdapter {
    int fontSize = 12;

    private final Context context;
    private final List<Coupon> coupons;
    /**
     * When this is non-null, it replaces the category-based book button label. A coupon's own
     * purchase button text still takes precedence over it.
     */
    public String bookNowTextOverride = null;
    /**
     * Invoked from the Facebook login callbacks without a null check, so setLoginCompletions must
     * be called before a Facebook button can be tapped.
     */
    private Action loginStarted;
    private Action loginCompleted;
    /**
     * A single flag for the whole adapter, not one per row. It is read by every button listener.
     */
    private boolean isDisabled = false;


    public AttractionCouponsAdapter(Context context, List<Coupon> coupons) {
        super();

        this.context = context;
        this.coupons = coupons;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getItem is never asked for a position.
        return this.coupons != null ? this.coupons.size() : 0;
    }

    @Override
    public Coupon getItem(int position) {
        return this.coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable if the list changes.
        return position;
    }


    /**
     * Each call reuses or inflates a row, then sets every visibility and text explicitly, because
     * a recycled row still carries the previous coupon's state. The call then rebinds all five
     * click listeners to closures over this row's coupon.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This fresh holder is only kept for newly inflated rows. Recycled rows replace it with
        // the holder stored in the view's tag.
        BaseViewHolder holder = new BaseViewHolder();


        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_attraction_tickets_info_item, parent, false);

            holder.title = convertView.findViewById(R.id.attractions_item_title);
            holder.codeContainer = convertView.findViewById(R.id.attractions_item_code_container);
            holder.code = convertView.findViewById(R.id.attractions_item_code);
            holder.codeLabel = convertView.findViewById(R.id.attractions_item_code_label);

            holder.expiresContainer = convertView.findViewById(R.id.attractions_item_expires_container);
            holder.expireDate = convertView.findViewById(R.id.attractions_item_expire_date);
            holder.expireLabel = convertView.findViewById(R.id.attractions_item_expire_label);

            holder.buyBeforeContainer = convertView.findViewById(R.id.attractions_item_buy_before_container);
            holder.buyBeforeDate = convertView.findViewById(R.id.attractions_item_buy_before_date);
            holder.buyBeforeLabel = convertView.findViewById(R.id.attractions_item_buy_before_label);

            holder.logo = (ImageView)convertView.findViewById(R.id.attractions_item_logo);

            holder.bookNowBtn = convertView.findViewById(R.id.attractions_item_book_btn);
            holder.priceIcon = convertView.findViewById(R.id.attractions_item_price_icon);
            holder.price = convertView.findViewById(R.id.attractions_item_price);
            holder.priceLabel = convertView.findViewById(R.id.attractions_item_price_label);
            holder.pricePerText = convertView.findViewById(R.id.attractions_item_price_per_text);
            holder.webView = convertView.findViewById(R.id.attractions_item_web_view);

            holder.emailButton = convertView.findViewById(R.id.attractions_item_email_btn);
            holder.googleButton = convertView.findViewById(R.id.attractions_item_google_btn);
            holder.facebookButton = convertView.findViewById(R.id.attractions_item_fb_btn);
            holder.phoneButton = convertView.findViewById(R.id.attractions_item_phone_btn);

            holder.refundablePublic = convertView.findViewById(R.id.attractions_item_refundable);
            holder.refundablePrivate = convertView.findViewById(R.id.private_attractions_item_refundable);
            holder.pricePaddingTopPublic = convertView.findViewById(R.id.price_padding_top);
            holder.pricePaddingTopPrivate = convertView.findViewById(R.id.private_price_padding_top);
            holder.ribbon = convertView.findViewById(R.id.ribbon);

            holder.publicView = convertView.findViewById(R.id.attractions_item_public_layout);
            holder.privateView = convertView.findViewById(R.id.attractions_item_private_layout);

            // The holder is stored on the view so that later recycled calls skip all the
            // findViewById lookups.
            convertView.setTag(holder);
        }

        else {
            holder = (BaseViewHolder) convertView.getTag();
        }

        Coupon curCouponItem = getItem(position);
        // The access token is read on every bind, so login state changes show up the next time the
        // list redraws.
        Token2 accessToken2 = UserManager2.getAccessToken2();

        // Label precedence runs in order and the last match wins. Restaurants and quick bites get
        // "MORE INFO", a non-null override replaces that, and a non-empty coupon purchase text
        // replaces both.
        if (curCouponItem.getCategoryItem().isRestaurant() || curCouponItem.getCategoryItem().isQuickBite()) {
            holder.bookNowBtn.setText("MORE INFO");
        }

        if (bookNowTextOverride != null){
            holder.bookNowBtn.setText(bookNowTextOverride);
        }

        if (curCouponItem.getPurchaseButtonText() != null && curCouponItem.getPurchaseButtonText().length() > 0){
            holder.bookNowBtn.setText(curCouponItem.getPurchaseButtonText());
        }

        // a "private" coupon will not be shown as public unless the user is logged in
        //   a private coupon will have no WebBooking price
        //   after the user enters their information, the coupon with webbooking pricing will be sent/returned

        boolean isPrivate = !curCouponItem.isPublic() || curCouponItem.isSignup();
        // Any one of the four permissions counts as logged in.
        boolean userIsLoggedIn = (accessToken2.hasFacebookPermission() || accessToken2.hasGooglePermission() || accessToken2.hasPhonePermission() || accessToken2.hasEmailPermission());
        boolean isCouponRefundable = curCouponItem.isRefundable();
        boolean showLoginButtons = false;

        // Example: a coupon with isPublic false and a token with no permissions takes the else
        // branch below, giving the private layout, no ribbon, and showLoginButtons true. With any
        // permission, the same coupon uses the public layout with the ribbon showing.
        if (isPrivate) {

            if (userIsLoggedIn) {
                //private layout off, public layout on, buy before fields visible, ribbons visible
                holder.privateView.setVisibility(View.GONE);
                holder.publicView.setVisibility(View.VISIBLE);
                holder.buyBeforeLabel.setVisibility(View.VISIBLE);
                holder.buyBeforeDate.setVisibility(View.VISIBLE);
                holder.ribbon.setVisibility(View.VISIBLE);
            } else {
                //private layout on, public layout off, buy before fields gone, ribbons gone, hide code
                holder.privateView.setVisibility(View.VISIBLE);
                holder.publicView.setVisibility(View.GONE);
                holder.buyBeforeLabel.setVisibility(View.GONE);
                holder.buyBeforeDate.setVisibility(View.GONE);
                holder.ribbon.setVisibility(View.GONE);
                showLoginButtons = true;
            }

            // The refundable badge and the price top spacer replace each other, and both the
            // public and private copies are set, so a layout switch on a recycled row stays
            // consistent.
            if (isCouponRefundable) {
                holder.refundablePublic.setVisibility(View.VISIBLE);
                holder.refundablePrivate.setVisibility(View.VISIBLE);
                holder.pricePaddingTopPublic.setVisibility(View.GONE);
                holder.pricePaddingTopPrivate.setVisibility(View.GONE);
            } else {
                holder.refundablePublic.setVisibility(View.GONE);
                holder.refundablePrivate.setVisibility(View.GONE);
                holder.pricePaddingTopPublic.setVisibility(View.VISIBLE);
                holder.pricePaddingTopPrivate.setVisibility(View.VISIBLE);
            }

        } else {

            //private layout off, public layout on, buy before fields visible, ribbons gone
            holder.privateView.setVisibility(View.GONE);
            holder.publicView.setVisibility(View.VISIBLE);
            holder.buyBeforeLabel.setVisibility(View.VISIBLE);
            holder.buyBeforeDate.setVisibility(View.VISIBLE);
            holder.ribbon.setVisibility(View.GONE);


            if (isCouponRefundable) {
                holder.refundablePublic.setVisibility(View.VISIBLE);
                holder.refundablePrivate.setVisibility(View.VISIBLE);
                holder.pricePaddingTopPublic.setVisibility(View.GONE);
                holder.pricePaddingTopPrivate.setVisibility(View.GONE);
            } else {
                holder.refundablePublic.setVisibility(View.GONE);
                holder.refundablePrivate.setVisibility(View.GONE);
                holder.pricePaddingTopPublic.setVisibility(View.VISIBLE);
                holder.pricePaddingTopPrivate.setVisibility(View.VISIBLE);
            }
        }


        // The logo is always loaded, but for a Tour it is then hidden on the next line.
        ImageLoaderUtils.loadPicture(curCouponItem.getCategoryItem().getLogoUrl(), holder.logo);
        holder.title.setText(curCouponItem.getTitle());

        if (curCouponItem.getCategoryItem() instanceof Tour) holder.logo.setVisibility(View.GONE);
        else holder.logo.setVisibility(View.VISIBLE);

        String code = curCouponItem.getCode();
        // The code is shown only when login buttons are not shown and the code is non-empty. A
        // logged-out user viewing a private coupon therefore never sees the code.
        if (!showLoginButtons && code != null && !code.isEmpty()) {

            holder.codeContainer.setVisibility(View.VISIBLE);
            holder.codeLabel.setVisibility(View.VISIBLE);
            holder.code.setVisibility(View.VISIBLE);
            holder.code.setText(code);
        }
        else {
            holder.codeContainer.setVisibility(View.GONE);
            holder.codeLabel.setVisibility(View.GONE);
            holder.code.setVisibility(View.GONE);
        }

        // A Date at epoch zero is treated the same as a missing date, and both hide the expiry
        // fields.
        if (curCouponItem.getExpiration() == null || curCouponItem.getExpiration().getTime() == 0) {
            holder.expireLabel.setVisibility(View.GONE);
            holder.expireDate.setVisibility(View.GONE);
        }
        else {
            holder.expireLabel.setVisibility(View.VISIBLE);
            holder.expireDate.setVisibility(View.VISIBLE);

            holder.expireDate.setText(getTimeFromDateObj(curCouponItem.getExpiration()));
        }


        // This block runs after the layout branch above, so a present buy-before date makes these
        // fields visible again and a missing date hides them, whatever that branch set.
        if (curCouponItem.getBuyBefore() == null || curCouponItem.getBuyBefore().getTime() == 0) {
            holder.buyBeforeLabel.setVisibility(View.GONE);
            holder.buyBeforeDate.setVisibility(View.GONE);
        }
        else {
            holder.buyBeforeLabel.setVisibility(View.VISIBLE);
            holder.buyBeforeDate.setVisibility(View.VISIBLE);

            holder.buyBeforeDate.setText(getTimeFromDateObj(curCouponItem.getBuyBefore()));
        }


        // This depends on the buy-before visibility just decided, so it must come after the block
        // above. The code container gets a 16.5dp top margin when the buy-before row shows and
        // -1dp when it does not.
        RelativeLayout.LayoutParams codeContainerLp = (RelativeLayout.LayoutParams) holder.codeContainer.getLayoutParams();
        if (holder.buyBeforeLabel.getVisibility() == View.VISIBLE) {
            codeContainerLp.topMargin = (int)Utils.DpUtils.getPixelsFromDP(16.5f);
        }
        else {
            codeContainerLp.topMargin = (int)Utils.DpUtils.getPixelsFromDP(-1f);
        }
        holder.codeContainer.setLayoutParams(codeContainerLp);



        // toggle price visibility
        int minPrice = curCouponItem.getMinPrice();
        // Worked example: a Hotel coupon with minPrice 45, saving type "Fixed" and isPerPerson
        // false reads "Only $45/nt". Any minPrice of 0 or less hides all four price views.
        if (minPrice > 0) {
            holder.priceIcon.setVisibility(View.VISIBLE);
            holder.priceLabel.setVisibility(View.VISIBLE);
            holder.price.setVisibility(View.VISIBLE);

            if ("Fixed".equals(curCouponItem.getSavingType())) {
                holder.priceLabel.setText("Only ");
            }
            else {
                holder.priceLabel.setText("From: ");
            }

            holder.price.setText("$" + minPrice);


            if (curCouponItem.getCategoryItem() instanceof Hotel) {
                holder.pricePerText.setVisibility(View.VISIBLE);

                if (curCouponItem.isPerPerson()) {
                    holder.pricePerText.setText("/per person");
                }
                else {
                    holder.pricePerText.setText("/nt");
                }
            }

            else {
                holder.pricePerText.setVisibility(View.GONE);
            }
        }

        else {
            holder.priceIcon.setVisibility(View.GONE);
            holder.priceLabel.setVisibility(View.GONE);
            holder.price.setVisibility(View.GONE);
            holder.pricePerText.setVisibility(View.GONE);
        }


        // The description is inserted into the page as-is, inside a span styled with the Open Sans
        // fonts loaded from the app's font resources.
        String descriptionHtml = "<style>" +
                "@font-face { font-family: CustomFont; src: url(\"file:///android_res/font/open_sans.ttf\")} " +
                "@font-face { font-family: CustomFontSemibold; src: url(\"file:///android_res/font/open_sans_semibold.ttf\")} " +
                "html,body { color:rgb(34,34,34); padding: 0; margin:0; } " +
                "strong,b { font-family: CustomFontSemibold; } " +
                ".detail { margin-bottom:0.6em; } " +
                ".detail br { display:block; margin: 0em; content: \"\"; } " +
                "img { margin-bottom:0.0em; height:4em !important; } " +
                "</style>" +
                "<body><span id='foo' style=\"font-family: CustomFont; font-size: 12px; line-height:1.425em\">" + curCouponItem.getDescription() + "</span></body>";

        holder.webView.setVerticalScrollBarEnabled(false);
        holder.webView.getSettings().setJavaScriptEnabled(true);
        // Stopping first cancels any description still loading into a recycled row before the new
        // HTML is loaded.
        holder.webView.stopLoading();
        holder.webView.loadDataWithBaseURL("", descriptionHtml, "text/html", "UTF-8", "");

        holder.bookNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // Each of the five buttons checks and then sets the shared flag, so a second tap
                // anywhere within the block window is ignored.
                if (isDisabled) return;
                disableAdapterForShortPeriod();

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("categoryType", curCouponItem.getCategoryItem().getCategoryItemTypeString());
                jsonObject.addProperty("categoryName", curCouponItem.getCategoryItem().getName());
                jsonObject.addProperty("categoryId", curCouponItem.getCategoryItem().getCategoryId());
                jsonObject.addProperty("couponId", curCouponItem.getCouponId());
                jsonObject.addProperty("couponTitle", curCouponItem.getTitle());

                // The category and coupon fields are logged before the URL opens, so the event is
                // recorded even if no app can handle the intent.
                Logger.defaultInstance().logEvent("book now click", jsonObject, true);

                String url = curCouponItem.getPurchaseUrl();

                // The puid is appended only when the purchase URL already contains "&android=true"
                // and the token's puid is non-empty. For example, "...&android=true" with puid
                // "abc" becomes "...&android=true&puid=abc".
                if (url.contains("&android=true")&&(UserManager2.getAccessToken2().getPuid() != null) && (UserManager2.getAccessToken2().getPuid().length()>0)){
                    url = url + "&puid=" + UserManager2.getAccessToken2().getPuid();
                }

                // ACTION_VIEW hands the URL to whatever app the system resolves, not to
                // WebPageActivity.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(i);
            }
        });

        holder.facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDisabled) return;
                disableAdapterForShortPeriod();

                // The context must be a FacebookCallbackActivity, or this cast throws. The first
                // callback forwards to loginStarted. The second logs a login event with source
                // "Coupon" and forwards to loginCompleted. The last two callbacks do nothing.
                FacebookManager.getInstance().login((FacebookCallbackActivity) context, new Action() {
                    @Override
                    public void execute() {
                        loginStarted.execute();
                    }
                }, new Action(){

                    @Override
                    public void execute() {
                        JsonObject objJson = new JsonObject();
                        objJson.addProperty("type", "Facebook");
                        objJson.addProperty("source", "Coupon");

                        Logger.defaultInstance().logEvent("login", objJson, true);

                        loginCompleted.execute();
                    }
                }, new Action() {
                    @Override
                    public void execute() {

                    }
                }, new Action() {
                    @Override
                    public void execute() {

                    }
                });
            }
        });

        holder.googleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isDisabled) return;
                disableAdapterForShortPeriod();

                // The context must be an Activity. The sign-in result is delivered to that
                // activity's onActivityResult with request code 9001, so this adapter never sees
                // it.
                Intent signInIntent = GoogleManager.getInstance().getGoogleSignInClient().getSignInIntent();
                ((Activity) context).startActivityForResult(signInIntent, 9001);
            }
        });

        holder.phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDisabled) return;
                disableAdapterForShortPeriod();

                // The phone registration result returns to the hosting activity's onActivityResult
                // under request code 14352.
                Intent intent = new Intent(context, PhoneRegActivity.class);
                ((Activity)context).startActivityForResult(intent, 14352);
            }
        });

        holder.emailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (isDisabled) return;
                disableAdapterForShortPeriod();

                // The email registration result returns to the hosting activity's onActivityResult
                // under request code 21801.
                Intent intent = new Intent(context, EmailRegActivity.class);
                ((Activity)context).startActivityForResult(intent, 21801);
            }
        });

        return convertView;
    }


    /**
     * Formats a date as a three-letter English month, a two-digit day and a four-digit year in the
     * device's default time zone. A new formatter is built per call because SimpleDateFormat
     * instances are not thread-safe.
     */
    private String getTimeFromDateObj(Date dateObj)
    {
        SimpleDateFormat simpleDate = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        return simpleDate.format(dateObj);
    }


    private String getDistance(Show show) {
        show.getLatitude();
        show.getLongitude();

        return "";
    }

    /**
     * Stores the two actions that the Facebook button's callbacks invoke, replacing any set
     * earlier.
     */
    public void setLoginCompletions(Action loginStarted, Action loginCompleted) {
        this.loginStarted = loginStarted;
        this.loginCompleted = loginCompleted;
    }

    // blocks repeated clicks for a moment
    private void disableAdapterForShortPeriod() {

        isDisabled = true;

        // The handler binds to the calling thread's looper, which is the UI thread for click
        // listeners. That lets the flag clear on the same thread that reads it, 1200 ms later. A
        // later tap arriving after an earlier timer fired starts a new window.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isDisabled = false;
            }
        }, 1200);

    }

    /**
     * Caches one row's views so that recycled rows avoid repeated lookups. One holder covers both
     * the public and private layouts, since getView toggles views from both.
     */
    public static class BaseViewHolder {
        TextView title;
        LinearLayout codeContainer;
        TextView code;
        TextView codeLabel;

        TextView expireDate;
        TextView expireLabel;
        LinearLayout expiresContainer;

        TextView buyBeforeDate;
        TextView buyBeforeLabel;
        LinearLayout buyBeforeContainer;

        ImageView logo;

        Button bookNowBtn;
        View priceIcon;
        TextView price;
        TextView priceLabel;
        TextView pricePerText;
        WebView webView;

        View emailButton;
        View googleButton;
        Button facebookButton;
        View phoneButton;
        View refundablePublic;
        View refundablePrivate;

        View pricePaddingTopPublic;
        View pricePaddingTopPrivate;

        ImageView ribbon;
        
        View publicView;
        View privateView;
    }
}
