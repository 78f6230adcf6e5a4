package com.renvarix.accelerator.data

/**
 * Carries only a message. It is thrown when the session has no access token.
 */
class BackendException(message: String) : Exception(message)
