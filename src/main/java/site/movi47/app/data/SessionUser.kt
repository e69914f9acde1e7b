package site.movi47.app.data

import kotlinx.serialization.Serializable

// Signed-in user as returned by the session endpoint
@Serializable
data class SessionUser(
    val name: String? = null,
    val email: String? = null,
    val image: String? = null,
    val role: String? = null
)
