// Stand-in for the Koala HTTP library (not served): the HTTP method of a request.
package com.stainberg.koala.koalahttp

enum class KoalaRequestType { GET, POST, PUT, PATCH, DELETE }
