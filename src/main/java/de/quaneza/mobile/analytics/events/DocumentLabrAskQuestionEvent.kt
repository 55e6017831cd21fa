/*
 * Analytics event named document_labr_ask_question with no parameters of its own.
 */
package de.quaneza.mobile.analytics.events

class DocumentLabrAskQuestionEvent : AnalyticsEvent("document_labr_ask_question")
