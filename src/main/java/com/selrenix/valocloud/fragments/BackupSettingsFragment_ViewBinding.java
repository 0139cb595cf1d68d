/*
 * Sets and clears the view fields of BackupSettingsFragment, which are protected so this
 * same-package class can write them. The constructor looks up each view by id in the inflated
 * source and casts it to its field's type. unbind sets all six fields back to null, which the
 * fragment's null checks depend on once the view is gone.
 */
package com.selrenix.valocloud.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selrenix.valocloud.R;

public class BackupSettingsFragment_ViewBinding implements Unbinder {
  private BackupSettingsFragment target;

  @UiThread
  public BackupSettingsFragment_ViewBinding(BackupSettingsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type.
    target.devicePictureImageView = Utils.findRequiredViewAsType(source, R.id.deviceStatusImage, "field 'devicePictureImageView'", ImageView.class);
    target.deviceNameTextView = Utils.findRequiredViewAsType(source, R.id.title, "field 'deviceNameTextView'", TextView.class);
    target.backupStatusStrTextView = Utils.findRequiredViewAsType(source, R.id.backup_status_string, "field 'backupStatusStrTextView'", TextView.class);
    target.backupDateStrTextView = Utils.findRequiredViewAsType(source, R.id.backup_date_string, "field 'backupDateStrTextView'", TextView.class);
    target.backupInfoStrTextView = Utils.findRequiredViewAsType(source, R.id.backup_info_string, "field 'backupInfoStrTextView'", TextView.class);
    target.switchPhotos = Utils.findRequiredViewAsType(source, R.id.switchBackupPhotos, "field 'switchPhotos'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BackupSettingsFragment target = this.target;
    // The target is cleared first, so a second unbind call throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.devicePictureImageView = null;
    target.deviceNameTextView = null;
    target.backupStatusStrTextView = null;
    target.backupDateStrTextView = null;
    target.backupInfoStrTextView = null;
    target.switchPhotos = null;
  }
}
