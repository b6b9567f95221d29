/*
 * Connects the views of the activity_device layout to typed fields so callers reach them without
 * their own lookups. Both inflate overloads end in bind, which finds all seven required children
 * before it builds the single immutable instance. A caller can also hand an already inflated root
 * straight to bind. getRoot returns the LinearLayout under which the other views were found.
 */
package de.telvebex.screencast.databinding;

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

import com.google.android.material.button.MaterialButton;

import de.telvebex.screencast.R;

public final class ActivityDeviceBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it with its concrete LinearLayout
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonDisconnect;

  @NonNull
  public final MaterialButton buttonSearch;

  @NonNull
  public final MaterialButton buttonSystemSettings;

  @NonNull
  public final LinearLayout deviceList;

  @NonNull
  public final ScrollView scrollLog;

  @NonNull
  public final TextView textEmpty;

  @NonNull
  public final TextView textLog;

  /**
   * Only bind calls this, after checking each child, so every field is non-null for the life of
   * the binding.
   */
  private ActivityDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonDisconnect, @NonNull MaterialButton buttonSearch,
      @NonNull MaterialButton buttonSystemSettings, @NonNull LinearLayout deviceList,
      @NonNull ScrollView scrollLog, @NonNull TextView textEmpty, @NonNull TextView textLog) {
    this.rootView = rootView;
    this.buttonDisconnect = buttonDisconnect;
    this.buttonSearch = buttonSearch;
    this.buttonSystemSettings = buttonSystemSettings;
    this.deviceList = deviceList;
    this.scrollLog = scrollLog;
    this.textEmpty = textEmpty;
    this.textLog = textLog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view and makes it return the layout's
    // own root, which bind needs. The parent still supplies layout params, and any attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.activity_device, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because the parent is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported by id.
    int id;
    missingId: {
      id = R.id.button_disconnect;
      MaterialButton buttonDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisconnect == null) {
        break missingId;
      }

      id = R.id.button_search;
      MaterialButton buttonSearch = ViewBindings.findChildViewById(rootView, id);
      if (buttonSearch == null) {
        break missingId;
      }

      id = R.id.button_system_settings;
      MaterialButton buttonSystemSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSystemSettings == null) {
        break missingId;
      }

      id = R.id.device_list;
      LinearLayout deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.scroll_log;
      ScrollView scrollLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollLog == null) {
        break missingId;
      }

      id = R.id.text_empty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      id = R.id.text_log;
      TextView textLog = ViewBindings.findChildViewById(rootView, id);
      if (textLog == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast requires the layout's root to be a
      // LinearLayout.
      return new ActivityDeviceBinding((LinearLayout) rootView, buttonDisconnect, buttonSearch,
          buttonSystemSettings, deviceList, scrollLog, textEmpty, textLog);
    }
    // id still holds the id whose lookup failed, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
