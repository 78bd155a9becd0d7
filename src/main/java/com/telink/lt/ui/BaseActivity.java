package com.telink.lt.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telink.lt.R;

/**
 * base activity: a layout with the shared title bar (title_bar holding tv_title)
 */
public class BaseActivity extends AppCompatActivity {

    private Toast toast;

    /**
     * toast msg, reusing a single Toast as BaseFragment does
     */
    public void toastMsg(CharSequence msg) {
        // One Toast is made lazily and reused, so a new message replaces the text already showing
        // instead of adding another toast.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        this.toast.setText(msg);
        this.toast.show();
    }

    /**
     * @param enable true: the title bar's navigation icon acts as the back key
     */
    public void enableBackNav(boolean enable) {
        // Needs title_bar in the current layout; without it, toolbar is null and this throws.
        Toolbar toolbar = findViewById(R.id.title_bar);
        if (enable) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    /**
     * the title shows in the title bar's tv_title
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView tv_title = findViewById(R.id.tv_title);
        // Before setContentView, or in a layout without tv_title, the view is missing and the
        // title is not shown.
        if (tv_title != null) {
            tv_title.setText(title);
        }
    }

    public void showConfirmDialog(String msg, DialogInterface.OnClickListener confirmClick) {
        // Cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("confirm", confirmClick)
                .setNegativeButton("cancel", null)
                .show();
    }
}
