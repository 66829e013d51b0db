/*
 * Hosts the phone registration steps as fragments swapped into fragment_container. On creation it
 * logs a view event and loads the country list. It then shows the fragment named by the "Fragment"
 * extra, or the register step if the extra is absent. Fragments share the phone number through
 * this activity's getters and setters. The country picker's result goes to the last registered
 * listener, and addFragment sets that listener only when it creates the register fragment.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.utils.CountryCode;
import com.norrador.smartervegas_android.framework.models.Country;
import com.norrador.smartervegas_android.ui.fragments.phone_reg.PhoneRegChangeFragment;
import com.norrador.smartervegas_android.ui.fragments.phone_reg.PhoneRegRegisterFragment;
import com.norrador.smartervegas_android.ui.fragments.phone_reg.PhoneRegVerifyFragment2;
import com.google.gson.JsonObject;

public class PhoneRegActivity extends BaseSVGActivity {

    public final static String FRAGMENT_TAG_REGISTER = "PhoneRegRegisterFragment";
    public final static String FRAGMENT_TAG_VERIFY = "PhoneRegVerifyFragment";
    public final static String FRAGMENT_TAG_CHANGE = "PhoneRegChangeFragment";

    FragmentManager mFragmentManager;
    PhoneRegActivityListener mListener;

    private String phoneNumber; // To send to the server
    private String displayPhoneNumber; // to show on the UI

    /**
     * Receives the country chosen in the country picker, relayed by onActivityResult.
     */
    public interface PhoneRegActivityListener{
        void onCountrySelected(Country mCountry);
    }

    public static final int VERIFY_PHONE_REQUEST = 14352;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        setContentView(R.layout.activity_phone_reg);

        JsonObject eventAttrs = new JsonObject();
        eventAttrs.addProperty("name", "Phone Registration");
        Logger.defaultInstance().logEvent("view", eventAttrs);

        mFragmentManager = getSupportFragmentManager();

        // The return value is discarded; the call is made so the list is loaded before any
        // fragment needs it.
        CountryCode.getCountryList(); //Ensure the list of all countries is loaded

        Intent intent=getIntent();
        // The first fragment is added without animation and without a back-stack entry, so back
        // has nothing to pop to.
        if(intent!=null){
            String fragment=intent.getStringExtra("Fragment");
            if(fragment!=null){
                addFragment(fragment,false,false,false);
            }else{
                addFragment(FRAGMENT_TAG_REGISTER,false,false,false);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the country picker
        if (requestCode == 32141 && resultCode == RESULT_OK) {
            // Reads the chosen Country parcel; if no listener is set, the choice is dropped.
            Country mCountry = data.getParcelableExtra("Country");

            if(mListener!=null){
                mListener.onCountrySelected(mCountry);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super pops a fragment back-stack entry if one exists, but dismiss then finishes the
        // activity anyway, so back always closes the whole flow.
        super.onBackPressed();
        dismiss();
    }

    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    /**
     * tag must be one of the three FRAGMENT_TAG constants. With animated and backButton the
     * fragment slides in from the side; with animated alone it cross-fades both ways. When not
     * animated there is no enter or exit animation, but the fragment still slides right when
     * popped. The fragment is added under its tag.
     */
    public void addFragment(String tag,boolean animated,boolean backButton,boolean addToBackStack){

        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        if(animated){

            if(backButton){
                mFragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left_partial,R.anim.anim_slide_in_right_partial,R.anim.anim_slide_out_right);
            }else{
                mFragmentTransaction.setCustomAnimations(R.anim.fade_in,R.anim.fade_out,R.anim.fade_in,R.anim.fade_out);
            }

        }else{
            mFragmentTransaction.setCustomAnimations(R.anim.null_animation,R.anim.null_animation,R.anim.anim_slide_in_right_partial,R.anim.anim_slide_out_right);
        }

        Fragment fragment=null;

        switch (tag){
            case FRAGMENT_TAG_REGISTER:{
                fragment=new PhoneRegRegisterFragment();
                // Only the register fragment becomes the listener; later steps leave mListener
                // pointing at it.
                setListener((PhoneRegRegisterFragment)fragment);
                break;
            }
            case FRAGMENT_TAG_VERIFY:{
                fragment=new PhoneRegVerifyFragment2();
                break;
            }
            case FRAGMENT_TAG_CHANGE:{
                fragment=new PhoneRegChangeFragment();
                break;
            }
        }

        if(addToBackStack){
            // Adds an unnamed entry, so back restores the fragment being replaced.
            mFragmentTransaction.addToBackStack(null);
        }

        mFragmentTransaction.replace(R.id.fragment_container,fragment,tag);
        mFragmentTransaction.commit();

        TextView mTitleTextView=findViewById(R.id.activity_phone_reg_title);
        // The title is cleared on every swap.
        mTitleTextView.setText("");

    }

    /**
     * Sets or clears the given bits in the window's layout flags, then applies them. Example:
     * flags 0x1 with bits 0x4 become 0x5 when on is true, and 0x5 returns to 0x1 when on is false;
     * other bits are untouched.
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

    public void setListener(PhoneRegActivityListener mListener) {
        this.mListener = mListener;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDisplayPhoneNumber() {
        return displayPhoneNumber;
    }

    public void setDisplayPhoneNumber(String displayPhoneNumber) {
        this.displayPhoneNumber = displayPhoneNumber;
    }
}
