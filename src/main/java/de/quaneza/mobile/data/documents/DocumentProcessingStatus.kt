package de.quaneza.mobile.data.documents

import io.reactivex.Single

interface DocumentProcessingStatus {
  /**
   * Reports the busy flag as a Single of Boolean.
   */
  fun observeBusy(): Single<Boolean>
}
