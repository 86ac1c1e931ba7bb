package app.velvalia.video

/** 网格条目 key: 按下标取剧集 id */
fun ItemIdOf(ts: TabState): (Int) -> Any {
    // Reads ts.items at call time, so pages appended later get keys too.
    return { ts.items[it].id }
}
