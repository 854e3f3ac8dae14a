/*
 * An unchecked exception that carries an integer error code together with a message.
 */
package lga.lib.common.exception

class ApiException(
        var errorCode: Int,
        override var message: String
) : RuntimeException()
