/*
 * Inflates the activity_main layout and keeps typed references to its five required child views,
 * so callers use fields instead of repeated lookups. Callers get an instance only through inflate
 * or bind. inflate builds the view tree and hands its root to bind, which finds each child, throws
 * if any is absent, and passes them all to the private constructor. Every field is final and set
 * once there.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanbevan.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout fragments;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final BottomNavigationView nav;

  @NonNull
  public final TextView sub;

  @NonNull
  public final TextView title;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout fragments,
      @NonNull LinearLayout header, @NonNull BottomNavigationView nav, @NonNull TextView sub,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.fragments = fragments;
    this.header = header;
    this.nav = nav;
    this.sub = sub;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach; passing parent only lets the root's layout parameters
    // be built for that container. Attaching happens just below, so when attachToParent is true,
    // parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its ID, which is then reported.
    int id;
    missingId: {
      id = R.id.fragments;
      // Each lookup searches below the root, not the root itself. The generic result is cast to
      // the variable's type, so a view with this ID but another class throws ClassCastException
      // instead of breaking out.
      FrameLayout fragments = ViewBindings.findChildViewById(rootView, id);
      if (fragments == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.nav;
      BottomNavigationView nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; any other root type throws ClassCastException
      // here, even after all five children were found.
      return new ActivityMainBinding((LinearLayout) rootView, fragments, header, nav, sub, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
