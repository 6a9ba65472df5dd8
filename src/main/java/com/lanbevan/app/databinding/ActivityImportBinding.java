/*
 * Inflates activity_import and exposes its buttons, file list, progress row and text views as
 * typed fields for the import screen's code. Both inflate overloads finish in bind, which resolves
 * every required child by id in a fixed order and only then constructs the binding. The first
 * child it cannot find ends the search and produces a NullPointerException naming that id. getRoot
 * returns the LinearLayout root, the same view bind received.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanbevan.app.R;

public final class ActivityImportBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot; it is the view passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnImportOnly;

  @NonNull
  public final MaterialButton btnImportUpload;

  @NonNull
  public final TextView consentBlock;

  @NonNull
  public final LinearLayout fileList;

  @NonNull
  public final TextView formats;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final LinearLayout progressRow;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView summary;

  /**
   * Private: the only caller is bind, and only after all eleven child lookups returned non-null
   * views.
   */
  private ActivityImportBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnImportOnly,
      @NonNull MaterialButton btnImportUpload, @NonNull TextView consentBlock,
      @NonNull LinearLayout fileList, @NonNull TextView formats, @NonNull LinearLayout header,
      @NonNull LinearLayout progressRow, @NonNull TextView progressText,
      @NonNull TextView summary) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnCancel = btnCancel;
    this.btnImportOnly = btnImportOnly;
    this.btnImportUpload = btnImportUpload;
    this.consentBlock = consentBlock;
    this.fileList = fileList;
    this.formats = formats;
    this.header = header;
    this.progressRow = progressRow;
    this.progressText = progressText;
    this.summary = summary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImportBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent with attachToParent false leaves the returned root unattached, so the
    // caller must place getRoot itself, for example as the activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false here so that inflate returns the layout's root instead of parent,
    // which bind needs; parent still supplies layout parameters. The addView below runs only when
    // attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.activity_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImportBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the error.
    int id;
    // Every failed lookup breaks out to the code after this block with id naming that view.
    // Because the lookups run from bottomBar to summary, a layout missing both btnCancel and
    // summary reports btnCancel.
    missingId: {
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnImportOnly;
      MaterialButton btnImportOnly = ViewBindings.findChildViewById(rootView, id);
      if (btnImportOnly == null) {
        break missingId;
      }

      id = R.id.btnImportUpload;
      MaterialButton btnImportUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnImportUpload == null) {
        break missingId;
      }

      id = R.id.consentBlock;
      TextView consentBlock = ViewBindings.findChildViewById(rootView, id);
      if (consentBlock == null) {
        break missingId;
      }

      id = R.id.fileList;
      LinearLayout fileList = ViewBindings.findChildViewById(rootView, id);
      if (fileList == null) {
        break missingId;
      }

      id = R.id.formats;
      TextView formats = ViewBindings.findChildViewById(rootView, id);
      if (formats == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.progressRow;
      LinearLayout progressRow = ViewBindings.findChildViewById(rootView, id);
      if (progressRow == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // Reached only when no lookup failed; the cast throws ClassCastException if the root is not
      // a LinearLayout.
      return new ActivityImportBinding((LinearLayout) rootView, bottomBar, btnCancel, btnImportOnly,
          btnImportUpload, consentBlock, fileList, formats, header, progressRow, progressText,
          summary);
    }
    // getResourceName turns the int id into a name such as com.lanbevan.app:id/summary for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as an exception rather than a null field, so a binding is never
    // built with a null member.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
