// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the expression DSL.
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.mapbox.maps.extension.style.expressions.generated.Expression.InterpolatorBuilder

private fun call(op: String, block: ExpressionBuilder.() -> Unit) = ExpressionBuilder(op).apply(block).build()

fun get(key: String): Expression = Expression.get(key)
fun has(key: String): Expression = Expression.has(key)
fun all(block: ExpressionBuilder.() -> Unit) = call("all", block)
fun any(block: ExpressionBuilder.() -> Unit) = call("any", block)
fun not(block: ExpressionBuilder.() -> Unit) = call("!", block)
fun gte(block: ExpressionBuilder.() -> Unit) = call(">=", block)
fun switchCase(block: ExpressionBuilder.() -> Unit) = call("case", block)
fun match(block: ExpressionBuilder.() -> Unit) = call("match", block)
fun product(block: ExpressionBuilder.() -> Unit) = call("*", block)
fun interpolate(block: InterpolatorBuilder.() -> Unit): Expression = InterpolatorBuilder("interpolate").apply(block).build()
