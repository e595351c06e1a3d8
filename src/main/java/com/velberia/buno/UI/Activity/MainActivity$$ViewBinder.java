/*
 * Copies views from the activity's layout into MainActivity's fields when bound, and sets the same
 * five fields back to null when unbound. In both directions the base binder handles the inherited
 * fields first. Every lookup is required, so a layout that lacks any of these ids makes binding
 * fail, and the message names the quoted field.
 */
package com.velberia.buno.UI.Activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.velberia.buno.R;
import com.velberia.buno.UI.Custom.SlidingUpPanelLayout;
import com.rey.material.widget.ProgressView;

public class MainActivity$$ViewBinder<T extends com.velberia.buno.UI.Activity.MainActivity> extends com.velberia.buno.UI.Activity.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The base binder runs first, so fields declared in BaseActivity are filled before these.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.sliding_layout, "field 'slidingUpPanelLayout'");
    target.slidingUpPanelLayout = finder.castView(view, R.id.sliding_layout, "field 'slidingUpPanelLayout'");
    view = finder.findRequiredView(source, R.id.sliding_drag_layout, "field 'slidingDragLayout'");
    // No cast here, because the field is typed as a plain View.
    target.slidingDragLayout = view;
    view = finder.findRequiredView(source, R.id.sync_bottom, "field 'syncBottom'");
    target.syncBottom = finder.castView(view, R.id.sync_bottom, "field 'syncBottom'");
    view = finder.findRequiredView(source, R.id.sync_text, "field 'syncText'");
    target.syncText = finder.castView(view, R.id.sync_text, "field 'syncText'");
    view = finder.findRequiredView(source, R.id.sync_progress, "field 'syncProgress'");
    target.syncProgress = finder.castView(view, R.id.sync_progress, "field 'syncProgress'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.slidingUpPanelLayout = null;
    target.slidingDragLayout = null;
    target.syncBottom = null;
    target.syncText = null;
    target.syncProgress = null;
  }
}
