/*
 * An exception subclass that carries only a message string and no cause.
 */
package com.fenriro.sdk.token.storage.license

class LicenseInvalidException(message: String) : Exception(message)
