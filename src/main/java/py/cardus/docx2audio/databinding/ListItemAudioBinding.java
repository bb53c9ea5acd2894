/*
 * Holds typed references to the four child views of a row built from the list_item_audio layout: a
 * more-options button, a play icon, and text views for the duration and name. bind finds each
 * child by id. It either returns a complete instance or throws, naming the first id that is
 * missing.
 */
package py.cardus.docx2audio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import py.cardus.docx2audio.R;

public final class ListItemAudioBinding implements ViewBinding {
  /**
   * The row's top view, which bind casts to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton buttonMoreOptions;

  @NonNull
  public final ImageView iconPlay;

  @NonNull
  public final TextView textViewAudioDuration;

  @NonNull
  public final TextView textViewAudioName;

  private ListItemAudioBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton buttonMoreOptions, @NonNull ImageView iconPlay,
      @NonNull TextView textViewAudioDuration, @NonNull TextView textViewAudioName) {
    this.rootView = rootView;
    this.buttonMoreOptions = buttonMoreOptions;
    this.iconPlay = iconPlay;
    this.textViewAudioDuration = textViewAudioDuration;
    this.textViewAudioName = textViewAudioName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, lets the inflater give the row layout params from that container,
    // while the actual attaching is left to the branch below.
    View root = inflater.inflate(R.layout.list_item_audio, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemAudioBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing is reported below.
    int id;
    // Lookups run in field order, and the first one that returns null breaks out with id naming
    // it. For example, if iconPlay and textViewAudioName were both missing, the message names
    // iconPlay.
    missingId: {
      id = R.id.buttonMoreOptions;
      ImageButton buttonMoreOptions = ViewBindings.findChildViewById(rootView, id);
      if (buttonMoreOptions == null) {
        break missingId;
      }

      id = R.id.iconPlay;
      ImageView iconPlay = ViewBindings.findChildViewById(rootView, id);
      if (iconPlay == null) {
        break missingId;
      }

      id = R.id.textViewAudioDuration;
      TextView textViewAudioDuration = ViewBindings.findChildViewById(rootView, id);
      if (textViewAudioDuration == null) {
        break missingId;
      }

      id = R.id.textViewAudioName;
      TextView textViewAudioName = ViewBindings.findChildViewById(rootView, id);
      if (textViewAudioName == null) {
        break missingId;
      }

      // Throws ClassCastException if the row's root is not a ConstraintLayout.
      return new ListItemAudioBinding((ConstraintLayout) rootView, buttonMoreOptions, iconPlay,
          textViewAudioDuration, textViewAudioName);
    }
    // Reaching this point means the inflated layout lacks a view this class requires; the failed
    // id is converted to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
