package com.cloud.tmc.vuid.listener

/**
 * 跳转到登录页（如App不需要点击登录，则不需要设置）
 */
interface IJumpLoginListener {
    /**
     * 跳转登录页的方法
     */
    fun jumpLogin()
}
