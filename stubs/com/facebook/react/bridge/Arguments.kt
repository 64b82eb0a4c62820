// Stand-in for React Native's bridge maps and arrays (Arguments, ReadableMap, WritableMap,
// WritableArray), held as plain Kotlin collections the JS-side caller reads back.
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getString(name: String): String?
    fun getBoolean(name: String): Boolean
    fun getDouble(name: String): Double
    fun getInt(name: String): Int
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putBoolean(key: String, value: Boolean)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putNull(key: String)
}

interface ReadableArray {
    fun size(): Int
    fun getMap(index: Int): ReadableMap?
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String) = values.containsKey(name)
    override fun getString(name: String) = values[name] as String?
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getDouble(name: String) = (values[name] as Number).toDouble()
    override fun getInt(name: String) = (values[name] as Number).toInt()
    override fun toHashMap() = HashMap(values)

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putNull(key: String) { values[key] = null }

    override fun toString() = values.toString()

    /**
     * JavaOnlyMap.of here takes name-value pairs, whereas React Native's JavaOnlyMap.of takes keys
     * and values alternating in one vararg list.
     */
    companion object {
        /** Builds a map the way JS passes an object literal. */
        @JvmStatic
        fun of(vararg entries: Pair<String, Any?>): JavaOnlyMap = JavaOnlyMap().apply { values.putAll(entries) }
    }
}

class JavaOnlyArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun size() = values.size
    override fun getMap(index: Int) = values[index] as ReadableMap?
    override fun toArrayList() = ArrayList(values)
    override fun pushMap(map: ReadableMap?) { values.add(map) }

    override fun toString() = values.toString()
}

object Arguments {
    /**
     * Gives a JavaOnlyMap, whereas React Native's Arguments.createMap gives a natively backed
     * WritableNativeMap.
     */
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    fun createArray(): WritableArray = JavaOnlyArray()
}
