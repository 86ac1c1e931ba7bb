package app.velvalia.video

/**
 * Server root, written without a trailing slash.
 */
const val BASE = "https://backend.example"
