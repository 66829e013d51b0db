/*
 * Collects a country and a local number, then sends the combined number to the server through
 * registerPhone. On success it stores the number in UserManager2, logs a "phone action" Register
 * event, hands both the raw and the display form to PhoneRegActivity, and pushes the verify
 * fragment. The country comes from CountryCodePickerActivity, which is started on the host
 * activity; the choice comes back through onCountrySelected. selectedCountry persists across
 * resumes, and the flag ImageView's tag records which country's flag is loaded so the same image
 * is not reloaded.
 */
package com.norrador.smartervegas_android.ui.fragments.phone_reg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.utils.CountryCode;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Country;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.CountryCodePickerActivity;
import com.norrador.smartervegas_android.ui.activities.PhoneRegActivity;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class PhoneRegRegisterFragment extends Fragment implements PhoneRegActivity.PhoneRegActivityListener {

    /**
     * Country whose code prefixes the number; it is null until onResume falls back to
     * CountryCode.getDefaultCountry or a picker result arrives, and it is kept across resumes so a
     * choice survives the trip to the picker.
     */
    private Country selectedCountry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_reg_register, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final EditText phoneNumberView = (EditText) getView().findViewById(R.id.frag_phone_reg_register_phone_number);
        final TextView sendSmsButton = (TextView) getView().findViewById(R.id.frag_phone_reg_register_send_verification_sms_button);
        final View spinner = getView().findViewById(R.id.frag_phone_reg_register_spinner);

        // Puts the send button back into its idle look on each resume.
        spinner.setVisibility(View.GONE);
        sendSmsButton.setText("Send verification SMS");

        getView().findViewById(R.id.frag_phone_reg_register_country_code_container).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CountryCodePickerActivity.class);
                        // Passes the current choice so the picker can start from it; the extra is
                        // left out when no country is set.
                        if (selectedCountry != null)
                            intent.putExtra("Country", selectedCountry);

                        // Started on the hosting activity, so the result for request 32141 is
                        // delivered to the activity and not to this fragment's onActivityResult.
                        getActivity().startActivityForResult(intent, 32141);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.null_animation);
                    }
                }
        );

        getView().findViewById(R.id.frag_phone_reg_register_send_verification_sms_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The country code and the typed text are joined as typed; for example, code
                    // "44" and text "2071234567" give "442071234567", and the display form is
                    // "44-2071234567".
                    final String phoneNumber = selectedCountry.getCountryCode() + phoneNumberView.getText().toString();
                    final String displayPhoneNumber = selectedCountry.getCountryCode() + "-" + phoneNumberView.getText().toString();

                    // Only an empty field is rejected here; any other bad input is left to the
                    // server call's failure callback, which shows its own dialog.
                    if (phoneNumberView.getText().toString().isEmpty()) {
                        // wrong phone number
                        new CustomDialog(getActivity())
                                .setTitle("Invalid Number")
                                .setMessage("Please enter a valid phone number")
                                .setLeftButton("OK", null)
                                .show();
                        return;
                    }

                    // Hides the label and disables the button until one of the callbacks runs, so
                    // a second tap cannot send another request.
                    spinner.setVisibility(View.VISIBLE);
                    sendSmsButton.setText("");
                    sendSmsButton.setEnabled(false);

                    Api.getService().registerPhone(
                        phoneNumber,
                        new Action() {
                            @Override
                            public void execute() {
                                // Stores the full number with its prefix; the verify fragment
                                // reads it back through UserManager2.getPhone for verifyPhone.
                                UserManager2.setPhone(phoneNumber);

                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("type", "Register");
                                jsonObject.addProperty("phone", phoneNumber);
                                Logger.defaultInstance().logEvent("phone action", jsonObject);

                                spinner.setVisibility(View.GONE);
                                sendSmsButton.setText("Send verification SMS");
                                sendSmsButton.setEnabled(true);

                                // The request can complete after the fragment has left its
                                // activity; the button is already restored, but with no activity
                                // there is nowhere to navigate.
                                if (getActivity() == null)
                                    return;
                                ((PhoneRegActivity) getActivity()).setPhoneNumber(phoneNumber);
                                ((PhoneRegActivity) getActivity()).setDisplayPhoneNumber(displayPhoneNumber);
                                ((PhoneRegActivity) getActivity())
                                        .addFragment("PhoneRegVerifyFragment", true, false, true);
                            }
                        },
                        new Action() {
                            @Override
                            public void execute() {
                                // error
                                new CustomDialog(getActivity())
                                        .setTitle("Something went wrong")
                                        .setMessage("Please make sure you typed your phone number correctly and try again")
                                        .setLeftButton("OK", null)
                                        .show();
                                spinner.setVisibility(View.GONE);
                                sendSmsButton.setText("Send verification SMS");
                                sendSmsButton.setEnabled(true);
                            }
                        });
                }
            }
        );

        // The default is applied only when no country has been set yet, after the listeners are
        // attached and before updateUIForCountry reads the field.
        if (selectedCountry == null)
            selectedCountry = CountryCode.getDefaultCountry();

        updateUIForCountry();
    }

    @Override
    public void onCountrySelected(Country country) {
        // Nothing changes when the same country is picked again. The result may arrive before
        // onResume has set a country, in which case the picked country is taken as is.
        if (selectedCountry == null || !selectedCountry.getCountryIsoCode().equals(country.getCountryIsoCode())) {
            selectedCountry = country;
            updateUIForCountry();
        }
    }

    /**
     * Refreshes the code label and the flag image; work is skipped when the flag tag already
     * equals the selected ISO code, so re-picking or resuming with the same country does nothing.
     */
    private void updateUIForCountry() {
        final TextView countryCodeTextView = (TextView) getView().findViewById(R.id.frag_phone_reg_register_country_code);
        final ImageView flagImage = (ImageView) getView().findViewById(R.id.frag_phone_reg_register_flag_image);

        /* Update country code view */
        if (selectedCountry != null && !selectedCountry.getCountryIsoCode().equals(flagImage.getTag())) {
            countryCodeTextView.setText(selectedCountry.getCountryCode());

            // Clears the previous flag first so the old country's image is not shown while the new
            // one loads asynchronously.
            flagImage.setImageBitmap(null);
            ImageLoader.getInstance().loadImage(
                "drawable://" + selectedCountry.getFlagResourceId(),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        flagImage.setImageBitmap(bitmap);
                        // selectedCountry is read when loading completes, not when it started, and
                        // the tag is set only on success, so a failed load is attempted again on
                        // the next update.
                        flagImage.setTag(selectedCountry.getCountryIsoCode());
                    }
                });
        }
        else if (selectedCountry == null) {
            // Blanks both views when no country is set.
            countryCodeTextView.setText("");
            flagImage.setImageBitmap(null);
        }
    }
}
