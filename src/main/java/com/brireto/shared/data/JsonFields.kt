/*
 * Reads one object-valued field of a JSON element; anything else gives null.
 */
package com.brireto.shared.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

fun JsonElement.asObjectField(name: String): JsonElement? =
    ((this as? JsonObject)?.get(name) as? JsonObject)
