package site.movi47.app.data

import kotlinx.serialization.Serializable

// Session payload: { user: {...} | null }
@Serializable
data class SessionResponse(val user: SessionUser? = null)
