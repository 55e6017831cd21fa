package de.quaneza.mobile.data.documents

import io.reactivex.Single

interface DocumentProcessingStatus {
  /**
   * Reports the busy flag as a k0 of Boolean.
   */
  fun observeBusy(): Single<Boolean>
}
