// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the expression DSL.
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.mapbox.maps.extension.style.expressions.generated.Expression.InterpolatorBuilder

private fun call(op: String, block: ExpressionBuilder.() -> Unit) = ExpressionBuilder(op).apply(block).build()

fun get(key: String): Expression = Expression.get(key)
fun has(key: String): Expression = Expression.has(key)
fun zoom(): Expression = Expression.zoom()
fun literal(value: Any): Expression = Expression.literal(value)
fun color(color: Int): Expression = Expression.color(color)
fun all(block: ExpressionBuilder.() -> Unit) = call("all", block)
fun any(block: ExpressionBuilder.() -> Unit) = call("any", block)
fun not(block: ExpressionBuilder.() -> Unit) = call("!", block)
fun eq(block: ExpressionBuilder.() -> Unit) = call("==", block)
fun neq(block: ExpressionBuilder.() -> Unit) = call("!=", block)
fun gt(block: ExpressionBuilder.() -> Unit) = call(">", block)
fun gte(block: ExpressionBuilder.() -> Unit) = call(">=", block)
fun lt(block: ExpressionBuilder.() -> Unit) = call("<", block)
fun switchCase(block: ExpressionBuilder.() -> Unit) = call("case", block)
fun match(block: ExpressionBuilder.() -> Unit) = call("match", block)
fun product(block: ExpressionBuilder.() -> Unit) = call("*", block)
fun concat(block: ExpressionBuilder.() -> Unit) = call("concat", block)
fun toNumber(block: ExpressionBuilder.() -> Unit) = call("to-number", block)
fun toBoolean(block: ExpressionBuilder.() -> Unit) = call("to-boolean", block)
fun interpolate(block: InterpolatorBuilder.() -> Unit): Expression = InterpolatorBuilder("interpolate").apply(block).build()
