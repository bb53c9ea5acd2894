/*
 * Holds typed references to the seven child views of the fragment_library layout, among them a
 * RecyclerView, a SwipeRefreshLayout and a logout button. inflate builds the view tree from the
 * layout resource and passes its root to bind. bind finds each child by id. It then either returns
 * a complete instance through the private constructor or throws, naming the first id it could not
 * find.
 */
package py.cardus.docx2audio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import py.cardus.docx2audio.R;

public final class FragmentLibraryBinding implements ViewBinding {
  /**
   * This is the same view that bind received, stored after a cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final ImageView imageViewLogo;

  @NonNull
  public final RecyclerView recyclerViewAudios;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView textViewCopyright;

  @NonNull
  public final TextView textViewVersion;

  private FragmentLibraryBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnLogout,
      @NonNull LinearLayout footerLayout, @NonNull ImageView imageViewLogo,
      @NonNull RecyclerView recyclerViewAudios,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull TextView textViewCopyright,
      @NonNull TextView textViewVersion) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.footerLayout = footerLayout;
    this.imageViewLogo = imageViewLogo;
    this.recyclerViewAudios = recyclerViewAudios;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.textViewCopyright = textViewCopyright;
    this.textViewVersion = textViewVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching. parent only supplies layout params, and
    // addView below does the attaching, so bind gets the layout root rather than parent.
    View root = inflater.inflate(R.layout.fragment_library, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLibraryBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing is reported below.
    int id;
    // On a failed lookup, break leaves this block with id set to the id just tried. The code after
    // the block converts that id to a name for the exception.
    missingId: {
      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      // The id is footer_layout in snake case while the field is footerLayout, so renaming either
      // side means updating this lookup.
      id = R.id.footer_layout;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.imageViewLogo;
      ImageView imageViewLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewLogo == null) {
        break missingId;
      }

      id = R.id.recyclerViewAudios;
      RecyclerView recyclerViewAudios = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewAudios == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.textViewCopyright;
      TextView textViewCopyright = ViewBindings.findChildViewById(rootView, id);
      if (textViewCopyright == null) {
        break missingId;
      }

      id = R.id.textViewVersion;
      TextView textViewVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewVersion == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new FragmentLibraryBinding((ConstraintLayout) rootView, btnLogout, footerLayout,
          imageViewLogo, recyclerViewAudios, swipeRefreshLayout, textViewCopyright, textViewVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name from getResourceName, for example one ending in
    // id/btnLogout when that button is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
