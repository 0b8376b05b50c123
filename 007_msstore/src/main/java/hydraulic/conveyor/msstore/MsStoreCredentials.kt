package hydraulic.conveyor.msstore

/** What the Microsoft Store submission API is accessed with: an Azure AD app in a tenant, and the app's Store ID. */
data class MsStoreCredentials(val tenantId: String, val clientId: String, val clientSecret: String, val storeId: String)
