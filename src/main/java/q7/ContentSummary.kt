package q7

/** A folder of offline content: its id, name and how many items it holds. */
data class ContentSummary(val id: Int, val name: String?, val count: Int)
