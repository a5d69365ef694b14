/*
 * Data classes stored in MongoDB through KMongo. Fields are nullable vars with defaults, so
 * records decode even when fields are missing. Document embeds its Workflow, Signatures and
 * AttachedTags instead of referring to them by id. Ids are hex strings, from newId or, for
 * uploads, the content hash.
 */
package de.qualelin.docsrv.model

import java.time.Instant
import org.bson.types.ObjectId

/** A fresh id for a new record: every collection here keeps its `_id` as a hex string. */
fun newId(): String = ObjectId().toHexString()

/** A stored file; `_id` is the SHA-1 hex of [base64Content]. */
data class FileData(
    var _id: String? = null,
    var name: String? = null,
    var base64Content: String? = null,
    var contentType: String? = null,
)

/** An uploaded document, the workflow it follows and the signatures it has collected. */
data class Document(
    var _id: String? = null,
    var name: String? = null,
    var url: String? = null,
    var attachmentId: String? = null,
    var created: Instant? = null,
    var workflow: Workflow? = null,
    var signatures: List<Signature>? = null,
    var receiptMailSubscriptions: List<ReceiptMailSubscription>? = null,
    var tags: List<AttachedTag>? = null,
)

/** One signature: who signed which attachment in which role, and the instance key's signature over it. */
data class Signature(
    var role: String? = null,
    var signerLabel: String? = null,
    var inputs: List<WorkflowInputResult>? = null,
    var publicKeyFp: String? = null,
    var signedAt: Instant? = null,
    var attachmentId: String? = null,
    var signature: String? = null,
)

/**
 * One submitted form input: its name, with either a text value or a checked state.
 */
data class WorkflowInputResult(var name: String? = null, var value: String? = null, var checked: Boolean? = null)

data class ReceiptMailSubscription(var mail: String, var language: String)

data class SignInputOptions(var backgroundImage: String? = null)

data class WorkflowActionPermissions(
    var allowAnonymousSubmissions: Boolean? = null,
    var maxSubmissions: Int? = null,
    var instancesThatAreAllowedToSign: List<String>? = null,
)

class WorkflowActionDependency

/**
 * modifyWorkflowActionWithIndex leaves the workflow unchanged for an index outside the list, and a
 * null action list stays null.
 */
data class Workflow(var _id: String? = null, var name: String? = null, var actions: List<WorkflowAction>? = null) {
    /** A copy whose action at [idx] is replaced by what [modify] makes of it. */
    fun modifyWorkflowActionWithIndex(idx: Int, modify: (WorkflowAction) -> WorkflowAction): Workflow =
        copy(actions = actions?.mapIndexed { i, action -> if (i == idx) modify(action) else action })
}

/**
 * passwordHash holds the "salt:hash" string made by hashPassword.
 */
data class User(
    var _id: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var mail: String? = null,
    var passwordHash: String? = null,
)

/** The instance's settings; there is one, stored with the `_id` "current". */
data class Configuration(
    var _id: String? = "current",
    var hostname: String? = null,
    var outboundMail: OutboundMail? = null,
    var design: Design? = null,
)

data class OutboundMail(
    var host: String? = null,
    var port: Int? = null,
    var user: String? = null,
    var password: String? = null,
    var from: String? = null,
)

/** [signatureBackground] is a base64 PNG without data-url prefix. */
data class Design(var signatureBackground: String? = null)

data class Tag(var _id: String? = null, var name: String? = null) {
    /**
     * Copies id and name into the form that documents embed; documents remove tags by matching
     * this _id.
     */
    fun asAttachedTag() = AttachedTag(_id, name)
}

data class AttachedTag(var _id: String? = null, var name: String? = null)

/** A login, named by the browser's session cookie. */
data class LoginSession(var _id: String? = null, var userId: String? = null, var created: Instant? = null)
