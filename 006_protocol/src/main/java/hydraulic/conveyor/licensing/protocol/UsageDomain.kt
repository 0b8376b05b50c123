package hydraulic.conveyor.licensing.protocol

import kotlinx.serialization.Serializable

/** Where an [Authorization] applies. Sealed, so its subclasses serialize polymorphically by their serial names. */
@Serializable
sealed class UsageDomain
