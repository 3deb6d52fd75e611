package live.xproject.xplay.data.model

// Numeric (decimal / hex) and a small set of named HTML entities.
private val HTML_ENTITY = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]{2,8});")
/**
 * Lookups use lowercased names, so "&AMP;" also gives "&". nbsp maps to U+00A0, not a plain space.
 */
private val HTML_NAMED = mapOf(
    "amp" to '&'.code, "lt" to '<'.code, "gt" to '>'.code, "quot" to '"'.code,
    "apos" to '\''.code, "nbsp" to 0xA0,
    "eacute" to 'é'.code, "egrave" to 'è'.code, "agrave" to 'à'.code, "ograve" to 'ò'.code,
    "ugrave" to 'ù'.code, "igrave" to 'ì'.code, "ccedil" to 'ç'.code, "uuml" to 'ü'.code,
    "ouml" to 'ö'.code, "auml" to 'ä'.code, "szlig" to 'ß'.code, "ntilde" to 'ñ'.code,
)

/** Decodes HTML entities (`&#034;`→`"`, `&amp;`→`&`, hex, named …); unknown left untouched. */
fun decodeHtmlEntities(raw: String): String {
    // With no '&' present, the same string instance is returned without running the regex.
    if (raw.indexOf('&') < 0) return raw
    return raw.replace(HTML_ENTITY) { m ->
        val body = m.groupValues[1]
        val cp = when {
            // The regex caps hex at 6 digits and decimal at 7, so toIntOrNull cannot overflow
            // here.
            body.startsWith("#x") || body.startsWith("#X") -> body.substring(2).toIntOrNull(16)
            body.startsWith("#") -> body.substring(1).toIntOrNull()
            else -> HTML_NAMED[body.lowercase()]
        }
        // Code point zero, lone surrogates and anything past U+10FFFF are left as the literal
        // entity text.
        if (cp == null || cp <= 0 || cp > 0x10FFFF || cp in 0xD800..0xDFFF) m.value
        else String(Character.toChars(cp))
    }
}
