package com.renvarix.accelerator.data

/**
 * Carries only a message: the backend's refusal, a failed download, or a missing access token.
 */
class BackendException(message: String) : Exception(message)
