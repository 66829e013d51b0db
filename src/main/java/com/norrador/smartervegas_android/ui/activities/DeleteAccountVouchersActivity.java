/*
 * Deletes the user's account once they type the word "Delete" as confirmation. The delete button
 * disables both buttons and shows a spinner while UserManager2 deletes the account. On success,
 * the stored tokens and local user data are cleared, a fresh login is made, and the screen closes
 * with RESULT_OK. On failure, an error dialog is shown and the buttons are restored. Back is
 * ignored while a deletion is in progress.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.google.gson.JsonObject;

public class DeleteAccountVouchersActivity extends BaseSVGActivity {
    /**
     * Request code for callers opening this screen for a result.
     */
    public static final int REQUEST_CODE = 10882;

    private TextView btnCancel;
    private TextView btnDelete;
    private EditText editText;
    private View spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        this.setContentView(R.layout.activity_delete_account);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", "Delete Account");
        Logger.defaultInstance().logEvent("view", metadata);

        // attach outlets
        btnCancel = findViewById(R.id.activity_delete_account_btn_cancel);
        btnDelete = findViewById(R.id.activity_delete_account_btn_delete);
        editText = findViewById(R.id.activity_delete_account_edit_text);
        spinner = findViewById(R.id.activity_delete_account_spinner);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteButtonClicked();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The cancel button is made unclickable only while a delete is pending, so this keeps the
        // screen open until the request finishes.
        if (!btnCancel.isClickable()) {
            return;
        }
        super.onBackPressed();
        dismiss();
    }

    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    protected void deleteButtonClicked() {
        // Lowercases the text and strips double quotes, so "Delete", "DELETE" and "\"Delete\"" all
        // match. Surrounding spaces are not trimmed, so "Delete " does not match.
        String string = editText.getText().toString().toLowerCase().replace("\"","");
        if(string.equals("delete")) {
            // Locking both buttons, and through the cancel button the back key, stops a second
            // delete or an exit mid-request. The 0.4 alpha shows the buttons are off.
            btnCancel.setClickable(false);
            btnDelete.setClickable(false);
            btnCancel.setAlpha(0.4f);
            btnDelete.setAlpha(0.4f);
            spinner.setVisibility(View.VISIBLE);
            UserManager2.deleteUser(new Action() {
                @Override
                public void execute() {
                    // Clears each piece of locally stored user state after the server delete
                    // succeeds and before logging in again.
                    UserManager2.removeAccessToken2();
                    UserManager2.removeEmailToken();
                    UserManager2.removePhoneToken();
                    UserManager2.removeGeoRegionEventsHashMap();
                    UserManager2.removeEasterEggSet();
                    UserManager2.removeMissionPrizeWinIds();
                    UserManager2.removeCurrentStandardCreditCount();
                    UserManager2.removeAllFromUserWishlist();

                    // RESULT_OK is set and the screen closed only once login2 calls back.
                    UserManager2.login2(new Action() {
                        @Override
                        public void execute() {
                            setResult(RESULT_OK);
                            DeleteAccountVouchersActivity.this.dismiss();
                        }
                    });

                }
            }, new Action() {
                @Override
                public void execute() {
                    new CustomDialog(DeleteAccountVouchersActivity.this)
                            .setTitle("Error")
                            .setMessage("Something went wrong. Please try again in a few moments")
                            .setLeftButton("OK", null).show();
                    // Restores the buttons, their alpha and the spinner to their state before the
                    // attempt, so the user can retry or cancel.
                    btnCancel.setClickable(true);
                    btnDelete.setClickable(true);
                    btnCancel.setAlpha(1.0f);
                    btnDelete.setAlpha(1.0f);
                    spinner.setVisibility(View.GONE);
                }
            });
        } else {
            // Any other text leaves the account untouched and explains what must be typed.
            new CustomDialog(this)
                    .setTitle("Delete Canceled")
                    .setMessage("In order to delete your account you must type in \"Delete\" inside the text box and then click the Delete button")
                    .setLeftButton("OK", null).show();
        }
    }
}
