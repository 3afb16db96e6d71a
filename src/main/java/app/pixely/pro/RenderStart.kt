/*
 * Outcome of starting the render service; NONE triggers the inline fallback.
 */
package app.pixely.pro

enum class RenderStart { FOREGROUND, JOB, NONE }
