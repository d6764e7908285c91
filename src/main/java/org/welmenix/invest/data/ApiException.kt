/*
 * Plain Exception subclass that carries only a message and no cause.
 */
package org.welmenix.invest.data

class ApiException(message: String) : Exception(message)
