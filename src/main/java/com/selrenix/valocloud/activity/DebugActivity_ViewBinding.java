/*
 * Wires DebugActivity's eight button fields to views in a layout and routes their clicks to
 * DebugActivity.onClick, then undoes that wiring in unbind. The constructor looks up each required
 * view by id and casts it to Button. It stores the view both in the target's field and in a
 * private view field, then attaches a debouncing listener that forwards to onClick. unbind clears
 * the target's fields, then uses the private view fields to detach the listeners; it works once,
 * and a second call throws IllegalStateException.
 */
package com.selrenix.valocloud.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.selrenix.valocloud.R;

public class DebugActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared first in unbind; null means unbinding has already happened.
   */
  private DebugActivity target;

  /**
   * Private references to each button, kept so unbind can still remove listeners after the
   * target's own fields are nulled.
   */
  private View view7f090063;
  private View view7f090064;
  private View view7f090067;
  private View view7f09006a;
  private View view7f090066;
  private View view7f090069;
  private View view7f090065;
  private View view7f090068;

  @UiThread
  public DebugActivity_ViewBinding(DebugActivity target) {
    // Searches the window's decor view, so the activity's content view must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DebugActivity_ViewBinding(final DebugActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, naming the field and method from this text, if the id is not under
    // source, so all eight buttons must exist in the layout.
    view = Utils.findRequiredView(source, R.id.b_connect, "field 'mButtonConnect' and method 'onClick'");
    // castView checks that the found view is a Button before it goes into the target's field.
    target.mButtonConnect = Utils.castView(view, R.id.b_connect, "field 'mButtonConnect'", Button.class);
    view7f090063 = view;
    // The anonymous listener captures target; DebouncingOnClickListener drops repeat clicks that
    // arrive before its pending reset runs, so a quick double tap triggers one action.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.b_disconnect, "field 'mButtonDisconnect' and method 'onClick'");
    target.mButtonDisconnect = Utils.castView(view, R.id.b_disconnect, "field 'mButtonDisconnect'", Button.class);
    view7f090064 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.b_join_pref, "field 'mButtonJoinPref' and method 'onClick'");
    target.mButtonJoinPref = Utils.castView(view, R.id.b_join_pref, "field 'mButtonJoinPref'", Button.class);
    view7f090067 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.b_leave_pref, "field 'mButtonLeavePref' and method 'onClick'");
    target.mButtonLeavePref = Utils.castView(view, R.id.b_leave_pref, "field 'mButtonLeavePref'", Button.class);
    view7f09006a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.b_join_node, "field 'mButtonJoinNode' and method 'onClick'");
    target.mButtonJoinNode = Utils.castView(view, R.id.b_join_node, "field 'mButtonJoinNode'", Button.class);
    view7f090066 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.b_leave_node, "field 'mButtonLeaveNode' and method 'onClick'");
    target.mButtonLeaveNode = Utils.castView(view, R.id.b_leave_node, "field 'mButtonLeaveNode'", Button.class);
    view7f090069 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.b_join_bin, "field 'mButtonJoinBin' and method 'onClick'");
    target.mButtonJoinBin = Utils.castView(view, R.id.b_join_bin, "field 'mButtonJoinBin'", Button.class);
    view7f090065 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.b_leave_bin, "field 'mButtonLeaveBin' and method 'onClick'");
    target.mButtonLeaveBin = Utils.castView(view, R.id.b_leave_bin, "field 'mButtonLeaveBin'", Button.class);
    view7f090068 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DebugActivity target = this.target;
    // Guards against a second call, since the fields below would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the rest so that a repeated call hits the guard above.
    this.target = null;

    // Nulls the target's button fields so the activity no longer refers to the bound views.
    target.mButtonConnect = null;
    target.mButtonDisconnect = null;
    target.mButtonJoinPref = null;
    target.mButtonLeavePref = null;
    target.mButtonJoinNode = null;
    target.mButtonLeaveNode = null;
    target.mButtonJoinBin = null;
    target.mButtonLeaveBin = null;

    // Removing each listener drops the view's reference, through the captured target, back to the
    // activity; the private field is then cleared too.
    view7f090063.setOnClickListener(null);
    view7f090063 = null;
    view7f090064.setOnClickListener(null);
    view7f090064 = null;
    view7f090067.setOnClickListener(null);
    view7f090067 = null;
    view7f09006a.setOnClickListener(null);
    view7f09006a = null;
    view7f090066.setOnClickListener(null);
    view7f090066 = null;
    view7f090069.setOnClickListener(null);
    view7f090069 = null;
    view7f090065.setOnClickListener(null);
    view7f090065 = null;
    view7f090068.setOnClickListener(null);
    view7f090068 = null;
  }
}
