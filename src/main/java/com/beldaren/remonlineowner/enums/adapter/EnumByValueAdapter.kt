package com.beldaren.remonlineowner.enums.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Адаптер, для кастомных полей в JSON. Если у класса два
 * статических поля(
 * {lang="zh"},{value=2} и записи в БД
 * выглядять вот так : 2 => "zh")
 **/
class EnumByValueAdapter<T> : JsonDeserializer<T>, JsonSerializer<T>
    where T: Enum<T>, T: HasValue {

    /**
     * Cached lookup from each constant's value to the constant. It is filled on the first
     * deserialize call, so one adapter instance should serve only one enum type.
     */
    private var values: Map<String, T>? = null

    /**
     * Unknown values and non-enum types yield null rather than throwing; a null table is stored
     * and rebuilt on the next call.
     */
    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext
    ): T? {
        // Lookup table from value to constant is built once and cached
        @Suppress("UNCHECKED_CAST")
        val values = this.values ?: ((type as? Class<*>)?.enumConstants
            ?.associateBy { (it as HasValue).value } as Map<String, T>?)
            .also { this.values = it }

        // asString lets a JSON number match too: 2 is looked up as "2".
        return values?.get(json.asString)
    }

    /**
     * Writes the constant's value, the inverse of the lookup above.
     */
    override fun serialize(src: T, type: Type, context: JsonSerializationContext) =
        JsonPrimitive(src.value)
}
