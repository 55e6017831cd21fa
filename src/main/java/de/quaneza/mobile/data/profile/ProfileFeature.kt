/*
 * Lists the features a profile can offer, assembled by ProfileFeaturesUseCase.
 */
package de.quaneza.mobile.data.profile

enum class ProfileFeature {
    FEATURE_UPLOAD_DOCUMENT,
    FEATURE_BOOK_APPOINTMENT,
    FEATURE_START_CHAT,
    FEATURE_START_CALL,
    FEATURE_VIDEO_CONSULTATION
}
