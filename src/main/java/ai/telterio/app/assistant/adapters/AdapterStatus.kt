package ai.telterio.app.assistant.adapters

/** 适配器状态及其对外取值。 */
enum class AdapterStatus(val wireValue: String) {
    /**
     * wireValue is the external string; renaming a constant doesn't change it.
     */
    VERIFIED("verified"),
    EXPLORING("exploring"),
    UNAVAILABLE("unavailable"),
}
