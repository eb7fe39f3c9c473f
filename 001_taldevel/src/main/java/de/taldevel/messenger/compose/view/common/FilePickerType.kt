package de.taldevel.messenger.compose.view.common

/**
 * The ways a user can pick a file: from storage, or by capturing it with the camera.
 */
enum class FilePickerType {
    /** Any file from storage. */
    ATTACHMENT_FILE,

    /** An image or video from the gallery. */
    IMAGE_AND_VIDEO_FILE,

    /** A new photo taken with the camera. */
    PHOTO_CAPTURE,

    /** A new video recorded with the camera. */
    VIDEO_CAPTURE,
}
