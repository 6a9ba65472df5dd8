/*
 * Binds the fragment_notes layout: two MaterialButtons, a ListView, three TextViews and a
 * LinearLayout, all inside a LinearLayout root. inflate creates the tree and passes the root to
 * bind. bind looks up the seven children in a fixed order and throws at the first one that is
 * missing. Otherwise it stores all of them in final fields through the private constructor, so
 * every field of a returned binding is non-null.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanbevan.app.R;

public final class FragmentNotesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnImport;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView netHint;

  @NonNull
  public final LinearLayout todoEntry;

  @NonNull
  public final TextView todoEntrySub;

  private FragmentNotesBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnImport,
      @NonNull MaterialButton btnRefresh, @NonNull TextView empty, @NonNull ListView list,
      @NonNull TextView netHint, @NonNull LinearLayout todoEntry, @NonNull TextView todoEntrySub) {
    this.rootView = rootView;
    this.btnImport = btnImport;
    this.btnRefresh = btnRefresh;
    this.empty = empty;
    this.list = list;
    this.netHint = netHint;
    this.todoEntry = todoEntry;
    this.todoEntrySub = todoEntrySub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the bound root as a LinearLayout. This type is guaranteed because bind casts the
    // root before constructing.
    return rootView;
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, leaving the caller to place the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; a given parent only supplies layout parameters for the root.
    // When attachToParent is true, parent must be non-null, or the addView below throws.
    View root = inflater.inflate(R.layout.fragment_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotesBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its ID, which is then reported.
    int id;
    missingId: {
      id = R.id.btnImport;
      // Lookups search below the root and cast to the declared type at assignment. A view with
      // this ID that is not a MaterialButton therefore throws ClassCastException rather than being
      // reported as missing.
      MaterialButton btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.netHint;
      TextView netHint = ViewBindings.findChildViewById(rootView, id);
      if (netHint == null) {
        break missingId;
      }

      id = R.id.todoEntry;
      LinearLayout todoEntry = ViewBindings.findChildViewById(rootView, id);
      if (todoEntry == null) {
        break missingId;
      }

      id = R.id.todoEntrySub;
      TextView todoEntrySub = ViewBindings.findChildViewById(rootView, id);
      if (todoEntrySub == null) {
        break missingId;
      }

      // This runs only when all seven children were found. The root must be a LinearLayout, or the
      // cast throws ClassCastException.
      return new FragmentNotesBinding((LinearLayout) rootView, btnImport, btnRefresh, empty, list,
          netHint, todoEntry, todoEntrySub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing ID is named. For example, if empty and netHint are both absent, the
    // message names empty, because it is looked up earlier.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
