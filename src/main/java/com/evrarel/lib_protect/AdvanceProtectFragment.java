/*
 * Shows the protection types as radio rows and switches between them. onCreate reads the stored
 * type and builds protectTypes, leaving out the fingerprint row when there is no sensor. init
 * connects a RecyclerView to ProtectTypeAdapter, whose ProtectItemHolder rows handle clicks. A
 * click checks prerequisites first. tryApplyType then either switches at once or, when leaving an
 * active fingerprint or app-lock protection, stores pendingType and asks for confirmation. A
 * confirmed switch arrives through the holder's onSuccess or through onActivityResult. Both call
 * setProtectType, which saves the type, updates currentType and rebinds every row.
 */
package com.evrarel.lib_protect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrarel.frame.BaseFragment;
import com.evrarel.frame.utils.AppHelper;
import com.evrarel.helper.AppLockHelper;
import com.evrarel.widget.DialogBuilder;

public class AdvanceProtectFragment extends BaseFragment {

    private RecyclerView recyclerView;

    /**
     * Types shown, in row order, with each position mapped to a FingerprintUtils constant. For
     * example, without a sensor, position 1 holds Advance_Protect.
     */
    private int[] protectTypes;
    /**
     * Mirrors the stored type, and a row is checked only when its type equals this value.
     */
    private int currentType = 0;

    /**
     * Set when a fingerprint confirmation dialog is started, so a result can close it. It holds
     * null if showFingerprintDialog could not build a dialog.
     */
    private DialogBuilder fingerprintDialog;
    /**
     * Type waiting for confirmation, or -1 when there is none. It is one field for all rows, so
     * the latest request wins, and it goes back to -1 once applied.
     */
    private int pendingType = -1;

    /**
     * Row view for one type. It also serves as the fingerprint listener for the confirmation
     * dialog it opens.
     */
    private class ProtectItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, FingerprintAuthenticator.AuthenticationListener {

        /**
         * Holds the protection type bound to this row, not its adapter position.
         */
        private int position;

        private RadioButton radioButton;
        private ImageView iconView;
        private TextView titleView;
        private TextView summaryView;

        public ProtectItemHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            radioButton = (RadioButton) itemView.findViewById(android.R.id.checkbox);
            iconView = (ImageView) itemView.findViewById(android.R.id.icon);
            titleView = (TextView) itemView.findViewById(android.R.id.title);
            summaryView = (TextView) itemView.findViewById(android.R.id.summary);
        }

        // Leaving an active protection first asks the user to confirm it
        private boolean tryApplyType(int type) {
            // Returns true when the switch happened now. Returns false when it waits for
            // confirmation, or when the current type matches none of the three constants.
            if(currentType == FingerprintUtils.Fingerprint_Protect_None) {
                setProtectType(type);
                return true;
            }

            if(currentType == FingerprintUtils.Fingerprint_Protect) {
                // With no enrolled fingerprint there is nothing to confirm with, so the new type
                // is applied straight away.
                if(!FingerprintUtils.hasEnrolledFingerprint(mActivity)) {
                    setProtectType(type);
                    return true;
                }

                // pendingType must be set before the dialog starts, because onSuccess applies
                // whatever it holds at that moment.
                pendingType = type;
                fingerprintDialog = FingerprintUtils.showFingerprintDialog(mActivity, this);
                return false;
            }

            if(currentType == FingerprintUtils.Advance_Protect) {
                // Without the app-lock app its password cannot be checked, so the switch goes
                // through unconfirmed.
                if(!AppLockHelper.isAppLockInstalled(mActivity)) {
                    setProtectType(type);
                    return true;
                }

                pendingType = type;
                AppHelper.showToastRes(mActivity, R.string.lib_protect_alert_please_confirm_password);
                // pendingType stays set until onActivityResult sees request code 4132 with
                // RESULT_OK, or until a fingerprint success applies it.
                AppLockHelper.verifyPassword(mActivity, AdvanceProtectFragment.this, "key_applock_protect_status");

                return false;
            }

            // Any other stored value is left alone and reports no change.
            return false;
        }

        public void bind(int type) {
            position = type;
            // Rebinding after setProtectType refreshes this check mark on every visible row.
            radioButton.setChecked(currentType == position);

            switch (type) {
                case FingerprintUtils.Fingerprint_Protect_None: {
                    titleView.setText(R.string.title_protect_none);
                    summaryView.setText(R.string.summary_protect_none);
                    iconView.setImageResource(R.drawable.icon_unlock);
                    break;
                }
                case FingerprintUtils.Fingerprint_Protect: {
                    titleView.setText(R.string.title_protect_fingerprint);
                    summaryView.setText(R.string.summary_protect_by_fingerprint);
                    iconView.setImageResource(R.drawable.icon_fingerprint);
                    break;
                }
                case FingerprintUtils.Advance_Protect: {
                    titleView.setText(R.string.title_protect_applock);
                    summaryView.setText(R.string.summary_protect_by_applock);
                    iconView.setImageResource(R.drawable.icon_applock);
                    break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            if(position == currentType)
                return;

            // Turning protection off has no prerequisites, but tryApplyType still asks to confirm
            // leaving the current protection.
            if (position == FingerprintUtils.Fingerprint_Protect_None) {
                tryApplyType(position);
            }
            else if(position == FingerprintUtils.Advance_Protect) {
                // Choosing app lock needs the app installed and initialised. Otherwise the user is
                // sent to the store or to the app, and the type does not change.
                if(!AppLockHelper.isAppLockInstalled(mActivity)) {
                    AppHelper.showToastRes(mActivity, R.string.lib_protect_alert_please_install_applock);
                    AppHelper.openMarket(mActivity, "com.evrarel.applock");
                }
                else if(!AppLockHelper.isAppLockInitialized(mActivity)) {
                    AppHelper.showToastRes(mActivity, R.string.lib_protect_alert_please_init_applock);
                    try {
                        // Any failure to launch the app is ignored, and the type stays as it was.
                        mActivity.startActivity(mActivity.getPackageManager().getLaunchIntentForPackage("com.evrarel.applock"));
                    }
                    catch (Exception ignored) {
                    }
                }
                else {
                    tryApplyType(position);
                }
            }
            else if(position == FingerprintUtils.Fingerprint_Protect) {
                // Fingerprint protection needs an enrolled fingerprint. Without one, only a
                // cancelable message with an OK button is shown.
                if(!FingerprintUtils.hasEnrolledFingerprint(mActivity)) {
                    DialogBuilder dialogBuilder = new DialogBuilder(mActivity);
                    dialogBuilder.setMessage((CharSequence) mActivity.getString(R.string.lib_protect_alert_please_enrolled_fingerprint_first, mActivity.getString(R.string.title_protect_fingerprint)));
                    dialogBuilder.setCancelable(true).setPositiveButton(android.R.string.ok, null).show();
                }
                else {
                    tryApplyType(position);
                }
            }
        }

        @Override
        public void onSuccess() {

            // Acts only when a switch is pending, so a success with nothing pending changes
            // nothing. The type is applied at once, while the dialog closes 2000 ms later.
            if (pendingType > -1) {
                if(fingerprintDialog != null) {
                    fingerprintDialog.dismissDelayed(2000);
                }
                setProtectType(pendingType);
                pendingType = -1;
            }
        }

        @Override
        public void onError(int code, CharSequence msg) {
            // Errors only show the message and close the dialog after 1000 ms. pendingType is
            // kept, so a later confirmation can still apply it.
            AppHelper.showToast(mActivity, msg.toString());

            if(fingerprintDialog != null) {
                fingerprintDialog.dismissDelayed(1000);
            }
        }

        /**
         * A failed read is already shown in red by the dialog's state view, so the row does
         * nothing more.
         */
        @Override
        public void onFailed() {

        }
    }

    private class ProtectTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return protectTypes.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProtectItemHolder itemHolder = (ProtectItemHolder) holder;
            itemHolder.bind(protectTypes[position]);

            // Holders are reused across rows, so the filter must be cleared explicitly here, or
            // the app-lock icon could keep another row's tint.
            if(protectTypes[position] == FingerprintUtils.Advance_Protect) {
                itemHolder.iconView.setColorFilter(null);
            }
            else {
                try {
                    // If the theme attribute or its colour cannot be resolved, the icon keeps
                    // whatever filter it already had.
                    int libProtectItemIconTintColor = AppHelper.getAttrResourceId(mActivity, R.attr.libProtectItemIconTintColor);
                    itemHolder.iconView.setColorFilter(ResourcesCompat.getColor(mActivity.getResources(), libProtectItemIconTintColor, null));
                }
                catch (Exception ignored) {
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated against the parent with attachToRoot false, so the RecyclerView adds the
            // row and lays it out itself.
            ProtectItemHolder holder = new ProtectItemHolder(LayoutInflater.from(mActivity).inflate(R.layout.fragment_advance_protect_item, parent, false));

            return holder;
        }
    }

    private void setProtectType(int type) {
        // Saves the type first. Switching to none shows no toast, while the other two name the new
        // protection.
        FingerprintUtils.setProtectType(mActivity, type);
        currentType = type;

        if(type == FingerprintUtils.Advance_Protect) {
            AppHelper.showToast(mActivity, mActivity.getString(R.string.lib_protect_alert_current_protect_type, mActivity.getString(R.string.title_protect_applock)));
        }
        else if(type == FingerprintUtils.Fingerprint_Protect) {
            AppHelper.showToast(mActivity, mActivity.getString(R.string.lib_protect_alert_current_protect_type, mActivity.getString(R.string.title_protect_fingerprint)));
        }

        // Rebinds every row so that only the new type's radio button stays checked.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_advance_protect_fragment, null);

        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(new ProtectTypeAdapter());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Applies the pending switch only for request code 4132 with RESULT_OK. Any other result
        // leaves pendingType as it was.
        if(4132 == requestCode && resultCode == Activity.RESULT_OK && pendingType > -1) {
            setProtectType(pendingType);
            pendingType = -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored type that has no row in protectTypes leaves every radio button unchecked.
        currentType = FingerprintUtils.getProtectType(mActivity);
        if(FingerprintUtils.hasFingerprintHardware(mActivity)) {
            protectTypes = new int[]{FingerprintUtils.Fingerprint_Protect_None, FingerprintUtils.Fingerprint_Protect, FingerprintUtils.Advance_Protect};
        }
        else {
            protectTypes = new int[]{FingerprintUtils.Fingerprint_Protect_None, FingerprintUtils.Advance_Protect};
        }

        AppLockHelper.prepare(mActivity);
    }

    /**
     * No messages are handled here.
     */
    @Override
    public void ui(int type, Message msg) {

    }
}
