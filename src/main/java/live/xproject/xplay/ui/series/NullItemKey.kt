/*
 * Item key function that ignores its argument and always yields null.
 */
package live.xproject.xplay.ui.series

private val nullItemKey: (Any?) -> Any? = { null }
