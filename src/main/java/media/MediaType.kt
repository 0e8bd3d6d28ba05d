package media

/** Kind of media the file picker picks from the library or records with the camera. */
enum class MediaType {
    IMAGE,
    VIDEO
}
