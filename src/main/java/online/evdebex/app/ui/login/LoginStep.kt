/*
 * Stages a login can pass through, starting from Credentials.
 */
package online.evdebex.app.ui.login

enum class LoginStep { Credentials, ChooseContext, TwoFactor }
