// Stand-in for the property map the mapper fills (its library is not served): a HashMap.
package ks

class m_2 : HashMap<String, Any?>() {
    /** Puts a string. */
    fun t(key: String, value: String?) {
        put(key, value)
    }

    /** Puts a number. */
    fun s(key: String, value: Number?) {
        put(key, value)
    }
}
