/*
 * Holds typed references to the views of the fragment_record layout, whose outermost view is a
 * ScrollView. Both inflate overloads build the view tree and hand it to bind. bind looks up each
 * required child by id and either returns a binding holding all of them or throws, naming the
 * first id it could not find. A caller may also skip inflation and call bind on a tree it already
 * has. Once built, the binding only stores references, and every field is set once in the private
 * constructor.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanbevan.app.R;
import com.lanbevan.app.ui.LevelMeterView;

public final class FragmentRecordBinding implements ViewBinding {
  /**
   * The same view that bind received; getRoot hands it back so a caller can attach or return the
   * whole layout as one view.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnPause;

  @NonNull
  public final FrameLayout btnRec;

  @NonNull
  public final MaterialButton btnStop;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final LevelMeterView meter;

  @NonNull
  public final TextInputEditText projectNo;

  @NonNull
  public final TextInputLayout projectNoBox;

  @NonNull
  public final LinearLayout quickHint;

  @NonNull
  public final TextView recLabel;

  @NonNull
  public final TextView recStatus;

  @NonNull
  public final TextView recTimer;

  @NonNull
  public final TextView recTip;

  @NonNull
  public final TextView recWarn;

  /**
   * Private, so every instance comes from bind, which has already checked that none of these
   * thirteen views is null.
   */
  private FragmentRecordBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnPause,
      @NonNull FrameLayout btnRec, @NonNull MaterialButton btnStop, @NonNull LinearLayout controls,
      @NonNull LevelMeterView meter, @NonNull TextInputEditText projectNo,
      @NonNull TextInputLayout projectNoBox, @NonNull LinearLayout quickHint,
      @NonNull TextView recLabel, @NonNull TextView recStatus, @NonNull TextView recTimer,
      @NonNull TextView recTip, @NonNull TextView recWarn) {
    this.rootView = rootView;
    this.btnPause = btnPause;
    this.btnRec = btnRec;
    this.btnStop = btnStop;
    this.controls = controls;
    this.meter = meter;
    this.projectNo = projectNo;
    this.projectNoBox = projectNoBox;
    this.quickHint = quickHint;
    this.recLabel = recLabel;
    this.recStatus = recStatus;
    this.recTimer = recTimer;
    this.recTip = recTip;
    this.recWarn = recWarn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root gets no layout params from a container and is not attached
   * anywhere.
   */
  @NonNull
  public static FragmentRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false lets the inflater build layout params for the root from
    // the parent, and leaves adding it to the parent to the check below.
    View root = inflater.inflate(R.layout.fragment_record, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it; the
    // view is added before bind runs its lookups.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree, not only one from inflate: rootView must be a ScrollView, since it is
   * cast on success, and the thirteen ids are searched below it in field order.
   */
  @NonNull
  public static FragmentRecordBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // For example, if btnPause through controls are found but meter is missing, id holds
    // R.id.meter at the break, and projectNo and all later ids are never looked up.
    missingId: {
      id = R.id.btnPause;
      MaterialButton btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnRec;
      FrameLayout btnRec = ViewBindings.findChildViewById(rootView, id);
      if (btnRec == null) {
        break missingId;
      }

      id = R.id.btnStop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.meter;
      LevelMeterView meter = ViewBindings.findChildViewById(rootView, id);
      if (meter == null) {
        break missingId;
      }

      id = R.id.projectNo;
      TextInputEditText projectNo = ViewBindings.findChildViewById(rootView, id);
      if (projectNo == null) {
        break missingId;
      }

      id = R.id.projectNoBox;
      TextInputLayout projectNoBox = ViewBindings.findChildViewById(rootView, id);
      if (projectNoBox == null) {
        break missingId;
      }

      id = R.id.quickHint;
      LinearLayout quickHint = ViewBindings.findChildViewById(rootView, id);
      if (quickHint == null) {
        break missingId;
      }

      id = R.id.recLabel;
      TextView recLabel = ViewBindings.findChildViewById(rootView, id);
      if (recLabel == null) {
        break missingId;
      }

      id = R.id.recStatus;
      TextView recStatus = ViewBindings.findChildViewById(rootView, id);
      if (recStatus == null) {
        break missingId;
      }

      id = R.id.recTimer;
      TextView recTimer = ViewBindings.findChildViewById(rootView, id);
      if (recTimer == null) {
        break missingId;
      }

      id = R.id.recTip;
      TextView recTip = ViewBindings.findChildViewById(rootView, id);
      if (recTip == null) {
        break missingId;
      }

      id = R.id.recWarn;
      TextView recWarn = ViewBindings.findChildViewById(rootView, id);
      if (recWarn == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded; a rootView that is not a ScrollView
      // throws ClassCastException here instead of the missing-view error.
      return new FragmentRecordBinding((ScrollView) rootView, btnPause, btnRec, btnStop, controls,
          meter, projectNo, projectNoBox, quickHint, recLabel, recStatus, recTimer, recTip,
          recWarn);
    }
    // The message carries the resource name, such as "com.lanbevan.app:id/recWarn", instead of
    // the raw int id.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so a caller never receives a binding with an absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
