/*
 * Binds the activity_todos layout, which holds a back button, a ChipGroup with three chips, a
 * ListView, a loading container and two text views. inflate creates the tree and delegates to
 * bind. bind looks up the ten children by ID in a fixed order, throws on the first one that is
 * absent, and hands the rest to the private constructor. The resulting fields are final, so one
 * instance stays tied to one inflated tree; a new inflate produces a new instance.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.lanbevan.app.R;

public final class ActivityTodosBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * The three chips and their group are separate fields. bind finds each one by its own ID below
   * the root, not through the ChipGroup, so a chip must carry its ID wherever it sits in the tree.
   */
  @NonNull
  public final Chip chipAll;

  @NonNull
  public final Chip chipDone;

  @NonNull
  public final Chip chipOpen;

  @NonNull
  public final ChipGroup chips;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView hint;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView sub;

  private ActivityTodosBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Chip chipAll, @NonNull Chip chipDone, @NonNull Chip chipOpen,
      @NonNull ChipGroup chips, @NonNull LinearLayout header, @NonNull TextView hint,
      @NonNull ListView list, @NonNull LinearLayout loading, @NonNull TextView sub) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.chipAll = chipAll;
    this.chipDone = chipDone;
    this.chipOpen = chipOpen;
    this.chips = chips;
    this.header = header;
    this.hint = hint;
    this.list = list;
    this.loading = loading;
    this.sub = sub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the bound root, typed as LinearLayout because bind refuses any other root type.
    return rootView;
  }

  @NonNull
  public static ActivityTodosBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment. The caller is left to put the returned root on
    // screen.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTodosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the parent, if given, only supplies layout parameters. The
    // manual addView below needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_todos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTodosBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its ID, which is then reported.
    int id;
    missingId: {
      id = R.id.btnBack;
      // Order decides what is reported. If both btnBack and list are absent, the block breaks here
      // at btnBack, and the message names btnBack, never list.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.chipAll;
      Chip chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chipDone;
      Chip chipDone = ViewBindings.findChildViewById(rootView, id);
      if (chipDone == null) {
        break missingId;
      }

      id = R.id.chipOpen;
      Chip chipOpen = ViewBindings.findChildViewById(rootView, id);
      if (chipOpen == null) {
        break missingId;
      }

      id = R.id.chips;
      // ChipGroup is checked after its chips, so a layout missing both a chip and the group
      // reports the chip.
      ChipGroup chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      // This runs only when all ten children were found. The root must be a LinearLayout, or the
      // cast throws ClassCastException.
      return new ActivityTodosBinding((LinearLayout) rootView, btnBack, chipAll, chipDone, chipOpen,
          chips, header, hint, list, loading, sub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException, not a null result, keeps the @NonNull return of bind true for every
    // caller that gets a value back.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
