package com.renvarix.accelerator.data

/** 登录返回的令牌 */
data class AuthTokens(val accessToken: String, val refreshToken: String)
