/*
 * Holds typed references to the views of the fragment_creation layout. inflate turns the layout
 * resource into a view tree and hands its root to bind. bind looks up each of twenty-one child
 * views by id and passes them, with the root, to the private constructor. bind either returns an
 * instance with every field set or throws before any instance exists, so a caller never gets a
 * partly filled binding. getRoot exposes the top ConstraintLayout of that tree.
 */
package py.cardus.docx2audio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import py.cardus.docx2audio.R;

public final class FragmentCreationBinding implements ViewBinding {
  /**
   * This is the same view that bind received; bind casts it to ConstraintLayout before it is
   * stored here, so the layout root must be of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below holds the child with the matching id, found once in bind. Ids written
   * in snake case, such as footer_layout and tv_usage_counter, map to camel-case fields,
   * footerLayout and tvUsageCounter, so renaming an id means changing its lookup in bind.
   */
  @NonNull
  public final AutoCompleteTextView autoCompleteTextView;

  @NonNull
  public final AutoCompleteTextView autoCompleteTextViewEngine;

  @NonNull
  public final Button btnBuyFullVersion;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final Button btnPlayVoice;

  @NonNull
  public final MaterialButton btnSaveMp3;

  @NonNull
  public final MaterialButton btnSelectDocx;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final ImageView imageViewKureTechLogo;

  @NonNull
  public final TextInputLayout layoutEngine;

  @NonNull
  public final TextInputLayout layoutVoz;

  @NonNull
  public final ConstraintLayout playerLayout;

  @NonNull
  public final FrameLayout progressLayout;

  @NonNull
  public final SeekBar seekBarAudio;

  @NonNull
  public final TextView textViewCopyright;

  @NonNull
  public final TextView textViewVersion;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvProgressStatus;

  @NonNull
  public final TextView tvTotalTime;

  @NonNull
  public final TextView tvUsageCounter;

  /**
   * Instances come only from bind, which has already checked that none of these arguments is null;
   * the constructor itself stores them without checks.
   */
  private FragmentCreationBinding(@NonNull ConstraintLayout rootView,
      @NonNull AutoCompleteTextView autoCompleteTextView,
      @NonNull AutoCompleteTextView autoCompleteTextViewEngine,
      @NonNull Button btnBuyFullVersion, @NonNull ImageButton btnPlayPause,
      @NonNull Button btnPlayVoice, @NonNull MaterialButton btnSaveMp3,
      @NonNull MaterialButton btnSelectDocx, @NonNull LinearLayout footerLayout,
      @NonNull ImageView imageViewKureTechLogo, @NonNull TextInputLayout layoutEngine,
      @NonNull TextInputLayout layoutVoz, @NonNull ConstraintLayout playerLayout,
      @NonNull FrameLayout progressLayout, @NonNull SeekBar seekBarAudio,
      @NonNull TextView textViewCopyright, @NonNull TextView textViewVersion,
      @NonNull TextView tvCurrentTime, @NonNull TextView tvFileName,
      @NonNull TextView tvProgressStatus, @NonNull TextView tvTotalTime,
      @NonNull TextView tvUsageCounter) {
    this.rootView = rootView;
    this.autoCompleteTextView = autoCompleteTextView;
    this.autoCompleteTextViewEngine = autoCompleteTextViewEngine;
    this.btnBuyFullVersion = btnBuyFullVersion;
    this.btnPlayPause = btnPlayPause;
    this.btnPlayVoice = btnPlayVoice;
    this.btnSaveMp3 = btnSaveMp3;
    this.btnSelectDocx = btnSelectDocx;
    this.footerLayout = footerLayout;
    this.imageViewKureTechLogo = imageViewKureTechLogo;
    this.layoutEngine = layoutEngine;
    this.layoutVoz = layoutVoz;
    this.playerLayout = playerLayout;
    this.progressLayout = progressLayout;
    this.seekBarAudio = seekBarAudio;
    this.textViewCopyright = textViewCopyright;
    this.textViewVersion = textViewVersion;
    this.tvCurrentTime = tvCurrentTime;
    this.tvFileName = tvFileName;
    this.tvProgressStatus = tvProgressStatus;
    this.tvTotalTime = tvTotalTime;
    this.tvUsageCounter = tvUsageCounter;
  }

  /**
   * Returns the view bind received, typed as ConstraintLayout, so callers need no cast of their
   * own.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root view gets no layout params from a container and is left
   * detached.
   */
  @NonNull
  public static FragmentCreationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true; the parent is passed
    // only so the inflater can build layout params for the root. Attaching happens separately
    // below so that bind receives the layout's own root, not the parent that inflate would return
    // if it attached.
    View root = inflater.inflate(R.layout.fragment_creation, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if any required id is absent from the inflated tree, and by then the root may
    // already have been added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentCreationBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing is reported below.
    int id;
    // The labelled block has a single exit for failures. Each failed lookup breaks out with id
    // still holding the id that failed, and only the return at the end of the block skips the
    // error path.
    missingId: {
      // The lookup order decides which id is reported when several are missing. For example, if
      // both btnSaveMp3 and tvFileName were absent, the error names btnSaveMp3 because it is
      // checked first.
      id = R.id.autoCompleteTextView;
      AutoCompleteTextView autoCompleteTextView = ViewBindings.findChildViewById(rootView, id);
      if (autoCompleteTextView == null) {
        break missingId;
      }

      id = R.id.autoCompleteTextViewEngine;
      AutoCompleteTextView autoCompleteTextViewEngine = ViewBindings.findChildViewById(rootView, id);
      if (autoCompleteTextViewEngine == null) {
        break missingId;
      }

      id = R.id.btnBuyFullVersion;
      Button btnBuyFullVersion = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyFullVersion == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPlayVoice;
      Button btnPlayVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayVoice == null) {
        break missingId;
      }

      id = R.id.btnSaveMp3;
      MaterialButton btnSaveMp3 = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveMp3 == null) {
        break missingId;
      }

      id = R.id.btnSelectDocx;
      MaterialButton btnSelectDocx = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectDocx == null) {
        break missingId;
      }

      id = R.id.footer_layout;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.imageViewKureTechLogo;
      ImageView imageViewKureTechLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewKureTechLogo == null) {
        break missingId;
      }

      id = R.id.layoutEngine;
      TextInputLayout layoutEngine = ViewBindings.findChildViewById(rootView, id);
      if (layoutEngine == null) {
        break missingId;
      }

      id = R.id.layoutVoz;
      TextInputLayout layoutVoz = ViewBindings.findChildViewById(rootView, id);
      if (layoutVoz == null) {
        break missingId;
      }

      id = R.id.playerLayout;
      ConstraintLayout playerLayout = ViewBindings.findChildViewById(rootView, id);
      if (playerLayout == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      FrameLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.seekBarAudio;
      SeekBar seekBarAudio = ViewBindings.findChildViewById(rootView, id);
      if (seekBarAudio == null) {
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

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvProgressStatus;
      TextView tvProgressStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressStatus == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      id = R.id.tv_usage_counter;
      TextView tvUsageCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageCounter == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the tree is not a ConstraintLayout, even after
      // every child was found.
      return new FragmentCreationBinding((ConstraintLayout) rootView, autoCompleteTextView,
          autoCompleteTextViewEngine, btnBuyFullVersion, btnPlayPause, btnPlayVoice, btnSaveMp3,
          btnSelectDocx, footerLayout, imageViewKureTechLogo, layoutEngine, layoutVoz, playerLayout,
          progressLayout, seekBarAudio, textViewCopyright, textViewVersion, tvCurrentTime,
          tvFileName, tvProgressStatus, tvTotalTime, tvUsageCounter);
    }
    // getResourceName turns the numeric id into its full resource name (package, type and entry),
    // so the message names the missing view in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so inflate and bind never return
    // null and callers need no null check.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
