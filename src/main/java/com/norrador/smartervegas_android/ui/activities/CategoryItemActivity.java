/*
 * Displays one category item (a hotel, show, restaurant, club, attraction or similar venue) as a
 * detail screen: a photo header above a row of tabs whose contents all swap into one list view.
 * The item id arrives as the "categoryId" intent extra. If the stored record is partial, a full
 * copy is fetched before load() builds the hotel venue lists, the header, the default tabs, the
 * listeners and a view event. Each tab click restyles every tab, highlights one, and installs a
 * new adapter; some tabs first show a placeholder while DataLoader fetches data. A scroll listener
 * shrinks the header and fades in its blurred copy as the list moves, and coupon-login results
 * return through onActivityResult to the loginStarted and loginFinished actions that the offers
 * tab sets.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.FacebookCallbackActivity;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Arena;
import com.norrador.smartervegas_android.framework.models.Attraction;
import com.norrador.smartervegas_android.framework.models.Bowling;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Club;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.models.MovieTheater;
import com.norrador.smartervegas_android.framework.models.Museum;
import com.norrador.smartervegas_android.framework.models.Pool;
import com.norrador.smartervegas_android.framework.models.QuickBite;
import com.norrador.smartervegas_android.framework.models.Restaurant;
import com.norrador.smartervegas_android.framework.models.Room;
import com.norrador.smartervegas_android.framework.models.Shopping;
import com.norrador.smartervegas_android.framework.models.Show;
import com.norrador.smartervegas_android.framework.models.Showroom;
import com.norrador.smartervegas_android.framework.models.Spa;
import com.norrador.smartervegas_android.framework.models.Stadium;
import com.norrador.smartervegas_android.framework.models.Theater;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.adapters.AttractionCouponsAdapter;
import com.norrador.smartervegas_android.ui.adapters.AttractionFeeAdapter;
import com.norrador.smartervegas_android.ui.adapters.AttractionInfo2Adapter;
import com.norrador.smartervegas_android.ui.adapters.AttractionPropertyMapAdapter;
import com.norrador.smartervegas_android.ui.adapters.BannerRecyclerViewMargin;
import com.norrador.smartervegas_android.ui.adapters.CategoryItemAdapter;
import com.norrador.smartervegas_android.ui.adapters.CategoryItemMapAdapter;
import com.norrador.smartervegas_android.ui.adapters.EmptyCouponsAdapter;
import com.norrador.smartervegas_android.ui.adapters.PlaceholderAdapter;
import com.norrador.smartervegas_android.ui.adapters.PoolAdapter;
import com.norrador.smartervegas_android.ui.adapters.QuickBitesRecyclerViewAdapter;
import com.norrador.smartervegas_android.ui.adapters.RoomAdapter;
import com.norrador.smartervegas_android.ui.adapters.SpaAdapter;
import com.norrador.smartervegas_android.ui.adapters.VouchersAdapter;
import com.norrador.smartervegas_android.ui.custom_views.listview_ext.OverScrollListView;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.validator.routines.EmailValidator;

/**
 * Acts as its own click listener for every fixed tab and extra-link button. It receives the
 * Facebook CallbackManager through FacebookCallbackActivity, so results it does not handle itself
 * can be forwarded to that manager. It also receives taps from the horizontal quick-bites strip
 * shown above the dining list.
 */
public class CategoryItemActivity extends FragmentActivity implements View.OnClickListener, FacebookCallbackActivity, QuickBitesRecyclerViewAdapter.QuickBitesRecyclerViewAdapterListener {

    /**
     * Values of the "tab" intent extra that initDefaultUi maps to a starting tab. Any other value,
     * including the -1 default, loads no adapter at start. DEAL_TAB opens the offers (tickets)
     * tab.
     */
    public static final int INFO_TAB = 0;
    public static final int DEAL_TAB = 1;
    public static final int VOUCHERS_TAB = 2;

    /**
     * Set from outside through setFacebookCallbackManager and used only in the default branch of
     * onActivityResult.
     */
    private CallbackManager callbackManager;

    /**
     * The item on display. initIntentParam fills it first, and loadCategoryItem replaces it with
     * the subclass instance that matches its type flags. That replacement is why later code can
     * cast it after an isHotel() or instanceof test.
     */
    private CategoryItem categoryItem;

    /**
     * Starting tab read from the intent and compared against the constants above. onClick declares
     * a local String with the same name for analytics, so clicks never change this field.
     */
    private int tabType;
    /**
     * While true, onScroll returns before calling updateHeader.
     */
    private boolean isScrollListenerDisabled = false;
    /**
     * Makes the first updateHeader call that sees a zero scroll offset return without resizing the
     * header. The info and offers tabs set it back to true before loading.
     */
    private boolean isScrollFirstChange = true;
    /**
     * Created once by initTopHeaderChanger and reattached to the list after each adapter swap that
     * needs header resizing.
     */
    private AbsListView.OnScrollListener onScrollListener;

    private OverScrollListView listView;
    /**
     * Smallest header height in dp. updateHeader converts it to pixels and adds 60 px when the
     * claimed-voucher banner is visible.
     */
    private int scrollViewMinOffsetFromTop = 114;
    private View topHeaderView;

    /**
     * Parallel lists filled by addExtraButtons: index i of extraButtons is the label and index i
     * of extraButtonUrls is the link of the same button.
     */
    private List<String> extraButtons;
    private List<String> extraButtonUrls;

    /**
     * Callbacks created in loadTicketsAdapter when coupons exist. onActivityResult and
     * handleSignInResult run loginStarted before re-login and loginFinished after it, so a login
     * flow must start from the offers tab for them to be set.
     */
    private Action loginStarted;
    private Action loginFinished;

    /**
     * Venues of this hotel and its shared-facility hotels, rebuilt by the initHotel*List methods
     * inside load(). They stay null for items that are not hotels.
     */
    private List<Show> hotelsShows;
    private List<Restaurant> hotelsRestaurant;
    private List<Club> hotelsNightlife;
    private List<Attraction> hotelsAttractions;

    /**
     * Header view that showQuickBitesView adds to the list and hideQuickBitesView removes.
     */
    private ViewGroup quickBitesListViewHeader;
    /**
     * Pacific-time calendar read by restaurantIsOpen. It is created together with the activity and
     * never reset, so its fields hold that creation moment.
     */
    TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
    Calendar calendar = Calendar.getInstance(tz);

    /**
     * Results of the pool, spa and room fetches, kept after each of those tabs loads.
     */
    private Pool hotelPool;
    private Spa hotelSpa;
    private List<Room> hotelRooms;
    /**
     * vouchersList is filled in onCreate with the valid, active vouchers and replaced later by the
     * vouchers tab fetch. couponsList is filled only by the offers tab fetch. The two adapters are
     * the latest ones built by those tabs.
     */
    private List<Voucher> vouchersList;
    private List<Coupon> couponsList;
    VouchersAdapter vouchersAdapter;
    AttractionCouponsAdapter couponsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows the activity to be displayed behind the status bar (otherwise it is black)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CategoryItemActivity.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        // On KitKat and later, the layout extends under the status bar while keeping stable
        // insets.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // From API 21, the translucent flag that the KitKat branch may have set is cleared, and
        // the status bar color itself is made transparent.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            CategoryItemActivity.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // The screen slides in while the previous screen slides partly out. The back button and
        // onBackPressed play the reverse pair.
        setContentView(R.layout.activity_attraction_info);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left_partial);

        // Must run first, because every later step reads categoryItem.
        initIntentParam();

        // For a partial record, loadFullCategoryItem runs first; its callback re-reads the item,
        // reloads the vouchers and builds the UI. Otherwise the same three steps run at once. The
        // integer passed to the callback is ignored.
        if (categoryItem.isPartial()) {
            DataLoader.getInstance().loadFullCategoryItem(categoryItem.getKModelType(), categoryItem.getCategoryId(), new TAction<Integer>() {
                @Override
                public void execute(Integer meaninglessInt) {
                    loadCategoryItem(categoryItem.getCategoryId());
                    // Vouchers must be read before load(), because initHeaderUi and
                    // setTabsDefaultUi decide tab visibility from this list.
                    vouchersList = Voucher.getAllValidAndActiveForCategoryId(CategoryItemActivity.this, categoryItem.getCategoryId());
                    load();
                }
            });
        } else {
            loadCategoryItem(categoryItem.getCategoryId());
            vouchersList = Voucher.getAllValidAndActiveForCategoryId(CategoryItemActivity.this, categoryItem.getCategoryId());
            load();
        }
    }

    /**
     * Turns each extra link of the item into a small outlined text button in the extra_buttons
     * row. Returns at once when the item has no links (null or empty).
     */
    private void addExtraButtons(){
                if(categoryItem.getExtraLinks()==null||categoryItem.getExtraLinks().size()==0){return;}

                extraButtons = new ArrayList<>();
                extraButtonUrls = new ArrayList<>();
                for(String link: categoryItem.getExtraLinks()){
                    // Each link is stored as label____url and split on four underscores, so
                    // "Menu____u" yields label "Menu" and link "u". The code expects both parts to
                    // be present.
                    String[] parts = link.split("____");
                    String label = parts[0];
                    String url = parts[1];
                    extraButtons.add(label);
                    extraButtonUrls.add(url);
                }

                Typeface typeface = ResourcesCompat.getFont(this, R.font.open_sans_semibold);
                // Every button gets 7 dp of padding on each side. The single layout-params object
                // gives each button a 6 dp left margin, which spaces them apart in the row.
                int pad = Utils.DpUtils.getPixelsFromDP(7);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(Utils.DpUtils.getPixelsFromDP(6), 0,0,0);

                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.extra_buttons);

                for (int i = 0; i < extraButtons.size(); i++) {
                    TextView view = new TextView(this);
                    view.setText(extraButtons.get(i));
                    view.setTypeface(typeface);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                    view.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
                    view.setPadding(pad,pad,pad,pad);
                    view.setTextColor(getResources().getColor(R.color.black));
                    view.setLayoutParams(layoutParams);
                    // The url travels in the view tag. onClick's default branch recognises the
                    // "extraButton" prefix and takes the text after "__link__", so the tag
                    // "extraButton__link__u" opens "u".
                    view.setTag("extraButton__link__" + extraButtonUrls.get(i));
                    view.setOnClickListener(this);
                    linearLayout.addView(view);
                }
    }

    /**
     * Builds the screen once the item is complete. The four hotel lists must exist before
     * initHeaderUi, which reads their sizes to show the shows, dining, nightlife and attractions
     * tabs. initDefaultUi must follow initHeaderUi, because its setTabsDefaultUi call overrides
     * some of the visibility set there.
     */
    private void load() {

        addExtraButtons();
        initHotelShowsList();
        initHotelRestaurantList();
        initHotelNightlifeList();
        initHotelAttractionsList();

        initHeaderUi();
        initDefaultUi();
        initButtonsListener();

        // Logs one "view" analytics event per screen open, tagged with the item's type string,
        // name and id.
        JsonObject attr = new JsonObject();
        attr.addProperty("name", "Category Item");
        attr.addProperty("categoryType", categoryItem.getCategoryItemTypeString());
        attr.addProperty("categoryName", categoryItem.getName());
        attr.addProperty("categoryId", categoryItem.getCategoryId());
        Logger.defaultInstance().logEvent("view", attr);

        // The banner's view button opens the list of vouchers already claimed for this item.
        // updateVoucherInstanceCount shows or hides the banner itself.
        View vouchersBannerViewBtn = findViewById(R.id.attraction_act_voucher_instances_banner_view_btn);
        vouchersBannerViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClaimedVoucherInstances();
            }
        });

        // Handle any potential push-notification intent
        handleNotificationIntent(getIntent());
    }

    /**
     * On KitKat and later, shows the header share button and makes it open ShareActivity with this
     * item's id. initDefaultUi calls it only when the item has a non-empty share url and at least
     * one stored coupon.
     */
    private void loadShareButton() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //share
            View shareButtonContainer = findViewById(R.id.attraction_act_header_share_btn);
            shareButtonContainer.setVisibility(View.VISIBLE);
            shareButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(CategoryItemActivity.this,ShareActivity.class);
                    intent.putExtra("categoryId",categoryItem.getCategoryId());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Builds a plain-text send intent whose body is the share url and whose subject names the
     * item. The user picks the receiving app through a chooser titled with the same subject.
     */
    protected void share() {
        String subject = "View discounts for "+categoryItem.getName()+" at SmarterVegas:\n\n";
        String text = categoryItem.getShareUrl();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        Intent chooser = Intent.createChooser(intent, subject);
        startActivity(chooser);
    }

    /**
     * Reloads the item by id, then re-reads it as the model class matching its type flags, so
     * later casts to Hotel, Show and the other subclasses hold. The flags are tested in a fixed
     * order and the first match wins. If no flag matches, categoryItem keeps its previous value.
     */
    private void loadCategoryItem(int argCategoryId) {

        CategoryItem baseCategoryItem = null;
        if (argCategoryId > 0) {
            baseCategoryItem = CategoryItem.getForId(this, argCategoryId);
        }

        if (baseCategoryItem.isHotel()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Hotel.class);
        } else if (baseCategoryItem.isShow()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Show.class);
        } else if (baseCategoryItem.isAttraction()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Attraction.class);
        } else if (baseCategoryItem.isClub()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Club.class);
        } else if (baseCategoryItem.isMuseum()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Museum.class);
        } else if (baseCategoryItem.isRestaurant()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Restaurant.class);
        } else if (baseCategoryItem.isQuickBite()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, QuickBite.class);
        } else if (baseCategoryItem.isBowling()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Bowling.class);
        } else if (baseCategoryItem.isMovieTheater()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, MovieTheater.class);
        } else if (baseCategoryItem.isShopping()) {
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Shopping.class);
        } else if (baseCategoryItem.isArena()){
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Arena.class);
        } else if (baseCategoryItem.isShowroom()){
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Showroom.class);
        } else if (baseCategoryItem.isStadium()){
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Stadium.class);
        } else if (baseCategoryItem.isTheater()){
            categoryItem = CategoryItem.getForIdWithType(this, argCategoryId, Theater.class);
        }
    }

    /**
     * Opens VoucherInstancesActivity in "category" mode for this item's id.
     */
    protected void showClaimedVoucherInstances() {
        Intent intent = new Intent(CategoryItemActivity.this, VoucherInstancesActivity.class);
        intent.putExtra("type", "category");
        intent.putExtra("categoryId", categoryItem.getCategoryId());
        startActivity(intent);
    }

    /**
     * Fades the email-coupons overlay in over 250 ms, focuses the address field with the soft
     * keyboard showing, and wires the cancel and submit buttons. Each call re-sets both listeners
     * and re-enables both buttons at full opacity, so reopening after a failed or finished send
     * starts from a usable state.
     */
    public void showEmailCouponsDialog() {

        View emailCouponsContainer = findViewById(R.id.email_coupons_container);
        emailCouponsContainer.setAlpha(0);
        emailCouponsContainer.setVisibility(View.VISIBLE);
        emailCouponsContainer.animate().alpha(1).setDuration(250);

        // The empty listener consumes taps on the overlay so they do not reach the views behind
        // it.
        emailCouponsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing, prevents click-thru
            }
        });

        emailCouponsContainer.setVisibility(View.VISIBLE);
        TextView tv = (TextView) findViewById(R.id.email_coupons_subtitle);
        tv.setText(categoryItem.getName());

        final EditText emailEditText = (EditText) findViewById(R.id.email_coupons_email_edit_text);
        emailEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);

        // For users signed in by email, the identity is stored as type::value. The part after "::"
        // pre-fills the field, and the cursor moves to its end.
        if (UserManager2.getAccessToken2().getIdentityType().equals("email")) {
            emailEditText.setText(UserManager2.getAccessToken2().getIdentity().split("::")[1]);
            emailEditText.setSelection(emailEditText.getText().length());
        }

        final View btnCancel = findViewById(R.id.email_coupons_btn_cancel);
        final View btnSubmit = findViewById(R.id.email_coupons_btn_submit);

        btnCancel.setClickable(true);
        btnSubmit.setClickable(true);

        btnCancel.setAlpha(1);
        btnSubmit.setAlpha(1);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                hideEmailCouponsDialog(true);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled and dimmed to half opacity while validation and the
                // request run, so one send cannot be started twice. The invalid-input and failure
                // paths restore them; the success path leaves them disabled.
                btnCancel.setClickable(false);
                btnSubmit.setClickable(false);

                btnCancel.setAlpha(0.5f);
                btnSubmit.setAlpha(0.5f);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

                final String email = emailEditText.getText().toString();
                // Empty text is rejected before the Commons Validator check. Either rejection
                // shows a warning dialog and re-enables the buttons without sending anything.
                if (email.isEmpty() || !EmailValidator.getInstance().isValid(email)) {
                    CustomDialog dialog = new CustomDialog(CategoryItemActivity.this)
                            .setTitle("Invalid E-mail")
                            .setMessage("Please enter a valid email address")
                            .setIcon(R.drawable.warning_with_color)
                            .setIconSize(16)
                            .setIconTopMargin(0.5f)

                            .setLeftButton("OK", null);
                    dialog.show();

                    btnCancel.setClickable(true);
                    btnSubmit.setClickable(true);

                    btnCancel.setAlpha(1);
                    btnSubmit.setAlpha(1);
                } else {
                    // Sends the address with three false flags and this item's id. The first
                    // Action runs on success and the second on failure.
                    Api.getService().sendCouponsListToEmail(email, false, false, false, categoryItem.getCategoryId(), new Action() {
                        @Override
                        public void execute() {
                            CustomDialog dialog = new CustomDialog(CategoryItemActivity.this)
                                    .setTitle("E-mail Sent")
                                    .setTitleItalic(true)
                                    .setTitleColor(R.color.black)
                                    .setTitleBold(false)
                                    .setTitleContainerTopMargin(2)
                                    .setMessage("If you can't find your email in your inbox\n" +
                                            "try checking your spam or junk folder")
                                    .setMessageTextSize(15)
                                    .setMessageTopMargin(9)
                                    .setIcon(R.drawable.email_sent)
                                    .setIconSize(34)
                                    .setIconTopMargin(-3.5f)
                                    .setIconRightMargin(8)
                                    .setLeftButton("OK", new CustomDialog.OnClickListener() {
                                        @Override
                                        public void onClick(View clickedView, String buttonCaption) {
                                            // Pressing OK reuses the cancel handler, which hides
                                            // the keyboard and fades the overlay out. The buttons
                                            // stay disabled until the next showEmailCouponsDialog
                                            // call.
                                            btnCancel.performClick();
                                        }
                                    });
                            dialog.show();

                            // The success event records the address the list was sent to, together
                            // with the item id.
                            JsonObject attr = new JsonObject();
                            attr.addProperty("action", "send");
                            attr.addProperty("email", email);
                            attr.addProperty("categoryId", categoryItem.getCategoryId());
                            Logger.defaultInstance().logEvent("coupon list email",attr,true);
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                            CustomDialog dialog = new CustomDialog(CategoryItemActivity.this)
                                    .setTitle("Something went wrong")
                                    .setMessage("Please make sure you typed your e-mail correctly and try again")
                                    .setLeftButton("OK", null);
                            dialog.show();

                            btnCancel.setClickable(true);
                            btnSubmit.setClickable(true);

                            btnCancel.setAlpha(1);
                            btnSubmit.setAlpha(1);

                            JsonObject attr = new JsonObject();
                            attr.addProperty("action", "error");
                            Logger.defaultInstance().logEvent("coupon list email", attr, true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the overlay either with a 250 ms fade that sets GONE when it ends, or at once. It
     * always logs a "cancel" event, including when reached through the OK button after a
     * successful send.
     */
    public void hideEmailCouponsDialog(boolean animated) {

        final View emailCouponsContainer = findViewById(R.id.email_coupons_container);
        if (animated) {
            emailCouponsContainer.animate().alpha(0).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    emailCouponsContainer.setVisibility(View.GONE);
                }
            });
        } else {
            emailCouponsContainer.setAlpha(0);
            emailCouponsContainer.setVisibility(View.GONE);
        }

        JsonObject attr = new JsonObject();
        attr.addProperty("action", "cancel");
        Logger.defaultInstance().logEvent("coupon list email", attr, true);
    }

    /**
     * For a hotel, gathers the restaurants of the hotel and of each hotel listed in its shared
     * facilities. It assigns their venues through Restaurant.setVenues2 and sorts them by name,
     * ignoring case. Linked ids that resolve to no hotel are skipped. For any other item the field
     * stays null.
     */
    private void initHotelRestaurantList() {
        // Check if Hotel
        if (!categoryItem.isHotel()) {
            return;
        }

        Hotel hotel = (Hotel) categoryItem;

        List<Hotel> hotelsEntireList = new ArrayList<>();
        hotelsEntireList.add(hotel);

        // Add other linked hotels to list if necessary.
        if (hotel.getCategoryIdsForSharedFacilities() != null && hotel.getCategoryIdsForSharedFacilities().size() > 0) {
            List<Integer> hotelIds = hotel.getCategoryIdsForSharedFacilities();
            for (int linkedHotelCategoryId : hotelIds) {
                Hotel linkedHotel = (Hotel) CategoryItem.getForIdWithType(this, linkedHotelCategoryId, Hotel.class);
                if (linkedHotel != null) {
                    hotelsEntireList.add(linkedHotel);
                }
            }
        }

        // Filter
        hotelsRestaurant = new ArrayList<>();
        for (Hotel loopHotel : hotelsEntireList) {
            List<Restaurant> loopRestaurantList = loopHotel.getRestaurants(this);
            if (loopRestaurantList != null && loopRestaurantList.size() > 0) {
                hotelsRestaurant.addAll(loopRestaurantList);
            }
        }
        Restaurant.setVenues2(this, hotelsRestaurant);

        // Sort
        Collections.sort(hotelsRestaurant, new Comparator<Restaurant>() {
            @Override
            public int compare(Restaurant o1, Restaurant o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Gathers shows the same way, from the hotel and its linked hotels, and copies them into
     * hotelsShows without assigning venues or sorting. loadShowsAdapter sorts them when the shows
     * tab opens.
     */
    private void initHotelShowsList() {
        // Check if Hotel
        if (!categoryItem.isHotel()) {
            return;
        }

        Hotel hotel = (Hotel) categoryItem;

        List<Hotel> hotelsEntireList = new ArrayList<>();
        hotelsEntireList.add(hotel);

        // Add other linked hotels to list if necessary.
        if (hotel.getCategoryIdsForSharedFacilities() != null && hotel.getCategoryIdsForSharedFacilities().size() > 0) {
            List<Integer> hotelIds = hotel.getCategoryIdsForSharedFacilities();
            for (int linkedHotelCategoryId : hotelIds) {
                Hotel linkedHotel = (Hotel) CategoryItem.getForIdWithType(this, linkedHotelCategoryId, Hotel.class);
                if (linkedHotel != null) {
                    hotelsEntireList.add(linkedHotel);
                }
            }
        }

        // Filter
        List<Show> shows = new ArrayList<>();
        for (Hotel loopHotel : hotelsEntireList) {
            List<Show> loopShowList = loopHotel.getShows(this);
            if (loopShowList != null && loopShowList.size() > 0) {
                shows.addAll(loopShowList);
            }
        }
        // Store
        hotelsShows = new ArrayList<>();
        for (Show show : shows) {
            hotelsShows.add(show);
        }
    }

    /**
     * Gathers clubs from the hotel and its linked hotels, assigns their venues with
     * Club.setVenues2 and sorts them by name, ignoring case. loadNightlifeAdapter adds arenas,
     * showrooms, stadiums and theaters later.
     */
    private void initHotelNightlifeList() {
        // Check if Hotel
        if (!categoryItem.isHotel()) {
            return;
        }

        Hotel hotel = (Hotel) categoryItem;

        List<Hotel> hotelsEntireList = new ArrayList<>();
        hotelsEntireList.add(hotel);

        // Add other linked hotels to list if necessary.
        if (hotel.getCategoryIdsForSharedFacilities() != null && hotel.getCategoryIdsForSharedFacilities().size() > 0) {
            List<Integer> hotelIds = hotel.getCategoryIdsForSharedFacilities();
            for (int linkedHotelCategoryId : hotelIds) {
                Hotel linkedHotel = (Hotel) CategoryItem.getForIdWithType(this, linkedHotelCategoryId, Hotel.class);
                if (linkedHotel != null) {
                    hotelsEntireList.add(linkedHotel);
                }
            }
        }

        // Filter
        hotelsNightlife = new ArrayList<>();
        for (Hotel loopHotel : hotelsEntireList) {
            List<Club> loopNightlifeList = loopHotel.getNightlife(this);
            if (loopNightlifeList != null && loopNightlifeList.size() > 0) {
                hotelsNightlife.addAll(loopNightlifeList);
            }
        }
        Club.setVenues2(this, hotelsNightlife);

        // Sort
        Collections.sort(hotelsNightlife, new Comparator<Club>() {
            @Override
            public int compare(Club o1, Club o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Gathers attractions from the hotel and its linked hotels and sorts them by name, ignoring
     * case. Venues are assigned only when the attractions tab opens.
     */
    private void initHotelAttractionsList() {
        // Check if Hotel
        if (!categoryItem.isHotel()) {
            return;
        }

        Hotel hotel = (Hotel) categoryItem;

        List<Hotel> hotelsEntireList = new ArrayList<>();
        hotelsEntireList.add(hotel);

        // Add other linked hotels to list if necessary.
        if (hotel.getCategoryIdsForSharedFacilities() != null && hotel.getCategoryIdsForSharedFacilities().size() > 0) {
            List<Integer> hotelIds = hotel.getCategoryIdsForSharedFacilities();
            for (int linkedHotelCategoryId : hotelIds) {
                Hotel linkedHotel = (Hotel) CategoryItem.getForIdWithType(this, linkedHotelCategoryId, Hotel.class);
                if (linkedHotel != null) {
                    hotelsEntireList.add(linkedHotel);
                }
            }
        }

        // Filter
        hotelsAttractions = new ArrayList<>();
        for (Hotel loopHotel : hotelsEntireList) {
            List<Attraction> loopAttractionList = loopHotel.getAttractions(this);
            if (loopAttractionList != null && loopAttractionList.size() > 0) {
                hotelsAttractions.addAll(loopAttractionList);
            }
        }

        // Sort
        Collections.sort(hotelsAttractions, new Comparator<Attraction>() {
            @Override
            public int compare(Attraction o1, Attraction o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Reads the item id and the starting tab from the launching intent; both default to -1 when
     * absent.
     */
    private void initIntentParam() {
        Intent intent = getIntent();
        int argCategoryId = intent.getIntExtra("categoryId", -1);
        loadCategoryItem(argCategoryId);
        tabType = intent.getIntExtra("tab", -1);
    }

    /**
     * Fills the photo header and decides which tabs are visible for the item's type. The vouchers
     * and full-price tabs start hidden; the type checks below or setTabsDefaultUi show them later.
     * Image loading is asynchronous, so the hotel fee label and the "located at" row are filled
     * inside the completion callback.
     */
    private void initHeaderUi() {
        final ImageView headerPhotoImageView = (ImageView) findViewById(R.id.attraction_act_header_photo);
        final ImageView headerPhotoBlurImageView = (ImageView) findViewById(R.id.attraction_act_header_photo_blur);
        final View headerPhotoWhiteFlashView = findViewById(R.id.attraction_act_header_photo_white_flash);
        TextView headerNameTextView = (TextView) findViewById(R.id.attraction_act_header_name);
        View wishlistBtn = findViewById(R.id.attraction_act_header_wishlist_btn);
        final View wishlistBtnBackground = findViewById(R.id.attraction_act_header_wishlist_btn_background);
        TextView ticketsTab = (TextView) findViewById(R.id.attraction_act_tickets_tab);
        TextView fullPriceTab = (TextView) findViewById(R.id.attraction_act_full_price_tab);
        TextView vouchersTab = (TextView) findViewById(R.id.attraction_act_vouchers_tab);
        vouchersTab.setVisibility(View.GONE);
        fullPriceTab.setVisibility(View.GONE);

        if (categoryItem.getFullPriceUrlText() != null) {
            fullPriceTab.setText(categoryItem.getFullPriceUrlText());
        }

        // Cache state is read before loading starts, so the white flash plays only for an image
        // fetched from the network, not for one served from the memory or disk cache.
        final String imageUrl = categoryItem.getImageUrl();
        final boolean imageExistsInCache = checkCacheImageUri(imageUrl);

        ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                // A blurred copy with radius 20 feeds the second header image. updateHeader raises
                // that image's alpha as the header shrinks toward its minimum height.
                final Bitmap blurredBitmap = blurRenderScript(CategoryItemActivity.this, loadedImage, 20);

                headerPhotoImageView.setImageBitmap(loadedImage);
                headerPhotoBlurImageView.setImageBitmap(blurredBitmap);

                if (!imageExistsInCache) {
                    // The white overlay fades from opaque to clear over 500 ms with deceleration
                    // and stays clear afterwards because fill-after is set.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setDuration(500);

                    headerPhotoWhiteFlashView.setVisibility(View.VISIBLE);
                    headerPhotoWhiteFlashView.startAnimation(alphaAnimation);
                }

                if (categoryItem.isHotel()) {
                    View locatedAtContainer = findViewById(R.id.attraction_act_located_at_hotel_container);
                    locatedAtContainer.setVisibility(View.GONE);

                    TextView hotelFeeLabel = (TextView) findViewById(R.id.attraction_act_resort_fee_label);

                    hotelFeeLabel.setVisibility(View.VISIBLE);

                    Hotel hotel = (Hotel) categoryItem;
                    // Whole-dollar fees print without decimals and other fees with two: 35.0 shows
                    // "Resort Fee: $35/nt" and 29.5 shows "Resort Fee: $29.50/nt". A fee of zero
                    // or less shows "No Resort Fee" and gets no click handler.
                    if (hotel.getFee() > 0) {
                        double hotelFee = hotel.getFee();
                        String hotelFeeStr = hotelFee == Math.floor(hotelFee) ? String.format("%d", (int) hotel.getFee()) : String.format("%.2f", hotel.getFee());
                        hotelFeeLabel.setText("Resort Fee: $" + hotelFeeStr + "/nt");

                        // Tapping the fee label triggers a click on the fees tab, then scrolls the
                        // horizontal tab strip to that tab's left edge.
                        hotelFeeLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                findViewById(R.id.attraction_act_fees_tab).performClick();
                                HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.attraction_act_tabs_scroll_view);
                                View locationView = findViewById(R.id.attraction_act_fees_tab);
                                scrollView.scrollTo(locationView.getLeft(), locationView.getTop());
                            }
                        });
                    } else {
                        hotelFeeLabel.setText("No Resort Fee");
                    }
                } else {
                    // Each type that has a venue first resolves it through setVenue and then reads
                    // the parent hotel; shows use getPlaysAt. Types that match none of these
                    // checks keep parentHotel null.
                    Hotel parentHotel = null;

                    if (categoryItem instanceof Show) {
                        Show.setVenue(CategoryItemActivity.this, categoryItem);
                        parentHotel = ((Show) categoryItem).getPlaysAt();
                    }
                    if (categoryItem instanceof Club) {
                        Club.setVenue(CategoryItemActivity.this, categoryItem);
                        parentHotel = ((Club) categoryItem).getVenue();
                    }
                    if (categoryItem instanceof Restaurant) {
                        Restaurant.setVenue(CategoryItemActivity.this, categoryItem);
                        parentHotel = ((Restaurant) categoryItem).getVenue();
                    }
                    if (categoryItem instanceof Attraction) {
                        Attraction.setVenue(CategoryItemActivity.this, categoryItem);
                        parentHotel = ((Attraction) categoryItem).getVenue();
                    }
                    if (categoryItem instanceof Bowling) {
                        Bowling.setVenue(CategoryItemActivity.this, categoryItem);
                        parentHotel = ((Bowling) categoryItem).getVenue();
                    }
                    if (categoryItem instanceof MovieTheater) {
                        MovieTheater.setVenue(CategoryItemActivity.this, categoryItem);
                        parentHotel = ((MovieTheater) categoryItem).getVenue();
                    }

                    if (categoryItem instanceof QuickBite) {
                        QuickBite.setVenue(CategoryItemActivity.this, categoryItem);
                        parentHotel = ((QuickBite) categoryItem).getVenue();
                    }

                    // The "located at" row appears only when a parent hotel with a name was found.
                    // It becomes a link to that hotel's screen, opened on tab 1 (DEAL_TAB), only
                    // when the hotel is visible.
                    if (parentHotel != null && parentHotel.getName() != null) {
                        final View locatedAtContainer = findViewById(R.id.attraction_act_located_at_hotel_container);
                        locatedAtContainer.setVisibility(View.VISIBLE);

                        final TextView locatedAtName = (TextView) findViewById(R.id.attraction_act_located_at_hotel_label);
                        locatedAtName.setText(parentHotel.getName());

                        if (parentHotel.isVisible()) {
                            final Hotel passParentHotel = parentHotel;
                            locatedAtContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CategoryItemActivity.startWithCategoryItem(CategoryItemActivity.this, passParentHotel, 1, null);
                                }
                            });
                        }

                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        headerNameTextView.setText(categoryItem.getName());
        // From API 26 the name auto-sizes between 10 and 20 sp in 1 sp steps. Older versions
        // shrink the text by name length, and the second test overrides the first: a 17-character
        // name gets 18 sp and a 20-character name gets 16 sp.
        if (Build.VERSION.SDK_INT >= 26) {
            headerNameTextView.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            if (categoryItem.getName().length() > 15) {
                headerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            if (categoryItem.getName().length() > 18) {
                headerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
        }
        // For shows, the tickets tab is hidden here when couponsList is empty. On first load it
        // always is, because only the offers fetch fills it. setTabsDefaultUi, which runs
        // afterwards from initDefaultUi, makes that tab visible again for shows.
        if (categoryItem.isShow()) {
            if (vouchersList != null && vouchersList.size() > 0) {
                vouchersTab.setVisibility(View.VISIBLE);
            }

            if (couponsList == null || couponsList.size() == 0) {ticketsTab.setVisibility(View.GONE);};

            if (categoryItem.getFullPriceUrl() != null) {
                fullPriceTab.setVisibility(View.VISIBLE);
            }
            vouchersTab.setText("Vouchers");
        }

        // For hotels, each venue tab is shown only when there is something to list. This block
        // only turns tabs visible; it never hides any.
        if (categoryItem.isHotel()) {
            TextView showsTab = (TextView) findViewById(R.id.attraction_act_shows_tab);
            TextView diningTab = (TextView) findViewById(R.id.attraction_act_dining_tab);
            TextView nightlifeTab = (TextView) findViewById(R.id.attraction_act_nightlife_tab);
            TextView attractionsTab = (TextView) findViewById(R.id.attraction_act_attractions_tab);
            TextView poolTab = (TextView)findViewById(R.id.attraction_act_pool_tab);
            TextView spaTab = (TextView)findViewById(R.id.attraction_act_spa_tab);
            TextView propertyMapTab = (TextView) findViewById(R.id.attraction_act_property_map_tab);
            TextView hotelRoomTab = (TextView) findViewById(R.id.attraction_act_rooms_tab);
            TextView feeTab = (TextView) findViewById(R.id.attraction_act_fees_tab);

            // Add paired hotels to list if necessary.
            Hotel hotel = (Hotel) categoryItem;
            List<Hotel> hotelsEntireList = new ArrayList<>();
            hotelsEntireList.add(hotel);
            if (hotel.getCategoryIdsForSharedFacilities() != null && hotel.getCategoryIdsForSharedFacilities().size() > 0) {
                List<Integer> hotelIds = hotel.getCategoryIdsForSharedFacilities();
                for (int linkedHotelCategoryId : hotelIds) {
                    Hotel linkedHotel = (Hotel) CategoryItem.getForIdWithType(this, linkedHotelCategoryId, Hotel.class);
                    if (linkedHotel != null) {
                        hotelsEntireList.add(linkedHotel);
                    }
                }
            }

            // The attractions tab is also shown when any bowling, movie theater or shopping venue
            // has a venue id equal to the category id of the hotel or a linked hotel. The flag
            // skips all further scans once one match is found.
            List<Bowling> bowlingList = Bowling.getAllWithType(this, Bowling.class);
            List<Bowling> similarEntities = new ArrayList<>();
            boolean isActivitySimilarEntity = false;

            List<MovieTheater> movieTheaterList = MovieTheater.getAllWithType(this, MovieTheater.class);
            List<MovieTheater> movieTheaterSimilarEntities = new ArrayList<>();

            List<Shopping> shoppingList = Shopping.getAllWithType(this, Shopping.class);
            List<Shopping> shoppingSimilarEntities = new ArrayList<>();

            for (int i = 0; i < hotelsEntireList.size(); i++) {
                Hotel h = hotelsEntireList.get(i);
                if (!isActivitySimilarEntity) {
                    for (CategoryItem cat : bowlingList) {
                        if (cat.getVenueId() == h.getCategoryId()) {
                            isActivitySimilarEntity = true;
                            break;
                        }
                    }
                }
                if (!isActivitySimilarEntity) {
                    for (CategoryItem cat : movieTheaterList) {
                        if (cat.getVenueId() == h.getCategoryId()) {
                            isActivitySimilarEntity = true;
                            break;
                        }
                    }
                }
                if (!isActivitySimilarEntity) {
                    for (CategoryItem cat : shoppingList) {
                        if (cat.getVenueId() == h.getCategoryId()) {
                            isActivitySimilarEntity = true;
                            break;
                        }
                    }
                }
            }

            boolean isAtractionSimilarEntity = hotelsAttractions.size() > 0;
            boolean isClubSimilarEntity = hotelsNightlife.size() > 0;
            boolean isShowsSimilarEntity = hotelsShows.size() > 0;
            boolean isRestaurantSimilarEntity = hotelsRestaurant.size() > 0;

            if (isShowsSimilarEntity) {
                showsTab.setVisibility(View.VISIBLE);
            }
            if (isRestaurantSimilarEntity) {
                diningTab.setVisibility(View.VISIBLE);
            }
            if (isClubSimilarEntity) {
                nightlifeTab.setVisibility(View.VISIBLE);
            }
            if (isAtractionSimilarEntity || isActivitySimilarEntity) {
                attractionsTab.setVisibility(View.VISIBLE);
            }
            if (categoryItem.hasPools()) {
                poolTab.setVisibility(View.VISIBLE);
            }
            if (categoryItem.hasSpas()) {
                spaTab.setVisibility(View.VISIBLE);
            }

            if (categoryItem.getPropertyMapUrl() != null) {
                propertyMapTab.setVisibility(View.VISIBLE);
            }

            if (categoryItem.hasRooms()) {
                hotelRoomTab.setVisibility(View.VISIBLE);
            }

            // The fee tab needs non-empty fee text, just as the property map tab needs a non-null
            // property map url.
            if (categoryItem.getFeeText() != null && !categoryItem.getFeeText().isEmpty()) {
                feeTab.setVisibility(View.VISIBLE);
            }
        }

        if (categoryItem.isRestaurant()) {
            TextView bookTableTab = (TextView) findViewById(R.id.attraction_act_book_table_tab);

            // Restaurants get the book-table tab when either booking url exists. onClick prefers
            // the getOpenTableUrl link when both exist.
            if (categoryItem.getOpenTableUrl() != null || categoryItem.getSevenRoomsUrl() != null) {
                bookTableTab.setVisibility(View.VISIBLE);

            } else {
                bookTableTab.setVisibility(View.GONE);
            }

            // Vouchers Tab
            if (vouchersList == null || vouchersList.size() == 0) {
                // don't show
            } else {
                vouchersTab.setVisibility(View.VISIBLE);
            }
        }

        // Clubs, attractions and museums, like restaurants, show the vouchers tab only when
        // onCreate loaded at least one valid, active voucher.
        if (categoryItem.isClub()){
            if (vouchersList == null || vouchersList.size() == 0) {

            } else {
                vouchersTab.setVisibility(View.VISIBLE);
            }
        }

        if (categoryItem.isAttraction()){
            if (vouchersList == null || vouchersList.size() == 0) {

            } else {
                vouchersTab.setVisibility(View.VISIBLE);
            }
        }

        if (categoryItem.isMuseum()){
            if (vouchersList == null || vouchersList.size() == 0) {

            } else {
                vouchersTab.setVisibility(View.VISIBLE);
            }
        }

        // The back button finishes the screen with the slide pair that reverses the opening
        // animation.
        findViewById(R.id.attraction_act_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right_partial, R.anim.anim_slide_out_right);
            }
        });

        // The filled background marks an item that is in the wishlist. The click handler re-reads
        // membership on every tap, toggles the item in or out accordingly, and updates the
        // background to match.
        boolean existsInWishlist = UserManager2.existsInUserWishlist(categoryItem.getCategoryId());
        if (existsInWishlist) {
            wishlistBtnBackground.setVisibility(View.VISIBLE);
        } else {
            wishlistBtnBackground.setVisibility(View.GONE);
        }
        wishlistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int categoryId = categoryItem.getCategoryId();
                boolean existsInWishlist = UserManager2.existsInUserWishlist(categoryId);
                if (existsInWishlist) {
                    UserManager2.removeFromUserWishlist(categoryId);
                    wishlistBtnBackground.setVisibility(View.GONE);
                } else {
                    UserManager2.addToUserWishlist(categoryId);
                    wishlistBtnBackground.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sets up the shared list view and opens the starting tab. The overscroll offset uses the same
     * value, 274, that setHeaderOriginalSize uses for the header height.
     */
    private void initDefaultUi() {
        listView = (OverScrollListView) findViewById(R.id.attraction_act_list_view);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOverScrollOffsetY(274);
        topHeaderView = findViewById(R.id.top_header_view);

        setTabsDefaultUi();

        List<Coupon> couponList = (List<Coupon>) categoryItem.getCoupons(this);

        if (categoryItem.getShareUrl() != null && categoryItem.getShareUrl().length() > 0 && couponList != null && couponList.size() > 0) {
            loadShareButton();
        }

        if (tabType == INFO_TAB) {
            listView.setBackgroundColor(getResources().getColor(R.color.white));

            loadInformationAdapter();
        } else if (tabType == DEAL_TAB) {
            listView.setBackgroundColor(getResources().getColor(R.color.background));

            loadTicketsAdapter();
        } else if (tabType == VOUCHERS_TAB) {
            // Before the vouchers tab opens, sold-out vouchers are refreshed with both callbacks
            // null.
            Api.getService().updateSoldOutVouchers(null,null);

            listView.setBackgroundColor(getResources().getColor(R.color.background));

            loadVouchersAdapter();
        }
    }

    /**
     * Info tab. isScrollFirstChange is reset so the header again ignores its first zero-offset
     * scroll event; then the list scrolls to the top and receives the info adapter for this item.
     */
    private void loadInformationAdapter() {
        setChosenTabUi((TextView) findViewById(R.id.attraction_act_info_tab));

        // Force update header
        isScrollFirstChange = true;

        AttractionInfo2Adapter adapter = new AttractionInfo2Adapter(this, categoryItem);

        listView.smoothScrollToPosition(0);
        listView.setAdapter(adapter);

        initTopHeaderChanger();
    }

    /**
     * Shows a placeholder until the vouchers for this item are fetched, then reads them back from
     * storage through the item.
     */
    private void loadVouchersAdapter() {
        setChosenTabUi((TextView) findViewById(R.id.attraction_act_vouchers_tab));

        PlaceholderAdapter placeholderAdapter = new PlaceholderAdapter(this);
        listView.setAdapter(placeholderAdapter);

        DataLoader.getInstance().loadVouchersForCategory(categoryItem.getCategoryId(), new TAction<Integer>() {
            @Override
            public void execute(Integer meaninglessInt) {
                vouchersList = categoryItem.getVouchers(CategoryItemActivity.this);

                final Handler handler = new Handler();

                // Sorting and filtering run on a one-off background thread. The Handler, created
                // on the thread running the callback, carries the result back to that thread for
                // the adapter change.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        vouchersList = Voucher.sortVoucherByPriority(vouchersList);

                        // Each voucher is linked back to this item before display.
                        for (Voucher voucher: vouchersList){
                            voucher.setCategoryItem(categoryItem);
                        }

                        List<Voucher> vouchers = new ArrayList<>(vouchersList);

                        // The filter works on a copy, so vouchersList keeps every sorted voucher.
                        // A voucher stays if it is not region-hidden (or has been unlocked for the
                        // region) and is scheduled for the current time.
                        CollectionUtils.filter(vouchers, new Predicate() {
                            @Override
                            public boolean evaluate(Object o) {
                                Voucher voucher = (Voucher) o;
                                return (!voucher.isRegionHidden() || voucher.hasBeenRegionUnlocked()) && voucher.isScheduledNow();
                            }
                        });

                        // Back to UI thread
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                vouchersAdapter = new VouchersAdapter(CategoryItemActivity.this, vouchers);
                                listView.setAdapter(vouchersAdapter);

                                // The scroll reset and the scroll listener are posted as a
                                // separate message, so they run after the message that set the
                                // adapter has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollToDefaultLocation();
                                        initTopHeaderChanger();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Offers tab. Shows a placeholder, fetches coupons for this item and sorts them off the main
     * thread with sortedCouponsFromCoupons. It then installs either the coupons adapter or an
     * empty-state adapter; the empty-state path attaches no header scroll listener.
     */
    private void loadTicketsAdapter() {
        setChosenTabUi((TextView) findViewById(R.id.attraction_act_tickets_tab));

        PlaceholderAdapter placeholderAdapter = new PlaceholderAdapter(this);
        listView.setAdapter(placeholderAdapter);

        DataLoader.getInstance().loadCouponsForCategory(categoryItem.getCategoryId(), new TAction<Integer>() {
            @Override
            public void execute(Integer meaninglessInt) {

                couponsList = categoryItem.getCoupons(CategoryItemActivity.this);

                final Handler handler = new Handler();

                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        List<Coupon> entireList = sortedCouponsFromCoupons(couponsList);
                        UserManager2.getAccessToken2();

                        // The sorted list holds the same Coupon objects as couponsList, so linking
                        // each coupon to the item here also affects the entries about to be shown.
                        for (Coupon coupon: couponsList){
                            coupon.setCategoryItem(categoryItem);
                        }
                        List<Coupon> filteredEntireList = new ArrayList<Coupon>(entireList);

                        // With no coupons, loginStarted and loginFinished keep whatever value they
                        // had before.
                        if (filteredEntireList.size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    couponsAdapter = new AttractionCouponsAdapter(CategoryItemActivity.this, filteredEntireList);

                                    // For restaurants, the coupon action button is relabelled
                                    // "MORE INFO".
                                    if (categoryItem.isRestaurant()){
                                        couponsAdapter.bookNowTextOverride = "MORE INFO";
                                    }

                                    // While a login started from a coupon runs, the spinner
                                    // replaces the list.
                                    loginStarted = new Action() {
                                        @Override
                                        public void execute() {
                                            findViewById(R.id.spinner).setVisibility(View.VISIBLE);
                                            listView.setVisibility(View.INVISIBLE);
                                        }
                                    };

                                    // After login, the user is asked whether to transfer voucher
                                    // instances. Both outcomes hide the spinner and reload this
                                    // tab, so the coupons are fetched again for the new account.
                                    loginFinished = new Action() {
                                        @Override
                                        public void execute() {
                                            UserManager2.askForVoucherInstanceTransfer(CategoryItemActivity.this, new Action() {
                                                @Override
                                                public void execute() {
                                                    findViewById(R.id.spinner).setVisibility(View.GONE);
                                                    loadTicketsAdapter();
                                                    listView.setVisibility(View.VISIBLE);
                                                }
                                            }, new Action() {
                                                @Override
                                                public void execute() {
                                                    findViewById(R.id.spinner).setVisibility(View.GONE);
                                                    loadTicketsAdapter();
                                                    listView.setVisibility(View.VISIBLE);
                                                }
                                            });

                                        }
                                    };
                                    couponsAdapter.setLoginCompletions(loginStarted, loginFinished);

                                    listView.setAdapter(couponsAdapter);
                                    initTopHeaderChanger();
                                }
                            });

                        }
                        else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    EmptyCouponsAdapter emptyCouponsAdapter = new EmptyCouponsAdapter(CategoryItemActivity.this);
                                    listView.setAdapter(emptyCouponsAdapter);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates the scroll listener only once and attaches it to the list. It must be called again
     * after each setAdapter call that should keep resizing the header.
     */
    private void initTopHeaderChanger() {
        if (onScrollListener == null) {
            onScrollListener = new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (isScrollListenerDisabled) {
                        return;
                    }

                    updateHeader();
                }
            };
        }
        listView.setOnScrollListener(onScrollListener);
    }

    /**
     * Resizes the photo header from the first row's offset and fades the header image layout and
     * the blurred photo toward opaque as the header nears its minimum. Example at 2 px per dp with
     * no banner: minimum 228 px and scale 304 px. A first-row top of 400 px gives height 400 and
     * alpha 1 - 172/304 ≈ 0.43, raised by the square root to about 0.66. A top of 100 px clamps
     * the height to 228 and the alpha to 1.
     */
    private void updateHeader() {
        int scrollY = getScrollY();

        if (isScrollFirstChange) {
            if (scrollY == 0) {
                isScrollFirstChange = false;
                return;
            }
        }

        int convertedMinOffsetFromTop = Utils.DpUtils.getPixelsFromDP(this, scrollViewMinOffsetFromTop);
        int maxOffsetFromTop = Utils.DpUtils.getPixelsFromDP(this, 152);

        View voucherInstancesBanner = findViewById(R.id.attraction_act_voucher_instances_banner_container);
        if (voucherInstancesBanner.getVisibility() == View.VISIBLE) {
            // Adds 60 raw pixels, not dp, to the minimum height to leave room for the
            // claimed-voucher banner.
            convertedMinOffsetFromTop += 60;
        }

        int newHeight = Math.max(-scrollY, convertedMinOffsetFromTop);
        topHeaderView.getLayoutParams().height = newHeight;
        topHeaderView.requestLayout();

        float alpha = 1.0f - (newHeight - convertedMinOffsetFromTop) / (float) maxOffsetFromTop;
        // The square root lifts values between 0 and 1, so opacity is reached sooner. Negative
        // values occur when the header is taller than the minimum plus 152 dp; they skip the root,
        // because Math.sqrt would return NaN.
        if (alpha > 0) {
            alpha = (float) Math.sqrt(alpha);
        }
        findViewById(R.id.image_alpha_layout).setAlpha(alpha);
        findViewById(R.id.attraction_act_header_photo_blur).setAlpha(alpha);
    }

    /**
     * Returns how far the first visible row has moved above the list top, as the negative of that
     * row's top; an empty list gives 0. Only the current first child's offset counts, so rows
     * already scrolled past add nothing.
     */
    public int getScrollY() {
        View c = listView.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = listView.getFirstVisiblePosition();

        return -(c.getTop());
    }

    /**
     * Routes every fixed tab to onClick. Hidden tabs get the listener too, so visibility alone
     * decides whether a tab can be tapped.
     */
    private void initButtonsListener() {
        TextView vouchersTab = (TextView) findViewById(R.id.attraction_act_vouchers_tab);
        TextView ticketsTab = (TextView) findViewById(R.id.attraction_act_tickets_tab);
        TextView fullPriceTab = (TextView) findViewById(R.id.attraction_act_full_price_tab);
        TextView infoTab = (TextView) findViewById(R.id.attraction_act_info_tab);
        TextView websiteTab = (TextView) findViewById(R.id.attraction_act_website_tab);
        TextView openTableTab = (TextView) findViewById(R.id.attraction_act_book_table_tab);
        TextView showsTab = (TextView) findViewById(R.id.attraction_act_shows_tab);
        TextView diningTab = (TextView) findViewById(R.id.attraction_act_dining_tab);
        TextView nightlifeTab = (TextView) findViewById(R.id.attraction_act_nightlife_tab);
        TextView attractionsTab = (TextView) findViewById(R.id.attraction_act_attractions_tab);
        TextView poolTab = (TextView)findViewById(R.id.attraction_act_pool_tab);
        TextView spaTab = (TextView)findViewById(R.id.attraction_act_spa_tab);
        TextView mapTab = (TextView) findViewById(R.id.attraction_act_map_tab);
        TextView propertyMapTab = (TextView) findViewById(R.id.attraction_act_property_map_tab);
        TextView hotelRoomTab = (TextView) findViewById(R.id.attraction_act_rooms_tab);
        TextView feeTab = (TextView) findViewById(R.id.attraction_act_fees_tab);

        vouchersTab.setOnClickListener(this);
        ticketsTab.setOnClickListener(this);
        fullPriceTab.setOnClickListener(this);
        infoTab.setOnClickListener(this);
        websiteTab.setOnClickListener(this);
        openTableTab.setOnClickListener(this);
        showsTab.setOnClickListener(this);
        diningTab.setOnClickListener(this);
        nightlifeTab.setOnClickListener(this);
        attractionsTab.setOnClickListener(this);
        poolTab.setOnClickListener(this);
        spaTab.setOnClickListener(this);
        mapTab.setOnClickListener(this);
        propertyMapTab.setOnClickListener(this);
        hotelRoomTab.setOnClickListener(this);
        feeTab.setOnClickListener(this);
    }

    /**
     * Dispatches a tab or extra-button click and always ends by logging a "tab click" event. The
     * event's type is the tab's label, or an empty string for an unmatched view. List tabs restyle
     * all tabs, pick a background and swap the adapter. The full-price, website, book-table and
     * extra-link buttons instead open their url in another app and leave the list unchanged.
     */
    @Override
    public void onClick(View v) {

        String tabType = "";

        switch (v.getId()) {
            case R.id.attraction_act_vouchers_tab: {

                tabType = "Vouchers";

                setTabsDefaultUi();
                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadVouchersAdapter();
                break;
            }
            // The offers tab highlights itself inside loadTicketsAdapter and re-arms the
            // zero-offset skip in updateHeader.
            case R.id.attraction_act_tickets_tab: {
                tabType = "Offers";

                setTabsDefaultUi();
                listView.setBackgroundColor(getResources().getColor(R.color.background));

                isScrollFirstChange = true;

                loadTicketsAdapter();
                break;
            }
            case R.id.attraction_act_full_price_tab: {
                tabType = "Full Price";

                String fullPriceUrl = categoryItem.getFullPriceUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(fullPriceUrl));
                startActivity(intent);
                break;
            }
            case R.id.attraction_act_info_tab: {
                tabType = "Info";

                setTabsDefaultUi();
                listView.setBackgroundColor(getResources().getColor(R.color.white));

                loadInformationAdapter();
                break;
            }
            case R.id.attraction_act_website_tab: {
                tabType = "Official Website";

                String websiteUrl = categoryItem.getOfficialWebsiteUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(websiteUrl));
                startActivity(intent);
                break;
            }
            case R.id.attraction_act_book_table_tab: {
                tabType = "Book Table";

                String booktableUrl = null;
                // The getOpenTableUrl link is used when present. "&android=true" is appended as
                // another query parameter, so the stored url is expected to already carry a query
                // string.
                if (categoryItem.getOpenTableUrl()!=null) {
                    booktableUrl = categoryItem.getOpenTableUrl()+"&android=true";
                } else {
                    booktableUrl = categoryItem.getSevenRoomsUrl()+"&android=true";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(booktableUrl));
                startActivity(intent);
                break;
            }
            case R.id.attraction_act_shows_tab: {
                tabType = "Shows";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadShowsAdapter();
                break;
            }
            case R.id.attraction_act_dining_tab: {
                tabType = "Dining";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadDiningAdapter();
                // Restores the full header height and scrolls to the top after the dining adapter
                // and quick-bites header are in place.
                scrollToDefaultLocation();
                break;
            }
            case R.id.attraction_act_nightlife_tab: {
                tabType = "Nightlife";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                scrollToDefaultLocation();
                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadNightlifeAdapter();
                break;
            }

            case R.id.attraction_act_pool_tab: {
                tabType = "Pool";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                scrollToDefaultLocation();
                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadPoolAdapter();

                break;
            }

            case R.id.attraction_act_spa_tab: {
                tabType = "Spa";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                scrollToDefaultLocation();
                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadSpaAdapter();

                break;
            }

            case R.id.attraction_act_attractions_tab: {
                tabType = "Attractions";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                scrollToDefaultLocation();
                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadAttractionsAdapter();
                break;
            }

            case R.id.attraction_act_map_tab: {
                tabType = "Map";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                scrollToDefaultLocation();

                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadCategoryItemMapAdapter();
                break;
            }
            case R.id.attraction_act_property_map_tab: {
                tabType = "Property Map";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                scrollToDefaultLocation();

                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadPropertyMapAdapter();
                break;
            }

            case R.id.attraction_act_rooms_tab: {
                tabType = "Room";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                scrollToDefaultLocation();

                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadRoomAdapter();
                break;
            }

            case R.id.attraction_act_fees_tab: {
                tabType = "Fee";

                setTabsDefaultUi();
                setChosenTabUi((TextView) v);
                scrollToDefaultLocation();

                listView.setBackgroundColor(getResources().getColor(R.color.background));

                loadFeeAdapter();
                break;
            }
            default: {
                // Check for generic extraButton click (or any other dynamically or programmatically
                // generated tabs)
                if (v.getTag().toString().startsWith("extraButton")) {
                    // Any view not matched above counts as an extra-link button only if its tag
                    // starts with "extraButton"; its url is the text after "__link__".
                    tabType = "ExtraButton";
                    String url = v.getTag().toString().split("__link__")[1];
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
        }

        JsonObject attr = new JsonObject();
        attr.addProperty("type", tabType);
        attr.addProperty("categoryType", categoryItem.getCategoryItemTypeString());
        attr.addProperty("categoryName", categoryItem.getName());
        attr.addProperty("categoryId", categoryItem.getCategoryId());
        Logger.defaultInstance().logEvent("tab click", attr);
    }

    /**
     * Copies the hotel's shows into a CategoryItem list, because the generic adapter takes that
     * type, and sorts the copy by name, ignoring case.
     */
    private void loadShowsAdapter() {
        List<CategoryItem> adapterItems = new ArrayList<>(); // Upcast

        for (Show show : hotelsShows) {
            adapterItems.add(show);
        }

        Collections.sort(adapterItems, new Comparator<CategoryItem>() {
            @Override
            public int compare(CategoryItem o1, CategoryItem o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        CategoryItemAdapter adapter = new CategoryItemAdapter(this, adapterItems);
        listView.setAdapter(adapter);
    }

    /**
     * Lists the hotel restaurants, already sorted by name, and adds the quick-bites strip as a
     * list header. Open and 24/7 flags are computed and keyed by restaurant category id; the 24/7
     * test runs only for restaurants that are open.
     */
    private void loadDiningAdapter() {

        List<CategoryItem> adapterItems = new ArrayList<>(); // Upcast

        for (Restaurant restaurant : hotelsRestaurant) {
            adapterItems.add(restaurant);
        }

        CategoryItemAdapter adapter = new CategoryItemAdapter(this, adapterItems);


        // Logic to determine restaurant's open status
        Map<Integer, Boolean> isOpenMap = new HashMap<>();
        Map<Integer, Boolean> isOpen247Map = new HashMap<>();

        for (int i = 0; i < hotelsRestaurant.size(); i++) {
            Restaurant r = hotelsRestaurant.get(i);

            boolean isOpen, isOpen247;

            isOpen = restaurantIsOpen(r);
            isOpen247 = isOpen ? isOpen247(r) : false; // check for 24/7 status only if is open

            isOpenMap.put(r.getCategoryId(), isOpen);
            isOpen247Map.put(r.getCategoryId(), isOpen247);
        }

        listView.setAdapter(adapter);
        showQuickBitesView();
    }

    /**
     * Lists the clubs of the hotel and its linked hotels first. It then appends the arenas,
     * showrooms, stadiums and theaters of this hotel alone, in that order and without re-sorting.
     */
    private void loadNightlifeAdapter() {
        List<CategoryItem> adapterItems = new ArrayList<>(); // Upcast

        for (Club club : hotelsNightlife) {
            adapterItems.add(club);
        }

        if(categoryItem.isHotel()){
            Hotel hotel = (Hotel)categoryItem;

            List<Arena> arenas = hotel.getArenas(this);
            if (arenas != null && arenas.size() > 0) {
                adapterItems.addAll(arenas);
            }

            List<Showroom> showrooms = hotel.getShowrooms(this);
            if (showrooms != null && showrooms.size() > 0) {
                adapterItems.addAll(showrooms);
            }

            List<Stadium> stadiums = hotel.getStadiums(this);
            if (stadiums != null && stadiums.size() > 0) {
                adapterItems.addAll(stadiums);
            }

            List<Theater> theaters = hotel.getTheaters(this);
            if (theaters != null && theaters.size() > 0) {
                adapterItems.addAll(theaters);
            }
        }

        CategoryItemAdapter adapter = new CategoryItemAdapter(this, adapterItems);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the sectioned attractions list for a hotel; the cast holds because the attractions
     * tab is made visible only for hotels. Bowling, movie theater and shopping venues are matched
     * to the hotel or a linked hotel by venue id. Every venue group gets its venues assigned, and
     * the hotel attractions are re-sorted by name.
     */
    private void loadAttractionsAdapter() {
        // Combine with paired hotels.
        Hotel hotel = (Hotel) categoryItem;
        List<Hotel> hotelsEntireList = new ArrayList<>();
        hotelsEntireList.add(hotel);
        if (hotel.getCategoryIdsForSharedFacilities() != null && hotel.getCategoryIdsForSharedFacilities().size() > 0) {
            List<Integer> categoryIdsForShared = hotel.getCategoryIdsForSharedFacilities();
            for (int id : categoryIdsForShared) {
                Hotel linkedHotel = (Hotel) CategoryItem.getForIdWithType(this, id, Hotel.class);
                if (linkedHotel != null) {
                    hotelsEntireList.add(linkedHotel);
                }
            }
        }


        List<CategoryItem> adapterItems = new ArrayList<>(); // Upcast

        List<Bowling> bowlingList = Bowling.getAllWithType(this, Bowling.class);
        final List<Bowling> similarEntityBowlings = new ArrayList<>();

        List<MovieTheater> movieTheaterList = MovieTheater.getAllWithType(this, MovieTheater.class);
        final List<MovieTheater> similarEntityMovieTheaters = new ArrayList<>();

        List<Shopping> shoppingList = Shopping.getAllWithType(this, Shopping.class);
        final List<Shopping> similarEntityShoppings = new ArrayList<>();

        for (Hotel h : hotelsEntireList) {
            for (CategoryItem cat : bowlingList) {
                if (cat.getVenueId() == h.getCategoryId()) {
                    similarEntityBowlings.add((Bowling) cat);
                }
            }

            for (CategoryItem cat : movieTheaterList) {
                if (cat.getVenueId() == h.getCategoryId()) {
                    similarEntityMovieTheaters.add((MovieTheater) cat);
                }
            }

            for (CategoryItem cat : shoppingList) {
                if (cat.getVenueId() == h.getCategoryId()) {
                    similarEntityShoppings.add((Shopping) cat);
                }
            }
        }

        Bowling.setVenues2(this, similarEntityBowlings);
        MovieTheater.setVenues2(this, similarEntityMovieTheaters);
        Shopping.setVenues2(this, similarEntityShoppings);
        Attraction.setVenues2(this, hotelsAttractions);
        Collections.sort(hotelsAttractions, new Comparator<CategoryItem>() {
            @Override
            public int compare(CategoryItem o1, CategoryItem o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        Collections.sort(bowlingList, new Comparator<CategoryItem>() {
            @Override
            public int compare(CategoryItem o1, CategoryItem o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        Collections.sort(movieTheaterList, new Comparator<CategoryItem>() {
            @Override
            public int compare(CategoryItem o1, CategoryItem o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        Collections.sort(shoppingList, new Comparator<CategoryItem>() {
            @Override
            public int compare(CategoryItem o1, CategoryItem o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        // Each non-empty group is preceded by a plain CategoryItem that carries id -1234 and the
        // group title. The groups appear in the order Attractions, Bowling, Movie Theaters,
        // Shopping, and an empty group adds nothing. headersEnabled is set on the adapter that
        // receives these entries mixed with the venues.
        if (hotelsAttractions != null && hotelsAttractions.size() > 0) {
            CategoryItem header = new CategoryItem();
            header.setCategoryId(-1234);
            header.setName("Attractions");
            adapterItems.add(header);
            adapterItems.addAll(hotelsAttractions);
        }

        if (similarEntityBowlings.size() > 0) {
            CategoryItem header = new CategoryItem();
            header.setCategoryId(-1234);
            header.setName("Bowling");
            adapterItems.add(header);
            adapterItems.addAll(similarEntityBowlings);
        }

        if (similarEntityMovieTheaters.size() > 0) {
            CategoryItem header = new CategoryItem();
            header.setCategoryId(-1234);
            header.setName("Movie Theaters");
            adapterItems.add(header);
            adapterItems.addAll(similarEntityMovieTheaters);
        }

        if (similarEntityShoppings.size() > 0) {
            CategoryItem header = new CategoryItem();
            header.setCategoryId(-1234);
            header.setName("Shopping");
            adapterItems.add(header);
            adapterItems.addAll(similarEntityShoppings);
        }


        CategoryItemAdapter adapter = new CategoryItemAdapter(this, adapterItems);
        adapter.headersEnabled = true;
        listView.setAdapter(adapter);
    }

    /**
     * Pool tab. Shows a placeholder, fetches pools for this hotel, then shows the stored pool for
     * its id as a one-item list.
     */
    private void loadPoolAdapter() {
        PlaceholderAdapter placeholderAdapter = new PlaceholderAdapter(this);
        listView.setAdapter(placeholderAdapter);

        DataLoader.getInstance().loadPoolsForHotel(categoryItem.getCategoryId(), new TAction<Integer>() {
            @Override
            public void execute(Integer meaninglessInt) {
                Pool pool = Pool.getForCategoryId(CategoryItemActivity.this, categoryItem.getCategoryId());
                hotelPool = pool;
                List<Pool> poolList = Arrays.asList(hotelPool);

                PoolAdapter poolAdapter = new PoolAdapter(CategoryItemActivity.this, poolList);
                listView.setAdapter(poolAdapter);
            }
        });
    }

    /**
     * Spa tab. Follows the same pattern as the pool tab, using the spa stored for this hotel.
     */
    private void loadSpaAdapter() {
        PlaceholderAdapter placeholderAdapter = new PlaceholderAdapter(this);
        listView.setAdapter(placeholderAdapter);

        DataLoader.getInstance().loadSpasForHotel(categoryItem.getCategoryId(), new TAction<Integer>() {
            @Override
            public void execute(Integer meaninglessInt) {
                Spa spa = Spa.getForCategoryId(CategoryItemActivity.this, categoryItem.getCategoryId());
                hotelSpa = spa;
                List<Spa> spaList = Arrays.asList(hotelSpa);

                SpaAdapter spaAdapter = new SpaAdapter(CategoryItemActivity.this, spaList);
                listView.setAdapter(spaAdapter);
            }
        });
    }

    /**
     * Map tab. Builds the adapter from the item and scrolls the list to the top.
     */
    private void loadCategoryItemMapAdapter() {
        CategoryItemMapAdapter adapter = new CategoryItemMapAdapter(this, categoryItem);
        listView.setAdapter(adapter);

        listView.smoothScrollToPosition(0);
    }

    private void loadPropertyMapAdapter() {
        AttractionPropertyMapAdapter adapter = new AttractionPropertyMapAdapter(this, categoryItem);
        listView.setAdapter(adapter);
    }

    /**
     * Rooms tab. After the fetch, this hotel's rooms are read from storage and sorted by sort id
     * ascending, with ties broken by room id ascending. Rooms with sort ids 2, 1, 1 and ids 9, 5,
     * 3 end up in the order 3, 5, 9.
     */
    private void loadRoomAdapter() {
        PlaceholderAdapter placeholderAdapter = new PlaceholderAdapter(this);
        listView.setAdapter(placeholderAdapter);

        DataLoader.getInstance().loadRoomsForHotel(categoryItem.getCategoryId(), new TAction<Integer>() {
            @Override
            public void execute(Integer meaninglessInt) {
                List<Room> rooms = Room.getForCategoryId(CategoryItemActivity.this, categoryItem.getCategoryId());
                hotelRooms = rooms;
                // Sort hotel rooms by sort id, then by id
                if (hotelRooms != null && hotelRooms.size() > 0) {
                    Collections.sort(hotelRooms, new Comparator<Room>() {
                        @Override
                        public int compare(Room o1, Room o2) {
                            Integer sortId1 = o1.getSortId();
                            Integer sortId2 = o2.getSortId();
                            int sortResult = sortId1 == sortId2 ? 0 : (sortId1 < sortId2 ? -1 : (sortId1 > sortId2 ? 1 : 0));
                            if (sortResult == 0) {
                                Integer id1 = o1.getId();
                                Integer id2 = o2.getId();
                                sortResult = id1 == id2 ? 0 : (id1 < id2 ? -1 : (id1 > id2 ? 1 : 0));
                            }

                            return sortResult;
                        }
                    });
                }
                RoomAdapter roomAdapter = new RoomAdapter(CategoryItemActivity.this, hotelRooms);
                listView.setAdapter(roomAdapter);
            }
        });
    }

    /**
     * Fee tab. Shows the item's fee text through its own adapter.
     */
    private void loadFeeAdapter() {
        AttractionFeeAdapter adapter = new AttractionFeeAdapter(this, categoryItem.getFeeText());
        listView.setAdapter(adapter);
    }

    /**
     * Removes the quick-bites header whenever the list has any header; quick bites are the only
     * header this screen adds. setTabsDefaultUi calls it, so every tab switch clears the strip.
     */
    private void hideQuickBitesView() {
        if (listView.getHeaderViewsCount() > 0) {
            listView.removeHeaderView(quickBitesListViewHeader);
        }
    }

    /**
     * Adds a horizontal strip of quick bites above the dining list, at most once. It returns if a
     * header is already present, and adds nothing when neither the hotel nor its linked hotels
     * have quick bites. The items are sorted by name, ignoring case.
     */
    private void showQuickBitesView() {
        if (listView.getHeaderViewsCount() > 0) return;

        // Add other linked hotels to list if necessary.
        Hotel hotel = (Hotel) categoryItem;
        List<Hotel> hotelsEntireList = new ArrayList<>();
        hotelsEntireList.add(hotel);
        if (hotel.getCategoryIdsForSharedFacilities() != null && hotel.getCategoryIdsForSharedFacilities().size() > 0) {
            List<Integer> categoryIdsForShared = hotel.getCategoryIdsForSharedFacilities();
            for (int id : categoryIdsForShared) {
                Hotel linkedHotel = (Hotel) CategoryItem.getForIdWithType(this, id, Hotel.class);
                if (linkedHotel != null) {
                    hotelsEntireList.add(linkedHotel);
                }
            }
        }
        List<QuickBite> sevenQuickBites = new ArrayList<>();
        for (Hotel h: hotelsEntireList) {
            List<QuickBite> quickbites = (List<QuickBite>) h.getQuickBites(this);
            if (quickbites != null && quickbites.size() > 0) {
                sevenQuickBites.addAll(quickbites);
            }
        }

        if (sevenQuickBites.size() == 0) return;
        Collections.sort(sevenQuickBites, new Comparator<QuickBite>() {
            @Override
            public int compare(QuickBite o1, QuickBite o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        // The header is inflated against the list without being attached, then added as
        // non-selectable, so tapping it does not count as a list item click.
        quickBitesListViewHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.quick_bites_header_view, listView, false);
        listView.addHeaderView(quickBitesListViewHeader, null, false);
        RecyclerView recyclerView = (RecyclerView) quickBitesListViewHeader.findViewById(R.id.quick_bites_header_view_recycle_view);
        QuickBitesRecyclerViewAdapter adapter = new QuickBitesRecyclerViewAdapter(this, sevenQuickBites);
        // Each card is 112 dp plus 20 px wide. The item decoration takes 1.5 dp plus 20 px, then
        // 20 px, then the item count.
        adapter.setItemPixelWidth((int) Utils.DpUtils.getPixelsFromDP(112f) + 20);
        adapter.setListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        BannerRecyclerViewMargin itemDecoration = new BannerRecyclerViewMargin(
                (int) Utils.DpUtils.getPixelsFromDP(1.5f) + 20,
                20,
                sevenQuickBites.size()
        );
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        // Returns the list to the top so the new header is visible.
        listView.scrollTo(0, 0);
        listView.smoothScrollToPosition(0);
    }

    /**
     * Checks whether any opening interval covers the calendar's time. Time is encoded as hours
     * times 100 plus minutes, so 9:05 pm is 2105. An interval counts only under the Calendar
     * weekday key (1 for Sunday through 7 for Saturday) or key 0, and it matches when start ≤ time
     * ≤ end. No opening hours means closed. Example: Friday (6) at 2105 with {6: [[1100, 2200]]}
     * returns true.
     */
    private boolean restaurantIsOpen(Restaurant restaurant) {
        int weekday = calendar.get(Calendar.DAY_OF_WEEK); // 1 = Sunday, 7 = Saturday
        int time = 100 * calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE);

        Map<Integer, List<List<Integer>>> openingHours = restaurant.getOpeningHours();
        if (openingHours == null) return false;
        for (int dayKey : openingHours.keySet()) {
            List<List<Integer>> dayHours = openingHours.get(dayKey);
            for (List<Integer> intervals : dayHours) {
                int startTime = intervals.get(0);
                int endTime = intervals.get(1);

                // Day key 0 applies to every day
                if (dayKey == weekday || dayKey == 0) {
                    if (time >= startTime && time <= endTime) return true;
                }
            }
        }

        return false;
    }

    /**
     * True only when key 0, which applies to every day, holds an interval from 0 to 2400. Per-day
     * entries never count as 24/7.
     */
    private boolean isOpen247(Restaurant restaurant) {
        Map<Integer, List<List<Integer>>> openingHours = restaurant.getOpeningHours();
        if (openingHours == null) return false;
        for (int dayKey : openingHours.keySet()) {
            List<List<Integer>> dayHours = openingHours.get(dayKey);
            for (List<Integer> intervals : dayHours) {
                int startTime = intervals.get(0);
                int endTime = intervals.get(1);

                if (dayKey == 0) {
                    if (startTime == 0 && endTime == 2400) return true;
                }
            }
        }

        return false;
    }

    /**
     * Resets nine of the fixed tabs to the outlined style, then marks the given tab with the
     * filled background and white text. Callers run setTabsDefaultUi first, which resets the
     * remaining tabs and restores black text.
     */
    private void setChosenTabUi(TextView tab) {
        TextView ticketsTab = (TextView) findViewById(R.id.attraction_act_tickets_tab);
        TextView fullPriceTab = (TextView) findViewById(R.id.attraction_act_full_price_tab);
        TextView infoTab = (TextView) findViewById(R.id.attraction_act_info_tab);
        TextView websiteTab = (TextView) findViewById(R.id.attraction_act_website_tab);
        TextView showsTab = (TextView) findViewById(R.id.attraction_act_shows_tab);
        TextView diningTab = (TextView) findViewById(R.id.attraction_act_dining_tab);
        TextView mapTab = (TextView) findViewById(R.id.attraction_act_map_tab);
        TextView propertyMapTab = (TextView) findViewById(R.id.attraction_act_property_map_tab);
        TextView feeTab = (TextView) findViewById(R.id.attraction_act_fees_tab);

        ticketsTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        fullPriceTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        infoTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        websiteTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        showsTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        diningTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        mapTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        propertyMapTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        feeTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);

        tab.setBackgroundResource(R.drawable.shape_rect_bg_green_white_stroke);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tab.setTextColor(getResources().getColor(R.color.white, null));
        } else {
            tab.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Clears the quick-bites header, sets tab labels and visibility for the item's type, and
     * restyles all fifteen fixed tabs as unselected with black text. The visibility of the shows,
     * dining, nightlife, attractions, pool, spa, rooms, property map and fee tabs is not touched
     * here, so their state from initHeaderUi survives.
     */
    private void setTabsDefaultUi() {
        // Hide headers
        hideQuickBitesView();

        TextView vouchersTab = (TextView) findViewById(R.id.attraction_act_vouchers_tab);
        TextView ticketsTab = (TextView) findViewById(R.id.attraction_act_tickets_tab);
        TextView fullPriceTab = (TextView) findViewById(R.id.attraction_act_full_price_tab);
        TextView infoTab = (TextView) findViewById(R.id.attraction_act_info_tab);
        TextView websiteTab = (TextView) findViewById(R.id.attraction_act_website_tab);
        TextView showsTab = (TextView) findViewById(R.id.attraction_act_shows_tab);
        TextView diningTab = (TextView) findViewById(R.id.attraction_act_dining_tab);
        TextView nightlifeTab = (TextView) findViewById(R.id.attraction_act_nightlife_tab);
        TextView attractionTab = (TextView) findViewById(R.id.attraction_act_attractions_tab);
        TextView poolTab = (TextView)findViewById(R.id.attraction_act_pool_tab);
        TextView spaTab = (TextView)findViewById(R.id.attraction_act_spa_tab);
        TextView mapTab = (TextView) findViewById(R.id.attraction_act_map_tab);
        TextView propertyMapTab = (TextView) findViewById(R.id.attraction_act_property_map_tab);
        TextView hotelRoomTab = (TextView) findViewById(R.id.attraction_act_rooms_tab);
        TextView feeTab = (TextView) findViewById(R.id.attraction_act_fees_tab);

        vouchersTab.setText("Special Offers");

        // Hotels always show the tickets tab (relabelled "Promotions"), info and website, never
        // vouchers or full price. The map tab appears only when both latitude and longitude are
        // non-zero.
        if (categoryItem.isHotel()) {
            ticketsTab.setText("Promotions");
            ticketsTab.setVisibility(View.VISIBLE);
            fullPriceTab.setVisibility(View.GONE);
            infoTab.setVisibility(View.VISIBLE);
            vouchersTab.setVisibility(View.GONE);
            websiteTab.setVisibility(View.VISIBLE);

            if (categoryItem.getLatitude() != 0 && categoryItem.getLongitude() != 0) {
                mapTab.setVisibility(View.VISIBLE);
            }
        } else if (categoryItem.isShow()) {

            // Shows get the offers, info, map and website tabs. The full-price tab appears,
            // labelled "Full Price" or with the item's own label, when a full-price url exists.
            ticketsTab.setVisibility(View.VISIBLE);
            fullPriceTab.setVisibility(View.GONE);
            infoTab.setVisibility(View.VISIBLE);
            mapTab.setVisibility(View.VISIBLE);
            websiteTab.setVisibility(View.VISIBLE);

            // A show without its own coordinates falls back to the coordinates of the hotel it
            // plays at.
            if (categoryItem.getLatitude() != 0 && categoryItem.getLongitude() != 0) {
                mapTab.setVisibility(View.VISIBLE);
            } else {
                // Check parent hotel if this show has location
                if (((Show) categoryItem).getPlaysAt() != null &&
                        ((Show) categoryItem).getPlaysAt().getLatitude() != 0 &&
                        ((Show) categoryItem).getPlaysAt().getLongitude() != 0) {
                    mapTab.setVisibility(View.VISIBLE);
                }
            }

            if (categoryItem.getFullPriceUrl() != null) {
                fullPriceTab.setVisibility(View.VISIBLE);
                fullPriceTab.setText("Full Price");
                if (categoryItem.getFullPriceUrlText() != null) {
                    fullPriceTab.setText(categoryItem.getFullPriceUrlText());
                }
            }
        }

        // Restaurants and quick bites hide the offers and map tabs and rename the vouchers and
        // website tabs. They show the offers tab, as "Special Offers", only when coupons are
        // stored.
        if (categoryItem.isRestaurant() || categoryItem.isQuickBite()) {
            vouchersTab.setText("Vouchers");
            websiteTab.setText("Website");
            ticketsTab.setVisibility(View.GONE);
            infoTab.setVisibility(View.VISIBLE);
            fullPriceTab.setVisibility(View.GONE);
            websiteTab.setVisibility(View.VISIBLE);
            mapTab.setVisibility(View.GONE);

            List<Coupon> couponList = categoryItem.getCoupons(this);
            if (couponList == null || couponList.size() == 0) {

            } else {
                ticketsTab.setText("Special Offers");
                ticketsTab.setVisibility(View.VISIBLE);
            }


        } else if (categoryItem.isAttraction() || categoryItem.isMuseum() || categoryItem.isClub()
                || categoryItem.isBowling() || categoryItem.isMovieTheater() || categoryItem.isShopping()
                || categoryItem.isArena() || categoryItem.isShowroom() || categoryItem.isStadium() || categoryItem.isTheater()) {
            // The other venue types default to info and website. They add "Buy Tickets", or the
            // item's own label, when a full-price url exists, and add the offers and vouchers tabs
            // when the matching list is non-empty.
            infoTab.setVisibility(View.VISIBLE);
            fullPriceTab.setVisibility(View.GONE);
            ticketsTab.setVisibility(View.GONE);
            websiteTab.setVisibility(View.VISIBLE);
            mapTab.setVisibility(View.GONE);

            if (categoryItem.getFullPriceUrl() != null) {
                fullPriceTab.setVisibility(View.VISIBLE);
                fullPriceTab.setText("Buy Tickets");
                if (categoryItem.getFullPriceUrlText() != null) {
                    fullPriceTab.setText(categoryItem.getFullPriceUrlText());
                }
            }

            List<Coupon> couponList = categoryItem.getCoupons(this);
            if (couponList != null && couponList.size() > 0) {
                ticketsTab.setText("Special Offers");
                ticketsTab.setVisibility(View.VISIBLE);
            }

            if (vouchersList != null && vouchersList.size() > 0) {
                vouchersTab.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the type branches, so a missing or empty website url hides the tab whatever
        // those branches set.
        if (categoryItem.getOfficialWebsiteUrl() == null || categoryItem.getOfficialWebsiteUrl().equals("")) {
            websiteTab.setVisibility(View.GONE);
        }

        vouchersTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        ticketsTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        fullPriceTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        infoTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        websiteTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        showsTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        diningTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        nightlifeTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        attractionTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        poolTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        spaTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        mapTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        propertyMapTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        hotelRoomTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);
        feeTab.setBackgroundResource(R.drawable.shape_rect_white_green_stroke);

        // From API 23 colors are read with a null theme argument; older versions use the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            vouchersTab.setTextColor(getResources().getColor(R.color.black, null));
            ticketsTab.setTextColor(getResources().getColor(R.color.black, null));
            fullPriceTab.setTextColor(getResources().getColor(R.color.black, null));
            infoTab.setTextColor(getResources().getColor(R.color.black, null));
            websiteTab.setTextColor(getResources().getColor(R.color.black, null));
            showsTab.setTextColor(getResources().getColor(R.color.black, null));
            diningTab.setTextColor(getResources().getColor(R.color.black, null));
            nightlifeTab.setTextColor(getResources().getColor(R.color.black, null));
            attractionTab.setTextColor(getResources().getColor(R.color.black, null));
            poolTab.setTextColor(getResources().getColor(R.color.black, null));
            spaTab.setTextColor(getResources().getColor(R.color.black, null));
            mapTab.setTextColor(getResources().getColor(R.color.black, null));
            propertyMapTab.setTextColor(getResources().getColor(R.color.black, null));
            hotelRoomTab.setTextColor(getResources().getColor(R.color.black, null));
            feeTab.setTextColor(getResources().getColor(R.color.black, null));
        } else {
            vouchersTab.setTextColor(getResources().getColor(R.color.black));
            ticketsTab.setTextColor(getResources().getColor(R.color.black));
            fullPriceTab.setTextColor(getResources().getColor(R.color.black));
            infoTab.setTextColor(getResources().getColor(R.color.black));
            websiteTab.setTextColor(getResources().getColor(R.color.black));
            showsTab.setTextColor(getResources().getColor(R.color.black));
            diningTab.setTextColor(getResources().getColor(R.color.black));
            nightlifeTab.setTextColor(getResources().getColor(R.color.black));
            attractionTab.setTextColor(getResources().getColor(R.color.black));
            poolTab.setTextColor(getResources().getColor(R.color.black));
            spaTab.setTextColor(getResources().getColor(R.color.black));
            mapTab.setTextColor(getResources().getColor(R.color.black));
            propertyMapTab.setTextColor(getResources().getColor(R.color.black));
            hotelRoomTab.setTextColor(getResources().getColor(R.color.black));
            feeTab.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Refreshes the claimed-voucher banner each time the screen comes back to the front, for
     * example after a voucher is claimed on another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateVoucherInstanceCount();
    }

    /**
     * Sets the header back to 274 dp, converted to pixels with the display metrics. The header's
     * layout params are cast to RelativeLayout params, so it must sit inside a RelativeLayout.
     */
    private void setHeaderOriginalSize() {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 274, getResources().getDisplayMetrics());
        LinearLayout header = (LinearLayout) findViewById(R.id.top_header_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) header.getLayoutParams();
        params.height = (int)px;
        header.setLayoutParams(params);
        header.requestLayout();
    }

    /**
     * Restores the full header height and smoothly scrolls the list to its first row.
     */
    private void scrollToDefaultLocation() {
        setHeaderOriginalSize();
        listView.smoothScrollToPosition(0);
    }

    /**
     * Counts claimed instances across all vouchers of the item and shows the banner only when
     * there is at least one. A count of 1 gives "You have 1 claimed voucher" and 3 gives "You have
     * 3 claimed vouchers". A null item hides and clears the banner.
     */
    protected void updateVoucherInstanceCount() {
        final ViewGroup instancesBannerContainerView = (ViewGroup) findViewById(R.id.attraction_act_voucher_instances_banner_container);
        final TextView instancesBannerTextView = (TextView) findViewById(R.id.attraction_act_voucher_instances_banner_text);

        if (categoryItem == null) {
            instancesBannerContainerView.setVisibility(View.GONE);
            instancesBannerTextView.setText("");
            return;
        }

        List<Voucher> vouchers = (List<Voucher>) categoryItem.getVouchers(this);
        List<VoucherInstance> instances = new ArrayList<>();

        if (vouchers != null) {
            for (Voucher voucher : vouchers) {
                List<VoucherInstance> voucherInstances = (List<VoucherInstance>) voucher.getAllInstancesClaimed(this);
                if (voucherInstances != null) {
                    instances.addAll(voucherInstances);
                }
            }
        }

        instancesBannerTextView.setText("You have " + instances.size() + " claimed voucher" + (instances.size() == 1 ? "" : "s"));
        instancesBannerContainerView.setVisibility(instances.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Plays the same slide-out pair as the header back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right_partial, R.anim.anim_slide_out_right);
    }

    /**
     * Starts this screen for an item and a tab. When fromIntent is given, its notification extras
     * are copied over: the three strings only when present, the category id always, defaulting to
     * 0. load() later passes them to handleNotificationIntent.
     */
    public static void startWithCategoryItem(Context context, CategoryItem categoryItem, int tab, Intent fromIntent) {
        String notificationAction = null;
        String notificationTarget = null;
        String notificationVoucherId = null;
        Integer notificationCategoryId = 0;

        if (fromIntent != null) {
            notificationAction = fromIntent.getStringExtra("notificationAction");
            notificationTarget = fromIntent.getStringExtra("notificationTarget");
            notificationVoucherId = fromIntent.getStringExtra("notificationVoucherId");
            notificationCategoryId = fromIntent.getIntExtra("notificationCategoryId", 0);
        }

        Intent intent = new Intent(context, CategoryItemActivity.class);
        intent.putExtra("categoryId", categoryItem.getCategoryId());
        intent.putExtra("tab", tab);

        if (fromIntent != null) {
            if (notificationAction != null) {
                intent.putExtra("notificationAction", notificationAction);
            }
            if (notificationTarget != null) {
                intent.putExtra("notificationTarget", notificationTarget);
            }
            if (notificationVoucherId != null) {
                intent.putExtra("notificationVoucherId", notificationVoucherId);
            }
            intent.putExtra("notificationCategoryId", notificationCategoryId.intValue());
        }

        context.startActivity(intent);
    }

    /**
     * Stores the manager that onActivityResult forwards unhandled results to.
     */
    @Override
    public void setFacebookCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    /**
     * Handles results of screens started from here, keyed by request code. Two codes log a Phone
     * or Email login, or a logout when the matching token is empty. Both then drop the current
     * access token and log in again between loginStarted and loginFinished. 36541 is ignored, 9001
     * goes to Google sign-in handling, and any other code goes to the Facebook callback manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 14352: {
                if (resultCode == Activity.RESULT_OK) {
                    JsonObject attr = new JsonObject();
                    attr.addProperty("type", "Phone");
                    attr.addProperty("source","Coupon");
                    if (UserManager2.getPhoneToken()!=null && !UserManager2.getPhoneToken().isEmpty()) {
                        Logger.defaultInstance().logEvent("login",attr,true);
                    }
                    else {
                        Logger.defaultInstance().logEvent("logout",attr,true);
                    }
                    loginStarted.execute();

                    UserManager2.removeAccessToken2();
                    UserManager2.login2(new Action() {
                        @Override
                        public void execute() {
                            loginFinished.execute();
                        }
                    });
                }
                break;
            }
            case 21801: {
                if (resultCode == Activity.RESULT_OK) {
                    JsonObject attr = new JsonObject();
                    attr.addProperty("type", "Email");
                    attr.addProperty("source","Coupon");
                    if (UserManager2.getEmailToken()!=null && !UserManager2.getEmailToken().isEmpty()) {
                        Logger.defaultInstance().logEvent("login",attr,true);
                    }
                    else {
                        Logger.defaultInstance().logEvent("logout",attr,true);
                    }
                    loginStarted.execute();

                    UserManager2.removeAccessToken2();
                    UserManager2.login2(new Action() {
                        @Override
                        public void execute() {
                            loginFinished.execute();
                        }
                    });
                }
                break;
            }
            case 36541: {
                break;
            }
            case 9001: {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                handleSignInResult(task);
                break;
            }
            default: {
                // Needs setFacebookCallbackManager to have been called before any result reaches
                // this branch.
                callbackManager.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

    /**
     * Reads the Google account from the finished task. A failure surfaces as an ApiException,
     * leaves the account null and ends silently. On success it logs a Google login and runs the
     * same re-login sequence as the phone and email results.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        GoogleSignInAccount account = null;
        try {
            account = completedTask.getResult(ApiException.class);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // nothing
        }

        if (account == null) return;

        JsonObject attr = new JsonObject();
        attr.addProperty("type", "Google");
        attr.addProperty("source","Coupon");
        Logger.defaultInstance().logEvent("login",attr,true);

        loginStarted.execute();

        UserManager2.removeAccessToken2();
        UserManager2.login2(new Action() {
            @Override
            public void execute() {
                loginFinished.execute();
            }
        });
    }

    /**
     * Returns a sorted copy and leaves the input list unchanged. Non-zero minimum prices come
     * first in ascending order and zero prices last; ties go to higher priority, then to higher
     * coupon id. Example: prices 0, 20, 10 sort as 10, 20, 0, and two coupons at price 10 with
     * priorities 1 and 3 put priority 3 first.
     */
    private List<Coupon> sortedCouponsFromCoupons(List<Coupon> incomingCoupons) {
        List<Coupon> sortedCoupons = new ArrayList<>(incomingCoupons);
        Collections.sort(sortedCoupons, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon a, Coupon b) {
                // Sort primarily by minPrice ascending
                Integer aMinPrice = a.getMinPrice();
                Integer bMinPrice = b.getMinPrice();

                // A min price of 0 is pushed to the end. When both prices are 0, the coupons
                // are ordered by the priority and id tie-breakers below.
                if (bMinPrice == 0 && aMinPrice != 0) {
                    return -1;
                }
                if (aMinPrice == 0 && bMinPrice != 0) {
                    return 1;
                }
                if (aMinPrice.intValue() != bMinPrice.intValue()) {
                    // Prioritizing lower minPrice values to the front
                    return (aMinPrice.compareTo(bMinPrice));
                }

                // Secondarily sort by priority in descending order
                Integer aPriority = a.getPriority();
                Integer bPriority = b.getPriority();

                if (aPriority != bPriority) {
                    // Sort by priority in descending order
                    return bPriority.compareTo(aPriority);
                }

                // Lastly, by couponId in descending order
                Integer aId = a.getCouponId();

                return Integer.valueOf(b.getCouponId()).compareTo(aId);
            }
        });

        return sortedCoupons;
    }

    /**
     * Sets or clears the given window flag bits. Turning them on ORs them in, turning them off
     * masks them out, and the changed attributes are written back to the window.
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

    /**
     * Opens a voucher when the launching intent carries action "open-voucher", a voucher id, and a
     * target that is null or "default". Any other combination does nothing here. The voucher
     * screen opens with no transition animation.
     */
    protected void handleNotificationIntent(Intent intent) {
        if (intent == null) return;

        // Opens the voucher referenced by a push notification.
        // `notificationAction` names the action to perform,
        // `notificationTarget` names the screen to open.
        String notificationAction = intent.getStringExtra("notificationAction");
        if (notificationAction != null) {
            if (notificationAction.equals("open-voucher")) {
                final String notificationVoucherId = intent.getStringExtra("notificationVoucherId");
                if (notificationVoucherId != null) {
                    String notificationTarget = intent.getStringExtra("notificationTarget");
                    if (notificationTarget == null || notificationTarget.equals("default")) {
                        Intent openVoucherIntent = new Intent(CategoryItemActivity.this, VoucherActivity.class);
                        openVoucherIntent.putExtra("voucherId", notificationVoucherId);
                        startActivity(openVoucherIntent);
                        overridePendingTransition(R.anim.null_animation, R.anim.null_animation);
                    }
                }
            }
        }
    }

    // Blurs a bitmap with RenderScript
    public static Bitmap blurRenderScript(Context context, Bitmap smallBitmap, int radius) {
        // RenderScript intrinsics need API 17
        if (Build.VERSION.SDK_INT < 17) {
            // Below API 17 the input bitmap is returned unblurred.
            return smallBitmap;
        }

        try {
            // The pixels are copied into an ARGB_8888 bitmap to match the four-byte U8_4 element
            // given to the blur script. If the copy throws, the original bitmap is used.
            smallBitmap = RGB565toARGB888(smallBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The output bitmap has the input's size. The blur writes into its allocation, which is
        // then copied back into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(
                smallBitmap.getWidth(), smallBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        // A RenderScript context is created on every call and destroyed once the result has been
        // copied out.
        RenderScript renderScript = RenderScript.create(context);

        Allocation blurInput = Allocation.createFromBitmap(renderScript, smallBitmap);
        Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

        //Intrinsic Gausian blur filter
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        blur.setInput(blurInput);
        blur.setRadius(radius); // radius must be 0 < r <= 25
        blur.forEach(blurOutput);

        blurOutput.copyTo(bitmap);
        renderScript.destroy();

        return bitmap;
    }

    /**
     * Copies every pixel as packed ARGB ints into a new ARGB_8888 bitmap of the same size,
     * whatever the source configuration.
     */
    private static Bitmap RGB565toARGB888(Bitmap img) throws Exception {
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        //Get pixels.  Each int is the color values for one pixel.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Create a Bitmap of the appropriate format.
        Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

        //Set RGB pixels.
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

    /**
     * True when the image loader holds any memory-cache key or a disk-cache file for the uri.
     */
    public static boolean checkCacheImageUri(String imageUri) {
        List<String> memoryCacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
        if (memoryCacheKeys != null && !memoryCacheKeys.isEmpty()) {
            return true;
        }

        File diskCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
        return diskCache != null;
    }

    /**
     * A tapped quick bite opens its own screen on the info tab.
     */
    @Override
    public void quickBiteClicked(QuickBite quickbite) {
        startWithCategoryItem(this, quickbite, INFO_TAB, null);
    }
}
