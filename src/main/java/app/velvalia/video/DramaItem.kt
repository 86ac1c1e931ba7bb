package app.velvalia.video

// ===== 数据结构 =====
data class DramaItem(
    val id: Int,
    val title: String,
    val cover: String,
    val tags: List<String>,
    val playCountText: String,
    val statusText: String,
    val showNew: Boolean,    // 是否显示NEW标签
    val todayEps: Int = 0    // 今日更新集数
)
