/*
 * Binds the fragment_me layout, whose root is a ScrollView rather than a LinearLayout. Below the
 * root it holds fourteen LinearLayout rows, one MaterialSwitch and nine TextViews, twenty-four
 * required views in all. inflate builds the tree and calls bind. bind looks up the views in a
 * fixed order: the rows first, then the switch, then the text views. It throws at the first absent
 * view, or else passes all of them, plus the root, to the private constructor. Each field is final
 * and refers into that single inflated tree.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.lanbevan.app.R;

/**
 * Instances exist only through bind, since the constructor is private. Code holding a
 * FragmentMeBinding can therefore rely on all twenty-four fields being non-null views of the
 * declared types.
 */
public final class FragmentMeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The fourteen row fields, rowAccount through rowWidget, are all declared as LinearLayout.
   * bind's lookups therefore require each of those IDs to belong to a LinearLayout or one of its
   * subclasses.
   */
  @NonNull
  public final LinearLayout rowAccount;

  @NonNull
  public final LinearLayout rowAppSettings;

  @NonNull
  public final LinearLayout rowBattery;

  @NonNull
  public final LinearLayout rowCache;

  @NonNull
  public final LinearLayout rowLogout;

  @NonNull
  public final LinearLayout rowMic;

  @NonNull
  public final LinearLayout rowNotif;

  @NonNull
  public final LinearLayout rowPrivacy;

  @NonNull
  public final LinearLayout rowQuick;

  @NonNull
  public final LinearLayout rowServer;

  @NonNull
  public final LinearLayout rowSource;

  @NonNull
  public final LinearLayout rowTile;

  @NonNull
  public final LinearLayout rowTodos;

  @NonNull
  public final LinearLayout rowWidget;

  /**
   * The only MaterialSwitch in this binding. Its lookup comes after every row, so if the switch
   * and any row are both missing, the row is the one reported.
   */
  @NonNull
  public final MaterialSwitch swQuick;

  /**
   * The nine TextView fields, valAccount through valVersion, are looked up last. A missing text
   * view is reported only when every row and the switch were found.
   */
  @NonNull
  public final TextView valAccount;

  @NonNull
  public final TextView valAccountSub;

  @NonNull
  public final TextView valBattery;

  @NonNull
  public final TextView valCache;

  @NonNull
  public final TextView valMic;

  @NonNull
  public final TextView valNotif;

  @NonNull
  public final TextView valServer;

  @NonNull
  public final TextView valSource;

  @NonNull
  public final TextView valVersion;

  /**
   * The constructor takes the root and then twenty-four views in the same order as the fields. The
   * call in bind must pass them in exactly that order. Most arguments share the type LinearLayout
   * or TextView, so swapping two of the same type would still compile but would put views into the
   * wrong fields.
   */
  private FragmentMeBinding(@NonNull ScrollView rootView, @NonNull LinearLayout rowAccount,
      @NonNull LinearLayout rowAppSettings, @NonNull LinearLayout rowBattery,
      @NonNull LinearLayout rowCache, @NonNull LinearLayout rowLogout,
      @NonNull LinearLayout rowMic, @NonNull LinearLayout rowNotif, @NonNull LinearLayout rowPrivacy,
      @NonNull LinearLayout rowQuick, @NonNull LinearLayout rowServer,
      @NonNull LinearLayout rowSource, @NonNull LinearLayout rowTile, @NonNull LinearLayout rowTodos,
      @NonNull LinearLayout rowWidget, @NonNull MaterialSwitch swQuick,
      @NonNull TextView valAccount, @NonNull TextView valAccountSub, @NonNull TextView valBattery,
      @NonNull TextView valCache, @NonNull TextView valMic, @NonNull TextView valNotif,
      @NonNull TextView valServer, @NonNull TextView valSource, @NonNull TextView valVersion) {
    this.rootView = rootView;
    this.rowAccount = rowAccount;
    this.rowAppSettings = rowAppSettings;
    this.rowBattery = rowBattery;
    this.rowCache = rowCache;
    this.rowLogout = rowLogout;
    this.rowMic = rowMic;
    this.rowNotif = rowNotif;
    this.rowPrivacy = rowPrivacy;
    this.rowQuick = rowQuick;
    this.rowServer = rowServer;
    this.rowSource = rowSource;
    this.rowTile = rowTile;
    this.rowTodos = rowTodos;
    this.rowWidget = rowWidget;
    this.swQuick = swQuick;
    this.valAccount = valAccount;
    this.valAccountSub = valAccountSub;
    this.valBattery = valBattery;
    this.valCache = valCache;
    this.valMic = valMic;
    this.valNotif = valNotif;
    this.valServer = valServer;
    this.valSource = valSource;
    this.valVersion = valVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment. The ScrollView's own layout_ attributes have no
    // container to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and attaching is done manually below. A caller that
    // passes attachToParent as true must also pass a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.fragment_me, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMeBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its ID, which is then reported.
    int id;
    missingId: {
      // Each lookup searches below the root, not the root itself. The generic result is cast at
      // the assignment, so a matching ID on a view of another class throws ClassCastException.
      id = R.id.rowAccount;
      LinearLayout rowAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowAccount == null) {
        break missingId;
      }

      id = R.id.rowAppSettings;
      LinearLayout rowAppSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowAppSettings == null) {
        break missingId;
      }

      id = R.id.rowBattery;
      LinearLayout rowBattery = ViewBindings.findChildViewById(rootView, id);
      if (rowBattery == null) {
        break missingId;
      }

      id = R.id.rowCache;
      LinearLayout rowCache = ViewBindings.findChildViewById(rootView, id);
      if (rowCache == null) {
        break missingId;
      }

      id = R.id.rowLogout;
      LinearLayout rowLogout = ViewBindings.findChildViewById(rootView, id);
      if (rowLogout == null) {
        break missingId;
      }

      id = R.id.rowMic;
      LinearLayout rowMic = ViewBindings.findChildViewById(rootView, id);
      if (rowMic == null) {
        break missingId;
      }

      id = R.id.rowNotif;
      LinearLayout rowNotif = ViewBindings.findChildViewById(rootView, id);
      if (rowNotif == null) {
        break missingId;
      }

      id = R.id.rowPrivacy;
      LinearLayout rowPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacy == null) {
        break missingId;
      }

      id = R.id.rowQuick;
      LinearLayout rowQuick = ViewBindings.findChildViewById(rootView, id);
      if (rowQuick == null) {
        break missingId;
      }

      id = R.id.rowServer;
      LinearLayout rowServer = ViewBindings.findChildViewById(rootView, id);
      if (rowServer == null) {
        break missingId;
      }

      id = R.id.rowSource;
      LinearLayout rowSource = ViewBindings.findChildViewById(rootView, id);
      if (rowSource == null) {
        break missingId;
      }

      id = R.id.rowTile;
      LinearLayout rowTile = ViewBindings.findChildViewById(rootView, id);
      if (rowTile == null) {
        break missingId;
      }

      id = R.id.rowTodos;
      LinearLayout rowTodos = ViewBindings.findChildViewById(rootView, id);
      if (rowTodos == null) {
        break missingId;
      }

      id = R.id.rowWidget;
      LinearLayout rowWidget = ViewBindings.findChildViewById(rootView, id);
      if (rowWidget == null) {
        break missingId;
      }

      id = R.id.swQuick;
      // The switch is typed as MaterialSwitch, so a plain Switch carrying this ID fails the cast
      // instead of binding.
      MaterialSwitch swQuick = ViewBindings.findChildViewById(rootView, id);
      if (swQuick == null) {
        break missingId;
      }

      id = R.id.valAccount;
      // From here the nine text views are checked. For example, if valCache and valServer are both
      // absent, the block breaks at valCache, because it comes first, and only that name is
      // reported.
      TextView valAccount = ViewBindings.findChildViewById(rootView, id);
      if (valAccount == null) {
        break missingId;
      }

      id = R.id.valAccountSub;
      TextView valAccountSub = ViewBindings.findChildViewById(rootView, id);
      if (valAccountSub == null) {
        break missingId;
      }

      id = R.id.valBattery;
      TextView valBattery = ViewBindings.findChildViewById(rootView, id);
      if (valBattery == null) {
        break missingId;
      }

      id = R.id.valCache;
      TextView valCache = ViewBindings.findChildViewById(rootView, id);
      if (valCache == null) {
        break missingId;
      }

      id = R.id.valMic;
      TextView valMic = ViewBindings.findChildViewById(rootView, id);
      if (valMic == null) {
        break missingId;
      }

      id = R.id.valNotif;
      TextView valNotif = ViewBindings.findChildViewById(rootView, id);
      if (valNotif == null) {
        break missingId;
      }

      id = R.id.valServer;
      TextView valServer = ViewBindings.findChildViewById(rootView, id);
      if (valServer == null) {
        break missingId;
      }

      id = R.id.valSource;
      TextView valSource = ViewBindings.findChildViewById(rootView, id);
      if (valSource == null) {
        break missingId;
      }

      id = R.id.valVersion;
      TextView valVersion = ViewBindings.findChildViewById(rootView, id);
      if (valVersion == null) {
        break missingId;
      }

      // This is reached only after all twenty-four lookups succeed. The cast then requires the
      // root to be a ScrollView, or it throws ClassCastException.
      return new FragmentMeBinding((ScrollView) rootView, rowAccount, rowAppSettings, rowBattery,
          rowCache, rowLogout, rowMic, rowNotif, rowPrivacy, rowQuick, rowServer, rowSource,
          rowTile, rowTodos, rowWidget, swQuick, valAccount, valAccountSub, valBattery, valCache,
          valMic, valNotif, valServer, valSource, valVersion);
    }
    // The name has the package:type/name form, for example "com.lanbevan.app:id/valVersion".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, keeps the @NonNull contract of bind. The message
    // carries a single resource name, so a layout missing several views needs repeated runs to
    // reveal them all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
