package ru.brirara.net

/** Callbacks are delivered through the client's post function. */
interface SuggestListener {
    /**
     * index is always 0..2; anything else ends the request.
     */
    fun onDelta(index: Int, delta: String)
    fun onVariant(index: Int, text: String)
    /** Stream closed by `done` — at least one variant has arrived. */
    fun onFinished()
    fun onError(error: SuggestError)
}
