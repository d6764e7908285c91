/*
 * Three load states; Nothing-typed Loading and Error fit any Async<T>.
 */
package org.welmenix.invest.ui

/** 异步加载状态。 */
sealed interface Async<out T> {
    data object Loading : Async<Nothing>
    data class Success<T>(val data: T) : Async<T>
    data class Error(val message: String) : Async<Nothing>
}
