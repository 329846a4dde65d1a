/*
 * Turns the activity_main layout into a typed holder of its views. inflate builds the view tree
 * from the layout resource and hands it to bind, which looks up each required child by ID and
 * either returns a binding holding all nine children or throws naming the first one absent. The
 * layout's root must be a FrameLayout, since bind casts it to one. Callers reach the tree through
 * getRoot and the children through the public fields, all of which are final references set once
 * in the constructor.
 */
package com.yg.by9wingbot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.yg.by9wingbot.R;

/**
 * View binding for the activity_main layout.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Kept private and exposed only through getRoot, whose covariant return type lets callers use
     * it as a FrameLayout without a cast.
     */
    private final FrameLayout rootView;
    public final Button btnSubmit;
    public final LinearLayout centerWrapper;
    public final EditText etPassword;
    public final EditText etUsername;
    public final ImageView ivAppLogo;
    public final ImageView ivBackgroundWallpaper;
    public final ProgressBar pbLoading;
    public final TextView tvCurrentVersion;
    public final TextView tvStatusAlert;

    /**
     * Private so that every instance comes from bind, which never reaches this constructor with a
     * null argument.
     */
    private ActivityMainBinding(FrameLayout rootView,
                                Button btnSubmit,
                                LinearLayout centerWrapper,
                                EditText etPassword,
                                EditText etUsername,
                                ImageView ivAppLogo,
                                ImageView ivBackgroundWallpaper,
                                ProgressBar pbLoading,
                                TextView tvCurrentVersion,
                                TextView tvStatusAlert) {
        this.rootView = rootView;
        this.btnSubmit = btnSubmit;
        this.centerWrapper = centerWrapper;
        this.etPassword = etPassword;
        this.etUsername = etUsername;
        this.ivAppLogo = ivAppLogo;
        this.ivBackgroundWallpaper = ivBackgroundWallpaper;
        this.pbLoading = pbLoading;
        this.tvCurrentVersion = tvCurrentVersion;
        this.tvStatusAlert = tvStatusAlert;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut that inflates with no parent and no attachment, so layout parameters declared on
     * the layout's root are not resolved against any container.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always passes false for attachment so the inflater returns the layout root itself rather
        // than the parent; attaching is done by hand below. When attachToParent is true, parent
        // must be non-null or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in a fixed order, and each one runs only if the one before it found its view. id
     * is set before every lookup, so after a failure it still holds the missing view's ID. For
     * example, if both etPassword and ivAppLogo were absent, the chain stops at etPassword and the
     * exception reports that view's resource name.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id = R.id.btnSubmit;
        Button btnSubmit = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnSubmit != null) {
            id = R.id.centerWrapper;
            LinearLayout centerWrapper = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (centerWrapper != null) {
                id = R.id.etPassword;
                EditText etPassword = (EditText) ViewBindings.findChildViewById(rootView, id);
                if (etPassword != null) {
                    id = R.id.etUsername;
                    EditText etUsername = (EditText) ViewBindings.findChildViewById(rootView, id);
                    if (etUsername != null) {
                        id = R.id.ivAppLogo;
                        ImageView ivAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
                        if (ivAppLogo != null) {
                            id = R.id.ivBackgroundWallpaper;
                            ImageView ivBackgroundWallpaper = (ImageView) ViewBindings.findChildViewById(rootView, id);
                            if (ivBackgroundWallpaper != null) {
                                id = R.id.pbLoading;
                                ProgressBar pbLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                if (pbLoading != null) {
                                    id = R.id.tvCurrentVersion;
                                    TextView tvCurrentVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (tvCurrentVersion != null) {
                                        id = R.id.tvStatusAlert;
                                        TextView tvStatusAlert = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (tvStatusAlert != null) {
                                            // The cast requires the layout's root to be a
                                            // FrameLayout; any other root type fails here with a
                                            // ClassCastException even when all children were
                                            // found.
                                            return new ActivityMainBinding((FrameLayout) rootView,
                                                    btnSubmit, centerWrapper, etPassword, etUsername, 
                                                    ivAppLogo, ivBackgroundWallpaper, pbLoading, 
                                                    tvCurrentVersion, tvStatusAlert);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the numeric ID into its
        // package:type/name form so the message names the view rather than a number.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
