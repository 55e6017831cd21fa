/*
 * Pairs a local path with a remote path string. Two instances count as equal, and hash alike,
 * exactly when both paths match, so they behave as values in sets and map keys.
 */
package io.gallero.sdk.entity

class Blob(
    val localPath: String,
    val remotePath: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Blob) return false
        return localPath == other.localPath && remotePath == other.remotePath

    }
    override fun hashCode(): Int {
        var result = localPath.hashCode()
        // Folds the two hashes with the multiplier 31, which keeps hashCode consistent with
        // equals.
        result = 31 * result + remotePath.hashCode()
        return result
    }

    override fun toString(): String {
        return "Blob{" + "localPath='" + localPath + '\''.toString() + ", remotePath='" + remotePath + '\''.toString() + '}'.toString()
    }
}
