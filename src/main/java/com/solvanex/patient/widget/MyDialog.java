/*
 * Builds a themed dialog from a fixed layout. The Builder collects the title, the message, and the
 * text and listener for each button; create then fills a new MyDialog's views from them. The
 * static button helper either hides a button or forwards its click to the listener, passing the
 * dialog and the standard button constant.
 */
package com.solvanex.patient.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.solvanex.patient.R;

/**
 * A dialog of a title, a message and one or two buttons, made by its Builder. A button calls its
 * listener with the dialog; the listener dismisses it.
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context) {
        // Every instance takes the MyDialog style resource, and no constructor lets a caller
        // choose another theme.
        super(context, R.style.MyDialog);
    }

    public static class Builder {
        private final Context context;
        private String title, message, positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** The dialog, not shown yet; a button that was not set is left out. */
        public MyDialog create() {
            // The content view must be set before any findViewById call, because the title,
            // message and button views all come from this layout.
            MyDialog dialog = new MyDialog(context);
            dialog.setContentView(R.layout.widget_my_dialog);
            ((TextView) dialog.findViewById(R.id.my_dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.my_dialog_message)).setText(message);
            button(dialog, R.id.my_dialog_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            button(dialog, R.id.my_dialog_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private static void button(final MyDialog dialog, int id, String text, final DialogInterface.OnClickListener listener, final int which) {
            TextView button = (TextView) dialog.findViewById(id);
            // Visibility depends on the listener alone. A button with text but a null listener is
            // gone, and one with a listener but null text still shows.
            if (listener == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes BUTTON_POSITIVE or BUTTON_NEGATIVE as which, so one listener can
                    // serve both buttons.
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
