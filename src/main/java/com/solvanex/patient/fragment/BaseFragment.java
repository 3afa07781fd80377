/*
 * Fragment base that gives subclasses a context even while detached and shows or hides an
 * SVProgressHUD over the host activity; each HUD helper first checks isUsable, so nothing happens
 * once the activity is gone or finishing.
 */
package com.solvanex.patient.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.Fragment;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.solvanex.patient.Oranger;

public class BaseFragment extends Fragment {
    private Activity activity;

    /**
     * Each call refreshes the activity field from getActivity before choosing what to return.
     */
    @Override
    public Context getContext() {
        // Returns the host activity while attached, otherwise falls back to the Oranger instance.
        activity = getActivity();
        if (activity == null) {
            return Oranger.getInstance();
        }
        return activity;
    }

    public void showProgressNotify(int resId) {
        if (isUsable()) {
            showProgressNotify(getString(resId));
        }
    }

    public void showProgressNotify(final String message) {
        if (isUsable()) {
            if (getActivity().isFinishing()) {
                return;
            }
            // Posted to the UI thread so callers on background threads can still show the HUD.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SVProgressHUD.showWithStatus(getActivity(), message);
                }
            });
        }
    }

    public void hideProgressNotify() {
        if (isUsable()) {
            if (getActivity().isFinishing()) {
                return;
            }
            // Unlike showing, this runs on the calling thread, and it dismisses only if a HUD is
            // currently up for this activity.
            if (SVProgressHUD.isShowing(getActivity())) {
                SVProgressHUD.dismiss(getActivity());
            }
        }
    }

    protected boolean isUsable() {
        return (getActivity() != null && !getActivity().isFinishing());
    }
}
