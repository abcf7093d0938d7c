/*
 * An IOException that carries a numeric status and shows it in its Russian message.
 */
package org.lanladex.app

import java.io.IOException

class ApiFailure(val status: Int) : IOException("Сервис Vokko недоступен ($status).")
