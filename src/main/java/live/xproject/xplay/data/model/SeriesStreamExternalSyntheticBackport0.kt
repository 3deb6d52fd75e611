/*
 * Declares an empty class with no members, state or behaviour.
 */
package live.xproject.xplay.data.model

class `SeriesStream$$ExternalSyntheticBackport0`
