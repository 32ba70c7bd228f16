/*
 * Holds eighteen fixed Chinese greeting category labels; listOf keeps their order, so each label's
 * index stays stable while the list is unchanged.
 */
package com.brarevan.swords.ime.mode

object GreetingTypes {
    val all =
        listOf(
            "晚安好梦",
            "早安问候",
            "试探性开场",
            "提问式开场",
            "幽默开场",
            "兴趣爱好",
            "美食开场",
            "文学影视",
            "趣事分享",
            "天气闲聊",
            "旅行见闻",
            "音乐分享",
            "运动健身",
            "宠物话题",
            "工作日常",
            "周末计划",
            "节日问候",
            "久别重逢",
        )
}
