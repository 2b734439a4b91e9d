/*
 * Holds a user's name, email and phone number as immutable values.
 */
package com.alrezo.sinoman

data class UserData(
    val name: String,
    val email: String,
    val phone: String
)
