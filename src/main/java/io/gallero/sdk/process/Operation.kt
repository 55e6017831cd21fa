/*
 * Base of all image operations, each carrying its OperationType.
 */
package io.gallero.sdk.process

import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * SerializedName makes Gson use the JSON key "operation" for this field.
 */
sealed class Operation(@SerializedName("operation") val operationType: OperationType) : Parcelable
