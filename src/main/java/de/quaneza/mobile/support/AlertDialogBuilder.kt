/*
 * Subclasses the Material dialog builder so that every setter returns AlertDialogBuilder, which
 * lets a chain of calls keep reaching setLinkifiedMessage and this class's show(). Each override
 * passes its arguments to the superclass and casts the result back to this type. The linkified
 * message setters store a flag and then go through the matching message override. show() reads
 * that flag only after the dialog is on screen, and then attaches a link movement method to the
 * message view.
 */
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A dialog builder whose setters return this type and which can make links in the dialog message clickable.
 *
 * @param context The parent context the builder belongs to.
 * @param themeResId The theme resource used for the dialog.
 */
class AlertDialogBuilder @JvmOverloads constructor(context: Context, @StyleRes themeResId: Int = 0) : MaterialAlertDialogBuilder(context, themeResId) {

  /**
   * Read only in show(), so it can be set before or after any other setter. The plain message
   * overrides leave it unchanged, so a value from an earlier setLinkifiedMessage call carries
   * over.
   */
  private var linkifyMessage = false

  /**
   * {@inheritDoc}
   */
  override fun show(): AlertDialog {
    // The dialog is built here from the state gathered by the setters, and super.show() is not
    // called, so this method alone creates and shows the dialog that it returns.
    val dialog = super.create()
    // Showing first is needed because AlertDialog installs its content views when it is first
    // shown; a findViewById before this point would find no message view, and the link handling
    // would silently be skipped.
    dialog.show()

    // Make links in the message clickable
    if (linkifyMessage) {
      // The lookup returns null when the dialog has no standard message view to find, and the safe
      // call below then does nothing instead of throwing.
      val textView = dialog.findViewById<TextView>(android.R.id.message)
      // LinkMovementMethod only acts on link spans that are already in the message text, so a
      // plain string with no spans shows nothing clickable even when the flag is true.
      textView?.movementMethod = LinkMovementMethod.getInstance()
    }

    // The dialog is returned so that callers can keep a handle to it, for example to dismiss it
    // later.
    return dialog
  }

  /**
   * {@inheritDoc}
   */
  override fun setAdapter(adapter: ListAdapter?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    // The cast succeeds because the superclass setters return the same builder instance; every
    // override below depends on this in the same way.
    return super.setAdapter(adapter, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setCancelable(cancelable: Boolean): AlertDialogBuilder {
    return super.setCancelable(cancelable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setCursor(cursor: Cursor?, listener: DialogInterface.OnClickListener?, labelColumn: String): AlertDialogBuilder {
    // labelColumn names the cursor column whose values become the visible item labels.
    return super.setCursor(cursor, listener, labelColumn) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setCustomTitle(view: View?): AlertDialogBuilder {
    // A custom title view takes the place of any title that setTitle sets.
    return super.setCustomTitle(view) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setIcon(resId: Int): AlertDialogBuilder {
    return super.setIcon(resId) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setIcon(drawable: Drawable?): AlertDialogBuilder {
    return super.setIcon(drawable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setIconAttribute(resId: Int): AlertDialogBuilder {
    return super.setIconAttribute(resId) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setItems(resId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setItems(resId, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setItems(sequences: Array<CharSequence>?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setItems(sequences, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setMessage(resId: Int): AlertDialogBuilder {
    // This leaves linkifyMessage as it was, so a message set here after setLinkifiedMessage(...,
    // true) still gets clickable links in show().
    return super.setMessage(resId) as AlertDialogBuilder
  }

  /**
   * Sets the message and whether links in it should be clickable.
   */
  fun setLinkifiedMessage(@StringRes resId: Int, linkify: Boolean): AlertDialogBuilder {
    // Passing false clears a true value left by an earlier call, so the last linkified call
    // decides the behaviour.
    this.linkifyMessage = linkify
    // This calls this class's own setMessage override rather than super, so the return value
    // already has this builder's type and needs no cast.
    return setMessage(resId)
  }

  /**
   * {@inheritDoc}
   */
  override fun setMessage(sequence: CharSequence?): AlertDialogBuilder {
    return super.setMessage(sequence) as AlertDialogBuilder
  }

  /**
   * Sets the message and whether links in it should be clickable.
   */
  fun setLinkifiedMessage(sequence: CharSequence?, linkify: Boolean): AlertDialogBuilder {
    this.linkifyMessage = linkify
    // A CharSequence such as a Spanned keeps its link spans here, which is what show() needs for
    // links to respond to taps.
    return setMessage(sequence)
  }

  /**
   * {@inheritDoc}
   */
  override fun setMultiChoiceItems(resId: Int, checkedItems: BooleanArray?, listener: DialogInterface.OnMultiChoiceClickListener?): AlertDialogBuilder {
    // checkedItems gives the starting checked state for each item, by position in the list.
    return super.setMultiChoiceItems(resId, checkedItems, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setMultiChoiceItems(cursor: Cursor?, isCheckedColumn: String, labelColumn: String, listener: DialogInterface.OnMultiChoiceClickListener?): AlertDialogBuilder {
    return super.setMultiChoiceItems(cursor, isCheckedColumn, labelColumn, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setMultiChoiceItems(sequences: Array<CharSequence>?, checkedItems: BooleanArray?, listener: DialogInterface.OnMultiChoiceClickListener?): AlertDialogBuilder {
    // The listener receives each check and uncheck along with the item position.
    return super.setMultiChoiceItems(sequences, checkedItems, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setNegativeButton(resId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setNegativeButton(resId, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setNegativeButton(sequence: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setNegativeButton(sequence, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setNegativeButtonIcon(drawable: Drawable?): AlertDialogBuilder {
    return super.setNegativeButtonIcon(drawable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setNeutralButton(resId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setNeutralButton(resId, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setNeutralButton(sequence: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setNeutralButton(sequence, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setNeutralButtonIcon(drawable: Drawable?): AlertDialogBuilder {
    return super.setNeutralButtonIcon(drawable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?): AlertDialogBuilder {
    return super.setOnCancelListener(listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): AlertDialogBuilder {
    return super.setOnDismissListener(listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setOnItemSelectedListener(listener: AdapterView.OnItemSelectedListener?): AlertDialogBuilder {
    return super.setOnItemSelectedListener(listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setOnKeyListener(listener: DialogInterface.OnKeyListener?): AlertDialogBuilder {
    return super.setOnKeyListener(listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setPositiveButton(resId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setPositiveButton(resId, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setPositiveButton(sequence: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setPositiveButton(sequence, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setPositiveButtonIcon(drawable: Drawable?): AlertDialogBuilder {
    return super.setPositiveButtonIcon(drawable) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setSingleChoiceItems(resId: Int, checkedItem: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    // checkedItem is the position shown as selected when the dialog opens.
    return super.setSingleChoiceItems(resId, checkedItem, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setSingleChoiceItems(cursor: Cursor?, checkedItem: Int, labelColumn: String, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    // labelColumn gives the text for each row, and checkedItem is the position selected at the
    // start.
    return super.setSingleChoiceItems(cursor, checkedItem, labelColumn, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setSingleChoiceItems(adapter: ListAdapter?, checkedItem: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setSingleChoiceItems(adapter, checkedItem, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setSingleChoiceItems(sequences: Array<CharSequence>?, checkedItem: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder {
    return super.setSingleChoiceItems(sequences, checkedItem, listener) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setTitle(resId: Int): AlertDialogBuilder {
    return super.setTitle(resId) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setTitle(sequence: CharSequence?): AlertDialogBuilder {
    return super.setTitle(sequence) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setView(resId: Int): AlertDialogBuilder {
    // The layout resource is inflated when the dialog is built, not when this setter is called.
    return super.setView(resId) as AlertDialogBuilder
  }

  /**
   * {@inheritDoc}
   */
  override fun setView(view: View?): AlertDialogBuilder {
    // A custom view is shown in the dialog's content area; how it sits with the message depends on
    // the superclass layout.
    return super.setView(view) as AlertDialogBuilder
  }

}
