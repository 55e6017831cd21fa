package de.quaneza.mobile.data.documents.payment

class DocumentProfileRef(val docId: String, val profileId: String?)
