/*
 * One-method callback interface that the dialog's owner implements to learn the player's choice.
 */
package com.mellerel.application

/**
 * The player's answer in PrivacyDialog1.
 */
interface DialogListener {
    fun isAgreement(isAgree: Boolean)
}
