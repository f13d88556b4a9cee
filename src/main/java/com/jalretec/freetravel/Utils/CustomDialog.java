/*
 * A confirm/cancel popup with a title, a message and a confirm label, which lets only one instance
 * show at a time by keeping a "dialog" flag in LocalStorage. show() refuses to open while the flag
 * exists or, from Android O, without overlay permission. onCreate builds the views through init()
 * and sets the flag, and onStop clears it through clean(). Listeners passed in replace the default
 * button action, which just dismisses.
 */
package com.jalretec.freetravel.Utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalretec.freetravel.Comm.LocalStorage;
import com.jalretec.freetravel.R;

public class CustomDialog extends Dialog {
    private String title;
    private String content;
    private String buttonConfirm;
    private View.OnClickListener confirmClickListener;
    private View.OnClickListener cancelClickListener;
    /**
     * The cancel icon is shown unless a constructor is given isCancelBtn=false.
     */
    private boolean buttonCancel = true;
    private Context mContext;

    public CustomDialog(Context context, String title, String content) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        mContext = context;
        // With no label given, the confirm button uses the btn_yes string.
        buttonConfirm = context.getString(R.string.btn_yes);
    }

    public CustomDialog(Context context, String title, String content, String confirm) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        mContext = context;
        buttonConfirm = confirm;
    }

    public CustomDialog(Context context, String title, String content, String confirm,
                        View.OnClickListener confirmClickListener) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        mContext = context;
        buttonConfirm = confirm;
        // The cancel listener stays null here, so init() gives the cancel icon a plain dismiss.
        this.confirmClickListener = confirmClickListener;
    }

    public CustomDialog(Context context, String title, String content, String confirm,
                        View.OnClickListener confirmClickListener, View.OnClickListener cancelClickListener) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        mContext = context;
        buttonConfirm = confirm;
        this.confirmClickListener = confirmClickListener;
        this.cancelClickListener = cancelClickListener;
    }

    public CustomDialog(Context context, String title, String content, String confirm,
                        View.OnClickListener confirmClickListener, boolean isCancelBtn) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        mContext = context;
        buttonConfirm = confirm;
        buttonCancel = isCancelBtn;
        this.confirmClickListener = confirmClickListener;
    }

    public CustomDialog(Context context, String title, String content, String confirm,
                        View.OnClickListener confirmClickListener, boolean isCancelBtn, View.OnClickListener cancelClickListener) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        mContext = context;
        buttonConfirm = confirm;
        buttonCancel = isCancelBtn;
        this.confirmClickListener = confirmClickListener;
        this.cancelClickListener = cancelClickListener;
    }

    public CustomDialog(Context context, String title, String content, String confirm, boolean isCancelBtn) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        mContext = context;
        buttonConfirm = confirm;
        buttonCancel = isCancelBtn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only one dialog at a time: a stored flag marks that one is already showing
        if (LocalStorage.getString(mContext, "dialog") == null) {
            // The flag is set only after init() returns, so an exception while building the views
            // leaves no flag behind.
            super.onCreate(savedInstanceState);
            init();
            LocalStorage.set(mContext, "dialog", "yes");
        } else {
            this.dismiss();
        }
    }

    /**
     * Removes the shared flag so another CustomDialog may show; onStop calls it when this dialog
     * closes, and callers can call it to clear a flag left behind.
     */
    public void clean() {
        LocalStorage.rm(mContext, "dialog");
    }

    @SuppressLint("NewApi")
    @Override
    public void show() {
        // From Android O the dialog needs permission to draw over other apps; without it show()
        // returns silently and nothing appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!Settings.canDrawOverlays(mContext)) {
                return;
            }
        }
        // While another dialog holds the flag this one is refused here: a dismiss() from onCreate
        // comes before the window is added, so it could not stop show().
        if (LocalStorage.getString(mContext, "dialog") != null) {
            return;
        }
        super.show();
    }

    @Override
    protected void onStop() {
        // Freeing the flag when the dialog stops lets the next CustomDialog pass the checks in
        // show() and onCreate.
        clean();
        super.onStop();
    }

    private void init() {
        setContentView(R.layout.custom_dialog_layout);
        TextView titleText = findViewById(R.id.dialog_title);
        TextView contentText = findViewById(R.id.dialog_content);
        TextView confirmButton = findViewById(R.id.dialog_confirm);
        ImageView cancelButton = findViewById(R.id.dialog_cancel);

        // An empty title keeps whatever text the layout sets.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        } else {
            // An empty message hides the content view entirely rather than leaving a blank gap.
            contentText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(buttonConfirm)) {
            confirmButton.setText(buttonConfirm);
        } else {
            // An empty or null confirm label, as a constructor may pass, falls back to btn_yes.
            confirmButton.setText(mContext.getString(R.string.btn_yes));
        }
        if (!buttonCancel) {
            cancelButton.setVisibility(View.GONE);
        }
        // A caller's listener replaces the dismiss; it must call dismiss() itself if the dialog
        // should close.
        if (confirmClickListener != null) {
            confirmButton.setOnClickListener(confirmClickListener);
        } else {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        if (cancelClickListener != null) {
            cancelButton.setOnClickListener(cancelClickListener);
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Must be called on the instance to block the back key; it installs a key listener that
     * replaces any earlier one.
     */
    public void setCanotBackPress() {
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key's up event keeps the dialog from closing on back; the
                // down event and all other keys are passed on.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });
    }
}
