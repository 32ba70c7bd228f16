/*
 * Holds the fixed menus that a user profile is built from: 40 personality traits and 37 hobbies,
 * each an option with a kebab-case English ID, an emoji and a Chinese label. It also fixes how
 * many entries of each kind a profile may select. Nothing here applies those limits or checks
 * selections against the lists. Both lists are built once when the object is first used and keep
 * their declaration order, so any code that shows them in a list or indexes into them sees this
 * order.
 */
package com.brarevan.swords.core.model

/**
 * The IDs are the stable keys; the labels and emoji are display text. Some emoji appear in both
 * lists (📚 is knowledgeable and reading, 🎨 is wide-interests and drawing), so an emoji alone does
 * not tell an option apart.
 */
object UserProfileCatalog {
    /**
     * These are `const val`, so the compiler inlines them at each use site. Code compiled
     * separately keeps the old number until it is rebuilt.
     */
    const val maxTraitSelectionCount = 3
    /**
     * Hobbies allow more selections than traits: up to 5 of the 37, against 3 of the 40 traits.
     */
    const val maxHobbySelectionCount = 5

    /**
     * Trait IDs such as "wide-interests" or "goal-oriented" are lowercase words joined by hyphens.
     * A new entry should follow the same form and not reuse an existing ID, because
     * `UserProfileOption` is a data class and compares by all three fields.
     */
    val traits: List<UserProfileOption> = listOf(
        UserProfileOption("proactive", "🚀", "主动"),
        UserProfileOption("curious", "🔭", "充满好奇"),
        UserProfileOption("independent", "🧭", "性格独立"),
        UserProfileOption("optimistic", "🌈", "乐观"),
        UserProfileOption("smart", "💡", "聪明"),
        UserProfileOption("sensitive", "🔍", "心思细腻"),
        UserProfileOption("sincere", "💛", "真诚"),
        UserProfileOption("wide-interests", "🎨", "兴趣广泛"),
        UserProfileOption("opinionated", "📌", "有主见"),
        UserProfileOption("logical", "🧩", "逻辑性强"),
        UserProfileOption("loves-life", "🌱", "热爱生活"),
        UserProfileOption("romantic", "🌹", "浪漫"),
        UserProfileOption("candid", "🗣️", "率真直接"),
        UserProfileOption("innocent", "🤍", "单纯"),
        UserProfileOption("aloof", "❄️", "高冷"),
        UserProfileOption("rational", "🧠", "客观理性"),
        UserProfileOption("humble", "🙏", "谦逊"),
        UserProfileOption("artistic", "🖋️", "文艺"),
        UserProfileOption("goal-oriented", "🏁", "目标感强"),
        UserProfileOption("knowledgeable", "📚", "博学"),
        UserProfileOption("cute", "🍬", "可爱"),
        UserProfileOption("humorous", "😄", "幽默"),
        UserProfileOption("gentle", "🌷", "温柔"),
        UserProfileOption("lively", "🎉", "活泼"),
        UserProfileOption("sunny", "☀️", "阳光"),
        UserProfileOption("mature", "⚖️", "成熟稳重"),
        UserProfileOption("elegant", "✨", "优雅"),
        UserProfileOption("considerate", "🫶", "体贴"),
        UserProfileOption("easygoing", "🍃", "随和"),
        UserProfileOption("kind", "🌼", "善良"),
        UserProfileOption("sexy", "💋", "性感"),
        UserProfileOption("intellectual", "👓", "知性"),
        UserProfileOption("introverted", "🌙", "内向"),
        UserProfileOption("devoted", "💞", "痴情"),
        UserProfileOption("cheerful", "😊", "开朗"),
        UserProfileOption("confident", "🏆", "自信"),
        UserProfileOption("straightforward", "⚡️", "直率"),
        UserProfileOption("proud", "👑", "高傲"),
        UserProfileOption("patient", "⏳", "有耐心"),
        UserProfileOption("quiet", "🍵", "文静")
    )

    /**
     * Hobby IDs follow the same hyphenated form, as in "tv-series", "table-tennis" and
     * "board-games". Renaming an ID changes the key, not only the displayed text.
     */
    val hobbies: List<UserProfileOption> = listOf(
        UserProfileOption("anime", "🌸", "二次元"),
        UserProfileOption("singing", "🎤", "唱歌"),
        UserProfileOption("guitar", "🎸", "吉他"),
        UserProfileOption("piano", "🎹", "钢琴"),
        UserProfileOption("music", "🎧", "音乐"),
        UserProfileOption("gaming", "🎮", "游戏"),
        UserProfileOption("movies", "🎬", "电影"),
        UserProfileOption("tv-series", "📺", "追剧"),
        UserProfileOption("photography", "📷", "摄影"),
        UserProfileOption("reading", "📚", "看书"),
        UserProfileOption("drawing", "🎨", "画画"),
        UserProfileOption("dancing", "💃", "跳舞"),
        UserProfileOption("gardening", "🪴", "园艺"),
        UserProfileOption("travel", "✈️", "旅行"),
        UserProfileOption("beauty", "💄", "美妆"),
        UserProfileOption("food", "🍜", "美食"),
        UserProfileOption("cats", "🐱", "撸猫"),
        UserProfileOption("dogs", "🐶", "撸狗"),
        UserProfileOption("sports", "🏃", "运动"),
        UserProfileOption("skateboarding", "🛹", "滑板"),
        UserProfileOption("boxing", "🥊", "拳击"),
        UserProfileOption("cycling", "🚴", "骑行"),
        UserProfileOption("hiking", "🥾", "爬山"),
        UserProfileOption("badminton", "🏸", "羽毛球"),
        UserProfileOption("table-tennis", "🏓", "乒乓球"),
        UserProfileOption("fishing", "🎣", "钓鱼"),
        UserProfileOption("basketball", "🏀", "篮球"),
        UserProfileOption("football", "⚽️", "足球"),
        UserProfileOption("motorcycle", "🏍️", "摩托"),
        UserProfileOption("frisbee", "🥏", "飞盘"),
        UserProfileOption("ice-skating", "⛸️", "滑冰"),
        UserProfileOption("skiing", "🎿", "滑雪"),
        UserProfileOption("calligraphy", "🖌️", "书法"),
        UserProfileOption("crafts", "🧶", "手工"),
        UserProfileOption("fashion", "👗", "穿搭"),
        UserProfileOption("swimming", "🏊", "游泳"),
        UserProfileOption("board-games", "🎲", "桌游")
    )
}
