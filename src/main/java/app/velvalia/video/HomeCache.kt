package app.velvalia.video

object HomeCache {
    /** 滚动位置 + 列表数据 (按 tab key + theme) */
    val tabs = mutableMapOf<String, TabState>()

    /** 公告是否已显示过 */
    var announceShown = false

    /**
     * First access creates the state; each tab-key and theme pair gets its own.
     */
    fun tab(tab: HomeTab, theme: String): TabState =
        tabs.getOrPut("${tab.key}|$theme") { TabState() }
}
