/*
 * Turns the dialog_update_alert layout into a typed holder of sixteen child views plus its
 * LinearLayout root. inflate builds the tree from the layout resource and passes it to bind. bind
 * finds each child by ID in a fixed order and constructs the binding only when every lookup
 * succeeds; otherwise it throws naming the first missing ID. The two buttons are cast to
 * AppCompatButton, so the layout must supply that class or a subclass for those IDs. Every field
 * is final, so the references never change after construction.
 */
package com.yg.by9wingbot.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.yg.by9wingbot.R;

/**
 * View binding for the dialog_update_alert layout.
 */
public final class DialogUpdateAlertBinding implements ViewBinding {

    /**
     * Returned by getRoot; bind casts the inflated root to this type, so the layout's outermost
     * element must be a LinearLayout.
     */
    private final LinearLayout rootView;
    /**
     * Each public field below is the child found under its matching R.id entry; none is null once
     * a binding exists, because bind throws before construction if any lookup fails.
     */
    public final AppCompatButton btnDismiss;
    public final AppCompatButton btnDownloadInstall;
    public final ImageView ivDialogLogo;
    /**
     * Besides the root, two further LinearLayout children are bound; unlike the root, these are
     * located by ID beneath the view passed to bind rather than being that view.
     */
    public final LinearLayout llProgressContainer;
    public final LinearLayout llVersionCard;
    public final ProgressBar pbDownload;
    public final TextView tvCurrentCode;
    public final TextView tvCurrentVersion;
    public final TextView tvDialogError;
    public final TextView tvDialogTitle;
    public final TextView tvDialogUserWelcome;
    public final TextView tvProgressDetail;
    public final TextView tvProgressStatus;
    public final TextView tvRequiredCode;
    public final TextView tvRequiredVersion;
    public final TextView tvUpdateNotice;

    /**
     * Private and reached only from bind. The argument order in bind must match this parameter
     * list exactly, because ten of the parameters share the TextView type and the compiler cannot
     * catch two swapped TextViews.
     */
    private DialogUpdateAlertBinding(LinearLayout rootView,
                                     AppCompatButton btnDismiss,
                                     AppCompatButton btnDownloadInstall,
                                     ImageView ivDialogLogo,
                                     LinearLayout llProgressContainer,
                                     LinearLayout llVersionCard,
                                     ProgressBar pbDownload,
                                     TextView tvCurrentCode,
                                     TextView tvCurrentVersion,
                                     TextView tvDialogError,
                                     TextView tvDialogTitle,
                                     TextView tvDialogUserWelcome,
                                     TextView tvProgressDetail,
                                     TextView tvProgressStatus,
                                     TextView tvRequiredCode,
                                     TextView tvRequiredVersion,
                                     TextView tvUpdateNotice) {
        this.rootView = rootView;
        this.btnDismiss = btnDismiss;
        this.btnDownloadInstall = btnDownloadInstall;
        this.ivDialogLogo = ivDialogLogo;
        this.llProgressContainer = llProgressContainer;
        this.llVersionCard = llVersionCard;
        this.pbDownload = pbDownload;
        this.tvCurrentCode = tvCurrentCode;
        this.tvCurrentVersion = tvCurrentVersion;
        this.tvDialogError = tvDialogError;
        this.tvDialogTitle = tvDialogTitle;
        this.tvDialogUserWelcome = tvDialogUserWelcome;
        this.tvProgressDetail = tvProgressDetail;
        this.tvProgressStatus = tvProgressStatus;
        this.tvRequiredCode = tvRequiredCode;
        this.tvRequiredVersion = tvRequiredVersion;
        this.tvUpdateNotice = tvUpdateNotice;
    }

    /**
     * Covariant override of ViewBinding.getRoot, letting callers use the root as a LinearLayout
     * without a cast.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so layout parameters declared on the layout's root are not applied
     * until the view is added to a container.
     */
    public static DialogUpdateAlertBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogUpdateAlertBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attachment is always false here so that inflate returns the layout root itself, which
        // bind needs. Attachment, when requested, happens by addView afterward and needs a
        // non-null parent, or a NullPointerException is thrown.
        View root = inflater.inflate(R.layout.dialog_update_alert, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up all sixteen children in declaration order, each step nested in the previous null
     * check, so the first null ends the chain. id is reassigned before every lookup and still
     * holds the failing ID when control falls through to the throw. For example, if tvDialogError
     * and tvUpdateNotice were both absent, the chain stops at the ninth lookup and the message
     * names tvDialogError.
     */
    public static DialogUpdateAlertBinding bind(View rootView) {
        int id = R.id.btnDismiss;
        // A view found under this ID that is not an AppCompatButton throws ClassCastException here
        // instead of the missing-view exception; the same holds for each cast below.
        AppCompatButton btnDismiss = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
        if (btnDismiss != null) {
            id = R.id.btnDownloadInstall;
            AppCompatButton btnDownloadInstall = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
            if (btnDownloadInstall != null) {
                id = R.id.ivDialogLogo;
                ImageView ivDialogLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (ivDialogLogo != null) {
                    id = R.id.llProgressContainer;
                    LinearLayout llProgressContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (llProgressContainer != null) {
                        id = R.id.llVersionCard;
                        LinearLayout llVersionCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (llVersionCard != null) {
                            id = R.id.pbDownload;
                            ProgressBar pbDownload = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                            if (pbDownload != null) {
                                id = R.id.tvCurrentCode;
                                TextView tvCurrentCode = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (tvCurrentCode != null) {
                                    id = R.id.tvCurrentVersion;
                                    TextView tvCurrentVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (tvCurrentVersion != null) {
                                        id = R.id.tvDialogError;
                                        TextView tvDialogError = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (tvDialogError != null) {
                                            id = R.id.tvDialogTitle;
                                            TextView tvDialogTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (tvDialogTitle != null) {
                                                id = R.id.tvDialogUserWelcome;
                                                TextView tvDialogUserWelcome = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                if (tvDialogUserWelcome != null) {
                                                    id = R.id.tvProgressDetail;
                                                    TextView tvProgressDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                    if (tvProgressDetail != null) {
                                                        id = R.id.tvProgressStatus;
                                                        TextView tvProgressStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                        if (tvProgressStatus != null) {
                                                            id = R.id.tvRequiredCode;
                                                            TextView tvRequiredCode = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (tvRequiredCode != null) {
                                                                id = R.id.tvRequiredVersion;
                                                                TextView tvRequiredVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                if (tvRequiredVersion != null) {
                                                                    id = R.id.tvUpdateNotice;
                                                                    TextView tvUpdateNotice = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (tvUpdateNotice != null) {
                                                                        // Every local is non-null at this point, and the
                                                                        // arguments follow the constructor's parameter order
                                                                        // one for one.
                                                                        return new DialogUpdateAlertBinding((LinearLayout) rootView,
                                                                                btnDismiss, btnDownloadInstall, ivDialogLogo,
                                                                                llProgressContainer, llVersionCard, pbDownload,
                                                                                tvCurrentCode, tvCurrentVersion, tvDialogError,
                                                                                tvDialogTitle, tvDialogUserWelcome, tvProgressDetail,
                                                                                tvProgressStatus, tvRequiredCode, tvRequiredVersion,
                                                                                tvUpdateNotice);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Control falls through to here from any failed null check; getResourceName converts id
        // into the full resource name used in the message, so the error identifies the view by
        // name rather than by its number.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
