/*
 * Binds the item_note layout, rooted at a FrameLayout, to six typed child views: a button and five
 * text views. inflate builds the tree from the layout and passes it to bind. bind finds each child
 * by id in the order action, meta, note, oneline, state, title and returns the binding, or throws
 * naming the first absent id. Fields are final and set only through the private constructor after
 * all lookups succeed.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanbevan.app.R;

public final class ItemNoteBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton action;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView note;

  @NonNull
  public final TextView oneline;

  @NonNull
  public final TextView state;

  @NonNull
  public final TextView title;

  private ItemNoteBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton action,
      @NonNull TextView meta, @NonNull TextView note, @NonNull TextView oneline,
      @NonNull TextView state, @NonNull TextView title) {
    this.rootView = rootView;
    this.action = action;
    this.meta = meta;
    this.note = note;
    this.oneline = oneline;
    this.state = state;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the item root gets no layout params from a container and stays
   * detached.
   */
  @NonNull
  public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params here; the root joins it below only if
    // attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.item_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNoteBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // Example: a layout holding action and meta but no note breaks out with id equal to R.id.note,
    // so oneline, state and title are never searched.
    missingId: {
      id = R.id.action;
      MaterialButton action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.oneline;
      TextView oneline = ViewBindings.findChildViewById(rootView, id);
      if (oneline == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout only after every child is found, so a tree with another
      // root type passes all lookups and then throws ClassCastException.
      return new ItemNoteBinding((FrameLayout) rootView, action, meta, note, oneline, state, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
