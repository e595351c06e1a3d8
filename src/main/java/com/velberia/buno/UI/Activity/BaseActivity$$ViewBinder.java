package com.velberia.buno.UI.Activity;

import butterknife.ButterKnife;

/**
 * BaseActivity binds no views itself; the screens' binders extend this one.
 */
public class BaseActivity$$ViewBinder<T extends com.velberia.buno.UI.Activity.BaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
  }

  @Override public void unbind(T target) {
  }
}
