/*
 * Declares a memberless class whose instances hold no data.
 */
package source

/**
 * Not a data class, so instances compare by identity.
 */
class LoadEventInfo
