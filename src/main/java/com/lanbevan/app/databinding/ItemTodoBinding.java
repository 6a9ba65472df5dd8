/*
 * Binds the item_todo layout, rooted at a FrameLayout, to a checkbox and three text views. Either
 * inflate overload builds the tree and calls bind. bind finds the four children by id and returns
 * the binding, or throws a NullPointerException naming the first one absent. Every field is final
 * and set in the private constructor only after all lookups pass.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanbevan.app.R;

public final class ItemTodoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckBox check;

  @NonNull
  public final TextView from;

  @NonNull
  public final TextView what;

  @NonNull
  public final TextView whowhen;

  /**
   * Private, so every instance comes from bind with all four views already checked non-null.
   */
  private ItemTodoBinding(@NonNull FrameLayout rootView, @NonNull CheckBox check,
      @NonNull TextView from, @NonNull TextView what, @NonNull TextView whowhen) {
    this.rootView = rootView;
    this.check = check;
    this.from = from;
    this.what = what;
    this.whowhen = whowhen;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTodoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is neither attached nor given layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTodoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only for layout params at this step; attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.item_todo, parent, false);
    // Requires a non-null parent when true; the row is added before bind runs its lookups.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTodoBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // Lookups start at check and stop at the first miss. Its id becomes the name in the message,
    // such as "com.lanbevan.app:id/whowhen".
    missingId: {
      id = R.id.check;
      CheckBox check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.from;
      TextView from = ViewBindings.findChildViewById(rootView, id);
      if (from == null) {
        break missingId;
      }

      id = R.id.what;
      TextView what = ViewBindings.findChildViewById(rootView, id);
      if (what == null) {
        break missingId;
      }

      id = R.id.whowhen;
      TextView whowhen = ViewBindings.findChildViewById(rootView, id);
      if (whowhen == null) {
        break missingId;
      }

      // The root must be a FrameLayout, otherwise this cast fails after all four lookups have
      // already succeeded.
      return new ItemTodoBinding((FrameLayout) rootView, check, from, what, whowhen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
