/*
 * Parcelable bundle of a document, its pages, and a mutable page size that defaults to FROM_IMAGE.
 */
package io.gallero.sdk.entity

import android.os.Parcelable
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.process.PageSize
import kotlinx.parcelize.Parcelize

@Parcelize
data class DocumentDraft(@JvmField val document: Document, @JvmField val pages: List<Page>, @JvmField var pageSize: PageSize = PageSize.FROM_IMAGE): Parcelable
