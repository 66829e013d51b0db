/*
 * Shows one voucher's details and drives getting it, whether by claiming it, paying, opening a
 * booking link or signing in first. onCreate styles the window and reads the voucherId and
 * optional voucherInstanceId extras. Once DataLoader finishes, it reads both records from local
 * storage, chooses voucher mode or instance mode, sets the button text and calls load() to fill
 * the views. In voucher mode a button tap runs promptForPurchase, then purchase, then
 * purchaseAction, and the sign-in and payment screens return into onActivityResult, which resumes
 * that chain. The fields voucher, voucherInstance, isVoucherInstanceMode and isPurchasing are
 * shared by these steps and by the API callbacks.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.commonsware.cwac.anddown.AndDown;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.GeoRegionsForegroundManager;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.adapters.ImagePageAdapter;
import com.google.gson.JsonObject;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VoucherActivity extends FragmentActivity {
    public static final int REQUEST_CODE = 36541;
    /**
     * Result code handed back to this screen's caller after the user signs in here, set before the
     * purchase prompt restarts.
     */
    public static final int RESULT_LOGIN = 22241;
    public static final int BRAINTREE_REQUEST_CODE = 11885;

    /**
     * Guards purchaseAction against a second claim request while one is in flight; each callback
     * that ends a request, and the branch that sends the user to sign in, sets it back to false.
     */
    boolean isPurchasing = false;
    /**
     * True when the intent's voucherInstanceId matches a stored instance; the button then views or
     * redeems that instance instead of getting a new one, and updateVoucherInstanceCount leaves
     * the claimed-instances bar alone.
     */
    boolean isVoucherInstanceMode = false;

    Voucher voucher;
    VoucherInstance voucherInstance;
    /**
     * Claimed instances of this voucher, refreshed by updateVoucherInstanceCount; whether it is
     * empty decides if the bar linking to them is shown.
     */
    List<VoucherInstance> voucherInstances;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides this screen in from the left while the previous one slides partly away; finish()
        // and the back paths play the reverse pair.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left_partial);

        // On API 19 and 20 the status bar is made see-through with the translucent flag; from API
        // 21 that flag is cleared again below and a transparent status bar color is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            }
        }

        if (Build.VERSION.SDK_INT >= 19) {
            // Lets the layout draw under the status bar, so the image pager reaches the top edge
            // with the header drawn over it.
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_voucher);

        final View headerBg = findViewById(R.id.activity_voucher_header_bg);
        final ViewPager viewPager = findViewById(R.id.activity_voucher_view_pager);

        // The header background starts fully transparent, and load() fades it in as the page
        // scrolls.
        headerBg.setAlpha(0);

        findViewById(R.id.activity_voucher_header_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overridePendingTransition(R.anim.anim_slide_in_right_partial, R.anim.anim_slide_out_right);
                finish();
            }
        });

        //Load images in the view pager and create PageIndicator
        ArrayList<String> imagesUrl = new ArrayList<>();
        // An empty image list gives the pager and indicator a zero-page state until load() swaps
        // in a new adapter holding the voucher's images.
        viewPager.setAdapter(new ImagePageAdapter(this, imagesUrl));

        CirclePageIndicator pageIndicator = findViewById(R.id.activity_voucher_view_page_indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setRadius(12.0f);
        pageIndicator.setStrokeWidth(1.0f);

        // Resources.getColor with a theme argument exists from API 23; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            pageIndicator.setPageColor(getResources().getColor(R.color.mediumGray, null));
            pageIndicator.setStrokeColor(getResources().getColor(R.color.mediumGray, null));
            pageIndicator.setFillColor(getResources().getColor(R.color.white, null));
        } else {
            pageIndicator.setPageColor(getResources().getColor(R.color.mediumGray));
            pageIndicator.setStrokeColor(getResources().getColor(R.color.mediumGray));
            pageIndicator.setFillColor(getResources().getColor(R.color.white));
        }

        //Getting voucherId from the intent
        Intent intent = getIntent();
        // Either extra may be absent; a missing or unknown voucherInstanceId leaves the screen in
        // voucher mode.
        final String voucherId = intent.getStringExtra("voucherId");
        final String voucherInstanceId = intent.getStringExtra("voucherInstanceId");

        //Getting the voucher object from database
        DataLoader.getInstance().loadFullVoucher(voucherId, new TAction<Integer>() {
            @Override
            public void execute(Integer result) {
                Voucher voucher = Voucher.getForId(VoucherActivity.this, voucherId);
                VoucherInstance voucherInstance = VoucherInstance.getForId(VoucherActivity.this, voucherInstanceId);

                VoucherActivity.this.voucher = voucher;
                VoucherActivity.this.voucherInstance = voucherInstance;
                // Instance mode is decided here, before load() runs, because load() and
                // updateVoucherInstanceCount both branch on it.
                isVoucherInstanceMode = voucherInstance != null;

                // Button text is set in order and the last matching rule wins: Get Voucher, then
                // Book Online when there is an action URL, then the server's override text. For
                // example, a voucher with both an action URL and override text shows the override;
                // load() may still replace it with SOLD OUT.
                if (!isVoucherInstanceMode) {
                    ((TextView) findViewById(R.id.activity_voucher_purchase_btn)).setText("Get Voucher");
                }

                // A disabled button is only greyed here; load() then attaches no click listener,
                // so tapping it does nothing.
                if (!isVoucherInstanceMode && voucher.isPurchaseButtonDisabled()) {
                    ((TextView) findViewById(R.id.activity_voucher_purchase_btn)).setBackgroundColor(ContextCompat.getColor(VoucherActivity.this, R.color.lightGray));
                }

                if (!isVoucherInstanceMode && voucher.getActionUrl() != null && !voucher.getActionUrl().isEmpty()) {
                    ((TextView) findViewById(R.id.activity_voucher_purchase_btn)).setText("Book Online");
                }
                if (!isVoucherInstanceMode && voucher.getPurchaseButtonTextOverride() != null && !voucher.getPurchaseButtonTextOverride().isEmpty()) {
                    ((TextView) findViewById(R.id.activity_voucher_purchase_btn)).setText(voucher.getPurchaseButtonTextOverride());
                }

                // Runs before load() so the claimed-instances bar and the bottom padding are right
                // from the first draw.
                updateVoucherInstanceCount();

                //Load all the data from the voucher object into views
                VoucherActivity.this.load();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks claimed instances each time the screen comes back, since another screen may
        // have claimed or used one; before the voucher load finishes voucher is null and the call
        // does nothing.
        updateVoucherInstanceCount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 26354: login, 21695: voucher instance screen, 27778: payment
        if (requestCode == 26354) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_LOGIN);

                LocManager2.Loc loc = LocManager2.getLastLocation();
                GeoRegionsForegroundManager.getInstance().resetPostLogin();
                if (loc != null) GeoRegionsForegroundManager.getInstance().checkRegionTriggersAndPostForLocation(loc.getLatitude(), loc.getLongitude());

                UserManager2.askForVoucherInstanceTransfer(VoucherActivity.this, new Action() {
                    @Override
                    public void execute() {
                        promptForPurchase();
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        promptForPurchase();
                    }
                });
            }
        } else if (requestCode == 21695) {
            // When the instance screen reports success this screen also closes with RESULT_OK,
            // passing the result on to its own caller.
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }

        if (requestCode == 27778) {
            // A successful payment goes straight to purchaseAction, skipping the prompts and
            // sign-in checks that purchase() already passed.
            if (resultCode == RESULT_OK) {
                purchaseAction();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so every way of closing, including the header back button,
        // plays the slide-out-right animation.
        overridePendingTransition(R.anim.anim_slide_in_right_partial, R.anim.anim_slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A hardware back press gets the same slide-out-right pair as the header back button.
        overridePendingTransition(R.anim.anim_slide_in_right_partial, R.anim.anim_slide_out_right);
    }

    /**
     * Fills every view from voucher and wires the contact and purchase buttons; it needs voucher
     * to be set, and in this class it runs only from the load callback in onCreate.
     */
    private void load() {
        // Builds the view event's properties: the screen name, the voucher's id, title and
        // merchant, and, when there is a category, its type, name and id.
        JsonObject properties = new JsonObject();
        properties.addProperty("name", "Voucher");
        if (voucher != null) {
            properties.addProperty("voucherId", voucher.getVoucherId());
            properties.addProperty("voucherTitle", voucher.getTitle());
            properties.addProperty("merchantName", voucher.getMerchantName());

            CategoryItem categoryItem = voucher.getCategoryItem();
            if (categoryItem != null) {
                properties.addProperty("categoryType", categoryItem.getCategoryItemTypeString());
                properties.addProperty("categoryName", categoryItem.getName());
                properties.addProperty("categoryId", categoryItem.getCategoryId());
            }
        }
        Logger.defaultInstance().logEvent("view", properties);


        // SOLD OUT replaces whatever text onCreate chose; in instance mode the text is set again
        // further down, so it does not show there.
        if (voucher.isSoldOut()) {
            ((TextView) findViewById(R.id.activity_voucher_purchase_btn)).setText("SOLD OUT");
        }

        final ViewPager viewPager = findViewById(R.id.activity_voucher_view_pager);
        TextView title = findViewById(R.id.activity_voucher_title);
        TextView expires = findViewById(R.id.activity_voucher_expires);
        TextView buyBefore = findViewById(R.id.activity_voucher_buy_before);
        TextView description = findViewById(R.id.activity_voucher_description);
        WebView descriptionWebView = findViewById(R.id.activity_voucher_description_web_view);
        TextView finePrint = findViewById(R.id.activity_voucher_fine_print);
        TextView address = findViewById(R.id.activity_voucher_address);
        final ViewGroup addressContainer = findViewById(R.id.activity_voucher_address_container);
        TextView phone = findViewById(R.id.activity_voucher_phone);
        final ViewGroup phoneContainer = findViewById(R.id.activity_voucher_phone_container);
        TextView website = findViewById(R.id.activity_voucher_website);
        final ViewGroup websiteContainer = findViewById(R.id.activity_voucher_website_container);
        TextView priceView = findViewById(R.id.activity_voucher_price);

        TextView savingsText = findViewById(R.id.activity_voucher_savings_text);
        View savingsTextContainer = findViewById(R.id.activity_voucher_savings_text_container);

        TextView priceHtmlLabel = findViewById(R.id.activity_voucher_price_html_label);
        View priceLabelHtmlContainer = findViewById(R.id.activity_voucher_price_label_html_container);

        AndDown mAndDown = new AndDown();

        //Setting the title view
        title.setText(voucher.getTitle());

        //Setting the date objects
        if (voucher.getExpiration() != null) {
            expires.setText("Expires: " + getTimeFromDateObj(voucher.getExpiration()));
        } else {
            expires.setVisibility(View.GONE);
        }
        if (voucher.getBuyBefore() != null) {
            buyBefore.setText("Buy Before: " + getTimeFromDateObj(voucher.getBuyBefore()));
        } else {
            buyBefore.setText("Buy Before: None");
        }

        //Setting savings text
        if (voucher.getSavingsTextShort() != null && voucher.getSavingsTextShort().length() > 0) {
            savingsText.setText(voucher.getSavingsTextShort());
            savingsTextContainer.setVisibility(View.VISIBLE);
        } else {
            savingsText.setText(Html.fromHtml(""));
            savingsTextContainer.setVisibility(View.GONE);
        }

        //Setting the description
        if (voucher.getDescriptionHtml() != null && voucher.getDescriptionHtml().length() > 0) {
            description.setVisibility(View.GONE);
            descriptionWebView.setVisibility(View.VISIBLE);

            // Registers the bundled Open Sans regular and semibold fonts from android_res, sets
            // text and link colors, removes page padding and margins, and hides any element with
            // the legacy-hidden class.
            String style = "<style>@font-face { font-family: CustomFont; src: url(\"file:///android_res/font/open_sans.ttf\")} @font-face { font-family: CustomFontSemibold; src: url(\"file:///android_res/font/open_sans_semibold.ttf\")} html,body { color:#555555; padding: 0; margin:0; margin-top:-1px } strong,b { font-family: CustomFontSemibold; } a,a:link,a:visited,a:active { text-decoration:none; color:#0000ee } .legacy-hidden { display: none !important; } </style>";
            // Wraps the server's HTML in a span that applies the regular font at 14px with a
            // 1.325em line height; the style block is placed before this body when loading.
            String html = "<body><span id='foo' style=\"font-family: CustomFont; font-size: 14px; line-height:1.325em\">" + voucher.getDescriptionHtml() + "</span></body>";
            descriptionWebView.setVerticalScrollBarEnabled(false);
            descriptionWebView.getSettings().setJavaScriptEnabled(true);

            // Stops any page still loading before the combined style and body are loaded as UTF-8
            // HTML with an empty base URL.
            descriptionWebView.stopLoading();
            descriptionWebView.loadDataWithBaseURL("", style + html, "text/html", "UTF-8", "");
        } else {
            description.setVisibility(View.VISIBLE);
            descriptionWebView.setVisibility(View.GONE);

            description.setText(voucher.getDescription());
        }

        //Setting the finePrint
        if (voucher.getFinePrintHtml() != null && voucher.getFinePrintHtml().length() > 0) {
            // HTML fine print is rendered as styled text by Html.fromHtml; otherwise the plain
            // fine print is shown as is.
            finePrint.setText(Html.fromHtml(voucher.getFinePrintHtml()+" "));
        } else {
            finePrint.setText(voucher.getFinePrint());
        }

        //Setting the address, phone and website
        if (voucher.getAddress() != null && !voucher.getAddress().isEmpty()) {
            address.setText(voucher.getAddress());
        } else {
            addressContainer.setVisibility(View.GONE);
        }

        if (voucher.getPhone() != null && !voucher.getPhone().isEmpty()) {
            phone.setText(voucher.getPhone());
        } else {
            phoneContainer.setVisibility(View.GONE);
        }

        if (voucher.getUrl() != null && !voucher.getUrl().isEmpty()) {
            website.setText("Website");
        } else {
            websiteContainer.setVisibility(View.GONE);
        }

        // When all three rows are hidden, the whole contact section is hidden as well.
        if (addressContainer.getVisibility() == View.GONE && phoneContainer.getVisibility() == View.GONE && websiteContainer.getVisibility() == View.GONE) {
            View contactContainer = findViewById(R.id.activity_voucher_contact_info_container);
            contactContainer.setVisibility(View.GONE);
        }

        //Setting onClickListener for the buttons
        findViewById(R.id.activity_voucher_address_button_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces become plus signs so the address fits in a google.navigation query, so
                // two words separated by a space arrive joined by a plus; the device picks the app
                // that handles the view intent.
                String address = voucher.getAddress().replace(" ", "+");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + address));
                startActivity(intent);
            }
        });

        findViewById(R.id.activity_voucher_phone_button_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomDialog(VoucherActivity.this)
                        .setTitle("Phone Call")
                        .setMessage("Do you want to call\n\n" + voucher.getPhone() + "?")
                        .setRightButton("No", null)
                        .setLeftButton("Yes", new CustomDialog.OnClickListener() {
                            @Override
                            public void onClick(View view, String buttonText) {
                                // ACTION_DIAL opens the dialer with the number filled in; the user
                                // still places the call from there.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + voucher.getPhone()));
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        });

        findViewById(R.id.activity_voucher_website_button_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the voucher's URL in whatever app handles a view intent for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(voucher.getUrl()));
                startActivity(intent);
            }
        });

        //Setting the price
        ImageView priceCoinCreditIcon = findViewById(R.id.activity_voucher_price_coin_credit_icon);
        // The coin icon starts hidden and is shown only when a standard credit price replaces the
        // cash price below.
        priceCoinCreditIcon.setVisibility(View.GONE);
        boolean isPriceFormatGetVoucher = false;
        String currency = "$";
        double price = voucher.getPrice();
        String priceString;

        // Whole prices drop their decimals and others keep two, then the dollar sign is added:
        // 12.0 gives $12 and 12.5 gives $12.50. A price of zero or less gives FREE and turns on
        // the box-office label style.
        if (price > 0) {
            double p = price;
            double p1 = Math.floor(p);

            if (p1 == p) {
                priceString = String.format("%d", (int) p);
            } else {
                priceString = String.format("%.2f", p);
            }

            priceString = currency + priceString;
        } else {
            priceString = "FREE";
            isPriceFormatGetVoucher = true;
        }

        double priceCredit = voucher.getPriceCredit();
        String priceCreditType = voucher.getPriceCreditType();
        // A standard credit price wins over the cash price: 3.0 credits shows 3 with the coin icon
        // and no dollar sign, and turns off the box-office label style even when the cash price
        // was zero.
        if (priceCreditType != null && priceCreditType.equals("standard") && priceCredit > 0) {
            double p = priceCredit;
            double p1 = Math.floor(p);

            if (p1 == p) {
                priceString = String.format("%d", (int) p);
            } else {
                priceString = String.format("%.2f", p);
            }
            priceCoinCreditIcon.setVisibility(View.VISIBLE);
            isPriceFormatGetVoucher = false;
        }

        priceView.setText(priceString);

        // This applies only to a free voucher without a credit price: the normal price label is
        // hidden, and the HTML label container shows only when the voucher supplies label HTML.
        if (isPriceFormatGetVoucher) {
            View priceLabelContainer = findViewById(R.id.activity_voucher_price_label_container);
            priceLabelContainer.setVisibility(View.GONE);

            if (voucher.getPriceLabelHtml() != null && voucher.getPriceLabelHtml().length() > 0) {
                priceLabelHtmlContainer.setVisibility(View.VISIBLE);
            } else {
                priceLabelHtmlContainer.setVisibility(View.GONE);
            }
            // When the voucher gives no label HTML, the text falls back to a two-line Pay at the
            // Box-Office label; its container was hidden just above in that case.
            String priceLabelHtml = (voucher.getPriceLabelHtml() != null && !voucher.getPriceLabelHtml().isEmpty() && voucher.getPriceLabelHtml().length() > 0) ? voucher.getPriceLabelHtml() : "Pay at the<br/>Box-Office";
            priceHtmlLabel.setText(Html.fromHtml(priceLabelHtml));
        }


        //Fade in the header background as the scrollView is scrolled
        final ScrollView scrollView = findViewById(R.id.activity_voucher_scroll_view);
        final View headerBgView = findViewById(R.id.activity_voucher_header_bg);
        headerBgView.setAlpha(0);
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Alpha grows linearly from 0 to 1 over a scroll of the pager's height
                        // minus the header's height, then stays at 1. With a 600px pager and a
                        // 150px header maxY is 450, so a 225px scroll gives 0.5 and a 900px scroll
                        // is clamped to 450, giving 1.
                        int maxY = viewPager.getHeight() - headerBgView.getHeight();
                        int scrollY = scrollView.getScrollY();
                        if (scrollY > maxY) scrollY = maxY;

                        float alpha = (float) scrollY / maxY;
                        headerBgView.setAlpha(alpha);
                    }
                });

        //Load images in the view pager and create PageIndicator
        List<String> imagesUrl = new ArrayList<>();
        // The voucher's image URLs replace the empty list from onCreate; a new adapter is set and
        // the indicator is re-attached and restyled the same way.
        imagesUrl.addAll(voucher.getImages());

        viewPager.setAdapter(new ImagePageAdapter(this, imagesUrl));


        CirclePageIndicator pageIndicator = findViewById(R.id.activity_voucher_view_page_indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setRadius(12.0f);
        pageIndicator.setStrokeWidth(1.0f);

        if (Build.VERSION.SDK_INT >= 23) {
            pageIndicator.setPageColor(getResources().getColor(R.color.mediumGray, null));
            pageIndicator.setStrokeColor(getResources().getColor(R.color.mediumGray, null));
            pageIndicator.setFillColor(getResources().getColor(R.color.white, null));
        } else {
            pageIndicator.setPageColor(getResources().getColor(R.color.mediumGray));
            pageIndicator.setStrokeColor(getResources().getColor(R.color.mediumGray));
            pageIndicator.setFillColor(getResources().getColor(R.color.white));
        }

        //Removing the page indicator if there is only one image
        if (imagesUrl.size() == 1) {
            pageIndicator.setVisibility(View.GONE);
        }

        //Setting the purchase button
        final TextView purchaseBtn = findViewById(R.id.activity_voucher_purchase_btn);

        // Opens the list of this voucher's claimed instances; updateVoucherInstanceCount shows or
        // hides the bar holding this button.
        findViewById(R.id.activity_voucher_voucher_instances_view_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClaimedVoucherInstances();
            }
        });

        // In instance mode the price label is hidden and the button opens the instance screen with
        // request code 21695. An expired voucher reads View Voucher, a claimed instance reads
        // Redeem Voucher, and any other case reads View Voucher.
        if (isVoucherInstanceMode) {
            findViewById(R.id.activity_voucher_price_label_container).setVisibility(View.GONE);

            if (voucher.isExpired()) {
                purchaseBtn.setText("View Voucher");
            } else if (voucherInstance.isClaimed()) {
                purchaseBtn.setText("Redeem Voucher");
            } else {
                purchaseBtn.setText("View Voucher");
            }
            // The id is copied into a final local so the click listener can capture it.
            final String voucherInstanceId = voucherInstance.getId();
            purchaseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(VoucherActivity.this, VoucherInstanceActivity.class);
                    intent.putExtra("voucherInstanceId", voucherInstanceId);
                    startActivityForResult(intent, 21695);
                }
            });
        } else {
            // In voucher mode no listener is attached when the purchase button is disabled.
            if (!voucher.isPurchaseButtonDisabled()) {
                purchaseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        promptForPurchase();
                    }
                });
            }
        }
    }

    /**
     * Chooses which confirmation, if any, comes before purchase(). Sold out shows a notice and
     * stops, existing claimed instances ask whether to get another, a price of exactly zero asks
     * for a plain confirmation, and any other price goes straight to purchase(). It is also where
     * the flow restarts after sign-in.
     */
    protected void promptForPurchase() {
        if (voucher.isSoldOut()) {
            new CustomDialog(VoucherActivity.this)
                    .setTitle(null)
                    .setMessage("This voucher is sold out.")
                    .setLeftButton("OK", null)
                    .show();
        } else {
            List<VoucherInstance> allInstancesClaimed = voucher.getAllInstancesClaimed(VoucherActivity.this);
            boolean anyInstancesClaimed = allInstancesClaimed != null && allInstancesClaimed.size() != 0;

            if (anyInstancesClaimed) {
                new CustomDialog(VoucherActivity.this)
                        .setTitle(null)
                        .setMessage("You already have an unused voucher for this offer.\n\nDo you want to get another voucher?")
                        .setRightButton("No", null)
                        .setLeftButton("Yes", new CustomDialog.OnClickListener() {
                            @Override
                            public void onClick(View view, String buttonText) {
                                VoucherActivity.this.purchase();
                            }
                        })
                        .show();
            } else if (voucher.getPrice() == 0) {
                new CustomDialog(VoucherActivity.this)
                        .setTitle(null)
                        .setMessage("Do you want to get this voucher?")
                        .setRightButton("No", null)
                        .setLeftButton("Yes", new CustomDialog.OnClickListener() {
                            @Override
                            public void onClick(View view, String buttonText) {
                                VoucherActivity.this.purchase();
                            }
                        }).show();
            } else {
                purchase();
            }
        }
    }

    /**
     * Starts getting the voucher, asking the user to sign in first when required
     */
    protected void purchase() {
        final View purchaseBtn = findViewById(R.id.activity_voucher_purchase_btn);

        Token2 token2 = UserManager2.getAccessToken2();

        //Checking if the user is logged in to allow making the purchase
        if (voucher.getAllowsAnonymous() || token2.hasPhonePermission() || token2.hasEmailPermission() || token2.hasFacebookPermission() || token2.hasGooglePermission()) {
            // An email-based identity needs both a verified email and a verified password; each
            // failed check shows its own dialog and returns before anything is claimed.
            if (token2.getIdentity().startsWith("email")) {
                if (!UserManager2.getUser().getVerifiedEmail()) {
                    new CustomDialog(VoucherActivity.this)
                            .setTitle("Confirm Your E-Mail")
                            .setMessage("You need to confirm your e-mail before getting this voucher.\n\nYou can confirm your e-mail from the \"Settings\" screen (access \"Settings\" from the left menu)")
                            .setLeftButton("OK", null)
                            .show();
                    return;
                } else if (!UserManager2.getUser().getVerifiedPassword()) {
                    new CustomDialog(VoucherActivity.this)
                            .setTitle("Confirm Your Password")
                            .setMessage("You need to confirm your password before getting this voucher.\n\nYou can confirm your password from the \"Settings\" screen (access \"Settings\" from the left menu)")
                            .setLeftButton("OK", null)
                            .show();
                    return;
                }
            }

            // An action URL is opened in a viewer and nothing is claimed here. A cash price with
            // no standard credit price goes through the payment screen. Every other case, such as
            // a free or credit-priced voucher, claims at once through purchaseAction.
            if (voucher.getActionUrl() != null && !voucher.getActionUrl().isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(voucher.getActionUrl())));
            } else if (voucher.getPrice() > 0 && !("standard".equals(voucher.getPriceCreditType()) && voucher.getPriceCredit() > 0)) {
                // A cash price is paid first; onActivityResult claims the voucher when the payment succeeds.
                startActivityForResult(new Intent(this, PaymentActivity.class).putExtra("voucherId", voucher.getVoucherId()), PaymentActivity.REQUEST_CODE);
            } else {
                purchaseAction();
            }
        } else {
            // The sign-in result comes back to onActivityResult under 26354, which resumes from
            // promptForPurchase; the button's busy state is reset here.
            Intent intent = new Intent(VoucherActivity.this, LoginActivity.class);
            intent.putExtra("subtitle", "You must be signed-in to access this offer");
            startActivityForResult(intent, 26354);

            isPurchasing = false;
            purchaseBtn.setAlpha(1.0f);
        }
    }

    /**
     * Asks the server to create a claimed instance of this voucher and passes three callbacks:
     * success, a list of refusal reasons, and a general failure. Each callback clears isPurchasing
     * and restores the button to full opacity.
     */
    protected void purchaseAction() {
        // Returns at once while a request is in flight, so a double tap or a payment result
        // arriving mid-request sends only one claim.
        if (isPurchasing) return;

        final View purchaseBtn = findViewById(R.id.activity_voucher_purchase_btn);

        //Create the purchase
        isPurchasing = true;
        // Half opacity marks the button as busy until one of the callbacks below resets it.
        purchaseBtn.setAlpha(0.5f);
        Api.getService().createClaimedVoucherInstance(voucher.getVoucherId(), new TAction<VoucherInstance>() {
            @Override
            public void execute(VoucherInstance voucherInstance) {
                Token2 token2 = UserManager2.getAccessToken2();
                // A claim made without any of the four sign-in permissions is recorded through
                // UserManager2 as an anonymous instance.
                if (!token2.hasFacebookPermission() && !token2.hasGooglePermission() && !token2.hasPhonePermission() && !token2.hasEmailPermission()) {
                    UserManager2.setHasAnonymousVoucherInstances(true);
                }
                
                JsonObject properties = new JsonObject();
                properties.addProperty("type", "Purchase");
                if (voucher != null) {
                    properties.addProperty("voucherId", voucher.getVoucherId());
                    properties.addProperty("voucherTitle", voucher.getTitle());
                    properties.addProperty("merchantName", voucher.getMerchantName());

                    CategoryItem categoryItem = voucher.getCategoryItem();
                    if (categoryItem != null) {
                        properties.addProperty("categoryType", categoryItem.getCategoryItemTypeString());
                        properties.addProperty("categoryName", categoryItem.getName());
                        properties.addProperty("categoryId", categoryItem.getCategoryId());
                    }
                }
                
                // Logs a voucher action event of type Purchase with the same voucher and category
                // properties as the view event in load(), passing true as the extra Logger
                // argument.
                Logger.defaultInstance().logEvent("voucher action", properties, true);

                SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(VoucherActivity.this);
                String voucherInstanceId = voucherInstance.getId();
                // Stores the new instance locally, updating the row when its id already exists and
                // inserting one otherwise, so the instance screen, which receives only the id, has
                // a stored row to read.
                if (db.existsVoucherInstanceWithId(voucherInstanceId)) {
                    db.updateVoucherInstanceRow(voucherInstance);
                } else {
                    db.insertVoucherInstanceRow(voucherInstance);
                }

                Intent intent = new Intent(VoucherActivity.this, VoucherInstanceActivity.class);
                intent.putExtra("voucherInstanceId", voucherInstanceId);
                startActivityForResult(intent, 21695);

                // Clears the busy state only after the instance screen is started, so the button
                // stays dimmed until then.
                isPurchasing = false;
                purchaseBtn.setAlpha(1.0f);

                // Refreshes the credit balance in the background: a missing standard key counts as
                // 0, and the identity the balance belongs to is stored with it; a failure is
                // ignored.
                Api.getService().getCredits(new TAction<JsonObject>() {
                    @Override
                    public void execute(JsonObject credits) {
                        float standardCreditCount = credits.has("standard") ? credits.get("standard").getAsFloat() : 0;
                        UserManager2.setCurrentStandardCreditCount(standardCreditCount);
                        UserManager2.setIdentityUsedForCredits(UserManager2.getAccessToken2().getIdentity());
                    }
                }, new Action() {
                    @Override
                    public void execute() {

                    }
                });
                // Refreshes the sold-out voucher list with no success or failure callbacks.
                Api.getService().updateSoldOutVouchers(null, null);

                // The result stays set if this screen later closes through back or the header
                // button, so the caller still learns a voucher was claimed.
                setResult(Activity.RESULT_OK);
            }
        }, new TAction<List<String>>() {
            @Override
            public void execute(List<String> list) {
                // Each refusal reason becomes its own line, prefixed with a bullet and a space, so
                // two reasons give two bulleted lines joined by a newline.
                List<String> newList = new ArrayList<String>();
                for (String item: list) {
                    newList.add("\u2022 " + item);
                }
                String message = TextUtils.join("\n", newList);

                new CustomDialog(VoucherActivity.this)
                        .setTitle("Purchase failed")
                        .setMessage(message)
                        .setLeftButton("OK", null)
                        .show();

                isPurchasing = false;
                purchaseBtn.setAlpha(1.0f);
            }
        }, new Action() {
            @Override
            public void execute() {
                // Network or server failures with no reasons get one generic retry message.
                new CustomDialog(VoucherActivity.this)
                        .setTitle("Purchase failed")
                        .setMessage("Please try again in a few moments.")
                        .setLeftButton("OK", null)
                        .show();

                isPurchasing = false;
                purchaseBtn.setAlpha(1.0f);
            }
        });
    }

    protected void showClaimedVoucherInstances() {
        // Opens the claimed-instances list without asking for a result.
        Intent intent = new Intent(VoucherActivity.this, VoucherInstancesActivity.class);
        intent.putExtra("voucherId", voucher.getVoucherId());
        startActivity(intent);
    }

    protected void updateVoucherInstanceCount() {
        // Runs only in voucher mode and once the voucher is loaded. With no claimed instances the
        // bar is hidden and the scroll content gets 65dp of bottom padding; otherwise the bar
        // shows and the padding becomes 121dp.
        if (!isVoucherInstanceMode && voucher != null) {
            voucherInstances = voucher.getAllInstancesClaimed(VoucherActivity.this);
            ViewGroup voucherInstancesContainer = findViewById(R.id.activity_voucher_voucher_instances_container);
            ViewGroup scrollViewContainer = findViewById(R.id.activity_voucher_scroll_view_container);
            // Converts dp to pixels and adds 0.5 before truncating: at density 2.0, 65dp gives
            // 130.5, stored as 130px, and at density 3.0, 121dp gives 363.5, stored as 363px.
            float scale = getResources().getDisplayMetrics().density;
            if (voucherInstances == null || voucherInstances.size() == 0) {
                scrollViewContainer.setPadding(0, 0, 0, (int) (65 * scale + 0.5f));
                voucherInstancesContainer.setVisibility(View.GONE);
            } else {
                scrollViewContainer.setPadding(0, 0, 0, (int) (121 * scale + 0.5f));
                voucherInstancesContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Formats a date as an abbreviated English month, a two-digit day and a four-digit year, in
     * Los Angeles time whatever the device's zone; a null date gives null.
     */
    private String getTimeFromDateObj(Date date) {
        String strTime = null;
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
            strTime = dateFormat.format(date);
        }
        return strTime;
    }

    /**
     * Sets or clears the given window flag bits and reapplies the window attributes; other flags
     * stay as they were, since turning on ORs the bits in and turning off ANDs with their
     * complement.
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
}
