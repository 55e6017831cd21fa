package io.gallero.barcodescanner.model.DEMedicalPlan

/**
 * Field types of the parsed document, read back by name (valueOf) from parcels.
 */
enum class DEMedicalPlanStandardSubheadingFieldType
