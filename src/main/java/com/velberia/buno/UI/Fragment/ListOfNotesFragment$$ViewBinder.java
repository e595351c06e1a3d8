/*
 * Fills the list fragment's recycler view, empty-state layout and progress view fields from a view
 * source, and nulls them on unbind.
 */
package com.velberia.buno.UI.Fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.velberia.buno.R;
import com.rey.material.widget.ProgressView;

public class ListOfNotesFragment$$ViewBinder<T extends ListOfNotesFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a layout lacking any of the three ids fails here and the error
   * names the quoted field.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.empty_view, "field 'emptyView'");
    view = finder.findRequiredView(source, R.id.circularProgress, "field 'circularProgressView'");
    target.circularProgressView = finder.castView(view, R.id.circularProgress, "field 'circularProgressView'");
  }

  /**
   * Leaves the fragment holding no references to the three views.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.emptyView = null;
    target.circularProgressView = null;
  }
}
