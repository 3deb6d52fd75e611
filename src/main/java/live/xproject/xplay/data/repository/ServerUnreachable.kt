package live.xproject.xplay.data.repository

/** Thrown when the server does not answer. */
class ServerUnreachable : Exception("The server did not answer.")
