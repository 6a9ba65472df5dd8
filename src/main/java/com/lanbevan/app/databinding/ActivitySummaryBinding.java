/*
 * Binds the activity_summary layout. inflate builds the view tree, and bind looks up eight
 * required child views, among them a WebView, two buttons and two LinearLayouts, storing each in a
 * final field. Lookups run in a fixed order and stop at the first absent view, so an incomplete
 * layout fails with one exception and never yields a binding holding nulls. The root, a
 * LinearLayout, is what getRoot returns, and every field refers to a view inside that one tree.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanbevan.app.R;

public final class ActivitySummaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView banner;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView hint;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView title;

  @NonNull
  public final WebView web;

  private ActivitySummaryBinding(@NonNull LinearLayout rootView, @NonNull TextView banner,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnCopy, @NonNull LinearLayout header,
      @NonNull TextView hint, @NonNull LinearLayout loading, @NonNull TextView title,
      @NonNull WebView web) {
    this.rootView = rootView;
    this.banner = banner;
    this.btnBack = btnBack;
    this.btnCopy = btnCopy;
    this.header = header;
    this.hint = hint;
    this.loading = loading;
    this.title = title;
    this.web = web;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment. The root's layout_ attributes then
    // have no container to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only shapes the root's layout parameters.
    // Adding to the parent is a separate step, and it requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySummaryBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its ID, which is then reported.
    int id;
    missingId: {
      id = R.id.banner;
      // The generic lookup casts its result to TextView at this assignment. A view that has this
      // ID but a different class throws ClassCastException rather than taking the missing-ID path.
      TextView banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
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

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // This is reached only after all eight lookups succeed. The cast then requires the root
      // itself to be a LinearLayout, or ClassCastException is thrown.
      return new ActivitySummaryBinding((LinearLayout) rootView, banner, btnBack, btnCopy, header,
          hint, loading, title, web);
    }
    // getResourceName gives the package:type/name form, for example "com.lanbevan.app:id/web".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
