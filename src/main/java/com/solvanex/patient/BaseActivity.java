/*
 * Base activity that fixes the setup order of a screen and offers helpers for SVProgressHUD
 * notices and view visibility. onCreate calls the four abstract hooks in a fixed order and only
 * then stores the activity in the context field. Most notify helpers return early once the
 * activity is finishing, and post their HUD call through runOnUiThread, so they can be called from
 * worker threads.
 */
package com.solvanex.patient;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bigkoo.svprogresshud.SVProgressHUD;

public abstract class BaseActivity extends FragmentActivity implements
        View.OnClickListener {
    /**
     * Assigned only at the end of onCreate, so it is still null while the four setup hooks run.
     */
    public Context context;

    /**
     * True while the activity is not finishing; showFailureNotify(int) uses it as its guard.
     */
    protected boolean isUsable() {
        if (!isFinishing()) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each hook runs after the one before it, so findIDs sees the layout set here and
        // setListener sees the views and data from the two steps before it.
        setContentView();
        findIDs();
        initData();
        setListener();
        context = this;
    }

    /**
     * sets the content view, called first from onCreate
     */
    public abstract void setContentView();

    /**
     * finds the views of the layout, called from onCreate
     */
    public abstract void findIDs();

    /**
     * initializes data, called from onCreate
     */
    public abstract void initData();

    /**
     * sets the listeners, called from onCreate
     */
    public abstract void setListener();

    public void showProgressNotify(final String value) {
        // If a HUD is already showing, the call returns without replacing its message.
        if (SVProgressHUD.isShowing(this)) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        // Inside the Runnable, this would mean the Runnable, so the activity is captured here; the
        // local shadows the context field.
        final BaseActivity context = this;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                SVProgressHUD.showWithStatus(context, value);

            }
        });
    }

    public void showInfoNotify(int res) {
        if (isFinishing()) {
            return;
        }
        // Resolves the string resource and delegates; the String overload repeats the finishing
        // check.
        showInfoNotify(getString(res));

    }

    public void showInfoNotify(final String value) {
        if (isFinishing()) {
            return;
        }
        final BaseActivity context = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SVProgressHUD.showInfoWithStatus(context, value);
            }
        });
    }

    public void hideProgressNotify() {
        if (isFinishing()) {
            return;
        }
        // Dismisses only a showing HUD, and does so on the calling thread rather than posting to
        // the UI thread.
        if (SVProgressHUD.isShowing(this)) {
            SVProgressHUD.dismiss(this);
        }
    }

    public void showFailureNotify(final String value) {
        if (isFinishing()) {
            return;
        }
        final BaseActivity context = this;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The error HUD uses a 3000 ms duration.
                SVProgressHUD.showErrorWithStatus(context, value, 3000l);
            }
        });
    }

    public void showSuccessNotify(final String value) {
        if (isFinishing()) {
            return;
        }
        final BaseActivity context = this;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                SVProgressHUD.showSuccessWithStatus(context, value);
            }
        });
    }

    /**
     * Both the lookup and the change run on the UI thread; an id with no view is ignored.
     */
    public void showView(final int id) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View view = findViewById(id);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void hideView(final int id) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View view = findViewById(id);

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Unlike showView and hideView, this runs directly on the calling thread.
     */
    public void disableView(final int id) {

        View view = findViewById(id);

        if (view != null) {
            view.setEnabled(false);
        }

    }

    public void showProgressNotify(int stringId) {
        if (isFinishing()) {
            return;
        }
        showProgressNotify(getString(stringId));
    }

    public void showLoadingNotify(final String value) {
        if (isFinishing()) {
            return;
        }
        final BaseActivity context = this;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Uses the info style with a 30000 ms duration, whereas showInfoNotify(String)
                // passes no duration.
                SVProgressHUD.showInfoWithStatus(context, value, 30000l);
            }
        });
    }

    public void showFailureNotify(int stringId) {
        // isUsable is the same not-finishing check that the other overloads make directly.
        if (isUsable()) {
            showFailureNotify(getString(stringId));
        }
    }
}
