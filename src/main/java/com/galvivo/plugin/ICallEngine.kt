package com.galvivo.plugin

/**
 * The game engine's side of a bridge: receives each answer and event as a JSON string for the
 * engine object [targetObject].
 */
fun interface ICallEngine {
    fun callEngine(targetObject: String, message: String)
}
