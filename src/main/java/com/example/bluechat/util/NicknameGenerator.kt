/*
 * Builds a random nickname by joining one random adjective with one random noun from two fixed
 * lists.
 */
package com.example.bluechat.util

/**
 * 随机昵称生成器。
 * 作用：生成形容词+名词的随机昵称。
 */
object NicknameGenerator {
    private val adjectives = listOf(
        "爱笑的","安静的","勇敢的","温柔的","机灵的","调皮的","优雅的","阳光的","可爱的","高冷的",
        "呆萌的","傲娇的","软糯的","软萌的","元气的","佛系的","不羁的","文艺的","率真的","乖巧的",
        "帅气的","俏皮的","慵懒的","甜甜的","酷酷的","闪亮的","飒爽的","迷糊的","执着的","害羞的",
        "热心的","独立的","自由的","坚定的","温暖的","清爽的","灵动的","淡定的","俏皮的","认真的"
    )
    private val nouns = listOf(
        "小熊猫","向日葵","星球","柠檬","北极熊","布丁","土拨鼠","小狐狸","橘子","西瓜","月亮",
        "栗子","汽水","云朵","柯基","海獭","小刺猬","仓鼠","树懒","海豚","企鹅","柚子","奶茶",
        "饼干","甜筒","山雀","浣熊","羊驼","锦鲤","河马","麋鹿","猫头鹰","龙猫","水母","贝壳","糯米团",
        "棉花糖","小海豹","橙子","蒲公英"
    )

    /** 生成随机昵称；可传入 avoid 规避刚才那一个。 */
    fun random(avoid: String? = null): String {
        var cand = adjectives.random() + nouns.random()
        var retry = 0
        // Re-draws at most five times while the result equals avoid. A null avoid never triggers a
        // retry, and five unlucky draws can still return avoid.
        while (cand == avoid && retry < 5) {
            cand = adjectives.random() + nouns.random()
            retry++
        }
        return cand
    }
}
