// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: style expressions and their evaluation.
package com.mapbox.maps.extension.style.expressions.generated

import android.graphics.Color
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * A style expression in its nested-list form ([toValue]): an operator call is a list headed by the
 * operator name, e.g. `["get", "type"]` -> `listOf("get", "type")`; a number, string or boolean
 * literal is itself; a list literal is `["literal", [..]]`; a colour is `["rgba", r, g, b, a]`.
 */
class Expression internal constructor(private val value: Any?) {
  fun toValue(): Any? = value

  /** Builds the call of [operator]: each DSL call inside its block adds one argument. */
  open class ExpressionBuilder(private val operator: String) {
    internal val arguments = mutableListOf<Any?>()

    private fun add(value: Any?) = apply { arguments.add(value) }
    private fun call(op: String, block: ExpressionBuilder.() -> Unit) = add(build(op, block).value)

    fun addArgument(expression: Expression) = add(expression.value)
    fun literal(value: Double) = add(value)
    fun literal(value: Long) = add(value)
    fun literal(value: String) = add(value)
    fun literal(value: List<Any>) = add(listOf("literal", value))
    fun get(key: String) = add(listOf("get", key))
    fun has(key: String) = add(listOf("has", key))
    fun zoom() = add(listOf("zoom"))
    fun color(color: Int) = add(rgba(color))
    fun all(block: ExpressionBuilder.() -> Unit) = call("all", block)
    fun any(block: ExpressionBuilder.() -> Unit) = call("any", block)
    fun not(block: ExpressionBuilder.() -> Unit) = call("!", block)
    fun eq(block: ExpressionBuilder.() -> Unit) = call("==", block)
    fun neq(block: ExpressionBuilder.() -> Unit) = call("!=", block)
    fun gt(block: ExpressionBuilder.() -> Unit) = call(">", block)
    fun gte(block: ExpressionBuilder.() -> Unit) = call(">=", block)
    fun lt(block: ExpressionBuilder.() -> Unit) = call("<", block)
    fun switchCase(block: ExpressionBuilder.() -> Unit) = call("case", block)
    fun concat(block: ExpressionBuilder.() -> Unit) = call("concat", block)
    fun toNumber(block: ExpressionBuilder.() -> Unit) = call("to-number", block)
    fun toBoolean(block: ExpressionBuilder.() -> Unit) = call("to-boolean", block)

    /** A match label and output, or an interpolate stop and output: both go in as plain arguments. */
    fun stop(block: ExpressionBuilder.() -> Unit) = apply { arguments.addAll(ExpressionBuilder("stop").apply(block).arguments) }

    fun build(): Expression = Expression(listOf(operator) + arguments)
  }

  class InterpolatorBuilder(operator: String) : ExpressionBuilder(operator) {
    fun linear() = addArgument(Expression(listOf("linear")))
  }

  companion object {
    internal fun build(op: String, block: ExpressionBuilder.() -> Unit) = ExpressionBuilder(op).apply(block).build()

    internal fun rgba(color: Int) = listOf(
      "rgba", Color.red(color).toDouble(), Color.green(color).toDouble(), Color.blue(color).toDouble(), Color.alpha(color) / 255.0,
    )

    fun get(key: String) = Expression(listOf("get", key))
    fun has(key: String) = Expression(listOf("has", key))
    fun color(color: Int) = Expression(rgba(color))
  }
}

/**
 * Evaluates the nested-list form against a feature's properties at a zoom: get, has, !, all, any,
 * ==, !=, <, <=, >, >=, case, match, to-number, to-boolean, concat, *,
 * interpolate (linear), zoom, literal. Anything else gives null.
 */
internal object ExpressionEvaluator {
  fun evaluate(expression: Any?, properties: JsonObject, zoom: Double): Any? {
    val list = expression as? List<*> ?: return expression
    val op = list.firstOrNull() as? String ?: return list
    val args = list.drop(1)
    fun ev(i: Int) = evaluate(args.getOrNull(i), properties, zoom)
    // Unlike Mapbox, where ill-typed input makes evaluation fail (comparing a number with a
    // string, to-number with nothing convertible, or ! and all on non-boolean values), these
    // branches still give a value: false for the comparison, 0.0 for to-number, and a truthiness
    // test for the logical operators.
    return when (op) {
      "literal" -> args.firstOrNull()
      "get" -> (ev(0) as? String)?.let { properties.get(it) }?.let(::fromJson)
      "has" -> (ev(0) as? String)?.let { properties.has(it) } ?: false
      "zoom" -> zoom
      "!" -> !truthy(ev(0))
      "all" -> args.indices.all { truthy(ev(it)) }
      "any" -> args.indices.any { truthy(ev(it)) }
      "==" -> same(ev(0), ev(1))
      "!=" -> !same(ev(0), ev(1))
      ">", ">=", "<", "<=" -> compare(ev(0), ev(1))?.let {
        when (op) { ">" -> it > 0; ">=" -> it >= 0; "<" -> it < 0; else -> it <= 0 }
      } ?: false
      "case" -> (0 until args.size - 1 step 2).firstOrNull { truthy(ev(it)) }?.let { ev(it + 1) } ?: ev(args.size - 1)
      "match" -> {
        val input = ev(0)
        (1 until args.size - 1 step 2).firstOrNull { i ->
          val label = args[i]
          if (label is List<*>) label.any { same(it, input) } else same(label, input)
        }?.let { ev(it + 1) } ?: ev(args.size - 1)
      }
      "to-number" -> args.indices.firstNotNullOfOrNull { number(ev(it)) } ?: 0.0
      "to-boolean" -> truthy(ev(0))
      "concat" -> args.indices.joinToString("") { text(ev(it)) }
      "*" -> args.indices.fold(1.0) { acc, i -> acc * (number(ev(i)) ?: Double.NaN) }
      "interpolate" -> interpolate(number(ev(1)) ?: return null, (2 until args.size - 1 step 2).map { number(args[it]) to number(ev(it + 1)) })
      "rgba" -> list
      else -> null
    }
  }

  fun truthy(value: Any?): Boolean = when (value) {
    null -> false
    is Boolean -> value
    is Number -> value.toDouble().let { it != 0.0 && !it.isNaN() }
    is String -> value.isNotEmpty()
    else -> true
  }

  /**
   * Only the linear curve is used. The interpolation type in the first argument is never read, so
   * an exponential or cubic-bezier interpolate still gives a straight-line blend here, whereas
   * Mapbox applies the named curve.
   */
  private fun interpolate(input: Double, stops: List<Pair<Double?, Double?>>): Double? {
    if (stops.isEmpty()) return null
    if (input <= (stops.first().first ?: return null)) return stops.first().second
    stops.zipWithNext().forEach { (a, b) ->
      val (x0, y0) = a
      val (x1, y1) = b
      if (x0 != null && x1 != null && y0 != null && y1 != null && input < x1) return y0 + (y1 - y0) * (input - x0) / (x1 - x0)
    }
    return stops.last().second
  }

  private fun fromJson(element: JsonElement): Any? = when {
    element.isJsonNull -> null
    element.isJsonPrimitive && element.asJsonPrimitive.isBoolean -> element.asBoolean
    element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asDouble
    element.isJsonPrimitive -> element.asString
    else -> element
  }

  private fun number(value: Any?): Double? = when (value) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull()
    is Boolean -> if (value) 1.0 else 0.0
    else -> null
  }

  private fun text(value: Any?): String = when (value) {
    null -> ""
    is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    else -> value.toString()
  }

  private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

  private fun compare(a: Any?, b: Any?): Int? = when {
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is String && b is String -> a.compareTo(b)
    else -> null
  }
}
