/*
 * Connects FeedbackActivity's views to its fields and click handlers after the base class binding,
 * and clears those fields again on unbind.
 */
package com.velberia.buno.UI.Activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.velberia.buno.R;

public class FeedbackActivity$$ViewBinder<T extends com.velberia.buno.UI.Activity.FeedbackActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails when the layout lacks the id, so each id here must exist in the
    // activity's layout.
    view = finder.findRequiredView(source, R.id.feedback_text, "field 'feedBackContent'");
    target.feedBackContent = finder.castView(view, R.id.feedback_text, "field 'feedBackContent'");
    view = finder.findRequiredView(source, R.id.feedback_button, "field 'feedbackButton' and method 'sendFeedback'");
    target.feedbackButton = finder.castView(view, R.id.feedback_button, "field 'feedbackButton'");
    // The debouncing listener drops a click that follows right after another, so a double tap does
    // not send feedback twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.sendFeedback();
      }
    });
    view = finder.findRequiredView(source, R.id.progress_circular_button, "field 'feedbackProgress'");
    target.feedbackProgress = finder.castView(view, R.id.progress_circular_button, "field 'feedbackProgress'");
    // The back button gets only a listener; it has no field.
    view = finder.findRequiredView(source, R.id.back_button, "method 'back'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Listeners set in bind stay on the views; only the field references are cleared.
    target.feedBackContent = null;
    target.feedbackButton = null;
    target.feedbackProgress = null;
  }
}
