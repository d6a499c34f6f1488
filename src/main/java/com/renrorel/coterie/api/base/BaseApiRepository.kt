package com.renrorel.coterie.api.base

/** Base of the repositories that call the API directly with their own Retrofit services. */
abstract class BaseApiRepository
