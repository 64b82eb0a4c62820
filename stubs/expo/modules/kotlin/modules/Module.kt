// Stand-in for Expo's module API (Module, ModuleDefinition with Name and AsyncFunction).
package expo.modules.kotlin.modules

import expo.modules.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val asyncFunctions: Map<String, (List<Any?>) -> Any?>)

class ModuleDefinitionBuilder {
    private var name = ""
    private val asyncFunctions = LinkedHashMap<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    fun AsyncFunction(name: String, body: () -> Any?) {
        // Call arguments are dropped here, unlike Expo, whose AsyncFunction passes them to the
        // body's parameters.
        asyncFunctions[name] = { body() }
    }

    fun build() = ModuleDefinitionData(name, asyncFunctions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
