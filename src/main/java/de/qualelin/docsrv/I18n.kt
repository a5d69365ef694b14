/*
 * Looks up translated UI texts in per-language property files on the classpath. Each language's
 * file is loaded once and cached. Where the key or the file is missing, the German default given
 * at the call site is used. The extension forms take the language from the browser's session. The
 * @JvmName variants expose the same functions under plain static names.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.sessionLanguage
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kweb.Element
import kweb.ElementCreator

/**
 * A cache keyed by language code. A language without a file caches an empty Properties, so the
 * classpath is not searched for it again.
 */
private val bundles = ConcurrentHashMap<String, Properties>()

/**
 * The text for [key] in [locale], from the bundle `i18n/<language>.properties` on the classpath;
 * the German [default] where the bundle has none (German itself has no bundle).
 */
fun i18n(locale: Locale, key: String, default: String): String =
    bundles.computeIfAbsent(locale.language) { lang ->
        Properties().apply {
            // A missing resource gives null and loading is skipped. Files are read as UTF-8 rather
            // than the ISO-8859-1 that Properties assumes for byte streams.
            Thread.currentThread().contextClassLoader.getResourceAsStream("i18n/$lang.properties")
                ?.reader(Charsets.UTF_8)?.use { load(it) }
        }
    }.getProperty(key) ?: default

/** The text for [key] in the session language of this creator's browser. */
fun ElementCreator<*>.i18n(key: String, default: String): String = i18n(browser.sessionLanguage, key, default)

@JvmName("i18nOf")
fun i18n(creator: ElementCreator<*>, key: String, default: String): String = creator.i18n(key, default)

/** Sets the element's text to the text for [key] in the session language; returns the element. */
fun <E : Element> E.i18nText(key: String, default: String): E = apply { text(i18n(browser.sessionLanguage, key, default)) }

@JvmName("i18nTextOf")
fun <E : Element> i18nText(element: E, key: String, default: String): E = element.i18nText(key, default)

/** The entry of this translation map for [locale]'s language, else [fallback]. */
fun Map<String, String>?.getForLocale(locale: Locale, fallback: String?): String? =
    this?.get(locale.language)?.takeIf { it.isNotBlank() } ?: fallback

@JvmName("getForLocaleOf")
fun getForLocale(map: Map<String, String>?, locale: Locale, fallback: String?): String? = map.getForLocale(locale, fallback)
