/*
 * Compile-time constants for the app: its display name, package identifier, agreement links,
 * splash countdown length and publisher contact details.
 */
package com.lornera.petmemo.config

object AppConfig {
    const val APP_NAME = "安迹爱宠通册"
    const val PACKAGE_NAME = "com.anji.tongcepetloghub"
    const val PRIVACY_POLICY_URL = "https://agreements.example/privacy"
    const val USER_AGREEMENT_URL = "https://agreements.example/user"

    const val SPLASH_COUNTDOWN_SECONDS = 3

    const val CONTACT_EMAIL = ""
    const val ICP_NUMBER = ""
    const val PUBLISHER = "示例出版方 "
}
