/*
 * Inflates the activity_auth layout and hands its views out as typed final fields, so callers can
 * use, for example, username or btnSubmit without their own findViewById calls. Both inflate
 * overloads end in bind, which looks up every required child by id and calls the private
 * constructor only when all of them are found. A layout that lacks any of them makes bind throw
 * instead of returning a partly filled binding. getRoot returns the LinearLayout that bind
 * received, which must be the layout's root.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanbevan.app.R;

public final class ActivityAuthBinding implements ViewBinding {
  /**
   * The layout root, kept private and exposed only through getRoot; it is the same view that was
   * passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottom;

  @NonNull
  public final MaterialButton btnSkip;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final TextView btnSwitch;

  @NonNull
  public final EditText display;

  @NonNull
  public final TextView displayLabel;

  @NonNull
  public final TextView error;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView hint;

  @NonNull
  public final EditText password;

  @NonNull
  public final LinearLayout rowServer;

  @NonNull
  public final TextView sub;

  @NonNull
  public final EditText username;

  @NonNull
  public final TextView valServer;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before calling this.
   */
  private ActivityAuthBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottom,
      @NonNull MaterialButton btnSkip, @NonNull MaterialButton btnSubmit,
      @NonNull TextView btnSwitch, @NonNull EditText display, @NonNull TextView displayLabel,
      @NonNull TextView error, @NonNull LinearLayout header, @NonNull TextView hint,
      @NonNull EditText password, @NonNull LinearLayout rowServer, @NonNull TextView sub,
      @NonNull EditText username, @NonNull TextView valServer) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.btnSkip = btnSkip;
    this.btnSubmit = btnSubmit;
    this.btnSwitch = btnSwitch;
    this.display = display;
    this.displayLabel = displayLabel;
    this.error = error;
    this.header = header;
    this.hint = hint;
    this.password = password;
    this.rowServer = rowServer;
    this.sub = sub;
    this.username = username;
    this.valServer = valServer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root is attached nowhere and gets no layout parameters from a
    // parent, so the caller must place getRoot itself, for example as the activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the layout's own root rather than
    // parent, and bind needs that root. parent is still passed so the root gets layout parameters
    // that match it. When attachToParent is true, parent must be non-null, because addView is
    // called on it.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the error.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call to the error path
    // below. Lookups run in order, so only the first missing view is reported and the ones after
    // it are never searched.
    missingId: {
      id = R.id.bottom;
      LinearLayout bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.btnSkip;
      MaterialButton btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.btnSwitch;
      TextView btnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitch == null) {
        break missingId;
      }

      id = R.id.display;
      EditText display = ViewBindings.findChildViewById(rootView, id);
      if (display == null) {
        break missingId;
      }

      id = R.id.displayLabel;
      TextView displayLabel = ViewBindings.findChildViewById(rootView, id);
      if (displayLabel == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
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

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.rowServer;
      LinearLayout rowServer = ViewBindings.findChildViewById(rootView, id);
      if (rowServer == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.valServer;
      TextView valServer = ViewBindings.findChildViewById(rootView, id);
      if (valServer == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded. The cast requires rootView to be a
      // LinearLayout; any other root type throws ClassCastException here.
      return new ActivityAuthBinding((LinearLayout) rootView, bottom, btnSkip, btnSubmit, btnSwitch,
          display, displayLabel, error, header, hint, password, rowServer, sub, username,
          valServer);
    }
    // Runs only after a break, when id holds the first view that was not found. For example, if
    // username is absent, id equals R.id.username and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
