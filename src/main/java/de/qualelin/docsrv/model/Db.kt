/*
 * Wraps one MongoDB database through KMongo, giving typed collections by name and access to the
 * instance's configuration record. A single Db is created at start into the global mongoDb. The
 * db() helpers hand out that same instance no matter which creator asks.
 */
package de.qualelin.docsrv.model

import com.mongodb.client.MongoDatabase
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.ElementCreator
import org.litote.kmongo.KMongo
import org.litote.kmongo.findOne
import org.litote.kmongo.getCollection
import org.litote.kmongo.save

/** The collections of one docsrv database. */
class Db(val database: MongoDatabase) {
    val documents = database.getCollection<Document>("documents")
    val files = database.getCollection<FileData>("files")
    val keys = database.getCollection<PrivatePublicKeyPair>("keys")
    val users = database.getCollection<User>("users")
    val workflows = database.getCollection<Workflow>("workflows")
    val tags = database.getCollection<Tag>("tags")
    val sessions = database.getCollection<LoginSession>("sessions")
    /**
     * Reads take any configuration document. Writes save by _id, which Configuration defaults to
     * "current", so repeated saves replace the same record.
     */
    private val configs = database.getCollection<Configuration>("configuration")

    /** The stored configuration, or an empty one before installation; setting it saves it. */
    var currentConfig: Configuration
        get() = configs.findOne() ?: Configuration()
        set(value) = configs.save(value)

    /**
     * Installed means at least one configuration record exists; each access counts again in the
     * database.
     */
    val isInstalled: Boolean get() = configs.countDocuments() > 0

    companion object {
        /**
         * Each call creates a new client.
         */
        fun connect(connectionString: String, databaseName: String) =
            Db(KMongo.createClient(connectionString).getDatabase(databaseName))
    }
}

/** The database of this server, set at start. */
lateinit var mongoDb: Db

@JvmName("dbOf")
fun db(creator: ElementCreator<*>): Db = mongoDb

fun ElementCreator<*>.db(): Db = mongoDb
