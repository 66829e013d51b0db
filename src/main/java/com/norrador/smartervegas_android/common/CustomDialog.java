/*
 * Builds a styled AlertDialog from an inflated layout and lets callers configure it through
 * chained setters, each returning the same instance. The constructor inflates the layout once and
 * caches its views, and the setters then toggle their visibility, text, fonts and layout params. A
 * button added with setButton gets a click handler that reads text from whichever input container
 * is visible, passes it to the caller's OnClickListener, and then dismisses the dialog. Some
 * settings apply only at a later step: button text size is read when setButton runs, and
 * cancelability is read when show runs.
 */
package com.norrador.smartervegas_android.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Utils.DpUtils;
import com.norrador.smartervegas_android.ui.fontable_views.FontableTextView;

import java.util.ArrayList;

public class CustomDialog {

    /**
     * Root of the inflated layout; every child view is looked up from here by id.
     */
    private View dialogView;
    private AlertDialog dialog;
    private Context mContext;

    private View titleContainer;
    private FontableTextView titleLbl;
    private TextView messageLbl;
    private ImageView icon;

    private TextView subtitleLbl;

    private View editTextContainer;
    private EditText editText;

    private View otpEditTextContainer;
    private EditText otpEditText;

    /**
     * Empty until populateOtpLabelsArray runs, so the one-time password labels exist only after
     * showOneTimePassword.
     */
    ArrayList<TextView> otpLabels = new ArrayList<>();


    /**
     * Size in sp, read only inside setButton, so it must be set before the buttons are added.
     */
    private int buttonTextSize = 16;

    /**
     * Defaults to false; it is passed to the dialog only in show.
     */
    private boolean isCancelable = false;

    public CustomDialog(Context context) {

        // create() builds the dialog without showing it, so the window can be configured before
        // show.
        dialog = new AlertDialog.Builder(context, R.style.CustomDialog).create();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; setView on the next lines attaches it to the dialog.
        dialogView = inflater.inflate(R.layout.custom_dialog_layout, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setView(dialogView);
        // A transparent window background leaves only the inflated layout's own drawing visible
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.mContext = context;

        titleContainer = dialogView.findViewById(R.id.title_container);
        titleLbl = dialogView.findViewById(R.id.title);

        subtitleLbl = dialogView.findViewById(R.id.subtitle);
        messageLbl = dialogView.findViewById(R.id.message);
        icon = dialogView.findViewById(R.id.icon);

        editTextContainer = dialogView.findViewById(R.id.edit_text_container);
        editText = dialogView.findViewById(R.id.edit_text);
        // Both input fields mask their characters and ask for no suggestions; setInputType later
        // replaces this input type on both fields.
        editText.setTextIsSelectable(false);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        otpEditTextContainer = dialogView.findViewById(R.id.one_time_password_container);
        otpEditText = dialogView.findViewById(R.id.otp_edit_text);
        otpEditText.setTextIsSelectable(false);
        otpEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        otpEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        otpEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
    }

    public CustomDialog setTitle(String title) {

        // Only null hides the title; an empty string keeps it visible with no text.
        if(title == null) {
            titleLbl.setVisibility(View.GONE);
        } else {
            titleLbl.setVisibility(View.VISIBLE);
            titleLbl.setText(title);
        }

        return this;
    }

    public CustomDialog setTitleColor(int resourceID) {

        titleLbl.setTextColor(ContextCompat.getColor(this.mContext, resourceID));
        return this;
    }

    public CustomDialog setTitleBold(boolean isBold) {

        // Only false changes anything; passing true leaves the current font as it is.
        if(!isBold) {
            titleLbl.setFontNormal();
        }

        return this;
    }

    public CustomDialog setTitleItalic(boolean isItalic) {

        if(isItalic) {

            // Wraps the current title text plus a trailing space in an italic span, so a title
            // "Pay" becomes italic "Pay ". Each further call adds another space.
            final String PREFIX = titleLbl.getText().toString() + " ";
            SpannableString ss = new SpannableString(PREFIX);
            ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(), 0);

            titleLbl.setText(ss);
        }

        return this;
    }

    public CustomDialog setTitleContainerTopMargin(float margin) {

        // The parameter is reused to hold the pixel value returned by DpUtils; the cast to int
        // below truncates it.
        margin = DpUtils.getPixelsFromDP(margin);

        // The cast assumes the container's parent is a LinearLayout; otherwise a
        // ClassCastException is thrown.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleContainer.getLayoutParams();
        params.topMargin = (int) margin;

        titleContainer.setLayoutParams(params);

        return this;
    }

    public CustomDialog setSubtitle(String subtitle) {

        // The subtitle is made visible on every call, including when the text is null.
        subtitleLbl.setVisibility(View.VISIBLE);
        subtitleLbl.setText(subtitle);
        return this;
    }

    public CustomDialog setMessage(String message) {

        messageLbl.setVisibility(View.VISIBLE);
        messageLbl.setText(message);
        return this;
    }

    public CustomDialog setMessageTextSize(float size) {

        messageLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return this;
    }

    public CustomDialog setMessageTopMargin(float margin) {

        margin = DpUtils.getPixelsFromDP(margin);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageLbl.getLayoutParams();
        params.topMargin = (int) margin;

        messageLbl.setLayoutParams(params);
        return this;
    }

    public CustomDialog setIcon(int iconResourceID) {

        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(iconResourceID);

        return this;
    }

    public CustomDialog setIconSize(int width) {

        icon.setVisibility(View.VISIBLE);
        // The single width value sets both width and height, so the icon is always square.
        float size = DpUtils.getPixelsFromDP(width);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
        params.width = params.height = (int) size;
        icon.setLayoutParams(params);

        return this;
    }

    public CustomDialog setIconTopMargin(float margin) {

        margin = DpUtils.getPixelsFromDP(margin);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
        params.topMargin = (int) margin;

        icon.setLayoutParams(params);

        return this;
    }

    public CustomDialog setIconRightMargin(float margin) {

        margin = DpUtils.getPixelsFromDP(margin);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
        params.rightMargin = (int) margin;

        icon.setLayoutParams(params);

        return this;
    }

    /**
     * buttonNumber 2 maps to button2 and its separator; 1 and every other value fall back to
     * button1.
     */
    public CustomDialog setButton(int buttonNumber, String title, final OnClickListener onClickListener) {

        // Set Button Id
        int buttonID;
        int seperatorID;

        switch (buttonNumber) {
            case 1:
                buttonID = R.id.button1;
                // For button 1 the separator id is the button itself, so the separator step only
                // makes the same view visible again.
                seperatorID = R.id.button1;
                break;

            case 2:
                buttonID = R.id.button2;
                seperatorID = R.id.button2_seperator;
                break;

            default:
                buttonID = R.id.button1;
                seperatorID = R.id.button1;
                break;
        }

        // Take buttonID and give it a listener
        TextView button = (TextView) dialogView.findViewById(buttonID);
        View seperator = dialogView.findViewById(seperatorID);

        button.setVisibility(View.VISIBLE);
        seperator.setVisibility(View.VISIBLE);

        button.setText(title);
        // Calling this again for the same number replaces the earlier listener and title on that
        // button.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String inputText = null;

                // The plain edit text takes precedence; the one-time password text is read only
                // when the plain field is not visible, and inputText stays null when neither is
                // visible.
                if (editTextContainer.getVisibility() == View.VISIBLE) {
                    inputText = editText.getText().toString();
                } else if (otpEditTextContainer.getVisibility() == View.VISIBLE) {
                    inputText = otpEditText.getText().toString();
                }

                // A null listener is allowed; the dialog is still dismissed.
                if (onClickListener != null) {
                    onClickListener.onClick(view, inputText);
                }

                // Dismissal comes after the callback, so the listener runs while the dialog is
                // still showing.
                dialog.dismiss();
            }
        });
        // Uses buttonTextSize as it is now; a later setButtonTextSize does not resize buttons
        // already set.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);

        return this;
    }

    public CustomDialog setLeftButton(String title, OnClickListener onClickListener) {
        return setButton(1, title, onClickListener);
    }

    public CustomDialog setRightButton(String title, OnClickListener onClickListener) {
        return setButton(2, title, onClickListener);
    }

    public CustomDialog show() {

        // Cancelability is applied here, so setCancelable must come before show to take effect.
        dialog.setCancelable(isCancelable);
        dialog.show();
        return this;
    }

    public CustomDialog dismiss() {

        dialog.dismiss();
        return this;
    }

    public CustomDialog showEditText() {

        dialogView.findViewById(R.id.edit_text_container).setVisibility(View.VISIBLE);

        return this;
    }

    public CustomDialog showOneTimePassword() {

        dialogView.findViewById(R.id.one_time_password_container).setVisibility(View.VISIBLE);
        // The labels must be in the list before the watcher can fire, or its loop has nothing to
        // update.
        populateOtpLabelsArray();

        // Each call registers another watcher on the same field.
        otpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Shows one asterisk per typed character across the four labels, for example "12"
                // gives "*", "*", "", "". Characters beyond the fourth get no label.
                for (int i = 0; i < otpLabels.size(); i++) {
                    if (i < s.length()) {
                        otpLabels.get(i).setText("*");
                    } else {
                        otpLabels.get(i).setText("");
                    }
                }

                if(s.length() == 4) {

                    Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Focus goes to the masked field so that typed characters reach it and drive the labels.
        otpEditText.requestFocus();

        return this;
    }

    /**
     * Builds a fresh list on each call, so repeated calls never hold more than the four labels.
     */
    void populateOtpLabelsArray() {

        otpLabels = new ArrayList<>();

        otpLabels.add((TextView) dialogView.findViewById(R.id.otp1));
        otpLabels.add((TextView) dialogView.findViewById(R.id.otp2));
        otpLabels.add((TextView) dialogView.findViewById(R.id.otp3));
        otpLabels.add((TextView) dialogView.findViewById(R.id.otp4));
    }

    public CustomDialog setInputType(int type) {

        // ORs the no-suggestions flag into the caller's type, for example a number class becomes
        // number plus no suggestions, and applies it to both fields.
        int newType = type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        editText.setInputType(newType);
        otpEditText.setInputType(newType);

        return this;
    }

    public CustomDialog setButtonTextSize(int size) {

        this.buttonTextSize = size;

        return this;
    }

    public CustomDialog setCancelable(boolean isCancelable) {

        // Only stored here; it takes effect on the next show.
        this.isCancelable = isCancelable;

        return this;
    }

    // Shows the soft keyboard when the dialog opens
    public CustomDialog openKeyboard() {

        // The soft input mode is set on the dialog's window and takes effect when the window is
        // shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return this;
    }

    /**
     * Receives the clicked button view and the input text, which is null when neither input
     * container was visible at click time.
     */
    public interface OnClickListener {

        public void onClick(View view, String inputText);
    }

}
