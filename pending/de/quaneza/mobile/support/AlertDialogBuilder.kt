package de.quaneza.mobile.support

import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import d.c.a.c.e.b_2

/**
 * A dialog builder whose setters return this type and which can make links in the dialog message clickable.
 *
 * @param context The parent context the builder belongs to.
 * @param themeResId The theme resource used for the dialog.
 */
class AlertDialogBuilder @JvmOverloads constructor(context: Context, @StyleRes themeResId: Int = 0) : b_2(context, themeResId) {

  /**
   * Read only in O(), so it can be set before or after any other setter. The plain message
   * overrides leave it unchanged, so a value from an earlier setLinkifiedMessage call carries
   * over.
   */
  private var linkifyMessage = false

  /**
   * {@inheritDoc}
   */
  override fun O(): AlertDialog {
    val dialog = super.a()
    // An AlertDialog builds its content views only once it is created or shown, so show() runs
    // before the lookup below.
    dialog.show()

    // Make links in the message clickable
    if (linkifyMessage) {
      // The lookup can return null. Nothing is changed then, and the dialog is still returned.
      val textView = dialog.findViewById<TextView>(android.R.id.message)
      textView?.movementMethod = LinkMovementMethod.getInstance()
    }

    // Callers get a dialog that is already showing.
    return dialog
  }

  /**
   * {@inheritDoc}
   */
  override fun c(adapter: ListAdapter?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    // Each override only narrows the return type so chained calls keep this type. The cast throws
    // ClassCastException if the base call returns anything other than an AlertDialogBuilder.
    return super.c(adapter, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun d(cancelable: Boolean): AlertDialogBuilder {
    return super.d(cancelable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun e(cursor: Cursor?, listener: DialogInterface.OnClickListener?, labelColumn: String): AlertDialogBuilder {
    return super.e(cursor, listener, labelColumn) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun f(view: View?): AlertDialogBuilder {
    return super.f(view) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun g(resId: Int): AlertDialogBuilder {
    return super.g(resId) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun h(drawable: Drawable?): AlertDialogBuilder {
    return super.h(drawable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun i(resId: Int): AlertDialogBuilder {
    return super.i(resId) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun k(resId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.k(resId, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun l(sequences: Array<CharSequence>?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.l(sequences, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun m(resId: Int): AlertDialogBuilder {
    return super.m(resId) as AlertDialogBuilder
  }

  /**
   * Sets the message and whether links in it should be clickable.
   */
  fun setLinkifiedMessage(@StringRes resId: Int, linkify: Boolean): AlertDialogBuilder {
    // The flag is stored first. The call dispatches to the override in this class, so the result
    // is still this type.
    this.linkifyMessage = linkify
    return m(resId)
  }

  /**
   * {@inheritDoc}
   */
  override fun n(sequence: CharSequence?): AlertDialogBuilder {
    return super.n(sequence) as AlertDialogBuilder
  }

  /**
   * Sets the message and whether links in it should be clickable.
   */
  fun setLinkifiedMessage(sequence: CharSequence?, linkify: Boolean): AlertDialogBuilder {
    // Same as the resource variant. A null sequence is passed through with the flag already
    // stored.
    this.linkifyMessage = linkify
    return n(sequence)
  }

  /**
   * {@inheritDoc}
   */
  override fun o(resId: Int, checkedItems: BooleanArray?, listener: DialogInterface.OnMultiChoiceClickListener?): AlertDialogBuilder {
    return super.o(resId, checkedItems, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun p(cursor: Cursor?, isCheckedColumn: String, labelColumn: String, listener: DialogInterface.OnMultiChoiceClickListener?): AlertDialogBuilder {
    return super.p(cursor, isCheckedColumn, labelColumn, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun q(sequences: Array<CharSequence>?, checkedItems: BooleanArray?, listener: DialogInterface.OnMultiChoiceClickListener?): AlertDialogBuilder {
    return super.q(sequences, checkedItems, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun r(resId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.r(resId, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun s(sequence: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.s(sequence, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun t(drawable: Drawable?): AlertDialogBuilder {
    return super.t(drawable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun u(resId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.u(resId, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun v(sequence: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.v(sequence, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun w(drawable: Drawable?): AlertDialogBuilder {
    return super.w(drawable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun x(listener: DialogInterface.OnCancelListener?): AlertDialogBuilder {
    return super.x(listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun y(listener: DialogInterface.OnDismissListener?): AlertDialogBuilder {
    return super.y(listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun z(listener: AdapterView.OnItemSelectedListener?): AlertDialogBuilder {
    return super.z(listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun A(listener: DialogInterface.OnKeyListener?): AlertDialogBuilder {
    return super.A(listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun B(resId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.B(resId, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun C(sequence: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.C(sequence, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun D(drawable: Drawable?): AlertDialogBuilder {
    return super.D(drawable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun F(resId: Int, checkedItem: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.F(resId, checkedItem, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun G(cursor: Cursor?, checkedItem: Int, labelColumn: String, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.G(cursor, checkedItem, labelColumn, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun H(adapter: ListAdapter?, checkedItem: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.H(adapter, checkedItem, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun I(sequences: Array<CharSequence>?, checkedItem: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.I(sequences, checkedItem, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun J(resId: Int): AlertDialogBuilder {
    return super.J(resId) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun K(sequence: CharSequence?): AlertDialogBuilder {
    return super.K(sequence) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun L(resId: Int): AlertDialogBuilder {
    return super.L(resId) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun M(view: View?): AlertDialogBuilder {
    return super.M(view) as AlertDialogBuilder
  }

}
