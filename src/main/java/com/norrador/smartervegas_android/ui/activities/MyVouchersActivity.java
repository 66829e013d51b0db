/*
 * Shows the signed-in user's vouchers in three tabs: used, unused and expired. Loading runs in two
 * steps: loadData copies the server's vouchers, then the user's voucher instances, into the local
 * database, and retries after two seconds on any failure. loadUI then reads the stored rows back,
 * sorts each instance into a tab, and calls initSection to draw the chosen tab. A spinner covers
 * the screen until loadUI finishes. Facebook login, phone registration and results from other
 * activities all lead back to loadData, so the list always comes from freshly synced database
 * rows.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.FacebookCallbackActivity;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.FacebookManager;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.adapters.VoucherInstanceAdapter;
import com.facebook.CallbackManager;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyVouchersActivity extends BaseSVGActivity implements FacebookCallbackActivity {
  /**
   * The tab currently shown; it starts as "unused", so the first loadUI opens that tab, and
   * initSection uses it to skip redraws.
   */
  private String section = "unused";
  private List<VoucherInstance> voucherInstances;
  /**
   * Maps a voucher instance id to its stored Voucher. It is rebuilt by every loadUI, and a value
   * is null when that voucher has no local row.
   */
  private Map<String, Voucher> voucherForInstanceIdMap;

  /**
   * These three lists are null until the first loadUI fills them, and each loadUI replaces them.
   */
  private List<VoucherInstance> usedVoucherInstances;
  private List<VoucherInstance> unusedVoucherInstances;
  private List<VoucherInstance> expiredVoucherInstances;

  /**
   * Received through setFacebookCallbackManager and used in onActivityResult for request codes
   * this class does not handle itself.
   */
  private CallbackManager callbackManager;
  /**
   * Both actions toggle the spinner; they are shared by Facebook login and phone registration.
   */
  private Action loginStarted;
  private Action loginFinished;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
    setContentView(R.layout.activity_my_vouchers);


    // analytics
    JsonObject props = new JsonObject();
    props.addProperty("name", "My Vouchers");
    Logger.defaultInstance().logEvent("view", props);

    Api.getService().updateSoldOutVouchers(null, null);

    // Both content containers stay hidden and only the spinner shows until loadUI hides the
    // spinner and initSection reveals the list container.
    findViewById(R.id.my_vouchers_list_view_container).setVisibility(View.GONE);
    findViewById(R.id.my_vouchers_login_container).setVisibility(View.GONE);
    findViewById(R.id.spinner).setVisibility(View.VISIBLE);

    loadData();

    // The two actions capture these views, so they can run later from login callbacks without
    // looking the views up again.
    final View loginContainer = findViewById(R.id.my_vouchers_login_container);
    final View spinner = findViewById(R.id.spinner);
    loginStarted = new Action() {
      @Override
      public void execute() {
        spinner.setVisibility(View.VISIBLE);
        loginContainer.setVisibility(View.GONE);
      }
    };
    // After login the data is reloaded, so the tabs show the new user's vouchers; the spinner is
    // hidden here and loadUI hides it again once loading finishes.
    loginFinished = new Action() {
      @Override
      public void execute() {
        spinner.setVisibility(View.GONE);
        loadData();
      }
    };


    findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    // This control and the two below all open the same activity under request code 11415, so
    // onActivityResult handles all three the same way.
    findViewById(R.id.my_vouchers_browse_offers_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MyVouchersActivity.this, AllVouchersActivity.class);
        startActivityForResult(intent, 11415);
      }
    });

    findViewById(R.id.my_vouchers_browse_offers_btn_bottom).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MyVouchersActivity.this, AllVouchersActivity.class);
        startActivityForResult(intent, 11415);
      }
    });

    findViewById(R.id.my_vouchers_browse_vouchers_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(MyVouchersActivity.this, AllVouchersActivity.class);
        startActivityForResult(intent, 11415);
      }
    });

    // Request code 14352 sends the result to the phone-login branch of onActivityResult.
    findViewById(R.id.my_vouchers_phone_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MyVouchersActivity.this, PhoneRegActivity.class);
        startActivityForResult(intent, 14352);

      }
    });

    findViewById(R.id.my_vouchers_fb_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only the begin and finish callbacks change the screen; on cancel or failure the spinner
        // state is left as loginStarted set it.
        FacebookManager.getInstance().login(MyVouchersActivity.this,
                new Action() { // on begin
                  @Override
                  public void execute() {
                    loginStarted.execute();
                  }
                },

                new Action() { // on finish
                  @Override
                  public void execute() {
                    JsonObject props = new JsonObject();
                    props.addProperty("type", "Facebook");
                    props.addProperty("source", "My Vouchers");
                    // The login event is logged before loginFinished reloads the data.
                    Logger.defaultInstance().logEvent("login", props, true);

                    loginFinished.execute();
                  }
                },

                new Action() { // on canceled
                  @Override
                  public void execute() {

                  }
                },

                new Action() { // on failed
                  @Override
                  public void execute() {

                  }
                }
        );
      }
    });


    // A notification intent can open a voucher's detail screen on top of this one while the list
    // is still loading.
    handleNotificationIntent(getIntent());

    if (getIntent() != null) {
      // The extra opens the voucher browser at once by reusing the browse button's click handler,
      // so it gets the same request code.
      if (getIntent().getBooleanExtra("openWithAllVouchersActivity", false)) {
        findViewById(R.id.my_vouchers_browse_offers_btn).performClick();
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // dismiss calls finish again and sets the slide-down exit animation in place of the default
    // one.
    dismiss();
  }

  protected void loadData() {
    // The Handler is created on the calling thread, so each delayed retry runs there.
    final Handler handler = new Handler();
    // Shared by both server calls. Any failure schedules a fresh loadData after 2000 ms, starting
    // again from the voucher list, and this repeats until both calls succeed.
    final Action failed = new Action() {
      @Override
      public void execute() {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            loadData();
          }
        }, 2000);
      }
    };

    Api.getService().getVouchers(
      new TAction<List<Voucher>>() {
        @Override
        public void execute(List<Voucher> temp) {
          final SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(MyVouchersActivity.this);

          // insert/update/delete vouchers in db
          List<String> voucherIds = new ArrayList<>();

          // Snapshot of the stored vouchers taken before any write, so each incoming voucher is
          // compared with its previous row.
          HashMap<String, Voucher> tempVouchersMap = Voucher.getAllHashMap(MyVouchersActivity.this);

          // Despite its name, this holds the first hash seen that is not "1111"; every later such
          // hash is compared with it. For example, with hashes "1111", "a", "a", "b", the
          // reference becomes "a" and "b" sets blocksChanged.
          String lastBlockHash = null;
          boolean blocksChanged = false;
          for (Voucher voucher : temp) {
            voucherIds.add(voucher.getVoucherId());

            // keep track of the first block hash
            // if this still null, dont use 1111
            if (lastBlockHash == null) {
              if (!voucher.getBlockHash().equals("1111"))
                lastBlockHash = voucher.getBlockHash();
            } else {
              // dont use 1111
              if (!voucher.getBlockHash().equals("1111")) {
                // compare with first block hash, check for change
                if (!voucher.getBlockHash().equals(lastBlockHash))
                  blocksChanged = true;
              }
            }

            // get old voucher with same id
            Voucher oldVoucher = tempVouchersMap.get(voucher.getVoucherId());

            // check old voucher
            if (oldVoucher == null ||
                    !oldVoucher.getBlockHash().equals(voucher.getBlockHash()) ||
                (oldVoucher.isPartial()  && !voucher.isPartial())) {
              if (dbHelper.existsVoucherWithId(voucher.getVoucherId())) {
                dbHelper.updateVoucherRow(voucher);
              } else {
                dbHelper.insertVoucherRow(voucher);
              }
            }
          }

          // Removes stored vouchers that the server no longer returns; the id list is gathered in
          // the loop above for this step.
          dbHelper.deleteVouchersWithIdsNotIn(voucherIds);


          // A mix of block hashes in one response triggers UserManager2.removeModelBlocks.
          if (blocksChanged)
            UserManager2.removeModelBlocks();

          // get vouchers for current user
          Api.getService().getVoucherInstances(
            new TAction<List<VoucherInstance>>() {
              @Override
              public void execute(List<VoucherInstance> temp) {
                final SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(MyVouchersActivity.this);

                // insert/update/delete voucher instances in db
                List<String> voucherInstancesIds = new ArrayList<>();
                // Every instance is upserted without comparison, unlike vouchers, and instances
                // missing from the response are then deleted.
                for (VoucherInstance voucherInstance : temp) {
                  voucherInstancesIds.add(voucherInstance.getId());
                  if (dbHelper.existsVoucherInstanceWithId(voucherInstance.getId())) {
                    dbHelper.updateVoucherInstanceRow(voucherInstance);
                  } else {
                    dbHelper.insertVoucherInstanceRow(voucherInstance);
                  }
                }

                dbHelper.deleteVoucherInstancesWithIdsNotIn(voucherInstancesIds);

                // load UI
                loadUI();
              }
            }, failed
          );
        }
      }, failed
    );
  }

  protected void loadUI() {
    // Reads back only what loadData stored, so the screen reflects the database, not the raw
    // server response.
    voucherInstances = VoucherInstance.getAll(MyVouchersActivity.this);

    // voucher instance map, voucher id to voucher instance
    Map<String, VoucherInstance> voucherInstancesIdVoucherInstanceMap = new HashMap<>();

    // all vouchers in instances, voucher id to voucher
    Map<String, Voucher> vouchersMap = new HashMap<>();

    // temp set for voucher ids in voucher instances
    Set<String> instanceVoucherIds = new HashSet<>();

    if (voucherInstances == null)
      voucherInstances = new ArrayList<>();

    // iterate all voucherinstances, creating map and set
    for (VoucherInstance voucherInstance : voucherInstances) {
      // add to map voucher id to instance
      voucherInstancesIdVoucherInstanceMap.put(voucherInstance.getVoucherId(), voucherInstance);

      // add to set for voucher id
      instanceVoucherIds.add(voucherInstance.getVoucherId());
    }

    // create vouchers array for ids in vouchers instances
    List<Voucher> vouchers = null;

    // The lookup is skipped when there are no instances, and a null result counts as an empty
    // list.
    if (instanceVoucherIds.size() > 0)
      vouchers = Voucher.getAllForIds(MyVouchersActivity.this,  new ArrayList<>(instanceVoucherIds));

    if (vouchers == null)
      vouchers = new ArrayList<>();

    // creat vouchers map from voucher array
    for (Voucher voucher : vouchers)
      vouchersMap.put(voucher.getVoucherId(), voucher);

    // creat dictionary from instance id to voucher
    this.voucherForInstanceIdMap = new HashMap<>();

    // Keyed by instance id, so two instances of the same voucher each get an entry pointing to the
    // same Voucher.
    for (VoucherInstance voucherInstance : voucherInstances) {
      Voucher voucher = vouchersMap.get(voucherInstance.getVoucherId());

      voucherForInstanceIdMap.put(voucherInstance.getId(), voucher);
    }

    // init arrays
    usedVoucherInstances = new ArrayList<>();
    unusedVoucherInstances = new ArrayList<>();
    expiredVoucherInstances = new ArrayList<>();

    // init section arrays
    for (VoucherInstance voucherInstance : voucherInstances) {
      if (voucherInstance.getStatus().equals("claimed")) {
        Voucher claimedVoucher = voucherForInstanceIdMap.get(voucherInstance.getId());
        // an instance without a stored voucher is left out of every section
        if (claimedVoucher == null)
          continue;
        // check if expired
        if (claimedVoucher.getExpiration().getTime() < new Date().getTime())
          expiredVoucherInstances.add(voucherInstance);
        else
          unusedVoucherInstances.add(voucherInstance);
      } else if (voucherInstance.getStatus().equals("redeemed")) {
        usedVoucherInstances.add(voucherInstance);
      }
    }

    // buttons
    final TextView usedBtn = (TextView)findViewById(R.id.activity_my_vouchers_used_btn);
    final TextView unusedBtn = (TextView)findViewById(R.id.activity_my_vouchers_unused_btn);
    final TextView expiredBtn = (TextView)findViewById(R.id.activity_my_vouchers_expired_btn);

    // Listeners are set again on every loadUI, each replacing the last; passing false lets a tap
    // on the current tab do nothing.
    usedBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        initSection("used", false);
      }
    });

    unusedBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        initSection("unused", false);
      }
    });

    expiredBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        initSection("expired", false);
      }
    });

    findViewById(R.id.spinner).setVisibility(View.GONE);

    // force is true because section already equals this.section, which would otherwise cause an
    // early return and skip drawing the new lists.
    initSection(section, true);
  }

  protected void initSection(String section, boolean force) {
    // Returns early when the tab is unchanged; callers pass force after the lists have been
    // rebuilt.
    if (!force && section.equals(this.section))
      return;

    final ListView listView = (ListView)findViewById(R.id.my_vouchers_list_view);
    final TextView usedBtn = (TextView)findViewById(R.id.activity_my_vouchers_used_btn);
    final TextView unusedBtn = (TextView)findViewById(R.id.activity_my_vouchers_unused_btn);
    final TextView expiredBtn = (TextView)findViewById(R.id.activity_my_vouchers_expired_btn);

    // create colors
    int colorWhite;
    int colorWhite40;
    // From API level 23 the Resources.getColor overload that takes a theme is used, with a null
    // theme; older versions use the one-argument form.
    if (Build.VERSION.SDK_INT >= 23) {
      colorWhite = getResources().getColor(R.color.white, null);
      colorWhite40 = getResources().getColor(R.color.white_40_alpha, null);
    } else {
      colorWhite = getResources().getColor(R.color.white);
      colorWhite40 = getResources().getColor(R.color.white_40_alpha);
    }

    // reset colors
    usedBtn.setTextColor(colorWhite40);
    unusedBtn.setTextColor(colorWhite40);
    expiredBtn.setTextColor(colorWhite40);

    // set section
    this.section = section;

    // permissions are queried but the list is shown regardless of the result
    Token2 token2 = UserManager2.getAccessToken2();
    if (!token2.hasFacebookPermission() && !token2.hasGooglePermission() && !token2.hasPhonePermission()) {
      token2.hasEmailPermission();
    }

    // The login container is hidden whenever a tab is drawn, so the list container is the one left
    // on screen.
    findViewById(R.id.my_vouchers_login_container).setVisibility(View.GONE);
    findViewById(R.id.my_vouchers_list_view_container).setVisibility(View.VISIBLE);

    // Each branch gives the adapter the same instance-to-voucher map along with its own list. An
    // empty list swaps the list, the bottom browse button and its top border for a tab-specific
    // message. A section string matching no branch leaves every tab dimmed and the adapter
    // unchanged.
    if (section.equals("used")) {
      usedBtn.setTextColor(colorWhite);

      listView.setAdapter(new VoucherInstanceAdapter(MyVouchersActivity.this, usedVoucherInstances, voucherForInstanceIdMap, section));

      if (usedVoucherInstances.size() == 0) {
        ((TextView)findViewById(R.id.my_vouchers_no_vouchers_text)).setText("You haven't used any vouchers yet");
        findViewById(R.id.my_vouchers_no_vouchers_container).setVisibility(View.VISIBLE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom).setVisibility(View.GONE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom_border_top).setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
      } else {
        findViewById(R.id.my_vouchers_no_vouchers_container).setVisibility(View.GONE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom).setVisibility(View.VISIBLE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom_border_top).setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
      }
    } else if (section.equals("unused")) {
      unusedBtn.setTextColor(colorWhite);

      listView.setAdapter(new VoucherInstanceAdapter(MyVouchersActivity.this, unusedVoucherInstances, voucherForInstanceIdMap, section));

      if (unusedVoucherInstances.size() == 0) {
        ((TextView)findViewById(R.id.my_vouchers_no_vouchers_text)).setText("You haven't added any vouchers yet");
        findViewById(R.id.my_vouchers_no_vouchers_container).setVisibility(View.VISIBLE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom).setVisibility(View.GONE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom_border_top).setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
      } else {
        findViewById(R.id.my_vouchers_no_vouchers_container).setVisibility(View.GONE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom).setVisibility(View.VISIBLE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom_border_top).setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
      }
    } else if (section.equals("expired")) {
      expiredBtn.setTextColor(colorWhite);

      listView.setAdapter(new VoucherInstanceAdapter(MyVouchersActivity.this, expiredVoucherInstances, voucherForInstanceIdMap, section));

      if (expiredVoucherInstances.size() == 0) {
        ((TextView)findViewById(R.id.my_vouchers_no_vouchers_text)).setText("You don’t have any expired vouchers");
        findViewById(R.id.my_vouchers_no_vouchers_container).setVisibility(View.VISIBLE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom).setVisibility(View.GONE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom_border_top).setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
      } else {
        findViewById(R.id.my_vouchers_no_vouchers_container).setVisibility(View.GONE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom).setVisibility(View.VISIBLE);
        findViewById(R.id.my_vouchers_browse_offers_btn_bottom_border_top).setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // On RESULT_OK the data is reloaded and the current tab is redrawn with its existing lists.
    // loadData finishes later and redraws it again through loadUI.
    if (requestCode == 36541) {
      if (resultCode == Activity.RESULT_OK) {
        loadData();
        initSection(section, true);
      }
    } else if (requestCode == 11415) {
      if (resultCode == Activity.RESULT_OK) {
        loadData();
        // The lists are null until the first loadUI, so the redraw is skipped if the browser
        // returns before any data has loaded.
        if (usedVoucherInstances != null)
          initSection(section, true);
      }
    } else if (requestCode == 14352) {
      if (resultCode == Activity.RESULT_OK) {
        JsonObject props = new JsonObject();
        props.addProperty("type", "Phone");
        props.addProperty("source", "My Vouchers");
          // The event is logged as login when a non-empty phone token is stored, and as logout
          // otherwise.
          if (UserManager2.getPhoneToken() != null && !UserManager2.getPhoneToken().isEmpty())
              Logger.defaultInstance().logEvent("login", props, true);
          else
              Logger.defaultInstance().logEvent("logout", props, true);

        // The stored access token is removed before login2 runs, and loginFinished hides the
        // spinner and reloads the data when it completes.
        loginStarted.execute();
        UserManager2.removeAccessToken2();
        UserManager2.login2(
            new Action() {
              @Override
              public void execute() {
                loginFinished.execute();
              }
            }
        );
      }
    } else {
      // Any other request code goes to the Facebook CallbackManager, which must already have been
      // set through setFacebookCallbackManager.
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void setFacebookCallbackManager(CallbackManager callbackManager) {
    this.callbackManager = callbackManager;
  }

  /**
   * Acts only when notificationAction is "open-voucher" and a voucher id is present. Otherwise the
   * intent is ignored.
   */
  protected void handleNotificationIntent(Intent intent) {
    if (intent != null) {
      String notificationAction = intent.getStringExtra("notificationAction");

      if (notificationAction != null && notificationAction.equals("open-voucher")) {
        String voucherId = intent.getStringExtra("notificationVoucherId");

        if (voucherId != null) {
          Intent voucherDetailIntent = new Intent(MyVouchersActivity.this, VoucherActivity.class);
          voucherDetailIntent.putExtra("voucherId", voucherId);
          startActivity(voucherDetailIntent);
          // Uses the null animation for both enter and exit when moving to the voucher detail
          // screen.
          overridePendingTransition(R.anim.null_animation, R.anim.null_animation);
        }
      }
    }
  }

  /**
   * Sets the exit animation after finish, so the screen slides out downward as it slid in from the
   * bottom in onCreate.
   */
  private void dismiss() {
    finish();
    overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
  }
}
