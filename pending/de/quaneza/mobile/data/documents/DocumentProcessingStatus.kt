package de.quaneza.mobile.data.documents

import k.c.k0

interface DocumentProcessingStatus {
  /**
   * Reports the busy flag as a k0 of Boolean.
   */
  fun observeBusy(): k0<Boolean>
}
