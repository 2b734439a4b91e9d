/*
 * Models a call as Loading, Success with data, or Error with message; out T lets the Nothing-typed
 * cases fit any result type.
 */
package com.alrezo.sinoman.utils

sealed class NetworkResult<out T> {
    object Loading : NetworkResult<Nothing>()
    data class Success<S>(val data: S) : NetworkResult<S>()
    data class Error(val message: String) : NetworkResult<Nothing>()
}
