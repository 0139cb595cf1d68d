/*
 * Connects AboutFragment's logo ImageView to its field and its clicks to onLogoClick, and undoes
 * both in unbind. The bound view is kept in view2131231043 so unbind can detach its listener.
 */
package com.selrenix.valocloud.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.selrenix.valocloud.R;

public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  private View view2131231043;

  /**
   * Throws if the layout lacks logoImageView. Taps pass through ButterKnife's
   * DebouncingOnClickListener before reaching onLogoClick.
   */
  @UiThread
  public AboutFragment_ViewBinding(final AboutFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.logoImageView, "field 'logoImageView' and method 'onLogoClick'");
    target.logoImageView = Utils.castView(view, R.id.logoImageView, "field 'logoImageView'", ImageView.class);
    view2131231043 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogoClick(p0);
      }
    });
  }

  /**
   * A second call throws. Clearing the field and the listener drops the references between view
   * and fragment.
   */
  @Override
  @CallSuper
  public void unbind() {
    AboutFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logoImageView = null;

    view2131231043.setOnClickListener(null);
    view2131231043 = null;

  }
}
