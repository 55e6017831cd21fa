/*
 * Hosts an Android Dialog inside a Conductor controller. When the router creates the controller's
 * view, onCreateView asks the subclass for a dialog, shows it, and gives the router an empty
 * FrameLayout as a placeholder. Dismissing the dialog, whether by the user or through
 * dismissDialog, notifies the optional listener and pops this controller if it is still attached.
 * Destroying the view dismisses the dialog, which routes back through the same handler.
 */
package de.quaneza.mobile.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;

public abstract class DialogController extends Controller {
  /**
   * Optional; set by setDismissListener and read on every dismissal.
   */
  private DismissListener dismissListener;
  /**
   * Set only in onCreateView, so dismissDialog and onDestroyView depend on the view having been
   * created first.
   */
  private android.app.Dialog dialog;

  public DialogController() {
    super();
  }

  public DialogController(@Nullable final Bundle extras) {
    super(extras);
  }

  /**
   * Runs on every dismissal, whether from the user, dismissDialog or onDestroyView; the listener is notified
   * before the isAttached() check.
   */
  private void handleDismiss(final DialogInterface dialogInterface) {
    if (dismissListener != null) {
      dismissListener.onDismiss();
    }

    if (isAttached()) {
      getRouter().popController(this);
    }
  }

  public void dismissDialog() {
    dialog.dismiss();
  }

  /**
   * Adds this controller on top of the child router's back stack for the parent's root view, which
   * is cast to ViewGroup; showInContainer instead replaces the top controller.
   */
  public void pushTo(Controller parent) {
    // Does nothing when parent or parent.getView() is null.
    if (parent != null && parent.getView() != null) {
      ViewGroup container = (ViewGroup)parent.getView();
      parent.getChildRouter(container).pushController(RouterTransaction.with(this));
    }
  }

  /**
   * Returns this so the call can be chained after construction.
   */
  public DialogController setDismissListener(final DismissListener dismissListener) {
    this.dismissListener = dismissListener;
    return this;
  }

  public void showInParent(Controller parentController) {
    showInContainer(parentController, (ViewGroup)parentController.getView());
  }

  public void showInContainer(Controller parentController, ViewGroup container) {
    parentController.getChildRouter(container).replaceTopController(RouterTransaction.with(this));
  }

  protected abstract Dialog createDialog(@NonNull LayoutInflater inflater);

  @NonNull
  @Override
  protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {

    this.dialog = createDialog(inflater);
    // Registered before show() so that every dismissal reaches handleDismiss.
    dialog.setOnDismissListener(this::handleDismiss);
    dialog.show();

    // The dialog draws in its own window, and the router only needs some view to attach, so an
    // empty FrameLayout serves as the placeholder.
    return new FrameLayout(container.getContext());
  }

  @Override
  protected void onDestroyView(@NonNull View view) {
    dialog.dismiss();
  }

  public interface DismissListener {
    void onDismiss();
  }
}
