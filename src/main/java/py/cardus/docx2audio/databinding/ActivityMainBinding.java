/*
 * Binds the main activity layout, which holds an app bar, a toolbar, a bottom navigation bar and a
 * fragment container, to typed fields. It follows the same path as the login binding: inflate
 * creates the detached view, may add it to a parent, and then calls bind. bind finds the four
 * children in order and throws on the first missing one.
 */
package py.cardus.docx2audio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import py.cardus.docx2audio.R;

public final class ActivityMainBinding implements ViewBinding {
    public final AppBarLayout appBarLayout;
    public final BottomNavigationView bottomNavigation;
    public final FragmentContainerView navHostFragment;
    private final ConstraintLayout rootView;
    public final com.google.android.material.appbar.MaterialToolbar toolbar;

    private ActivityMainBinding(ConstraintLayout rootView, AppBarLayout appBarLayout, BottomNavigationView bottomNavigation, FragmentContainerView navHostFragment, com.google.android.material.appbar.MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.appBarLayout = appBarLayout;
        this.bottomNavigation = bottomNavigation;
        this.navHostFragment = navHostFragment;
        this.toolbar = toolbar;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and leaves the view detached.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflated detached so that bind receives the layout's own root; attaching with a
        // null parent would throw in addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // As in the login binding, id tracks the view currently being looked up, so the error
        // below can name it.
        int id = R.id.appBarLayout;
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
        if (appBarLayout != null) {
            id = R.id.bottomNavigation;
            BottomNavigationView bottomNavigation = (BottomNavigationView) ViewBindings.findChildViewById(rootView, id);
            if (bottomNavigation != null) {
                id = R.id.nav_host_fragment;
                FragmentContainerView navHostFragment = (FragmentContainerView) ViewBindings.findChildViewById(rootView, id);
                if (navHostFragment != null) {
                    id = R.id.toolbar;
                    com.google.android.material.appbar.MaterialToolbar toolbar = (com.google.android.material.appbar.MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
                    if (toolbar != null) {
                        // All four lookups succeeded; the cast requires the root to be a
                        // ConstraintLayout.
                        return new ActivityMainBinding((ConstraintLayout) rootView, appBarLayout, bottomNavigation, navHostFragment, toolbar);
                    }
                }
            }
        }
        // Thrown when any of the four required children is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
