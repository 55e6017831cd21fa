package de.quaneza.mobile.data.timeline

/**
 * Kind of timeline event.
 */
enum class TimelineEventKind(val id: String) {
    /**
     * The id differs from the enum name, e.g. "contract_start" versus CONTRACT_START.
     */
    CONTRACT_START("contract_start"),
    WELCOME("welcome")
}
