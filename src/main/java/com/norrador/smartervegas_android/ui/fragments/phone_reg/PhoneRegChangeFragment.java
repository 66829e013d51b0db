/*
 * Shows the user's current phone number and offers two actions on it. Change asks the hosting
 * PhoneRegActivity to push the register fragment by name. Remove first asks for confirmation in a
 * CustomDialog, then calls UserManager2.removePhoneToken and finishes the activity with RESULT_OK.
 * View lookups and listeners are redone on every resume, so the displayed number is re-read from
 * UserManager2 each time the fragment comes back on screen.
 */
package com.norrador.smartervegas_android.ui.fragments.phone_reg;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.ui.activities.PhoneRegActivity;

public class PhoneRegChangeFragment extends Fragment {
    /**
     * View references are bound in resumeUI and are null until the first onResume; the click
     * listeners read them, so they are set before any click can arrive.
     */
    TextView phoneNumberView;
    TextView changeButton;
    TextView removeButton;
    ProgressBar removeButtonSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_reg_change, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();


        // Runs on every resume, not only on creation, so a number changed elsewhere is shown when
        // this screen returns.
        resumeUI();
    }

    private void resumeUI(){
        // getView is non-null here because onCreateView returned the inflated layout before
        // onResume runs.
        phoneNumberView = (TextView) getView().findViewById(R.id.frag_phone_reg_change_phone_number);
        changeButton = (TextView) getView().findViewById(R.id.frag_phone_reg_change_change_button);
        removeButton = (TextView) getView().findViewById(R.id.frag_phone_reg_change_remove_button);
        removeButtonSpinner = (ProgressBar) getView().findViewById(R.id.frag_phone_reg_change_remove_button_spinner);

        phoneNumberView.setText(UserManager2.getUser().getPhone());

        changeButton.setOnClickListener(
                new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PhoneRegActivity) getActivity()).addFragment("PhoneRegRegisterFragment", true, true, true);
                }

            });

        removeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new CustomDialog(getActivity())
                                .setTitle("Remove phone number?")
                                .setLeftButton("Cancel", null)
                                .setRightButton("Remove", new CustomDialog.OnClickListener() {
                                    @Override
                                    public void onClick(View view, String result) {

                                        // Update Ui
                                        removeButton.setVisibility(View.INVISIBLE);
                                        removeButtonSpinner.setVisibility(View.VISIBLE);
                                        removeButton.setEnabled(false);
                                        changeButton.setEnabled(false);

                                        // Remove the phone #
                                        UserManager2.removePhoneToken();
                                        // The activity finishes right after removePhoneToken
                                        // returns, without waiting on any callback, and reports
                                        // RESULT_OK to whoever started it.
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }

                });
    }
}
