package unnamed

import de.qualelin.docsrv.model.AttachedTag
import java.time.ZonedDateTime

/** The documents list's filter: text in the name, the creation range [fromDate, tillDate) and tags a document must carry. */
data class SearchFilter(
    val searchString: String,
    val isExpanded: Boolean = false,
    val fromDate: ZonedDateTime? = null,
    val tillDate: ZonedDateTime? = null,
    val tags: List<AttachedTag>? = null,
)
