/*
 * Lists the document categories, each carrying the string identifier stored in its category
 * property.
 */
package de.quaneza.mobile.data.documents

enum class DocumentCategory(val category: String) {
    SPECIALIST_INVOICE("specialist-invoice"),
    OTHER_INVOICE("other-invoice"),
    QUOTE_FOR_SERVICE("quote-for-services"),
    MEDICAL_CERTIFICATE("medical-certificate"),
    PERSONAL_DOCUMENT("personal-document"),
    HEALTH_X("health-x"),
    FROM_CUSTOMER("from_customer"),
    PRIVATE("private")
}
