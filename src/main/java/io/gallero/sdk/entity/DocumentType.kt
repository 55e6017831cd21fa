/*
 * Enumerates document categories, each bound to a lowercase type string, and resolves them two
 * ways. fromMimeType looks a string up in a reverse map that is built once. getLocalizedName
 * returns the entry at the enum's ordinal in a string array from resources. The companion caches
 * that array with the locale it was read under and reloads it only when the configuration's Locale
 * object changes.
 */
package io.gallero.sdk.entity

import android.content.Context
import io.gallero.sdk.resources.R
import java.util.Locale

/**
 * A type of document.
 */

@Suppress("EnumEntryName")
enum class DocumentType(
    val mimeType: String
) {
    ACADEMIA("academia"),
    ACCOUNTING("accounting"),
    APPLICATION("application"),
    BUSINESS_CARD("businesscard"),
    CASE_FILE("casefile"),
    CERTIFICATE("certificate"),
    CONFIRMATION("confirmation"),
    CONTRACT("contract"),
    DELIVERY_NOTE("deliverynote"),
    DISCOUNT("discount"),
    FORM("form"),
    HEALTH("health"),
    HOME("home"),
    INFO("info"),
    INVOICE("invoice"),
    MANUAL("manual"),
    OFFER("offer"),
    ORDER("order"),
    PAYMENT_REMINDER("paymentreminder"),
    PAY_SLIP("payslip"),
    POLICY("policy"),
    POWER_OFF_ATTORNEY("powerofattorney"),
    PRESS_RELEASE("pressrelease"),
    RECEIPT("receipt"),
    REPORT("report"),
    STATEMENT("statement"),
    STUDIES("studies"),
    TAC("tac"),
    TAX("tax"),
    TERMINATION("termination"),
    TICKET("ticket"),
    UNKNOWN("unknown"),
    WILL("will");

    /**
     * The resource array must list the names in declaration order and hold all 33 entries. For
     * example, INVOICE has ordinal 14 and reads element 14. A shorter array throws for the later
     * types.
     */
    fun getLocalizedName(context:Context):String {
        return loadDocumentTypeNames(context)[ordinal]
    }

    companion object {
            /**
            * The locale of the UI (saved for quickly detecting the language changes)
            */

            private var locale: Locale?=null
            private var documentTypeNames = emptyList<String>()
            private val typesByMimeType = HashMap<String, DocumentType>()

            /**
             * Runs once, when the companion is initialised, so each type string maps to its single
             * constant.
             */
            init { for (dt in values()){ typesByMimeType[dt.mimeType] = dt}}

            private fun loadDocumentTypeNames(context:Context):List<String> {
                val newLocale = context.resources.configuration.locale
                // Compares by reference, so any new Locale instance triggers a reload, even one
                // equal in value. On the first call the stored locale is null, which forces the
                // initial load.
                if (locale !== newLocale) {
                    locale = newLocale
                    documentTypeNames = context.getResources()
                        .getStringArray(R.array.document_types).toList()
                }
                return documentTypeNames ?: emptyList<String>()
            }

            @JvmStatic
            fun fromMimeType(mimeType: String): DocumentType {
                // Strings with no match fall back to UNKNOWN instead of null. For example,
                // "invoice" gives INVOICE, while "pdf" or "Invoice" give UNKNOWN.
                return typesByMimeType[mimeType] ?: UNKNOWN
            }
    }
}
