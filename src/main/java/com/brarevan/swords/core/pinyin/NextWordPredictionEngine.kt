/*
 * Ranks likely next words from the terms just typed, and holds no mutable state. predictionHistory
 * and predictionHistories take the run of text after the last whitespace, digit or punctuation
 * mark and split it into trailing suffixes. contextKeys builds a two-term key and a one-term key
 * from normalized terms. predictions merges learned entries, an ordered language-model list and
 * the built-in association table into one score per word, keeping the highest score each word
 * reaches; an English unigram list is used only when those give nothing. contextualScore then
 * looks a candidate up in that ranked list.
 */
package com.brarevan.swords.core.pinyin

import kotlin.math.max

object NextWordPredictionEngine {
    /**
     * Added to a learned entry's own positive score, so a learned word with score 100 ranks at
     * 900.
     */
    private const val learnedPreferenceBaseScore = 800.0
    private const val contextSeparator = "\u001F"

    /**
     * Keys are lowercase and matched as suffixes of the concatenated context, so joined keys like
     * "lookingforward" match two typed terms. Earlier words in each list score higher, by 45 per
     * position.
     */
    private val associations: Map<String, List<String>> = mapOf(
        "点击" to listOf("查看", "领取", "链接", "输入框", "按钮", "确认", "进入", "打开"),
        "查看" to listOf("详情", "内容", "记录", "结果", "消息", "订单", "链接"),
        "领取" to listOf("奖励", "优惠券", "红包", "任务", "福利", "会员"),
        "打开" to listOf("页面", "设置", "应用", "链接", "文件", "相机", "通知"),
        "关闭" to listOf("页面", "窗口", "提示", "通知", "声音", "应用"),
        "输入" to listOf("内容", "文字", "密码", "验证码", "手机号", "关键词", "地址"),
        "输入框" to listOf("输入", "粘贴", "填写", "清空", "内容", "文字"),
        "选择" to listOf("文件", "图片", "日期", "时间", "联系人", "类型", "方式"),
        "确认" to listOf("提交", "支付", "订单", "信息", "删除", "保存", "退出"),
        "提交" to listOf("申请", "订单", "信息", "表单", "审核", "反馈"),
        "保存" to listOf("图片", "文件", "设置", "内容", "草稿", "记录"),
        "复制" to listOf("链接", "文字", "内容", "地址", "验证码"),
        "粘贴" to listOf("内容", "文字", "链接", "输入框", "地址"),
        "链接" to listOf("地址", "打开", "复制", "分享", "跳转", "失效"),
        "按钮" to listOf("点击", "确认", "提交", "返回", "关闭", "保存"),
        "页面" to listOf("内容", "设置", "加载", "跳转", "刷新", "返回"),
        "设置" to listOf("密码", "权限", "通知", "语言", "头像", "时间", "完成"),
        "添加" to listOf("好友", "联系人", "图片", "内容", "标签", "地址"),
        "删除" to listOf("内容", "记录", "图片", "文件", "好友", "确认"),
        "修改" to listOf("密码", "信息", "内容", "设置", "昵称", "地址"),
        "搜索" to listOf("内容", "关键词", "商品", "联系人", "记录", "结果"),
        "下载" to listOf("文件", "图片", "应用", "视频", "完成", "链接"),
        "安装" to listOf("应用", "插件", "更新", "完成", "失败"),
        "登录" to listOf("账号", "密码", "验证码", "成功", "页面", "设备"),
        "注册" to listOf("账号", "手机号", "验证码", "成功", "信息"),
        "发送" to listOf("消息", "图片", "文件", "验证码", "链接", "成功"),
        "回复" to listOf("消息", "内容", "对方", "评论", "邮件"),
        "分享" to listOf("链接", "图片", "内容", "好友", "朋友圈"),
        "支付" to listOf("订单", "金额", "密码", "成功", "失败", "方式"),
        "订单" to listOf("详情", "状态", "支付", "退款", "编号", "记录"),
        "退款" to listOf("申请", "金额", "进度", "成功", "原因"),
        "请" to listOf("点击", "输入", "选择", "确认", "查看", "稍等"),
        "然后" to listOf("点击", "选择", "输入", "确认", "返回", "继续"),
        "需要" to listOf("点击", "输入", "选择", "确认", "重新", "等待"),
        "可以" to listOf("点击", "查看", "选择", "输入", "直接", "继续"),
        "已经" to listOf("完成", "提交", "发送", "保存", "更新", "处理"),
        "无法" to listOf("打开", "登录", "下载", "连接", "使用", "显示"),
        "没有" to listOf("收到", "找到", "显示", "权限", "内容", "记录"),
        "你好" to listOf("请问", "收到", "可以", "方便", "谢谢"),
        "谢谢" to listOf("你的", "支持", "理解", "配合", "提醒", "回复"),
        "稍等" to listOf("一下", "片刻", "我看下", "马上", "正在处理"),
        "完成" to listOf("设置", "操作", "提交", "支付", "安装", "更新"),
        "成功" to listOf("提交", "发送", "保存", "登录", "支付", "领取"),
        "失败" to listOf("原因", "重试", "请检查", "重新", "联系客服"),
        "返回" to listOf("页面", "首页", "上一步", "结果", "列表"),
        "继续" to listOf("操作", "输入", "选择", "下一步", "完成"),
        "我爱" to listOf("你", "中国", "生活", "学习", "工作", "家人", "自己", "美食", "音乐", "旅行", "运动", "这个"),
        "我喜欢" to listOf("你", "吃", "音乐", "旅游", "看电影", "运动", "学习", "工作", "这里", "这个"),
        "我想" to listOf("问一下", "知道", "看看", "了解", "说", "去", "买", "找", "请问", "确认"),
        "我觉得" to listOf("可以", "不错", "很好", "应该", "还是", "这个", "可能", "需要", "没问题"),
        "我需要" to listOf("帮助", "确认", "修改", "重新", "提供", "了解", "处理", "提交", "联系"),
        "我们" to listOf("一起", "可以", "需要", "已经", "应该", "现在", "先", "继续", "开始"),
        "你可以" to listOf("点击", "查看", "选择", "输入", "直接", "尝试", "联系", "继续"),
        "这是" to listOf("一个", "我的", "你的", "因为", "目前", "正常的", "最新的", "需要"),
        "这个" to listOf("问题", "功能", "页面", "内容", "按钮", "链接", "方法", "情况", "时候"),
        "怎么" to listOf("操作", "处理", "解决", "使用", "设置", "打开", "查看", "联系"),
        "为什么" to listOf("没有", "不能", "无法", "需要", "会", "显示", "出现", "一直"),
        // Common English continuations.
        "the" to listOf("same", "first", "best", "next", "only", "other", "new", "last", "most"),
        "to" to listOf("be", "do", "get", "see", "make", "go", "the", "a", "you"),
        "a" to listOf("lot", "few", "bit", "good", "new", "great", "little"),
        "i" to listOf("am", "will", "can", "have", "think", "want", "need", "love", "hope"),
        "you" to listOf("are", "can", "will", "have", "know", "want", "need", "should"),
        "and" to listOf("the", "i", "you", "then", "also", "we"),
        "for" to listOf("the", "you", "me", "a", "this", "your"),
        "is" to listOf("a", "the", "not", "this", "that", "my", "your"),
        "in" to listOf("the", "a", "my", "this", "your", "our"),
        "of" to listOf("the", "a", "my", "this", "your", "our"),
        "have" to listOf("a", "the", "to", "been", "not", "any"),
        "will" to listOf("be", "you", "not", "have", "do", "get"),
        "can" to listOf("be", "you", "not", "do", "help", "we"),
        "this" to listOf("is", "was", "will", "can", "one", "time"),
        "that" to listOf("is", "was", "will", "can", "one", "means"),
        "we" to listOf("are", "can", "will", "have", "need", "should"),
        "see" to listOf("you", "the", "if", "what", "how"),
        "thank" to listOf("you"),
        "thanks" to listOf("for", "a", "so"),
        "let" to listOf("me", "us", "you"),
        "please" to listOf("let", "check", "help", "send", "confirm", "review"),
        "good" to listOf("morning", "night", "job", "idea", "luck", "news"),
        "how" to listOf("are", "is", "to", "about", "much", "many"),
        "what" to listOf("is", "are", "do", "about", "time", "if"),
        "looking" to listOf("forward", "for", "at", "into"),
        "lookingforward" to listOf("to"),
        "forward" to listOf("to"),
        "want" to listOf("to", "you", "a", "the"),
        "need" to listOf("to", "a", "the", "your", "help"),
        "hope" to listOf("you", "this", "to", "everything"),
        "feel" to listOf("free", "like", "good", "better"),
        "free" to listOf("to", "for"),
        "feelfree" to listOf("to"),
        "as" to listOf("soon", "well", "the", "a", "you"),
        "soon" to listOf("as", "possible"),
        "assoon" to listOf("as"),
        "on" to listOf("the", "my", "your", "this", "it"),
        "with" to listOf("the", "you", "my", "your", "this"),
        "from" to listOf("the", "you", "my", "your", "this"),
        "at" to listOf("the", "least", "all", "this", "my"),
        "it" to listOf("is", "was", "will", "can", "looks"),
        "not" to listOf("sure", "yet", "really", "only", "bad"),
        "very" to listOf("much", "good", "helpful", "clear", "nice"),
        "really" to listOf("appreciate", "like", "want", "need", "good"),
        "pleaselet" to listOf("me"),
        "letme" to listOf("know"),
        "make" to listOf("sure", "it", "a", "the", "sense"),
        "check" to listOf("this", "the", "it", "out", "again"),
        "send" to listOf("you", "the", "it", "me", "over"),
        "happy" to listOf("to", "with", "for", "about"),
        "glad" to listOf("to", "you", "that"),
        "nice" to listOf("to", "meeting", "work", "day"),
        "best" to listOf("regards", "wishes", "way", "time"),
        "kind" to listOf("regards", "of"),
        "talk" to listOf("soon", "to", "about", "later"),
        "sounds" to listOf("good", "great", "like", "perfect"),
        "works" to listOf("for", "well", "great"),
        "worksfor" to listOf("me"),
        "out" to listOf("of", "there", "here", "now", "with"),
        "hello" to listOf("there", "world", "everyone", "again"),
        "hi" to listOf("there", "everyone", "again"),
        "yes" to listOf("i", "we", "that", "please"),
        "no" to listOf("problem", "worries", "thanks", "i"),
        "ok" to listOf("thanks", "great", "i", "sounds"),
        "okay" to listOf("thanks", "great", "i", "sounds"),
        "just" to listOf("wanted", "to", "a", "the", "checking"),
        "about" to listOf("the", "this", "it", "you", "that"),
        "also" to listOf("want", "need", "the", "a", "thanks"),
        "because" to listOf("i", "we", "the", "it", "of"),
        "if" to listOf("you", "we", "the", "it", "possible"),
        "when" to listOf("you", "we", "the", "it", "possible"),
        "would" to listOf("be", "you", "like", "love", "prefer"),
        "could" to listOf("you", "be", "we", "help", "please"),
        "should" to listOf("be", "we", "i", "you", "work"),
        "there" to listOf("is", "are", "was", "will", "you"),
        "here" to listOf("is", "are", "you", "to", "with"),
        "my" to listOf("name", "email", "phone", "team", "question"),
        "your" to listOf("time", "help", "email", "name", "team"),
        "our" to listOf("team", "meeting", "plan", "project", "update"),
        "me" to listOf("know", "if", "a", "the", "later"),
        "know" to listOf("if", "what", "how", "the", "more"),
        "more" to listOf("than", "about", "details", "time", "later"),
        "time" to listOf("to", "for", "and", "with", "tomorrow"),
        "today" to listOf("i", "we", "is", "at", "and"),
        "tomorrow" to listOf("i", "we", "morning", "afternoon", "works"),
        "email" to listOf("me", "you", "the", "about", "later"),
        "call" to listOf("me", "you", "later", "tomorrow", "back"),
        "meeting" to listOf("is", "at", "with", "tomorrow", "today"),
    )

    /**
     * Ordered by priority; position 0 scores 900 and each later word 20 less.
     */
    private val englishUnigramFallback: List<String> = listOf(
        "the", "to", "a", "i", "you", "and", "for", "is", "in", "of", "have", "will",
        "can", "this", "that", "we", "on", "with", "it", "be",
    )

    /**
     * Returns the key for the last two terms first, then the key for the last term alone, or an
     * empty list when no term is left after normalization.
     */
    fun contextKeys(terms: List<String>): List<String> {
        val normalized = terms.map(::normalizedTerm).filter { it.isNotEmpty() }.takeLast(3)
        val latest = normalized.lastOrNull() ?: return emptyList()
        return buildList {
            if (normalized.size >= 2) {
                add(normalized.takeLast(2).joinToString(contextSeparator))
            }
            add(latest)
        }
    }

    /**
     * Returns an empty string when limit is not positive, or when the text ends in a boundary
     * character.
     */
    fun predictionHistory(text: String, limit: Int = 7): String {
        if (limit <= 0) {
            return ""
        }
        var boundaryEnd = text.length
        // Walks back from the end until it reaches a boundary character, so boundaryEnd stops just
        // after it, or at 0 if there is none.
        while (boundaryEnd > 0 && !isContextBoundary(text[boundaryEnd - 1])) {
            boundaryEnd--
        }
        // For "ok, 我爱你" the scan stops after the space, giving "我爱你". With limit 2 only the last
        // two characters, "爱你", are kept.
        return text.substring(boundaryEnd).takeLast(limit)
    }

    /**
     * Lists every trailing suffix of the history, longest first, so callers can try the most
     * specific context before shorter ones.
     */
    fun predictionHistories(text: String, maximumLength: Int = 7): List<String> {
        if (maximumLength <= 0) {
            return emptyList()
        }
        val longestHistory = predictionHistory(text, maximumLength)
        if (longestHistory.isEmpty()) {
            return emptyList()
        }
        // "我爱你" yields ["我爱你", "爱你", "你"].
        return (longestHistory.length downTo 1).map(longestHistory::takeLast)
    }

    /**
     * Returns the best score the candidate earns from the ranked predictions. This is 0 for an
     * empty candidate or when nothing matches.
     */
    fun contextualScore(
        candidateText: String,
        predictions: List<NextWordPrediction>,
    ): Double {
        if (candidateText.isEmpty()) {
            return 0.0
        }
        var score = 0.0
        for (prediction in predictions) {
            when {
                prediction.text == candidateText -> score = max(score, prediction.score)
                // Prefix matches need at least two typed characters and lose 140. Typing "优惠"
                // against a prediction "优惠券" scored 1310 gives 1170. An exact match in the same
                // list still wins if it is higher.
                candidateText.length >= 2 && prediction.text.startsWith(candidateText) ->
                    score = max(score, prediction.score - 140)
            }
        }
        // Clamps the result so a prefix hit on a prediction scoring under 140 does not go
        // negative.
        return max(0.0, score)
    }

    /**
     * Scores come from fixed tiers. A language-model word at index i gets 1500 - 18i. An
     * association word gets 1400 + 70 × key length - 80 × key rank - 45 × list position. A learned
     * word gets 800 plus its score. When a word appears in several sources, it keeps its maximum.
     */
    internal fun predictions(
        contextTerms: List<String>,
        learned: List<LearnedNextWordPrediction>,
        languageModel: List<String> = emptyList(),
        limit: Int = 12,
    ): List<NextWordPrediction> {
        if (limit <= 0) return emptyList()
        val normalizedContext = contextTerms.map(::normalizedTerm).filter { it.isNotEmpty() }
        if (normalizedContext.isEmpty()) return emptyList()
        val result = HashMap<String, Double>()
        for (prediction in learned) {
            // Entries with a zero or negative score are ignored rather than lowering a word.
            if (prediction.score <= 0.0) continue
            val text = normalizedTerm(prediction.text)
            if (text.isEmpty()) continue
            result[text] = max(result[text] ?: 0.0, learnedPreferenceBaseScore + prediction.score)
        }
        // The language-model list is taken as already ranked. Index 10 gives 1500 - 180 = 1320.
        for ((index, word) in languageModel.withIndex()) {
            val text = normalizedTerm(word)
            if (text.isEmpty()) continue
            result[text] = max(result[text] ?: 0.0, 1500.0 - index * 18.0)
        }
        // Only the last three terms are used, joined with no separator, so keys can match across
        // term boundaries.
        val contextSuffix = normalizedContext.takeLast(3).joinToString("")
        // Longer matching contexts rank first and score higher.
        for ((rank, context) in associations.keys
            .filter { contextSuffix.endsWith(it) }
            .sortedByDescending { it.length }
            .withIndex()) {
            val related = associations[context] ?: continue
            // Every key that is a suffix of the context counts. For the context "hi", "hi" ranks
            // first with a base of 1400 + 140 = 1540, and "i" ranks second with 1400 + 70 - 80 =
            // 1390. For "looking" followed by "forward", "lookingforward" gives "to" a score of
            // 2380, which beats the 1810 from "forward". Keys of equal length keep the table's
            // order, because the sort is stable.
            val contextBaseScore = 1400.0 + context.length * 70.0 - rank * 80.0
            for ((index, word) in related.withIndex()) {
                val score = contextBaseScore - index * 45.0
                result[word] = max(result[word] ?: 0.0, score)
            }
        }
        // The fallback applies only when no source produced anything, and only when the last term
        // is made entirely of ASCII letters. Chinese context with no matches therefore returns
        // nothing.
        if (result.isEmpty()) {
            val latest = normalizedContext.last()
            if (latest.all { character -> character in 'a'..'z' || character in 'A'..'Z' }) {
                for ((index, word) in englishUnigramFallback.withIndex()) {
                    // Assigned directly, since the map is known to be empty here.
                    result[word] = 900.0 - index * 20.0
                }
            }
        }
        // Stops the word just typed from being suggested as its own continuation.
        result.remove(normalizedContext.last())
        // Ties in score are broken alphabetically, so the order does not depend on the hash map's
        // iteration order.
        return result.entries
            .map { (text, score) -> NextWordPrediction(text, score) }
            .sortedWith(
                compareByDescending<NextWordPrediction> { it.score }
                    .thenBy { it.text },
            )
            .take(limit)
    }

    /**
     * Trims the value, keeps at most the first 24 characters and lowercases them. Learned,
     * language-model and context terms are all compared in this form.
     */
    private fun normalizedTerm(value: String): String = value.trim().take(24).lowercase()

    /**
     * Whitespace, digits, and any character whose Unicode general category lies between dash
     * punctuation and final-quote punctuation count as boundaries. In Java's category numbering
     * that range also includes math, currency, modifier and other symbols.
     */
    private fun isContextBoundary(value: Char): Boolean =
        value.isWhitespace() ||
            value.isDigit() ||
            Character.getType(value).let { type ->
                type >= Character.DASH_PUNCTUATION.toInt() &&
                    type <= Character.FINAL_QUOTE_PUNCTUATION.toInt()
            }
}
