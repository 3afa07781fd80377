/*
 * Plain stand-in written for this project for the popup library com.lxj.xpopup (which no package
 * registry serves), with only the members the app calls.
 */
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.CenterPopupView;

/** Entry point of the popup library: {@code new XPopup.Builder(context).asCustom(popup).show()}. */
public class XPopup {

    public static class Builder {
        /** The popup is shown over this context's window (the popup's own context is used). */
        public Builder(Context context) {
        }

        /** Returns the popup, ready to be shown. */
        public CenterPopupView asCustom(CenterPopupView popupView) {
            return popupView;
        }
    }
}
