/*
 * Tests of the document pages. openRoles is checked directly. The browser tests store documents
 * with files, keys and signatures in MongoDB, then check what the document view and the sign
 * request list show. Each browser test runs through browse, so it starts on an emptied, installed
 * instance.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowActionPermissions
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.makeSignature
import de.qualelin.docsrv.model.mongoDb
import de.qualelin.docsrv.model.newId
import de.qualelin.docsrv.ui.document.openRoles
import de.qualelin.lib.generateKeyPair
import de.qualelin.lib.toSha1HexString
import java.time.Instant
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.litote.kmongo.save
import org.openqa.selenium.By

class DocumentViewTest {
    @Test
    fun `a role is open without a signature of it or below its maxSubmissions`() {
        // A role without permissions can be signed once; the second role allows two submissions.
        val once = WorkflowAction(role = "Prüfer")
        val twice = WorkflowAction(role = "Zeuge", permissions = WorkflowActionPermissions(maxSubmissions = 2))
        val d = Document(workflow = Workflow(actions = listOf(once, twice)))
        assertEquals(listOf(once, twice), openRoles(d))
        d.signatures = listOf(Signature(role = "Prüfer"), Signature(role = "Zeuge"))
        // One signature each closes the one-time role but leaves the other with one of its two
        // submissions. A second signature of that role closes it too, so nothing stays open.
        assertEquals(listOf(twice), openRoles(d))
        d.signatures = d.signatures!! + Signature(role = "Zeuge")
        assertEquals(listOf(), openRoles(d))
    }

    /** A stored two-page document whose workflow has the roles "Prüfer" (with a file input) and "Zeuge". */
    private fun storedDoc(name: String): Document {
        val b64 = Base64.getEncoder().encodeToString(pdf(2))
        // The file id is the SHA-1 of the name, so each name gives one fixed id, which is also
        // used as the document id and the attachment id.
        val id = toSha1HexString(name)
        mongoDb.files.insertOne(FileData(id, "$name.pdf", b64, "application/pdf"))
        val pruefer = WorkflowAction("Prüfer", inputs = listOf(WorkflowInput("Anlage", kind = WorkflowInputKind.FileInput)))
        return Document(id, name, null, id, Instant.now(), Workflow(newId(), "WF", listOf(pruefer, WorkflowAction("Zeuge"))), listOf())
            .also { mongoDb.documents.insertOne(it) }
    }

    @Test
    fun `document page shows pages, signatures with validity, not found and a foreign host link`() = browse { d ->
        val doc = storedDoc("Vertrag")
        val key = generateKeyPair().also { mongoDb.keys.insertOne(it) }
        mongoDb.files.insertOne(FileData("f1", "anlage.txt", "eA==", "text/plain"))
        // The label is changed after signing, so this signature no longer verifies and must show
        // as invalid.
        val forged = doc.makeSignature(key, "Zeuge", listOf(), "Echt").apply { signerLabel = "Fälscher" }
        doc.signatures = listOf(doc.makeSignature(key, "Prüfer", listOf(WorkflowInputResult("Anlage", "f1")), "Tester"), forged)
        mongoDb.documents.save(doc)
        // An unknown view name still shows the pages: one image for each page of the two-page PDF.
        d.get("${TestEnv.baseUrl}/d/${doc._id}/view/NOPE")
        d.waitFor { d.findElements(By.cssSelector("img[src^='data:image/png']")).size == 2 }
        d.get("${TestEnv.baseUrl}/d/${doc._id}/localhost/view/SIGNATURES")
        d.waitFor { d.rows().size == 2 }
        // Takes each label's second class, its colour: the genuine signature comes first, the
        // altered one second.
        assertEquals(listOf("green", "red"), d.findElements(By.cssSelector("tbody .label")).map { it.getAttribute("class").split(" ")[1] })
        // The file input of the first signature points at the stored file, offered as a data URL
        // download under its file name.
        assert(d.has("a[download='anlage.txt'][href='data:text/plain;base64,eA==']"))
        d.get("${TestEnv.baseUrl}/d/unknown")
        d.waitFor { d.has(".negative.message") }
        // A different host in the path yields a link to the document on that host instead.
        d.get("${TestEnv.baseUrl}/d/${doc._id}/other.example")
        d.waitFor { d.has("a[href='//other.example/d/${doc._id}']") }
    }

    @Test
    fun `sign requests list documents with an open role until every role is signed`() = browse { d ->
        val open = storedDoc("Offen")
        // Both roles are signed, so this document has no open role and must not be listed.
        storedDoc("Fertig").run { signatures = listOf(Signature("Prüfer"), Signature("Zeuge")); mongoDb.documents.save(this) }
        d.get("${TestEnv.baseUrl}/doc_sign_requests")
        d.waitFor { d.has("a[href='/doc_sign_requests/${open._id}']") }
        assertFalse("Fertig" in d.findElement(By.tagName("body")).text)
        d.findElement(By.cssSelector("a[href='/doc_sign_requests/${open._id}']")).click()
        d.waitFor { d.has("img[src^='data:image/png']") && d.has("h2") && d.has("button.primary") }
        assertEquals("Offen", d.findElement(By.tagName("h2")).text)
        val key = generateKeyPair()
        // The key is never stored; for the list, only which roles carry a signature counts.
        open.signatures = listOf("Prüfer", "Zeuge").map { open.makeSignature(key, it, listOf(), "Tester") }
        mongoDb.documents.save(open)
        d.get("${TestEnv.baseUrl}/doc_sign_requests")
        // Waiting for the message first keeps the absence check below from passing before the page
        // has rendered.
        d.waitFor { d.has(".ui.message") }
        assertFalse(d.has("a[href='/doc_sign_requests/${open._id}']"))
    }
}
