/*
 * Wraps an Android Dialog built from one fixed layout with a title, a message area, a content
 * container and two buttons separated by a divider line. The constructor inflates the layout,
 * looks up the views, sets default text, wires both buttons to the listener and installs the view
 * as the dialog content. show, cancel and dismiss act only when the context is an
 * AppCompatActivity that is not finishing, and only when the dialog's showing state makes the call
 * meaningful. setShowOne switches between the two-button layout and a single right button.
 */
package com.velvetra.demo.customview;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvetra.demo.R;

/**
 * Dialog with a title, a message and up to two buttons
 */
public class TitleButtonDialog {

    private Context context;
    private Dialog mDialog;
    private final TextView mTitle;
    private TextView mTextView;
    private Button leftButton, rightButton;
    private View line;
    private OnButtonListener buttonListener;
    private ViewGroup mContent;

    /**
     * cancelable goes to setCancelable; false stops back-press and outside-touch dismissal. The
     * title and message start with fixed defaults that callers override with setTitle and setText.
     */
    public TitleButtonDialog(Context context, boolean cancelable) {
        this.context = context;
        mDialog = new Dialog(context, R.style.dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated without a parent and is attached later by setContentView at the end
        // of the constructor.
        View view = inflater.inflate(R.layout.dialog_bak, null);

        mTitle = view.findViewById(R.id.select_title);
        mTextView = view.findViewById(R.id.select_photo);
        mContent = view.findViewById(R.id.dialog_content);

        leftButton = view.findViewById(R.id.left);
        line = view.findViewById(R.id.line_dialog);
        rightButton = view.findViewById(R.id.right);
        mTitle.setText("系统提示");
        mTextView.setText("用户名已占用，请更换用户名");
        // The listener is read on every click rather than captured here, so setButtonListener may
        // be called after construction. With no listener a click does nothing, and nothing here
        // closes the dialog.
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onLeftButtonClick(TitleButtonDialog.this);
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onRightButtonClick(TitleButtonDialog.this);
                }
            }
        });
        mDialog.setCancelable(cancelable);
        mDialog.setContentView(view);
    }

    /**
     * The container is cleared before the new view is added, so repeated calls leave only the
     * latest view.
     */
    public void setView(View view) {
        mContent.removeAllViews();
        mContent.addView(view);

    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setText(int textID) {
        mTextView.setText(textID);
    }

    public void setTitle(String text) {
        mTitle.setText(text);
    }

    public void setTitle(int textID) {
        mTitle.setText(textID);
    }


    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setLeftButtonText(int textID) {
        leftButton.setText(textID);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setRightButtonText(int textID) {
        rightButton.setText(textID);
    }

    /**
     * The value goes to TextView.setTextColor(int), which takes a resolved color value, so a raw
     * resource id would not give the intended color.
     */
    public void setRightButtonTextColor(int colorId) {
        rightButton.setTextColor(colorId);
    }

    public void show() {
        // With a context that is not an AppCompatActivity, the dialog is never shown. A finishing
        // activity is skipped so no window is attached to an activity that is being torn down.
        if (mDialog != null && !mDialog.isShowing() && context != null && context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                mDialog.show();
            }
        }
    }

    public void cancel() {
        // Dialog.cancel also fires any cancel listener, which dismiss does not. Both methods do
        // nothing when the dialog is hidden or the activity is finishing.
        if (mDialog != null && mDialog.isShowing() && context != null && context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                mDialog.cancel();
            }
        }
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing() && context != null && context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                mDialog.dismiss();
            }
        }
    }


    public interface OnButtonListener {
        void onLeftButtonClick(TitleButtonDialog dialog);

        void onRightButtonClick(TitleButtonDialog dialog);
    }

    public OnButtonListener getButtonListener() {
        return buttonListener;
    }

    public void setButtonListener(OnButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    private boolean showOne = false;

    /**
     * true hides the left button and the divider and gives the right button the full-width bottom
     * background. false brings both back with the right button's side background.
     */
    public void setShowOne(boolean showOne) {
        this.showOne = showOne;
        if (showOne) {
            line.setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
            rightButton.setBackgroundResource(R.drawable.bg_button_dialog_bottom);
        } else {
            line.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setBackgroundResource(R.drawable.bg_button_dialog_left);
        }
    }
}
