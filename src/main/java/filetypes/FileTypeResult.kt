package filetypes

sealed class FileTypeResult {
    /** A PDF, which the in-app viewer shows. */
    object Viewable : FileTypeResult()

    /** Anything else, left to another app. */
    object External : FileTypeResult()
}
