package com.telink.lt.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telink.lt.R;

/**
 * base fragment
 */
@SuppressWarnings("WeakerAccess")
public class BaseFragment extends Fragment {
    /**
     * Created in onActivityCreated; until then toastMsg does nothing.
     */
    protected Toast toast;

    /**
     * Waiting dialog
     */
    private AlertDialog mWaitingDialog;
    private TextView waitingTip;

    /**
     * prepare the toast once the activity is created
     *
     * @param savedInstanceState bundle
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
    }

    /**
     * toast msg
     *
     * @param msg msg
     */
    public void toastMsg(CharSequence msg) {
        if (this.toast != null) {
            // Reuses a single Toast so fast repeated messages replace the text instead of stacking
            // up.
            this.toast.setView(this.toast.getView());
            this.toast.setDuration(Toast.LENGTH_SHORT);
            this.toast.setText(msg);
            this.toast.show();
        }
    }

    /**
     * show waiting dialog, you can dismiss the dialog by calling {@link BaseFragment#dismissWaitingDialog()}
     *
     * @param tip tip to show in the dialog
     */
    public void showWaitingDialog(String tip) {
        // Built once and reused; it cannot be cancelled by the user, so every show needs a
        // matching dismissWaitingDialog.
        if (mWaitingDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.view_dialog_waiting, null);
            waitingTip = dialogView.findViewById(R.id.waiting_tips);
            builder.setView(dialogView);
            builder.setCancelable(false);
            mWaitingDialog = builder.create();
        }
        if (waitingTip != null) {
            this.waitingTip.setText(tip);
        }
        this.mWaitingDialog.show();
    }

    /**
     * dismiss the waiting dialog, which is shown by calling {@link BaseFragment#showWaitingDialog(String)}
     */
    public void dismissWaitingDialog() {
        // Safe to call when no dialog was ever shown or it is already closed.
        if (this.mWaitingDialog != null && this.mWaitingDialog.isShowing()) {
            this.mWaitingDialog.dismiss();
        }
    }

}
