/*
 * Binds the widget_record layout, whose root is a LinearLayout, to an icon, a chronometer, two
 * text views and the root itself. bind looks up w_icon, w_sub, w_timer and w_title by id, throwing
 * on the first missing one. It takes wRoot straight from the view it was given rather than
 * searching for it. inflate creates the tree and hands it to bind.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanbevan.app.R;

public final class WidgetRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView wIcon;

  /**
   * Refers to the same object as rootView and getRoot, so no lookup is needed and none can fail
   * for it.
   */
  @NonNull
  public final LinearLayout wRoot;

  @NonNull
  public final TextView wSub;

  @NonNull
  public final Chronometer wTimer;

  @NonNull
  public final TextView wTitle;

  private WidgetRecordBinding(@NonNull LinearLayout rootView, @NonNull ImageView wIcon,
      @NonNull LinearLayout wRoot, @NonNull TextView wSub, @NonNull Chronometer wTimer,
      @NonNull TextView wTitle) {
    this.rootView = rootView;
    this.wIcon = wIcon;
    this.wRoot = wRoot;
    this.wSub = wSub;
    this.wTimer = wTimer;
    this.wTitle = wTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, supplies layout params only; attaching waits for the attachToParent check,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetRecordBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.w_icon;
      ImageView wIcon = ViewBindings.findChildViewById(rootView, id);
      if (wIcon == null) {
        break missingId;
      }

      // The root itself is used instead of a searched child, so this step cannot break out and
      // leaves id at R.id.w_icon; it throws ClassCastException if the root is not a LinearLayout.
      LinearLayout wRoot = (LinearLayout) rootView;

      id = R.id.w_sub;
      TextView wSub = ViewBindings.findChildViewById(rootView, id);
      if (wSub == null) {
        break missingId;
      }

      id = R.id.w_timer;
      Chronometer wTimer = ViewBindings.findChildViewById(rootView, id);
      if (wTimer == null) {
        break missingId;
      }

      id = R.id.w_title;
      TextView wTitle = ViewBindings.findChildViewById(rootView, id);
      if (wTitle == null) {
        break missingId;
      }

      // Passes the same LinearLayout twice, once as rootView and once as wRoot, so both fields
      // always point at one view.
      return new WidgetRecordBinding((LinearLayout) rootView, wIcon, wRoot, wSub, wTimer, wTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
