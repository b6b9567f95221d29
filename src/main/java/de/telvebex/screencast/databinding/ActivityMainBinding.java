/*
 * Connects the views of the activity_main layout to typed fields: buttons, a card, chips and their
 * two chip groups, a settings container and several text views. Both inflate overloads produce a
 * root and pass it to bind. bind checks for all seventeen required children before it builds the
 * one immutable instance, so a binding with an absent child cannot exist. getRoot hands back the
 * ScrollView that contains the rest.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import de.telvebex.screencast.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot as a ScrollView rather than a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonCopy;

  @NonNull
  public final MaterialButton buttonFindTv;

  @NonNull
  public final MaterialButton buttonToggle;

  @NonNull
  public final MaterialCardView cardAddress;

  @NonNull
  public final Chip chipFhd;

  @NonNull
  public final Chip chipFps30;

  @NonNull
  public final Chip chipFps60;

  /**
   * The chip groups and their chips are bound as separate fields; nothing here links a chip to its
   * group or tracks which chip is checked.
   */
  @NonNull
  public final ChipGroup chipGroupFps;

  @NonNull
  public final ChipGroup chipGroupQuality;

  @NonNull
  public final Chip chipHd;

  @NonNull
  public final Chip chipSd;

  @NonNull
  public final LinearLayout groupSettings;

  @NonNull
  public final TextView textHint;

  @NonNull
  public final TextView textResolution;

  @NonNull
  public final TextView textUrl;

  @NonNull
  public final TextView textUrlTs;

  @NonNull
  public final TextView textViewers;

  /**
   * Private so that bind is the only way to build an instance; the parameters follow the
   * alphabetical order of the ids that bind checks.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonCopy, @NonNull MaterialButton buttonFindTv,
      @NonNull MaterialButton buttonToggle, @NonNull MaterialCardView cardAddress,
      @NonNull Chip chipFhd, @NonNull Chip chipFps30, @NonNull Chip chipFps60,
      @NonNull ChipGroup chipGroupFps, @NonNull ChipGroup chipGroupQuality, @NonNull Chip chipHd,
      @NonNull Chip chipSd, @NonNull LinearLayout groupSettings, @NonNull TextView textHint,
      @NonNull TextView textResolution, @NonNull TextView textUrl, @NonNull TextView textUrlTs,
      @NonNull TextView textViewers) {
    this.rootView = rootView;
    this.buttonCopy = buttonCopy;
    this.buttonFindTv = buttonFindTv;
    this.buttonToggle = buttonToggle;
    this.cardAddress = cardAddress;
    this.chipFhd = chipFhd;
    this.chipFps30 = chipFps30;
    this.chipFps60 = chipFps60;
    this.chipGroupFps = chipGroupFps;
    this.chipGroupQuality = chipGroupQuality;
    this.chipHd = chipHd;
    this.chipSd = chipSd;
    this.groupSettings = groupSettings;
    this.textHint = textHint;
    this.textResolution = textResolution;
    this.textUrl = textUrl;
    this.textUrlTs = textUrlTs;
    this.textViewers = textViewers;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the inflated ScrollView itself rather than the
    // parent. The parent only supplies layout params, and attaching happens below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, since it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and is reported by id.
    int id;
    // The labelled block lets each failed lookup jump straight to the error code below with id
    // still set, instead of nesting seventeen if statements. Lookups run in alphabetical id order,
    // so if chip_hd and text_url are both missing, only chip_hd is reported.
    missingId: {
      id = R.id.button_copy;
      MaterialButton buttonCopy = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopy == null) {
        break missingId;
      }

      id = R.id.button_find_tv;
      MaterialButton buttonFindTv = ViewBindings.findChildViewById(rootView, id);
      if (buttonFindTv == null) {
        break missingId;
      }

      id = R.id.button_toggle;
      MaterialButton buttonToggle = ViewBindings.findChildViewById(rootView, id);
      if (buttonToggle == null) {
        break missingId;
      }

      id = R.id.card_address;
      MaterialCardView cardAddress = ViewBindings.findChildViewById(rootView, id);
      if (cardAddress == null) {
        break missingId;
      }

      id = R.id.chip_fhd;
      Chip chipFhd = ViewBindings.findChildViewById(rootView, id);
      if (chipFhd == null) {
        break missingId;
      }

      id = R.id.chip_fps30;
      Chip chipFps30 = ViewBindings.findChildViewById(rootView, id);
      if (chipFps30 == null) {
        break missingId;
      }

      id = R.id.chip_fps60;
      Chip chipFps60 = ViewBindings.findChildViewById(rootView, id);
      if (chipFps60 == null) {
        break missingId;
      }

      id = R.id.chip_group_fps;
      ChipGroup chipGroupFps = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupFps == null) {
        break missingId;
      }

      id = R.id.chip_group_quality;
      ChipGroup chipGroupQuality = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupQuality == null) {
        break missingId;
      }

      id = R.id.chip_hd;
      Chip chipHd = ViewBindings.findChildViewById(rootView, id);
      if (chipHd == null) {
        break missingId;
      }

      id = R.id.chip_sd;
      Chip chipSd = ViewBindings.findChildViewById(rootView, id);
      if (chipSd == null) {
        break missingId;
      }

      id = R.id.group_settings;
      LinearLayout groupSettings = ViewBindings.findChildViewById(rootView, id);
      if (groupSettings == null) {
        break missingId;
      }

      id = R.id.text_hint;
      TextView textHint = ViewBindings.findChildViewById(rootView, id);
      if (textHint == null) {
        break missingId;
      }

      id = R.id.text_resolution;
      TextView textResolution = ViewBindings.findChildViewById(rootView, id);
      if (textResolution == null) {
        break missingId;
      }

      id = R.id.text_url;
      TextView textUrl = ViewBindings.findChildViewById(rootView, id);
      if (textUrl == null) {
        break missingId;
      }

      id = R.id.text_url_ts;
      TextView textUrlTs = ViewBindings.findChildViewById(rootView, id);
      if (textUrlTs == null) {
        break missingId;
      }

      id = R.id.text_viewers;
      TextView textViewers = ViewBindings.findChildViewById(rootView, id);
      if (textViewers == null) {
        break missingId;
      }

      // All seventeen lookups succeeded here; the cast requires the layout's root to be a
      // ScrollView and throws ClassCastException otherwise.
      return new ActivityMainBinding((ScrollView) rootView, buttonCopy, buttonFindTv, buttonToggle,
          cardAddress, chipFhd, chipFps30, chipFps60, chipGroupFps, chipGroupQuality, chipHd,
          chipSd, groupSettings, textHint, textResolution, textUrl, textUrlTs, textViewers);
    }
    // getResourceName gives the full name in package:type/entry form, such as
    // de.telvebex.screencast:id/text_viewers, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing at bind time means a missing child never shows up later as a null field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
