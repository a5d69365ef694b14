// Stand-in for MongoDB, which no package registry here serves: an in-memory server speaking
// MongoDB's wire protocol (de.bwaldvogel:mongo-java-server). Its data is gone when it stops.

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

/** Serves an in-memory MongoDB on 127.0.0.1 and the port given as first argument (default 27017) until killed. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 27017
    MongoServer(MemoryBackend()).bind("127.0.0.1", port)
    println("MongoDB stand-in listening on 127.0.0.1:$port")
    Thread.currentThread().join()
}
