package online.evdebex.app.data

/**
 * Companies list. `search` is passed to the request; blank is not sent.
 */
suspend fun loadCompanies(service: ApiService, search: String): CompanyList =
    service.companies(search.ifBlank { null })
