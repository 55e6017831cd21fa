/*
 * Response body of the open to-dos count request, holding a single count.
 */
package de.quaneza.mobile.data.todos

import androidx.annotation.Keep

@Keep
data class OpenCustomerToDoData(
    val count: Int
)
