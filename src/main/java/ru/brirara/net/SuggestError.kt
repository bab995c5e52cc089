package ru.brirara.net

/**
 * Reported at most once per request; cancellation reports nothing.
 */
enum class SuggestError {
    /** No network or the connection dropped. */
    OFFLINE,
    /** HTTP error, a bad response or an `error` event from the server. */
    SERVER,
    /** HTTP 422 from the server. */
    EMPTY_CONTEXT
}
