/*
 * Describes a module as JSON: its name plus one "METHOD path" string per action, so a POST route
 * on /echo is listed as "POST /echo".
 */
package tormemex

import tormemex.http.HttpRoute

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Action(val route: HttpRoute)

class Module(val name: String, val actions: List<Action>) {

    fun info() = buildJsonObject {
        put("name", name)
        putJsonArray("actions") { actions.forEach { add("${it.route.method.value} ${it.route.path}") } }
    }
}
