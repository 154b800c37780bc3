package apk.install

/** A stored setting: plain text (setAt null) or {"value", "setAt"}. Kotlin, as its caller uses named arguments. */
data class StoredValue(@JvmField val value: String, @JvmField val setAt: Long?)
