/*
 * Ties the login screen layout to typed fields for its ten child views. Either inflate method
 * loads the login layout, and the three-argument one may also add it to a parent; both then pass
 * the root to bind. bind looks up each required child by id in a fixed order and stops at the
 * first missing one, so a binding is only built when every child view was found. The root is cast
 * to ConstraintLayout, so the layout's top view must be of that type.
 */
package py.cardus.docx2audio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import py.cardus.docx2audio.R;

public final class ActivityLoginBinding implements ViewBinding {
    public final Button btnLogin;
    public final Button btnRegister;
    public final TextInputEditText etEmail;
    public final TextInputEditText etPassword;
    public final TextInputLayout layoutEmail;
    public final TextInputLayout layoutPassword;
    public final ImageView logoLogin;
    /**
     * Kept private and exposed only through getRoot, which returns the same ConstraintLayout that
     * bind received.
     */
    private final ConstraintLayout rootView;
    public final ProgressBar progressBarLogin;
    public final TextView textViewForgotPassword;
    public final TextView tvAppName;

    private ActivityLoginBinding(ConstraintLayout rootView, Button btnLogin, Button btnRegister, TextInputEditText etEmail, TextInputEditText etPassword, TextInputLayout layoutEmail, TextInputLayout layoutPassword, ImageView logoLogin, ProgressBar progressBarLogin, TextView textViewForgotPassword, TextView tvAppName) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.btnRegister = btnRegister;
        this.etEmail = etEmail;
        this.etPassword = etPassword;
        this.layoutEmail = layoutEmail;
        this.layoutPassword = layoutPassword;
        this.logoLogin = logoLogin;
        this.progressBarLogin = progressBarLogin;
        this.textViewForgotPassword = textViewForgotPassword;
        this.tvAppName = tvAppName;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Passes a null parent and false, so the layout is inflated without parent layout params and
     * is left detached for the caller to attach, for example as an activity's content view.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false and adding the view by hand keeps root as the layout's own top
        // view; inflating with true would return the parent instead, and bind would then cast and
        // search the wrong view. If attachToParent is true, parent must not be null, or addView
        // throws.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginBinding bind(View rootView) {
        // id is updated before each lookup, so after a failed lookup it still holds the missing
        // view's id. For example, if etEmail is absent, id is R.id.etEmail and the exception below
        // reports that resource name.
        int id = R.id.btnLogin;
        Button btnLogin = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnLogin != null) {
            id = R.id.btnRegister;
            Button btnRegister = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnRegister != null) {
                id = R.id.etEmail;
                TextInputEditText etEmail = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
                if (etEmail != null) {
                    id = R.id.etPassword;
                    TextInputEditText etPassword = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
                    if (etPassword != null) {
                        id = R.id.layoutEmail;
                        TextInputLayout layoutEmail = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
                        if (layoutEmail != null) {
                            id = R.id.layoutPassword;
                            TextInputLayout layoutPassword = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
                            if (layoutPassword != null) {
                                id = R.id.logoLogin;
                                ImageView logoLogin = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                if (logoLogin != null) {
                                    id = R.id.progressBarLogin;
                                    ProgressBar progressBarLogin = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                                    if (progressBarLogin != null) {
                                        id = R.id.textViewForgotPassword;
                                        TextView textViewForgotPassword = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (textViewForgotPassword != null) {
                                            id = R.id.tvAppName;
                                            TextView tvAppName = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (tvAppName != null) {
                                                // Reached only after all ten lookups return
                                                // non-null. A root that is not a ConstraintLayout
                                                // fails with ClassCastException here, after every
                                                // child was found.
                                                return new ActivityLoginBinding((ConstraintLayout) rootView, btnLogin, btnRegister, etEmail, etPassword, layoutEmail, layoutPassword, logoLogin, progressBarLogin, textViewForgotPassword, tvAppName);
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
        // Reached from any failed lookup. The message is built from getResourceName, which
        // resolves the id through the root's resources.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
