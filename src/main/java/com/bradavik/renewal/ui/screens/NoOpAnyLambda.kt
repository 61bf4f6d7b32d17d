package com.bradavik.renewal.ui.screens

// Callback that ignores its argument and yields null.
private object NoOpAnyLambda : Function1<Any?, Nothing?> {
    /**
     * Nothing? has only null as a value, so null is the sole result.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
