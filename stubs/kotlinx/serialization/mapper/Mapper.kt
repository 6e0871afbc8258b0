// Stand-in for the maker's kotlinx.serialization.mapper, which is not fetched: hands on to kotlinx-serialization-json.
package kotlinx.serialization.mapper

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

fun Mapper(builderAction: JsonBuilder.() -> Unit): Json = Json(builderAction = builderAction)
