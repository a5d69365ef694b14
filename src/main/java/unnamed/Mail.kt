/*
 * Builds and sends the receipt mail saying that a document was signed. The caller's locale is
 * first reduced to a supported mail language. SMTP settings come from the outbound mail
 * configuration, with local defaults for anything unset. Subject and body are looked up by key,
 * with German fallback texts. Any exception while building or sending is logged and turned into a
 * false result instead of reaching the caller.
 */
package unnamed

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.OutboundMail
import de.qualelin.docsrv.ui.supportedLocales
import jakarta.mail.Authenticator
import jakarta.mail.Message
import jakarta.mail.PasswordAuthentication
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Locale
import java.util.Properties
import org.slf4j.LoggerFactory

/** A language the mails are written in: the locale's language if supported, German otherwise. */
@JvmName("normalizeMailLanguageOf")
fun normalizeMailLanguage(locale: Locale): Locale = locale.normalizeMailLanguage()

/**
 * Only the language part is kept, so Locale.UK becomes plain English when English is supported,
 * while an unsupported language such as French falls back to German.
 */
fun Locale.normalizeMailLanguage(): Locale =
    if (supportedLocales.any { it.browserLanguageIso2 == language }) Locale(language) else Locale.GERMAN

/**
 * Tells [to] in the language of [locale] that the document at [url] was signed, over the SMTP
 * server of [mailConf]; it logs in only when a user is set. Returns false if sending failed.
 */
fun documentWasSignedMail(mailConf: OutboundMail, to: String, url: String, locale: Locale): Boolean = try {
    val lang = locale.normalizeMailLanguage()
    val props = Properties().apply {
        put("mail.smtp.host", mailConf.host ?: "localhost")
        put("mail.smtp.port", (mailConf.port ?: 25).toString())
        // Authentication is requested only when a user is configured, matching the authenticator
        // that is passed to the session only in that case.
        put("mail.smtp.auth", (mailConf.user != null).toString())
        put("mail.smtp.starttls.enable", "true")
        put("mail.smtp.connectiontimeout", "10000")
        put("mail.smtp.timeout", "10000")
    }
    val session = Session.getInstance(props, mailConf.user?.let { user ->
        object : Authenticator() {
            override fun getPasswordAuthentication() = PasswordAuthentication(user, mailConf.password ?: "")
        }
    })
    Transport.send(MimeMessage(session).apply {
        setFrom(InternetAddress(mailConf.from ?: mailConf.user ?: "docsrv@localhost"))
        setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
        setSubject(i18n(lang, "mail.documentWasSigned.subject", "Ein Dokument wurde unterschrieben"), "UTF-8")
        // The translated body must keep the {url} placeholder, since the link is inserted by text
        // replacement after translation.
        setText(i18n(lang, "mail.documentWasSigned.body", "Hallo,\n\ndas Dokument wurde unterschrieben. Sie finden es hier:\n{url}\n")
            .replace("{url}", url), "UTF-8")
    })
    true
} catch (e: Exception) {
    LoggerFactory.getLogger("docsrv.mail").warn("Receipt mail to $to failed", e)
    false
}
