/*
 * A request that needs a signed-in account was made without one.
 */
package org.lanladex.app

import java.io.IOException

class LoginRequired : IOException("Войдите в аккаунт.")
