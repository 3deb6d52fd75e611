/*
 * Returns false only for a null id; any number, zero included, counts.
 */
package live.xproject.xplay.ui.live

private suspend fun isPresent(id: Int?): Boolean = id != null
